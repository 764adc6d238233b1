/*
 * Drives a Wi-Fi camera reached through its own access point: it moves the device's Wi-Fi between
 * the camera network and an origin network, checks through the camera API that the camera answers,
 * and reports each outcome to the responder. Wi-Fi events arrive through the listener callbacks,
 * which match the event SSID against the camera SSID or the origin network. While net switching is
 * enabled, these callbacks also report each step to the NetSwitchingAutomator, and its state
 * changes come back as user messages. A single background thread polls the camera for new files,
 * steered by volatile flags that startMonitoring, stopMonitoring and destroy set.
 */
package galdeto.asign.client.wifiCamera;

import android.app.Activity;
import android.net.wifi.ScanResult;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import galdeto.asign.client.R;
import galdeto.asign.client.dialog.GlobalToaster;
import galdeto.asign.client.jobdispatcher.AsignJobDispatcher;
import galdeto.asign.client.wifi.AsignWifiManager;
import galdeto.asign.client.wifiCamera.api.ExternalCameraAPI;

import java.util.List;

public class APCameraManager extends ExternalCameraModeManager implements NetSwitchingAutomator.Delegate {

    private static final String TAG = "APCameraMgr";

    /**
     * Field initializers, including the automator, run before this body, so the automator already
     * exists when it is started here. pauseMonitoring is set to true before the thread starts, so
     * the monitor loop begins idle until startMonitoring clears the flag.
     */
    public APCameraManager(CameraManagerResponder responder, Activity activity, ExternalCameraAPI api) {
        super(responder, activity, api);
        netSwitchAutomator.start();
        monitorThread = new Thread(monitorChecker);
        pauseMonitoring = true;
        monitorThread.start();
    }

    // public methods

    @Override
    public void open() {
        registerForWifiEvents();
    }

    /**
     * Disables the automator first, so the Wi-Fi callbacks fired while reverting skip its
     * isEnabled checks. It then stops monitoring, goes back to the origin network if this manager
     * changed it, cancels any pending join and stops listening for Wi-Fi events.
     */
    @Override
    public void close() {
        netSwitchAutomator.setEnabled(false, true);
        stopMonitoring();
        shutdownAndRevertToOriginalWifi();
        wifiBoss.cancelConnectionIfInProgress();
        unregisterFromWifiEvents();
    }

    /**
     * After close has cleared the repeat flag, setting finishMonitoringThread lets the monitor
     * loop exit after its current sleep or pass; close alone leaves the thread idling.
     */
    @Override
    public void destroy() {
        close();
        finishMonitoringThread = true;
        netSwitchAutomator.invalidate();
    }

    /**
     * On the camera SSID, only a Connected API check is reported directly; any other status falls
     * through to the off-network path. That path shows a setup toast when no camera SSID is set,
     * and otherwise asks the Wi-Fi manager to join the camera network, with the result arriving
     * later through the Wi-Fi callbacks.
     */
    @Override
    public void connectToCameraAsync() {
        if (AsignWifiManager.SSIDsEqual(wifiBoss.getCurrentNetworkSSID(), cameraSSID)) {
            // We're already on the camera's network -- just ping its access API to refresh the view.
            new AsyncTask<Void, Void, ExternalCameraAPI.ExternalCameraConnectionStatus>() {
                @Override
                protected ExternalCameraAPI.ExternalCameraConnectionStatus doInBackground(Void... params) {
                    return mAPI.checkConnection();
                }

                @Override
                protected void onPostExecute(ExternalCameraAPI.ExternalCameraConnectionStatus status) {
                    super.onPostExecute(status);
                    switch (status) {
                        case Connected:
                            mResponder.didConnectToCamera();
                            if (netSwitchAutomator.isEnabled())
                                netSwitchAutomator.cameraDidConnect();
                            break;

                        default:
                            if (cameraSSID == null || cameraSSID.length() == 0) {
                                String programName = mAPI.getServiceName();
                                GlobalToaster.makeToast(String.format(mActivity.getString(R.string.format_ap_need_setup_warning), programName),
                                        null, Gravity.CENTER, Toast.LENGTH_LONG);
                            } else {
                                // Setting this flag is what makes shutdownAndRevertToOriginalWifi
                                // move back to the origin network later.
                                hasMessedWithWifiConnection = true;
                                wifiBoss.connectToSSIDWithAsyncEvents(cameraSSID, cameraPassword);
                            }
                            break;
                    }
                }
            }.execute();
        } else {
            if (cameraSSID == null || cameraSSID.length() == 0) {
                String programName = mAPI.getServiceName();
                GlobalToaster.makeToast(String.format(mActivity.getString(R.string.format_ap_need_setup_warning), programName),
                        null, Gravity.CENTER, Toast.LENGTH_LONG);
            } else {
                hasMessedWithWifiConnection = true;
                wifiBoss.connectToSSIDWithAsyncEvents(cameraSSID, cameraPassword);
            }
        }
    }

