/*
 * Base class for the app's screens, bundling lifecycle wiring and shared helpers. When a subclass
 * sets usesSmartLocation after super.onCreate, onResume starts SmartLocation and registers two
 * local broadcast receivers. Those receivers forward location and GPS-status changes to the
 * overridable smartLocationUpdate and smartLocationGPSUpdate hooks on the UI thread, and onPause
 * undoes all of this. The other helpers give access to preferences, credentials, the shared
 * databases and file manager, help bubbles, keyboard hiding and screen-orientation locking.
 */
package galdeto.asign.client.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import galdeto.asign.client.R;
import galdeto.asign.client.UserPreferences;
import galdeto.asign.client.database.ObservationDatabase;
import galdeto.asign.client.database.ObservationSetDatabase;
import galdeto.asign.client.database.ObservationSetObservationDatabase;
import galdeto.asign.client.dialog.GlobalToaster;
import galdeto.asign.client.dialog.HelpBubbleOverlayDialog;
import galdeto.asign.client.location.SmartLocation;
import galdeto.asign.client.media.FileManager;
import galdeto.asign.client.transfer.Credentials;

public abstract class BaseActivity extends AppCompatActivity {
    static {
        // Lets AppCompat load vector drawables referenced from resources; it runs once when the
        // class loads, before any instance exists.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }
    /**
     * Built per instance from the runtime subclass name, so each screen logs under its own tag.
     */
    protected final String TAG = makeTAG();
    /**
     * Not set in this class, so it stays false unless a subclass sets it; presentHelpBubbles
     * copies it to the help-bubble dialog.
     */
    protected boolean isUsingToolbar;
    /**
     * Read in both onResume and onPause. onCreate resets it to false, so a subclass must set it
     * after super.onCreate. It must also stay unchanged between resume and pause so that each
     * registration is matched by an unregistration.
     */
    protected boolean usesSmartLocation;
    /**
     * Checked by onCreateOptionsMenu; onCreate also resets it, so a subclass enables it after
     * calling super.onCreate.
     */
    protected boolean addDefaultMenu;

    /**
     * Cuts the simple class name to its first 23 characters, the log-tag length limit on older
     * Android releases; a 30-character name keeps characters 0 to 22.
     */
    private String makeTAG() {
        String retVal = this.getClass().getSimpleName();
        if (retVal.length() > 23) {
            retVal = retVal.substring(0, 23);
        }

        return retVal;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These resets run before any subclass code that follows its own super.onCreate call,
        // which is why subclasses set the flags afterwards.
        usesSmartLocation = false;
        addDefaultMenu = false;
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.i(TAG, "onResume: " + getLocalClassName());

        if (usesSmartLocation) {
            // Tracking starts before the receivers are registered; onPause unregisters them first
            // and stops tracking last, the reverse order.
            SmartLocation.getInstance().start(true);
            Log.i(TAG, "Listening to SmartLocation updates");
            // Each receiver ignores the intent's contents and reads the latest value from
            // SmartLocation, so these action strings only serve as triggers.
            LocalBroadcastManager.getInstance(this).registerReceiver(mSmartLocationMessageReceiver, new IntentFilter("kSmartLocationNotifyLocationChanged"));
            LocalBroadcastManager.getInstance(this).registerReceiver(mSmartLocationGPSStatusMessageReceiver, new IntentFilter("kSmartLocationNotifyGPSStatusChanged"));
        }
        // Points GlobalToaster at the screen now in front, so toasts raised elsewhere use the
        // resumed activity.
        GlobalToaster.setActivityContext(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        Log.i(TAG, "onPause: " + getLocalClassName());

        if (usesSmartLocation) {
            Log.i(TAG, "Stopped listening to SmartLocation updates");
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mSmartLocationMessageReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mSmartLocationGPSStatusMessageReceiver);
            SmartLocation.getInstance().stop();
        }

    }

    /**
     * Creates a named observation set through the set database, passing the user's
     * automatic-upload preference and a fixed true flag, and returns the ID that database
     * produces.
     */
    protected long createObservationSet(String name) {
        long rObservationSetID;

        rObservationSetID = getObservationSetRepository().createNewObservationSet(name, getUserPreferences().isAutomaticUploadOn(), true);

        return rObservationSetID;
    }

    /**
     * Listener for smart-location updates
     * @param currentLocation Current location reported by SmartLocation
     */
    protected void smartLocationUpdate(Location currentLocation) {
        // implement in classes eager for location
    }

    /**
     * GpsStatus is the status of the GPS hardware/driver
     * See docs for GpsStatus class
     */
    protected void smartLocationGPSUpdate(android.location.GpsStatus gpsStatus) {
        // implement in classes eager for gpsStatus
    }

    /**
     * Both receivers are built during instance initialization with this activity as host, so they
     * exist before onResume registers them.
     */
    private final BroadcastReceiver mSmartLocationMessageReceiver = new LocationUpdateReceiver(this);

    private final BroadcastReceiver mSmartLocationGPSStatusMessageReceiver = new GpsStatusUpdateReceiver(this);

    public void hideKeyboard() {

        // Check if no view has focus:

        InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        // With no focused view, a throwaway unattached View stands in so that getWindowToken is
        // called on a non-null object.
        View v = this.getCurrentFocus();
        if (v == null) {
            v = new View(this);
        }
        inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    public int getStatusBarHeight() {

        Rect rectangle = new Rect();
        Window window = this.getWindow();
        // The top of the window's visible frame is the space the status bar takes above the
        // content, so the result is only meaningful once the window is laid out.
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
        return rectangle.top;
    }

    protected void  presentHelpBubbles(String[] text, View[] views) {

        // text and views are paired by index; the toolbar flag is copied so the dialog can take
        // the toolbar into account.
        HelpBubbleOverlayDialog helpDialog = HelpBubbleOverlayDialog.getInstance(this);
        helpDialog.setupProgram(text,views,this);
        helpDialog.isUsingToolbar = isUsingToolbar;
        helpDialog.presentHelpBubblesOnActivity(this);
    }

    protected UserPreferences getUserPreferences() {
        return UserPreferences.sharedPrefs();
    }

    protected Credentials getCredentials() {
        UserPreferences prefs = getUserPreferences();
        // Builds new credentials from the stored user name and password on each call.
        return new Credentials(prefs.userName(),prefs.password());
    }

    protected boolean isLoggedIn() {
        UserPreferences prefs = getUserPreferences();
        // Logged in means both the stored user name and the password are non-empty; if either is
        // an empty string, this returns false.
        return prefs.userName().length() > 0 && prefs.password().length() > 0;
    }

    protected void warnIfNetLocationDisabled() {
        LocationManager locationService;

        locationService = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Only shows a long toast; a disabled network provider does not stop the caller.
        if (!locationService.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            GlobalToaster.makeToast(getResources().getString(R.string.toast_net_location_disabled), Toast.LENGTH_LONG);
        }
    }

    public ObservationDatabase getObservationRepository() {
        // This getter, the two below and getFileManager pass the application context, so the
        // shared instances are not tied to this activity's lifetime.
        return ObservationDatabase.getInstance(getApplicationContext());
    }

    public ObservationSetDatabase getObservationSetRepository() {
        return ObservationSetDatabase.getInstance(getApplicationContext());
    }

    public ObservationSetObservationDatabase getObservationSetObservationRepository() {
        return ObservationSetObservationDatabase.getInstance(getApplicationContext());
    }

    public String getVersionName() {

        try {
            // Flag 0 requests no extra package details; if the lookup fails, the version becomes
            // an empty string.
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Returns a name string for the specified location provider.
     *
     * @param provider Location provider name, "gps" or "network".
     */
    protected String getLocationProviderName(String provider) {
        // Putting the constant first lets a null provider fall through to the unknown label
        // instead of throwing.
        if (LocationManager.GPS_PROVIDER.equals(provider))
            return getString(R.string.location_provider_gps);
        else if (LocationManager.NETWORK_PROVIDER.equals(provider))
            return getString(R.string.location_provider_network_long);
        else
            return getString(R.string.unknown);
    }

    protected FileManager getFileManager() {
        return FileManager.getInstance(getApplicationContext());
    }

    /**
     * If the addDefaultMenu boolean is set to true onCreateOptionsMenu will
     * attempt to put the R.menu.base_activity_menu menu on screen
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true shows the inflated menu; returning false leaves this class adding no
        // options menu.
        if (addDefaultMenu) {
            getMenuInflater().inflate(R.menu.base_activity_menu, menu);
            return true;
        }
        return false;
    }


    /**
     * Freezes the current on-screen orientation by combining the display rotation with the current
     * width and height, which also covers devices whose natural orientation is landscape. For
     * example, rotation 90 at 1920x1080 gives LANDSCAPE, while rotation 90 at 1080x1920 gives
     * REVERSE_PORTRAIT. The lint suppression covers API-level warnings for the display calls.
     */
    @SuppressLint("NewApi")
    protected void lockScreenOrientation() {
        final Display display = getWindowManager().getDefaultDisplay();
        int rotation = display.getRotation();
        Point point = new Point();
        display.getSize(point);
        int height = point.y;
        int width = point.x;
        int orientation;
        switch (rotation) {
            case Surface.ROTATION_90:
                if (width > height) {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                } else {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                }
                break;
            case Surface.ROTATION_180:
                if (height > width) {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                } else {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                }
                break;
            case Surface.ROTATION_270:
                if (width > height) {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                } else {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                }
                break;
            case Surface.ROTATION_0:
            // Any rotation value not matched above is handled like ROTATION_0.
            default:
                if (height > width) {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                } else {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                }
                break;
        }
        setRequestedOrientation(orientation);
    }

    /**
     * Unlock the screen orientation to devices orientation sensor
     */
    protected void unlockScreenOrientation() {
        // UNSPECIFIED hands orientation back to the system, undoing lockScreenOrientation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
}
