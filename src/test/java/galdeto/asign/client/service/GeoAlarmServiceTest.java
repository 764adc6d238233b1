/*
 * Runs GeoAlarmService against the stub server with one 500 m danger zone and checks the whole
 * alarm path. A fix outside the zone schedules nothing. A fix inside schedules an alarm whose
 * intent carries the entering message, and that message is also sent to the server. Delivering
 * that intent shows a dialog, vibrates and posts a notification. After the service is destroyed,
 * leaving the zone schedules nothing. moveTo() hands fixes to the shadowed location manager and
 * advances both looper time and real time, so the update interval and the alarm checks pass.
 */
package galdeto.asign.client.service;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.widget.TextView;

import galdeto.asign.client.UserPreferences;
import galdeto.asign.client.geoalarm.GeoAlarm;
import galdeto.asign.client.geoalarm.GeoAlarmManager;
import galdeto.asign.client.geoalarm.GeoAlarmZone;
import galdeto.asign.client.geozone.GeoZoneRadial;
import galdeto.asign.client.location.Target28LocationManagerShadow;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

import stubserver.ServerRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Target28LocationManagerShadow.class)
public class GeoAlarmServiceTest {
    @Rule
    public ServerRule server = new ServerRule();

    private static Location at(double latitude, double longitude) {
        // Provider "gps" with 5 m accuracy gives a precise fix. The elapsed-time stamp is added in
        // moveTo, just before delivery.
        Location location = new Location("gps");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** The GPS reports the fix after its update interval; then two alarm checks pass. */
    private static void moveTo(Location location) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        // The stamp is taken after the looper moved on, so the fix is current for the new clock.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
        // Three check intervals of real time pass. With the interval set to 200, that is 600 ms.
        Thread.sleep(3 * GeoAlarmManager.ALARM_CHECK_INTERVAL);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void enteringADangerZoneAlertsTheUserAndTheServerUntilTheServiceStops() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        server.logIn();
        GeoZoneRadial circle = new GeoZoneRadial();
        circle.definition.latitude = 59.9;
        circle.definition.longitude = 10.7;
        circle.definition.radius = 500;
        GeoAlarmZone zone = new GeoAlarmZone(1, circle, GeoAlarmZone.Type.DangerZone, "Quarry", true);
        zone.alarms.add(new GeoAlarm(GeoAlarm.Event.Entering, true, true, "Keep out", false, 0));
        // The entering alarm carries "Keep out" and the exiting alarm carries "Left the quarry".
        // The last check shows the exiting one never raises an alarm once the service is gone.
        zone.alarms.add(new GeoAlarm(GeoAlarm.Event.Exiting, true, false, "Left the quarry", false, 0));
        UserPreferences.sharedPrefs().setGeoAlarmZones(new ArrayList<>(Collections.singletonList(zone)));
        UserPreferences.sharedPrefs().setGeoAlarmsEnabled(true);
        // Set before the service is built so its checks run every 200 ms.
        GeoAlarmManager.ALARM_CHECK_INTERVAL = 200;

        // Started twice, as a second start command from the app would.
        ServiceController<GeoAlarmService> service = Robolectric.buildService(GeoAlarmService.class).create();
        // Two start commands and, later, one destroy. The final check shows that this destroy
        // still stops alarms.
        service.startCommand(0, 1);
        service.startCommand(0, 2);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // 59.95 is 0.05° of latitude north of the center, about 5.6 km, so it is well outside the
        // 500 m radius. 59.9, 10.7 is the center itself.
        moveTo(at(59.95, 10.7));
        assertNull(alarms.peekNextScheduledAlarm());

        moveTo(at(59.9, 10.7));
        // The alarm's PendingIntent wraps the broadcast intent that carries the message, and the
        // shadow hands it back.
        Intent alert = shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent();
        assertEquals("Keep out", alert.getStringExtra("message"));
        // Polls at most 50 times, 100 ms apart, for the server to record a direct message.
        for (int i = 0; i < 50 && server.server().state().getAsJsonArray("directMessages").size() == 0; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(server.server().state().getAsJsonArray("directMessages").toString().contains("Keep out"));

        // The alarm's broadcast shows the alert over other apps, vibrates and posts a notification.
        ShadowSettings.setCanDrawOverlays(true);
        app.sendBroadcast(alert);
        shadowOf(Looper.getMainLooper()).idle();
        TextView shown = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Keep out", shown.getText().toString());
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().stream().filter(n -> "Keep out".equals(n.extras.getString("android.text"))).count());

        // Once stopped, leaving the zone raises nothing, though fixes still come in for geo alarms.
        service.destroy();
        // Cleared so the next peek sees only alarms raised after the destroy.
        alarms.getScheduledAlarms().clear();
        moveTo(at(59.95, 10.7));
        assertNull(alarms.peekNextScheduledAlarm());
    }
}
