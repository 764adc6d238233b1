/*
 * Checks that a boot broadcast, while tracking is on in the preferences, posts exactly one
 * notification titled "ASIGN Tracking in Progress". The main looper is idled after the broadcast
 * so the receiver runs before notifications are counted.
 */
package galdeto.asign.client.service;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import galdeto.asign.client.UserPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BootCompletedReceiverTest {

    @Test
    public void aBootWithTrackingOnRemindsTheUserToResume() {
        Application app = RuntimeEnvironment.getApplication();
        UserPreferences.sharedPrefs().setTrackingEnabled(true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Matching on the title extra ignores other notifications. The count must be exactly 1, so
        // a duplicate reminder fails the test.
        assertEquals(1, shadowOf(notifications).getAllNotifications().stream()
                .filter(n -> "ASIGN Tracking in Progress".equals(n.extras.getString("android.title"))).count());
    }
}