    /**
     * A null or empty camera SSID means the camera is not set up: connecting then only shows a
     * toast, and isReadyForNetSwitching returns false.
     */
    private String cameraSSID = "";
    private String cameraPassword = null;
    private String networkSSID = "";

    public void setCameraSSID(String ssidToSave) {
        cameraSSID = ssidToSave;
    }

    public void setCameraWifiPassword(String wifiPwd) {
        cameraPassword = wifiPwd;
    }

    /**
     * An empty or null SSID stores -2 as the origin network ID without a lookup. Otherwise the ID
     * of the matching configured network is used, but a lookup result of -1 leaves the previous
     * origin ID in place.
     */
    public void setNetworkSSID(String networkSSID) {
        this.networkSSID = networkSSID;
        if (this.networkSSID == null || this.networkSSID.length() == 0)
            wifiBoss.originNetworkID = -2;
        else {
            int netId = wifiBoss.networkIDForSSIDInConfiguredNetworks(this.networkSSID);
            if (netId != -1) {
                wifiBoss.originNetworkID = netId;
            }
        }
    }

    /**
     * Only flips flags; the monitor thread notices within its 500 ms idle sleep and then runs one
     * pass, or repeated passes when repeat is true.
     */
    @Override
    public void startMonitoring(boolean repeat) {
        Log.d(TAG, "Monitoring started");
        isRepeatMonitoring = repeat;
        pauseMonitoring = false;
    }

    /**
     * Clearing the repeat flag ends the monitor loop after the pass in progress; that pass itself
     * is not interrupted.
     */
    @Override
    public void stopMonitoring() {
        Log.d(TAG, "Monitoring stopped");
        pauseMonitoring = true;
        isRepeatMonitoring = false;
        if (netSwitchAutomator.isEnabled())
            netSwitchAutomator.fileMonitoringFinished();
    }

    @Override
    public boolean isMonitoring() {
        // True while a pass is pending or running (pauseMonitoring false), while repeat mode is
        // on, or when the superclass reports monitoring.
        return super.isMonitoring() || isRepeatMonitoring || !pauseMonitoring;
    }

    /**
     * Volatile because the monitor thread reads these while other threads write them.
     */
    private volatile boolean isRepeatMonitoring = false;     // on a regular auto upload job repeat until no more new docs
    private volatile boolean pauseMonitoring = false;
    private volatile boolean finishMonitoringThread = false;

    // Should only be started once, and started. It will quickly poll if pauseMonitoring is false,
    // and if isRepeatMonitoring is true will continue polling until no new files have been
    // acquired in an entire pass.

    public Runnable monitorChecker = new Runnable() {
        @Override
        public void run() {
            // finishMonitoringThread is only checked between outer iterations, so a repeat run
            // continues until isRepeatMonitoring is cleared. Example: startMonitoring(false) gives
            // exactly one doSingleMonitorCheckSynchronous call, after which the loop re-pauses and
            // returns to 500 ms sleeps.
            while (!finishMonitoringThread) {
                if (pauseMonitoring) {
                    SystemClock.sleep(500);
                } else {
                    do {
                        doSingleMonitorCheckSynchronous();

                        if (netSwitchAutomator.isEnabled())
                            netSwitchAutomator.fileMonitoringFinished();

                        if (isRepeatMonitoring)
                            SystemClock.sleep(monitorCheckInterval);
                        else {
                            pauseMonitoring = true;
                            Log.d(TAG, "Single runthru of monitoring complete for AP");
                        }

                    } while (isRepeatMonitoring);
                }
            }
            Log.d(TAG, "Monitor Checker thread finished for AP Camera Manager");
        }
    };

