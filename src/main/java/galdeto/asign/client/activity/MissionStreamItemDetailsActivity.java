/*
 * Shows one mission stream photo, which the starting intent passes as a serialized Photo under
 * kMissionStreamItemDetailsPhotoInfo. onCreate reads the photo, and setupUI fills the text views,
 * wires the directions, web and preview buttons, and then starts the map asynchronously. Once the
 * map is ready, and again on later location updates, moveCamera marks the photo's position and
 * frames it together with the agent's location when one is known. A photo counts as located only
 * when its latitude and longitude are both non-zero; otherwise the map shows a no-location label.
 * A full-size preview overlay is loaded on demand and closed by its cancel button or by back.
 */
package galdeto.asign.client.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import galdeto.asign.client.R;
import galdeto.asign.client.customView.TouchImageView;
import galdeto.asign.client.dialog.GlobalToaster;
import galdeto.asign.client.glide.GlideApp;
import galdeto.asign.client.location.SmartLocation;
import galdeto.asign.client.mission.Photo;
import galdeto.asign.client.util.Formatting;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.target.ViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Locale;

/**
 * Shows the details of a photo from the mission stream
 */
public class MissionStreamItemDetailsActivity extends BaseActivity {

    /**
     * Intent extra key under which the caller supplies the Photo to show.
     */
    public static final String kMissionStreamItemDetailsPhotoInfo = "kMissionStreamItemDetailsPhotoInfo";
    /**
     * Assigned only inside the getMapAsync callback, so it stays null until the map is ready.
     */
    private GoogleMap googleMap;
    /**
     * Zoom used when the photo position is known but the agent's location is not.
     */
    private static final int DEFAULT_ZOOM = 12;

    private Photo photoDetails;
    private TextView priorityTextView;
    private TextView noLocationTextView;

