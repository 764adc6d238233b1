/*
 * Drives EntityDeleteJobService through AsignJobDispatcher against the stub server. An uploaded
 * photo gets the caption on the server before it leaves the local database, and a photo the server
 * never received is simply removed. A delete that fails on a wrong password keeps the photo and
 * broadcasts once, then succeeds on a later retry once the login is right again.
 */
package galdeto.asign.client.jobdispatcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import galdeto.asign.client.Items;
import galdeto.asign.client.UserPreferences;
import galdeto.asign.client.database.BaseDatabase;
import galdeto.asign.client.database.ObservationDatabase;
import galdeto.asign.client.database.ObservationSetDatabase;
import galdeto.asign.client.entity.variants.PhotoEntity;

import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import stubserver.ServerRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EntityDeleteJobServiceTest {
    @Rule
    public ServerRule server = new ServerRule();

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Logs in and makes a fresh collection and a photo of the given colour. When upload is true it
     * runs the upload job and waits until the reloaded photo reports uploaded.
     */
    private PhotoEntity photo(int color, boolean upload) {
        server.logIn();
        long set = ObservationSetDatabase.getInstance(context).createNewObservationSet("Collection", false, true);
        PhotoEntity photo = Items.photo(context, set, color, null, upload);
        if (upload) {
            AsignJobDispatcher.getInstance().startEntityUploadJob(context, true, "");
            Items.waitFor(() -> Items.reload(photo).isUploaded());
        }
        return photo;
    }

    /**
     * Gone means no entity with that signature is found, with no filter applied.
     */
    private boolean gone(PhotoEntity photo) {
        return ObservationDatabase.getInstance().findBySignature(photo.getSignature(), BaseDatabase.FilterCriteria.None) == null;
    }

    @Test
    public void deleteJobTagsTheCaptionOnTheServerThenRemovesTheItem() {
        PhotoEntity photo = photo(Color.RED, true);

        AsignJobDispatcher.getInstance().startEntityDeleteJob(photo.getSignature(), "#deleted", 0);
        Items.waitFor(() -> gone(photo));

        // Index 0 holds the photo uploaded above.
        JsonObject onServer = server.server().state().getAsJsonArray("photos").get(0).getAsJsonObject();
        assertEquals("#deleted", onServer.get("caption").getAsString());
    }

    @Test
    public void itemUnknownToTheServerIsRemovedAndOtherFailuresAreRetried() {
        PhotoEntity unknown = photo(Color.BLUE, false);
        AsignJobDispatcher.getInstance().startEntityDeleteJob(unknown.getSignature(), "#deleted", 0);
        Items.waitFor(() -> gone(unknown));

        PhotoEntity sent = photo(Color.GREEN, true);
        int[] handled = new int[1];
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                handled[0]++;
            }
        }, new IntentFilter(EntityDeleteJobService.kEntityDeleteJobServiceDidDeleted));
        // The wrong password makes the server call fail; the job still broadcasts its result once,
        // and the photo stays.
        UserPreferences.sharedPrefs().setPassword("wrong");
        AsignJobDispatcher.getInstance().startEntityDeleteJob(sent.getSignature(), "#deleted", 0);
        Items.waitFor(() -> handled[0] == 1);
        assertNotNull(Items.reload(sent));

        server.logIn();
        // With the login restored, moving the main looper 31 seconds ahead lets the retried delete
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        Items.waitFor(() -> gone(sent));
    }
}
