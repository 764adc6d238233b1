/*
 * Wraps an Activity so callers can ask Android for runtime permissions through the support
 * library's compat calls. The single-permission overload first checks whether the permission is
 * already granted and asks only if it is not. The array overloads always issue a request, either
 * with the default code 0 or with a code the caller chooses. The caller's permission-result
 * callback can then match that code against the shared constants.
 */
package galdeto.asign.client.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionsRequestManager
{
    /**
     * Camera-mode set; it is the UAV-mode set below plus RECORD_AUDIO, so the two differ only in
     * audio recording.
     */
    public static final String[] kCameraPermissionsArray = new String[]{Manifest.permission.CAMERA,
                                                                        Manifest.permission.RECORD_AUDIO,
                                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                                                        Manifest.permission.ACCESS_FINE_LOCATION};

    public static final String[] kUAVModePermissionsArray = new String[]{Manifest.permission.CAMERA,
                                                                         Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                                                         Manifest.permission.ACCESS_FINE_LOCATION};

	/**
	 * Request codes that come back in the activity's permission-result callback; inside this class
	 * only kDefaultPermissionsRequestCode is used, the rest are for callers of the two-argument
	 * array overload.
	 */
	public static final int kDefaultPermissionsRequestCode = 0,
                            kCameraPermissionsRequest      = 1,
                            kUAVModePermissionsRequest     = 2,
                            kLiveImportPermissionsRequest  = 3,
                            kDJIPermissionsRequest         = 4,
                            kMessagePermissionsRequest     = 5,
                            kTrackingPermissionsRequest    = 6,
                            kSelectFromDevPermissionsRequest=7,
                            kGeoAlarmPermissionsRequest    = 8;

    private Activity mActivity;

    public PermissionsRequestManager(Activity activity)
    {
        mActivity = activity;
    }

    /*
     *  Permissions Request Management
     * */
    public void requestForPermission(String permission)
    {
        // When the permission is already granted, no system prompt appears and no result callback
        // follows, so a repeated call is harmless.
        if(ContextCompat.checkSelfPermission(mActivity, permission) != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(mActivity, new String[]{permission}, kDefaultPermissionsRequestCode);
        }
    }

    public void requestForPermission(String[] permissions)
    {
        // No granted check is made here, so the system is asked about every listed permission even
        // when some are already held.
        ActivityCompat.requestPermissions(mActivity, permissions, kDefaultPermissionsRequestCode);
    }
    public void requestForPermission(String[] permissions, int requestCode)
    {
        ActivityCompat.requestPermissions(mActivity, permissions, requestCode);
    }
}
