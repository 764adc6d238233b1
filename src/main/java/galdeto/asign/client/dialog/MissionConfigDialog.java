/*
 * Lets the user browse missions, inspect one, and join or leave a mission inside a dialog fragment
 * holding a two-page, swipe-disabled pager. Page 0 (ListController) fetches missions through
 * AsignAPIManager and lists them via MissionListAdapter under a new/ongoing/completed filter; page
 * 1 (ExtraInfoController) shows one mission's text, dates, member limit and area map. A row tap
 * fills page 1 through onMissionClick before switching to it, and back press returns to page 0.
 * Both controllers share one progress dialog, shown before the API calls and dismissed from their
 * callbacks. A local broadcast receiver, live from onCreateView to onDetach, reloads the list on
 * mission-change notices.
 */
package galdeto.asign.client.dialog;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import galdeto.asign.client.R;
import galdeto.asign.client.UserPreferences;
import galdeto.asign.client.location.SmartLocation;
import galdeto.asign.client.mission.Mission;
import galdeto.asign.client.task.AsignAPIManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolygonOptions;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

public class MissionConfigDialog extends DialogFragment {
    public static final String FragmentTag = "MissionConfigDialogTag";

    private CustomViewPager mViewPager;
    private TextView mTitleView;
    /**
     * Created on first use by configureAndShowProgressDialog and reused afterwards; the API
     * callbacks call dismiss on it, so it must have been shown before they run.
     */
    private ProgressDialog missionsProgressDialog;
    /**
     * Package-visible so MissionChangeReceiver can reload the list through it; assigned when the
     * pager instantiates page 0, and replaced whenever that page is instantiated again.
     */
    ListController mListController;
    private ExtraInfoController mMissionInfoController;

    /**
     * Built with the fragment so that the same instance is registered in onCreateView and
     * unregistered in onDetach, since LocalBroadcastManager matches receivers by instance.
     */
    private final BroadcastReceiver messageReceiver = new MissionChangeReceiver(this);

    public MissionConfigDialog() {
    }

