/*
 * Checks that starting the token listener service, for a logged-in user with a token update
 * pending, registers the current Firebase token with the stub server and clears the pending flag.
 * The wait ends once an application entry exists and the flag is false.
 */
package galdeto.asign.client.service;

import android.os.Looper;

import galdeto.asign.client.UserPreferences;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.ServerRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GCMInstanceIDListenerServiceTest {

    @Rule public ServerRule server = new ServerRule();

    @Test
    public void aRefreshedTokenIsRegisteredWithTheServer() throws Exception {
        server.logIn();
        // Marks an update as expected. The test later checks that the service reset it.
        UserPreferences.sharedPrefs().gcmExpectingTokenUpdate = true;

        Robolectric.buildService(GCMInstanceIDListenerService.class).create().startCommand(0, 1);
        JsonArray applications = server.server().state().getAsJsonArray("applications");
        // Polls at most 200 times, 25 ms apart, idling the main looper and fetching the
        // applications array again each round.
        for (int i = 0; i < 200 && (applications.size() == 0 || UserPreferences.sharedPrefs().gcmExpectingTokenUpdate); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
            applications = server.server().state().getAsJsonArray("applications");
        }

        assertEquals(1, applications.size());
        JsonObject pushId = applications.get(0).getAsJsonObject().getAsJsonObject("push_notification_id");
        // The registered token must be the one FirebaseInstanceId returns in this test.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), pushId.get("token").getAsString());
        assertFalse(UserPreferences.sharedPrefs().gcmExpectingTokenUpdate);
    }
}
