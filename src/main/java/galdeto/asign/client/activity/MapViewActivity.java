package galdeto.asign.client.activity;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import galdeto.asign.client.R;
import galdeto.asign.client.database.BaseDatabase;
import galdeto.asign.client.database.ObservationDatabase;
import galdeto.asign.client.database.TrackDatabase;
import galdeto.asign.client.database.TrackPointDatabase;
import galdeto.asign.client.entity.Entity;
import galdeto.asign.client.entity.tracking.Track;
import galdeto.asign.client.entity.tracking.TrackPoint;
import galdeto.asign.client.entity.variants.TextEntity;
import galdeto.asign.client.location.SmartLocation;
import galdeto.asign.client.map.MappedEntityThumbnailBitmapFactory;
import galdeto.asign.client.media.FileManager;
import galdeto.asign.client.tracking.TrackingHelper;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Class for displaying observed entities on a Google Map.
 */
public class MapViewActivity extends BaseActivity implements GoogleMap.OnMarkerClickListener {

    public static final String ENTITIES_IDS_KEY = "MapViewActivity.Entities";
    private static final int DEFAULT_ZOOM = 14;
    private static final int kMapViewViewObservationId = 0;
    private static final int kMapViewNavigateToLocationId = 1;
    /**
     * Request codes and menu item ids are separate namespaces, so this sharing the value 1 with
     * the navigate item is harmless.
     */
    private static final int kMapViewShareGeoJSONRequest = 1;
    public static final String kMapViewTrackId = "kMapViewTrackId";
    public static final String kMapViewTrackDetailEnabled = "kMapViewTrackDetailEnabled";

    /**
     * A fixed file name, so each export overwrites the previous one.
     */
    private static final String kMapViewTempGeoJSON = "ASIGN_GeoJSON_track.geojson";
    private GoogleMap mGoogleMap;
    private ArrayList<Entity> mEntities = new ArrayList<>();
    private MapFragment mMapFragment;
    private MappedEntityThumbnailBitmapFactory mThumbnailFactory;
    private Entity selectedEntity;
    private LinearLayout trackDetailLayout;
    private boolean showingTrackDetail;
    private Polyline currentTrackPolyline;
    private Track mTrack = null;
    private SwitchCompat showObservationsSwitch;

