/*
 * Receives a broadcast that describes a user alert and reads its extras into instance fields,
 * filling in defaults for any missing text. It then posts a non-cancelable overlay dialog to the
 * main thread, optionally vibrates, plays the default notification sound and wakes the screen, and
 * finally posts a status-bar notification. The dialog buttons and the notification use the same
 * notification ID, so dismissing the dialog also removes the notification. A static field holds
 * the dialog currently on screen, and a new alert cancels any one still showing. For a repeating
 * alert, the positive button cancels the alarm that matches the received intent.
 */
package galdeto.asign.client.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.WindowManager;

import galdeto.asign.client.R;
import galdeto.asign.client.UserPreferences;
import galdeto.asign.client.dialog.AsignNotificationHelper;
import galdeto.asign.client.notification.NotificationChannelManager;

import java.util.Locale;

public class GlobalUserAlertReceiver extends BroadcastReceiver {

    public static final String EXTRA_MESSAGE        = "message";
    public static final String EXTRA_TURN_ON_SCREEN= "turnOnScreen";
    public static final String EXTRA_VIBRATE        = "vibrate";
    public static final String EXTRA_PLAY_AUDIO     = "playAudio";
    public static final String EXTRA_REPEAT_INTERVAL= "repeat_interval";
    public static final String EXTRA_OK_TEXT        = "okText";
    public static final String EXTRA_REPEAT_OK_TEXT = "repeatOkText";       // repeatOkText means exit
    public static final String EXTRA_REPEAT_CANCEL_TEXT = "repeatCancelText";
    public static final String EXTRA_TITLE          = "title";

    /**
     * Shared by showNotification, which posts under this ID, and by the dialog button handlers,
     * which cancel it. A second alert therefore replaces the first notification instead of adding
     * another.
     */
    private static final int kGlobalUserAlertNotificationID    = 75;

    private static final String TAG = "GeoAlarmReceiver";

    /**
     * Interval in seconds, as createRemindMessageText divides it by 60 for minutes. A missing
     * extra reads as 0, which makes the alert non-repeating.
     */
    private long repeatInterval;
    private String okText;
    private String repeatOkText;
    private String repeatRemindMeText;
    private String titleText;
    /**
     * The values below are kept in fields rather than locals because the dialog runnable posted in
     * showAlertFromSystem reads them later, on the main thread.
     */
    private boolean turnOnScreen;

    /**
     * Static so that it outlives this receiver instance. The next broadcast can then find and
     * cancel a dialog that is still on screen before showing its own.
     */
    private static AlertDialog visibleAlert;

    /**
     * Shows the alert dialog, optionally vibrates, plays a sound and wakes the screen,
     * and posts a notification.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent must carry an extras bundle, because every value below is read from it
        // without a null check.
        Bundle extras = intent.getExtras();
        // Vibration support
        boolean vibrate             = extras.getBoolean(EXTRA_VIBRATE);
        // Screen wake-up support
        turnOnScreen                = extras.getBoolean(EXTRA_TURN_ON_SCREEN);
        // Audio bell support
        boolean playAudio           = extras.getBoolean(EXTRA_PLAY_AUDIO);
        String message              = extras.getString(EXTRA_MESSAGE);

        // Ok/Exit text buttons
        okText = extras.getString(EXTRA_OK_TEXT);
        // getString returns null for an absent key, and the checks below replace those nulls with
        // resource defaults.
        repeatOkText = extras.getString(EXTRA_REPEAT_OK_TEXT);
        repeatRemindMeText = extras.getString(EXTRA_REPEAT_CANCEL_TEXT);
        titleText = extras.getString(EXTRA_TITLE);

        // Repeat interval if one given (in seconds)
        repeatInterval              = extras.getLong(EXTRA_REPEAT_INTERVAL);

        // determine if the alert should be repeatable or not
        boolean isRepeated          = repeatInterval > 0;

        // Correct for any missing values.
        if(okText == null)
            okText = context.getString(R.string.geo_alarms_dialog_done);
        if(repeatOkText == null)
            repeatOkText = context.getString(R.string.geo_alarms_dialog_done);
        // This must stay after repeatInterval is read, because the default remind text is built
        // from that interval.
        if(repeatRemindMeText == null)
            repeatRemindMeText = createRemindMessageText(context);
        if(titleText == null)
            titleText = context.getString(R.string.global_alert_default_title);

        // The message is only logged here. It travels on to both the dialog and the notification.
        Log.d(TAG, "GLOBAL USER ALERT: " + message + " play audio = " + playAudio);

        // The alert is shown as a system overlay window, posted on the main thread.
        showAlertFromSystem(context, intent, message, isRepeated);

        // Vibration support
        if(vibrate) {
            Vibrator vibrator = (Vibrator) context.getSystemService(
                    Context.VIBRATOR_SERVICE);
            // vibration pattern, played once
            long[] pattern = {0, 300, 200, 300, 200, 300, 200, 300, 200, 300};
            // The pattern starts with a 0 ms delay, then alternates on and off times. That gives
            // five 300 ms pulses with 200 ms gaps, about 2.3 s in all. A repeat index of -1 plays
            // it only once.
            vibrator.vibrate(pattern, -1);
        }
        // Playing an audio notification
        if(playAudio) {
            // Any failure while looking up or playing the ringtone is printed and swallowed, so
            // the screen wake and the notification still follow.
            try {
                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone r = RingtoneManager.getRingtone(context, notification);
                r.play();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Screen wake up support
        if(turnOnScreen) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            @SuppressWarnings("deprecation")
            PowerManager.WakeLock wl = powerManager.newWakeLock(
                    PowerManager.SCREEN_DIM_WAKE_LOCK |
                            PowerManager.ACQUIRE_CAUSES_WAKEUP, "WakeUp!");
            // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired. The immediate
            // release means the lock only triggers the wake and does not hold the screen on.
            wl.acquire();
            wl.release();
        }

        // We'll put a notification in the notification area, though this won't have the
        // repeat support that the alert has.

        showNotification(context, message);

    }

    /**
     * Builds the text for the button that lets the user postpone a repeating alert,
     * expressed in minutes when the interval is a whole number of minutes, otherwise in seconds.
     */
    private String createRemindMessageText(Context context) {
        // Example: 300 s divides evenly and gives "5" plus the minute suffix, while 90 s gives
        // "90" plus the second suffix. A non-repeating alert (0) takes the minute branch, but its
        // text is never shown.
        if (repeatInterval % 60 == 0) {
            return (String.format(Locale.getDefault(), context.getResources().getString(R.string.geo_alarms_dialog_remind_me), repeatInterval/60)) + context.getResources().getString(R.string.minute_s);
        } else {
            return (String.format(Locale.getDefault(), context.getResources().getString(R.string.geo_alarms_dialog_remind_me), repeatInterval)) + context.getResources().getString(R.string.second_s);
        }
    }

