/*
 * Stores notifications straight through the DAO, then checks that NotificationDialog lists only
 * unseen notes and that its see-all button starts NotificationsActivity. That screen must list
 * every note, show an extra-info line built from the stored JSON, and mark a note seen when it is
 * tapped. A second test pushes a note through a local broadcast and then taps a row right away.
 * Every list is read after forcing a layout at 480 by 800.
 */
package galdeto.asign.client.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import galdeto.asign.client.R;
import galdeto.asign.client.activity.NotificationsActivity;
import galdeto.asign.client.database.ormdata.Notification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationDialogTest {

    /**
     * RecyclerView rows exist only after measure and layout, so each list read goes through this.
     */
    private static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
    }

    private static Notification stored(String title, long received, Date seen) {
        // The missions value is itself a JSON array written as a string, with its quotes escaped
        // twice; the extra-info line Mission: Flood comes from its name.
        Notification note = new Notification(title, "", "{\"action\":\"mission_request\",\"data\":{\"missions\":\"[{\\\"name\\\":\\\"Flood\\\"}]\"}}",
                new Date(received), 5, "alice");
        note.setDateSeen(seen);
        // insertOrReplace writes the row directly, bypassing any save logic on Notification.
        Notification.Session().getNotificationDao().insertOrReplace(note);
        return note;
    }

    @Test
    public void dialogListsUnseenNotesAndTheScreenListsAllAndATapMarksOneSeen() {
        stored("Old and seen", 1000, new Date(2000));
        stored("Join Flood", 3000, null);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        NotificationDialog dialog = NotificationDialog.newInstance(50);
        dialog.show(host.getFragmentManager(), NotificationDialog.kNotificationDialogTag);
        // Idling runs the show transaction, so getView is available.
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView unseen = dialog.getView().findViewById(R.id.dialogNotification_notificationList);
        layOut(unseen);
        // Only the note without a seen date appears in the dialog.
        assertEquals(1, unseen.getChildCount());
        assertEquals("Join Flood", ((TextView) unseen.getChildAt(0).findViewById(R.id.notificationItem_titleTextView)).getText().toString());
        dialog.getView().findViewById(R.id.dialogNotification_seeAllButton).performClick();
        // The intent fired by the see-all button is reused to build the screen, so the screen gets
        // the same extras the dialog sent.
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(NotificationsActivity.class.getName(), started.getComponent().getClassName());

        ActivityController<NotificationsActivity> controller = Robolectric.buildActivity(NotificationsActivity.class, started).setup();
        RecyclerView all = controller.get().findViewById(R.id.activityNotifications_notificationRecyclerView);
        layOut(all);
        assertEquals(2, all.getChildCount());
        // Row 0 is the note received at 3000, placed ahead of the one received at 1000.
        View newest = all.getChildAt(0);
        assertEquals("Join Flood", ((TextView) newest.findViewById(R.id.notificationItem_titleTextView)).getText().toString());
        assertEquals("Mission: Flood", ((TextView) newest.findViewById(R.id.notificationItem_extraInfoTextView)).getText().toString());
        // The older, already seen note shows no unseen marker.
        assertEquals(View.GONE, all.getChildAt(1).findViewById(R.id.notificationItem_unseenImageView).getVisibility());

        newest.performClick();
        // Laid out again so row 0 is rebound after the tap.
        layOut(all);
        assertEquals(View.GONE, all.getChildAt(0).findViewById(R.id.notificationItem_unseenImageView).getVisibility());
        List<Notification> stillUnseen = Notification.getUnseenNotifications();
        assertEquals(0, stillUnseen.size());
        // Index 1 in load order is the second note inserted, Join Flood, which now carries a seen
        // date.
        assertNotNull(Notification.Session().getNotificationDao().loadAll().get(1).getDateSeen());
    }

    @Test
    public void aTapRightAfterAPushNoteArrivesDoesNotCrashTheScreen() {
        stored("Join Flood", 3000, null);
        NotificationsActivity screen = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        RecyclerView all = screen.findViewById(R.id.activityNotifications_notificationRecyclerView);
        layOut(all);
        int before = all.getAdapter().getItemCount();
        // This note is never saved; it travels only as an intent extra.
        Notification pushed = new Notification("Join Fire", "", "{}", new Date(4000), -1, "alice");
        // sendBroadcastSync delivers before it returns, so the tap below meets the list already
        // holding the pushed note.
        LocalBroadcastManager.getInstance(screen).sendBroadcastSync(
                new Intent("kGCMPushNoteReceived").putExtra("kGCMPushNoteNotificationObject", pushed));

        all.getChildAt(0).performClick();
        layOut(all);
        // The count grows by one, and the pushed note is placed at the top.
        assertEquals(before + 1, all.getAdapter().getItemCount());
        assertEquals("Join Fire", ((TextView) all.getChildAt(0).findViewById(R.id.notificationItem_titleTextView)).getText().toString());
        // Clears every stored notification before the test ends.
        Notification.Session().getNotificationDao().deleteAll();
    }
}
