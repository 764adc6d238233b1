/*
 * Runs EMSyncManager against the stub server that ServerRule provides. Each test first uploads a
 * photo through the job dispatcher and waits until it is uploaded and the sync queue is empty,
 * then queues its own sync jobs for that photo and runs sync on a separate thread with a time
 * limit. Results are read from the stub server's JSON state, where the photo is found by its
 * signature.
 */
package galdeto.asign.client.database.ormdata.metadataSync;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;

import galdeto.asign.client.Items;
import galdeto.asign.client.database.ObservationDatabase;
import galdeto.asign.client.database.ObservationSetDatabase;
import galdeto.asign.client.entity.variants.PhotoEntity;
import galdeto.asign.client.jobdispatcher.AsignJobDispatcher;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.ServerRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class EMSyncManagerTest {
    @Rule
    public ServerRule server = new ServerRule();

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Waiting on both conditions makes sure the upload's own sync jobs are gone before a test
     * queues its own; the reloaded copy carries the values the upload stored.
     */
    private PhotoEntity uploadedPhoto(int color) {
        server.logIn();
        long set = ObservationSetDatabase.getInstance(context).createNewObservationSet("Collection", false, true);
        PhotoEntity photo = Items.photo(context, set, color, null, true);
        AsignJobDispatcher.getInstance().startEntityUploadJob(context, true, "");
        Items.waitFor(() -> Items.reload(photo).isUploaded() && EMSyncManager.getInstance().syncJobCount() == 0);
        return Items.reload(photo);
    }

    /**
     * A linear search of the server's photos; it returns null when no signature matches, and
     * callers then fail on the null.
     */
    private JsonObject serverPhoto(String signature) {
        for (JsonElement e : server.server().state().getAsJsonArray("photos")) {
            if (signature.equals(e.getAsJsonObject().get("signature").getAsString())) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** Runs sync on its own thread, as syncBackground does; false if it is still blocked after 10 s. */
    private boolean syncEnds() throws InterruptedException {
        // The daemon flag stops a sync that never returns from keeping the test JVM alive.
        Thread thread = new Thread(() -> EMSyncManager.getInstance().sync(context));
        thread.setDaemon(true);
        thread.start();
        // Waits up to 10 000 ms; if the thread is still alive afterwards, the result is false.
        thread.join(10000);
        return !thread.isAlive();
    }

    @Test
    public void captionAndLocationJobsReachTheServer() throws InterruptedException {
        PhotoEntity photo = uploadedPhoto(Color.GREEN);
        photo.setCaption("bridge at dusk");
        Location moved = new Location("user");
        moved.setLatitude(60.5);
        moved.setLongitude(11.25);
        photo.setLocation(moved);
        // Storing before queuing the jobs puts the new caption and location in the database before
        // sync runs.
        ObservationDatabase.getInstance().store(photo);
        EMSyncManager.getInstance().appendSyncJob(new EMSyncJob(photo.getId(), 2));
        EMSyncManager.getInstance().appendSyncJob(new EMSyncJob(photo.getId(), 3));

        assertEquals(true, syncEnds());

        JsonObject onServer = serverPhoto(photo.getSignature());
        assertEquals("bridge at dusk", onServer.get("caption").getAsString());
        assertEquals(60.5, onServer.get("locationLatitude").getAsDouble(), 1e-6);
        // Both queued jobs must have been taken off the queue once sync returns.
        assertEquals(0, EMSyncManager.getInstance().syncJobCount());
    }

    @Test
    public void voiceCaptionJobWithoutCaptionFileEndsWithoutSending() throws InterruptedException {
        PhotoEntity photo = uploadedPhoto(Color.YELLOW);
        // No caption file was ever recorded for this photo before the job is queued.
        EMSyncManager.getInstance().appendSyncJob(new EMSyncJob(photo.getId(), 0));

        assertEquals(true, syncEnds());
        // The server's audioCaption field must not have become a JSON object.
        assertFalse(serverPhoto(photo.getSignature()).get("audioCaption").isJsonObject());
    }
}
