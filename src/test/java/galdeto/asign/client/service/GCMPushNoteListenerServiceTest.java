/*
 * Feeds push messages to GCMPushNoteListenerService as start-intent extras and checks each
 * notification_type with the app in the background. Type 0 posts a notification and an alert
 * broadcast. Type 1 starts the region request job. Type 2 keeps a conversation message for alice
 * and drops one for bob. Types 3, 4 and 5 leave no trace without their features. setUp logs in on
 * the stub server and records every local broadcast of three push actions, so a test can check
 * that none fired. Each push starts a fresh service and idles the main looper.
 */
package galdeto.asign.client.service;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import galdeto.asign.client.database.MessageDatabase;
import galdeto.asign.client.database.ormdata.Notification;
import galdeto.asign.client.entity.message.Message;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import stubserver.ServerRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GCMPushNoteListenerServiceTest {

    @Rule public ServerRule server = new ServerRule();

    private Application app;
    /**
     * Actions of the local broadcasts received since setUp, in the order they arrived.
     */
    private final List<String> localBroadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        server.logIn();
        // One receiver is registered under three filters, so all three actions land in the same
        // list.
        BroadcastReceiver recorder = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                localBroadcasts.add(intent.getAction());
            }
        };
        for (String action : new String[]{"kGCMPushNoteReceived", "kGCMPushNoteMissionWillChange", "kGCMPushNoteMissionDidChange"}) {
            LocalBroadcastManager.getInstance(app).registerReceiver(recorder, new IntentFilter(action));
        }
    }

    /** Delivers a push message the way the Firebase stand-in does: as the start intent's extras. */
    private void push(String... keysAndValues) {
        // Every push carries "/topics/asign" as "from". keysAndValues alternates key and value; an
        // odd count would index past its end.
        Intent intent = new Intent(app, GCMPushNoteListenerService.class).putExtra("from", "/topics/asign");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        }
        Robolectric.buildService(GCMPushNoteListenerService.class, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void userFacingMessageInTheBackgroundPostsANotificationAndTheAlert() {
        push("notification_type", "0", "title", "Storm", "body", "Seek shelter");

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Looks up the notification posted with id 0.
        android.app.Notification posted = shadowOf(manager).getNotification(0);
        assertEquals("Storm", shadowOf(posted).getContentTitle().toString());
        assertEquals("Seek shelter", shadowOf(posted).getContentText().toString());
        Intent alert = null;
        // Scans every broadcast sent and keeps the last one aimed at GlobalUserAlertReceiver.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (sent.getComponent() != null && sent.getComponent().getClassName().equals(GlobalUserAlertReceiver.class.getName())) {
                alert = sent;
            }
        }
        // The alert text is the title, a colon, a blank line, then the body.
        assertEquals("Storm:\n\nSeek shelter", alert.getStringExtra("message"));
        // The notification already sounds, so the alert stays quiet.
        assertEquals(false, alert.getBooleanExtra("playAudio", true));
    }

    @Test
    public void regionRequestInTheBackgroundStartsTheRegionJob() throws Exception {
        push("notification_type", "1");

        // Success is read from the log: the job writes a line under tag ROIRequestsTask that
        // starts with the stub server's transfer address.
        String listed = "Listing requests from server: 127.0.0.1:" + server.server().transferPort();
        boolean jobRan = false;
        // Polls at most 400 times, 25 ms apart, idling the main looper each round, because the job
        // can finish after the push returns.
        for (int i = 0; i < 400 && !jobRan; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ROIRequestsTask")) {
                jobRan |= item.msg.startsWith(listed);
            }
        }
        assertTrue(jobRan);
    }

    @Test
    public void conversationMessageIsStoredAndOneForAnotherUserIsDropped() {
        // This message names bob in change_data and must be dropped. The next one, for alice, must
        // keep its coordinate and its response_hash as the previous message hash.
        push("notification_type", "2", "content", "For bob", "username", "bob", "type", "1", "sent_time", "100",
                "change_data", "{\"username\":\"bob\"}");
        push("notification_type", "2", "content", "Meet at the bridge", "username", "alice", "type", "1",
                "sent_time", "1700000000", "coordinate", "59.9,10.7", "response_hash", "abc",
                "change_data", "{\"username\":\"alice\"}");

        List<Message> messages = MessageDatabase.getInstance(app).messagesForReceiver("alice", true);
        assertEquals(1, messages.size());
        assertEquals("Meet at the bridge", messages.get(0).getContent());
        assertEquals("59.9,10.7", messages.get(0).coordinateStr);
        assertEquals("abc", messages.get(0).getPrevMessageHash());
        assertTrue(MessageDatabase.getInstance(app).messagesForReceiver("bob", true).isEmpty());
    }

    @Test
    public void geoAlarmMissionAndGeneralMessagesAreIgnoredWithoutTheirFeatures() {
        // A real mission on the stub server means the type 5 request names an existing mission.
        long mission = server.server().addMission("Flood", "", null, null, 0, null);
        push("notification_type", "3");
        push("notification_type", "4", "change_type", "0");
        push("notification_type", "5", "action", "mission_request", "title", "Join Flood",
                "missions", "[{\"id\":\"" + mission + "\",\"name\":\"Flood\"}]");

        // None of the three watched actions fired, and no Notification row was stored.
        assertTrue(localBroadcasts.isEmpty());
        assertTrue(Notification.Session().getNotificationDao().loadAll().isEmpty());
    }
}
