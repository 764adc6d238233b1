/*
 * Drives MissionConfigDialog inside a plain activity whose whole content is a DrawerMenuView,
 * against a stub server that ServerRule logs in to. The dialog is opened from the drawer's mission
 * line, and the test polls until the server's list fills it. Rows are read by laying the
 * RecyclerView out at a fixed size. Tests cover the radio-button filters, the detail page and its
 * map polygon, a refetch on a local broadcast, joining and leaving, and the limit warning, which
 * is read back from GlobalToaster's log output. Server-side results come from the stub server's
 * JSON state.
 */
package galdeto.asign.client.dialog;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import galdeto.asign.client.R;
import galdeto.asign.client.UserPreferences;
import galdeto.asign.client.drawerLayout.DrawerMenuView;
import galdeto.asign.client.task.AsignAPIManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polygon;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubserver.ServerRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MissionConfigDialogTest {

    @Rule public ServerRule server = new ServerRule();

    private Activity activity;
    private DrawerMenuView drawer;

    @Before
    public void setUp() {
        server.logIn();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        drawer = new DrawerMenuView(activity);
        activity.setContentView(drawer);
    }

    /**
     * Tries up to 400 times with 25 ms sleeps, about 10 s in all, and runs pending main-looper
     * tasks on each pass so that callbacks posted by network threads get to run. The final assert
     * turns a timeout into a test failure.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Opens the dialog from the drawer's mission line and waits for the server's list. */
    private MissionConfigDialog open() throws InterruptedException {
        // Idling after the click lets the fragment transaction commit, so the dialog can then be
        // found by its tag.
        drawer.findViewById(R.id.drawerLayout_missionInformationLayout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MissionConfigDialog dialog = (MissionConfigDialog) activity.getFragmentManager().findFragmentByTag(MissionConfigDialog.FragmentTag);
        // The adapter stays null until the server's list has arrived.
        waitFor(() -> list(dialog).getAdapter() != null);
        return dialog;
    }

    private static RecyclerView list(MissionConfigDialog dialog) {
        return dialog.getView().findViewById(R.id.missionList_recycleList);
    }

    /**
     * RecyclerView creates row views only during measure and layout, so the list is laid out at
     * 480 by 800 first. Only rows that fit in that height are returned.
     */
    private static List<String> rows(MissionConfigDialog dialog) {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = list(dialog);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.missionItem_nameTextView)).getText().toString());
        }
        return titles;
    }

    /**
     * Matches by prefix and clicks every matching row; if no row matches, nothing is clicked and
     * no error is raised. Only rows already laid out are seen, which is why callers run rows
     * first.
     */
    private static void clickRow(MissionConfigDialog dialog, String title) {
        RecyclerView list = list(dialog);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.missionItem_nameTextView)).getText().toString().startsWith(title)) {
                row.performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts GlobalToaster was asked to show (it logs each one as it shows it). */
    static List<String> toasts() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> texts = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GlobalToaster")) {
            if (item.msg.startsWith("Message: \"")) {
                // Strips the 10-character prefix, up to and including the opening quote, and the
                // closing quote, so Message: "Hi" gives Hi.
                texts.add(item.msg.substring(10, item.msg.length() - 1));
            }
        }
        return texts;
    }

    @Test
    public void listsFiltersAndShowsAMissionWithItsArea() throws Exception {
        // The area string lists latitude and longitude pairs separated by commas, which the
        // polygon check below reads back as three points.
        server.server().addMission("Flood", "Rising water", null, null, 0, "59.9 10.7,59.95 10.8,59.9 10.8");
        server.server().addMission("Fire", "", "2026-01-01 08:00:00.000", null, 0, null);
        server.server().addMission("Drill", "", "2026-01-01 08:00:00.000", "2099-01-01 08:00:00.000", 0, null);
        server.server().addMission("Old", "", "2020-01-01 08:00:00.000", "2020-02-01 08:00:00.000", 0, null);
        MissionConfigDialog dialog = open();

        // With the default filter only Flood is listed. Fire appears under the ongoing filter and
        // Drill under the completed one, and Old appears under none of the three.
        assertEquals(Arrays.asList("Flood"), rows(dialog));
        ((RadioButton) dialog.getView().findViewById(R.id.missionList_filterOngoing)).setChecked(true);
        assertEquals(Arrays.asList("Fire"), rows(dialog));
        ((RadioButton) dialog.getView().findViewById(R.id.missionList_filterCompleted)).setChecked(true);
        assertEquals(Arrays.asList("Drill"), rows(dialog));

        ((RadioButton) dialog.getView().findViewById(R.id.missionList_filterNew)).setChecked(true);
        // Lays the list out again after switching filters, so clickRow finds the Flood row.
        rows(dialog);
        clickRow(dialog, "Flood");
        // Clicking a row moves the pager to page 1, the mission's detail page.
        assertEquals(1, ((ViewPager) dialog.getView().findViewById(R.id.missionConfig_viewpager)).getCurrentItem());
        assertEquals("Flood", ((TextView) dialog.getView().findViewById(R.id.extraInfo_missionNameTextView)).getText().toString());
        // The map fragment sits in the dialog's own window, so that window's decor view is laid
        // out and the looper idled before the map is read.
        View decor = dialog.getDialog().getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        shadowOf(Looper.getMainLooper()).idle();
        // The map is taken by reflection from the fragment's field named map.
        GoogleMap map = ReflectionHelpers.getField(activity.getFragmentManager().findFragmentById(R.id.extraInfo_mapFragment), "map");
        Polygon area = map.getPolygons().get(0);
        assertEquals(Arrays.asList(new LatLng(59.9, 10.7), new LatLng(59.95, 10.8), new LatLng(59.9, 10.8)), area.getPoints());

        // A mission change announced while the dialog is open fetches the list again.
        server.server().addMission("Storm", "", null, null, 0, null);
        // The list grows from 1 row to 2 once Storm is fetched under the New filter.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("kGCMPushNoteMissionDidChange"));
        waitFor(() -> rows(dialog).size() == 2);
    }

    @Test
    public void showsNoAreaForAMissionWithAnEmptyArea() throws Exception {
        server.server().addMission("Calm", "", null, null, 0, "");
        MissionConfigDialog dialog = open();
        rows(dialog);
        clickRow(dialog, "Calm");
        View decor = dialog.getDialog().getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        shadowOf(Looper.getMainLooper()).idle();
        // An empty area string leaves no polygon to draw, and the no-area text must be shown
        // instead.
        assertEquals(View.VISIBLE, dialog.getView().findViewById(R.id.extraInfo_noAreaTextView).getVisibility());
    }

    @Test
    public void joinsLeavesAndShowsTheMissionLimit() throws Exception {
        long big = server.server().addMission("Big", "", null, null, 0, null);
        long small = server.server().addMission("Small", "", null, null, 1, null);
        server.server().users().add("bob", "pw");
        // A second user joins Small first, so Small is already taken when the logged-in user tries
        // it later.
        joinAs("bob", "pw", small);

        MissionConfigDialog dialog = open();
        rows(dialog);
        clickRow(dialog, "Big");
        dialog.getView().findViewById(R.id.extraInfo_joinMissionButton).performClick();
        // The dialog removes itself after a join, so the test waits until it is no longer added
        // before checking.
        waitFor(() -> !dialog.isAdded());
        assertEquals(String.valueOf(big), UserPreferences.sharedPrefs().userDetails.getMission());
        // The joined mission must be stored as the mission id's string, both in local preferences
        // and in the server's record.
        assertEquals(String.valueOf(big), serverMission("alice"));
        MissionConfigDialog again = open();
        // Leaving is done from a newly opened dialog, and must clear the mission both locally and
        // on the server.
        again.getView().findViewById(R.id.missionList_leaveCurrentButton).performClick();
        waitFor(() -> UserPreferences.sharedPrefs().userDetails.getMission() == null);
        assertNull(serverMission("alice"));
        // Dismissed so the next open creates a fresh dialog.
        again.dismiss();
        MissionConfigDialog third = open();
        rows(third);
        clickRow(third, "Small");
        third.getView().findViewById(R.id.extraInfo_joinMissionButton).performClick();
        waitFor(() -> !third.isAdded());
        // With the second user already in Small, the join is refused: the warning toast is shown,
        // and no mission is set locally or on the server.
        assertTrue(toasts().contains(activity.getString(R.string.mission_limit_reached_warning)));
        assertNull(UserPreferences.sharedPrefs().userDetails.getMission());
        assertNull(serverMission("alice"));
    }

    /**
     * Switches the stored credentials to the given user and calls updateUserMission, whose
     * callback releases a latch; the call must finish within 10 s. server.logIn() afterwards logs
     * the rule's own user back in, as setUp did.
     */
    private void joinAs(String user, String password, long mission) throws InterruptedException {
        UserPreferences prefs = UserPreferences.sharedPrefs();
        prefs.setUserName(user);
        prefs.setPassword(password);
        CountDownLatch done = new CountDownLatch(1);
        AsignAPIManager.getInstance().updateUserMission((success, body, code) -> done.countDown(), String.valueOf(mission));
        assertTrue(done.await(10, TimeUnit.SECONDS));
        server.logIn();
    }

    /**
     * Scans the server's users by name and returns null for an unknown user, a missing
     * active_mission, or a JSON null.
     */
    private String serverMission(String user) {
        for (com.google.gson.JsonElement account : server.server().state().getAsJsonArray("users")) {
            if (account.getAsJsonObject().get("name").getAsString().equals(user)) {
                com.google.gson.JsonElement mission = account.getAsJsonObject().get("active_mission");
                return mission == null || mission.isJsonNull() ? null : mission.getAsString();
            }
        }
        return null;
    }
}
