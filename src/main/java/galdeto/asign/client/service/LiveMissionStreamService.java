package galdeto.asign.client.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import galdeto.asign.client.UserPreferences;
import galdeto.asign.client.notification.NotificationChannelManager;
import galdeto.asign.client.task.AsignAPIManager;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Bound foreground service that periodically asks the API for
 * new photos of the current mission.
 */
public class LiveMissionStreamService extends Service
{
    private static final String TAG = "MissionStreamService";

    private static final int kLiveMissionStreamRequestInterval = 10000; // milliseconds
    private static final int kLiveMissionStreamNotificationID = 6;

    private Timer liveMissionTimer;
    private TimerTask timerTask;
    private Date currentDate;
    private AsignAPIManager.Listener listener;
    private String missionID;
    private Class<?> notificationResumeClass;
    /**
     * Binder given to clients
     */
    private final IBinder binder = new LocalBinder();

    public void setListener(AsignAPIManager.Listener listener)
    {
        this.listener = listener;
    }

    public void setMissionID(String missionID)
    {
        this.missionID = missionID;
    }

    /**
     * Sets the previous step class so the notification
     * can resume there.
     *
     * @param previousActivity Activity class to resume when clicking on the notification.
     */
    public void setNotificationResumeClass(Class<?> previousActivity)
    {
        this.notificationResumeClass = previousActivity;
    }

    /**
     * Class used for the client Binder.  Because we know this service always
     * runs in the same process as its clients, we don't need to deal with IPC.
     */
    public class LocalBinder extends Binder
    {
        public LiveMissionStreamService getService()
        {
            // Return this instance of the service so clients can call public methods
            return LiveMissionStreamService.this;
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    /**
     * Called when clients bind again; asks the API for new photos
     * right away if a mission and a listener are set.
     *
     * @param intent The Intent used to bind to this service
     */
    @Override
    public void onRebind(Intent intent)
    {
        if (missionID != null && listener != null)
        {
            getLastPhotosFromMission();
        }
    }

    /**
     * Ensures the app process will always stay foreground-protected,
     * with the running live mission tracking notification.
     *
     * Instantiates the TimerTask that triggers the
     * API to get more photos from the last timestamp within the mission.
     * The timestamp is updated at the end of each new task execution.
     *
     * Sets up our repeating timer that calls the TimerTask.
     *
     * @param intent The Intent supplied to startService
     * @param flags Additional data about this start request
     * @param startId Unique integer representing this start request
     * @return START_STICKY
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The notification, including its tap target, is built once here, so
        // setNotificationResumeClass must be called before the service is started to have any
        // effect.
        startForeground(kLiveMissionStreamNotificationID, buildNotification());

        // The first request looks back 12 hours in UTC. For a start at 14:00 UTC, the first
        // request asks for photos since 02:00 UTC.
        final Calendar currentCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        currentCal.add(Calendar.HOUR, -12);
        this.currentDate = currentCal.getTime();

        this.timerTask = new TimerTask()
        {
            @Override
            public void run()
            {
                // Runs on the Timer's own thread. Mission and listener are checked on every tick
                // because they can be set after the service has started; until both are set, ticks
                // do nothing.
                if (missionID != null && listener != null)
                {
                    getLastPhotosFromMission();
                }
            }
        };
        if (this.liveMissionTimer != null)
        {
            this.liveMissionTimer.cancel();
        }
        this.liveMissionTimer = new Timer();
        // The first tick comes after 1 second, then every kLiveMissionStreamRequestInterval (10
        // s).
        this.liveMissionTimer.schedule(timerTask, 1000, kLiveMissionStreamRequestInterval);

        // After a restart by the system, the intent is null and is not read here. Mission and
        // listener are not restored, so ticks stay idle until a client sets them again.
        return START_STICKY;
    }

    /**
     * Stops the (possibly) repeating live mission stream task.
     * Removes the service from foreground service protection,
     * so the decision to die is up to the OS.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (this.liveMissionTimer != null)
        {
            this.liveMissionTimer.cancel();
        }
        stopForeground(true);
    }

    private void getLastPhotosFromMission()
    {
        if (NetworkStateReceiver.checkConnectivityNow(this))
        {
            AsignAPIManager.getInstance().getPhotosFromMission(false,
                    currentDate,
                    0, 0,
                    this.missionID,
                    this.listener);
        }
        else
        {
            Log.d(TAG, "Offline state, not getting photos now.");
            return;
        }

        // The timestamp moves to now only after a request was sent, so the next request asks
        // only from this moment on.
        currentDate = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTime();
    }

    private UserPreferences getUserPreferences()
    {
        return UserPreferences.init(getApplicationContext());
    }

    private Notification buildNotification()
    {
        String appName = getString(getUserPreferences().notificationAppNameID);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getBaseContext(),
                NotificationChannelManager.CHANNEL_ONE_ID);
        notificationBuilder.setContentTitle(appName);
        notificationBuilder.setContentText("Live mission stream is enabled");

        /**
         * When the activity provider is attached to this Service,
         * set up the requested notification intent.
         */
        if (this.notificationResumeClass != null)
        {
            Intent resultIntent = new Intent(this, notificationResumeClass);
            // If the target activity is already in the task, it is reused and the activities above
            // it are closed.
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Request code 0 with FLAG_UPDATE_CURRENT updates the existing PendingIntent in place
            // rather than adding another.
            PendingIntent pendingIntent = PendingIntent.getActivity(this,
                    0, resultIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            notificationBuilder.setContentIntent(pendingIntent);
        }

        int aptNotificationBarIcon = getUserPreferences().getAptNotificationBarIcon();
        // A value of 0 means no icon is configured, and the small icon is then left unset.
        if (aptNotificationBarIcon != 0)
        {
            notificationBuilder.setSmallIcon(aptNotificationBarIcon);
        }

        notificationBuilder.setWhen(System.currentTimeMillis());

        return notificationBuilder.build();
    }
}