    private Map<Marker, Entity> mMarkerMap = new HashMap<>();

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.default_map_view);
        Intent intent = getIntent();

        // This flag picks the entity source. Track detail mode loads observations from the track's
        // time window; otherwise they come from the id array in the extras.
        showingTrackDetail = intent.getBooleanExtra(kMapViewTrackDetailEnabled, false);
        if (showingTrackDetail) {
            setUpTrackInformation();
        } else {
            // Ids with no matching observation are skipped.
            long[] observationIds = getIntent().getExtras().getLongArray(ENTITIES_IDS_KEY);
            Entity entity;
            for (long id : observationIds) {
                entity = ObservationDatabase.getInstance(this).findById(id, BaseDatabase.FilterCriteria.None);
                if (entity != null) {
                    mEntities.add(entity);
                }
            }
        }
        // Must exist before the map callback runs, because drawEntities builds marker icons with
        // it.
        mThumbnailFactory = new MappedEntityThumbnailBitmapFactory(this);
        initializeMap();

        View contextView = findViewById(R.id.mapView_mapFragment);
        // The context menu is tied to the map view. onMarkerClick opens it on this same view.
        this.registerForContextMenu(contextView);
    }

    /**
     * Called when the Activity goes into the background.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
    }


    /**
     * Called when the Activity was brought in the foreground.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
    }


    /**
     * Perform initialization of the Activity for Google Map displaying.
     */
    private void initializeMap() {
        mMapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.mapView_mapFragment);
        // The map arrives asynchronously. All drawing and camera moves happen inside this callback
        // because mGoogleMap is unset until then.
        mMapFragment.getMapAsync(googleMap -> {
             mGoogleMap = googleMap;
            mGoogleMap.setMyLocationEnabled(true);
            mGoogleMap.getUiSettings().setMapToolbarEnabled(false);
            mGoogleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID); //by default use satellite view for any map
            mGoogleMap.getUiSettings().setMyLocationButtonEnabled(false); //remove the black location button
            // if we're using track detail
            if (showingTrackDetail) {
                // The measured height comes from the measure() call in setUpTrackInformation.
                // onCreate runs that before initializeMap, so the value exists by the time this
                // callback fires. Bottom padding keeps map controls and the track's bounds clear
                // of the detail bar.
                mGoogleMap.setPadding(0, 0, 0, trackDetailLayout.getMeasuredHeight());
            }

            // clicks on the map itself do nothing
            mGoogleMap.setOnMapClickListener(arg0 -> {

            });

            mGoogleMap.setOnMarkerClickListener(MapViewActivity.this);

            // The starting camera target is the mean of the entity positions. For example,
            // latitudes 10 and 20 centre at 15.
            float averageLatitude = 0;
            float averageLongitude = 0;

            for(Entity entity : mEntities) {
                Location location = entity.getLocation();
                averageLatitude += location.getLatitude();
                averageLongitude += location.getLongitude();
            }

            if (!mEntities.isEmpty()) {
                LatLng averageLatLng = new LatLng(averageLatitude / mEntities.size(), averageLongitude / mEntities.size());
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(averageLatLng) // Sets the center of the map to the average entity position
                        .zoom(DEFAULT_ZOOM) // Sets the zoom
                        .build();                   // Creates a CameraPosition from the builder
                CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);
                mGoogleMap.moveCamera(cameraUpdate);
            }

            drawEntities();
            // Runs after drawEntities, so the markers already exist. If redrawTrack then flips the
            // switch on, its listener calls drawEntities again, which only makes those markers
            // visible instead of adding duplicates. The track's bounds also replace the
            // average-position camera set above.
            if (showingTrackDetail) redrawTrack(true);
        });
    }

    /**
     * Set up the track details if we're viewing info for a track
     */
    private void setUpTrackInformation() {
        // get track id from intent
        long trackId = getIntent().getLongExtra(kMapViewTrackId, -1);
        // if we have a valid id
        if (trackId > -1) {
            // The count is only logged.
            int trackPointCount = TrackPointDatabase.getInstance(this).countTrackPoints(trackId, TrackPointDatabase.CountType.Total);
            Log.d(TAG, "track point count " + trackPointCount);

            mTrack = TrackDatabase.getInstance(this).findById(trackId, BaseDatabase.FilterCriteria.None);
            mTrack.setTrackPointList(new ArrayList<>(TrackPointDatabase.getInstance(this).findByTrackID(mTrack.getId())));
        }

        // get the observations collected during that track
        ObservationDatabase observationDB = ObservationDatabase.getInstance(this);
        long startTime = mTrack.getStartDate().getTime();
        // The window spans from the track start to the start plus its duration.
        long endTime = mTrack.getStartDate().getTime() + mTrack.getDuration();
        // Observations are taken from that window using the Username filter.
        mEntities = (ArrayList<Entity>) observationDB.findByDateRange(startTime, endTime, BaseDatabase.FilterCriteria.Username, false);

        // get layout
        trackDetailLayout = (LinearLayout) findViewById(R.id.mapView_trackDetailLayout);
        trackDetailLayout.setVisibility(View.VISIBLE);
        // Forces a measure pass so getMeasuredHeight() has a value before normal layout. The map
        // padding in initializeMap depends on it.
        trackDetailLayout.measure(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // add track detail button functionality
        final MapViewActivity activity = this;
        ImageButton trackDetailBtn = (ImageButton) findViewById(R.id.mapView_trackDetailBtn);
        trackDetailBtn.setOnClickListener(v -> {
            // Track values go through the arguments bundle, so the dialog can be rebuilt without a
            // reference to this activity.
            final TrackDetailsDialog myDialogFragment = TrackDetailsDialog.newInstance(activity.mTrack);
            myDialogFragment.show(getFragmentManager(), "track_details");
        });

        // add functionality to switch that shows/hides the observation markers
        showObservationsSwitch = (SwitchCompat) findViewById(R.id.mapView_showObservationsSwitch);
        // Unchecking hides the markers rather than removing them, so checking again reuses them
        // through drawEntities.
        showObservationsSwitch.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b){
                activity.drawEntities();
            }else{
                activity.setMarkersVisibility(false);
            }
        });

        ImageButton shareBtn = (ImageButton) findViewById(R.id.mapView_shareBtn);
        shareBtn.setOnClickListener(v -> {
            activity.exportGeoJSON(activity.mTrack.geoJSONExportOfTrack());
        });

        // if we don't have any entities, don't let the user hide them
        if (mEntities.size() == 0){
            showObservationsSwitch.setEnabled(false);
            showObservationsSwitch.setChecked(false);
        }
    }

    /**
     * Redraws the polyline on the track if a track is present
     * @param newBounds Whether to recalculate the bounds to view the whole map, usually true for a new track
     */
    private void redrawTrack(boolean newBounds)
    {
        //check if the TrackPoint list isn't empty or null and has valid values
        if(mTrack.getTrackPointList() == null || mTrack.getTrackPointList().size() == 0)
        {
            // With no points there is no camera move and no polyline, and the switch is not
            // re-enabled.
            return;
        }

        // The bounds cover every track point, so the whole track fits on screen. The padding is a
        // fifth of the screen width, e.g. 216 px on a 1080 px wide display. Passing explicit width
        // and height lets the camera move without depending on the map's own layout size.
        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
        for (TrackPoint currTrack: mTrack.getTrackPointList()){
            boundsBuilder.include(new LatLng(currTrack.getLatitude(), currTrack.getLongitude()));
        }

        //move to this track
        if (newBounds) mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(),
                getResources().getDisplayMetrics().widthPixels,
                getResources().getDisplayMetrics().heightPixels,
                getResources().getDisplayMetrics().widthPixels / 5));

        PolylineOptions options = new PolylineOptions();
        for (TrackPoint currTrack: mTrack.getTrackPointList()){
            options.add(new LatLng(currTrack.getLatitude(), currTrack.getLongitude()));
        }
        //replace any previous track polyline on the map
        if (currentTrackPolyline != null) currentTrackPolyline.remove();
        // The reference is kept so the next redraw can remove this line before adding a new one.
        currentTrackPolyline = mGoogleMap.addPolyline(options);
        //set the color
        currentTrackPolyline.setColor(getResources().getColor(R.color.trackingGreen));

        // enable the switch to view observations on map
        if (mEntities.size() > 0) {
            showObservationsSwitch.setEnabled(true);
            showObservationsSwitch.setChecked(true);
        }

    }

    /**
     * Place markers for all the entities given. If entities are already drawn, make them visible.
     */
    private void drawEntities() {
        // if we already have markers
        if (showingTrackDetail && mMarkerMap.size() > 0) {
            // Markers are reused only in track detail mode, where the switch can call this
            // repeatedly. Otherwise each call adds a new set of markers.
            setMarkersVisibility(true);
        }
        // otherwise create markers
        else {
            for (Entity entity : mEntities) {
                if (entity.hasLocation()) {
                    Bitmap thumbnail = mThumbnailFactory.build(entity);
                    PointF anchor = mThumbnailFactory.anchorPoint();
                    // Entities for which the factory returns no thumbnail get no marker and are
                    // only logged.
                    if (thumbnail != null) {
                        Marker marker = mGoogleMap.addMarker(new MarkerOptions()
                                .position(
                                        new LatLng(entity.getLocation().getLatitude(),
                                                entity.getLocation().getLongitude()))
                                .icon(BitmapDescriptorFactory.fromBitmap(thumbnail))
                                .anchor(anchor.x, anchor.y));
                        // show the caption as the marker snippet
                        if (entity.getCaption().length() > 0) {
                            marker.setSnippet(entity.getCaption());
                        }
                        // Lets onMarkerClick find the entity behind a tapped marker.
                        mMarkerMap.put(marker, entity);
                    } else {
                        Log.e(TAG, "ERROR: tried to view an entity on the map that's not text or photo");
                    }
                }
            }
        }
    }

    /**
     * Set the selected entity for this marker and open up a context menu for display options
     * @param marker Google Maps Marker
     * @return false, so the map's default marker behavior still takes place
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        // The context menu actions act on selectedEntity, so it is set before the menu opens.
        selectedEntity = mMarkerMap.get(marker);
        // this context menu must be dependent on a UI element, I used the map which is good enough as
        // it takes up the whole screen
        openContextMenu(findViewById(R.id.mapView_mapFragment));
        // Returning false lets the map also run its default marker handling.
        return false;
    }

    /**
     * Function called when the "View" option from the marker context menu is selected. Launches
     * the proper activity or display depending on entity type.
     */
    private void viewObservation(){
        //if we touched a photo
        if(selectedEntity.getType() == galdeto.asign.client.entity.Entity.Type.PHOTO) {
            Intent intent = new Intent(this, ViewPhotoCoreActivity.class);
            intent.putExtra("galdeto.asign.client.photo.id", selectedEntity.getId());
            intent.putExtra("galdeto.asign.client.solo.photo", true);
            intent.putExtra("galdeto.asign.client.disable.manual.roi", true);
            this.startActivity(intent);
        }
        //if we touched a text alert
        else if(selectedEntity.getType()== Entity.Type.TEXT)
        {
            ((TextEntity) selectedEntity).quickShowTextAlert(this);
        }
        else if(selectedEntity.getType() == Entity.Type.VIDEO) {
            Intent videoViewIntent = new Intent(this, ViewVideoActivity.class);
            videoViewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            videoViewIntent.putExtra("galdeto.asign.client.video.id", selectedEntity.getId());
            this.startActivity(videoViewIntent);
        }
    }

    /**
     * Implementation of the "Navigate to Location" option in the context menu which attempts to open
     * a native maps application to navigate to a certain entity.
     */
    private void navigateToLocation(){
        Location currentLocation = SmartLocation.getInstance().getCurrentLocation();
        String geoString;
        if (currentLocation != null){
            // Locale.ENGLISH keeps the decimal separator a dot. In a locale such as German, 48.137
            // would print as 48,137 and break the coordinate pairs. %f prints six decimals.
            geoString = String.format(Locale.ENGLISH, "http://maps.google.com/maps?saddr=%f,%f&daddr=%f,%f",
                    currentLocation.getLatitude(), currentLocation.getLongitude(),
                    selectedEntity.getLocation().getLatitude(), selectedEntity.getLocation().getLongitude());
        }else{
            // Without a current fix, only the destination is given, and the maps app chooses the
            // start.
            geoString = String.format(Locale.ENGLISH, "http://maps.google.com/maps?daddr=%f,%f",
                    selectedEntity.getLocation().getLatitude(),
                    selectedEntity.getLocation().getLongitude());
        }

        Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                Uri.parse(geoString));
        startActivity(intent);
    }

    /**
     * Set up the context menu for selecting "View Observation" and "Navigate to location" when
     * tapping on an observation marker
     * @param menu Menu, the menu from the superclass call
     * @param v View, the actual map view
     * @param menuInfo ContextMenu.ContextMenuInfo, context information
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(getString(R.string.action));
        // These item ids are the ones matched in onContextItemSelected.
        menu.add(0, kMapViewViewObservationId, 0, getString(R.string.on_marker_clicked_dialog_view_observation));
        menu.add(0, kMapViewNavigateToLocationId, 0, getString(R.string.on_marker_clicked_dialog_navigate_to_location));
    }

    /**
     * Implementation of options selection from the marker context menu
      * @param item MenuItem, the selected item
     * @return the result of the superclass handling
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch(item.getItemId())
        {
            case kMapViewViewObservationId:
                viewObservation();
                break;

            case kMapViewNavigateToLocationId:
                navigateToLocation();
                break;

            default:
                break;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets the visibility of the markers for changing scope of interest
     * @param visible, true if they're visible, false otherwise
     */
    private void setMarkersVisibility(boolean visible) {
        for (Marker marker : mMarkerMap.keySet()) {
            marker.setVisible(visible);
        }
    }

    /**
     * Exports the track as a GeoJSON
     */
    public void exportGeoJSON(String geoJSON)
    {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_geo_json_subject));

        // If writing fails, this is null and the share intent carries no stream.
        Uri geoJSONURI = saveTemporaryGeoJSON(geoJSON);
        //assign the URI to begin sending it
        sendIntent.putExtra(Intent.EXTRA_STREAM, geoJSONURI);
        sendIntent.setType("text/plain");
        startActivityForResult(sendIntent, kMapViewShareGeoJSONRequest);
    }

    /**
     * Writes a temporary GeoJSON to the ASIGN media directory
     * @param geoJSON the ready GeoJSON
     * @return writes this to the temporary file place accessible for sending
     */
    private Uri saveTemporaryGeoJSON(String geoJSON)
    {
        Uri file = null;
        try {
            File assignDirectory = new File(FileManager.getMediaPath());
            // FileProvider can only share this file if a provider with the authority package name
            // + ".provider" is declared and its paths cover the media directory.
            File geoJSONFile = new File(assignDirectory, kMapViewTempGeoJSON);
            FileOutputStream fos = new FileOutputStream(geoJSONFile);

            //write the text
            try {
                fos.write(geoJSON.getBytes());
            } finally {
                fos.close();
            }

            // get uri
            file = FileProvider.getUriForFile(this,
                    this.getApplicationContext().getPackageName() + ".provider",
                    geoJSONFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }

    /**
     * Static helper class for displaying track detail dialogs to users
     */
    public static class TrackDetailsDialog extends DialogFragment {

        /**
         * Starts as a blank Track and is filled from the arguments in onCreate.
         */
        Track mTrack = new Track();

        /**
         * {@inheritDoc}
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Bundle bundle = getArguments();
            // These keys must match the ones written in newInstance.
            mTrack.setName(bundle.getString("trackname"));
            mTrack.setDuration(bundle.getLong("durationSeconds"));
            mTrack.setDistance(bundle.getDouble("distance"));
            mTrack.setMaxAltitude(bundle.getDouble("maxaltitude"));
            mTrack.setMinAltitude(bundle.getDouble("minaltitude"));
            mTrack.setMaxSpeed(bundle.getDouble("maxspeed"));
            mTrack.setAvgSpeed(bundle.getDouble("avgspeed"));
        }

        /**
         * Setup a basic stage for the dialog
         * @param savedInstanceState the saved state, if any
         * @return a new dialog with no title bar
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            // Called before any content is set on the dialog, which requestFeature requires.
            dialog.getWindow().requestFeature(STYLE_NO_TITLE);
            return dialog;
        }

        /**
         * Inflate and add in the text views for the track data
         * @param inflater the layout inflater
         * @param container the parent view
         * @param savedInstanceState the saved state, if any
         * @return inflated layout filled with data
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View containerView = inflater.inflate(R.layout.default_view_track_details, container);

            TextView trackNameTV = (TextView) containerView.findViewById(R.id.viewtrackdetails_trackname);
            trackNameTV.setText(String.valueOf(mTrack.getName()));

            TextView avgSpeedTV = (TextView) containerView.findViewById(R.id.viewtrackdetails_avgspeed);
            avgSpeedTV.setText(TrackingHelper.getSpeedString(mTrack.getAvgSpeed(), true));

            TextView maxSpeedTV = (TextView) containerView.findViewById(R.id.viewtrackdetails_maxspeed);
            maxSpeedTV.setText(TrackingHelper.getSpeedString(mTrack.getMaxSpeed(), true));

            TextView distanceTV = (TextView) containerView.findViewById(R.id.viewtrackdetails_distance);
            distanceTV.setText(TrackingHelper.getDistanceString(mTrack.getDistance()));

            TextView durationTV = (TextView) containerView.findViewById(R.id.viewtrackdetails_duration);
            durationTV.setText(TrackingHelper.getDurationString(mTrack.getDuration()));

            TextView maxAltitudeTV = (TextView) containerView.findViewById(R.id.viewtrackdetails_maxaltitude);
            // A max altitude of exactly -1.0 is shown as unknown.
            if(mTrack.getMaxAltitude() != -1.0) {
                maxAltitudeTV.setText(TrackingHelper.getDistanceString(mTrack.getMaxAltitude()));
            }
            else {
                maxAltitudeTV.setText(getString(R.string.unknown));
            }

            TextView minAltitudeTV = (TextView) containerView.findViewById(R.id.viewtrackdetails_minaltitude);
            // A min altitude of exactly 30000000 is shown as unknown.
            if(mTrack.getMinAltitude() != 30000000) {
                minAltitudeTV.setText(TrackingHelper.getDistanceString(mTrack.getMinAltitude()));
            }
            else {
                minAltitudeTV.setText(getString(R.string.unknown));
            }

            return containerView;

        }

        /**
         * @param a_track the track whose details are shown
         * @return a dialog carrying the track's details as arguments
         */
        public static TrackDetailsDialog newInstance(Track a_track) {
            Bundle bundle = new Bundle();
            bundle.putString("trackname", a_track.getName());
            bundle.putDouble("distance", a_track.getDistance());
            bundle.putLong("durationSeconds", a_track.getDuration());
            bundle.putDouble("maxaltitude", a_track.getMaxAltitude());
            bundle.putDouble("minaltitude", a_track.getMinAltitude());
            bundle.putDouble("avgspeed", a_track.getAvgSpeed());
            bundle.putDouble("maxspeed", a_track.getMaxSpeed());
            TrackDetailsDialog trackDetails = new TrackDetailsDialog();
            trackDetails.setArguments(bundle);
            return trackDetails;
        }

    }
}
