package galdeto.asign.client.wifiCamera;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import galdeto.asign.client.R;
import galdeto.asign.client.SleepingSystemClock;
import galdeto.asign.client.UserPreferences;
import galdeto.asign.client.activity.FlashAirActivity;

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

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;

import flashair.FlashAirStandIn;
import stubserver.ServerRule;

import static galdeto.asign.client.Items.imported;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Network switching in the FlashAir screen's access-point mode. The phone starts on the "HOME"
 * network; Robolectric's Wi-Fi shadow joins whichever network the app enables, so the networks
 * the phone is on, in order, show what the app asked for. The camera is the card stand-in on
 * 127.0.0.1, reached through the "app name" setting.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SleepingSystemClock.class)
public class NetSwitchingAutomatorTest {

    @Rule public ServerRule server = new ServerRule();
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private FlashAirStandIn card;
    private File dcim;
    private ActivityController<FlashAirActivity> controller;
    private WifiManager wifi;
    private final List<String> joined = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server.logIn();
        UserPreferences prefs = UserPreferences.sharedPrefs();
        dcim = folder.newFolder("DCIM");
        photo("a.jpg");
        card = new FlashAirStandIn(dcim, 0).start();

        Context app = RuntimeEnvironment.getApplication();
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration home = new WifiConfiguration();
        home.SSID = "\"HOME\"";
        int homeId = wifi.addNetwork(home);
        wifi.enableNetwork(homeId, true);
        wifi.reconnect();
        shadowOf(wifi).setScanResults(scan());

        // Nothing set up yet (settings outlive a test); the last mode was access point.
        prefs.setFlashAirSSID("");
        prefs.setFlashAirPassword("");
        prefs.setFlashAirNetworkSSID("");
        prefs.setFlashAirAppName("");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("FlashAir.LastMode", 0).commit();
    }

    /** What a scan finds; each call a new list, as on a device. */
    private static List<ScanResult> scan() {
        List<ScanResult> found = new ArrayList<>();
        for (String ssid : new String[] {"HOME", "FLASHAIR_CAM"}) {
            ScanResult result = new ScanResult();
            result.SSID = ssid;
            found.add(result);
        }
        return found;
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.get().onBackPressed();
        }
        card.stop();
    }

    private File photo(String name) throws Exception {
        File file = new File(dcim, name);
        ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    /** Polls for up to the given time, noting each network the phone joins. */
    private boolean poll(BooleanSupplier done, int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            String ssid = wifi.getConnectionInfo().getSSID().replace("\"", "");
            if (joined.isEmpty() || !joined.get(joined.size() - 1).equals(ssid)) {
                joined.add(ssid);
            }
            if (done.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    private void waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
        assertTrue(poll(condition, seconds));
    }

    @Test
    public void switchingFetchesNewPhotosOnTheCameraNetworkThenReturnsToTheNetworkAndRepeats() throws Exception {
        controller = Robolectric.buildActivity(FlashAirActivity.class).setup();
        FlashAirActivity activity = controller.get();

        // Set-up: the camera's network, its password, its app name (here the stand-in's host), then
        // the network that reaches the server.
        activity.findViewById(R.id.flashAir_buttonAPSetup).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.getFragmentManager().executePendingTransactions();
        View setup = activity.getFragmentManager().findFragmentByTag("#FlashAir NetSwitch Setup").getView();
        ListView networks = setup.findViewById(R.id.flashSetup_list);
        networks.performItemClick(null, 1, 1);
        ((EditText) setup.findViewById(R.id.flashSetup_passwordEntry)).setText("12345678");
        setup.findViewById(R.id.flashSetup_okBtn).performClick();
        ((EditText) setup.findViewById(R.id.flashSetup_appNameEntry)).setText(card.host());
        setup.findViewById(R.id.flashSetup_okBtn).performClick();
        networks.performItemClick(null, 0, 0);
        assertEquals("Network SSID: HOME",
                ((TextView) activity.findViewById(R.id.flashAir_textAPNetSSID)).getText().toString());
        shadowOf(wifi).setScanResults(scan());

        ((SwitchCompat) activity.findViewById(R.id.flashAir_buttonAutoSend)).setChecked(true);
        ((SwitchCompat) activity.findViewById(R.id.flashAir_buttonNetworkSwitch)).setChecked(true);

        // On the camera's network the card is listed; its files so far are the baseline.
        TextView directory = activity.findViewById(R.id.flashAir_textDirectory);
        waitFor(() -> directory.getText().toString().equals(activity.getString(R.string.net_switching_active)), 30);
        assertEquals(Arrays.asList("HOME", "FLASHAIR_CAM"), joined);

        // The check for new photos that follows fetches one taken meanwhile; then the phone goes
        // back to the network, and the photo is sent.
        File added = photo("b.jpg");
        waitFor(() -> joined.size() == 3 && imported(added) != null && imported(added).isUploaded(), 30);
        assertEquals(Arrays.asList("HOME", "FLASHAIR_CAM", "HOME"), joined);
        assertEquals(1, server.server().state().getAsJsonArray("photos").size());

        // 15 s after it asked for the network, the next round joins the camera again.
        waitFor(() -> joined.size() == 4, 30);
        assertEquals("FLASHAIR_CAM", joined.get(3));
    }

    @Test
    public void switchingOffOnTheCameraNetworkReturnsToTheNetworkAndEndsTheRounds() throws Exception {
        UserPreferences prefs = UserPreferences.sharedPrefs();
        prefs.setFlashAirSSID("FLASHAIR_CAM");
        prefs.setFlashAirPassword("12345678");
        prefs.setFlashAirNetworkSSID("HOME");
        prefs.setFlashAirAppName(card.host());
        controller = Robolectric.buildActivity(FlashAirActivity.class).setup();
        FlashAirActivity activity = controller.get();
        SwitchCompat switching = activity.findViewById(R.id.flashAir_buttonNetworkSwitch);
        switching.setChecked(true);
        TextView directory = activity.findViewById(R.id.flashAir_textDirectory);
        waitFor(() -> directory.getText().toString().equals(activity.getString(R.string.net_switching_active)), 30);
        assertEquals(Arrays.asList("HOME", "FLASHAIR_CAM"), joined);

        // Off: the screen is reset and the phone goes back to the network. A round still running
        // would show its next step within a 2 s tick.
        switching.setChecked(false);
        View userInfo = activity.findViewById(R.id.flashAir_textUserInfo);
        assertFalse(poll(() -> userInfo.getVisibility() == View.VISIBLE, 8));
        assertEquals(Arrays.asList("HOME", "FLASHAIR_CAM", "HOME"), joined);
        assertTrue(activity.findViewById(R.id.flashAir_buttonConnect).isEnabled());
    }
}
