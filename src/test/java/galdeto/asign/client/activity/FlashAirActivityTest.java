package galdeto.asign.client.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import galdeto.asign.client.R;
import galdeto.asign.client.SleepingSystemClock;
import galdeto.asign.client.UserPreferences;
import galdeto.asign.client.location.Target28LocationManagerShadow;
import galdeto.asign.client.database.BaseDatabase;
import galdeto.asign.client.database.ObservationSetObservationDatabase;
import galdeto.asign.client.entity.Entity;
import galdeto.asign.client.entity.ObservationSetObservation;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;

import flashair.FlashAirStandIn;
import stubserver.ServerRule;

import static galdeto.asign.client.Items.imported;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The FlashAir screen against the card stand-in on 127.0.0.1, reached through the app's own
 * settings: the last station IP (station mode) or the "app name" host (access-point mode).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SleepingSystemClock.class, Target28LocationManagerShadow.class})
public class FlashAirActivityTest {

    // Logs in before each test, and its server state later shows which photos were uploaded.
    @Rule public ServerRule server = new ServerRule();
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    // Started in setUp and stopped in tearDown, so each test gets a fresh card over its own
    // folder.
    private FlashAirStandIn card;
    private File dcim;
    // Stays null until a test builds the activity, which tells tearDown whether there is a screen
    // to close.
    private ActivityController<FlashAirActivity> controller;

