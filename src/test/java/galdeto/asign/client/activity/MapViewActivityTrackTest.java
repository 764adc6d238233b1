/*
 * Records a short track through TrackingService: two GPS fixes, one note written between them and
 * one written an hour earlier. It then opens MapViewActivity in track-detail mode. The test checks
 * the drawn line, which notes are marked, the toggle that hides and shows them, the statistics in
 * the details dialog and the GeoJSON given to the share intent.
 */
package galdeto.asign.client.activity;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.TextView;

import galdeto.asign.client.R;
import galdeto.asign.client.database.ObservationDatabase;
import galdeto.asign.client.database.TrackDatabase;
import galdeto.asign.client.entity.tracking.Track;
import galdeto.asign.client.entity.variants.TextEntity;
import galdeto.asign.client.location.Target28LocationManagerShadow;
import galdeto.asign.client.location.TrackRecording;
import galdeto.asign.client.service.TrackingService;
import galdeto.asign.client.tracking.TrackingHelper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.List;

import stubserver.ServerRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * MapViewActivity in track mode. A class of its own: SmartLocation keeps the location manager of
 * the first app start in its JVM, so a track is recorded only in a class's first test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Target28LocationManagerShadow.class)
public class MapViewActivityTrackTest {
    @Rule
    public ServerRule server = new ServerRule();

    /**
     * Reads the text of the TextView with the given id inside a parent view.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** A located text of the logged-in user, stored as CreateTextMessageActivity does. */
    private static void note(String body, double latitude, long created) {
        // The longitude is fixed at 10.7, so the notes differ only by latitude and creation time.
        Location location = new Location("gps");
        location.setLatitude(latitude);
        location.setLongitude(10.7);
        TextEntity entity = new TextEntity(-1L, body, created, body, location);
        // Set to the logged-in user's name, so the note counts as that user's own.
        entity.username = ServerRule.USER;
        ObservationDatabase.getInstance().store(entity);
    }

    @Test
    public void aRecordedTrackIsDrawnWithItsStatisticsAndSharedAsGeoJSON() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        server.logIn();
        // Created an hour before the recording starts, so it lies outside the track's time span
        // and must not be marked.
        note("Before the walk", 59.8, System.currentTimeMillis() - 3600000);
        // Returns the controller of the running service; destroying it below ends the recording.
        ServiceController<TrackingService> tracking = TrackRecording.start("Patrol", "sig-3");
        TrackRecording.fix(59.9, 10.7);
        // Timestamped between the two fixes and placed between their latitudes, so it is the one
        // note inside the track.
        note("Gate locked", 59.9005, System.currentTimeMillis());
        TrackRecording.fix(59.901, 10.7);
        tracking.destroy();
        // The track just recorded, read back for its id and its duration.
        Track track = TrackDatabase.getInstance(app).findLastTrack(false);

        // These two extras put the map into track mode for this track.
        Intent intent = new Intent(app, MapViewActivity.class)
                .putExtra(MapViewActivity.kMapViewTrackDetailEnabled, true)
                .putExtra(MapViewActivity.kMapViewTrackId, track.getId());
        MapViewActivity activity = Robolectric.buildActivity(MapViewActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        GoogleMap map = GeoZoneEditActivityTest.mapOf((MapFragment) activity.getFragmentManager().findFragmentById(R.id.mapView_mapFragment));
        // One polyline of two points, in the order the fixes came.
        assertEquals(1, map.getPolylines().size());
        List<LatLng> line = map.getPolylines().get(0).getPoints();
        assertEquals(2, line.size());
        assertEquals(59.9, line.get(0).latitude, 1e-9);
        assertEquals(59.901, line.get(1).latitude, 1e-9);

        // Only what the user noted during the track is marked; the switch hides and shows it again.
        assertEquals(1, map.getMarkers().size());
        Marker noted = map.getMarkers().get(0);
        assertEquals(59.9005, noted.getPosition().latitude, 1e-9);
        SwitchCompat observations = activity.findViewById(R.id.mapView_showObservationsSwitch);
        observations.setChecked(false);
        assertFalse(noted.isVisible());
        observations.setChecked(true);
        assertTrue(noted.isVisible());
        assertEquals(1, map.getMarkers().size());

        activity.findViewById(R.id.mapView_trackDetailBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View details = ((DialogFragment) activity.getFragmentManager().findFragmentByTag("track_details")).getView();
        assertEquals("Patrol", text(details, R.id.viewtrackdetails_trackname));
        // The fixes are 0.001 degree of latitude apart, about 111 m at roughly 111 km per degree.
        assertEquals("111 m", text(details, R.id.viewtrackdetails_distance));
        assertEquals("9.0 km/h", text(details, R.id.viewtrackdetails_maxspeed));
        assertEquals("9.0 km/h", text(details, R.id.viewtrackdetails_avgspeed));
        // Compared through the same formatting helper, so the test doesn't depend on the exact
        // elapsed time.
        assertEquals(TrackingHelper.getDurationString(track.getDuration()), text(details, R.id.viewtrackdetails_duration));

        activity.findViewById(R.id.mapView_shareBtn).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // Read as the receiving app would; left open, as closing a ParcelFileDescriptor under
        // Robolectric needs java.io opened to it.
        String geoJSON = new String(app.getContentResolver().openInputStream(stream).readAllBytes(), StandardCharsets.UTF_8);
        // GeoJSON orders each point as longitude, latitude, altitude, here with six decimals; the
        // trailing comma and the closing "]]" show the first fix comes first and the second ends
        // the list.
        assertTrue(geoJSON, geoJSON.contains("[10.700000, 59.900000, 0.000000],"));
        assertTrue(geoJSON, geoJSON.contains("[10.700000, 59.901000, 0.000000]]"));
    }
}
