/*
 * Runs the screen for browsing a FlashAir camera card and pulling its photos into the current
 * observation set, in one of two modes. Two camera managers are built once in onCreate, one for AP
 * mode and one for STA mode, and currentModeManager points at whichever setMode last opened; that
 * choice is saved to preferences and restored on the next launch. The managers report back through
 * the CameraManagerResponder callbacks, which drive the connect, monitor and network-switch
 * controls, the status LED and the directory list, mostly by posting to the UI thread. After a
 * connection, listDirectory asks the manager for a listing of directoryName, and onItemClick moves
 * through directories or downloads a tapped file. Photos found by monitoring or picked by hand go
 * through addPictureToObservationSet with the auto-send switch's state.
 */
package galdeto.asign.client.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.ScanResult;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import galdeto.asign.client.R;
import galdeto.asign.client.UserPreferences;
import galdeto.asign.client.customView.DownloadingThumbView;
import galdeto.asign.client.dialog.GlobalToaster;
import galdeto.asign.client.jobdispatcher.AsignJobDispatcher;
import galdeto.asign.client.skin.AsignSkinManager;
import galdeto.asign.client.util.DirListing;
import galdeto.asign.client.wifiCamera.APCameraManager;
import galdeto.asign.client.wifiCamera.CameraManagerResponder;
import galdeto.asign.client.wifiCamera.ExternalCameraAPSetupDialog;
import galdeto.asign.client.wifiCamera.ExternalCameraModeManager;
import galdeto.asign.client.wifiCamera.ExternalCameraPhotoListAdapter;
import galdeto.asign.client.wifiCamera.STACameraManager;
import galdeto.asign.client.wifiCamera.api.FlashAirCameraAPI;
import galdeto.asign.client.wifiCamera.flashair.FlashAirStationSetupDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the responder for both camera managers, as the listener for the AP setup dialog and as
 * the click handler for list rows.
 */
