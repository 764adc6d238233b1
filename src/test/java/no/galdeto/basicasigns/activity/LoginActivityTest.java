/*
 * Tests LoginActivity under Robolectric against ServerRule's stub server. logIn builds the screen,
 * types the credentials and clicks login. Each test then polls with idle(), a 50 ms sleep plus a
 * main-looper drain, until the outcome shows, and checks what UserPreferences holds.
 */
package no.galdeto.basicasigns.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import galdeto.asign.client.UserPreferences;

import no.galdeto.basicasigns.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.ServerRule;

/** Job: log in against the server; success opens the main menu, a refusal shows the credentials message. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @Rule public ServerRule server = new ServerRule();

    @Test
    public void loginOpensTheMainMenuAndStoresTheCredentials() throws Exception {
        LoginActivity activity = logIn(ServerRule.USER, ServerRule.PASSWORD);
        Intent next = null;
        // Up to 600 rounds of 50 ms, about 30 seconds, for the main menu to be started.
        for (int i = 0; i < 600 && next == null; i++) {
            idle();
            next = shadowOf(activity).getNextStartedActivity();
        }

        assertEquals(MainMenuActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertEquals(ServerRule.USER, UserPreferences.sharedPrefs().userName());
        // Success stores both the username and the password in UserPreferences.
        assertEquals(ServerRule.PASSWORD, UserPreferences.sharedPrefs().password());
    }

    @Test
    public void aWrongPasswordShowsTheCredentialsMessage() throws Exception {
        // UserPreferences outlives a test in this JVM: no credentials stored.
        UserPreferences.sharedPrefs().setUserName("");
        UserPreferences.sharedPrefs().setPassword("");
        LoginActivity activity = logIn(ServerRule.USER, "wrong");
        TextView error = (TextView) activity.findViewById(R.id.login_errorText);
        // Polls for about 10 seconds until the error text is filled in.
        for (int i = 0; i < 200 && error.getText().length() == 0; i++) {
            idle();
        }

        assertEquals("Wrong username or password", error.getText().toString());
        // A refusal starts no activity and leaves the user logged out.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(UserPreferences.sharedPrefs().isLoggedIn());
    }

    private static LoginActivity logIn(String user, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.login_username)).setText(user);
        ((EditText) activity.findViewById(R.id.login_password)).setText(password);
        activity.findViewById(R.id.login_button_login).performClick();
        return activity;
    }

    private static void idle() throws InterruptedException {
        // The sleep lets background login work post its result before the main looper is drained.
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
