package galdeto.asign.client.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import galdeto.asign.client.R;
import galdeto.asign.client.database.MissionStreamDatabase;
import galdeto.asign.client.dialog.GlobalToaster;
import galdeto.asign.client.dialog.PopupFragment;
import galdeto.asign.client.mission.Header;
import galdeto.asign.client.mission.Mission;
import galdeto.asign.client.mission.MissionStream;
import galdeto.asign.client.mission.MissionStreamAdapter;
import galdeto.asign.client.mission.Photo;
import galdeto.asign.client.service.LiveMissionStreamService;
import galdeto.asign.client.service.NetworkStateReceiver;
import galdeto.asign.client.task.AsignAPIManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Mission stream activity
 */
public class MissionStreamActivity extends BaseActivity {

    // values and references
    boolean serviceBound = false;
    /**
     * noPhotosInMission is set when the first backward fetch finds nothing at all;
     * noPhotosInLastHours when a live result adds nothing above the older header. Both are cleared
     * when the stream is switched off or the mission changes.
     */
    boolean noPhotosInMission;
    boolean noPhotosInLastHours;
    boolean isGettingMission = false;
    /**
     * objectList always starts as the two headers, so a size of 2 means no photo is shown. The
     * order is lastTwelveHoursHeader at index 0, then photos of the last 12 hours, then
     * previousHeader, then older photos, each section newest first.
     */
    private static final int kMissionStreamSectionsCount = 2;
    private GridLayoutManager gridLayoutManager;
    private MissionStreamDatabase missionStreamDatabase;
    /**
     * isLoading blocks a second backward fetch while one is running. loadPrevious stays false
     * until "Load previous" is tapped, so scrolling alone never starts paging.
     */
    private boolean isLoading;
    private int totalItemCount;
    private int lastVisibleItem;
    private boolean loadPrevious;
    /**
     * Held for a whole merge of fetched photos so two merges do not interleave their removals and
     * inserts.
     */
    private final Object addNewPhotosLock = new Object();

    // UI Elements
    ProgressBar getPhotosProgress;
    List<Object> objectList;
    Header previousHeader;
    Header lastTwelveHoursHeader;
    MissionStreamAdapter missionStreamAdapter;
    RecyclerView photosRecyclerView;
    LinearLayout warningLayout;

    // popup fragments
    PopupFragment currentMissionPopupFragment;

    // views
    private TextView warningTextView;
    private TextView statusTextView;
    SwitchCompat enableLiveStreamSwitch;