    @Before
    public void setUp() throws Exception {
        server.logIn();
        // Photos written here appear on the card; files added during a test show up in its
        // listing.
        dcim = folder.newFolder("DCIM");
        photo("a.jpg", 640, 480);
        // The card is started only after a.jpg exists, so every test begins with that one photo.
        card = new FlashAirStandIn(dcim, 0).start();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // Back is pressed before the lifecycle teardown, giving the activity's own back
            // handling a chance to run first.
            controller.get().onBackPressed();
            controller.pause().stop().destroy();
        }
        card.stop();
    }

    private File photo(String name, int width, int height) throws Exception {
        // Writes a blank image of the given size as a real JPEG, enough for listing, import and
        // upload.
        File file = new File(dcim, name);
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    // Retries up to 400 times with a 50 ms sleep, about 20 seconds. Each pass idles the main
    // looper so results posted from worker threads land. The final assert fails the test if the
    // condition never held.
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void findsTheCardInStationModeDownloadsAPhotoThenJoinsItsNetworkAndMonitors() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Stores the card's host as the last station IP, which the setup dialog is expected to
        // prefill.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("flash_air_sta_1", card.host()).commit();
        UserPreferences prefs = UserPreferences.sharedPrefs();
        prefs.setFlashAirSSID("FLASHAIR_CAM");
        prefs.setFlashAirPassword("12345678");
        // Network SSID is left empty, while the camera SSID and password set just above are used
        // to join in access-point mode.
        prefs.setFlashAirNetworkSSID("");
        // Per the class comment, the app-name setting is the host used in access-point mode, so it
        // also points at the card.
        prefs.setFlashAirAppName(card.host());
        controller = Robolectric.buildActivity(FlashAirActivity.class).setup();
        FlashAirActivity activity = controller.get();

        // Station mode (the first run's mode): the scan tries the last IP first.
        activity.findViewById(R.id.flashAir_buttonConnect).performClick();
        // Commits the pending fragment transaction, so the setup fragment can be found by tag.
        activity.getFragmentManager().executePendingTransactions();
        View setup = activity.getFragmentManager().findFragmentByTag("#FlashAir Station Setup").getView();
        assertEquals(card.host(), ((EditText) setup.findViewById(R.id.flashStation_lastIPEditText)).getText().toString());
        setup.findViewById(R.id.flashStation_hotspotToggle).performClick(); // scan the subnet, not the ARP table
        ((EditText) setup.findViewById(R.id.flashStation_subnetEditText)).setText("127.0.0");
        setup.findViewById(R.id.flashStation_scanButton).performClick();

        final ListView list = activity.findViewById(R.id.flashAir_listPhotos);
        // One list entry means the scan found the card and listed DCIM/a.jpg.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertEquals("DCIM/a.jpg", list.getAdapter().getItem(0).toString());
        assertEquals("FlashAir IP: " + card.host(),
                ((TextView) activity.findViewById(R.id.flashAir_textStationStatus)).getText().toString());
        assertEquals("DCIM/", ((TextView) activity.findViewById(R.id.flashAir_textDirectory)).getText().toString());

        // Tapping the photo opens a dialog whose positive button starts the download and import.
        list.performItemClick(null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The link row appears once the photo is imported, and it must point to the current
        // observation set.
        waitFor(() -> !links(new File(dcim, "a.jpg")).isEmpty());
        assertEquals(1, links(new File(dcim, "a.jpg")).size());
        assertEquals(UserPreferences.sharedPrefs().getCurrentObservationSetId(),
                links(new File(dcim, "a.jpg")).get(0).getObservationSetId());

        // Access-point mode: join the camera's network, list, then monitor for new photos.
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // A scan result carrying the configured camera SSID is what lets access-point mode find
        // the camera's network.
        ScanResult camera = new ScanResult();
        camera.SSID = "FLASHAIR_CAM";
        shadowOf(wifi).setScanResults(Collections.singletonList(camera));
        shadowOf(activity).clickMenuItem(R.id.item_mode);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Access Point Mode", ((TextView) activity.findViewById(R.id.flashAir_textMode)).getText().toString());
        // Switching mode clears the list from the station session.
        assertNull(list.getAdapter());

        activity.findViewById(R.id.flashAir_buttonConnect).performClick();
        // The phone joins the network the app enabled.
        waitFor(() -> shadowOf(wifi).getLastEnabledNetwork() != null);
        // Fakes that join: connection info with the enabled network's id and the SSID in quotes,
        // as WifiInfo reports it. Connectivity then reports Wi-Fi connected.
        WifiInfo joined = ShadowWifiInfo.newInstance();
        shadowOf(joined).setNetworkId(shadowOf(wifi).getLastEnabledNetwork().first);
        shadowOf(joined).setSSID("\"FLASHAIR_CAM\"");
        shadowOf(wifi).setConnectionInfo(joined);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);

        ((SwitchCompat) activity.findViewById(R.id.flashAir_buttonAutoSend)).setChecked(true);
        ((SwitchCompat) activity.findViewById(R.id.flashAir_buttonMonitor)).setChecked(true);
        // A photo added after monitoring starts must show up as a second list entry without
        // another connect.
        File added = photo("b.jpg", 320, 240);
        waitFor(() -> list.getAdapter().getCount() == 2);
        waitFor(() -> {
            try {
                // BooleanSupplier cannot throw checked exceptions, so failures from imported are
                // rethrown as AssertionError.
                return imported(added) != null && imported(added).isUploaded();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // The server holds exactly one uploaded photo, and the new file has exactly one set link.
        assertEquals(1, server.server().state().getAsJsonArray("photos").size());
        assertEquals(1, links(added).size());
    }

    @Test
    public void anEmptyScanTimeoutStartsNoScanAndClosesTheSpinner() throws Exception {
        controller = Robolectric.buildActivity(FlashAirActivity.class).setup();
        FlashAirActivity activity = controller.get();

        activity.findViewById(R.id.flashAir_buttonConnect).performClick();
        activity.getFragmentManager().executePendingTransactions();
        View setup = activity.getFragmentManager().findFragmentByTag("#FlashAir Station Setup").getView();
        setup.findViewById(R.id.flashStation_hotspotToggle).performClick();
        ((EditText) setup.findViewById(R.id.flashStation_subnetEditText)).setText("127.0.0");
        ((EditText) setup.findViewById(R.id.flashStation_timeoutEditText)).setText("");
        setup.findViewById(R.id.flashStation_scanButton).performClick();

        // The progress dialog is expected to be closed rather than left spinning.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aRecreatedScreenStopsTheCameraManagersOfTheOldOne() throws Exception {
        controller = Robolectric.buildActivity(FlashAirActivity.class).setup();
        // Recreation destroys the first screen, whose camera managers must then stop their
        // threads.
        controller.recreate();
        // Each manager runs one monitor thread; only the new screen's two are left.
        waitFor(() -> Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().matches(".*\\.(AP|STA)CameraManager\\$.*"))).count() == 2);
    }

    // Returns the set links for the observation imported from a file, or an empty list until the
    // import has happened.
    private static List<ObservationSetObservation> links(File file) {
        try {
            Entity photo = imported(file);
            return photo == null ? Collections.<ObservationSetObservation>emptyList()
                    : ObservationSetObservationDatabase.getInstance(RuntimeEnvironment.getApplication())
                            .findByObservationID(photo.getId(), BaseDatabase.FilterCriteria.None);
        } catch (Exception e) {
            // Wraps checked exceptions so the helper can be called inside waitFor lambdas.
            throw new AssertionError(e);
        }
    }
}
