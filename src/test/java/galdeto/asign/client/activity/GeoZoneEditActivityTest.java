/*
 * Tests the geo-zone editor through its map. One radial zone goes in as JSON in the intent. It is
 * moved and widened by dragging its markers with touch events sent to the map view. A second zone
 * is then added, selected by a tap on its marker and deleted. The saved result is parsed back from
 * the result intent. drag and mapOf are static so the map-view tests reuse them.
 */
package galdeto.asign.client.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import galdeto.asign.client.R;
import galdeto.asign.client.geozone.GeoZoneRadial;
import galdeto.asign.client.util.GsonHelper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GeoZoneEditActivityTest {

    /** Presses the map view at one point, moves in steps to another and lets go. */
    static void drag(View view, Point from, Point to) {
        // Every event carries the same down time t, and the event times rise by 1 ms, so the
        // sequence reads as one gesture.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from.x, from.y, 0));
        // Four moves at quarter steps; from (100, 50) to (140, 50) gives x = 110, 120, 130, 140.
        // When from equals to, the gesture is a tap in place.
        for (int i = 1; i <= 4; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE,
                    from.x + (to.x - from.x) * i / 4f, from.y + (to.y - from.y) * i / 4f, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 5, MotionEvent.ACTION_UP, to.x, to.y, 0));
    }

    static GoogleMap mapOf(MapFragment fragment) {
        // A one-element array lets the callback store the map. Idling the main looper delivers the
        // callback before returning, and the result stays null if the map never becomes ready.
        GoogleMap[] map = new GoogleMap[1];
        fragment.getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    @Test
    public void zonesAreMovedResizedAddedDeletedAndReturned() {
        GeoZoneRadial zone = new GeoZoneRadial();
        // Centre 59.9, 10.7 and radius 500; the asserts below compare the edited values against
        // these.
        zone.definition.latitude = 59.9;
        zone.definition.longitude = 10.7;
        zone.definition.radius = 500;
        // Serialized with the same GsonHelper the result is parsed with, so the zones round-trip
        // through one format.
        Intent intent = new Intent().putExtra(GeoZoneEditActivity.EXTRA_GEO_ZONE_JSON,
                GsonHelper.init().getGson().toJson(new ArrayList<>(Collections.singletonList(zone))));
        GeoZoneEditActivity activity = Robolectric.buildActivity(GeoZoneEditActivity.class, intent).setup().get();
        // Lets the activity finish setting up its map before the fragment is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        MapFragment fragment = (MapFragment) activity.getFragmentManager().findFragmentById(R.id.geoZoneEdit_mapFragment);
        GoogleMap map = mapOf(fragment);
        View mapView = fragment.getView();
        TextView count = activity.findViewById(R.id.geoZoneEdit_zoneCountText);
        assertEquals("Zone count: 1", count.getText().toString());
        assertEquals(1, map.getCircles().size());

        // Move the circle 40 px right by its centre marker, then widen it 30 px by its edge marker.
        Marker move = map.getMarkers().get(0);
        Marker resize = map.getMarkers().get(1);
        // Marker positions are turned into screen pixels so the touches land on the markers.
        Point centre = map.getProjection().toScreenLocation(move.getPosition());
        drag(mapView, centre, new Point(centre.x + 40, centre.y));
        // Read after the first drag, so the press lands where the edge marker is at that moment.
        Point edge = map.getProjection().toScreenLocation(resize.getPosition());
        drag(mapView, edge, new Point(edge.x + 30, edge.y));
        LatLng movedCentre = map.getCircles().get(0).getCenter();
        double widened = map.getCircles().get(0).getRadius();
        // Only the direction is checked: a drag to the right moves the centre east, so its
        // longitude grows past 10.7; a drag outward makes the radius exceed 500.
        assertTrue(movedCentre.longitude > 10.7);
        assertTrue(widened > 500);

        // Add a circle at the camera's centre, select it by its marker, delete it.
        activity.findViewById(R.id.geoZoneEdit_buttonAdd).performClick();
        assertEquals("Zone count: 2", count.getText().toString());
        View delete = activity.findViewById(R.id.geoZoneEdit_buttonDelete);
        // The added zone's centre marker is the third marker; a drag with equal ends is a tap that
        // selects it.
        Point added = map.getProjection().toScreenLocation(map.getMarkers().get(2).getPosition());
        drag(mapView, added, added);
        assertTrue(delete.isEnabled());
        delete.performClick();
        assertEquals("Zone count: 1", count.getText().toString());
        assertEquals(1, map.getCircles().size());

        // Saving must finish with RESULT_OK and return the zones as JSON under the same extra that
        // carried them in.
        activity.findViewById(R.id.geoZoneEdit_buttonSave).performClick();
        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        List<GeoZoneRadial> zones = GsonHelper.init().getGson().fromJson(
                shadow.getResultIntent().getStringExtra(GeoZoneEditActivity.EXTRA_GEO_ZONE_JSON),
                new TypeToken<ArrayList<GeoZoneRadial>>() { }.getType());
        assertEquals(1, zones.size());
        // The saved zone must hold exactly the centre and radius the map showed after the drags.
        assertEquals(movedCentre.longitude, zones.get(0).definition.longitude, 1e-9);
        assertEquals(widened, zones.get(0).definition.radius, 1e-6);
    }
}
