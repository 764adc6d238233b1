package galdeto.asign.client.wifiCamera;

import android.net.wifi.ScanResult;

import java.util.List;

/*
 * The Responder is the controller/activity/whoever will own and refer to the manager and
 * will need to be notified of certain events from that manager, i.e. new files downloaded.
 */
public interface CameraManagerResponder {
    /*
     * A scan initiated by the camera manager has completed.
     */
    void wifiScanComplete(List<ScanResult> scanResults);

    /*
     * The camera manager is in the process of a connection to the camera.
     */
    void willConnectToCamera();

    /*
     * The camera manager is connected to the camera
     */
    void didConnectToCamera();

    /*
     * The camera manager was working with the camera, but it became disconnected
     */
    void didDisconnectFromCamera();

    /*
     * When network automation is ongoing, pass in a suitable message from the camera manager to the
     * responder UI.
     */
    void receiveUserInfoFromCameraManager(String newMessage);


    /*
     * A completed download (whether new or selected download)
     */
    void cameraManagerMonitorWillDownload(String remoteName);
    /**
     * Delivers the downloaded bytes together with the remote name they came from.
     */
    void cameraManagerMonitorFinishedDownload(String remoteName, byte[] binData);

    /*
     * Reset the UI to what you expect when the camera connection/monitoring/netswitching is stopped.
     */
    void resetUIForDisconnection();
    
    /**
     * APCameraManager reports Network for failed joins and unrecognised check results. Timeout and
     * Credentials come only from the connection check after a successful join.
     */
    enum WifiCameraConnectionFailureReason {
    	Timeout,
    	Network,
    	Credentials
    }
    
    void failedConnectToCamera(WifiCameraConnectionFailureReason failureReason);
    
    void refreshUIForCameraUpdate();
}
