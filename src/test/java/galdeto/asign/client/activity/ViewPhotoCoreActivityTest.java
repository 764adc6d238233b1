/*
 * Checks the photo viewer against a stub server. Two uploaded photos are opened and swiped
 * between, and the second one's details are shown. A region of interest drawn on it must be kept
 * both in the local entity and in the server's state. A second test opens a photo id that no set
 * lists and checks that the details button shows nothing and does not crash.
 */
package galdeto.asign.client.activity;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import galdeto.asign.client.Items;
import galdeto.asign.client.R;
import galdeto.asign.client.database.ObservationSetDatabase;
import galdeto.asign.client.entity.Entity;
import galdeto.asign.client.entity.variants.PhotoEntity;
import galdeto.asign.client.jobdispatcher.AsignJobDispatcher;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.ServerRule;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ViewPhotoCoreActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    /**
     * The down event's event time equals its down time; later actions are stamped 50 ms after it
     * so they form one gesture.
     */
    private static void touch(View view, int action, long down, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, down + (action == MotionEvent.ACTION_DOWN ? 0 : 50), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * The spinner turning GONE is taken as the sign that the current photo has loaded.
     */
    private static void loaded(ViewPhotoCoreActivity activity) {
        Items.waitFor(() -> activity.findViewById(R.id.viewPhoto_spinner).getVisibility() == View.GONE);
    }

    @Test
    public void swipeDetailsAndSendARegionThatIsKeptOnThePhoto() throws Exception {
        server.logIn();
        Context context = RuntimeEnvironment.getApplication();
        long set = ObservationSetDatabase.getInstance(context).createNewObservationSet("Collection", false, true);
        PhotoEntity first = Items.photo(context, set, Color.RED, null, true);
        PhotoEntity second = Items.photo(context, set, Color.BLUE, null, true);
        // Both photos are uploaded before viewing, and the test waits until each reloads as
        // uploaded.
        AsignJobDispatcher.getInstance().startEntityUploadJob(context, true, "");
        Items.waitFor(() -> Items.reload(first).isUploaded() && Items.reload(second).isUploaded());

        Intent intent = new Intent(context, ViewPhotoCoreActivity.class)
                .putExtra(ViewPhotoCoreActivity.BUNDLE_PHOTO_ID, first.getId())
                .putExtra(ViewPhotoCoreActivity.BUNDLE_OBS_SET_ID, set);
        ViewPhotoCoreActivity activity = Robolectric.buildActivity(ViewPhotoCoreActivity.class, intent).setup().get();
        loaded(activity);
        assertEquals(first.getId(), activity.getCurrentPhoto().getId());

        View image = activity.findViewById(R.id.viewPhoto_image);
        long down = SystemClock.uptimeMillis();
        // A right-to-left drag from x 280 to x 20 is expected to move to the next photo in the
        // set.
        touch(image, MotionEvent.ACTION_DOWN, down, 280, 100);
        touch(image, MotionEvent.ACTION_MOVE, down, 160, 100);
        touch(image, MotionEvent.ACTION_UP, down, 20, 100);
        loaded(activity);
        assertEquals(second.getId(), activity.getCurrentPhoto().getId());

        activity.findViewById(R.id.viewPhoto_btnDetail).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment details = (DialogFragment) activity.getFragmentManager().findFragmentByTag("photo_details");
        // Items.photo is expected to make 64 by 48 pixel pictures, and the details dialog reports
        // that size.
        assertEquals("64x48", ((TextView) details.getView().findViewById(R.id.viewphotodetails_resolution)).getText().toString());
        details.dismiss();

        activity.findViewById(R.id.viewPhoto_btnToggleROI).performClick();
        // The region is given in image pixels (8,8 to 40,32, so 32 wide and 24 high). The image
        // matrix maps it to view coordinates so the drag covers those pixels.
        RectF region = new RectF(8, 8, 40, 32);
        ((android.widget.ImageView) image).getImageMatrix().mapRect(region);
        down = SystemClock.uptimeMillis();
        touch(image, MotionEvent.ACTION_DOWN, down, region.left, region.top);
        touch(image, MotionEvent.ACTION_UP, down, region.right, region.bottom);
        activity.findViewById(R.id.viewPhoto_btnROISend).performClick();
        Items.waitFor(() -> Items.reload(second).getArray(Entity.FIELD_ROI_LIST) != null);

        JSONObject kept = Items.reload(second).getArray(Entity.FIELD_ROI_LIST).getJSONObject(0);
        // A tolerance of 1 pixel allows for rounding between view and image coordinates.
        assertEquals(8, kept.getInt("x"), 1);
        assertEquals(32, kept.getInt("width"), 1);
        int regions = 0;
        // Finds the second photo in the stub server's state by signature and counts its regions.
        for (com.google.gson.JsonElement photo : server.server().state().getAsJsonArray("photos")) {
            if (second.getSignature().equals(photo.getAsJsonObject().get("signature").getAsString())) {
                regions = photo.getAsJsonObject().getAsJsonArray("regions").size();
            }
        }
        assertEquals(1, regions);
        activity.findViewById(R.id.viewPhoto_viewROIsLayout).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.viewPhoto_requestedROIsText).getVisibility());
    }

    @Test
    public void detailsForAStartingPhotoThatIsNotListedDoNotCrash() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(context, ViewPhotoCoreActivity.class)
                .putExtra(ViewPhotoCoreActivity.BUNDLE_PHOTO_ID, 4711L);
        ViewPhotoCoreActivity activity = Robolectric.buildActivity(ViewPhotoCoreActivity.class, intent).setup().get();

        activity.findViewById(R.id.viewPhoto_btnDetail).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // No details fragment may be added for a photo that the viewer does not list.
        assertEquals(null, activity.getFragmentManager().findFragmentByTag("photo_details"));
    }
}
