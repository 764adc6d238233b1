/*
 * Checks that ChangeLocationActivity moves a stored observation to where its map marker is dragged
 * and confirmed. The first test saves a PhotoEntity at 59.9, 10.7 and opens the activity with that
 * id. It drags the marker east and accepts, then reads the row back. It expects the new position,
 * the old one kept under "original_location", and exactly two sync jobs for the entity. The second
 * test opens an id with no row and expects a marker at 0, 0.
 */
package galdeto.asign.client.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import galdeto.asign.client.R;
import galdeto.asign.client.database.BaseDatabase;
import galdeto.asign.client.database.ObservationDatabase;
import galdeto.asign.client.database.ormdata.metadataSync.EMSyncJob;
import galdeto.asign.client.entity.Entity;
import galdeto.asign.client.entity.variants.PhotoEntity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChangeLocationActivityTest {

    @Test
    public void theDraggedMarkerBecomesTheEntitysLocationKeepingTheOriginal() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Offline, so the sync jobs stay queued.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        PhotoEntity photo = new PhotoEntity();
        Location location = new Location("gps");
        location.setLatitude(59.9);
        location.setLongitude(10.7);
        photo.setLocation(location);
        // The id that store returns is what the activity receives as its extra and what the
        // database is queried with at the end.
        long id = ObservationDatabase.getInstance(app).store(photo);

        Intent intent = new Intent(app, ChangeLocationActivity.class).putExtra(ChangeLocationActivity.kChangeLocationEntityID, id);
        ChangeLocationActivity activity = Robolectric.buildActivity(ChangeLocationActivity.class, intent).setup().get();
        // Runs the work the activity posted to the main looper, so the map and its marker exist
        // before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        MapFragment fragment = (MapFragment) activity.getFragmentManager().findFragmentById(R.id.changeLocation_mapView);
        GoogleMap map = GeoZoneEditActivityTest.mapOf(fragment);
        // Projects the first marker's map position to screen pixels, so the drag can start on it.
        Point from = map.getProjection().toScreenLocation(map.getMarkers().get(0).getPosition());
        // The drag starts 10 pixels above the projected point and moves 60 pixels right at that
        // height. A rightward move on the map raises longitude, which the later check against 10.7
        // relies on.
        GeoZoneEditActivityTest.drag(fragment.getView(), new Point(from.x, from.y - 10), new Point(from.x + 60, from.y - 10));
        LatLng moved = map.getMarkers().get(0).getPosition();

        // Accept does not save directly; it opens a confirmation dialog whose positive button
        // commits the change.
        activity.findViewById(R.id.changeLocation_acceptButton).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((AlertDialog) confirm).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());

        Entity changed = ObservationDatabase.getInstance(app).findById(id, BaseDatabase.FilterCriteria.None);
        // A 1e-9 tolerance: the saved coordinates must equal the marker's position, not just be
        // near it.
        assertEquals(moved.latitude, changed.getLocation().getLatitude(), 1e-9);
        assertEquals(moved.longitude, changed.getLocation().getLongitude(), 1e-9);
        assertTrue(moved.longitude > 10.7);
        // The pre-drag coordinates survive as a JSONObject with "latitude" and "longitude" keys,
        // so the edit stays reversible.
        JSONObject original = (JSONObject) changed.getObject("original_location");
        assertEquals(59.9, original.getDouble("latitude"), 1e-9);
        assertEquals(10.7, original.getDouble("longitude"), 1e-9);
        List<Integer> types = new ArrayList<>();
        // Every queued job must name this entity, and collecting the types lets the count and
        // contents be checked together.
        for (EMSyncJob job : EMSyncJob.Session().getEMSyncJobDao().loadAll()) {
            assertEquals(id, (long) job.getEntityID());
            types.add(job.getSyncDataType());
        }
        assertEquals(2, types.size());
        assertTrue(types.contains(EMSyncJob.SDTypeEntityLocation) && types.contains(EMSyncJob.SDTypeEntityCaption));
    }

    @Test
    public void anObservationNoLongerStoredOpensWithAMarkerToDrag() {
        Context app = RuntimeEnvironment.getApplication();
        // Storing one entity and adding 1 is meant to give an id that no stored row has.
        long id = ObservationDatabase.getInstance(app).store(new PhotoEntity()) + 1;

        Intent intent = new Intent(app, ChangeLocationActivity.class).putExtra(ChangeLocationActivity.kChangeLocationEntityID, id);
        ChangeLocationActivity activity = Robolectric.buildActivity(ChangeLocationActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        MapFragment fragment = (MapFragment) activity.getFragmentManager().findFragmentById(R.id.changeLocation_mapView);
        GoogleMap map = GeoZoneEditActivityTest.mapOf(fragment);
        // With nothing to load, the marker falls back to latitude 0, longitude 0.
        assertEquals(new LatLng(0, 0), map.getMarkers().get(0).getPosition());
    }
}
