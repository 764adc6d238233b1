/*
 * Runs as a foreground service that keeps location updates going and checks every geo alarm
 * against the current location on a repeating timer. onCreate gets the alarm manager and location
 * singletons and starts location updates. Each onStartCommand posts the foreground notification
 * and replaces any existing timer with a new one. The new timer first fires after
 * ALARM_CHECK_INTERVAL and then repeats at that interval. onDestroy cancels the timer, stops all
 * alarms and stops location updates. The notification's tap target is a static class that callers
 * set beforehand.
 */
package galdeto.asign.client.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import galdeto.asign.client.UserPreferences;
import galdeto.asign.client.geoalarm.GeoAlarmManager;
import galdeto.asign.client.location.SmartLocation;
import galdeto.asign.client.notification.NotificationChannelManager;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Background service class that keeps location updates and periodic geo alarm checks running even when the
 * activity is in background. Also keeps a foreground notification up.
 *
 */

public class GeoAlarmService extends Service {

    private static final String TAG = "GeoAlarmService";
    /**
     * Static, so it can be set before the service exists and is shared by every instance; null
     * means the notification gets no tap action.
     */
    private static Class<?> notificationResumeClass = null;
    /**
     * The ID passed to startForeground; the same ID identifies the notification for replacement.
     */
    private static final int kGeoAlarmServiceNotificationID = 5;

    private GeoAlarmManager manager;
    private Timer mGeoAlarmTimer;
    private SmartLocation smartLocation;
    private TimerTask mTimerTask;

    @Override
    public void onCreate() {
        super.onCreate();
        manager = GeoAlarmManager.getInstance(getApplicationContext());
        smartLocation = SmartLocation.getInstance();
        // Location updates start once per service creation, not per start command, and are stopped
        // again in onDestroy.
        smartLocation.start(false);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final Notification notification = buildNotification();
        // Every start command re-posts the foreground notification under the same ID, which
        // replaces it rather than adding a second one.
        startForeground(kGeoAlarmServiceNotificationID, notification);

        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                doWork();
            }
        };
        // Cancelling the old timer before creating a new one stops repeated start commands from
        // leaving several timers calling doWork side by side.
        if (mGeoAlarmTimer != null) {
            mGeoAlarmTimer.cancel();
        }
        mGeoAlarmTimer = new Timer();
        mGeoAlarmTimer.schedule(mTimerTask, GeoAlarmManager.ALARM_CHECK_INTERVAL, GeoAlarmManager.ALARM_CHECK_INTERVAL);

        Log.i(TAG, "Service thread started!");
        // START_STICKY asks the system to recreate the service after it is killed; the intent is
        // not used here, so a null redelivered intent makes no difference.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancelling the timer first prevents further scheduled checks before the alarms and
        // location updates are shut down.
        mGeoAlarmTimer.cancel();
        manager.stopAllAlarms();

        smartLocation.stop();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding; the service is driven only through start commands.
        return null;
    }

    private void doWork() {
        // Runs on the Timer's own background thread, not the main thread, and checks all alarms
        // against the latest location SmartLocation holds.
        manager.checkAllAlarms(smartLocation.getCurrentLocation());
    }

    private Notification buildNotification(){

        // get a custom notification bar name using string resources!
        String title = getString(UserPreferences.sharedPrefs().notificationAppNameID);


        NotificationCompat.Builder builder = new NotificationCompat.Builder(getBaseContext(), NotificationChannelManager.CHANNEL_ONE_ID);
        builder.setContentTitle(title);
        builder.setContentText("Geo-Alerts enabled");

        //set intent if we have a target activity to go to when tapped
        if(notificationResumeClass != null) {
            Intent resultIntent = new Intent(this, notificationResumeClass);
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // FLAG_UPDATE_CURRENT updates an existing matching pending intent, so the tap action
            // keeps working for the lifetime of the ongoing notification.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(resultPendingIntent);
        }

        int notificationBarIconID = UserPreferences.sharedPrefs().getAptNotificationBarIcon();
        if(notificationBarIconID != 0)
        {
            builder.setSmallIcon(notificationBarIconID);
        }

        builder.setWhen(System.currentTimeMillis());

        return builder.build();
    }

    /**
     * Takes effect the next time onStartCommand builds the notification; a notification already
     * showing keeps its old tap target.
     */
    public static void setNotificationResumeClass(Class<?> cls) {
        notificationResumeClass = cls;
    }
}
