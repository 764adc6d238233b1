/*
 * Runs LoginTCPAsyncTask against the stub server's transfer port and checks both the result code
 * and the LoginEntry rows a login writes. Each test starts from an empty LoginEntry table and
 * calls the login helper. The helper runs the task with push registration off and polls the main
 * looper until the listener reports.
 */
package galdeto.asign.client.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import galdeto.asign.client.UserPreferences;
import galdeto.asign.client.database.ormdata.LoginEntry;
import galdeto.asign.client.database.ormdata.ORMModel;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.ServerRule;

/** Job: log in over TCP against the replacement server (ListRequests with the hashed password). */
@RunWith(RobolectricTestRunner.class)
public class LoginTCPAsyncTaskTest {

    @Rule
    public ServerRule server = new ServerRule();

    @Before
    public void setUp() {
        // The ORM session is static, so rows of an earlier test in the same sandbox remain.
        ORMModel.Session().getLoginEntryDao().deleteAll();
    }

    @Test
    public void knownUserLogsInAndTheLoginIsRecorded() throws Exception {
        assertEquals(LoginTCPAsyncTask.RESULT_SUCCESS, login(ServerRule.PASSWORD));

        List<LoginEntry> entries = ORMModel.Session().getLoginEntryDao().loadAll();
        assertEquals(1, entries.size());
        assertEquals(ServerRule.USER, entries.get(0).getUserName());
        assertEquals("127.0.0.1", entries.get(0).getServerHost());
        // The stored entry records the stub's transfer port, the one the TCP login used.
        assertEquals(server.server().transferPort(), (int) entries.get(0).getPort());
    }

    @Test
    public void wrongPasswordIsACredentialsError() throws Exception {
        // A rejected login must leave the LoginEntry table empty.
        assertEquals(LoginTCPAsyncTask.RESULT_CREDENTIALS_ERROR, login("Secret"));
        assertTrue(ORMModel.Session().getLoginEntryDao().loadAll().isEmpty());
    }

    @Test
    public void nothingListeningIsANetworkError() throws Exception {
        int closedPort;
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = probe.getLocalPort();
        }
        // With the preferences pointing at the closed port the connection is refused, which the
        // task must report as its network error code.
        UserPreferences.sharedPrefs().setPort(closedPort);

        assertEquals(LoginTCPAsyncTask.RESULT_NETWORK_ERROR, login(ServerRule.PASSWORD));
    }

    /**
     * Returns the listener's code, or -1 if none arrives within about 10 s (200 rounds of 50 ms).
     */
    private static int login(String password) throws InterruptedException {
        final int[] result = {-1};
        LoginTCPAsyncTask task = new LoginTCPAsyncTask(ServerRule.USER, password, "127.0.0.1",
                new LoginTCPAsyncTask.Listener() {
            @Override
            public void onStarted() {
            }

            @Override
            public void onFinished(int r) {
                result[0] = r;
            }
        });
        // Push registration after the login is ApplicationRegistrationTaskTest's job.
        task.registerApplicationDetailsOnLogin = false;
        task.execute();
        for (int i = 0; i < 200 && result[0] == -1; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result[0];
    }
}