    /**
     * Built with this manager as its delegate, so its state changes come back through
     * automationStateDidChange.
     */
    private NetSwitchingAutomator netSwitchAutomator = new NetSwitchingAutomator(this);

    private Thread monitorThread;


    // AsignWifiManager.Listener interface methods - should be overriding the responses
    // from wifiBoss. Keep in mind that this will be used for both network and Camera connections.

    @Override
    public void connectionFailed(AsignWifiManager.Failure failureCode, String SSID) {
        Log.w(TAG, "// connectionFailed " + failureCode + " - " + SSID);
        // Failures are told apart by SSID: the camera network fails the camera connection with the
        // Network reason. Any other SSID is only reported to the automator, and only when it is
        // enabled.
        if (AsignWifiManager.SSIDsEqual(SSID, cameraSSID)) {
            if (netSwitchAutomator.isEnabled())
                netSwitchAutomator.cameraDidFailToConnect();
            mResponder.failedConnectToCamera(CameraManagerResponder.WifiCameraConnectionFailureReason.Network);
        } else {
            if (netSwitchAutomator.isEnabled()) {
                //currently we don't give a user friendly message... might want to?
                netSwitchAutomator.networkDidFailToConnect();
            }
        }
    }

    @Override
    public void connectionBegan(String SSID) {
        Log.w(TAG, "// connectionBegan - " + SSID);
        // Only camera connections are announced to the responder; other SSIDs are ignored here.
        if (AsignWifiManager.SSIDsEqual(SSID, cameraSSID)) {
            mResponder.willConnectToCamera();
        }
    }

    /**
     * Joining the Wi-Fi does not prove the camera service answers, so the API is checked off the
     * main thread before success is reported. FailedTimeout maps to Timeout, FailedCredentials to
     * Credentials, and any other non-Connected status to Network.
     */
    @Override
    public void connectionComplete(String SSID) {
        Log.w(TAG, "// connectionComplete - " + SSID);
        // If we just connected to a camera access point, ensure that the API has
        // access to the camera...
        if (AsignWifiManager.SSIDsEqual(SSID, cameraSSID)) {
            new AsyncTask<Void, Void, ExternalCameraAPI.ExternalCameraConnectionStatus>() {
                @Override
                protected ExternalCameraAPI.ExternalCameraConnectionStatus doInBackground(Void... params) {
                    return mAPI.checkConnection();
                }

                @Override
                protected void onPostExecute(ExternalCameraAPI.ExternalCameraConnectionStatus status) {
                    super.onPostExecute(status);
                    switch (status) {
                        case Connected:
                            mResponder.didConnectToCamera();
                            if (netSwitchAutomator.isEnabled()) {
                                netSwitchAutomator.cameraDidConnect();
                            }
                            break;

                        case FailedTimeout:
                            mResponder.failedConnectToCamera(CameraManagerResponder.WifiCameraConnectionFailureReason.Timeout);
                            break;

                        case FailedCredentials:
                            mResponder.failedConnectToCamera(CameraManagerResponder.WifiCameraConnectionFailureReason.Credentials);
                            break;

                        default:
                            mResponder.failedConnectToCamera(CameraManagerResponder.WifiCameraConnectionFailureReason.Network);
                            break;

                    }
                    // Whichever reason was reported, any non-Connected status also tells an
                    // enabled automator that the camera attempt failed.
                    if (status != ExternalCameraAPI.ExternalCameraConnectionStatus.Connected && netSwitchAutomator.isEnabled())
                        netSwitchAutomator.cameraDidFailToConnect();
                }
            }.execute();
        } else if (AsignWifiManager.SSIDsEqual(SSID, wifiBoss.networkSSIDForIDInConfiguredNetworks(wifiBoss.originNetworkID))) {
            // Reached when the SSID matches the configured network for the origin network ID that
            // setNetworkSSID stored.
            if (netSwitchAutomator.isEnabled()) {
                //currently we don't give a user friendly message... might want to?
                netSwitchAutomator.networkDidConnect();
            }
        }
    }

