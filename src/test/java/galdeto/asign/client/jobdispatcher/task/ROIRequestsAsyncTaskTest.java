/*
 * Checks the region-of-interest job after a photo is uploaded: requests queued on the stub server
 * for a region and for the original are sent and then cleared. The photo's local list gets one
 * region, and one notification is posted. With the contact interval set to "1", a later request is
 * picked up once the main looper's clock moves ahead, without starting the job again.
 */
package galdeto.asign.client.jobdispatcher.task;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Looper;

import galdeto.asign.client.Items;
import galdeto.asign.client.UserPreferences;
import galdeto.asign.client.database.ObservationSetDatabase;
import galdeto.asign.client.entity.Entity;
import galdeto.asign.client.entity.variants.PhotoEntity;
import galdeto.asign.client.jobdispatcher.AsignJobDispatcher;

import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import stubserver.ServerRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ROIRequestsAsyncTaskTest {
    @Rule
    public ServerRule server = new ServerRule();

    private final Context context = RuntimeEnvironment.getApplication();

    private JsonObject state() {
        return server.server().state();
    }

    @Test
    public void regionJobSendsQueuedRequestsAndRunsAgainEveryContactInterval() {
        server.logIn();
        long set = ObservationSetDatabase.getInstance(context).createNewObservationSet("Collection", false, true);
        PhotoEntity photo = Items.photo(context, set, Color.RED, null, true);
        AsignJobDispatcher.getInstance().startEntityUploadJob(context, true, "");
        Items.waitFor(() -> Items.reload(photo).isUploaded());
        // Sets the interval the job waits between runs, which the loop at the end depends on.
        UserPreferences.sharedPrefs().setServerContactInterval("1");

        server.server().queueRegionRequest(photo.getSignature(), 8, 8, 32, 24, 80);
        server.server().queueOriginalRequest(photo.getSignature());
        AsignJobDispatcher.getInstance().startROITransferJob(0, 0);
        // The stub's request queue is empty once every queued request has been answered.
        Items.waitFor(() -> state().getAsJsonArray("requests").size() == 0);

        JsonObject onServer = state().getAsJsonArray("photos").get(0).getAsJsonObject();
        assertEquals(1, onServer.getAsJsonArray("regions").size());
        assertFalse(onServer.get("original").isJsonNull());
        // Only the region request adds a region; the original request's empty meta adds none.
        Items.waitFor(() -> Items.reload(photo).getArray(Entity.FIELD_ROI_LIST).length() == 1);
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The two requests together post one notification.
        assertEquals(1, shadowOf(notifications).size());

        server.server().queueRegionRequest(photo.getSignature(), 0, 0, 16, 16, 50);
        Items.waitFor(() -> {
            // Each try moves the looper clock 61 seconds ahead, so the job's next scheduled run
            // can come due, then checks the queue.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
            return state().getAsJsonArray("requests").size() == 0;
        });
        // The second request adds a region next to the first.
        assertEquals(2, state().getAsJsonArray("photos").get(0).getAsJsonObject().getAsJsonArray("regions").size());
    }
}
