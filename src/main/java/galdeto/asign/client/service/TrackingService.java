/*
 * Runs as a started and bound Android foreground service that records a location track and keeps
 * its points flowing to the server. Starting it either resumes the newest unfinished track, when
 * tracking is enabled, or builds a new in-memory track from the intent extras. A one-second timer
 * then queues doWork on the tracking executor, which may store a point, refresh the track's
 * altitude, speed, distance and duration under a per-track database lock, and periodically hand
 * unsent points to a sender task before refreshing the notification and a local broadcast. The
 * flag isRecording, the field mCurrentTrack and the two timestamps are shared between the main
 * thread, the timer thread and the executor. Destroying the service stops location updates and the
 * timer, finishes the track and flushes its points, while the static triggerUploadPoints works
 * without an instance to create, fill and finish leftover tracks on the server one request at a
 * time.
 */
package galdeto.asign.client.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;

import galdeto.asign.client.R;
import galdeto.asign.client.UserPreferences;
import galdeto.asign.client.database.BaseDatabase;
import galdeto.asign.client.database.TrackDatabase;
import galdeto.asign.client.database.TrackPointDatabase;
import galdeto.asign.client.dialog.AsignNotificationHelper;
import galdeto.asign.client.dialog.GlobalToaster;
import galdeto.asign.client.entity.tracking.Track;
import galdeto.asign.client.entity.tracking.TrackPoint;
import galdeto.asign.client.location.SmartLocation;
import galdeto.asign.client.notification.NotificationChannelManager;
import galdeto.asign.client.task.TrackingAPIManager;
import galdeto.asign.client.tracking.TrackSenderTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

public class TrackingService extends Service {

    private static final String TAG = "TrackingService";

    /**
     * Used by startForeground; updateNotifiers posts with the literal 4, so both calls replace the
     * same notification.
     */
    private static final int NOTIFICATION_ID = 4;

    /**
     * Activity opened by tapping the notification; while it is null, notifications are built with
     * no content intent.
     */
    private Class<?> notificationResumeClass;

    /**
     * Extra key and local broadcast action sent by updateNotifiers; the extra carries the current
     * track id as a long.
     */
    public static final String kTrackingServiceExtraTrackID = "TRACK_ID";
    public static final String kTrackingServiceSentStatus = "kTrackingServiceSentStatus";

    /**
     * Set in onCreate and cleared in onDestroy, so it is null whenever the service is not alive.
     */
    public static TrackingService sharedInstance;

    private Track mCurrentTrack;
    private TimerTask mTimerTask;
    private SmartLocation smartLocation;
    private TrackDatabase trackDB;
    /**
     * Both timestamps are SystemClock.elapsedRealtime milliseconds of the last stored point and
     * the last send. Starting at zero, the first interval checks compare the interval against the
     * time since boot.
     */
    private long lastRecording = 0L;
    private long lastUpdate = 0L;
    /**
     * Set by onStartCommand and cleared by stopTrack; it keeps repeated start commands from
     * creating a second track and makes queued doWork tasks bail out after the track stops.
     */
    private boolean isRecording = false;

    /**
     * Guards mListener between setTrackListener and the timer thread that invokes it.
     */
    private final Object setListenerSyncLock = new Object();
    /**
     * Replaced by a fresh Timer in onCreate, and that Timer is the one cancelled in onDestroy.
     */
    private Timer mTrackTimer = new Timer();

    private TrackTimingListener mListener = null;

    /**
     * Called once a second on the Timer's thread rather than the main thread, and only while a
     * track is recording.
     */
    public interface TrackTimingListener {
        public void onTimeChanged(Track aTrack);
    }

