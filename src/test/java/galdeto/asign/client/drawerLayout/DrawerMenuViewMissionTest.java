/*
 * Checks the drawer's current-mission line against the stub server. Both tests log in through
 * ServerRule, install MissionManagementFlavour in shared preferences and place a DrawerMenuView in
 * a bare activity. The first test points the HTTPS port at 1 and expects the line to move from the
 * fetching text to the no-mission text. The second adds a mission on the server, joins it through
 * AsignAPIManager, sends a mission-change push to GCMPushNoteListenerService, and expects the line
 * to name the mission. Both tests wait by polling, with at most 400 rounds of a 25 ms sleep plus a
 * main-looper idle, which is about 10 s.
 */
package galdeto.asign.client.drawerLayout;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import galdeto.asign.client.R;
import galdeto.asign.client.UserPreferences;
import galdeto.asign.client.features.Configuration;
import galdeto.asign.client.features.Feature;
import galdeto.asign.client.features.FeatureManager;
import galdeto.asign.client.service.GCMPushNoteListenerService;
import galdeto.asign.client.task.AsignAPIManager;

import org.junit.Test;
import org.junit.Rule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubserver.ServerRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DrawerMenuViewMissionTest {

    @Rule public ServerRule server = new ServerRule();

    /** A flavour whose features include mission management (this app's own flavour leaves it out). */
    private static class MissionManagementFlavour implements FeatureManager {
        @Override
        public Feature getFeature(String featureName) {
            // Only FEATURE_MISSION_MANAGEMENT yields a Feature. Every other name returns null, as
            // does requestConfiguration.
            return featureName.equals("FEATURE_MISSION_MANAGEMENT")
                    ? new Feature(null, featureName, false, true, true, 0, featureName, 0, 0) : null;
        }

        @Override
        public Configuration requestConfiguration(Context context) {
            return null;
        }
    }

    @Test
    public void missionLineLeavesTheFetchingTextWhenTheRequestFails() throws Exception {
        server.logIn();
        // Nothing listens on port 1, so the current-mission request fails.
        UserPreferences.sharedPrefs().setHttpsPort(1);
        UserPreferences.sharedPrefs().sharedFeatureManager = new MissionManagementFlavour();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DrawerMenuView drawer = new DrawerMenuView(activity);
        activity.setContentView(drawer);
        TextView missionLine = drawer.findViewById(R.id.drawerLayout_missionTextView);
        // The request is started directly, and the idle runs whatever it posted to the main
        // looper.
        drawer.getUserCurrentMission();
        shadowOf(Looper.getMainLooper()).idle();
        String fetching = activity.getString(R.string.getting_mission_information);
        // The loop continues while the drawer still flags a fetch or the line still shows the
        // fetching text, so it stops only when both are over or after 400 rounds.
        for (int i = 0; i < 400 && (drawer.isGettingMission || fetching.equals(missionLine.getText().toString())); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(activity.getString(R.string.no_current_mission), missionLine.getText().toString());
    }

    @Test
    public void missionLineFollowsAMissionChangedOnTheServer() throws Exception {
        server.logIn();
        // addMission's result is turned into a string because updateUserMission takes the mission
        // as a string.
        String mission = String.valueOf(server.server().addMission("Flood", "", null, null, 0, null));
        UserPreferences.sharedPrefs().sharedFeatureManager = new MissionManagementFlavour();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DrawerMenuView drawer = new DrawerMenuView(activity);
        activity.setContentView(drawer);
        TextView missionLine = drawer.findViewById(R.id.drawerLayout_missionTextView);
        // No mission has been joined yet, so the line starts at the no-mission text, which gives
        // the later change something to move away from.
        drawer.updateMissionTextView();
        assertEquals(activity.getString(R.string.no_current_mission), missionLine.getText().toString());

        // The mission is changed on the server (here by the app itself), which tells the app by push.
        CountDownLatch joined = new CountDownLatch(1);
        // The callback counts down whatever the outcome, and its arguments are ignored. The latch
        // waits up to 10 s.
        AsignAPIManager.getInstance().updateUserMission((success, body, code) -> joined.countDown(), mission);
        assertTrue(joined.await(10, TimeUnit.SECONDS));
        // The push is an intent carrying a topic sender and notification extras. It is started
        // through Robolectric's service controller, not delivered by a messaging service.
        Intent push = new Intent(activity, GCMPushNoteListenerService.class).putExtra("from", "/topics/asign")
                .putExtra("notification_type", "4").putExtra("change_type", "0");
        Robolectric.buildService(GCMPushNoteListenerService.class, push).create().startCommand(0, 1);

        // The expected text is the current_mission format string filled with the mission name
        // "Flood".
        String expected = String.format(activity.getString(R.string.current_mission), "Flood");
        for (int i = 0; i < 400 && !expected.equals(missionLine.getText().toString()); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(expected, missionLine.getText().toString());
    }
}
