/*
 * Keeps circles drawn on a map in step with the zone records behind them. Each circle wrapper is
 * registered with the MapAreaManager and mapped to a GeoZoneRadial, and that zone is also appended
 * to mGeoZones; adding and deleting update both collections together. Drag and tap events from the
 * manager, and map touches passed to respondToMapTouch, lead to highlightNewCircle, which tracks
 * one selected area and calls updateUI. A subclass must assign mGoogleMap and then call
 * setupCircleManager before adding circles, and it supplies didMove, didResize and updateUI.
 */
package galdeto.asign.client.activity;

import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import galdeto.asign.client.R;
import galdeto.asign.client.geozone.GeoZoneRadial;
import galdeto.asign.client.geozone.ZoneColour;
import galdeto.asign.client.location.SmartLocation;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.bellelin.mapareas.MapAreaManager;
import com.bellelin.mapareas.MapAreaMeasure;
import com.bellelin.mapareas.MapAreaWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public abstract class MapZonesActivity extends BaseActivity {
    /**
     * Colours for the manager's default circles, and for new circles when no colour is passed.
     */
    protected ZoneColour defaultColour;

    protected MapFragment mMapFragment;
    protected GoogleMap mGoogleMap;
    protected MapAreaManager circleManager;
    /**
     * The currently selected area, or null when nothing is selected; lastHighlightedGeoZone
     * resolves it to its zone.
     */
    protected MapAreaWrapper lastHighlightedArea;
    /**
     * Links each drawn wrapper to its zone; entries are added in addNewCircle and removed in
     * deleteCircle, alongside mGeoZones.
     */
    protected HashMap<MapAreaWrapper, GeoZoneRadial> circleToZoneMap;
    /**
     * The same zones in insertion order, which smartZoomMap uses to fit the camera.
     */
    protected ArrayList<GeoZoneRadial> mGeoZones;

    protected int drawableMove;
    protected int drawableResize;
    protected int strokeWidth;
    protected int defaultStartRadiusPx;

    protected static final int DEFAULT_ZOOM = 14;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here so the collections exist before a subclass adds or deletes any circle.
        circleToZoneMap = new HashMap<>();
        mGeoZones = new ArrayList<>();
        defaultColour = new ZoneColour(this, ZoneColour.Default.SafetyColour);
        drawableMove = R.drawable.geozone_move_control;
        drawableResize = R.drawable.geozone_resize_control;
        // Subclasses may overwrite these protected defaults after super.onCreate and before
        // setupCircleManager, which reads them.
        strokeWidth = 4;
        defaultStartRadiusPx = 100;
    }

    protected void setupCircleManager() {
        // The default start radius is a pixel measure built from defaultStartRadiusPx, and each
        // call replaces any previous manager held in circleManager.
        circleManager = new MapAreaManager(mGoogleMap,
                strokeWidth, defaultColour.strokeColour, defaultColour.fillColour,
                drawableMove, drawableResize, .5f, .5f, .5f, .5f,
                new MapAreaMeasure((float)defaultStartRadiusPx, MapAreaMeasure.Unit.pixels),
                new MapAreaManager.CircleManagerListener() {
            @Override
            public void onCreateCircle(MapAreaWrapper circle) {
                Log.i(TAG, "Created new circle area");
            }
            @Override
            public void onMoveCircleStart(MapAreaWrapper circle) {
                highlightNewCircle(circle);
            }
            @Override
            public void onMoveCircleEnd(MapAreaWrapper circle) {
                didMove(circle);
            }

            @Override
            public void onResizeCircleStart(MapAreaWrapper circle) {
                highlightNewCircle(circle);
            }
            @Override
            public void onResizeCircleEnd(MapAreaWrapper circle) {
                didResize(circle);
            }

            @Override
            public void onMinRadius(MapAreaWrapper circle) {
                Log.i(TAG, "resize drag reached minimum radius");
            }
            @Override
            public void onMaxRadius(MapAreaWrapper circle) { Log.i(TAG, "resize drag reached maximum radius"); }

            @Override
            public void onTapSelection(MapAreaWrapper selectedMarker) {
                highlightNewCircle(selectedMarker);
            }
        });
    }

    /**
     * Declared to throw IllegalStateException because a bounds-based camera update can fail when
     * the map view has not been laid out yet.
     */
    protected void smartZoomMap() throws IllegalStateException {
        CameraUpdate cameraUpdate = null;

        // fetch latest location (may be null)
        Location location = SmartLocation.getInstance().getCurrentLocation();

        // With no zones the camera centres on the device location at DEFAULT_ZOOM; if no location
        // is known either, the camera does not move.
        if (mGeoZones.size() <= 0) {

            if (location != null) {
                LatLng coord = new LatLng(location.getLatitude(), location.getLongitude());
                CameraPosition camera = new CameraPosition.Builder()
                        .target(coord)
                        .zoom(DEFAULT_ZOOM)
                        .build();
                cameraUpdate = CameraUpdateFactory.newCameraPosition(camera);
            }

        } else {
            // a single zone at (0,0) leaves the camera untouched
            if (mGeoZones.size() != 1 || mGeoZones.get(0).definition.latitude != 0.0 || mGeoZones.get(0).definition.longitude != 0.0){

                // Starts from the first zone's bounds and widens them with the corners of each
                // further zone; zones spanning latitudes 10 to 11 and 12 to 13 give one box from
                // 10 to 13, shown with 100 pixels of padding.
                LatLngBounds zoomExtents = mGeoZones.get(0).getBounds();
                for (int i = 1; i < mGeoZones.size(); i++){
                    zoomExtents = zoomExtents
                            .including(mGeoZones.get(i).getBounds().southwest)
                            .including(mGeoZones.get(i).getBounds().northeast);
                }

                cameraUpdate = CameraUpdateFactory.newLatLngBounds(zoomExtents, 100);
            }
        }

        if (cameraUpdate != null){
            mGoogleMap.animateCamera(cameraUpdate);
        }
    }

    protected void respondToMapTouch(LatLng latLng) {
        // Selects the first zone containing the touch point; HashMap iteration order is
        // unspecified, so which of several overlapping zones is picked is not defined.
        for (Map.Entry<MapAreaWrapper, GeoZoneRadial> entry : circleToZoneMap.entrySet()) {
            if (entry.getValue().containsLocation(locationFromLatLng(latLng))) {
                highlightNewCircle(entry.getKey());
                return;
            }
        }
        // unselect any zones
        if (lastHighlightedArea != null) {
            lastHighlightedArea.setHighlighted(false);
        }
        lastHighlightedArea = null;
        updateUI();
    }

    protected void highlightNewCircle(MapAreaWrapper wrapper) {

        // The previous selection is un-highlighted only when it differs, so tapping the same
        // circle again leaves it highlighted.
        if (lastHighlightedArea != null && lastHighlightedArea != wrapper) {
            lastHighlightedArea.setHighlighted(false);
        }

        lastHighlightedArea = wrapper;
        lastHighlightedArea.setHighlighted(true);

        // update any elements that involve circle parameters
        updateUI();
    }

    protected MapAreaWrapper addNewCircle() {
        // Places the new circle at the current map centre with the manager's default start
        // measure.
        return addNewCircle( mGoogleMap.getCameraPosition().target,
                circleManager.getDefaultInitRadiusMeasure());
    }

    protected MapAreaWrapper addNewCircle(LatLng coordinates, MapAreaMeasure measure) {
        return addNewCircle(coordinates, measure, defaultColour);
    }

    protected MapAreaWrapper addNewCircle(LatLng coordinates, MapAreaMeasure measure, ZoneColour colour) {
        MapAreaWrapper wrapper = new MapAreaWrapper(mGoogleMap,
                coordinates, measure,
                strokeWidth, colour.strokeColour, colour.fillColour,
                colour.highlightStrokeColour, colour.highlightFillColour,
                drawableMove, drawableResize);
        circleManager.add(wrapper);

        // The zone's radius is read back from the wrapper rather than from measure, whose value
        // may be in pixels; the log line prints the raw measure value.
        GeoZoneRadial zone = new GeoZoneRadial();
        zone.definition.latitude = coordinates.latitude;
        zone.definition.longitude = coordinates.longitude;
        zone.definition.radius = wrapper.getRadius();
        Log.d(TAG, "centre " + coordinates.toString() + ", radius " + measure.value);
        // Registering the zone in both collections keeps deleteCircle and smartZoomMap consistent.
        circleToZoneMap.put(wrapper, zone);
        mGeoZones.add(zone);
        updateUI();
        return wrapper;
    }

    protected GeoZoneRadial lastHighlightedGeoZone() {
        if (lastHighlightedArea != null) {
            // Returns null when the selected wrapper has no entry in circleToZoneMap.
            return circleToZoneMap.get(lastHighlightedArea);
        } else {
            return null;
        }
    }

    protected void changeColourOfArea(MapAreaWrapper wrapper, ZoneColour colour) {
        wrapper.setStrokeColor(colour.strokeColour);
        wrapper.setFillColor(colour.fillColour);
        wrapper.setHighlightStrokeColour(colour.highlightStrokeColour);
        wrapper.setHighlightFillColour(colour.highlightFillColour);
        // Re-applies the highlight flag so only the selected area is shown with the highlight
        // colours.
        wrapper.setHighlighted(wrapper == lastHighlightedArea);
    }

    protected void deleteHighlightedCircle() {
        if (lastHighlightedArea == null) {
            return;
        }
        deleteCircle(lastHighlightedArea);
        // Refreshes the UI after deleteCircle has cleared the selection.
        updateUI();
    }

    protected void deleteAllCircles() {
        // Walks a copy of the manager's circles because deleteCircle removes each one from the
        // manager inside the loop; unlike deleteHighlightedCircle, this does not call updateUI.
        ArrayList<MapAreaWrapper> circlesClone = new ArrayList<>(circleManager.getCircles().size());
        circlesClone.addAll(circleManager.getCircles());
        for (MapAreaWrapper wrapper : circlesClone) {
            deleteCircle(wrapper);
        }
    }

    protected void deleteCircle(MapAreaWrapper wrapper) {
        // make sure we also delete the corresponding zone
        GeoZoneRadial zone = circleToZoneMap.remove(wrapper);
        if (zone != null) {
            mGeoZones.remove(zone);
        } else {
            // this shouldn't happen
            Log.e(TAG, "null zone found from relational map! #3");
        }
        // The wrapper leaves the manager even when no zone was linked to it, and the selection is
        // cleared if it pointed at this wrapper.
        circleManager.remove(wrapper);
        if (lastHighlightedArea == wrapper) {
            lastHighlightedArea = null;
        }
    }

    protected Location locationFromLatLng(LatLng latLng) {
        // Only latitude and longitude are set and the provider string is just a label; the result
        // serves the containment check in respondToMapTouch.
        Location location = new Location("User");
        location.setLatitude(latLng.latitude);
        location.setLongitude(latLng.longitude);
        return location;
    }


    // MARK: abstract methods
    // when a circle area is moved
    protected abstract void didMove(MapAreaWrapper wrapper);

    // when a circle area is resized
    protected abstract void didResize(MapAreaWrapper wrapper);

    // for UI elements that change based on the zones
    protected abstract void updateUI();
}