    /**
     * Pass null to detach. The callback runs while holding the same lock, so this call waits for
     * any callback already in progress.
     */
    public void setTrackListener(TrackTimingListener aListener) {
        synchronized (setListenerSyncLock) {
            mListener = aListener;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private final LocalBinder mBinder = new LocalBinder();


    /**
     * Hands in-process clients a direct reference to the running service.
     */
    public class LocalBinder extends Binder {
        public TrackingService getService() {
            return TrackingService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sharedInstance = this;
        smartLocation = SmartLocation.getInstance();
        trackDB = TrackDatabase.getInstance(getApplicationContext());

        // Fires every second after a one-second delay and does nothing until a track exists and
        // recording is on. The listener is told before doWork, and doWork only queues its work, so
        // the listener sees the track as of the last completed tick.
        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                if (mCurrentTrack != null && isRecording) {
                    synchronized (setListenerSyncLock) {
                        if (mListener != null) {
                            mListener.onTimeChanged(mCurrentTrack);
                        }
                    }
                    doWork();
                }
            }
        };
        mTrackTimer = new Timer();
        mTrackTimer.schedule(mTimerTask, 1000, 1000);

        Log.i(TAG, "Service created");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Ensure a single track is created at a time
        if (!isRecording) {
            // Foreground priority
            startForeground(NOTIFICATION_ID, buildNotification());
            isRecording = true;
            Log.i(TAG, "Service started");
            // Starts location updates that doWork later reads through getCurrentLocation.
            smartLocation.start(false);
            // Defaults kept when no extras arrive. Under START_STICKY, a restart by the system
            // delivers a null intent, so a new track then gets these values.
            String title = getString(R.string.untitled_track);
            Date tracking_start = new Date();
            String signature = "XXX";
            String username = "XXX";

            final UserPreferences userPrefs = UserPreferences.sharedPrefs();
            // With tracking enabled, the newest track is resumed unless it is finished. A finished
            // track is dropped so that a new one is built below.
            if (userPrefs.isTrackingEnabled()) {
                mCurrentTrack = trackDB.findLastTrack(true);
                if (mCurrentTrack != null) {
                    if (mCurrentTrack.finished) {
                        mCurrentTrack = null;
                    } else {
                        GlobalToaster.makeSuccessToast("Restarted Tracking for current track name: " + mCurrentTrack.getName(), Gravity.CENTER);
                    }
                }
            }

            // A new track lives only in memory. It receives a database id when doWork stores its
            // first point, so a track with no points is never written.
            if (mCurrentTrack == null) {
                // Lets create a new Track and set the tracking start time.
                if (intent != null && intent.getExtras() != null) {
                    title = intent.getExtras().getString("title");
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.untitled_track);
                    }
                    signature = intent.getExtras().getString("signature", "XXX");
                    username = intent.getExtras().getString("username", "XXX");
                }
                // Clears the persisted speed sum so the new track's average starts from zero.
                saveAccumulatedSpeed(0);
                mCurrentTrack = new Track();
                mCurrentTrack.setStartDate(tracking_start);
                mCurrentTrack.setName(title);
                mCurrentTrack.setSignature(signature);
                mCurrentTrack.username = username;
            }
        }

        // Asks the system to recreate the service after it is killed, which runs onCreate and
        // onStartCommand again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        sharedInstance = null;

        // Location updates and the timer stop before stopTrack, so no new tick is scheduled. Tasks
        // already queued find isRecording false and return early.
        smartLocation.stop();
        mTrackTimer.cancel();
        stopForeground(true);
        stopTrack();

        final TrackingService self = this;
        final UserPreferences userPrefs = userPrefs();
        // Runs after stopTrack has marked the track finished. It sends the remaining points and
        // refreshes the notification one last time, still using mCurrentTrack.
        userPrefs.getTrackingExecutor().execute(() -> {
            self.sendUnsentTrackPoints();
            self.updateNotifiers();
        });

