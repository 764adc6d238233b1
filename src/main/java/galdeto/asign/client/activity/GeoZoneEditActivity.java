/*
 * Map editor for a list of circular geo zones. The zones arrive as JSON in the EXTRA_GEO_ZONE_JSON
 * extra, are drawn as circles once the map is ready, and are returned as JSON under the same key
 * with RESULT_OK when the user saves. Buttons and map taps go to MapZonesActivity methods, while
 * the didMove and didResize overrides copy each circle's new center or radius back into its zone
 * via circleToZoneMap. updateUI keeps the delete button and the zone count in step with the
 * highlighted area and the zone list.
 */
package galdeto.asign.client.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;

import galdeto.asign.client.R;
import galdeto.asign.client.geozone.GeoZoneRadial;
import galdeto.asign.client.util.GsonHelper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bellelin.mapareas.MapAreaMeasure;
import com.bellelin.mapareas.MapAreaWrapper;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class GeoZoneEditActivity extends MapZonesActivity {
    /**
     * Makes the first zoom happen once, whether it comes from the immediate attempt or from the
     * map-loaded callback.
     */
    private boolean mapHasZoomedOnFirstLoad = false;
    public static final String EXTRA_GEO_ZONE_JSON = "GeoZoneJSON";
    private Button   deleteButton;
    private TextView zoneCountText;

    // =====================================================================================
    //region Overrides

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_geo_zone_edit);

        zoneCountText = (TextView) this.findViewById(R.id.geoZoneEdit_zoneCountText);
        Button addButton    = (Button) this.findViewById(R.id.geoZoneEdit_buttonAdd);
        deleteButton = (Button) this.findViewById(R.id.geoZoneEdit_buttonDelete);
        Button saveButton   = (Button) this.findViewById(R.id.geoZoneEdit_buttonSave);
        final Button helpButton = (Button) this.findViewById(R.id.geoZoneEdit_buttonHelp);

        addButton.setOnClickListener(view -> addNewCircle());
        deleteButton.setOnClickListener(view -> deleteHighlightedCircle());
        saveButton.setOnClickListener(view -> saveAndExit());
        helpButton.setOnClickListener(view -> {
            final AlertDialog.Builder builder = new AlertDialog.Builder(GeoZoneEditActivity.this);

            builder.setTitle(GeoZoneEditActivity.this.getString(R.string.help))
                    .setMessage(getString(R.string.geozone_edit_help))
                    .setCancelable(true);

            builder.create().show();
        });

        // Must follow the findViewById calls, since it dereferences deleteButton and
        // zoneCountText. It runs before the map callback, so it does not wait for the zones from
        // the intent.
        updateUI();

        // ================================================================
        // Map
        mMapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.geoZoneEdit_mapFragment);
        mMapFragment.getMapAsync(googleMap -> {
            mGoogleMap = googleMap;
            mGoogleMap.setMyLocationEnabled(true);
            mGoogleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);

            mGoogleMap.setOnMapClickListener(point -> respondToMapTouch(point));
            mGoogleMap.setOnCameraChangeListener(cameraPosition -> {});

            // Set up before any circle from the intent is added below.
            setupCircleManager();

            // Now check if there were any circles passed in to the activity intent
            final Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                final String listOfBubblesJSON = bundle.getString(EXTRA_GEO_ZONE_JSON);
                final Type type = new TypeToken<ArrayList<GeoZoneRadial>>() { }.getType();
                // A missing bundle, a missing key or a JSON null leaves list null, and the editor
                // starts empty. Each zone's radius is passed on as meters.
                final ArrayList<GeoZoneRadial> list = GsonHelper.init().getGson().fromJson(listOfBubblesJSON, type);
                if (list != null) {
                    Log.i(TAG, "Found geo zone list on startup, count " + list.size());

                    for (GeoZoneRadial zone : list) {
                        addNewCircle(new LatLng(zone.definition.latitude, zone.definition.longitude),
                                     new MapAreaMeasure(zone.definition.radius, MapAreaMeasure.Unit.meters));
                    }
                }
            }

            // Registered before the immediate attempt, so if the map is not ready and smartZoomMap
            // throws, this callback still zooms once. If the immediate zoom succeeds, the flag
            // makes this callback do nothing.
            mGoogleMap.setOnMapLoadedCallback(() -> {
                if (! mapHasZoomedOnFirstLoad) {
                    smartZoomMap();
                    mapHasZoomedOnFirstLoad = true;
                }
            });

            // Also try zooming right away; this fails if the map is not ready yet
            try {
                if (! mapHasZoomedOnFirstLoad) {
                    smartZoomMap();
                    mapHasZoomedOnFirstLoad = true;
                }
            } catch (IllegalStateException ignored) {
                mapHasZoomedOnFirstLoad = false;
            }
        });
    }

    @Override
    protected void updateUI() {
        // The delete button is enabled exactly when lastHighlightedArea is set.
        if (lastHighlightedArea == null) {
            deleteButton.setEnabled(false);
        }
        else {
            deleteButton.setEnabled(true);
        }

        zoneCountText.setText(String.format("Zone count: %d", mGeoZones.size()));
    }

    @Override
    protected void didMove(MapAreaWrapper area) {
        // circleToZoneMap links each drawn area to its GeoZoneRadial, and the dragged center is
        // written into that zone's definition. An area with no mapping is only logged, and its
        // move is not recorded.
        final GeoZoneRadial circle = circleToZoneMap.get(area);
        if (circle != null) {
            circle.definition.latitude = area.getCenter().latitude;
            circle.definition.longitude = area.getCenter().longitude;
        }
        else {
            Log.e(TAG, "null zone found from relational map! #1");
        }
    }

    @Override
    protected void  didResize(MapAreaWrapper area) {
        final GeoZoneRadial circle = circleToZoneMap.get(area);
        if (circle != null) {
            // The radius is copied as area.getRadius() returns it, with no unit conversion here.
            circle.definition.radius = area.getRadius();
        }
        else {
            Log.e(TAG, "null zone found from relational map! #2");
        }
    }

    //endregion

    // =====================================================================================
    //region Implementation

    private void saveAndExit() {
        // Serialises the whole mGeoZones list with the same Gson set-up used to read the input,
        // under the same extra key, so the caller reads the result the way it wrote the input.
        final Intent intent = new Intent();
        final Gson gson = GsonHelper.init().getGson();
        intent.putExtra(EXTRA_GEO_ZONE_JSON, gson.toJson(mGeoZones));
        setResult(RESULT_OK, intent);
        finish();
    }

    //endregion
}
