/*
 * Tests CreateAccountActivity, started from LoginActivity, against ServerRule's stub server.
 * fillAndSubmit builds the activity from an intent, fills every field and clicks create. The tests
 * then poll with idle(), which sleeps and then drains the main looper until the outcome shows. The
 * success test hands the result back to the login screen and logs in. The refusal test searches
 * the WindowManager's views for the toast text through findText.
 */
package no.galdeto.basicasigns.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonElement;

import java.time.Duration;

import galdeto.asign.client.UserPreferences;

import no.galdeto.basicasigns.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import stubserver.ServerRule;

/**
 * Job: from the login screen, create an account on the server and come back with the new user,
 * who then logs in; a refusal is shown.
 */
@RunWith(RobolectricTestRunner.class)
public class CreateAccountActivityTest {

    @Rule public ServerRule server = new ServerRule();

    @Test
    public void theNewUserComesBackToTheLoginScreenAndLogsIn() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_button_createAccount).performClick();
        // The create button starts the account screen for a result. Its intent is reused so the
        // new activity gets the same extras.
        ShadowActivity.IntentForResult create = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(CreateAccountActivity.class.getName(), create.intent.getComponent().getClassName());

        CreateAccountActivity activity = fillAndSubmit(create.intent, "bob", "pass word");
        // Up to 200 rounds of 50 ms, about 10 seconds, until the activity finishes with its
        // result.
        for (int i = 0; i < 200 && !activity.isFinishing(); i++) {
            idle();
        }

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(server.server().users().passwordMatches("bob", "pass word"));
        // Area code 47 and number 12345678 from fillAndSubmit are expected joined as 4712345678.
        assertEquals("4712345678", phoneOf("bob"));

        // Hands the activity's result code and intent back to the login screen, which is then
        // expected to fill in the new username.
        shadowOf(login).receiveResult(create.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        assertEquals("bob", ((EditText) login.findViewById(R.id.login_username)).getText().toString());

        login.findViewById(R.id.login_button_login).performClick();
        Intent next = null;
        // After the login click, polls until the login screen starts another activity.
        for (int i = 0; i < 200 && next == null; i++) {
            idle();
            next = shadowOf(login).getNextStartedActivity();
        }
        assertEquals(MainMenuActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("bob", UserPreferences.sharedPrefs().userName());
    }

    @Test
    public void theServersRefusalIsShown() throws Exception {
        // bob already exists with another password, so creating bob must be refused and leave that
        // password in place.
        server.server().users().add("bob", "other");
        // GlobalToaster shows its toasts as an overlay window.
        ShadowSettings.setCanDrawOverlays(true);

        // A plain intent is enough here, since no result is read back.
        CreateAccountActivity activity = fillAndSubmit(new Intent(), "bob", "pass word");
        String shown = null;
        for (int i = 0; i < 200 && shown == null; i++) {
            idle();
            shown = findText("already taken");
        }

        assertTrue(shown, shown != null && shown.contains("Username bob is already taken"));
        // After the refusal the screen stays open.
        assertTrue(!activity.isFinishing());
        assertTrue(server.server().users().passwordMatches("bob", "other"));
        // GlobalToaster is shared by the tests of this JVM: let the toast go before the next one.
        for (int i = 0; i < 100 && findText("already taken") != null; i++) {
            // Up to 100 rounds of a 100 ms sleep plus one second of looper time, letting the
            // toast's timeout run out.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    private static CreateAccountActivity fillAndSubmit(Intent intent, String user, String password) {
        CreateAccountActivity activity = Robolectric.buildActivity(CreateAccountActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.createAccount_username)).setText(user);
        ((EditText) activity.findViewById(R.id.createAccount_areaCode)).setText("47");
        ((EditText) activity.findViewById(R.id.createAccount_phoneNumber)).setText("12345678");
        ((EditText) activity.findViewById(R.id.createAccount_password)).setText(password);
        ((EditText) activity.findViewById(R.id.createAccount_passwordConfirm)).setText(password);
        // The button must be enabled once all five fields hold text.
        View create = activity.findViewById(R.id.createAccount_button_create);
        assertTrue(create.isEnabled());
        create.performClick();
        return activity;
    }

    /**
     * Reads the phone of the named user from the users array of the server state. Returns null
     * when there is no such user.
     */
    private String phoneOf(String user) {
        for (JsonElement account : server.server().state().getAsJsonArray("users")) {
            if (user.equals(account.getAsJsonObject().get("name").getAsString())) {
                return account.getAsJsonObject().get("phone").getAsString();
            }
        }
        return null;
    }

    private static void idle() throws InterruptedException {
        // The sleep gives background work time to post its results before the main looper is
        // drained.
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Text of a shown window (GlobalToaster adds its toast through the WindowManager) containing part. */
    private static String findText(String part) {
        // Each root view the shadow WindowManager holds is searched, since the toast is not part
        // of the activity's own views.
        WindowManager windowManager = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        ShadowWindowManagerImpl shadow = Shadow.extract(windowManager);
        for (View view : shadow.getViews()) {
            String text = findText(view, part);
            if (text != null) {
                return text;
            }
        }
        return null;
    }

    /**
     * Depth-first search. A TextView whose text contains part is returned whole, and groups are
     * searched child by child, with the first hit winning.
     */
    private static String findText(View view, String part) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(part)) {
            return ((TextView) view).getText().toString();
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = findText(((ViewGroup) view).getChildAt(i), part);
                if (text != null) {
                    return text;
                }
            }
        }
        return null;
    }
}
