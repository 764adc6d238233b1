/*
 * Keeps one process-wide current location fix, fed by GPS and network provider updates, and
 * announces each change through a local broadcast that carries no data. Receivers read the fix
 * back with getCurrentLocation and the satellite status with getCurrentGpsStatus. init must run
 * once with a context before getInstance is used. start, stop and updateLocationInterval
 * re-register the provider listeners with polling intervals taken from the geo-alarm and tracking
 * preferences and the active flag, while onLocationChanged filters incoming fixes by accuracy and
 * provider. It also smooths accelerometer and magnetometer readings into a compass heading for one
 * registered listener.
 */
package galdeto.asign.client.location;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import galdeto.asign.client.UserPreferences;

import java.util.Date;

public class SmartLocation implements android.location.LocationListener, android.location.GpsStatus.Listener {
    public static final String kSmartLocationNotifyLocationChanged = "kSmartLocationNotifyLocationChanged";
    public static final String kSmartLocationNotifyGPSStatusChanged = "kSmartLocationNotifyGPSStatusChanged";
    /**
     * 5000 ms GPS interval when neither geo alarms nor tracking is enabled, and the cap on the GPS
     * interval while active.
     */
    private static final int kDefaultCheckGPSInterval = 5000; //in ms
    /**
     * 5000 * 12 / 5 = 12000 ms, the matching default and active cap for the network provider.
     */
    private static final int kDefaultCheckNetInterval = kDefaultCheckGPSInterval*12/5; //in ms
    /**
     * Incoming fixes whose reported accuracy radius exceeds this many meters are discarded by
     * onLocationChanged.
     */
    private static final int kSmartLocationAccuracy = 100; //in meters
    /**
     * Ten minutes in ms: a fix younger than this is rebroadcast on start, and a current GPS fix
     * older than this may be replaced by a non-GPS one.
     */
    private static final int LOCATION_EXPIRE = 10 * 60 * 1000;
    /**
     * Two minutes in ms; requestQuickLastLocationUpdate only adopts last-known fixes younger than
     * this.
     */
    private static final int QUICK_LOCATION_EXPIRE = 2 * 60 * 1000;

    private LocationManager mLocationManager;
    private Location mCurrentLocation;
    private GpsStatus mCurrentGpsStatus;
    /**
     * SystemClock.elapsedRealtime at the moment the current fix was stored; 0 means no fix yet,
     * which ageOfCurrentFix reports as -1.
     */
    private long mCurrentLocationTime;
    private Context mContext;
    /**
     * Set once start has registered the listeners; stop clears it only when neither geo alarms nor
     * tracking is enabled.
     */
    private boolean started = false;

    /**
     * GPS update interval in ms as last passed to requestLocationUpdates; netProvider holds the
     * same for the network provider.
     */
    private int gpsProvider;
    private int netProvider;
    private Date lastLocationDateStamp;

    /**
     * Null until the first fix is stored; it holds the fix's own time, not the time it arrived.
     */
    public Date getLastLocationDateStamp() {
        return lastLocationDateStamp;
    }

    // Initialised within the appcontext
    private static SmartLocation sharedInstance = null;