    public static MissionConfigDialog newInstance() {
        return new MissionConfigDialog();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Only the mission-change action is delivered to the receiver. The layout is inflated
        // unattached because the fragment framework attaches the returned view itself.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(messageReceiver, new IntentFilter("kGCMPushNoteMissionDidChange"));
        return inflater.inflate(R.layout.dialog_mission_config, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // CustomViewPager is public and static with an AttributeSet constructor, so the layout
        // inflater can create it for this id.
        mViewPager = (CustomViewPager) view.findViewById(R.id.missionConfig_viewpager);
        mTitleView = (TextView) view.findViewById(R.id.missionConfig_title);
        mViewPager.setAdapter(new MissionControlPagerAdapter());
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // Cross-fades the title across the swipe from page 0 to 1: up to an offset of 0.5 the
            // list title fades out with alpha (0.5 - offset) * 2, so offset 0.25 gives 0.5; past
            // the midpoint the details title fades in with (offset - 0.5) * 2, so 0.75 gives 0.5
            // and 1 gives full opacity.
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (positionOffset <= 0.5 && position == 0) {
                    mTitleView.setText(R.string.missions);
                    mTitleView.setAlpha((.5f - positionOffset) * 2);
                } else {
                    // The details title follows the list filter: index 1 gives the ongoing title,
                    // 2 the completed title, and 0 or any other index, such as -1 when no segment
                    // is checked, the new-mission title.
                    String title = getString(R.string.new_mission);
                    if (mListController.getCurrentFilterIndex() == 1) {
                        title = getString(R.string.ongoing_mission);
                    } else if (mListController.getCurrentFilterIndex() == 2) {
                        title = getString(R.string.completed_mission);
                    }
                    mTitleView.setText(title);
                    // Alpha is recomputed only while leaving page 0; at position 1 the title keeps
                    // its last alpha until the scroll goes idle.
                    if (position == 0)
                        mTitleView.setAlpha((positionOffset - .5f) * 2);
                }
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Clears any partial fade once the pager settles, whichever page it lands on.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    mTitleView.setAlpha(1);
                }
            }
        });
        // With swiping off, pages change only through setCurrentItem in onMissionClick and in the
        // back handler.
        mViewPager.disableScroll(true);
    }

    @Override
    public void onDetach() {
        // mMissionInfoController must already exist here, which depends on the pager having
        // instantiated page 1. getActivity still returns the activity for unregistering because
        // super.onDetach has not run yet.
        mMissionInfoController.onDestroyView();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(messageReceiver);
        super.onDetach();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A custom Dialog so the back key navigates inside the dialog: on the details page it
        // returns to the list, and only on the list page does it close the dialog.
        return new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                if (mViewPager.getCurrentItem() == 1) mViewPager.setCurrentItem(0);
                else super.onBackPressed();
            }
        };
    }

    /**
     * Fills the details page before switching to it, so page 1 already shows the selected mission
     * when it appears; called from the adapter's row click listener.
     */
    private void onMissionClick(Mission selectedMission) {
        Timber.d("Selected mission %s", selectedMission.name);
        mMissionInfoController.setupForMission(selectedMission);
        mViewPager.setCurrentItem(1);
    }

    /**
     * Only the message changes between calls; the dialog is indeterminate, showing a spinner with
     * no progress value.
     */
    private void configureAndShowProgressDialog(String message) {
        if (missionsProgressDialog == null) {
            missionsProgressDialog = new ProgressDialog(getActivity());
            missionsProgressDialog.setIndeterminate(true);
        }
        missionsProgressDialog.setMessage(message);
        missionsProgressDialog.show();
    }

    /**
     * Owns page 0: the mission RecyclerView, the segmented filter and the leave-mission button.
     * Its inflated contentView is handed to the pager adapter, and its API calls share the outer
     * fragment's progress dialog.
     */
    class ListController {
        RecyclerView mListView;
        final SegmentedGroup filterControlGroup;
        final View contentView;


        /**
         * Maps the checked segment to its child position, so the filter index is the button's
         * order in the group: the second button gives 1. With nothing checked the checked id is
         * -1, no view is found and indexOfChild returns -1.
         */
        int getCurrentFilterIndex() {
            return filterControlGroup.indexOfChild(contentView.findViewById(filterControlGroup.getCheckedRadioButtonId()));
        }

        /**
         * Replaces the list adapter with one built from freshly fetched missions, using whichever
         * filter is checked when the response arrives. List views are touched only inside
         * runOnUiThread.
         */
        final void getMissionsList() {
            configureAndShowProgressDialog("Getting missions list");
            AsignAPIManager.getInstance().getMissionList((successful, messageOrJSON, code) -> {
                    Activity activity = getDialog().getActivity();
                    // Once the fragment has no activity there is nothing to post to, so the
                    // response is dropped.
                    if (activity == null) return;
                    activity.runOnUiThread(() -> {
                        if (successful) {
                            List<Mission> missionList = Mission.parseJSONMissionList(messageOrJSON);
                            // A null from parseJSONMissionList leaves the previous adapter and its
                            // rows in place.
                            if (missionList != null) {
                                MissionListAdapter missionListAdapter = new MissionListAdapter(getDialog().getActivity(), getDialog(), missionList, getCurrentFilterIndex());
                                mListView.setAdapter(missionListAdapter);
                            }
                        } else {
                            // On failure messageOrJSON carries an error message instead of JSON,
                            // and it is shown as is.
                            GlobalToaster.makeErrorToast(messageOrJSON, Gravity.TOP);
                        }
                        getDialog().missionsProgressDialog.dismiss();
                    });
            });
        }

        /**
         * Used by the leave button with a null mission, which sends an empty mission id. Leaving
         * clears the stored mission and turns mission streaming off if it was on.
         */
        private void updateUserMission(Mission theMission, String pdMessage) {
            String missionID = (theMission == null) ? "" : theMission.id;
            configureAndShowProgressDialog(pdMessage);
            AsignAPIManager.getInstance().updateUserMission((successful, message, code) -> {
                Activity activity = getDialog().getActivity();
                if (activity == null) return;
                UserPreferences sp = UserPreferences.sharedPrefs();
                if (successful) {
                    if (theMission == null) {
                        GlobalToaster.makeSuccessToast(getDialog().getResources().getString(R.string.successfully_left_mission), Gravity.TOP);
                        sp.userDetails.updateMissionInformation(null);
                        if (sp.isMissionStreamEnabled() == true) {
                            sp.setMissionStreamEnabled(false);
                        }
                    } else {
                        // A 423 code arrives with successful set, so it is checked inside the
                        // success branch, and the mission is then not stored.
                        if (code == 423) {
                            GlobalToaster.makeErrorToast(getDialog().getResources().getString(R.string.mission_limit_reached_warning), Gravity.CENTER);
                        } else {
                            GlobalToaster.makeSuccessToast(getDialog().getResources().getString(R.string.mission_successfully_changed), Gravity.TOP);
                            sp.userDetails.updateMissionInformation(theMission);
                        }
                    }
                } else {
                    GlobalToaster.makeErrorToast(message, Gravity.TOP);
                }
                // Reapplying the current filter rebuilds the filtered list and calls
                // notifyDataSetChanged, so rows rebind and the current-mission highlight in
                // onBindViewHolder follows the stored mission just updated.
                activity.runOnUiThread(() -> {
                    if (mListView.getAdapter() != null)
                        ((MissionListAdapter) mListView.getAdapter()).applyFilter(getCurrentFilterIndex());
                    getDialog().missionsProgressDialog.dismiss();
                });
            }, missionID);
        }

        /**
         * Inflates page 0 without attaching it, since the pager adapter adds contentView to the
         * container; rows are stacked vertically with divider lines.
         */
        ListController(@NonNull ViewGroup container) {
            this.contentView = getActivity().getLayoutInflater().inflate(R.layout.dialog_mission_list, container, false);
            mListView = (RecyclerView) contentView.findViewById(R.id.missionList_recycleList);
            mListView.setLayoutManager(new LinearLayoutManager(getActivity()));
            mListView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
            filterControlGroup = (SegmentedGroup) contentView.findViewById(R.id.missionList_filterSegmentGroup);
            // A filter change before the first list has loaded finds no adapter and is only
            // logged; the adapter built later reads the checked filter itself.
            filterControlGroup.setOnCheckedChangeListener((group, checkedId) -> {
                if (mListView.getAdapter() != null) {
                    int index = getCurrentFilterIndex();
                    ((MissionListAdapter) mListView.getAdapter()).applyFilter(index);
                } else {
                    Timber.e("Couldn't apply filter, current list view has no adapter!");
                }
            });
            Button leaveMissionButton = (Button) contentView.findViewById(R.id.missionList_leaveCurrentButton);
            leaveMissionButton.setOnClickListener(v -> {
                updateUserMission(null, (getDialog().getResources().getString(R.string.leaving_current_mission)));
            });
        }

        /**
         * Returns the enclosing dialog fragment.
         */
        private MissionConfigDialog getDialog() {
            return MissionConfigDialog.this;
        }
    }

    /**
     * Owns page 1 and shows one mission at a time; setupForMission must run before the page is
     * shown, and each call rewires the map and join button for the new mission.
     */
    private class ExtraInfoController {
        final View contentView;
        private TextView nameTextView;
        private TextView descriptionTextView;
        private TextView startTimeTextView;
        private TextView endTimeTextView;
        private ImageView dateIconImageView;
        private TextView noAreaTextView;
        private TextView memberLimitTextView;
        private Button joinMissionButton;

        private MapFragment mapFragment;
        private GoogleMap googleMap;
        private Mission selectedMission;

        ExtraInfoController(@NonNull ViewGroup container) {
            this.contentView = getActivity()
                    .getLayoutInflater()
                    .inflate(R.layout.dialog_mission_extra_info, container, false);

            nameTextView = (TextView) contentView.findViewById(R.id.extraInfo_missionNameTextView);
            descriptionTextView = (TextView) contentView.findViewById(R.id.extraInfo_descriptionTextView);
            startTimeTextView = (TextView) contentView.findViewById(R.id.extraInfo_startDateTextView);
            endTimeTextView = (TextView) contentView.findViewById(R.id.extraInfo_endDateTextView);
            dateIconImageView = (ImageView) contentView.findViewById(R.id.extraInfo_dateIconImageView);
            noAreaTextView = (TextView) contentView.findViewById(R.id.extraInfo_noAreaTextView);
            memberLimitTextView = (TextView) contentView.findViewById(R.id.extraInfo_memberLimitTextView);
            joinMissionButton = (Button) contentView.findViewById(R.id.extraInfo_joinMissionButton);

            // The map fragment is found through the fragment manager hosting this dialog, not
            // through contentView; onDestroyView removes it from that same manager.
            mapFragment = ((MapFragment) getFragmentManager().findFragmentById(R.id.extraInfo_mapFragment));
        }

        private void setupForMission(Mission theMission) {
            this.selectedMission = theMission;
            nameTextView.setText(this.selectedMission.name);
            // Null and empty descriptions are treated alike and hide the whole scroller rather
            // than showing an empty box.
            if (this.selectedMission.description == null || this.selectedMission.description.equals("")) {
                contentView.findViewById(R.id.extraInfo_descriptionScroller).setVisibility(View.GONE);
            } else {
                descriptionTextView.setText(this.selectedMission.description);
                contentView.findViewById(R.id.extraInfo_descriptionScroller).setVisibility(View.VISIBLE);
            }

            // A date counts as present when non-null and non-empty. With only a start time, the
            // start line shows it and the end line shows '-', and the reverse for only an end
            // time. With neither, the three date views become INVISIBLE, which keeps their space
            // in the layout, unlike GONE.
            if (!(this.selectedMission.startTime == null || this.selectedMission.startTime.equals("")) || !(this.selectedMission.endTime == null || this.selectedMission.endTime.equals(""))) {

                if (!(this.selectedMission.startTime == null || this.selectedMission.startTime.equals("")) && (this.selectedMission.endTime == null || this.selectedMission.endTime.equals(""))) {
                    // Only display start date
                    startTimeTextView.setText(String.format(getResources().getString(R.string.mission_start_date), this.selectedMission.startTime));
                    endTimeTextView.setText(String.format(getResources().getString(R.string.mission_end_date), "-"));
                    setDateInformationVisibility(View.VISIBLE);

                } else if ((this.selectedMission.startTime == null || this.selectedMission.startTime.equals("")) && !(this.selectedMission.endTime == null || this.selectedMission.endTime.equals(""))) {
                    // Only display end date
                    endTimeTextView.setText(String.format(getResources().getString(R.string.mission_end_date), this.selectedMission.endTime));
                    startTimeTextView.setText(String.format(getResources().getString(R.string.mission_start_date), "-"));
                    setDateInformationVisibility(View.VISIBLE);

                } else {
                    // Display both
                    startTimeTextView.setText(String.format(getResources().getString(R.string.mission_start_date), this.selectedMission.startTime));
                    endTimeTextView.setText(String.format(getResources().getString(R.string.mission_end_date), this.selectedMission.endTime));
                    setDateInformationVisibility(View.VISIBLE);
                }

            } else {
                // There are no dates
                setDateInformationVisibility(View.INVISIBLE);
            }

            // A null limit shows the unlimited string; Locale.US makes the formatting independent
            // of the device locale.
            String userLimit = theMission.userLimit;
            if (userLimit == null) {
                userLimit = getString(R.string.unlimited);
            }
            memberLimitTextView.setText(String.format(Locale.US, getString(R.string.member_limit_format), userLimit));

            // Each call requests the map again, and the callback reads selectedMission when it
            // runs, so the latest selection is drawn. The map is a fixed preview with gestures,
            // toolbar and location button off; the my-location layer is on only if fine location
            // permission is granted.
            mapFragment.getMapAsync(googleMap -> {
                Timber.i("Map is ready");
                this.googleMap = googleMap;
                if (ContextCompat.checkSelfPermission(getDialog().getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    this.googleMap.setMyLocationEnabled(true);
                } else {
                    GlobalToaster.makeErrorToast(getDialog().getResources().getString(R.string.permissions_request_no_location), Gravity.TOP);
                }
                this.googleMap.getUiSettings().setMapToolbarEnabled(false);
                this.googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                this.googleMap.getUiSettings().setMyLocationButtonEnabled(false);
                this.googleMap.getUiSettings().setAllGesturesEnabled(false);

                addAreaAndMoveMap(selectedMission.area, SmartLocation.getInstance().getCurrentLocation());
            });
            // Joining the mission the user already has only shows a warning and sends nothing.
            // Otherwise the progress dialog is shown here, because this updateUserMission overload
            // dismisses it but does not show it.
            joinMissionButton.setOnClickListener(v -> {
                if (selectedMission.id.equals(UserPreferences.sharedPrefs().userDetails.getMission())) {
                    GlobalToaster.makeToast(getDialog().getResources().getString(R.string.current_mission_warning), Gravity.CENTER);
                } else {
                    getDialog().configureAndShowProgressDialog(getDialog().getResources().getString(R.string.update_current_mission));
                    updateUserMission(selectedMission);
                }
            });
        }

        /**
         * After the join request, whatever its outcome, the progress dialog and the whole mission
         * dialog are dismissed on the UI thread, unless the fragment has lost its activity. A 423
         * code counts as a member-limit refusal even with successful true, and the mission is then
         * not stored.
         */
        private void updateUserMission(Mission theMission) {
            String missionID = (theMission == null) ? "" : theMission.id;
            AsignAPIManager.getInstance().updateUserMission((successful, message, code) -> {
                Activity activity = getDialog().getActivity();
                if (activity == null) return;
                if (successful) {
                    if (code == 423) {
                        GlobalToaster.makeErrorToast(getDialog().getResources().getString(R.string.mission_limit_reached_warning), Gravity.CENTER);
                    } else {
                        UserPreferences sp = UserPreferences.sharedPrefs();
                        sp.userDetails.updateMissionInformation(theMission);
                        GlobalToaster.makeSuccessToast(getDialog().getResources().getString(R.string.mission_successfully_changed), Gravity.TOP);
                    }
                } else {
                    GlobalToaster.makeErrorToast(message, Gravity.CENTER);
                }
                activity.runOnUiThread(() -> {
                    getDialog().missionsProgressDialog.dismiss();
                    getDialog().dismiss();
                });
            }, missionID);
        }

        /**
         * Start line, end line and calendar icon are shown or hidden together.
         */
        private void setDateInformationVisibility(int visibility) {
            startTimeTextView.setVisibility(visibility);
            endTimeTextView.setVisibility(visibility);
            dateIconImageView.setVisibility(visibility);
        }

        /**
         * Clears the previous mission's shapes, then parses missionArea as comma-separated points,
         * each 'latitude longitude' split on one space: '52.1 4.3,52.2 4.4,52.15 4.5' gives a
         * three-vertex polygon. No space may follow a comma, since ' 52.2 4.4' splits with an
         * empty first part that parseDouble rejects with NumberFormatException.
         */
        private void addAreaAndMoveMap(String missionArea, Location currentLocation) {
            Timber.d("clearing gmap");
            this.googleMap.clear();
            if (missionArea != null && !missionArea.isEmpty()) {
                List<LatLng> areaPoints = new ArrayList<>();
                String[] areaCoordinateStrings = missionArea.split(",");
                LatLngBounds.Builder cameraBoundsBuilder = new LatLngBounds.Builder();

                // split drops trailing empty strings, so an area made only of commas, such as
                // ',,', gives an empty array and takes the else branch.
                if (areaCoordinateStrings.length > 0) {
                    noAreaTextView.setVisibility(View.GONE);

                    for (int i = 0; i < areaCoordinateStrings.length; i++) {
                        String[] coordinateSubStrings = areaCoordinateStrings[i].split(" ");
                        LatLng points = new LatLng(Double.parseDouble(coordinateSubStrings[0]), Double.parseDouble(coordinateSubStrings[1]));
                        areaPoints.add(points);
                        cameraBoundsBuilder.include(points);
                    }

                    // draw polygon
                    if (currentLocation != null)
                        cameraBoundsBuilder.include(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()));
                    // Drawing and the camera move wait for the map to load, so the map has a
                    // laid-out size when newLatLngBounds fits the bounds with 30 pixels of
                    // padding. At least one point was included, so build() has something to bound.
                    googleMap.setOnMapLoadedCallback(() -> {
                        googleMap.addPolygon(new PolygonOptions()
                                .addAll(areaPoints)
                                .strokeColor(getDialog().getResources().getColor(R.color.green))
                                .fillColor(getDialog().getResources().getColor(R.color.green_faded))
                                .strokeWidth(4));
                        googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(cameraBoundsBuilder.build(), 30));
                    });
                } else {
                    noAreaTextView.setVisibility(View.VISIBLE);
                    googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude())).zoom(9).build()));
                }
            } else if (currentLocation != null) {
                noAreaTextView.setVisibility(View.VISIBLE);
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude())).zoom(9).build()));
            } else {
                noAreaTextView.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Called from the dialog's onDetach; removes the map fragment from the fragment manager it
         * was found in.
         */
        void onDestroyView() {
            if (mapFragment != null) {
                getFragmentManager().beginTransaction().remove(mapFragment).commit();
            }
        }

        /**
         * Returns the enclosing dialog fragment.
         */
        private MissionConfigDialog getDialog() {
            return MissionConfigDialog.this;
        }
    }

    /**
     * Keeps the full fetched list and a filtered view of it; rows, item count and clicks all read
     * the filtered list, which applyFilter rebuilds. Being static, it receives the dialog as
     * listener for row clicks.
     */
    private static class MissionListAdapter extends RecyclerView.Adapter<MissionListAdapter.MissionCellViewHolder> {

        private final List<Mission> missionList;
        private List<Mission> filteredMissionList;
        private final MissionConfigDialog listener;
        private final Activity activity;

        /**
         * Index 0 keeps missions with no start time, 1 those started but not ended, 2 those with
         * an end time. Only null counts as missing here, so a mission with an empty start and no
         * end lands in the ongoing list. A new list is built on each call and every row is
         * refreshed.
         */
        void applyFilter(int selectedMissionIndex) {
            filteredMissionList = new ArrayList<>();
            for (Mission currentMission : missionList) {
                // Unknown filter indexes keep every mission
                boolean shouldAddMission = true;
                switch (selectedMissionIndex) {
                    case 0:
                        shouldAddMission = currentMission.startTime == null;
                        break;
                    case 1:
                        shouldAddMission = currentMission.startTime != null && currentMission.endTime == null;
                        break;
                    case 2:
                        shouldAddMission = currentMission.endTime != null;
                        break;
                    default:
                        break;
                }
                if (shouldAddMission) {
                    filteredMissionList.add(currentMission);
                }
            }
            notifyDataSetChanged();
        }

        /**
         * Filters right away, so filteredMissionList is set before the RecyclerView first asks for
         * items.
         */
        MissionListAdapter(Activity activity, MissionConfigDialog listener, List<Mission> missionList, int defaultFilter) {
            this.missionList = missionList;
            this.listener = listener;
            this.activity = activity;
            applyFilter(defaultFilter);
        }

        @NonNull
        @Override
        public MissionListAdapter.MissionCellViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);
            // Inflate the layout
            View cellView = inflater.inflate(R.layout.mission_list_item, parent, false);
            MissionCellViewHolder viewHolder = new MissionCellViewHolder(cellView);
            // The listener is attached once per holder and looks up the mission by the holder's
            // adapter position at click time, so it still matches after recycling or refiltering.
            cellView.setOnClickListener(v -> listener.onMissionClick(filteredMissionList.get(viewHolder.getAdapterPosition())));
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(@NonNull MissionListAdapter.MissionCellViewHolder holder, int position) {
            Mission mission = filteredMissionList.get(position);
            holder.titleTextView.setText(mission.name);
            holder.bodyTextView.setText(mission.description);
            // Colour is set on every bind, black by default, since a recycled holder may still
            // carry the accent colour of an earlier current-mission row.
            int nameTextColor = Color.BLACK;
            // The user's current mission gets the accent colour and its name rewritten through
            // mission_name_current_format.
            boolean missionIsActive = mission.id.equals(UserPreferences.sharedPrefs().userDetails.getMission());
            if (missionIsActive) {
                nameTextColor = activity.getResources().getColor(R.color.colorAccent);
                holder.titleTextView.setText(String.format(Locale.US, activity.getString(R.string.mission_name_current_format), mission.name));
            }
            holder.titleTextView.setTextColor(nameTextColor);
            holder.colourTagView.setBackgroundColor(activity.getResources().getColor(R.color.red));
            // The red tag marks ended missions and is removed from the layout for the rest.
            holder.colourTagView.setVisibility(mission.isEnded() ? View.VISIBLE : View.GONE);
        }

        @Override
        public int getItemCount() {
            return filteredMissionList != null ? filteredMissionList.size() : 0;
        }

        class MissionCellViewHolder extends RecyclerView.ViewHolder {
            TextView titleTextView;
            TextView bodyTextView;
            View colourTagView;

            MissionCellViewHolder(View itemView) {
                super(itemView);
                titleTextView = (TextView) itemView.findViewById(R.id.missionItem_nameTextView);
                bodyTextView = (TextView) itemView.findViewById(R.id.missionItem_descriptionTextView);
                colourTagView = itemView.findViewById(R.id.missionItem_colourTag);
            }
        }
    }

    /**
     * A ViewPager whose swipe handling can be switched off; the two-argument constructor lets
     * layout XML inflate it.
     */
    public static class CustomViewPager extends ViewPager {

        private Boolean disable = false;

        public CustomViewPager(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public CustomViewPager(Context context) {
            super(context);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            // When disabled, both touch methods return false without calling super, so the pager
            // neither takes touches from its children nor scrolls, while setCurrentItem still
            // changes pages.
            return !disable && super.onInterceptTouchEvent(ev);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            return !disable && super.onTouchEvent(ev);
        }

        public void disableScroll(Boolean disable) {
            this.disable = disable;
        }
    }

    /**
     * Creates each page's controller on demand and returns the page's root view as its key, so
     * isViewFromObject compares identity. Instantiating page 0 again builds a new ListController
     * and fetches the list anew.
     */
    private class MissionControlPagerAdapter extends PagerAdapter {

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            View contentView;
            if (position == 1) {
                // These assignments are what make the two controllers available to the fragment
                // and to the broadcast receiver.
                mMissionInfoController = new ExtraInfoController(container);
                contentView = mMissionInfoController.contentView;
            } else {
                mListController = new ListController(container);
                contentView = mListController.contentView;
                mListController.getMissionsList();
            }
            container.addView(contentView);
            return contentView;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return (view == object);
        }
    }
}
