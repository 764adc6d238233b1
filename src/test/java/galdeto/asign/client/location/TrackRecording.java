package galdeto.asign.client.location;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import galdeto.asign.client.UserPreferences;
import galdeto.asign.client.service.TrackingService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

import stubserver.ServerRule;

import static org.robolectric.Shadows.shadowOf;

/**
 * Records a track as the app does: tracking switched on in the settings, TrackingService started
 * with its title, signature and username extras, GPS fixes coming in one recording interval apart.
 * Test classes using it run with {@link Target28LocationManagerShadow}.
 */
public final class TrackRecording {
    private TrackRecording() {
    }

    /** A point every 5 s, sending once an hour (so only stopping the service sends). */
    public static ServiceController<TrackingService> start(String title, String signature) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        UserPreferences prefs = UserPreferences.sharedPrefs();
        prefs.setTrackingEnabled(true);
        prefs.setRecordingTrackInterval(5000);
        prefs.setSendingTrackInterval(3600000);
        Intent start = new Intent(app, TrackingService.class)
                .putExtra("title", title).putExtra("signature", signature).putExtra("username", ServerRule.USER);
        return Robolectric.buildService(TrackingService.class, start).create().startCommand(0, 1);
    }

    /** The GPS reports a fix (at 2.5 m/s) after the recording interval; then the service's timer records it. */
    public static void fix(double latitude, double longitude) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setSpeed(2.5f);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(2500);
    }
}
