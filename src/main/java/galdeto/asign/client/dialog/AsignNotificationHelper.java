package galdeto.asign.client.dialog;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;

import galdeto.asign.client.R;

/**
 * Declared singleton. Used for defining notification channels (default, and whatever else in  future!).
 */

public class AsignNotificationHelper extends ContextWrapper {

   // Constants
   public static final String kASignNotificationHelperChannelIdDefault = "galdeto.asign.default";

   private static AsignNotificationHelper asignNotificationHelper;

   // Members
   private NotificationManager notificationManager;
   private NotificationChannel defaultNotificationChannel;

	/**
	 * Only the first call builds the instance; later calls return it and ignore their context
	 * argument.
	 */
	public static AsignNotificationHelper init(Context context){
		if(asignNotificationHelper==null){
			asignNotificationHelper=new AsignNotificationHelper(context);
		}
		return asignNotificationHelper;
	}

   /**
    * Constructor. This sets up the default notification channel for the application.
    *
    * @param context
    */
   public AsignNotificationHelper(Context context) {
      super(context);

	   // The manager is fetched on every API level, but a channel is only created on API 26 and
	   // later.
	   notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

      // For an app_name of "Asign" the channel is shown to the user as "Default Asign".
      String defaultChannelName = "Default " + context.getResources().getString(R.string.app_name);

      // Setup channels if API>=26
      if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
         // Create channel
         defaultNotificationChannel = new NotificationChannel(kASignNotificationHelperChannelIdDefault, defaultChannelName, NotificationManager.IMPORTANCE_DEFAULT);

         // Disable notification sound
         defaultNotificationChannel.setSound(null, null);

			defaultNotificationChannel.enableLights(true);
			defaultNotificationChannel.setShowBadge(true);

         defaultNotificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

         // Register channel
         notificationManager.createNotificationChannel(defaultNotificationChannel);
      }
   }

	/**
	 * Return the single instance of AsignNotificationHelper
	 * @return asignNotificationHelper
	 */
	public static AsignNotificationHelper getInstance(){
		// Returns null until init(Context) has been called once.
		return asignNotificationHelper;
	}

	public NotificationManager getNotificationManager(){
		return notificationManager;
	}

}// End: AsignNotificationHelper (singleton)
