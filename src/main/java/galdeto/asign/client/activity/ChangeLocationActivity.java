/*
 * Lets the user drag a map marker to give one stored entity a new location, then saves it and
 * queues sync work once the user confirms. onCreate loads a skinned or default layout, reads the
 * entity ID and requests the map asynchronously. When the map is ready, the camera centres on the
 * entity and a draggable marker is placed; dropping the marker records newLocation. The accept
 * button opens a confirmation dialog. Choosing Yes with a recorded drop stores the change, queues
 * location and caption sync jobs, starts background sync and closes the screen.
 */
package galdeto.asign.client.activity;

import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.Toast;

import galdeto.asign.client.R;
import galdeto.asign.client.database.BaseDatabase;
import galdeto.asign.client.database.ormdata.metadataSync.EMSyncJob;
import galdeto.asign.client.database.ormdata.metadataSync.EMSyncManager;
import galdeto.asign.client.dialog.GlobalToaster;
import galdeto.asign.client.entity.Entity;
import galdeto.asign.client.skin.AsignSkinManager;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class changeLocationActivity: manages layout, and marshals events between GUI, storage and server.
 * Goal activity is to allow the user change the location for a single entity.
 *
 */

public class ChangeLocationActivity extends BaseActivity {

    // zoom level used when centering the map on the entity
    private static final int kChangeLocationDefaultZoom = 14;
    /**
     * Intent extra key carrying the ID of the entity to move.
     */
    public static final String kChangeLocationEntityID = "kChangeLocationEntityID";

    /**
     * Assigned in onMapReady, so it is null until the map has loaded.
     */
    private GoogleMap googleMap;

    /**
     * Read from the intent, with 0 as the default when the extra is absent.
     */
    private long mEntityID;

    /**
     * Null until the marker is first dropped; while it is null, the dialog's Yes button does
     * nothing.
     */
    private Location newLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set after super.onCreate, because that call resets the flag to false.
        addDefaultMenu = true;

        int layoutRef;
        boolean useDefaultLayout;

        // A skin may supply its own layout and view IDs; without one, the default layout and IDs
        // are used.
        try {

            layoutRef = AsignSkinManager.getValue(AsignSkinManager.Key.LayoutChangeLocationActivity);
            useDefaultLayout = false;

        } catch (AsignSkinManager.AsignSkinException e) {

            layoutRef = R.layout.default_change_location;
            useDefaultLayout = true;
        }

        setContentView(layoutRef);

        MapFragment mapFragment;
        final Button changeLocationAcceptButton;

