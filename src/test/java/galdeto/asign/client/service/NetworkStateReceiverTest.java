package galdeto.asign.client.service;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;

import galdeto.asign.client.UserPreferences;
import galdeto.asign.client.location.Target28LocationManagerShadow;

import com.google.gson.JsonArray;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;

import stubserver.ServerRule;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Target28LocationManagerShadow.class)
public class NetworkStateReceiverTest {
    @Rule
    public ServerRule server = new ServerRule();

    private static void fix(double latitude, double longitude) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(2500);
    }

    @Test
    public void pointsRecordedOfflineAreSentWhenTheNetworkReturns() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        server.logIn();
        UserPreferences prefs = UserPreferences.sharedPrefs();
        prefs.setTrackingEnabled(true);
        prefs.setRecordingTrackInterval(5000);
        prefs.setSendingTrackInterval(3600000);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);

        Intent start = new Intent(app, TrackingService.class)
                .putExtra("title", "Offline").putExtra("signature", "sig-2").putExtra("username", ServerRule.USER);
        ServiceController<TrackingService> service = Robolectric.buildService(TrackingService.class, start).create().startCommand(0, 1);
        fix(59.9, 10.7);
        fix(59.901, 10.7);
        // Tracking is switched off while still offline: nothing reaches the server.
        prefs.setTrackingEnabled(false);
        service.destroy();
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, server.server().state().getAsJsonArray("tracks").size());

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        JsonArray tracks = server.server().state().getAsJsonArray("tracks");
        for (int i = 0; i < 100 && !(tracks.size() == 1 && tracks.get(0).getAsJsonObject().has("stopped")); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            tracks = server.server().state().getAsJsonArray("tracks");
        }
        assertEquals(tracks.toString(), 1, tracks.size());
        assertEquals(2, tracks.get(0).getAsJsonObject().get("locationCount").getAsInt());
    }
}
