/*
 * Checks that track points recorded without a network are kept and sent once connectivity returns.
 * With no active network, TrackRecording starts the tracking service and feeds two fixes. Tracking
 * is then switched off and the service destroyed, and the server must still hold no tracks. Next,
 * a Wi-Fi network is set active and a connectivity broadcast is sent. The test then polls until
 * the server holds one stopped track with two locations.
 */
package galdeto.asign.client.service;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import galdeto.asign.client.UserPreferences;
import galdeto.asign.client.location.Target28LocationManagerShadow;
import galdeto.asign.client.location.TrackRecording;

import com.google.gson.JsonArray;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubserver.ServerRule;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Target28LocationManagerShadow.class)
public class NetworkStateReceiverTest {
    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void pointsRecordedOfflineAreSentWhenTheNetworkReturns() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        server.logIn();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the app sees itself as offline.
        shadowOf(cm).setActiveNetworkInfo(null);

        ServiceController<TrackingService> service = TrackRecording.start("Offline", "sig-2");
        TrackRecording.fix(59.9, 10.7);
        // The two fixes are 0.001° of latitude apart, about 111 m.
        TrackRecording.fix(59.901, 10.7);
        // Tracking is switched off while still offline: nothing reaches the server.
        UserPreferences.sharedPrefs().setTrackingEnabled(false);
        service.destroy();
        // Gives any send attempt a second to run before the test checks that nothing arrived.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, server.server().state().getAsJsonArray("tracks").size());

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Setting the network info only changes what ConnectivityManager reports. This broadcast
        // is what notifies receivers.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        JsonArray tracks = server.server().state().getAsJsonArray("tracks");
        // Polls at most 100 times, 100 ms apart, until there is exactly one track with a "stopped"
        // field, so the stop has reached the server as well as the points.
        for (int i = 0; i < 100 && !(tracks.size() == 1 && tracks.get(0).getAsJsonObject().has("stopped")); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            tracks = server.server().state().getAsJsonArray("tracks");
        }
        assertEquals(tracks.toString(), 1, tracks.size());
        // Both fixes recorded offline end up in that one track.
        assertEquals(2, tracks.get(0).getAsJsonObject().get("locationCount").getAsInt());
    }
}