        if (useDefaultLayout) {

            changeLocationAcceptButton = (Button) findViewById(R.id.changeLocation_acceptButton);
            mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.changeLocation_mapView);

        } else {

            changeLocationAcceptButton = (Button) findViewById(AsignSkinManager.getValue(AsignSkinManager.Key.ViewChangeLocationButtonAccept));
            mapFragment = (MapFragment) getFragmentManager().findFragmentById(AsignSkinManager.getValue(AsignSkinManager.Key.ViewChangeLocationMapView));

        }


        Bundle extras = getIntent().getExtras();
        mEntityID = extras.getLong(kChangeLocationEntityID, 0);

        // All work that needs the map happens in this callback, once the map is ready.
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                ChangeLocationActivity.this.googleMap = googleMap;

                // The button's height is known only after layout, so padding waits for the first
                // layout pass. The listener removes itself so that the padding is applied once.
                changeLocationAcceptButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {

                        changeLocationAcceptButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        // Bottom padding equal to the button's height keeps map content clear of
                        // the button; the left padding uses the horizontal margin dimension.
                        ChangeLocationActivity.this.googleMap.setPadding((int) ChangeLocationActivity.this.getResources().getDimension(R.dimen.activity_horizontal_margin), 0, 0, changeLocationAcceptButton.getHeight());

                    }
                });

                ChangeLocationActivity.this.googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);

                Entity currentEntity = getObservationRepository().findById(mEntityID, BaseDatabase.FilterCriteria.None);
                // A missing entity falls back to 0,0.
                LatLng latLng = currentEntity != null ? new LatLng(currentEntity.getLocation().getLatitude(), currentEntity.getLocation().getLongitude()) : new LatLng(0, 0);

                // Both coordinates must be non-zero. A point of 0,0, and also one such as latitude
                // 0, longitude 12.5, counts as having no location, so the camera stays put and a
                // warning toast appears.
                if (latLng.latitude != 0 && latLng.longitude != 0) {

                    CameraUpdate update = CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(latLng).zoom(kChangeLocationDefaultZoom).build());
                    ChangeLocationActivity.this.googleMap.moveCamera(update);

                } else {

                    GlobalToaster.makeToast(getString(R.string.change_location_no_location_warning), null, Gravity.CENTER, Toast.LENGTH_LONG);

                }

                // The draggable marker is added in every case, at 0,0 when no location was found.
                ChangeLocationActivity.this.googleMap.addMarker(new MarkerOptions().position(latLng).draggable(true));

                ChangeLocationActivity.this.googleMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
                    @Override
                    public void onMarkerDragStart(Marker marker) {

                    }

                    @Override
                    public void onMarkerDrag(Marker marker) {

                    }

                    @Override
                    public void onMarkerDragEnd(Marker marker) {

                        // Each drop overwrites newLocation with only the marker's final latitude
                        // and longitude.
                        newLocation = new Location("");
                        newLocation.setLongitude(marker.getPosition().longitude);
                        newLocation.setLatitude(marker.getPosition().latitude);

                    }
                });
            }
        });

        changeLocationAcceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ChangeLocationActivity.this);
                // Not cancelable, so the dialog closes only through its two buttons, not by back
                // or an outside tap.
                builder.setMessage(getString(R.string.change_location_confirmation))
                        .setCancelable(false)
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                // Without a drop, Yes only closes the dialog and the screen stays
                                // open. Otherwise the order is: store locally, queue the location
                                // job, queue the caption job, start background sync, then finish.
                                if (newLocation != null) {

                                    // 1
                                    updateEntityInformation(newLocation);

                                    // 2
                                    EMSyncJob locationChangeJob = new EMSyncJob(mEntityID, EMSyncJob.SDTypeEntityLocation);
                                    // Only the location job is flagged to notify the user; the
                                    // caption job is queued without that flag.
                                    locationChangeJob.setNotifyUser(true);
                                    EMSyncManager.getInstance().appendSyncJob(locationChangeJob);

                                    // 3
                                    EMSyncJob overlayEnrichmentJob = new EMSyncJob(mEntityID, EMSyncJob.SDTypeEntityCaption);
                                    EMSyncManager.getInstance().appendSyncJob(overlayEnrichmentJob);

                                    // 4
                                    EMSyncManager.getInstance().syncBackground(ChangeLocationActivity.this);

                                    // 5
                                    finish();

                                }
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

    }

    /**
     * Method to change location for a single entity
     * <p/>
     * 1. Lock entity while it is being modified
     * 2. Record the original location if not yet recorded, change to the new location, store and unlock
     */
    private void updateEntityInformation(Location newLocation) {

        // 1

        getObservationRepository().lockForID(mEntityID);

        // 2

        Entity change = getObservationRepository().findById(mEntityID, BaseDatabase.FilterCriteria.None);

        // Check if original location has been recorded on this entity - If not, register original location before changing to new location

        if (change.getObject("original_location") == null) {

            // original_location is written only once, so later moves keep the first recorded
            // position.
            JSONObject originalLocation = new JSONObject();
            // If the entity had no location, the new location is also recorded as the original.
            Location previousLocation = change.getLocation() != null ? change.getLocation() : newLocation;

            try {

                originalLocation.put("latitude", previousLocation.getLatitude());
                originalLocation.put("longitude", previousLocation.getLongitude());

            } catch (JSONException e) {
                // On a JSON error the stack trace is printed, and the possibly incomplete object
                // is still stored.
                e.printStackTrace();
            }

            change.putObject("original_location", originalLocation);

        }

        // Change to the new location
        change.setLocation(newLocation);

        if (getUserPreferences().hashtagsEnabled()) {

            // Prepend location changed hashtag in caption
            String hashLocationChanged = getResources().getString(R.string.hash_location_changed);
            // The hashtag text is put directly in front of the existing caption.
            change.setCaption(hashLocationChanged + change.getCaption());

        }

        // Store new information
        getObservationRepository().store(change);

        // Unlocking after store pairs with the lockForID call at the start of this method.
        getObservationRepository().unlockForID(mEntityID);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The info item shows one help bubble with no anchor view; every other item goes to the
        // default handling.
        if (item.getItemId() == R.id.item_info) {

            presentHelpBubbles(
                    new String[]{getString(R.string.change_location_info)},
                    new View[]{null});

            return true;

        } else return super.onOptionsItemSelected (item);

    }
}