    // custom on-create
    // inflate layout, set UI, and set listeners
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mission_stream);
        missionStreamDatabase = MissionStreamDatabase.getInstance(this);
        setupUI();
    }

    // listeners
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The connection can drop and return; this restores the flag that
            // onServiceDisconnected cleared.
            serviceBound = true;
            // get service instance
            LiveMissionStreamService service = ((LiveMissionStreamService.LocalBinder) binder).getService();
            // pass on user's mission
            service.setMissionID(getUserPreferences().userDetails.getMission());
            // set listener
            service.setListener((success, result, code) -> runOnUiThread(() -> {
                if (success) {
                    // hide progress
                    getPhotosProgress.setVisibility(View.GONE);
                    // build photo objects
                    List<Photo> newPhotos = Photo.parseJSONPhotoList(result);
                    // A null or empty result adds nothing, and the check below then still finds
                    // previousHeader at index 1, meaning no live photo is shown.
                    if (newPhotos != null && newPhotos.size() > 0) {
                        // add new photos to the object list
                        addNewPhotosToList(newPhotos, false);
                    }
                    // if the header for older photos is not at position one, live photos exist
                    if (!(objectList.get(1) instanceof Header) || objectList.get(1) != previousHeader) {
                        // hide warning
                        noPhotosInLastHours = false;
                        warningLayout.setVisibility(View.GONE);
                        // if at least 1 photo was added then show the photos recycler view
                        photosRecyclerView.setVisibility(View.VISIBLE);
                        // update subtitle text
                        ((Header) objectList.get(objectList.indexOf(lastTwelveHoursHeader))).showDetailsText = false;
                        missionStreamAdapter.notifyItemChanged(objectList.indexOf(lastTwelveHoursHeader));
                    } else {
                        // no live photos added
                        // nothing to do if this state was already shown
                    if ((noPhotosInMission || noPhotosInLastHours)) return;
                    // show the list with its headers
                    photosRecyclerView.setVisibility(View.VISIBLE);
                    // update subtitle text
                    noPhotosInLastHours = true;
                    ((Header) objectList.get(objectList.indexOf(lastTwelveHoursHeader))).showDetailsText = true;
                    // noPhotosInLastHours is set here so the next empty poll returns early instead
                    // of notifying the same header again.
                    missionStreamAdapter.notifyItemChanged(objectList.indexOf(lastTwelveHoursHeader));
                    }
                    } else {
                    // the call failed
                    GlobalToaster.makeErrorToast(result, Gravity.CENTER);
                    // if failed, disable service and switch
                    if (!result.equals(getString(R.string.login_network_error_msg))) {
                        // Only failures other than the network error message turn the stream off
                        // on this screen: service stopped and unbound, preference cleared, switch
                        // unchecked and disabled. A network error only shows the toast and leaves
                        // the service running. The test compares message text, so it depends on
                        // that exact string resource.
                        startLiveMissionStreamService(false);
                        safeUnbindService();
                        getUserPreferences().setMissionStreamEnabled(false);
                        enableLiveStreamSwitch.setChecked(false);
                        enableLiveStreamSwitch.setEnabled(false);
                    }
                }
            }));
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // set flag
            serviceBound = false;
        }
    };


    // receiver to respond to server updates on mission
    private final BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        // handles intent
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentMessage = intent.getAction();
            if (intentMessage != null) {
                switch (intentMessage) {
                    // These action strings must match the filters registered in onResume.
                    case "kGCMPushNoteMissionWillChange":
                        isGettingMission = true;
                        // If MP open, update text
                        if (currentMissionPopupFragment != null && currentMissionPopupFragment.isVisible()) {
                            runOnUiThread(() -> currentMissionPopupFragment.setContentText(getMissionPopupFragmentInfo()));
                        }
                        break;
                    case "kGCMPushNoteMissionDidChange":
                        isGettingMission = false;
                        // If MP open, update text
                        if (currentMissionPopupFragment != null && currentMissionPopupFragment.isVisible()) {
                            runOnUiThread(() -> currentMissionPopupFragment.setContentText(getMissionPopupFragmentInfo()));
                        }
                        updatePhotoListAfterMissionChanged();
                        break;
                }
            }
        }
    };

    // custom on-create options menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.mission_stream_menu, menu);
        return true;
    }

    // UI methods
    // fetches the user's current mission and updates the stream accordingly
    private void getUserCurrentMission() {
        // Returns before isGettingMission is set, so the popup keeps showing the stored mission.
        if (!NetworkStateReceiver.checkConnectivityNow(this)) {
            GlobalToaster.makeErrorToast(getString(R.string.server_connection_error), Gravity.TOP);
            return;
        }
        // show progress bar
        getPhotosProgress.setVisibility(View.VISIBLE);
        // While true, the popup shows the getting-mission text instead of the stored mission.
        isGettingMission = true;
        // else start async-fetch
        AsignAPIManager.getInstance().getUserCurrentMission( (success, result, code) -> {
            // set flag
            isGettingMission = false;
            // on result
            if (success) {
                // parse mission information
                Mission currentMission = Mission.parseJSONMission(result);
                // update preferences
                getUserPreferences().userDetails.updateMissionInformation(currentMission);
                // if the mission stream was previously enabled but now mission is null, update accordingly
                if (getUserPreferences().isMissionStreamEnabled() && getUserPreferences().userDetails.getMission() == null &&
                        getUserPreferences().userDetails.getMissionName() == null) {
                    // update preference
                    getUserPreferences().setMissionStreamEnabled(false);
                    // update UI
                    runOnUiThread(() -> {
                        // A mission with neither ID nor name means the user has none. The
                        // preference is cleared first so updateUI shows the no-mission warning.
                        getPhotosProgress.setVisibility(View.GONE);
                        updateUI();
                    });
                } else if (getUserPreferences().isMissionStreamEnabled()) {
                    // bind and start service
                    safeBindService();
                    // The progress bar stays visible here; the first result from the service
                    // listener hides it.
                    startLiveMissionStreamService(true);
                    runOnUiThread(MissionStreamActivity.this::updateUI);
                } else {
                    // stream disabled
                    runOnUiThread(() -> {
                        getPhotosProgress.setVisibility(View.GONE);
                        updateUI();
                    });
                }
                // If MP open, update text
                if (currentMissionPopupFragment != null && currentMissionPopupFragment.isVisible()) {
                    runOnUiThread(() -> currentMissionPopupFragment.setContentText(getMissionPopupFragmentInfo()));
                }
            } else {
                // hide progress
               runOnUiThread(() -> getPhotosProgress.setVisibility(View.GONE));
            }
        });
    }

    // update the photos and related UI after a mission change occurred
    final void updatePhotoListAfterMissionChanged() {
        // reset list
        setupObjectListHeaders();
        // setupObjectListHeaders builds a new list and new header objects, so the adapter must be
        // given the new list; the old header references now belong to the discarded one.
        missionStreamAdapter.updateObjectList(objectList);
        missionStreamAdapter.notifyDataSetChanged();
        // New mission starts with no empty-state flags and no backward paging until "Load
        // previous" is tapped again.
        noPhotosInMission = noPhotosInLastHours = loadPrevious = false;
        // if enabled, get photos again for new mission
        if (getUserPreferences().isMissionStreamEnabled()) {
            // hide warning layout, photos and show progress bar since we will try to load new photos
            warningLayout.setVisibility(View.GONE);
            photosRecyclerView.setVisibility(View.GONE);
            getPhotosProgress.setVisibility(View.VISIBLE);
            // stop and rebind service
            startLiveMissionStreamService(false);
            // Stopping and unbinding before binding again makes onServiceConnected run anew and
            // pass the new mission ID to the service.
            safeUnbindService();
            // if mission changed to null, disable
            if (getUserPreferences().userDetails.getMission() == null && getUserPreferences().userDetails.getMissionName() == null) {
                // show warning toast
                GlobalToaster.makeToast(getString(R.string.mission_stream_warning_removed_from_mission),
                        null, Gravity.TOP, Toast.LENGTH_LONG);
                // disable in preferences
                enableLiveStreamSwitch.setChecked(false);
                getUserPreferences().setMissionStreamEnabled(false);
            } else {
                // else mission changed
                // show toast
                GlobalToaster.makeToast(getResources().getString(R.string.mission_stream_mission_changed), null, Gravity.TOP,
                        Toast.LENGTH_LONG);
                // rebind to service and restart
                safeBindService();
                startLiveMissionStreamService(true);
            }
        } else {
            // else show a generic notice
            GlobalToaster.makeToast(getResources().getString(R.string.mission_stream_mission_information_changed), null,
                    Gravity.TOP, Toast.LENGTH_LONG);
        }
        updateUI();
    }

    // sets up view references
    private void setupUI() {
        this.enableLiveStreamSwitch = findViewById(R.id.missionStream_enableLiveStreamSwitch);
        this.statusTextView = findViewById(R.id.missionStream_statusTextView);
        this.warningLayout = findViewById(R.id.missionStream_warningLayout);
        this.warningTextView = findViewById(R.id.missionStream_warningTextView);
        this.photosRecyclerView = findViewById(R.id.missionStream_photosRecyclerView);
        this.getPhotosProgress = findViewById(R.id.missionStream_getPhotosProgress);
        // setup adapter
        setupObjectListHeaders();
        this.missionStreamAdapter = new MissionStreamAdapter(this, objectList);
        this.photosRecyclerView.setAdapter(missionStreamAdapter);
        // setup column sizer
        final int idealColumnCount = idealColumnCount();
        this.gridLayoutManager = new GridLayoutManager(this, idealColumnCount);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // headers (view type 0) span the whole row
                if (missionStreamAdapter.getItemViewType(position) == 0) {
                    // Headers (view type 0) fill a whole row; photos take one cell each.
                    return idealColumnCount;
                }
                return 1;
            }
        });
        this.photosRecyclerView.setLayoutManager(gridLayoutManager);
        this.photosRecyclerView.setItemAnimator(new DefaultItemAnimator());
        // setup scroll listener to load older photos
        photosRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // if we have more than two items on our list
                if (objectList.size() > kMissionStreamSectionsCount) {
                    // get total item count (nr. items in list) and
                    // the current last visible item (plus one to make it a counter)
                    totalItemCount = missionStreamAdapter.getItemCount();
                    // The +1 turns a position into a count: with 40 items and last visible
                    // position 39 this gives 40, and 40 <= 40 starts a load.
                    lastVisibleItem = (gridLayoutManager.findLastVisibleItemPosition() + 1);
                    // if we are not loading, did scroll down, and the total item count is equal or smaller than last visible item
                    if (loadPrevious && !isLoading && dy > 0 && totalItemCount <= lastVisibleItem
                            && objectList.get(objectList.size() - 1) instanceof Photo) {
                        // load old photos
                        Log.i(TAG, "Load old photos");
                        // The last item is the oldest photo, and its updated date is the cursor
                        // for the next older page. When previousHeader is last, no older page has
                        // been loaded yet and nothing is fetched here.
                        Date lastDate = ((Photo) objectList.get(objectList.size() - 1)).updated;
                        getPreviousPhotos(lastDate);
                    }
                }
            }
        });
        // setup switch
        enableLiveStreamSwitch.setChecked(getUserPreferences().isMissionStreamEnabled());
        // Attached after the initial setChecked so the stored state does not fire it. Later
        // setChecked(false) calls in this class do run it, which unbinds, stops the service and
        // resets the flags.
        enableLiveStreamSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            // update preferences, checked or not
            getUserPreferences().setMissionStreamEnabled(isChecked);
            statusTextView.setText(isChecked ? getResources().getString(R.string.on)
                    : getResources().getString(R.string.off));
            // if enabled, bind and start service
            if (isChecked) {
                safeBindService();
                startLiveMissionStreamService(true);
                warningLayout.setVisibility(View.GONE);
                // show progress when getting initial photos
                getPhotosProgress.setVisibility(View.VISIBLE);
                // The service is still started without connectivity; only the progress bar is
                // hidden and an error shown.
                if (!NetworkStateReceiver.checkConnectivityNow(this)) {
                    getPhotosProgress.setVisibility(View.GONE);
                    GlobalToaster.makeErrorToast(getString(R.string.server_connection_error), Gravity.TOP);
                }
                return;
            }
            // else, if disabled, unbind and stop service
            safeUnbindService();
            startLiveMissionStreamService(false);
            // hide photos and progress
            photosRecyclerView.setVisibility(View.GONE);
            if (getPhotosProgress.getVisibility() == View.VISIBLE) {
                getPhotosProgress.setVisibility(View.GONE);
            }
            // reset flags
            noPhotosInMission = false;
            noPhotosInLastHours = false;
            // update UI
            updateUI();
        });
    }

    // starts background service for real-time updates
    final void startLiveMissionStreamService(boolean isStart)
    {
        final Intent missionStreamIntent = new Intent(this, LiveMissionStreamService.class);
        if (isStart) {
            startService(missionStreamIntent);
        } else {
            stopService(missionStreamIntent);
        }
    }

    // cleanly binds to service to listen for updates
    private void safeBindService() {
        if (!serviceBound) {
            // Flag 0 does not create the service; startLiveMissionStreamService(true) is what runs
            // it, and onServiceConnected follows once it exists. serviceBound is set right away so
            // a second call before connection does not bind twice.
            bindService(new Intent(this, LiveMissionStreamService.class), serviceConnection, 0);
            serviceBound = true;
        }
    }

    // safely unbinds from said service
    final void safeUnbindService() {
        if (serviceBound) {
            // unbindService throws IllegalArgumentException for a connection that is not bound,
            // hence the flag check.
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    private void getPreviousPhotos(Date lastPhotoDate) {
        // show progress
        getPhotosProgress.setVisibility(View.VISIBLE);
        isLoading = true;
        // Pages backwards by date: null starts from the newest, otherwise photos older than
        // lastPhotoDate, up to 20 at a time. The offset stays 0 because the date itself moves.
        AsignAPIManager.getInstance().getPhotosFromMission(true,  // query living photos
                lastPhotoDate,                                                      // earliest date (gets older)
                20,                                                                 // limit (max amount of photos)
                0,                                                                  // offset
                getUserPreferences().userDetails.getMission(),  // mission for query
                (success, result, code) -> {
                    runOnUiThread(() -> {
                        getPhotosProgress.setVisibility(View.GONE);
                        // on result
                        if (success) {
                            // parse photos
                            List<Photo> newPhotos = Photo.parseJSONPhotoList(result);
                            // if both lists have items
                            if (newPhotos != null && newPhotos.size() > 0) {
                                addNewPhotosToList(newPhotos, true);
                            }
                            // if we have only two objects (the headers)
                            if (objectList.size() == kMissionStreamSectionsCount) {
                                // Only the two headers and nothing returned means the mission has
                                // no photos at all.
                                if (newPhotos == null || newPhotos.size() == 0) {
                                    // display that there are no photos
                                    photosRecyclerView.setVisibility(View.GONE);
                                    warningLayout.setVisibility(View.VISIBLE);
                                    warningTextView.setText(getResources().getString(R.string.mission_stream_warning_no_photos));
                                    noPhotosInMission = true;
                                }
                            } else {
                                // if there are no more previous photos in our database
                                if ((newPhotos == null || newPhotos.size() == 0)
                                        && objectList.get(objectList.size() - 1) instanceof Header && objectList.get(objectList.size() - 1).equals(previousHeader)) {
                                    // update text
                                    ((Header) objectList.get(objectList.indexOf(previousHeader))).showDetailsText = true;
                                    ((Header) objectList.get(objectList.indexOf(previousHeader))).showActionButton = false;
                                    // Nothing older came back and previousHeader is still last, so
                                    // the header shows its no-previous text and drops its button.
                                    missionStreamAdapter.notifyItemChanged(objectList.indexOf(previousHeader));
                                } else {
                                    // update this to not trigger the on-bottom event again
                                    if (((Header) objectList.get(objectList.indexOf(previousHeader))).showActionButton) {
                                        ((Header) objectList.get(objectList.indexOf(previousHeader))).showActionButton = false;
                                        // Once older photos are shown the button is hidden;
                                        // further pages come from the scroll listener.
                                        missionStreamAdapter.notifyItemChanged(objectList.indexOf(previousHeader));
                                    }
                                }
                            }
                        } else {
                            GlobalToaster.makeErrorToast(result, Gravity.TOP);
                        }
                        isLoading = false;
                    });
                });
    }

    // sets general layouts depending on loggin state, permissions and service state (enabled, disabled)
    private void updateUI() {
        // if not logged in
        if (!isLoggedIn()) {
            // Checked first so every later branch applies only to a logged-in user.
            warningLayout.setVisibility(View.VISIBLE);
            warningTextView.setText(getResources().getString(R.string.offline_mode_announcement));
            enableLiveStreamSwitch.setEnabled(false);
        } else if (getUserPreferences().isMissionStreamEnabled() && getUserPreferences().userDetails.getMissionName() == null &&
                getUserPreferences().userDetails.getMission() == null) {
            // if mission stream was enabled but mission is now null, update accordingly
            photosRecyclerView.setVisibility(View.GONE);
            // Mission ID and name both null here means the stream was on but the user lost the
            // mission, so the switch is turned off and disabled.
            warningLayout.setVisibility(View.VISIBLE);
            warningTextView.setText(getResources().getString(R.string.mission_stream_warning_no_mission_selected));
            enableLiveStreamSwitch.setEnabled(false);
            enableLiveStreamSwitch.setChecked(false);
        } else if (getUserPreferences().isMissionStreamEnabled()) {
            // regular on state
            warningLayout.setVisibility(View.GONE);
            enableLiveStreamSwitch.setEnabled(true);
        } else if (getUserPreferences().userDetails.getMissionName() == null && getUserPreferences().userDetails.getMission() == null) {
            // if initial mission stream settings are that it is disabled and mission is null
            photosRecyclerView.setVisibility(View.GONE);
            warningLayout.setVisibility(View.VISIBLE);
            warningTextView.setText(getResources().getString(R.string.mission_stream_warning_no_mission_selected));
            enableLiveStreamSwitch.setEnabled(false);
        } else {
            // if mission stream disabled, show warning
            photosRecyclerView.setVisibility(View.GONE);
            warningLayout.setVisibility(View.VISIBLE);
            warningTextView.setText(getResources().getString(R.string.mission_stream_warning_not_enabled));
            enableLiveStreamSwitch.setEnabled(true);
        }
    }

    // helper methods
    // calculating ideal column count based on approximate size
    private int idealColumnCount() {
        final int kGridIdealSize = (int) getResources().getDimension(R.dimen.gallery_observation_approximate_side_length);
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Integer division truncates: 1080 px width and 300 px cells give 3 columns.
        return displayMetrics.widthPixels / kGridIdealSize;
    }

    // add new photos to list
    final void addNewPhotosToList(List<Photo> newPhotos, boolean isToLoadPrevious) {
        // lock addition and updating
        synchronized(addNewPhotosLock) {
            // go through each photo
            for (Photo newPhoto : newPhotos) {
                // skip your own photos
                if (newPhoto.userName.equals(getUserPreferences().userName())) {
                    // The user's own photos are never added to the stream.
                    continue;
                }
                // if photo already exists inside list,
                boolean exists = false;
                // Photos are matched by id. A match with the same updated time is left in place.
                // One with a different time is removed and reinserted so it moves to its new date
                // position.
                for (int currentIndex = 0; currentIndex < objectList.size(); currentIndex++) {
                    // only update if its a photo and not a header
                    if (objectList.get(currentIndex) instanceof Photo) {
                        // get current photo
                        Photo existingPhoto = (Photo) objectList.get(currentIndex);
                        // if found by ID
                        if (newPhoto.id == existingPhoto.id) {
                            // if photo was updated
                            if (newPhoto.updated.getTime() != existingPhoto.updated.getTime()) {
                                // remove older version
                                objectList.remove(existingPhoto);
                                // The index is the position before removal, which is what the
                                // adapter needs for this notification.
                                missionStreamAdapter.notifyItemRemoved(currentIndex);
                                // Only live results mark a photo as updated; backward paging never
                                // does.
                                if (!isToLoadPrevious) {
                                    // mark live updates as updated
                                    newPhoto.wasUpdated = true;
                                }
                                // set seeing attribute and insert new photo
                                newPhoto.wasSeen = checkPhotoSeenAndSaveNewPhotos(newPhoto);
                                addPhotoToRightPosition(newPhoto);
                            }
                            exists = true;
                            break;
                        }
                    }
                }
                // if photo doesnt exist, simply add it to list
                if (!exists) {
                    // set seeing attribute and insert new photo
                    newPhoto.wasSeen = checkPhotoSeenAndSaveNewPhotos(newPhoto);
                    addPhotoToRightPosition(newPhoto);
                }
            }
        }
    }


    // setup objects list
    private void setupObjectListHeaders() {
        objectList = new ArrayList<>();

        lastTwelveHoursHeader = new Header(getString(R.string.mission_stream_last_12_hours_header),
                getString(R.string.mission_stream_warning_no_photos_added),
                false,
                false,
                null,
                null);

        previousHeader = new Header(getString(R.string.mission_stream_older_header),
                getString(R.string.mission_stream_warning_no_prev_photos),
                false,
                true,
                "Load previous",
                view -> {
                    // Enables the scroll listener to fetch further pages after this first one.
                    loadPrevious = true;
                    // With only the two headers there is no cursor, so the fetch starts from the
                    // newest.
                    if (objectList.size() == kMissionStreamSectionsCount) {
                        getPreviousPhotos(null);
                    } else {
                        getPreviousPhotos(((Photo) objectList.get(objectList.size() - 2)).updated);
                    }});
        this.objectList.add(lastTwelveHoursHeader);
        this.objectList.add(previousHeader);
    }

    // add new photo to corresponding position based on its update date
    private void addPhotoToRightPosition(Photo newPhoto) {
        // twelve hours ago date
        final long twelveHoursAgo = (new Date().getTime()) - 43200000;
        // 43200000 ms is 12 * 60 * 60 * 1000, the 12 hour bound. The default index appends at the
        // end, and the loop below moves it to the first photo older than the new one, keeping
        // newest first.
        int indexToAdd = objectList.size();
        // find the first photo that is older than the new one
        for (int currentIndex = 0; currentIndex < objectList.size(); currentIndex++) {
            // check current date against object list date
            if (objectList.get(currentIndex) instanceof Photo) {
                if (newPhoto.updated.getTime() > ((Photo) objectList.get(currentIndex)).updated.getTime()) {
                    // if found, use its position and break out
                    indexToAdd = currentIndex;
                    break;
                }
            }
        }
        // check if we are adding to the end of the list and if the new photo
        // was captured between the last twelve hours and now
        // insert before header
        final int previousHeaderIndex = objectList.indexOf(previousHeader);
        if ((indexToAdd > previousHeaderIndex) &&
                (newPhoto.updated.getTime() > twelveHoursAgo)) {
            // Steps the index back so a recent photo lands before previousHeader. With [H12,
            // prev], a recent photo goes from 2 to 1, above prev, while one older than 12 hours
            // stays at 2. With [H12, p1, prev], a recent photo older than p1 goes from 3 to 2.
            indexToAdd = previousHeaderIndex;
        }
        // insert new photo and update UI
        objectList.add(indexToAdd, newPhoto);
        missionStreamAdapter.notifyItemInserted(indexToAdd);
    }

    // activity events
    @Override
    protected void onPause() {
        super.onPause();
        // onResume registers the receiver again
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
        // stop and unbind from service
        safeUnbindService();
        // The service is stopped only when enabled; onResume's mission fetch starts it again with
        // the current mission.
        if (getUserPreferences().isMissionStreamEnabled()) {
            startLiveMissionStreamService(false);
        }
    }

    // properly exits and cleans up any extra data
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
    }

    // fetch current mission (which starts the service if enabled) and register for mission updates
    @Override
    protected void onResume() {
        super.onResume();
        if (isLoggedIn()) {
            // The mission is fetched first so the service is started and bound with the current
            // mission ID.
            getUserCurrentMission();
        }
        // if not logged in, update ui
        else {
            updateUI();
        }
        // register broadcastreceiver
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, new IntentFilter("kGCMPushNoteMissionWillChange"));
        // One registration per action; the same receiver handles both.
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, new IntentFilter("kGCMPushNoteMissionDidChange"));

    }

    // on-click event for menu options (handles the current mission item)
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId()==R.id.item_current_mission) {
            // create new popup fragment with information on user's current mission
            currentMissionPopupFragment = PopupFragment.newInstance("Current mission", getMissionPopupFragmentInfo(),
                    null, 0, 0,  R.drawable.ic_mission);
            currentMissionPopupFragment.tintDialogIcon(R.color.colorAccent);
            currentMissionPopupFragment.show(getFragmentManager(), "Dialog");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    // helper, returns the current mission text for the mission pop up fragment
    final String getMissionPopupFragmentInfo() {
            // user is offline
            if (!isLoggedIn()) {
                return getString(R.string.offline_mode_announcement);
            }
            // user is fetching mission details
            if (isGettingMission) {
                return getString(R.string.getting_mission_information);
            }
            String currentMission;
            // user is online, may or not have a mission with name, may or not have mission
            // check name first
            if (getUserPreferences().userDetails.getMissionName() != null) {
                // The name is preferred, the ID is the fallback, and with neither the no-mission
                // text is returned.
                currentMission = getUserPreferences().userDetails.getMissionName();
            } else {
                // get id regardless
                currentMission = getUserPreferences().userDetails.getMission();
            }
            return (currentMission == null) ? getString(R.string.no_current_mission) : currentMission;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // safely unbind and stop service
        safeUnbindService();
        // try again
        if (getUserPreferences().isMissionStreamEnabled()) {
            startLiveMissionStreamService(false);
        }
    }

    // checks if photo was seen
    private boolean checkPhotoSeenAndSaveNewPhotos(Photo photo) {
        boolean foundPhoto = false;
        // returns null if the photo is not stored yet
        MissionStream newPhoto = missionStreamDatabase.findByServerID(photo.id);
        if (newPhoto != null) {
            // firstSeenDate 0 means the stored photo has not been seen. A photo missing from the
            // database is stored now and reported as unseen, so this check also writes.
            foundPhoto = newPhoto.firstSeenDate != 0;
        } else {
            // add to "to-see" list
            missionStreamDatabase.store(new MissionStream(photo.id, photo.userName, photo.created.getTime(),
                    (new Date()).getTime(), photo.thumbnailUrl, photo.previewUrl));
        }
        return foundPhoto;
    }



}
