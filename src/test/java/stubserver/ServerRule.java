package stubserver;

import galdeto.asign.client.UserPreferences;

import org.junit.rules.ExternalResource;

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

    @Override
    protected void after() {
        server.stop();
    }
}