        Log.i(TAG, "Service destroyed");
    }

    /**
     * Each call queues one task on the tracking executor, so the work runs off the timer thread. A
     * tick may record a point, send points, both, or neither.
     */
    private void doWork() {
        final TrackingService self = this;
        final UserPreferences userPrefs = userPrefs();

        userPrefs.getTrackingExecutor().execute(() -> {
            Location loc = smartLocation.getCurrentLocation();
            boolean updated1;
            // Records only when a fix exists and recordingTrackInterval has passed since the last
            // stored point.
            if (loc != null && shouldRegisterLocation()) {
                // Returning here also skips the send and notification steps below, not just the
                // recording.
                if (!self.isRecording || self.mCurrentTrack == null) return;

                Log.d("ASIGN", "Recording new Track point " + loc.toString() + ", speed = " + loc.getSpeed());

                TrackPointDatabase trackPointDB = TrackPointDatabase.getInstance(self.getApplicationContext());

                // Store the track first so that it has an id for its points
                if (!self.mCurrentTrack.hasId()) {
                    // The first point stores the track to obtain an id, and every point references
                    // the track through setTrackID.
                    long trackId = self.trackDB.store(self.mCurrentTrack);
                    self.mCurrentTrack.setId(trackId);
                }

                TrackPoint point = new TrackPoint();
                point.setLatitude(loc.getLatitude());
                point.setLongitude(loc.getLongitude());
                // Accuracy and altitude are truncated to whole units when stored on the point.
                point.setAccuracy((int) loc.getAccuracy());
                point.setAltitude((int) loc.getAltitude());
                point.setTimestamp(loc.getTime());
                point.setSpeed(loc.getSpeed());

                point.setTrackID(self.mCurrentTrack.getId());
                point.setProvider(loc.getProvider());
                // The stored point receives its database id, which the upload code later uses to
                // find unsent points.
                point.setId(trackPointDB.store(point));

                self.mCurrentTrack.addTrackPoint(point);
                // The lock is held across the reload, the updates and the store below, and is
                // released by unlockForID after the store.
                self.trackDB.lockForID(self.mCurrentTrack.getId());

                // Replaces the in-memory track with the stored copy, so the statistics below build
                // on what the database holds.
                self.mCurrentTrack = self.trackDB.findById(self.mCurrentTrack.getId(), BaseDatabase.FilterCriteria.None);

                // Update real time attributes for track progress
                self.mCurrentTrack.setMaxAltitude(Math.max(loc.getAltitude(), self.mCurrentTrack.getMaxAltitude()));
                self.mCurrentTrack.setMinAltitude(Math.min(loc.getAltitude(), self.mCurrentTrack.getMinAltitude()));
                self.mCurrentTrack.setMaxSpeed(Math.max(loc.getSpeed(), self.mCurrentTrack.getMaxSpeed()));

                double accuSpeed = self.getAccumulatedSpeed();
                accuSpeed += loc.getSpeed();
                // Average speed is the running sum of all recorded speeds over the point count:
                // speeds 2, 4 and 6 give 12 / 3 = 4. The sum lives in preferences, so it survives
                // a service restart and is reset when stopTrack finishes a track with points or a new
                // track is created.
                self.mCurrentTrack.setAvgSpeed(accuSpeed / self.mCurrentTrack.getTrackPointList().size());
                self.saveAccumulatedSpeed(accuSpeed);

                // Calculate the distance between currentTrack point to the last track point
                if (self.mCurrentTrack.getTrackPointList().size() > 1) {
                    // The newest and the previous point are the last two in the list. Only
                    // latitude and longitude are compared, so altitude changes add nothing to the
                    // distance.
                    TrackPoint prev_trackpoint = self.mCurrentTrack.getTrackPointList().get(self.mCurrentTrack.getTrackPointList().size() - 2);
                    TrackPoint last_trackpoint = self.mCurrentTrack.getTrackPointList().get(self.mCurrentTrack.getTrackPointList().size() - 1);

                    Location prev_loc = new Location("");
                    prev_loc.setLatitude(prev_trackpoint.getLatitude());
                    prev_loc.setLongitude(prev_trackpoint.getLongitude());

                    Location last_loc = new Location("");
                    last_loc.setLatitude(last_trackpoint.getLatitude());
                    last_loc.setLongitude(last_trackpoint.getLongitude());

                    double d = last_loc.distanceTo(prev_loc);  // d is in meters

                    self.mCurrentTrack.setDistance(self.mCurrentTrack.getDistance() + d);
                }

                Date tracking_end = new Date();
                // Wall-clock milliseconds since the start date, so a resumed track also counts the
                // time the service was not running.
                self.mCurrentTrack.setDuration(tracking_end.getTime() - self.mCurrentTrack.getStartDate().getTime());
                self.trackDB.store(self.mCurrentTrack);
                self.trackDB.unlockForID(self.mCurrentTrack.getId());

                updated1 = true;
                // Updated only after a point is stored, so a tick with no fix leaves the interval
                // open and the next tick tries again.
                self.lastRecording = SystemClock.elapsedRealtime();
            } else {
                updated1 = false;
            }

            // Checked on every tick whether or not a point was recorded, so points keep being sent
            // on sendingTrackInterval.
            if (self.shouldSendLocation()) {
                // Send locations scheduler here...
                self.lastUpdate = SystemClock.elapsedRealtime();
                self.sendUnsentTrackPoints();
                updated1 = true;
            }

            // update notification
            if (updated1) {
                // The notification is refreshed only when a point was stored or a send was
                // attempted on this tick.
                self.updateNotifiers();
            }
        });
    }

    /**
     * SharedPreferences has no double type, so the sum is stored as its raw long bits and
     * getAccumulatedSpeed reverses this with longBitsToDouble. The default of 0 bits reads back as
     * 0.0.
     */
    private void saveAccumulatedSpeed(double speed) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        prefs.edit().putLong("TRACK_SERVICE_ACCU_SPEED_KEY", Double.doubleToRawLongBits(speed)).apply();
    }

    private double getAccumulatedSpeed() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        return Double.longBitsToDouble(prefs.getLong("TRACK_SERVICE_ACCU_SPEED_KEY", 0));
    }

    /**
     * Acts once per recording, because isRecording is cleared first. A track with no points only
     * shows a toast and is left unstored; otherwise the stored copy gets its final duration and
     * the finished flag under the track lock, and the speed sum is reset.
     */
    private void stopTrack() {
        if (isRecording && mCurrentTrack != null) {
            isRecording = false;

            if (mCurrentTrack.getTrackPointList().size() == 0) {
                GlobalToaster.makeToast(getString(R.string.tracking_location_empty_not_saved_msg), Gravity.BOTTOM);
            } else {
                GlobalToaster.makeSuccessToast(getString(R.string.tracking_location_saved_msg), Gravity.BOTTOM);

                trackDB.lockForID(mCurrentTrack.getId());
                mCurrentTrack = trackDB.findById(mCurrentTrack.getId(), BaseDatabase.FilterCriteria.None);
                Date end = new Date();
                mCurrentTrack.setDuration(end.getTime() - mCurrentTrack.getStartDate().getTime());
                mCurrentTrack.finished = true;
                trackDB.store(mCurrentTrack);
                trackDB.unlockForID(mCurrentTrack.getId());

                saveAccumulatedSpeed(0);
            }
        }
    }

    /**
     * Sends the current track's points, or uses id 0 when there is no track, through
     * TrackSenderTask on the calling thread. An interruption is only printed.
     */
    private void sendUnsentTrackPoints() {
        long trackID = 0;
        if (mCurrentTrack != null) {
            trackID = mCurrentTrack.getId();
        }
        TrackSenderTask workerTask = new TrackSenderTask(getApplicationContext(), trackID);
        try {
            workerTask.execute();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs only when the user is logged in and the network is up. The work then runs on the
     * tracking executor in four ordered phases: create tracks missing on the server, upload unsent
     * points, force tracks finished while tracking is off, and finish the finished tracks on the
     * server.
     */
    public static void triggerUploadPoints(final Context aContext) {
        final UserPreferences userPrefs = UserPreferences.sharedPrefs();
        if (userPrefs.isLoggedIn() && NetworkStateReceiver.checkConnectivityNow(aContext)) {
            userPrefs.getTrackingExecutor().execute(() -> {
                TrackDatabase trackDB = TrackDatabase.getInstance(aContext);
                TrackPointDatabase trackPointDB = TrackPointDatabase.getInstance(aContext);
                TrackingAPIManager trackingMgr = new TrackingAPIManager(aContext);

                Log.i(TAG, "Checking for tracks that need creating, points uploading, or finishing on the server..");
                // Don't try to auto-submit the current track, because the user might still be adding points
                long trackIDToAvoid = -1234;
                if (userPrefs.isTrackingEnabled()) {
                    Track lastTrack = trackDB.findLastTrack(false);
                    if (lastTrack != null) {
                        trackIDToAvoid = lastTrack.getId();
                    }
                }
                for (Track unsentTrack : trackDB.findUncreatedTracks(BaseDatabase.FilterCriteria.Username)) {
                    if (unsentTrack.getId() != trackIDToAvoid) {
                        // A serverOriginalUID of zero or less marks a track the server does not
                        // know yet. Each such track is sent by its own TrackSenderTask, one after
                        // another.
                        if (unsentTrack.serverOriginalUID <= 0) {
                            Log.i(TAG, "Found a track that isn't even created on the server yet (" + unsentTrack.getName() + ")");
                            TrackSenderTask workerTask = new TrackSenderTask(aContext, unsentTrack.getId());
                            try {
                                workerTask.execute();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                // Split the unsent points per track and send them
                List<TrackPoint> unsentPointList = trackPointDB.findUnsentTrackPointsForCurrentServerUser(trackIDToAvoid);
                // Points for all tracks except the skipped one are grouped and posted per track. A
                // failure is only logged.
                if (unsentPointList.size() > 0) {
                    Log.i(TAG, "Checked and found " + unsentPointList.size() + " unsent track points.");
                    if (!splitAndSendTrackPointList(trackDB, trackingMgr, unsentPointList)) {
                        Log.e(TAG, "got error doing splitAndSendTrackPoints");
                    }
                }

                // Mark unfinished tracks as finished when tracking is off
                if (!userPrefs.isTrackingEnabled()) {
                    // With tracking off, any unfinished track other than the skipped one is marked
                    // finished under its lock, so the next phase also finishes it on the server.
                    for (Track aTrack : trackDB.findAll(BaseDatabase.FilterCriteria.None)) {
                        if (!aTrack.finished && aTrack.getId() != trackIDToAvoid) {
                            Log.e(TAG, "Found a track that's not set finished although tracking is set off! Setting it to finished.. But if you catch this error log, investigate why!");
                            trackDB.lockForID(aTrack.getId());
                            Track t = trackDB.findById(aTrack.getId(), BaseDatabase.FilterCriteria.None);
                            t.finished = true;
                            trackDB.store(t);
                            trackDB.unlockForID(aTrack.getId());
                        }
                    }
                }

                // Finish the finished but unsent tracks on the server
                List<Track> trackList = trackDB.findUnsentFinishedTracks(BaseDatabase.FilterCriteria.ServerAndUsername);
                if (trackList.size() > 0) {
                    Log.i(TAG, "Checked and found " + trackList.size() + " finished but unsent tracks to finish on server");
                    for (Track aLeftoverTrack : trackList) {
                        // The semaphore starts with zero permits, so acquire blocks until the
                        // callback releases it. The callback releases it whatever the outcome, so
                        // tracks are finished strictly one after another.
                        final Semaphore finishSphore = new Semaphore(0);
                        trackingMgr.postFinishTrack(aLeftoverTrack, ((success, result, server_uid) -> finishSphore.release()));
                        try {
                            finishSphore.acquire();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        } else {
            Log.i(TAG, "Went to upload unsent track points but you're either offline or in offline mode.");
        }
    }

    /**
     * Groups points by track id, logging and skipping points already marked uploaded, then posts
     * each group and waits for its reply. It stops at the first failure and returns false;
     * otherwise it returns true, including when there are no groups. For points on tracks 5, 5 and
     * 7 it makes two posts, in HashMap order rather than input order.
     */
    private static boolean splitAndSendTrackPointList(TrackDatabase aDB, TrackingAPIManager aAPI, List<TrackPoint> aList) {
        // group points by trackID
        HashMap<Long, ArrayList<TrackPoint>> pointsMap = new HashMap<>();
        for (TrackPoint point : aList) {
            if (!point.isUploaded) {
                if (!pointsMap.containsKey(point.getTrackID())) {
                    ArrayList<TrackPoint> pointsPerTrackID = new ArrayList<>();
                    pointsMap.put(point.getTrackID(), pointsPerTrackID);
                }
                pointsMap.get(point.getTrackID()).add(point);
            } else {
                Log.e(TAG, "You're trying to resend an already sent track point! Please address this...");
            }
        }
        // A holder is needed because the callback lambda cannot assign a local. It starts true so
        // that an empty map yields true.
        final BoolHolder returnIVal = new BoolHolder();
        returnIVal.flag = true;

        for (List<TrackPoint> someListOfSamePoints : pointsMap.values()) {
            // Every point in a group shares one track id, so the first point identifies the track.
            Track t = aDB.findById(someListOfSamePoints.get(0).getTrackID(), BaseDatabase.FilterCriteria.None);
            Log.i(TAG, "Uploading remaining unsent points for track " + t.getName());

            final Semaphore sphore = new Semaphore(0);

            aAPI.postNewTrackLocations(someListOfSamePoints, t, ((isSuccess, error, result) -> {
                returnIVal.flag = isSuccess;

                sphore.release();
            }));

            try {
                sphore.acquire();
            } catch (InterruptedException e) {
                e.printStackTrace();
                returnIVal.flag = false;
            }
            if (!returnIVal.flag) {
                break;
            }
        }
        return returnIVal.flag;
    }

    /**
     * With an interval of 5000 and a last recording at 10000, this returns true from 15000 on. The
     * interval is read from preferences on each call, so a change applies on the next tick.
     */
    private boolean shouldRegisterLocation() {
        long millis = SystemClock.elapsedRealtime();
        long interval = userPrefs().recordingTrackInterval();
        // Check interval time
        return lastRecording + interval <= millis;
    }

    private boolean shouldSendLocation() {
        long millis = SystemClock.elapsedRealtime();
        long interval = userPrefs().sendingTrackInterval();
        // Check interval time
        if (lastUpdate + interval <= millis) {
            Log.i(TAG, "Send new location");
            return true;
        }
        return false;
    }

    /**
     * Calls UserPreferences.init with the application context on every use.
     */
    private UserPreferences userPrefs() {
        return UserPreferences.init(getApplicationContext());
    }

    /**
     * Reports the share of the current track's stored points that have been sent, posts it in the
     * notification, and then broadcasts the track id locally. It returns early when there is no
     * current track or when the database has no copy of it.
     */
    private void updateNotifiers() {
        if (mCurrentTrack == null) {
            Log.e(TAG, "current track = null, can't call updateNotifiers");
            return;
        }

        TrackPointDatabase pointDB = TrackPointDatabase.getInstance(getApplicationContext());
        int unsent = pointDB.findAllTrackPointsUnsent(mCurrentTrack.getId()).size();

        Track currentTrackCopy = trackDB.findById(mCurrentTrack.getId(), BaseDatabase.FilterCriteria.None);

        if (currentTrackCopy == null) {
            Log.e(TAG, "current track copy = null, can't call updateNotifiers. ( mCurrentTrack ID = " + mCurrentTrack.getId() + ")");
            return;
        }

        int all_tracks_total = currentTrackCopy.getTrackPointList().size();

        // The int cast applies to the product before the division, so the division truncates: 2 of
        // 3 points sent gives 200 / 3 = 66.
        int uploadedPercent = (int) ((all_tracks_total - unsent) * 100.0F) / currentTrackCopy.getTrackPointList().size();

        long now = System.currentTimeMillis();
        String tickerText = getString(userPrefs().notificationAppNameID);
        String contentTitle = getString(userPrefs().notificationAppNameID);
        String uploadedMessage = String.format(getString(R.string.sent_new_locations_format), uploadedPercent);
        String contentText = formatTime(now) + ": " + uploadedMessage;

        Context context = getApplicationContext();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NotificationChannelManager.CHANNEL_ONE_ID);
        builder.setTicker(tickerText);
        builder.setContentTitle(contentTitle);
        builder.setContentText(contentText);
        if (notificationResumeClass != null) {
            // Build intent for notification content
            Intent viewIntent = new Intent(this, notificationResumeClass);
            viewIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pendingViewIntent = PendingIntent.getActivity(this, 0, viewIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingViewIntent);
        }

        // Set notification icon
        final UserPreferences userPrefs = userPrefs();
        int mNotificationBarIconResIds = userPrefs.getAptNotificationBarIcon();
        if (mNotificationBarIconResIds != 0) {
            builder.setSmallIcon(mNotificationBarIconResIds);
        }

        builder.setWhen(now);

        // On Android O and later, the channel id is set again to a fixed id, replacing the one
        // passed to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId("galdeto.asign.default");
        }
        // Uses the same id as NOTIFICATION_ID, so this replaces the foreground notification
        // instead of adding a second one.
        AsignNotificationHelper.getInstance().getNotificationManager().notify(4, builder.build());

        //Inform some broadcast receivers
        Intent broadcastIntent = new Intent(TrackingService.kTrackingServiceSentStatus);
        broadcastIntent.putExtra(TrackingService.kTrackingServiceExtraTrackID, mCurrentTrack.getId());

        // LocalBroadcastManager delivers only to receivers inside this app process.
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);

        lbm.sendBroadcast(broadcastIntent);
    }

    /**
     * Forwards to SmartLocation with the same false flag that onStartCommand passes to start.
     */
    public void updateLocationInterval() {
        smartLocation.updateLocationInterval(false);
    }

    /**
     * Formats a 24-hour time with US digits in the device's default time zone. A new formatter is
     * created on each call.
     */
    private String formatTime(long aTime) {
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss", Locale.US);
        return formatter.format(new Date(aTime));
    }

    /**
     * Builds the first foreground notification with fixed text. updateNotifiers later replaces it
     * under the same id with upload progress.
     */
    private Notification buildNotification() {
        final UserPreferences userPrefs = userPrefs();
        String contentTitle;
        contentTitle = getString(userPrefs.notificationAppNameID);
        String contentText = "Location tracking enabled";

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getBaseContext(), NotificationChannelManager.CHANNEL_ONE_ID);
        builder.setContentTitle(contentTitle);
        builder.setContentText(contentText);

        if (notificationResumeClass != null) {
            // Build intent for notification content
            Intent viewIntent = new Intent(this, notificationResumeClass);
            viewIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pendingViewIntent = PendingIntent.getActivity(this, 0, viewIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingViewIntent);
        }

        // Set notification icon
        int mNotificationBarIconResIds = userPrefs.getAptNotificationBarIcon();
        if (mNotificationBarIconResIds != 0) {
            builder.setSmallIcon(mNotificationBarIconResIds);
        }

        builder.setWhen(System.currentTimeMillis());

        return builder.build();
    }

    /**
     * Affects only notifications built after this call, including the next progress update.
     */
    public void setNotificationResumeClass(Class<?> notificationResumeClass) {
        this.notificationResumeClass = notificationResumeClass;
    }

    /**
     * Mutable box that lets the upload callback pass its success flag back to the waiting thread.
     */
    static class BoolHolder {
        public boolean flag = false;
    }
}