public class FlashAirActivity
        extends ExternalWiFiCameraActivity
        implements CameraManagerResponder,
        ExternalCameraAPSetupDialog.Listener,
        AdapterView.OnItemClickListener {

    /**
     * Read when each picture is added, so flipping it affects the next download only, not pictures
     * already added.
     */
    private SwitchCompat autoSendButton; // ** For uploading automatically / manually

    /**
     * Only setLedLightColour changes this image: it is red at start and after a disconnection, and
     * green once a station-mode connection succeeds.
     */
    private ImageView stationLedLightImage;

    /**
     * Shown whenever no listing is attached, meaning at start, after a disconnection or while
     * network switching, and hidden when a listing is displayed.
     */
    private ImageView flashAirLogoImage; // ** For removing and displaying FA Logo

    private TextView stationStatusText;

    private ListView listView; // ** For listing files

    /**
     * resetUIForDisconnection hides it, and user-info callbacks and directory listing show it
     * again.
     */
    private TextView userInfoText; // ** User info label, displaying non-permanent but relevant updates

    /**
     * Enabled at start and after a disconnection, and disabled while a connection is in progress
     * and once it has succeeded.
     */
    private Button connectButton; // ** Triggers a connection attempt

    /**
     * Enabled only after a connection succeeds, and kept disabled while the AP manager is doing
     * network switching.
     */
    private SwitchCompat monitorButton;  // ** Watches the camera for new photos

    /**
     * Lives in the toolbar that setMode shows only in AP mode; its listener casts the current
     * manager to APCameraManager.
     */
    private SwitchCompat networkSwitchButton;

    /**
     * Starts a Wi-Fi scan whose results open the AP setup dialog; disabled while network switching
     * is on.
     */
    private Button apSetupButton;

    private TextView apModeFlashSSIDLabel; // ** For providing a summary of FlashAir AP and app name (if needed)

    private TextView apModeAppNameLabel;

    private TextView apModeNetSSIDLabel;

    private TextView directoryText; // ** For displaying the current directory we are browsing at

    private TextView modeTitleLabel; // ** Shows the current mode (AP or STA)

    /**
     * setMode makes exactly one of these two info layouts visible, matching the mode.
     */
    private View apModeInfoLayout;

    private View staModeInfoLayout;

    /**
     * Visible only in AP mode, since network switching exists only there.
     */
    private View networkSwitchToolbarLayout;

    /**
     * Shown while a directory listing is pending and hidden when it arrives or the UI resets.
     */
    private ProgressBar progressSpinner;

    /**
     * Replaced by a new adapter on every successful listing, and null until the first one;
     * setIsScrolling walks its thumbRefs.
     */
    private ExternalCameraPhotoListAdapter listAdapter;

    /**
     * Shown while a scan started by the AP setup button runs, and dismissed by wifiScanComplete.
     */
    private ProgressDialog scanningForNetworksProgressDialog;

    /**
     * Created by willConnectToCamera and closed by didConnectToCamera or failedConnectToCamera,
     * which null the field afterwards.
     */
    private ProgressDialog flashConnectionProgressDialog;

    /**
     * True only from a scan successfully requested by scanForNetworksAndShowDialog until the next
     * wifiScanComplete or a cancel of the progress dialog. The connect button's own scan leaves it
     * unchanged, so its results open no dialog unless a setup scan is already pending.
     */
    private boolean scanningForSetupDialog = false;

    /**
     * Read by the list adapter through its delegate to decide whether thumbnails may load.
     */
    private boolean isScrolling;

    /**
     * Path being browsed, with no trailing slash; the root is "DCIM", and resetUIForDisconnection
     * sets it back to that.
     */
    String directoryName = "DCIM";

    /**
     * Set when a listing is requested and cleared when it arrives; onItemClick ignores taps in
     * between.
     */
    private boolean isListingDirectory = false;

    /**
     * Each manager owns its own FlashAirCameraAPI instance, and both exist for the whole life of
     * the screen.
     */
    APCameraManager apModeManager;

    STACameraManager staModeManager;

    /**
     * Always one of the two managers above once setMode has run in onCreate.
     */
    ExternalCameraModeManager currentModeManager;

    /**
     * Stored under "FlashAir.LastMode" as 0 for AP and 1 for STA.
     */
    private enum Mode { AP, STA }

    /**
     * Reads through the current manager, so the answer changes when the mode is toggled.
     */
    public String getFlashAirHostName() {
        return currentModeManager.getAPI().getHostName();
    }

    /**
     * Lookups of views, manager creation and listener wiring all come before setMode, because
     * setMode and the callbacks it triggers touch those views and managers.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        usesSmartLocation = true;

        // The layout and each view id come from AsignSkinManager keys, so the active skin decides
        // which resources are used; the lookups only work after setContentView.
        setContentView(
                AsignSkinManager.getValue(AsignSkinManager.Key.LayoutFlashAir));

        autoSendButton = (SwitchCompat) findViewById(
                AsignSkinManager.getValue(AsignSkinManager.Key.ViewFlashAirButtonAutoSend));

        stationLedLightImage = (ImageView) findViewById(
                AsignSkinManager.getValue(AsignSkinManager.Key.ViewFlashAirImageStationLED));

        flashAirLogoImage = (ImageView) findViewById(
                AsignSkinManager.getValue(AsignSkinManager.Key.ViewFlashAirImageLogo));

        stationStatusText = (TextView) findViewById(
                AsignSkinManager.getValue(AsignSkinManager.Key.ViewFlashAirTextStationStatus));

        listView = (ListView) findViewById(
                AsignSkinManager.getValue(AsignSkinManager.Key.ViewFlashAirListPhotos));

        userInfoText = (TextView) findViewById(
                AsignSkinManager.getValue(AsignSkinManager.Key.ViewFlashAirTextUserInfo));

        connectButton = (Button) findViewById(
                AsignSkinManager.getValue(AsignSkinManager.Key.ViewFlashAirButtonConnect));

        monitorButton = (SwitchCompat) findViewById(
                AsignSkinManager.getValue(AsignSkinManager.Key.ViewFlashAirButtonMonitor));

        networkSwitchButton = (SwitchCompat) findViewById(
                AsignSkinManager.getValue(AsignSkinManager.Key.ViewFlashAirButtonNetworkSwitch));

        apSetupButton = (Button) findViewById(
                AsignSkinManager.getValue(AsignSkinManager.Key.ViewFlashAirButtonAPSetup));

        apModeFlashSSIDLabel = (TextView) findViewById(
                AsignSkinManager.getValue(AsignSkinManager.Key.ViewFlashAirTextAPFlashSSID));

        apModeAppNameLabel = (TextView) findViewById(
                AsignSkinManager.getValue(AsignSkinManager.Key.ViewFlashAirTextAPAppName));

        apModeNetSSIDLabel = (TextView) findViewById(
                AsignSkinManager.getValue(AsignSkinManager.Key.ViewFlashAirTextAPNetSSID));

        directoryText = (TextView) findViewById(
                AsignSkinManager.getValue(AsignSkinManager.Key.ViewFlashAirTextDirectory));

        modeTitleLabel = (TextView) findViewById(
                AsignSkinManager.getValue(AsignSkinManager.Key.ViewFlashAirTextMode));

        apModeInfoLayout = findViewById(
                AsignSkinManager.getValue(AsignSkinManager.Key.ViewFlashAirLayoutAP));

        staModeInfoLayout = findViewById(
                AsignSkinManager.getValue(AsignSkinManager.Key.ViewFlashAirLayoutSTA));

        networkSwitchToolbarLayout = findViewById(
                AsignSkinManager.getValue(AsignSkinManager.Key.ViewFlashAirLayoutNetSwitchToolbar));

        progressSpinner = (ProgressBar) findViewById(
                AsignSkinManager.getValue(AsignSkinManager.Key.ViewFlashAirProgressSpinner));

        // Both managers are built up front, but neither is opened until setMode picks one.
        apModeManager = new APCameraManager(this, this, new FlashAirCameraAPI());
        staModeManager = new STACameraManager(this, this, new FlashAirCameraAPI());

        // Starting state: no spinner, red LED and a welcome line naming the service, taken from
        // the AP manager's API.
        setSpinnerVisible(false);
        setLedLightColour(LedColour.Red);
        userInfoText.setText(String.format(getString(R.string.external_camera_welcome_message_format), apModeManager.getAPI().getServiceName()));

        // The scroll listener gates thumbnail downloads so that rows flying past during a fling do
        // not each start a download.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Thumbnails may download once scrolling has stopped or the list end is reached
                int topRow = view.getFirstVisiblePosition();
                int rowCount = view.getChildCount();

                // Downloads are allowed when scrolling is idle or the visible rows reach past the
                // adapter's count. For example, with the first visible row at 10, 5 rows shown and
                // 14 items, 10 + 5 = 15 > 14, so downloads are allowed even mid-scroll.
                boolean shouldDownload =
                        scrollState == SCROLL_STATE_IDLE
                        || topRow + rowCount > listAdapter.getCount();

                setIsScrolling(!shouldDownload);
            }

            @Override
            public void onScroll(
                    AbsListView view,
                    int firstVisibleItem,
                    int visibleItemCount,
                    int totalItemCount) { }
        });

        // In station mode the camera's address must first be found, so a setup dialog runs and
        // connects once it reports a host. In AP mode the phone joins the camera's own Wi-Fi
        // directly.
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (currentModeManager == staModeManager) {

                    FlashAirStationSetupDialog ssd =
                            FlashAirStationSetupDialog.newInstance(new FlashAirStationSetupDialog.Listener() {

                                @Override
                                public void scanComplete(String hostName) {
                                    // The host is set before connecting so the connection attempt
                                    // targets the address the dialog found.
                                    currentModeManager.setHostName(hostName);
                                    currentModeManager.connectToCameraAsync();
                                }
                            });

                    ssd.show(getFragmentManager(), "#FlashAir Station Setup");

                } else {
                    // Make sure WiFi is on
                    currentModeManager.getWifiManager().ensureWifiEnabled();

                    if (!currentModeManager.getWifiManager().isDeviceWifiEnabled()) {
                        GlobalToaster.makeToast(getString(R.string.enable_wifi_to_continue));
                    } else {
                        currentModeManager.connectToCameraAsync();

                        // This scan does not set scanningForSetupDialog, so its results do not
                        // open the setup dialog by themselves.
                        currentModeManager.getWifiManager().requestWifiScan();
                    }
                }
            }
        });

        // Unchecked before its listener is attached, so this initial state does not call
        // stopMonitoring.
        monitorButton.setChecked(false);
        monitorButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {

                    currentModeManager.startMonitoring(true);

                    GlobalToaster.makeToast(getString(R.string.camera_monitoring_on_toast));
                } else {
                    currentModeManager.stopMonitoring();
                }
            }
        });

        // Turning network switching on hides the photo list and shows the logo, since the list is
        // not attached while switching.
        networkSwitchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                APCameraManager cm = (APCameraManager) currentModeManager;

                // Without a completed AP setup, the switch is flipped back off with a long centred
                // warning, and nothing else changes.
                if (!cm.isReadyForNetSwitching()) {
                    GlobalToaster.makeToast(
                            getString(R.string.flashair_ap_need_setup_warning),
                            null,
                            Gravity.CENTER,
                            Toast.LENGTH_LONG);

                    networkSwitchButton.setChecked(false);

                    return;
                }

                listView.setVisibility(isChecked ? View.INVISIBLE : View.VISIBLE);
                flashAirLogoImage.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
                apSetupButton.setEnabled(!isChecked);

                // Starting switching also unchecks monitoring, whose listener then stops it, and
                // locks both the monitor and connect buttons. Turning it off only calls
                // stopNetSwitching and re-enables neither of them here.
                if (isChecked) {
                    cm.startNetSwitching();
                    monitorButton.setChecked(false);
                    monitorButton.setEnabled(false);

                    connectButton.setEnabled(false);
                } else {
                    cm.stopNetSwitching();
                }
            }
        });

        // Needs Wi-Fi on to scan; the dialog itself opens later from wifiScanComplete.
        apSetupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentModeManager.getWifiManager().ensureWifiEnabled();

                if (!currentModeManager.getWifiManager().isDeviceWifiEnabled()) {
                    GlobalToaster.makeToast(getString(R.string.enable_wifi_to_continue));
                } else {
                    scanForNetworksAndShowDialog();
                }
            }
        });

        // Restore and open last mode
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // A stored 0 means AP and any other value means STA, so the default of 1 opens station
        // mode on first launch.
        Mode type = prefs.getInt("FlashAir.LastMode", 1) == 0 ? Mode.AP: Mode.STA;

        // setMode also posts resetUIForDisconnection, which sets these two buttons the same way on
        // the UI thread.
        setMode(type);
        connectButton.setEnabled(true);
        monitorButton.setEnabled(false);

        // Must follow setMode, since currentModeManager is null before it. The network that is
        // active now is recorded through the chosen manager's Wi-Fi manager.
        currentModeManager.getWifiManager().rememberCurrentNetworkAsOrigin();

        Log.d(TAG, "Original Network ID: "
                + currentModeManager.getWifiManager().originNetworkID);

        // Each time this screen is created it starts a fresh observation set; onBackPressed
        // removes it again if no picture was added.
        getObservationSetRepository().createNewObservationSet("FlashAir ", true, true);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        getObservationSetRepository().deleteCurrentSetIfEmpty();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Both managers are destroyed, not only the current one, since each was created in
        // onCreate. This runs however the screen ends, a rotation included.
        staModeManager.destroy();
        apModeManager.destroy();
    }

    @Override
    protected void onPause() {
        // In station mode, leaving the screen calls resumePinging on the station manager, and
        // onResume calls pausePinging.
        super.onPause();

        if (currentModeManager == staModeManager) {
            staModeManager.resumePinging();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Settings are re-read on every resume, so AP values edited elsewhere appear in the labels
        // and the AP manager.
        refreshAPSettings();

        if (currentModeManager == staModeManager) {
            staModeManager.pausePinging();
        }
    }

    /**
     * Exposed for the adapter delegate built in listDirectory.
     */
    public boolean isScrolling() {
        return isScrolling;
    }

    /**
     * Thumbnails are told only when the flag actually changes, and each gets the opposite value:
     * scrolling means no downloads. References whose view has been collected are skipped.
     */
    private void setIsScrolling(boolean yes) {
        if (isScrolling != yes) {
            // Tell the visible thumbnails whether they may download
            for (WeakReference<DownloadingThumbView> ref : listAdapter.thumbRefs) {
                if (ref.get() != null) ref.get().setCanDownload(!yes);
            }
        }

        isScrolling = yes;
    }

    enum LedColour { Red, Yellow, Green }

    /**
     * Yellow and Green pick their own drawables, and any other value falls through to red.
     */
    private void setLedLightColour(LedColour colour) {

        int imageId = (colour == LedColour.Yellow) ? R.drawable.led_yellow_20
                : (colour == LedColour.Green) ? R.drawable.led_green_20
                : R.drawable.led_red_20;

        stationLedLightImage.setImageDrawable(getResources().getDrawable(imageId));
    }

    /**
     * Opens the chosen manager but does not close the other one; the mode toggle in
     * onOptionsItemSelected closes it first. The mode is then saved and the UI reset to its
     * disconnected state.
     */
    private void setMode(Mode mode) {

        currentModeManager = mode == Mode.AP ? apModeManager : staModeManager;
        currentModeManager.open();

        // Update UI for new mode
        apModeInfoLayout.setVisibility(mode == Mode.AP ? View.VISIBLE : View.GONE);
        staModeInfoLayout.setVisibility(mode == Mode.STA ? View.VISIBLE : View.GONE);
        networkSwitchToolbarLayout.setVisibility(mode == Mode.AP ? View.VISIBLE : View.GONE);
        modeTitleLabel.setText(mode == Mode.AP ? "Access Point Mode" : "Station Mode");

        // The switch toolbar is hidden in station mode, so switching is turned off and the list,
        // which switching may have hidden, is made visible again.
        if (mode == Mode.STA) {
            networkSwitchButton.setChecked(false);
            listView.setVisibility(View.VISIBLE);
        }

        // Save last mode
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // apply() writes in the background, so the saved mode may reach storage slightly after
        // this returns.
        prefs.edit().putInt("FlashAir.LastMode", mode == Mode.AP ? 0 : 1).apply();

        resetUIForDisconnection();
    }

    /**
     * Posts to the UI thread, so callbacks from any thread can call it; it does nothing if the
     * skin's layout has no spinner.
     */
    private void setSpinnerVisible(final boolean visible) {
        if (progressSpinner != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressSpinner.setVisibility(visible ?
                            View.VISIBLE : View.INVISIBLE);
                }
            });
        }
    }

    /**
     * Always loads the AP manager, whatever the current mode, from four user preferences; the
     * saved app name becomes its host name.
     */
    private void refreshAPSettings() {
        UserPreferences pref = getUserPreferences();
        apModeManager.setCameraSSID(pref.getFlashAirSSID());
        apModeManager.setCameraWifiPassword(pref.getFlashAirPassword());
        apModeManager.setNetworkSSID(pref.getFlashAirNetworkSSID());

        apModeManager.setHostName(pref.getFlashAirAppName());

        String netSSID = pref.getFlashAirNetworkSSID();
        // Only the label text changes here; the AP manager already got the raw saved value above.
        // An empty or missing value shows a string resource, and a value equal to the long literal
        // is replaced by the SSID of the network currently joined.
        if (netSSID == null || netSSID.length() == 0) {
            netSSID = getString(R.string.flashair_select_3g);
        } else if (netSSID.compareTo("UNINITIALISED_109984312483291209384786481736412-03947478934';;'[]}{419278842232903785492836458923475987237405827394856723984658923475982346759823649562398456") == 0) {
            netSSID = currentModeManager.getWifiManager().getCurrentNetworkSSID();
        }


        apModeFlashSSIDLabel.setText("FlashAIR SSID: " + pref.getFlashAirSSID());
        apModeAppNameLabel.setText("FlashAir App Name: " + pref.getFlashAirAppName());
        apModeNetSSIDLabel.setText(getString(R.string.network) + " SSID: " + netSSID);
    }

    /**
     * Long, centred toast naming the current manager's service.
     */
    public void showConnectionAlert() {
        GlobalToaster.makeToast(String.format(getString(R.string.camera_connection_fail_alert_format),
                currentModeManager.getAPI().getServiceName()), null, Gravity.CENTER, Toast.LENGTH_LONG);
    }

    /**
     * Any earlier scan dialog is cancelled before a new one replaces it. Cancelling by back clears
     * scanningForSetupDialog, so results arriving later are ignored.
     */
    private void scanForNetworksAndShowDialog() {

        if (scanningForNetworksProgressDialog != null) {
            scanningForNetworksProgressDialog.cancel();
        }

        scanningForNetworksProgressDialog = new ProgressDialog(this);
        scanningForNetworksProgressDialog.setMessage(getString(R.string.scanning_for_networks_message));
        scanningForNetworksProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        scanningForNetworksProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Log.d(TAG, "User pressed back during server scan, cancelled");
                scanningForSetupDialog = false;
            }
        });

        // requestWifiScan reports whether a scan began; only then is the progress dialog shown,
        // and otherwise a failure toast appears and the flag stays false.
        scanningForSetupDialog = currentModeManager.getWifiManager().requestWifiScan();
        Log.i(TAG, "Scanning now = " + scanningForSetupDialog);

        if (scanningForSetupDialog) {
            scanningForNetworksProgressDialog.show();
        } else {
            GlobalToaster.makeToast(getString(R.string.wifi_scan_failed_message));
        }
    }

    @Override
    public void cameraManagerMonitorWillDownload(String filename) {
    }

    /**
     * An upload job starts only when the picture was added, with true passed in AP mode and false
     * in station mode.
     */
    @Override
    public void cameraManagerMonitorFinishedDownload(String filename, byte[] bytes) {
        if (addPictureToObservationSet(
                bytes,
                currentModeManager.getAPI().getServiceName(),
                autoSendButton.isChecked())) {

            if (currentModeManager == apModeManager) {
                AsignJobDispatcher.getInstance().startEntityUploadJob(FlashAirActivity.this, true, null);
            } else {
                AsignJobDispatcher.getInstance().startEntityUploadJob(FlashAirActivity.this, false, null);
            }
        }
    }

    /**
     * Restores the state the screen has with no connection. Unchecking a switch that was on runs
     * its listener, so monitoring stops, and network switching, if it was on, goes through its
     * listener too.
     */
    @Override
    public void resetUIForDisconnection() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                directoryText.setText(getString(R.string.flashair_waiting_for_flashair));
                networkSwitchButton.setChecked(false);
                monitorButton.setChecked(false);
                monitorButton.setEnabled(false);
                connectButton.setEnabled(true);
                listView.setAdapter(null);
                flashAirLogoImage.setVisibility(View.VISIBLE);

                setLedLightColour(LedColour.Red);

                setSpinnerVisible(false);

                userInfoText.setVisibility(View.GONE);

                // Browsing starts again at the root on the next connection.
                directoryName = "DCIM";
            }
        });
    }

    /**
     * Called when the camera reports a change; only the current directory is listed again.
     */
    @Override
    public void refreshUIForCameraUpdate() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only update directory listing, all else stays the same
                listDirectory();
            }
        });
    }

    /**
     * The text is final so the posted runnable can show it later.
     */
    @Override
    public void receiveUserInfoFromCameraManager(final String s) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                userInfoText.setVisibility(View.VISIBLE);
                userInfoText.setText(s);
            }
        });
    }

    /**
     * Unlike the other connection callbacks, this touches views directly without runOnUiThread, so
     * it relies on being called on the UI thread.
     */
    @Override
    public void willConnectToCamera() {
        connectButton.setEnabled(false);

        if (flashConnectionProgressDialog != null) {
            flashConnectionProgressDialog.cancel();
        }

        flashConnectionProgressDialog = new ProgressDialog(this);

        String message = String.format(
                getString(R.string.connecting_to_format), currentModeManager.getAPI().getServiceName());

        flashConnectionProgressDialog.setMessage(message);
        flashConnectionProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Back during the attempt re-enables connecting and asks the Wi-Fi manager to drop any
        // join still running; the camera may still end up connected.
        flashConnectionProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Log.d(TAG, "User pressed back during FlashAir connection, cancelled (altho may still connect over WiFi)");

                connectButton.setEnabled(true);

                currentModeManager.getWifiManager().cancelConnectionIfInProgress();
            }
        });

        flashConnectionProgressDialog.show();
    }

    /**
     * Closes the progress dialog with dismiss rather than cancel, so its cancel listener, which
     * re-enables connect and aborts the Wi-Fi join, does not run.
     */
    @Override
    public void didConnectToCamera() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (flashConnectionProgressDialog != null) {
                    flashConnectionProgressDialog.dismiss();
                    flashConnectionProgressDialog = null;
                }

                // Only station mode turns the LED green and shows the host it reached; AP mode
                // leaves the LED as it was.
                if (currentModeManager == staModeManager) {

                    setLedLightColour(LedColour.Green);
                    stationStatusText.setText("FlashAir IP: " + staModeManager.getHostName());
                }

                connectButton.setEnabled(false);
                // Monitoring becomes available, except in AP mode while network switching, where
                // it stays locked as the switch listener set it.
                monitorButton.setEnabled(true);

                if (currentModeManager == apModeManager
                        && apModeManager.isDoingNetworkSwitching()) {
                    monitorButton.setEnabled(false);
                }

                // List the dir contents
                listDirectory();
            }
        });
    }

    /**
     * A failed attempt leaves the LED and list untouched; it only closes the dialog and shows the
     * alert.
     */
    @Override
    public void failedConnectToCamera(WifiCameraConnectionFailureReason reason) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (flashConnectionProgressDialog != null) {
                    flashConnectionProgressDialog.cancel();
                    flashConnectionProgressDialog = null;
                }

                showConnectionAlert();

                // Connecting is offered again unless the AP manager is doing network switching.
                if (currentModeManager != apModeManager 
                    || !apModeManager.isDoingNetworkSwitching()) {
                    // ** Re-enable the connect button unless network switching is ongoing
                    connectButton.setEnabled(true);
                }
            }
        });
    }

    /**
     * Runs without posting to the UI thread itself, while resetUIForDisconnection posts its own
     * changes. The message is both set on the label and shown as a toast.
     */
    @Override
    public void didDisconnectFromCamera() {

        String message = String.format(getString(R.string.lost_connection_to_format),
                currentModeManager.getAPI().getServiceName());

        userInfoText.setVisibility(View.VISIBLE);
        userInfoText.setText(message);

        Log.i(TAG, "Heard connection loss!");

        resetUIForDisconnection();

        GlobalToaster.makeToast(message);
    }

    @Override
    public void wifiScanComplete(List<ScanResult> scanResults) {

        // Results are used only for a scan that scanForNetworksAndShowDialog started and the user
        // has not cancelled.
        if (scanningForSetupDialog) {

            Log.w(TAG, "// scanComplete");
            // we have the right responder/listener
            if (scanningForNetworksProgressDialog != null) {
                scanningForNetworksProgressDialog.dismiss();
                scanningForNetworksProgressDialog = null;
            }

            // The registry stores each dialog setting in its own user preference and reads it back
            // from there. Settings outside these four are ignored when saving and give null when
            // read.
            ExternalCameraAPSetupDialog.Registry registry = new ExternalCameraAPSetupDialog.Registry() {

                @Override
                public void saveSetting(ExternalCameraAPSetupDialog.Setting setting, String value) {
                    switch (setting) {
                        case CameraPassword:
                            getUserPreferences().setFlashAirPassword(value);
                            break;

                        case CameraSSID:
                            getUserPreferences().setFlashAirSSID(value);
                            break;

                        case NetworkSSID:
                            getUserPreferences().setFlashAirNetworkSSID(value);
                            break;

                        case FlashAppName:
                            getUserPreferences().setFlashAirAppName(value);
                            break;
                        default:
                            break;
                    }
                }

                @Override
                public String getSetting(ExternalCameraAPSetupDialog.Setting setting) {
                    switch (setting) {
                        case CameraPassword:
                            return getUserPreferences().getFlashAirPassword();
                        case CameraSSID:
                            return getUserPreferences().getFlashAirSSID();
                        case NetworkSSID:
                            return getUserPreferences().getFlashAirNetworkSSID();
                        case FlashAppName:
                            return getUserPreferences().getFlashAirAppName();
                        default:
                            return null;
                    }
                }
            };

            // The dialog gets the scan results, is told the service needs an app name, and reports
            // back to onReturnFromDialog.
            ExternalCameraAPSetupDialog ssd = ExternalCameraAPSetupDialog.newInstance(scanResults, registry);

            ssd.setServiceName(currentModeManager.getAPI().getServiceName());
            ssd.setRequiresAppName(true);
            ssd.listener = this;

            ssd.show(getFragmentManager(), "#FlashAir NetSwitch Setup");

            // Cleared so later scans, such as the connect button's, do not reopen the dialog.
            scanningForSetupDialog = false;
        }
    }

    @Override
    public void onReturnFromDialog() {
        // Labels and the AP manager are reloaded from the preferences the dialog's registry just
        // wrote.
        refreshAPSettings();
    }

    /**
     * Lists directoryName through the current manager. The listing callback clears the busy flag
     * and spinner, then builds a new adapter but only attaches it when the AP manager is not
     * network switching.
     */
    private void listDirectory() {

        isListingDirectory = true;

        Log.d(TAG, "Listing directory " + directoryName);

        setSpinnerVisible(true);

        userInfoText.setVisibility(View.VISIBLE);
        userInfoText.setText(getString(R.string.waiting_for_directory_listing));

        currentModeManager.requestListingForDirectory(directoryName,
                new ExternalCameraModeManager.DirectoryListingListener() {
            @Override
            public void receivedListing(DirListing listing) {

                setSpinnerVisible(false);
                isListingDirectory = false;

                // No listing gives a centred error naming the AP manager's host name, which
                // refreshAPSettings sets from the saved app name; the old list stays as it was.
                if (listing == null) {
                    GlobalToaster.makeErrorToast(String.format(
                            getString(R.string.flashair_listing_failed_appname_error_format),
                            apModeManager.getAPI().getHostName()),
                            Gravity.CENTER);
                } else {

                    if (!apModeManager.isDoingNetworkSwitching()) {
                        directoryText.setText(directoryName + "/");
                    } else {
                        directoryText.setText(getString(R.string.net_switching_active));
                    }

                    // The entries are copied into a new list before the adapter takes them.
                    ArrayList<String> list = new ArrayList<>(listing.dirsAndFiles());

                    // The delegate lets each thumbnail check the scroll state and fetch its image
                    // through the current manager's API.
                    listAdapter = new ExternalCameraPhotoListAdapter(
                            FlashAirActivity.this, list,
                            new ExternalCameraPhotoListAdapter.PhotoListAdapterDelegate() {
                        @Override
                        public boolean isScrolling() {
                            return FlashAirActivity.this.isScrolling();
                        }

                        @Override
                        public Bitmap getThumbnail(String fileName) {
                            return currentModeManager.getAPI().downloadThumbnail(fileName);
                        }
                    });

                    // Every directory except the root gets a back row; for example "DCIM/101" gets
                    // one and "DCIM" does not.
                    listAdapter.needsBackButton = directoryName.compareTo("DCIM") != 0;

                    // While switching, the list stays detached and the logo stays visible; only
                    // the directory label shows that switching is active.
                    if (!apModeManager.isDoingNetworkSwitching()) {
                        ColorDrawable dividerCD =
                                new ColorDrawable(Color.rgb(17, 19, 58));
                        listView.setDivider(dividerCD);
                        listView.setDividerHeight(1);
                        listView.setAdapter(listAdapter);
                        flashAirLogoImage.setVisibility(View.INVISIBLE);
                        listView.setOnItemClickListener(FlashAirActivity.this);

                        userInfoText.setVisibility(View.VISIBLE); // Allay any possible hiding that happens in AP-NS mode
                        userInfoText.setText(getString(R.string.retrieved_directory_listing));
                    }
                }
            }
        });
    }

    /**
     * Rows are handled in order: back row, subdirectory, then file, and files need the manager's
     * permission to download.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, final int pos, long id) {

        if (isListingDirectory) {
            GlobalToaster.makeToast(getString(R.string.directory_listing_in_process_warning));
            return;
        }

        final String filePath = adapterView.getItemAtPosition(pos).toString();

        // The last path segment is removed: "DCIM/101" becomes "DCIM". With no slash left, the
        // name is kept and the same directory is listed again.
        if (filePath.compareTo("BACK") == 0) {
            int backIndex = directoryName.lastIndexOf("/");

            if (backIndex > -1) directoryName = directoryName.substring(0, backIndex);

            listDirectory();

        } else if (filePath.endsWith("/")) {
            // Subdirectory clicked: list its contents
            directoryName = filePath.substring(0, filePath.length() - 1);
            listDirectory();

        } else if (!currentModeManager.userMayDownloadFiles()) {

            // Shown when the current manager does not allow picking files by hand.
            GlobalToaster.makeToast(getString(R.string.camera_manual_save_warning),
                                                null, Gravity.CENTER, Toast.LENGTH_LONG);
        } else {
            // Single file clicked: ask to download it into the observation set

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(String.format(
                    getString(R.string.download_photo_question_format), filePath))
                    .setCancelable(false)
                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    })
                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The auto-send state is read when Yes is tapped and passed in as the
                            // task's argument, so flipping the switch during the download does not
                            // change it.
                            new AsyncTask<Boolean, Void, Void>() {
                                @Override
                                protected void onPreExecute() {
                                    super.onPreExecute();
                                    GlobalToaster.makeToast(
                                            String.format(getString(R.string.camera_copying_file_format),
                                                    currentModeManager.getAPI().getServiceName()),
                                            null, Gravity.CENTER, Toast.LENGTH_SHORT);
                                }

                                @Override
                                protected Void doInBackground(Boolean... voids) {
                                    // downloadFile runs on the background thread, and the result
                                    // of addPictureToObservationSet is not used here.
                                    addPictureToObservationSet(
                                            currentModeManager.downloadFile(filePath),
                                            currentModeManager.getAPI().getServiceName(),
                                            voids[0]
                                        );

                                    return null;
                                }
                            }.execute(autoSendButton.isChecked());
                        }
                    });
            AlertDialog photoOptionAlert = builder.create();
            photoOptionAlert.show();

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu: possibly adds items to the action bar.
        getMenuInflater().inflate(R.menu.flash_air_menu, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Help bubbles pair each message with the view at the same index, and a null view marks a
        // general message. Station mode has five pairs and AP mode seven, so both arrays must stay
        // the same length when either changes.
        if (id == R.id.item_info) {

            if (currentModeManager == staModeManager) {
                String[] messages = new String[]{
                  getString(R.string.flash_air_help0),
                  getString(R.string.flash_air_sta_help1),
                  getString(R.string.flash_air_sta_help2),
                  getString(R.string.flash_air_help_browser),
                  getString(R.string.flash_air_sta_help3)
                };

                View[] views = new View[] { null, connectButton, monitorButton, null, autoSendButton };

                presentHelpBubbles(messages, views);
            } else {
                String[] messages = new String[]{
                  getString(R.string.flash_air_help0),
                  getString(R.string.flash_air_ap_help1),
                  getString(R.string.flash_air_ap_help2),
                  getString(R.string.flash_air_ap_help3),
                  getString(R.string.flash_air_ap_help4),
                  getString(R.string.flash_air_help_browser),
                  getString(R.string.flash_air_ap_help5),
                };

                View[] views = new View[] { null, apSetupButton, connectButton, networkSwitchButton,
                    monitorButton, null, autoSendButton };

                presentHelpBubbles(messages, views);
            }

            return true;

        } else if (id == R.id.item_mode) {
            // Toggle mode
            currentModeManager.close();

            if (currentModeManager == apModeManager) {
                setMode(Mode.STA);
            } else {
                setMode(Mode.AP);
            }

            return true;
        }

        // Other menu items fall through to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
