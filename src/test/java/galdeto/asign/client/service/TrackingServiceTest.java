/*
 * Drives TrackingService end to end against the stub server: a recording is started, two location
 * fixes are fed in, and the resulting track is read back from the local database. The service is
 * then stopped, and the test waits for the upload. ServerRule holds the server's state as JSON.
 * The test polls that state while idling the main looper, so callbacks posted there can run.
 */
package galdeto.asign.client.service;

import android.app.Application;
import android.os.Looper;

import galdeto.asign.client.database.TrackDatabase;
import galdeto.asign.client.database.TrackPointDatabase;
import galdeto.asign.client.entity.tracking.Track;
import galdeto.asign.client.entity.tracking.TrackPoint;
import galdeto.asign.client.location.Target28LocationManagerShadow;
import galdeto.asign.client.location.TrackRecording;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import stubserver.ServerRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Target28LocationManagerShadow.class)
public class TrackingServiceTest {
    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void pointsAreRecordedKeptInStatisticsAndSentToTheServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        server.logIn();

        ServiceController<TrackingService> service = TrackRecording.start("Patrol", "sig-1");
        // The two fixes differ by 0.001 degrees of latitude, about 111.3 m, which is the distance
        // asserted below with a 0.5 m tolerance.
        TrackRecording.fix(59.9, 10.7);
        TrackRecording.fix(59.901, 10.7);

        // findLastTrack(true) must return the track just recorded, since its name is the one
        // passed to start.
        Track track = TrackDatabase.getInstance(app).findLastTrack(true);
        assertEquals("Patrol", track.getName());
        assertEquals(2, track.getTrackPointList().size());
        assertEquals(111.3, track.getDistance(), 0.5);
        assertEquals(2.5, track.getMaxSpeed(), 1e-6);

        // Stopping finishes the track and sends what is left.
        service.destroy();
        JsonObject sent = null;
        // Polls up to 100 times at 100 ms, about 10 s, because the upload ends outside the test
        // thread; each round idles the main looper so callbacks posted there run.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            JsonArray tracks = server.server().state().getAsJsonArray("tracks");
            // Accepts only a single track that is marked stopped and counts both points, so an
            // entry sent before the stop does not end the wait.
            if (tracks.size() == 1 && tracks.get(0).getAsJsonObject().has("stopped")
                    && tracks.get(0).getAsJsonObject().get("locationCount").getAsInt() == 2) {
                sent = tracks.get(0).getAsJsonObject();
                break;
            }
        }
        // On timeout the failure message shows the server's whole tracks array.
        assertTrue(server.server().state().getAsJsonArray("tracks").toString(), sent != null);
        // Every stored point of the track must carry the uploaded flag once the final send is
        // seen.
        for (TrackPoint point : TrackPointDatabase.getInstance(app).findByTrackID(track.getId())) {
            assertTrue(point.isUploaded);
        }
    }
}
