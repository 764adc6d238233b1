package stubserver;

import android.os.AsyncTask;

import galdeto.asign.client.UserPreferences;

import org.junit.rules.ExternalResource;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Starts the replacement server on free loopback ports for one test and points the app's settings
 * at it (set after the Application's onCreate, which forces https and port 55002). A user
 * "alice" / "secret" exists; {@link #logIn()} stores her credentials as a login would.
 */
public class ServerRule extends ExternalResource {
    public static final String USER = "alice";
    public static final String PASSWORD = "secret";

    private AsignServer server;

    public AsignServer server() {
        return server;
    }

    @Override
    protected void before() throws Throwable {
        server = new AsignServer(0, 0, 0).start();
        server.users().add(USER, PASSWORD);
        UserPreferences prefs = UserPreferences.sharedPrefs();
        prefs.setHostName("127.0.0.1");
        prefs.setTransferProtocol("http");
        prefs.setHttpsPort(server.httpPort());
        prefs.setPort(server.transferPort());
        prefs.setGr4Port(server.gr4Port());
        prefs.setConnectOverSSL(false);
    }

    public void logIn() {
        UserPreferences prefs = UserPreferences.sharedPrefs();
        prefs.setUserName(USER);
        prefs.setPassword(PASSWORD);
    }

    /**
     * Lets the requests the app's tasks still have queued end against this server first: a
     * request the stopping server leaves open waits for ever, and the tasks queued behind it too.
     */
    @Override
    protected void after() {
        CountDownLatch reached = new CountDownLatch(1);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                reached.countDown();
                return null;
            }
        }.execute();
        try {
            reached.await(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        server.stop();
    }
}