    /**
     * The Android view calls below must run on the main thread, so all of the work is posted
     * there. The broadcast thread returns without waiting for the dialog.
     */
    private void showAlertFromSystem(final Context context, final Intent intent, final String finalMessage, final boolean repeated ) {

        // The handler is created against the main looper explicitly so this works
        // regardless of the calling thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alertDialogBuilder =
                        new AlertDialog.Builder(new ContextThemeWrapper(
                                context, R.style.AlertDialogTheme));

                alertDialogBuilder.setTitle(titleText)
                        .setMessage(finalMessage)
                        .setCancelable(false);

                if(repeated) {
                    // The remind button only dismisses the dialog and leaves any scheduled repeat
                    // of the alarm in place, so the alert comes back after the interval.
                    alertDialogBuilder = alertDialogBuilder.setNegativeButton(repeatRemindMeText, (dialog, which) -> {
                                visibleAlert.cancel();
                            })
                            .setPositiveButton(repeatOkText, (dialog, which) -> {
                                visibleAlert.cancel();
                                // The user is done with this alert, so cancel the pending
                                // repeat of this alarm.
                                AlarmManager cancelThisAlarmManager =
                                        (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                                // Android matches PendingIntents by the intent's action, data,
                                // type, class and categories, not its extras. Recreating one from
                                // the same intent with request code 0 therefore finds the alarm
                                // that delivered this broadcast.
                                cancelThisAlarmManager.cancel(PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));

                                AsignNotificationHelper.getInstance().getNotificationManager().cancel(kGlobalUserAlertNotificationID);
                            });
                }
                else {
                    alertDialogBuilder = alertDialogBuilder.setPositiveButton(okText, (dialog, which) -> {
                                visibleAlert.cancel();
                                AsignNotificationHelper.getInstance().getNotificationManager().cancel(kGlobalUserAlertNotificationID);
                            });
                }

                // Only one alert is on screen at a time: an older dialog still showing is
                // cancelled before the static field is overwritten.
                if (visibleAlert != null && visibleAlert.isShowing()) {
                    visibleAlert.cancel();
                }

                visibleAlert = alertDialogBuilder.create();

                // exposed beyond application
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // From Android O, non-system apps must use the application overlay type for
                    // windows drawn over other apps.
                    visibleAlert.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                }
                else {
                    visibleAlert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                }

                // These flags let the dialog appear over the lock screen and turn the display on,
                // in addition to the wake lock used in onReceive.
                visibleAlert.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

                // From API 23 the overlay permission must be granted at runtime. Without it the
                // dialog is built but not shown, while the vibration, sound and notification still
                // happen.
                if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(context))
                        || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    visibleAlert.show();
                }
            }
        });
    }

    /**
     * Posts under the fixed alert ID, replacing any earlier alert notification. The title comes
     * from the app-name resource in UserPreferences, and titleText is used only as the ticker.
     */
    private void showNotification(Context context, String message) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
                NotificationChannelManager.CHANNEL_ONE_ID);

        builder.setTicker(titleText);
        builder.setContentTitle(context.getText(UserPreferences.init(context).notificationAppNameID));
        builder.setContentText(message);
        builder.setSmallIcon(UserPreferences.init(context).getAptNotificationBarIcon());

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android O and above, this literal channel ID replaces the one passed to the
            // builder's constructor.
            builder.setChannelId("galdeto.asign.default");
        }

        AsignNotificationHelper.getInstance().getNotificationManager().notify(kGlobalUserAlertNotificationID, builder.build());
    }
}