    private SmartLocation(Context context) {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        mCurrentLocation = null;
        mCurrentLocationTime = 0;
        mCurrentGpsStatus = null;
        mContext = context;
        started = false;

        // Sensor service for the compass listener, obtained once so register and unregister use
        // the same manager.
        compassManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * Only the first call creates the instance; later calls return it and ignore their context.
     */
    public static SmartLocation init(Context context) {
        if (sharedInstance == null) {
            sharedInstance =  new SmartLocation(context);
        }
        return sharedInstance;
    }

    /**
     * Throws until init has run at least once.
     */
    public static SmartLocation getInstance() throws RuntimeException {
        if (sharedInstance == null) {
            throw new RuntimeException("Programmer - you must prime SmartLocation.sharedInstance " +
                    "with a context on application startup. It's null now!");
        }
        return sharedInstance;
    }

    /* Starts/restarts the GPS and NET updates */
    public void start(boolean isActive) {
        // The first call registers for updates and rebroadcasts a stored fix that is under ten
        // minutes old; ageOfCurrentFix returns -1 when there is none, so the first comparison
        // rules that case out. Later calls only re-register, with the new active flag, when geo
        // alarms or tracking need updates.
        if (!started) {
            Log.i("SmartLocation", "Starting global location broadcasting");
            updateLocationInterval(isActive);

            // If we have a reasonably recent fix, update anyone
            if (ageOfCurrentFix() >= 0 && ageOfCurrentFix() < LOCATION_EXPIRE)
                notifyLocationChanged();

            started = true;
        } else {
            // started is already true on this path, so only the two preferences decide whether
            // intervals are reapplied.
            boolean needTracking = UserPreferences.sharedPrefs().isGeoAlarmsEnabled()
                    || UserPreferences.sharedPrefs().isTrackingEnabled();

            if(started & needTracking) {
                updateLocationInterval(isActive);
            }
        }
    }

    /* Stops the GPS and NET updates */
    public void stop() {
        if(started) {
            // With alarms or tracking on, updates keep running at the inactive interval instead of
            // stopping; only when both are off are the listeners removed and started cleared.
            if (UserPreferences.sharedPrefs().isGeoAlarmsEnabled()
                    || UserPreferences.sharedPrefs().isTrackingEnabled()) {
                updateLocationInterval(false);
            } else {
                Log.i("SmartLocation", "Stopping global location broadcasting");
                mLocationManager.removeUpdates(this);
                mLocationManager.removeGpsStatusListener(this);
                started = false;
            }
        }
    }


    /**
     * Re-registers both provider listeners and the GPS status listener with intervals chosen from
     * the preferences, the shorter one when both features are on.
     */
    public void updateLocationInterval(boolean isActive) {
        // Without fine location permission it returns before removing anything, so an earlier
        // registration keeps its old intervals.
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED)
            return;

        int minDistance = 0;
        // Removing first leaves this object registered once, with only the new intervals.
        mLocationManager.removeUpdates(this);
        mLocationManager.removeGpsStatusListener(this);

        if (UserPreferences.sharedPrefs().isGeoAlarmsEnabled()
                && UserPreferences.sharedPrefs().isTrackingEnabled()) {

            // Both features share one registration, so the shorter interval serves both: an alarm
            // check of 30000 and a track interval of 10000 give 10000.
            int interval = Math.min(UserPreferences.sharedPrefs().getGeoAlarmsCheckInterval(),
                    UserPreferences.sharedPrefs().recordingTrackInterval());

            setGpsAndNetIntervals(isActive, interval);
        } else if (UserPreferences.sharedPrefs().isGeoAlarmsEnabled()) {

            setGpsAndNetIntervals(isActive, UserPreferences.sharedPrefs().getGeoAlarmsCheckInterval());
        } else if (UserPreferences.sharedPrefs().isTrackingEnabled()) {

            setGpsAndNetIntervals(isActive, UserPreferences.sharedPrefs().recordingTrackInterval());
        } else {
            // Default case: GPS every 5000 ms and network every 12000 ms, and only here network
            // updates also need 50 m of movement; GPS always uses a minimum distance of 0.
            gpsProvider = kDefaultCheckGPSInterval;
            netProvider = kDefaultCheckNetInterval;

            minDistance = 50; // meters
        }

        try {
            Log.i("SmartLocation", "Update location interval:" + gpsProvider + " " + netProvider);

            mLocationManager.addGpsStatusListener(this);
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, gpsProvider, 0, this);
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, netProvider, minDistance, this);
        } catch (Exception e) {
            // Any exception from registering is only logged, and a listener added before it stays
            // registered.
            Log.e("SmartLocation", "Couldn't request loc updates - are you running the emulator?");
        }
    }

    private void setGpsAndNetIntervals(boolean isActive, int interval) {
        // Active caps each interval at its default, so 10000 gives GPS 5000 and network 10000;
        // inactive uses the preference interval for both, so 10000 each.
        if (isActive) {
            gpsProvider = Math.min(kDefaultCheckGPSInterval, interval);
            netProvider = Math.min(kDefaultCheckNetInterval, interval);
        } else {
            netProvider = interval;
            gpsProvider = netProvider;
        }
    }

    public boolean isGpsEnabled() {
        return mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public boolean hasLocationProviders() {
        // True when at least one provider is currently enabled.
        return mLocationManager.getProviders(true).size() > 0;
    }

    //Allows controller to get the saved location
    public Location getCurrentLocation() {
        return mCurrentLocation;
    }
    public GpsStatus getCurrentGpsStatus() {
        return mCurrentGpsStatus;
    }

    /**
     * Accuracy radius in meters that both last-known fixes are judged against.
     */
    private final static float LOCATION_ACCURACY_MIN     = 100.0f; //accuracy at 100m or higher
    /**
     * Adopts a usable last-known fix at once instead of waiting for a new update. A fix needs an
     * accuracy radius under 100 m and an age under two minutes, measured from its own time against
     * the wall clock; when none qualifies the method only logs and the current fix is left as it
     * was.
     */
    public void requestQuickLastLocationUpdate() {
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED)
            return;

        Location bestGPSLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Location bestNetLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        Location location = null;
        // Starts above the limit; every branch that picks a fix overwrites it.
        long locationTime = QUICK_LOCATION_EXPIRE + 1;

        if ((bestGPSLocation == null) && (bestNetLocation == null)) {
            Log.d("SmartLocation", "Requested immediate last location but none available");
            return;
        } else if (bestGPSLocation == null) {
            if (bestNetLocation.getAccuracy() < LOCATION_ACCURACY_MIN) {
                locationTime = System.currentTimeMillis() - bestNetLocation.getTime();
                location = bestNetLocation;
            } else {
                Log.d("SmartLocation", "We have net location but its accuracy is greater than 100m");
                return;
            }
        } else if (bestNetLocation == null) {
            if (bestGPSLocation.getAccuracy() < LOCATION_ACCURACY_MIN) {
                locationTime = System.currentTimeMillis() - bestGPSLocation.getTime();
                location = bestGPSLocation;
            } else {
                Log.d("SmartLocation", "We have GPS location but its accuracy is greater than 100m");
                return;
            }
        } else if (bestGPSLocation.getAccuracy() > LOCATION_ACCURACY_MIN &&
                   bestNetLocation.getAccuracy() > LOCATION_ACCURACY_MIN) {
            Log.d("SmartLocation", "Both, GPS and NET locations have an accuracy greater than 100m");
            return;
        } else if (bestNetLocation.getAccuracy() > LOCATION_ACCURACY_MIN) { //use GPS
            locationTime = System.currentTimeMillis() - bestGPSLocation.getTime();
            location = bestGPSLocation;
        } else if (bestGPSLocation.getAccuracy() > LOCATION_ACCURACY_MIN) { //use Net
            locationTime = System.currentTimeMillis() - bestNetLocation.getTime();
            location = bestNetLocation;
        }
        else {
            Location location1;
            Location location2;

            // Prefer the more accurate location, fall back to the other one if it is too old
            if (bestGPSLocation.getAccuracy() > bestNetLocation.getAccuracy()) {
                location1 = bestNetLocation;
            } else {
                location1 = bestGPSLocation;
            }
            if (bestGPSLocation.getAccuracy() > bestNetLocation.getAccuracy()) {
                location2 = bestGPSLocation;
            } else {
                location2 = bestNetLocation;
            }

            locationTime = System.currentTimeMillis() - location1.getTime();
            location = location1;

            if(locationTime >= QUICK_LOCATION_EXPIRE) {
                locationTime = System.currentTimeMillis() - location2.getTime();
                location = location2;
            }
        }

        if (locationTime < QUICK_LOCATION_EXPIRE) {
            setCurrentLocation(location);
        } else {
            Log.d("SmartLocation", "Requested immediate last location but both are too old...");
        }
    }

    /**
    * Sets the current location and notifies listeners.
    */
    private void setCurrentLocation(Location loc) {
        if(loc!=null) {
            mCurrentLocation = loc;
            // Age is measured on the elapsed-realtime clock, so wall-clock changes don't shift
            // ageOfCurrentFix.
            mCurrentLocationTime = SystemClock.elapsedRealtime();
            lastLocationDateStamp = new Date(loc.getTime());
            // Listeners are notified on every stored fix, even one at the same position.
            notifyLocationChanged();
        }
    }

    /**
     * Fixes over 100 m are dropped and GPS fixes always replace the current one. Other fixes are
     * skipped when the force-GPS preference is set; otherwise they are taken when there is no fix,
     * when the current fix is from the network provider, or when it is over ten minutes old. A GPS
     * fix stored 3 minutes ago blocks a network fix, but after 11 minutes the network fix replaces
     * it.
     */
    @Override
    public void onLocationChanged(Location loc) {
        if (loc == null)
            return;

        if (loc.getAccuracy() > kSmartLocationAccuracy) {
            return;
        }
        // Any provider other than GPS, network included, takes the non-GPS path below.
        if (isGpsLocation(loc)) {
            setCurrentLocation(loc);
        } else if (UserPreferences.sharedPrefs().getForceGPSLocation()) {
            Log.d("ASIGN", "Location skipped, because Force GPS location.");
        } else {
            if (mCurrentLocation == null) {
                setCurrentLocation(loc);
            } else if (isNetworkLocation(mCurrentLocation)) {
                setCurrentLocation(loc);
            } else if (LOCATION_EXPIRE < ageOfCurrentFix()) {
                setCurrentLocation(loc);
            }
        }
    }

    private boolean isGpsLocation(Location location) {
        if (location != null) {
            String provider = location.getProvider();
            return LocationManager.GPS_PROVIDER.equals(provider);
        }
        return false;
    }

    private boolean isNetworkLocation(Location location) {
        if (location != null) {
            String provider = location.getProvider();
            return LocationManager.NETWORK_PROVIDER.equals(provider);
        }
        return false;
    }

    /**
    * Convenience method to let all and any interested controllers know that the location has changed.
    */
    private void notifyLocationChanged() {
        // The intent carries no extras; receivers registered for this action on
        // LocalBroadcastManager read the fix through getCurrentLocation.
        Intent intent = new Intent(kSmartLocationNotifyLocationChanged);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    private void notifyGpsStatusChanged(GpsStatus status) {
        // As with location, the intent carries no extras; receivers read getCurrentGpsStatus.
        Intent intent = new Intent(kSmartLocationNotifyGPSStatusChanged);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    public void onProviderDisabled(String provider) {}
    public void onProviderEnabled(String provider) {}

    /**
    * @return milliseconds since the current fix was set, or -1 if there is none
    */
    private long ageOfCurrentFix() {
        // For a fix stored at elapsed time 1000 and a clock now at 61000, the age is 60000 ms.
        if ( 0 < mCurrentLocationTime ) {
            return SystemClock.elapsedRealtime() - mCurrentLocationTime;
        } else {
            return -1;
        }
    }

    public void onGpsStatusChanged(int event) {
        if (GpsStatus.GPS_EVENT_SATELLITE_STATUS == event) {
            // Passing the previous object lets the platform refill it instead of allocating a new
            // one; the first call passes null.
            mCurrentGpsStatus = mLocationManager.getGpsStatus(mCurrentGpsStatus);
            // Broadcast an update
            notifyGpsStatusChanged(mCurrentGpsStatus);
        }
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {}


    // Compass heading:
    private SensorManager compassManager;
    /**
     * Only one listener at a time; registering again replaces the previous one.
     */
    private CompassUpdateListener mCompassUpdateListener;

    public void registerForCompassHeading(int collectionInterval, CompassUpdateListener listener) {
        // Default smoothing factor used when the caller gives none.
        float alphaLowpassFactor = 0.3f;
        registerForCompassHeading(collectionInterval, alphaLowpassFactor, listener);
    }

    public void registerForCompassHeading(int collectionInterval, float interpolationAlpha, CompassUpdateListener listener) {
        Log.d("ASIGN", "Registering a new listener for compass heading events!");
        mCompassUpdateListener = listener;
        // One alpha serves both sensors' smoothing and applies to every later reading.
        this.INTERPOLATION_ALPHA = interpolationAlpha;

        // Register for events:

        boolean accelRegistered = compassManager.registerListener(compassEventListener,
                compassManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                collectionInterval);

        // Both sensors feed the same listener object, so the single unregisterListener call in
        // unregisterForCompassHeading removes both.
        boolean magRegistered = compassManager.registerListener(compassEventListener,
                compassManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                collectionInterval);

        // Failures are only logged; a heading needs readings from both sensors, so none is
        // delivered if either failed.
        if (!accelRegistered) {
            Log.e("SmartLoc", "Failed to register accelerometer sensor!");
        }
        if (!magRegistered) {
            Log.e("SmartLoc", "Failed to register magnetics sensor!");
        }
    }

    public void unregisterForCompassHeading() {
        Log.d("ASIGN", "Unregistered from compass heading events!");
        compassManager.unregisterListener(compassEventListener);
        mCompassUpdateListener = null;
    }

    /**
     * Keeps the smoothed gravity and magnetic readings across events; a heading is produced only
     * after each sensor has reported at least once.
     */
    private SensorEventListener compassEventListener = new SensorEventListener() {
        float mGravity[] = null;
        float mGeomagnetic[] = null;

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                mGravity = lowPass(event.values, mGravity);
            }
            if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                mGeomagnetic = lowPass(event.values, mGeomagnetic);
            }
            if (mGravity != null && mGeomagnetic != null) {
                float R[] = new float[9];
                float I[] = new float[9];
                // Returns false when no rotation can be derived from the two readings, and that
                // event then yields no heading.
                boolean success = SensorManager.getRotationMatrix(R, I, mGravity, mGeomagnetic);
                if (success) {
                    float orientation[] = new float[3];
                    // orientation[0] is the azimuth in radians from -π to π; after conversion,
                    // adding 360 and taking the remainder maps -90° to 270°.
                    SensorManager.getOrientation(R, orientation);
                    // Get the azimuth from 0-359
                    float azimuth = (float) (Math.toDegrees(orientation[0]) + 360.0f) % 360.0f;
                    // Null after unregisterForCompassHeading, when sensor events still in flight
                    // are ignored.
                    if (mCompassUpdateListener != null) {
                        mCompassUpdateListener.onNewCompassHeading(azimuth);
                    }
                }
            }
        }

        protected float[] lowPass(float[] input, float[] output) {
            // The first reading is copied so the smoothed state does not hold the event's own
            // array.
            if (output == null) return input.clone();

            for (int i=0; i<input.length; i++) {
                // Moves each component a fraction alpha toward the new reading: with alpha 0.3, a
                // previous 10 and a new 20 give 13.
                output[i] = output[i] + INTERPOLATION_ALPHA * (input[i] - output[i]);
            }
            return output;
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    /**
     * Public and read on every sensor event; registerForCompassHeading overwrites it.
     */
    public float INTERPOLATION_ALPHA = 0.3f; // smaller is stronger smoothing

    public interface CompassUpdateListener {
        void onNewCompassHeading(float heading);
    }
}
