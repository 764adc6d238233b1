/*
 * Drives the drawer's login against ServerRule's stub server and checks where the GR4 client ends
 * up. logInFromDrawer puts a DrawerMenuView into a bare activity, types the stub's credentials,
 * clicks the login button and waits until the login has fully settled. One test expects an
 * authenticated, connected client with the missing-video-server text hidden. The other first holds
 * the same user on the GR4 port from a separate socket and expects the already-active state, the
 * visible text and a showing warning dialog. tearDown clears the stored credentials and
 * disconnects GR4, because both the preferences and the GR4Client singleton carry over between
 * tests.
 */
package galdeto.asign.client.drawerLayout;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import galdeto.asign.client.R;
import galdeto.asign.client.UserPreferences;
import galdeto.asign.client.video.TestVideos;
import galdeto.asign.gr4coms.manager.GR4Client;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import stubserver.ServerRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** A login from the drawer logs in to the server, then to GR4 beside it. */
@RunWith(RobolectricTestRunner.class)
public class DrawerMenuViewGR4LoginTest {
    @Rule
    public ServerRule server = new ServerRule();

    @After
    public void tearDown() {
        // the preferences outlive each test in this JVM: log out as the drawer does
        UserPreferences.sharedPrefs().setUserName("");
        UserPreferences.sharedPrefs().setPassword("");
        // The GR4Client singleton keeps its connection across tests, so it is closed here as well.
        GR4Client.getInstance().disconnect();
    }

    private DrawerMenuView logInFromDrawer() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DrawerMenuView drawer = new DrawerMenuView(activity);
        activity.setContentView(drawer);
        ((EditText) drawer.findViewById(R.id.drawerLayout_loginUsername)).setText(ServerRule.USER);
        ((EditText) drawer.findViewById(R.id.drawerLayout_loginPassword)).setText(ServerRule.PASSWORD);
        // This single button both logs in and logs out. With nothing stored, the click starts a
        // login using the typed fields.
        drawer.findViewById(R.id.drawerLayout_btnLogout).performClick();
        // the server login is stored before the GR4 login starts
        assertTrue(TestVideos.await(30, () -> UserPreferences.sharedPrefs().isLoggedIn() && !drawer.isAttemptingGR4Login));
        return drawer;
    }

    @Test
    public void drawerLoginLogsInToGR4() throws Exception {
        DrawerMenuView drawer = logInFromDrawer();

        assertEquals(GR4Client.LoginState.Authenticated, GR4Client.getInstance().getLastLoginState());
        assertTrue(GR4Client.getInstance().isConnected());
        assertEquals(View.GONE, drawer.videoServerMissingText.getVisibility());
    }

    @Test
    public void userActiveOnAnotherDeviceIsWarned() throws Exception {
        // The socket stays open for the whole try block, so the other session is still active
        // while the drawer logs in.
        try (Socket other = new Socket("127.0.0.1", server.server().gr4Port())) {
            // A tab-separated GR4 login line ending in a newline, sent as the other device would
            // send it.
            other.getOutputStream().write("LOGIN\talice\tsecret\tother-device\t8\n".getBytes(StandardCharsets.UTF_8));
            // The stub must reply with exactly "LOGIN\t7" before the drawer starts, which confirms
            // the first session is in place.
            assertEquals("LOGIN\t7", new BufferedReader(new InputStreamReader(other.getInputStream(), StandardCharsets.UTF_8)).readLine());

            DrawerMenuView drawer = logInFromDrawer();

            assertEquals(GR4Client.LoginState.UsernameAlreadyActive, GR4Client.getInstance().getLastLoginState());
            assertEquals(View.VISIBLE, drawer.videoServerMissingText.getVisibility());
            // ShadowDialog.getLatestDialog returns the most recently created dialog, here the
            // warning raised by the failed GR4 login.
            Dialog warning = ShadowDialog.getLatestDialog();
            assertNotNull(warning);
            assertTrue(warning.isShowing());
        }
    }
}
