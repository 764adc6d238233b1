/*
 * Runs ApplicationRegistrationTask against the stub server and compares the application record the
 * server received with the user preferences. The task reports through a listener, whose outcome
 * the test captures in a two-slot array while it idles the main looper.
 */
package galdeto.asign.client.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import galdeto.asign.client.UserPreferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.ServerRule;

/** Job: push registration posts the application record, which the server then holds. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationRegistrationTaskTest {

    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void postsTheApplicationRecord() throws Exception {
        server.logIn();
        // Slot 0 notes that the listener ran and slot 1 its success flag; an array lets the lambda
        // write them.
        final boolean[] done = {false, false};
        ApplicationRegistrationTask task = new ApplicationRegistrationTask();
        task.listener = (success, code, response) -> {
            done[0] = true;
            done[1] = success;
        };
        task.execute();
        // Waits up to 200 rounds of 50 ms, about 10 s, idling the main looper so the listener can
        // be called there.
        for (int i = 0; i < 200 && !done[0]; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // If the wait timed out, done[1] is still false and this fails.
        assertTrue(done[1]);
        JsonArray applications = server.server().state().getAsJsonArray("applications");
        assertEquals(1, applications.size());
        JsonObject application = applications.get(0).getAsJsonObject();
        UserPreferences prefs = UserPreferences.sharedPrefs();
        assertEquals(ServerRule.USER, application.get("userName").getAsString());
        // The record's id is the preferences' UUID for the logged-in user.
        assertEquals(prefs.userSpecificUUID(ServerRule.USER), application.get("id").getAsString());
        assertEquals(2, application.get("device_type").getAsInt());
        assertEquals(prefs.globalApplicationType, application.get("application_type").getAsInt());
    }
}
