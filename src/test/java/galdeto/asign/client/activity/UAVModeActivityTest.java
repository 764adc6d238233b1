/*
 * Drives the UAV mode screen end to end: sets a one-second photo interval, a start time, and one
 * geozone made in the zone editor, then checks the program saved in user preferences. It then
 * starts capture with a GPS fix inside the zone and watches the warning text and the stored photos
 * as the start time and the position change. The helper fix feeds simulated locations through the
 * location manager shadow. The helper run lets the capture worker thread run in real time while
 * the main looper handles what it posts.
 */
package galdeto.asign.client.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;

import galdeto.asign.client.R;
import galdeto.asign.client.SleepingSystemClock;
import galdeto.asign.client.UserPreferences;
import galdeto.asign.client.database.BaseDatabase;
import galdeto.asign.client.database.ObservationSetDatabase;
import galdeto.asign.client.entity.Entity;
import galdeto.asign.client.geozone.GeoZoneRadial;
import galdeto.asign.client.location.Target28LocationManagerShadow;
import galdeto.asign.client.uav.UAVProgram;

import org.junit.Test;
import org.junit.Rule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.Calendar;
import java.util.List;

import stubserver.ServerRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {JpegCamera.class, Target28LocationManagerShadow.class, SleepingSystemClock.class})
public class UAVModeActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    // Advances the main looper ten seconds, running what falls due, before the fix is built. The
    // fix is stamped with the current wall-clock and elapsed-realtime time at 5 metres accuracy.
    // The last idle runs the location callbacks posted to the main looper.
    private static void fix(double latitude, double longitude) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the worker thread run for a real while, the main looper handling what it posts, until the warning reads text. */
    private static void run(long millis, TextView warning, String text) throws InterruptedException {
        // Stops at the deadline or as soon as the warning is visible with the given text. Each
        // pass idles the main looper and sleeps 50 ms of real time so the worker thread can
        // progress.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end
                && !(warning.getVisibility() == View.VISIBLE && warning.getText().toString().equals(text)); ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @Test
    public void programIsKeptAndPhotosAreTakenEveryIntervalInsideWindowAndZones() throws Exception {
        server.logIn();
        JpegCamera.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        // Capture, storage and fine location are granted first so setup does not stop at a
        // permission request.
        ActivityController<UAVModeActivity> controller = Robolectric.buildActivity(UAVModeActivity.class).setup();
        UAVModeActivity activity = controller.get();
        SurfaceView surface = activity.findViewById(R.id.uavMode_cameraSurface);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // The fake holder does not fire its callbacks itself, so each registered callback is told
        // the surface exists and measures 640 by 480.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, 640, 480);
        }

        // Interval: 1 second.
        activity.findViewById(R.id.uavMode_photoInterval).performClick();
        ((EditText) activity.findViewById(R.id.uav_dialog_photoInterval_intervalEditText)).setText("1");
        ((RadioButton) activity.findViewById(R.id.uav_dialog_photoInterval_radioSeconds)).setChecked(true);
        activity.findViewById(R.id.uav_dialog_photoInterval_button_done).performClick();

        // Start an hour from now.
        activity.findViewById(R.id.uavMode_startTime).performClick();
        View startDialog = activity.findViewById(R.id.uavMode_dialog_startTime);
        TimePicker picker = startDialog.findViewById(R.id.uav_dialog_time_picker);
        // One hour ahead on the wall clock; only the hour and minute reach the picker.
        Calendar later = Calendar.getInstance();
        later.add(Calendar.HOUR_OF_DAY, 1);
        picker.setCurrentHour(later.get(Calendar.HOUR_OF_DAY));
        picker.setCurrentMinute(later.get(Calendar.MINUTE));
        startDialog.findViewById(R.id.uav_dialog_date_button_done).performClick();

        // One zone, added in the zone editor and handed back.
        activity.findViewById(R.id.uavMode_zoneCount).performClick();
        // Tapping the zone count opens the editor; the program has no zones yet, so the zone JSON
        // it receives is an empty array.
        Intent toEditor = shadowOf(activity).getNextStartedActivity();
        assertEquals("[]", toEditor.getStringExtra("GeoZoneJSON"));
        GeoZoneEditActivity editor = Robolectric.buildActivity(GeoZoneEditActivity.class, toEditor).setup().get();
        // Runs what the editor posted during setup before its buttons are used.
        shadowOf(Looper.getMainLooper()).idle();
        editor.findViewById(R.id.geoZoneEdit_buttonAdd).performClick();
        editor.findViewById(R.id.geoZoneEdit_buttonSave).performClick();
        ShadowActivity editorShadow = shadowOf(editor);
        // Hands the editor's result code and intent back to the UAV screen, as returning from the
        // editor would.
        shadowOf(activity).receiveResult(toEditor, editorShadow.getResultCode(), editorShadow.getResultIntent());

        // The choices above are expected in the stored program: a 1-second interval, a start time,
        // no stop time and the single zone.
        UAVProgram program = UserPreferences.sharedPrefs().getUAVProgram();
        assertEquals(1, program.photoIntervalSeconds);
        assertNotNull(program.startTime);
        assertNull(program.stopTime);
        assertEquals(1, program.getGeoZones().size());
        assertEquals(String.format(activity.getString(R.string.zone_s_defined_fmt), 1),
                ((TextView) activity.findViewById(R.id.uavMode_zoneCount)).getText().toString());
        // The added zone is expected to be radial; its centre is used as an inside position below.
        GeoZoneRadial zone = (GeoZoneRadial) program.getGeoZones().get(0);

        TextView warning = activity.findViewById(R.id.uavMode_warningText);
        // A fix at the zone's centre puts the device inside the only zone.
        fix(zone.definition.latitude, zone.definition.longitude);
        activity.findViewById(R.id.uavMode_captureToggleButton).performClick();
        // Starting capture makes a new observation set current, and its description is expected to
        // begin with "UAV Mode".
        long setId = UserPreferences.sharedPrefs().getCurrentObservationSetId();
        assertTrue(ObservationSetDatabase.getInstance(activity).findById(setId, BaseDatabase.FilterCriteria.None)
                .getDescription().startsWith("UAV Mode"));
        // With the start an hour away, up to 10 seconds are given for the future-start warning,
        // and no photo may be stored.
        run(10000, warning, activity.getString(R.string.uav_warning_start_date_future));
        assertEquals(activity.getString(R.string.uav_warning_start_date_future), warning.getText().toString());
        assertEquals(0, CameraActivityTest.waitForEntities(setId, 0).size());

        // Start now: inside the window and the zone, a photo each second.
        activity.findViewById(R.id.uavMode_startTime).performClick();
        // The start dialog found earlier is reused; its alternative button sets the start to now.
        startDialog.findViewById(R.id.uav_dialog_date_button_alternative).performClick();
        // An empty text only matches a visible, empty warning, so this normally waits the full 2.6
        // seconds, time for two or three one-second shots.
        run(2600, warning, "");
        assertEquals(View.INVISIBLE, warning.getVisibility());
        List<Entity> photos = CameraActivityTest.waitForEntities(setId, 2);
        // The bounds allow for real-time jitter: 2.6 s at one shot per second gives about 2, and
        // up to 4 are accepted.
        assertTrue("" + photos.size(), photos.size() >= 2 && photos.size() <= 4);

        // Out of the zone, no more shots.
        fix(-zone.definition.latitude, zone.definition.longitude > 0 ? zone.definition.longitude - 180 : zone.definition.longitude + 180);
        run(15000, warning, activity.getString(R.string.uav_warning_outside_geozones));
        assertEquals(activity.getString(R.string.uav_warning_outside_geozones), warning.getText().toString());
        assertEquals(View.VISIBLE, warning.getVisibility());
        // Takes the activity through pause, stop and destroy at the end of the test.
        controller.pause().stop().destroy();
    }
}
