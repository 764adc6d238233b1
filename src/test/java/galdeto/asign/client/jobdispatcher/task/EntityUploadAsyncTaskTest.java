/*
 * Exercises the entity upload job through AsignJobDispatcher against the stub server. Photos and
 * texts are created in a fresh collection, the job is started, and the test waits on reloaded
 * entities, stub server state and local broadcasts. The cases cover a normal upload with metadata
 * sync, photos whose thumbnail was removed, and runs while logged out or with the server
 * unreachable. After those runs the items must be neither sent nor flagged, so the next run sends
 * them.
 */
package galdeto.asign.client.jobdispatcher.task;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import galdeto.asign.client.Items;
import galdeto.asign.client.UserPreferences;
import galdeto.asign.client.database.ObservationDatabase;
import galdeto.asign.client.database.ObservationSetDatabase;
import galdeto.asign.client.database.ormdata.metadataSync.EMSyncJob;
import galdeto.asign.client.database.ormdata.metadataSync.EMSyncManager;
import galdeto.asign.client.entity.variants.PhotoEntity;
import galdeto.asign.client.entity.variants.TextEntity;
import galdeto.asign.client.jobdispatcher.AsignJobDispatcher;
import galdeto.asign.client.jobdispatcher.EntityUploadJobService;
import galdeto.asign.client.media.ThumbnailManager;
import galdeto.asign.client.task.Priority;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import stubserver.ServerRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EntityUploadAsyncTaskTest {
    @Rule
    public ServerRule server = new ServerRule();

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Each call makes a new collection for the items of one test.
     */
    private long newSet() {
        return ObservationSetDatabase.getInstance(context).createNewObservationSet("Collection", false, true);
    }

    /**
     * Scans the stub server's photos for a matching signature and returns null when none matches,
     * which the wait below treats as not yet uploaded.
     */
    private JsonObject serverPhoto(String signature) {
        for (com.google.gson.JsonElement e : server.server().state().getAsJsonArray("photos")) {
            if (signature.equals(e.getAsJsonObject().get("signature").getAsString())) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    @Test
    public void uploadJobSendsPhotosAndTextsThenSyncsMetadata() {
        server.logIn();
        List<String> broadcasts = new ArrayList<>();
        // Records each broadcast as its action plus the entity hash extra, so a broadcast without
        // that extra shows as "null".
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent.getAction() + " " + intent.getStringExtra("kUploadServiceEntityHash"));
            }
        };
        IntentFilter filter = new IntentFilter("kUploadServiceWillUploadNotification");
        filter.addAction("kUploadServiceDidUploadNotification");
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);

        long set = newSet();
        PhotoEntity photo = Items.photo(context, set, Color.RED, "two words", false);
        // Priority and the ready flag are set before storing, so the stored photo carries them
        // into the upload.
        photo.setPriority(Priority.CAUTION);
        photo.setReadyForUpload(true);
        ObservationDatabase.getInstance().store(photo);
        TextEntity text = Items.text(context, set, "Hello world", true);

        AsignJobDispatcher.getInstance().startEntityUploadJob(context, true, "");
        // Waits for both items to be uploaded, for the photo to reach the server with priority
        // CAUTION sent as "2", and for a did-upload broadcast with no entity hash.
        Items.waitFor(() -> Items.reload(photo).isUploaded() && Items.reload(text).isUploaded()
                && serverPhoto(photo.getSignature()) != null
                && "2".equals(serverPhoto(photo.getSignature()).get("priority").getAsString())
                && broadcasts.contains("kUploadServiceDidUploadNotification null"));

        PhotoEntity sent = Items.reload(photo);
        // The stored server address is the loopback host with the stub's transfer port.
        assertEquals("127.0.0.1:" + server.server().transferPort(), sent.serverURI);
        assertEquals(ServerRule.USER, sent.username);
        assertFalse(sent.isUploadingNow());
        JsonObject onServer = serverPhoto(photo.getSignature());
        assertEquals("two words", onServer.get("caption").getAsString());
        assertTrue(onServer.get("preview").isJsonObject());
        JsonArray messages = server.server().state().getAsJsonArray("messages");
        // The text arrives on the server as the single message holding its body.
        assertEquals(1, messages.size());
        assertTrue(messages.toString().contains("Hello world"));
        assertEquals(ServerRule.USER, Items.reload(text).username);
        // Each item gets a will-upload broadcast carrying its own hash.
        assertTrue(broadcasts.contains("kUploadServiceWillUploadNotification " + photo.getHash()));
        assertTrue(broadcasts.contains("kUploadServiceWillUploadNotification " + text.getHash()));
    }

    @Test
    public void photoWithoutThumbnailIsNotLeftFlaggedUploading() {
        server.logIn();
        PhotoEntity photo = Items.photo(context, newSet(), Color.BLUE, null, false);
        photo.setReadyForUpload(true);
        ObservationDatabase.getInstance().store(photo);
        // Removing the thumbnail after storing leaves a photo that is ready for upload but has no
        // thumbnail to send.
        new ThumbnailManager(context).removeThumbnailForEntity(photo);
        boolean[] done = new boolean[1];
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                done[0] = true;
            }
        }, new IntentFilter("kUploadServiceDidUploadNotification"));

        AsignJobDispatcher.getInstance().startEntityUploadJob(context, true, "");
        // Waiting for the job to stop uploading, as well as for the broadcast, makes sure the
        // flags checked below are final.
        Items.waitFor(() -> done[0] && !EntityUploadJobService.isUploadingNow());

        PhotoEntity after = Items.reload(photo);
        assertFalse(after.isUploaded());
        assertFalse(after.isUploadingNow());
    }

    @Test
    public void photoWithoutThumbnailDoesNotHoldBackTheNextPhoto() {
        server.logIn();
        long set = newSet();
        PhotoEntity first = Items.photo(context, set, Color.GREEN, null, false);
        first.setReadyForUpload(true);
        ObservationDatabase.getInstance().store(first);
        new ThumbnailManager(context).removeThumbnailForEntity(first);
        PhotoEntity second = Items.photo(context, set, Color.YELLOW, null, false);
        second.setReadyForUpload(true);
        ObservationDatabase.getInstance().store(second);

        runUploadJob();

        // The first photo stays unsent, while the one after it still goes up in the same run.
        assertFalse(Items.reload(first).isUploaded());
        assertTrue(Items.reload(second).isUploaded());
    }

    /**
     * Runs the upload job and waits for its run to end: the sync at the end of every run takes the
     * null-test job queued here, then the uploading flag is cleared.
     */
    private void runUploadJob() {
        EMSyncManager.getInstance().appendSyncJob(new EMSyncJob());
        AsignJobDispatcher.getInstance().startEntityUploadJob(context, true, "");
        Items.waitFor(() -> !nullTestJobQueued() && !EntityUploadJobService.isUploadingNow());
    }

    /**
     * True while any queued sync job in the DAO still has the null-test data type.
     */
    private static boolean nullTestJobQueued() {
        for (EMSyncJob job : EMSyncJob.Session().getEMSyncJobDao().loadAll()) {
            if (job.getSyncDataType() == EMSyncJob.SDTypeNullTest) {
                return true;
            }
        }
        return false;
    }

    /**
     * Both items must be neither uploaded nor flagged as uploading, and the stub server must hold
     * no photos or messages.
     */
    private void assertKeptForTheNextRun(PhotoEntity photo, TextEntity text) {
        assertFalse(Items.reload(photo).isUploaded());
        assertFalse(Items.reload(photo).isUploadingNow());
        assertFalse(Items.reload(text).isUploaded());
        assertFalse(Items.reload(text).isUploadingNow());
        assertEquals(0, server.server().state().getAsJsonArray("photos").size());
        assertEquals(0, server.server().state().getAsJsonArray("messages").size());
    }

    @Test
    public void uploadWhileLoggedOutLeavesTheItemsForTheNextRun() {
        // An empty user name and password mean the app is logged out for the first run.
        UserPreferences.sharedPrefs().setUserName("");
        UserPreferences.sharedPrefs().setPassword("");
        long set = newSet();
        PhotoEntity photo = Items.photo(context, set, Color.CYAN, null, true);
        // Both items are created with upload set, so only the missing login holds them back.
        TextEntity text = Items.text(context, set, "Sent later", true);

        runUploadJob();
        assertKeptForTheNextRun(photo, text);

        // After logging in, a second run sends both items kept from the first.
        server.logIn();
        runUploadJob();
        assertTrue(Items.reload(photo).isUploaded());
        assertTrue(Items.reload(text).isUploaded());
    }

    @Test
    public void uploadWithTheServerDownLeavesTheItemsForTheNextRun() throws IOException {
        server.logIn();
        int dead;
        // Binding port 0 on loopback takes a free port, and closing the socket at the end of the
        // try leaves nothing listening there, so connections to it fail.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            dead = socket.getLocalPort();
        }
        UserPreferences prefs = UserPreferences.sharedPrefs();
        prefs.setPort(dead);
        prefs.setHttpsPort(dead);
        long set = newSet();
        PhotoEntity photo = Items.photo(context, set, Color.MAGENTA, null, true);
        TextEntity text = Items.text(context, set, "Sent when up", true);

        runUploadJob();
        assertKeptForTheNextRun(photo, text);

        // Pointing the ports back at the stub's transfer and HTTP ports lets the second run reach
        // it.
        prefs.setPort(server.server().transferPort());
        prefs.setHttpsPort(server.server().httpPort());
        runUploadJob();
        assertTrue(Items.reload(photo).isUploaded());
        assertTrue(Items.reload(text).isUploaded());
    }
}
