/*
 * Exercises the collection list and the collection editor against a stub server. On the list, a
 * set is deleted by swiping its row, and empty sets are removed from the menu. The remaining set
 * is then opened, renamed across a pause and resume, has one item taken out, and is sent after its
 * photo's caption is asked for. Assertions read back both the databases and the adapters. The
 * helpers layOut and position give views a fixed 1080 by 1920 size and find a row by its set's
 * description.
 */
package galdeto.asign.client.activity.collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.baoyz.swipemenulistview.SwipeMenuListView;

import galdeto.asign.client.Items;
import galdeto.asign.client.R;
import galdeto.asign.client.database.BaseDatabase;
import galdeto.asign.client.database.ObservationSetDatabase;
import galdeto.asign.client.database.ObservationSetObservationDatabase;
import galdeto.asign.client.entity.variants.PhotoEntity;
import galdeto.asign.client.entity.variants.TextEntity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.ServerRule;

/** Collections: the list (swipe to delete, empty sets removed) and one set edited and sent. */
@RunWith(RobolectricTestRunner.class)
public class CollectionListActivityTest {
    @Rule public ServerRule server = new ServerRule();

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void swipeDeleteRemoveEmptyThenEditRemoveAndSendASet() {
        server.logIn();
        ObservationSetDatabase sets = ObservationSetDatabase.getInstance(context);
        // Three sets: Trip with a photo and a text, Doomed with one text, and Empty with nothing.
        long trip = sets.createNewObservationSet("Trip", false, true);
        PhotoEntity photo = Items.photo(context, trip, Color.RED, null, false);
        TextEntity dropped = Items.text(context, trip, "Dropped note", false);
        long doomed = sets.createNewObservationSet("Doomed", false, true);
        Items.text(context, doomed, "Doomed note", false);
        long empty = sets.createNewObservationSet("Empty", false, true);

        CollectionListActivity list = Robolectric.buildActivity(CollectionListActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        SwipeMenuListView rows = list.findViewById(R.id.obsList_listObservationSetList);
        assertEquals(3, rows.getAdapter().getCount());

        // Swipe the "Doomed" row open, tap its trash item, confirm.
        layOut(rows);
        int position = position(rows, "Doomed");
        // Child views are indexed from the first visible row, not from the adapter position.
        ViewGroup row = (ViewGroup) rows.getChildAt(position - rows.getFirstVisiblePosition());
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Drags from x 1000 to x 300 in 50-pixel steps (950 down to 300, 14 moves) to swipe the
        // row's menu open.
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1000, y, 0));
        for (int x = 950; x >= 300; x -= 50) {
            rows.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 300, y, 0));
        View menu = row.getChildAt(1);
        // A translation of zero means the row's menu has slid fully into view.
        assertEquals(0f, menu.getTranslationX(), 0.5f);
        ((ViewGroup) menu).getChildAt(0).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(sets.findById(doomed, BaseDatabase.FilterCriteria.None));
        // Deleting the set also leaves no links from it to any item.
        assertEquals(0, ObservationSetObservationDatabase.getInstance(context).findById(doomed, BaseDatabase.FilterCriteria.None).size());
        assertEquals(2, rows.getAdapter().getCount());

        // Empty sets removed from the menu.
        shadowOf(list).clickMenuItem(R.id.item_remove);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(sets.findById(empty, BaseDatabase.FilterCriteria.None));
        // Only Trip is left, so it is at position 0 below.
        assertEquals(1, rows.getAdapter().getCount());

        // A row opens its set.
        rows.performItemClick(null, 0, 0);
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(EditCollectionActivity.class.getName(), open.getComponent().getClassName());
        ActivityController<EditCollectionActivity> controller = Robolectric.buildActivity(EditCollectionActivity.class, open).setup();
        EditCollectionActivity edit = controller.get();
        shadowOf(Looper.getMainLooper()).idle();

        EditText description = edit.findViewById(R.id.newObs_editObservationSetDescription);
        // Descriptions carry a suffix after the given name, which is why position matches the name
        // followed by a space.
        assertTrue(description.getText().toString().startsWith("Trip "));
        description.setText("Trip to the fjord");
        // A pause and resume round trip; the next checks expect the new text to stay on screen and
        // be stored on the set.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Trip to the fjord", description.getText().toString());
        assertEquals("Trip to the fjord", sets.findById(trip, BaseDatabase.FilterCriteria.None).getDescription());

        // Remove the text from the set: select mode, tap it, delete, confirm.
        edit.findViewById(R.id.newObs_btnSelectItems).performClick();
        RecyclerView grid = edit.findViewById(R.id.newObs_itemsRecyclerView);
        // The grid must be laid out before findViewHolderForAdapterPosition returns a holder for
        // each item.
        layOut(grid);
        CollectionItemAdapter items = (CollectionItemAdapter) grid.getAdapter();
        assertEquals(2, items.getItemCount());
        // Selects only the text entity by its id, whatever order the adapter shows it in.
        for (int i = 0; i < items.getItemCount(); i++) {
            if (items.getEntity(i).getId() == dropped.getId()) {
                grid.findViewHolderForAdapterPosition(i).itemView.performClick();
            }
        }
        edit.findViewById(R.id.newObs_btnDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((RecyclerView) edit.findViewById(R.id.newObs_itemsRecyclerView)).getAdapter().getItemCount());
        // The text leaves the set but still exists as an entity.
        assertNotNull(Items.reload(dropped));

        // Send: the photo's missing caption is asked, then the set is uploaded.
        edit.findViewById(R.id.newObs_btnSaveMessage).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Sending asks for the photo's missing caption in a text box tagged "bulkCaptions".
        Items.answerTextBox(edit.getFragmentManager(), "bulkCaptions", "fjord view");
        Items.waitFor(() -> Items.reload(photo).isUploaded());
        assertEquals("fjord view", Items.reload(photo).getCaption());
        // The item taken out of the set must not be uploaded with it.
        assertTrue(!Items.reload(dropped).isUploaded());
    }

    private static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    /**
     * Returns the first adapter position whose description starts with the name and a space, or
     * fails the test if none does.
     */
    private static int position(ListView rows, String description) {
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (((DisplayableCollection) rows.getAdapter().getItem(i)).getDescription().startsWith(description + " ")) {
                return i;
            }
        }
        throw new AssertionError("no row " + description);
    }
}
