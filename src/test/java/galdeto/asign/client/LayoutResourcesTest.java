/*
 * Robolectric tests that inflate the app's layouts and menus with a themed activity's inflater and
 * check that each view the screens look up has the class they cast it to. Every file in the layout
 * folder is inflated, except the main menu layout. Chosen layouts are then checked for view
 * classes, layout-param types, child order in segmented groups and controls duplicated by included
 * dialogs. A last test checks that the progress items of three menus carry an action view.
 */
package galdeto.asign.client;

import android.app.Activity;
import android.app.Application;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TimePicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.google.android.gms.maps.MapFragment;

import galdeto.asign.client.camera.CameraSettingsLayout;
import galdeto.asign.client.customView.CircleViewButton;
import galdeto.asign.client.customView.CustomFontTextView;
import galdeto.asign.client.customView.ManualROISelectView;
import galdeto.asign.client.customView.TouchImageView;
import galdeto.asign.client.dialog.MissionConfigDialog;
import info.hoang8f.android.segmented.SegmentedGroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/**
 * Inflates the app's layouts and menus the way the screens do, and checks the views whose class
 * the code casts to.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LayoutResourcesTest {

    /**
     * Both are created again before each test, so no test sees views or fragments added by
     * another.
     */
    private Activity activity;
    private LayoutInflater inflater;

    @Before
    public void setUp() {
        // An activity's inflater, which adds the layouts' <fragment>s (the maps) as the screens do.
        activity = Robolectric.buildActivity(Activity.class).create().get();
        // The AppCompat theme is set before the inflater is taken, since the support and design
        // widgets in the layouts need it.
        activity.setTheme(R.style.Theme_AppCompat_Light_DarkActionBar);
        inflater = LayoutInflater.from(activity);
    }

    // Into a RelativeLayout, as the custom views that inflate <merge> layouts into themselves do.
    private View inflate(int layout) {
        // With attachToRoot true the RelativeLayout parent is returned, not the layout's own root,
        // so findViewById on the result also works for <merge> layouts, which have no root view.
        return inflater.inflate(layout, new RelativeLayout(activity), true);
    }

    @Test
    public void everyLayoutInflates() throws Exception {
        // The path is relative to the test's working directory; File.list gives null when that
        // folder is not there, which the assertion reports instead of a NullPointerException.
        String[] files = new File("src/main/res/layout").list();
        assertNotNull(files);
        for (String file : files) {
            // The file name maps to its R.layout field, e.g. "dialog_send.xml" becomes
            // "dialog_send".
            String name = file.replace(".xml", "");
            // Its drawer needs the app's own start (UserPreferences): MainMenuActivityTest inflates it.
            if (name.equals("activity_main_menu")) {
                continue;
            }
            // getField throws when a file has no generated R field, which fails the test;
            // getInt(null) reads the static field's resource id.
            int id = R.layout.class.getField(name).getInt(null);
            assertNotNull(name, inflate(id));
        }
    }

    @Test
    public void viewsHaveTheClassesTheScreensCastTo() {
        View library = inflate(no.galdeto.basicasigns.R.layout.activity_library);
        assertTrue(library.findViewById(R.id.library_tabs) instanceof TabLayout);
        assertTrue(library.findViewById(R.id.library_viewpager) instanceof ViewPager);
        assertTrue(library.findViewById(R.id.library_selectButtonsLayout) instanceof ViewGroup);

        View send = inflate(R.layout.dialog_send);
        assertTrue(send.findViewById(R.id.send_tag_toggle) instanceof SwitchCompat);

        View edit = inflate(R.layout.activity_new_observation_set_ex);
        assertTrue(edit.findViewById(R.id.newObs_addObservationButton) instanceof FloatingActionButton);
        assertTrue(edit.findViewById(R.id.newObs_itemsRecyclerView) instanceof RecyclerView);

        // The observation views cast these views' layout params to RelativeLayout's.
        int[] observationViews = {R.layout.default_photo_observation_view, R.layout.default_text_observation_view,
                R.layout.default_video_observation_view};
        // Paired by index with observationViews: entry i is the uploading view's id inside layout
        // i, so the two arrays must keep the same order.
        int[] uploading = {R.id.photoObs_isUploadingView, R.id.textObs_isUploadingView, R.id.videoObs_isUploadingView};
        for (int i = 0; i < observationViews.length; i++) {
            View uploadingView = inflate(observationViews[i]).findViewById(uploading[i]);
            assertTrue(uploadingView.getLayoutParams() instanceof RelativeLayout.LayoutParams);
        }

        // SettingsActivity checks the child at the stored location format index and shows button 4.
        View settings = inflate(no.galdeto.basicasigns.R.layout.activity_settings);
        SegmentedGroup group = settings.findViewById(R.id.settings_location_display_type_group);
        // getChildAt(4) is the fifth child, so this fails if the buttons in the group are
        // reordered or one is added in front.
        assertEquals(settings.findViewById(R.id.settings_location_display_button_4), group.getChildAt(4));
        assertTrue(group.getChildAt(0) instanceof RadioButton);

        // MissionConfigDialog takes the filter index from the position of the checked button.
        SegmentedGroup filter = inflate(R.layout.dialog_mission_list).findViewById(R.id.missionList_filterSegmentGroup);
        assertEquals(3, filter.getChildCount());
        // Three buttons in the group, and the one checked at start is the first, index 0.
        assertEquals(0, filter.indexOfChild(filter.findViewById(filter.getCheckedRadioButtonId())));
    }

    @Test
    public void customViewsHaveTheClassesTheScreensCastTo() {
        inflate(R.layout.default_map_view);
        // The <fragment> tag adds the MapFragment to the activity's fragment manager, so it is
        // looked up there by id and not in the returned view tree.
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.mapView_mapFragment) instanceof MapFragment);

        View photo = inflate(R.layout.default_viewphoto);
        assertTrue(photo.findViewById(R.id.viewPhoto_image) instanceof TouchImageView);
        assertTrue(photo.findViewById(R.id.viewPhoto_ROICanvas) instanceof ManualROISelectView);
        assertTrue(inflate(R.layout.default_activity_collection_list).findViewById(R.id.obsList_listObservationSetList) instanceof SwipeMenuListView);
        assertTrue(inflate(R.layout.default_camera).findViewById(R.id.camera_settings_layout) instanceof CameraSettingsLayout);
        assertTrue(inflate(R.layout.default_collection_list_adapter).findViewById(R.id.txtStatus) instanceof CustomFontTextView);
        assertTrue(inflate(R.layout.dialog_mission_config).findViewById(R.id.missionConfig_viewpager) instanceof MissionConfigDialog.CustomViewPager);

        // The new-item dialog's round buttons take their caption and icon from the layout.
        CircleViewButton audio = inflate(R.layout.dialog_new_observation_item).findViewById(R.id.newObsItemDialog_btnAddAudio);
        // The caption is compared with the default-locale string.
        assertEquals("Audio", audio.getTextView().getText().toString());
        assertNotNull(audio.getImage().getDrawable());
    }

    @Test
    public void uavTimeDialogsEachHaveTheirOwnControls() {
        View uav = inflate(R.layout.activity_uav_mode);
        View start = uav.findViewById(R.id.uavMode_dialog_startTime);
        View end = uav.findViewById(R.id.uavMode_dialog_endTime);
        assertTrue(start.findViewById(R.id.uav_dialog_time_picker) instanceof TimePicker);
        assertTrue(end.findViewById(R.id.uav_dialog_time_picker) instanceof TimePicker);
        // Both dialogs use the same ids, so each lookup is scoped to its own dialog's view;
        // different objects show that each dialog has its own done button.
        assertNotSame(start.findViewById(R.id.uav_dialog_date_button_done), end.findViewById(R.id.uav_dialog_date_button_done));
        assertTrue(end.findViewById(R.id.uav_dialog_date_button_alternative) instanceof Button);
    }

    @Test
    public void progressMenuItemsHaveAnActionView() {
        int[] menus = {R.menu.gallery_menu, R.menu.observation_set_list_menu, R.menu.edit_observation_set_menu};
        for (int menuId : menus) {
            // The anchor view is never attached; the popup is only used to inflate the menu
            // resource into a Menu.
            PopupMenu popup = new PopupMenu(activity, new View(activity));
            popup.inflate(menuId);
            Menu menu = popup.getMenu();
            assertNotNull(menu.findItem(R.id.item_progress).getActionView());
            assertNotNull(menu.findItem(R.id.item_info));
        }
    }
}