    /**
     * Preview overlay; onBackPressed also reads it, so it has to be assigned in setupUI.
     */
    RelativeLayout photoPreviewLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mission_stream_item_details);

        // Flag inherited from BaseActivity, set before setupUI; this class reacts to location
        // updates through its smartLocationUpdate override.
        usesSmartLocation = true;

        // The extra must hold a Photo, because setupUI reads photoDetails without a null check.
        photoDetails = (Photo) getIntent().getSerializableExtra(kMissionStreamItemDetailsPhotoInfo);
        setupUI();
    }

    // Setup UI components
    private void setupUI() {
        ImageView thumbnailImageView = (ImageView) findViewById(R.id.itemDetails_thumbnailImageView);
        TextView agentNameTextView = (TextView) findViewById(R.id.itemDetails_agentNameTextView);
        TextView categoryTextView = (TextView) findViewById(R.id.itemDetails_categoryTextView);
        TextView dateTextView = (TextView) findViewById(R.id.itemDetails_dateTextView);
        TextView captionTextView = (TextView) findViewById(R.id.itemDetails_captionTextView);
        Button goToLocationButton = (Button) findViewById(R.id.itemDetails_goToLocationButton);
        Button goToWebButton = (Button) findViewById(R.id.itemDetails_goToWebButton);
        FloatingActionButton showPreviewButton = (FloatingActionButton) findViewById(R.id.itemDetails_showPreviewButton);
        priorityTextView = (TextView) findViewById(R.id.itemDetails_priorityTextView);
        photoPreviewLayout = (RelativeLayout) findViewById(R.id.itemDetails_photoPreviewLayout);
        noLocationTextView = (TextView) findViewById(R.id.itemDetails_noLocationTextView);

        // These views belong to the preview overlay within the same content view, hence the
        // different id prefix.
        TouchImageView photoImageView = (TouchImageView) findViewById(R.id.photoPreview_photoImageView);
        LinearLayout loadingPreviewLayout = (LinearLayout) findViewById(R.id.photoPreview_loadingPreviewLayout);
        Button cancelButton = (Button) findViewById(R.id.photoPreview_cancelButton);

        // Runs after priorityTextView is assigned above, since the colour is applied to that view.
        setPriorityColour();
        GlideApp.with(this).load(photoDetails.thumbnailUrl).into(thumbnailImageView);
        agentNameTextView.setText(String.format(getResources().getString(R.string.mission_stream_item_details_agent_name), photoDetails.userName));
        dateTextView.setText(Formatting.formatDate(photoDetails.created.getTime()));
        priorityTextView.setText(String.format(getResources().getString(R.string.mission_stream_item_details_priority), photoDetails.priority.toString()));
        // Optional fields hide their view instead of showing an empty label: the category when
        // null, the caption when null or empty.
        if (photoDetails.categoryName != null){
            categoryTextView.setText(String.format(getResources().getString(R.string.mission_stream_item_details_category), photoDetails.categoryName));
        } else {
            categoryTextView.setVisibility(View.GONE);
        }

        if (photoDetails.caption != null && !photoDetails.caption.equals("")){
            captionTextView.setText(String.format(getResources().getString(R.string.mission_stream_item_details_caption), photoDetails.caption));
        } else {
            captionTextView.setVisibility(View.GONE);
        }

        goToLocationButton.setOnClickListener((View view) -> {
            // Directions need both the photo position and the agent's own fix, and each missing
            // piece gets its own error toast.
            if (photoDetails.locationLatitude != 0.0 && photoDetails.locationLongitude != 0.0){
                Location location = SmartLocation.getInstance().getCurrentLocation();

                if (location != null){
                    // Locale.ENGLISH keeps a dot as the decimal separator, so on a device whose
                    // locale uses commas 52.5 is not written as 52,5, which would break the
                    // coordinate pairs; the agent's location is the start and the photo the
                    // destination.
                    String uri = String.format(Locale.ENGLISH, "http://maps.google.com/maps?saddr=%f,%f&daddr=%f,%f",
                            location.getLatitude(), location.getLongitude(), photoDetails.locationLatitude, photoDetails.locationLongitude);
                    startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri)));
                } else {
                    GlobalToaster.makeErrorToast(getResources().getString(R.string.mission_stream_item_details_no_own_location), Gravity.CENTER);
                }
            } else {
                GlobalToaster.makeErrorToast(getResources().getString(R.string.mission_stream_item_details_no_location_warning), Gravity.CENTER);
            }
        });

        // Opens the observation's web page in whatever app handles the URL.
        goToWebButton.setOnClickListener((View view) -> startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(photoDetails.observationUrl))));

        showPreviewButton.setOnClickListener((View view) -> {
            // The overlay is shown before loading starts, so the loading layout inside it is
            // visible while the image downloads.
            photoPreviewLayout.setVisibility(View.VISIBLE);
            GlideApp.with(this).load(photoDetails.previewUrl).listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    GlobalToaster.makeErrorToast("Couldn't load preview", Gravity.CENTER);
                    photoPreviewLayout.setVisibility(View.GONE);
                    // Returning false lets Glide carry on with its normal failure handling after
                    // the overlay is hidden.
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    loadingPreviewLayout.setVisibility(View.GONE);
                    // Returning false lets Glide still deliver the drawable to the target below,
                    // which puts it into the zoomable image view.
                    return false;
                }
            }).into(new ViewTarget<TouchImageView, Drawable>(photoImageView) {
                @Override
                public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                    // The custom ViewTarget sets the loaded drawable directly on the
                    // TouchImageView.
                    photoImageView.setImageDrawable(resource);
                }
            });

            // The cancel listener is set again on every preview tap, replacing the previous one.
            cancelButton.setOnClickListener((View cancelView) -> photoPreviewLayout.setVisibility(View.GONE));
        });
        initializeMap();
    }

    private void initializeMap(){
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.itemDetails_mapFragment);
        // The callback runs once the map is ready, and only then is the googleMap field assigned,
        // which smartLocationUpdate checks.
        mapFragment.getMapAsync(googleMap -> {

            this.googleMap = googleMap;
            // enable My Location
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                this.googleMap.setMyLocationEnabled(true);
            } else {
                // Without fine-location permission the map still loads, only without the
                // my-location layer, and the user is told why.
                GlobalToaster.makeErrorToast(getResources().getString(R.string.permissions_request_no_location), Gravity.TOP);
            }

            // Toolbar, my-location button and all gestures are turned off, leaving a fixed hybrid
            // view that is moved only by moveCamera.
            this.googleMap.getUiSettings().setMapToolbarEnabled(false);
            this.googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            this.googleMap.getUiSettings().setMyLocationButtonEnabled(false);
            this.googleMap.getUiSettings().setAllGesturesEnabled(false);

            // Passes the current location, which may be null; moveCamera then zooms on the photo
            // alone.
            if (photoDetails.locationLatitude != 0.0 && photoDetails.locationLongitude != 0.0){
                moveCamera(SmartLocation.getInstance().getCurrentLocation());
            } else {
                noLocationTextView.setVisibility(View.VISIBLE);
            }
        });
    }

    private void setPriorityColour(){
        // Only the four listed priorities get a colour; any other value leaves the view's default
        // text colour.
        switch (photoDetails.priority){
            case SAFE: priorityTextView.setTextColor(getResources().getColor(R.color.raidoBlue)); break;
            case NORMAL: priorityTextView.setTextColor(getResources().getColor(R.color.green)); break;
            case CAUTION: priorityTextView.setTextColor(getResources().getColor(R.color.yellow)); break;
            case CRITICAL: priorityTextView.setTextColor(getResources().getColor(R.color.red)); break;
        }
    }

    @Override
    public void onBackPressed(){
        // Back closes an open preview first and leaves the activity only when the preview is
        // already hidden.
        if (photoPreviewLayout.getVisibility() == View.VISIBLE){
            photoPreviewLayout.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void smartLocationUpdate(Location location){
        // Each location update moves the camera again, but only for photos that have a location
        // and once the map exists.
        if (googleMap != null && photoDetails.locationLatitude != 0.0 && photoDetails.locationLongitude != 0.0) {
            // googleMap is assigned only in the getMapAsync callback, so this null check skips
            // updates that arrive before the map is ready.
            moveCamera(location);
        }
    }

    /**Move the camera in map to a location
     * based on observation and agent's location
     * @param location agent's location
     */
    private void moveCamera(Location location){
        // display the event location in map
        LatLng targetLatLng = new LatLng(photoDetails.locationLatitude, photoDetails.locationLongitude);
        // Every call adds a marker at the photo position.
        googleMap.addMarker(new MarkerOptions().position(targetLatLng).draggable(false));
        // Hides the no-location label that initializeMap may have shown.
        noLocationTextView.setVisibility(View.GONE);

        // If we can get a fix on current location,
        // then display the region containing both current location and target event location.
        // if we can't get a fix on current location,
        // zoom into the target event location with default zoom level.
        if (location != null) {
            LatLng currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(currentLatLng);
            builder.include(targetLatLng);
            // Frames both points with 100 pixels of padding and moves without animation; an agent
            // at (51.0, -1.0) and a photo at (51.2, -0.8) give a box from south-west (51.0, -1.0)
            // to north-east (51.2, -0.8).
            googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 100));
        } else {
            CameraPosition camera = new CameraPosition.Builder()
                    .target(targetLatLng)
                    .zoom(DEFAULT_ZOOM)
                    .build();
            CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(camera);
            // This branch animates, whereas the bounds branch above moves the camera instantly.
            googleMap.animateCamera(cameraUpdate);
        }
    }
}