    @Override
    public void disconnectionComplete(String SSID) {
        Log.w(TAG, "// disconnectionComplete " + SSID);
        if (AsignWifiManager.SSIDsEqual(SSID, cameraSSID) && !netSwitchAutomator.isEnabled()) {
            // This captures the actual completion of disconnection from the camera device. This might
            // be captured directly here once the netSwitchAutomator is considered and tested robust.
            // However since the automator would get confused by this event firing while an automation
            // was running it seems best to just check and exclude when it's running.
            mResponder.didDisconnectFromCamera();
        }
        // With a mobile-data origin, this disconnection counts as reaching the network: an enabled
        // automator is told so, and an entity upload job starts without waiting for a Wi-Fi
        // connection event.
        if (wifiBoss.originNetworkIs3G() && netSwitchAutomator.isEnabled()) {
            // We're pseudo-connected to 3G... poke the automator
            netSwitchAutomator.networkDidConnect();
            AsignJobDispatcher.getInstance().startEntityUploadJob(mActivity, false, null);
        }
    }

    @Override
    public void scanComplete(List<ScanResult> scanResults) {
        mResponder.wifiScanComplete(scanResults);
    }

    @Override
    public void connectToMainNetwork() {
        // Marked as changed, like a camera join, so a later shutdown also reverts from here.
        hasMessedWithWifiConnection = true;
        wifiBoss.returnToOriginNetwork();
    }

    /**
     * Camera states put the service name into their format strings, while network states use fixed
     * messages. Any unlisted state still sends the empty string to the responder.
     */
    @Override
    public void automationStateDidChange(NetSwitchingAutomator.State newState) {
        String message = "";
        String programName = mAPI.getServiceName();
        switch (newState) {
            case ShouldConnectToCamera:
                message = String.format(mActivity.getString(R.string.netswitch_format_wait_to_connect), programName);
                break;
            case CameraIsConnecting:
                message = String.format(mActivity.getString(R.string.netswitch_format_camera_connecting), programName);
                break;
            case CameraIsConnected:
                message = String.format(mActivity.getString(R.string.netswitch_format_camera_connected), programName);
                break;
            case CameraMonitoringForNewPhotos:
                message = String.format(mActivity.getString(R.string.netswitch_format_check_photos), programName);
                break;
            case ShouldConnectToNetwork:
                message = mActivity.getString(R.string.netswitch_message_wait_connect_network);
                break;
            case NetworkIsConnecting:
                message = mActivity.getString(R.string.netswitch_message_connecting_network);
                break;
            case NetworkIsWaiting:
                message = mActivity.getString(R.string.netswitch_message_network_waiting);
                break;
            default:
                break;
        }
        mResponder.receiveUserInfoFromCameraManager(message);
    }

    public void startNetSwitching() {
        Log.d(TAG, "start Net Switching");
        netSwitchAutomator.setEnabled(true, true);
        wifiBoss.requestWifiScan();
    }

    public void stopNetSwitching() {
        Log.d(TAG, "stop Net Switching");
        netSwitchAutomator.setEnabled(false, true);
        shutdownAndRevertToOriginalWifi();
    }

    public boolean isReadyForNetSwitching() {
        return !(cameraSSID == null || cameraSSID.length() == 0);
    }

    public boolean isDoingNetworkSwitching() {
        return netSwitchAutomator.isEnabled();
    }

    /**
     * The UI is reset in every case, but the Wi-Fi is only moved back when this manager joined
     * another network itself, so a network the user chose is left alone.
     */
    private void shutdownAndRevertToOriginalWifi() {
        stopMonitoring();
        mResponder.resetUIForDisconnection();
        if (hasMessedWithWifiConnection) {
            wifiBoss.returnToOriginNetwork();
        }
    }

    /**
     * Manual downloads are refused while monitoring is running or queued, or while net switching
     * is on.
     */
    @Override
    public boolean userMayDownloadFiles() {
        return !(isMonitoring() || netSwitchAutomator.isEnabled());
    }

}
