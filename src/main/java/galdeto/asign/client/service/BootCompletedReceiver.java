/*
 * Reacts to the device boot broadcast by posting a reminder notification that asks the user to
 * open the app to resume tracking. It does this only when the tracking preference in the shared
 * UserPreferences is on. onReceive filters on the broadcast action and that preference.
 * showNotification then builds the notification from a preference-supplied icon and tap target and
 * posts it under the fixed ID 8007.
 */
package galdeto.asign.client.service;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import galdeto.asign.client.R;
import galdeto.asign.client.UserPreferences;
import galdeto.asign.client.dialog.AsignNotificationHelper;
import galdeto.asign.client.notification.NotificationChannelManager;

/**
 * This Broadcast Receiver will be called upon receiving the boot.completed signal from Android after
 * the device has completed its boot or reboot process.
 *
 */

public class BootCompletedReceiver extends BroadcastReceiver {

    public static final String kBootCompletedReceiverStartedAfterBoot = "kBootCompletedReceiverStartedAfterBoot";

    @Override
    public void onReceive(Context context, Intent intent) {

            // Both conditions must hold; any other broadcast action, or tracking switched off,
            // leaves the receiver doing nothing.
            if(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED) &&
                UserPreferences.sharedPrefs().isTrackingEnabled()) {
                //remind the user to resume tracking
                showNotification(context, "ASIGN Tracking in Progress", "Please open " + context.getString(R.string.app_name) + " to resume tracking!");
            }
    }

    private void showNotification(Context context, String title, String text){
        long when = System.currentTimeMillis();
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, NotificationChannelManager.CHANNEL_ONE_ID);
        mBuilder.setTicker(title);
        mBuilder.setContentTitle(title);
        mBuilder.setContentText(text);

        //set small icon
        int notificationBarIconID = UserPreferences.sharedPrefs().getAptNotificationBarIcon();
        // An icon ID of 0 means no resource was chosen, so the setter is skipped and the builder
        // keeps whatever icon it already has.
        if(notificationBarIconID != 0)
        {
            mBuilder.setSmallIcon(notificationBarIconID);
        }

        //set intent if we have a target activity to go to when tapped
        Class<?> resumeClass = UserPreferences.sharedPrefs().notificationTapToOpenClass;
        if (resumeClass != null) {
            Intent resumeIntent = new Intent(context, resumeClass);
            // CLEAR_TOP brings an existing instance of the target activity forward and removes
            // activities above it, rather than stacking a second copy.
            resumeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // FLAG_ONE_SHOT lets this pending intent be sent only once, so the first tap consumes
            // it.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resumeIntent, PendingIntent.FLAG_ONE_SHOT);
            mBuilder.setContentIntent(resultPendingIntent);
        }


        mBuilder.setWhen(when);

        // Notification channels exist from Android O onward; this call overrides the channel ID
        // passed to the builder constructor.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mBuilder.setChannelId("galdeto.asign.default");
        }
        // Because the ID is fixed, a later boot reminder replaces one that is still showing
        // instead of adding another.
        AsignNotificationHelper.getInstance().getNotificationManager().notify(8007, mBuilder.build());
    }
 }
