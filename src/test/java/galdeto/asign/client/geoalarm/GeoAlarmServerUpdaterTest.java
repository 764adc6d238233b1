/*
 * Runs GeoAlarmServerUpdater against the stub server and checks how the server's zones merge with
 * the list kept in UserPreferences. The server holds one quarry zone, and the stored list holds a
 * user zone, a user-edited copy of the quarry, and a zone the server no longer has. After the
 * updater's done broadcast reports success, only the user zone and the server's quarry remain, and
 * the quarry keeps the vibrate flag from the user's copy.
 */
package galdeto.asign.client.geoalarm;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import galdeto.asign.client.UserPreferences;
import galdeto.asign.client.geozone.GeoZoneRadial;
import galdeto.asign.client.util.GsonHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.ServerRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GeoAlarmServerUpdaterTest {
    @Rule
    public ServerRule server = new ServerRule();

    /**
     * Builds a 500 m danger zone at fixed coordinates with one entering alarm, taking the name,
     * the user-generated flag and the vibrate flag from the arguments.
     */
    private static GeoAlarmZone zone(long id, String name, boolean userGenerated, boolean vibrate) {
        GeoZoneRadial circle = new GeoZoneRadial();
        circle.definition.latitude = 59.9;
        circle.definition.longitude = 10.7;
        circle.definition.radius = 500;
        GeoAlarmZone zone = new GeoAlarmZone(id, circle, GeoAlarmZone.Type.DangerZone, name, userGenerated);
        GeoAlarm alarm = new GeoAlarm(GeoAlarm.Event.Entering, true, false, "Keep out", false, 0);
        alarm.vibrate = vibrate;
        zone.alarms.add(alarm);
        return zone;
    }

    @Test
    public void serverZonesReplaceTheOldServerZonesAndKeepTheUsersAndTheirEdits() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        server.logIn();
        // The zone goes to the server as Gson JSON, and the stub returns the id it assigned, which
        // the local copies then reuse.
        long quarryId = server.server().addGeoAlarm(GsonHelper.init().getGson()
                .toJsonTree(zone(0, "Quarry", false, false)).getAsJsonObject());
        // The user's own zone, the server's quarry as the user edited it, and a zone the server dropped.
        GeoAlarmZone editedQuarry = zone(quarryId, "Quarry (old)", false, true);
        // An update date later than the creation date marks this copy as edited by the user.
        editedQuarry.dateUpdated = editedQuarry.dateCreated + 1000;
        UserPreferences.sharedPrefs().setGeoAlarmZones(new ArrayList<>(Arrays.asList(
                zone(quarryId, "Home", true, false), editedQuarry, zone(99, "Dropped", false, false))));

        // A one-element array lets the anonymous receiver hand the intent back to the test.
        final Intent[] done = new Intent[1];
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                done[0] = intent;
            }
        }, new IntentFilter(GeoAlarmServerUpdater.kGeoAlarmServerUpdaterDidUpdate));
        new GeoAlarmServerUpdater(app).triggerGeoAlarmsUpdate();
        // Polls up to 100 times, 100 ms apart, idling the main looper each time so the local
        // broadcast is delivered.
        for (int i = 0; i < 100 && done[0] == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(done[0]);
        assertTrue(done[0].getBooleanExtra(GeoAlarmServerUpdater.kGeoAlarmServerUpdaterResult, false));

        List<GeoAlarmZone> zones = UserPreferences.sharedPrefs().geoAlarmZones();
        assertEquals(2, zones.size());
        assertEquals("Home", zones.get(0).name);
        assertTrue(zones.get(0).userGenerated);
        GeoAlarmZone quarry = zones.get(1);
        // The name comes back as the server's, while vibrate stays true from the edited copy.
        assertEquals("Quarry", quarry.name);
        assertEquals(quarryId, quarry.getUID());
        assertFalse(quarry.userGenerated);
        assertEquals(500, ((GeoZoneRadial) quarry.zone).definition.radius, 1e-6);
        assertEquals("Keep out", quarry.alarms.get(0).message);
        assertTrue(quarry.alarms.get(0).vibrate);
    }
}
