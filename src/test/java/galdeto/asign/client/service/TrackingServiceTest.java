package galdeto.asign.client.service;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import galdeto.asign.client.UserPreferences;
import galdeto.asign.client.database.TrackDatabase;
import galdeto.asign.client.database.TrackPointDatabase;
import galdeto.asign.client.entity.tracking.Track;
import galdeto.asign.client.entity.tracking.TrackPoint;
import galdeto.asign.client.location.Target28LocationManagerShadow;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.time.Duration;

import stubserver.ServerRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Target28LocationManagerShadow.class)
public class TrackingServiceTest {
    @Rule
    public ServerRule server = new ServerRule();

    /** The GPS reports a fix after the recording interval; then the service's timer records it. */
    private static void fix(double latitude, double longitude) throws InterruptedException {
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

    @Test
    public void pointsAreRecordedKeptInStatisticsAndSentToTheServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        server.logIn();
        UserPreferences prefs = UserPreferences.sharedPrefs();
        prefs.setTrackingEnabled(true);
        prefs.setRecordingTrackInterval(5000);
        prefs.setSendingTrackInterval(3600000);

        Intent start = new Intent(app, TrackingService.class)
                .putExtra("title", "Patrol").putExtra("signature", "sig-1").putExtra("username", ServerRule.USER);
        ServiceController<TrackingService> service = Robolectric.buildService(TrackingService.class, start).create().startCommand(0, 1);
        fix(59.9, 10.7);
        fix(59.901, 10.7);

        Track track = TrackDatabase.getInstance(app).findLastTrack(true);
        assertEquals("Patrol", track.getName());
        assertEquals(2, track.getTrackPointList().size());
        assertEquals(111.3, track.getDistance(), 0.5);
        assertEquals(2.5, track.getMaxSpeed(), 1e-6);

        // Stopping finishes the track and sends what is left.
        service.destroy();
        JsonObject sent = null;
        for (int i = 0; i < 100; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            JsonArray tracks = server.server().state().getAsJsonArray("tracks");
            if (tracks.size() == 1 && tracks.get(0).getAsJsonObject().has("stopped")
                    && tracks.get(0).getAsJsonObject().get("locationCount").getAsInt() == 2) {
                sent = tracks.get(0).getAsJsonObject();
                break;
            }
        }
        assertTrue(server.server().state().getAsJsonArray("tracks").toString(), sent != null);
        for (TrackPoint point : TrackPointDatabase.getInstance(app).findByTrackID(track.getId())) {
            assertTrue(point.isUploaded);
        }
    }
}
