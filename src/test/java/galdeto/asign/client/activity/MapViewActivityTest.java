/*
 * Tests the "see on map" path. A located photo with a thumbnail is stored, the context-menu
 * factory's map action opens MapViewActivity, and the test checks the single marker. It then taps
 * the marker's thumbnail and picks the first menu item to open the photo viewer. The map is
 * reached through GeoZoneEditActivityTest's helpers.
 */
package galdeto.asign.client.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.os.Looper;

import galdeto.asign.client.R;
import galdeto.asign.client.database.ObservationDatabase;
import galdeto.asign.client.entity.variants.PhotoEntity;
import galdeto.asign.client.media.ThumbnailManager;
import galdeto.asign.client.entity.EntityContextMenuFactory;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.OutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapViewActivityTest {

    @Test
    public void showOnMapPlacesTheLocatedPhotoAndATapOpensIt() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PhotoEntity photo = new PhotoEntity();
        Location location = new Location("gps");
        location.setLatitude(59.9);
        location.setLongitude(10.7);
        photo.setLocation(location);
        // The id that store returns is what the menu factory is given and what the viewer's intent
        // must carry.
        long id = ObservationDatabase.getInstance(app).store(photo);
        // The thumbnail is written before the map opens, so the marker's icon has a bitmap;
        // try-with-resources closes the stream.
        try (OutputStream thumbnail = new ThumbnailManager(app).openFileForWriting(photo)) {
            Bitmap image = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            image.eraseColor(Color.BLUE);
            image.compress(Bitmap.CompressFormat.JPEG, 90, thumbnail);
        }

        // A plain activity whose only role is to catch the intent the menu action starts.
        Activity library = Robolectric.buildActivity(Activity.class).setup().get();
        new EntityContextMenuFactory(id).tryDefaultActionResponse(library, EntityContextMenuFactory.ACTION_SEE_ON_MAP);
        Intent mapIntent = shadowOf(library).getNextStartedActivity();
        MapViewActivity activity = Robolectric.buildActivity(MapViewActivity.class, mapIntent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        MapFragment fragment = (MapFragment) activity.getFragmentManager().findFragmentById(R.id.mapView_mapFragment);
        GoogleMap map = GeoZoneEditActivityTest.mapOf(fragment);

        // Exactly one marker, with an image icon, placed at the photo's longitude.
        assertEquals(1, map.getMarkers().size());
        Marker marker = map.getMarkers().get(0);
        assertNotNull(marker.getIcon().getBitmap());
        assertEquals(10.7, marker.getPosition().longitude, 1e-9);

        // A tap on the thumbnail opens the marker's menu; "View" opens the photo.
        Point at = map.getProjection().toScreenLocation(marker.getPosition());
        // The tap is aimed half the icon's height above the marker position, into the drawn
        // thumbnail; for an icon 48 px tall that is 24 px above.
        int height = marker.getIcon().getBitmap().getHeight();
        GeoZoneEditActivityTest.drag(fragment.getView(), new Point(at.x, at.y - height / 2), new Point(at.x, at.y - height / 2));
        // The item with id 0 is passed straight to the handler, as if chosen from the menu the tap
        // opened.
        activity.onContextItemSelected(new RoboMenuItem(0));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewPhotoCoreActivity.class.getName(), view.getComponent().getClassName());
        // The viewer receives the stored photo's id under this extra; -1 would mean it was
        // missing.
        assertEquals(id, view.getLongExtra("galdeto.asign.client.photo.id", -1));
    }
}
