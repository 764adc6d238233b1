package galdeto.asign.client.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import galdeto.asign.client.R;

/**
 * Registers the notification channel that the app's ongoing service notifications (tracking,
 * geo alarms, live import, mission stream) are posted on.
 */
public class NotificationChannelManager {

    public static final String CHANNEL_ONE_ID = "galdeto.asign.channel_one";

    /**
     * Creates the channel on Android O and later; earlier versions have no channels. Creating it
     * again only updates its name.
     */
    public static void setupNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ONE_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);
        }
    }
}
