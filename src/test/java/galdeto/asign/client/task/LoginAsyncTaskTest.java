/*
 * Checks LoginAsyncTask and CheckConnectionAsyncTask against the stub server. Each task reports an
 * int result through its listener. The helpers store that result in a one-slot array that starts
 * at -1 and poll until it changes.
 */
package galdeto.asign.client.task;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import galdeto.asign.client.UserPreferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.ServerRule;

/** Jobs: the public calls LoginAsyncTask (/register/verify) and CheckConnectionAsyncTask (/ping.php). */
@RunWith(RobolectricTestRunner.class)
public class LoginAsyncTaskTest {

    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void verifiesCredentialsWithTheServer() throws Exception {
        // The host string carries the stub server's HTTP port, so the task reaches it on
        // 127.0.0.1.
        String host = "127.0.0.1:" + server.server().httpPort();
        assertEquals(LoginAsyncTask.RESULT_SUCCESS, verify(ServerRule.PASSWORD, host));
        // The same user with a wrong password must give the credentials error rather than any
        // other code.
        assertEquals(LoginAsyncTask.RESULT_CREDENTIALS_ERROR, verify("wrong", host));
    }

    @Test
    public void connectionCheckReachesTheServer() throws Exception {
        final int[] result = {-1};
        new CheckConnectionAsyncTask(new CheckConnectionAsyncTask.Listener() {
            @Override
            public void onStarted() {
            }

            @Override
            public void onFinished(int r) {
                result[0] = r;
            }
        }, UserPreferences.sharedPrefs()).execute();
        waitFor(result);

        assertEquals(CheckConnectionAsyncTask.RESULT_SUCCESS, result[0]);
    }

    private static int verify(String password, String host) throws InterruptedException {
        final int[] result = {-1};
        new LoginAsyncTask(ServerRule.USER, password, host, new LoginAsyncTask.Listener() {
            @Override
            public void onStarted() {
            }

            @Override
            public void onFinished(int r) {
                result[0] = r;
            }
        }).execute();
        waitFor(result);
        return result[0];
    }

    /**
     * Polls up to 200 times at 50 ms, about 10 s, idling the main looper so onFinished can run; -1
     * means no result yet, so a timeout leaves -1 and the caller's assertion fails.
     */
    private static void waitFor(int[] result) throws InterruptedException {
        for (int i = 0; i < 200 && result[0] == -1; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
