/*
 * Drives BALibraryActivity under Robolectric against ServerRule's stub server, with items created
 * directly in the databases through Items. The first test covers the tabs, select mode, bulk
 * delete, and bulk send with one caption asked for all items. The other tests open a photo's item
 * menu through pickAction and check priority, caption and share. clickItem finds a tile by entity
 * id in a tab's grid after forcing a layout. serverPhoto reads the server state to see what the
 * sync jobs sent. The main looper is idled after UI steps so that posted work runs before
 * assertions.
 */
package no.galdeto.basicasigns.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.graphics.Color;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import galdeto.asign.client.Items;
import galdeto.asign.client.R;
import galdeto.asign.client.activity.library.LibraryFragment2;
import galdeto.asign.client.database.BaseDatabase;
import galdeto.asign.client.database.ObservationDatabase;
import galdeto.asign.client.database.ObservationSetDatabase;
import galdeto.asign.client.entity.EntityContextMenuFactory;
import galdeto.asign.client.entity.variants.PhotoEntity;
import galdeto.asign.client.entity.variants.TextEntity;
import galdeto.asign.client.jobdispatcher.AsignJobDispatcher;
import galdeto.asign.client.task.Priority;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStream;

import stubserver.ServerRule;

/** The gallery as the main menu opens it: tabs, select mode, bulk delete and bulk send. */
@RunWith(RobolectricTestRunner.class)
public class BALibraryActivityTest {
    @Rule public ServerRule server = new ServerRule();

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void tabsSelectModeBulkDeleteAndBulkSendWithCaptionsAsked() {
        server.logIn();
        // Two photos for the first tab and one text for the second, all in one new collection.
        // They are created with the last argument false, whereas uploadedPhoto passes true before
        // starting the upload job.
        long set = ObservationSetDatabase.getInstance(context).createNewObservationSet("Collection", false, true);
        PhotoEntity gone = Items.photo(context, set, Color.RED, null, false);
        PhotoEntity kept = Items.photo(context, set, Color.GREEN, null, false);
        TextEntity text = Items.text(context, set, "Hello there", false);

        BALibraryActivity library = Robolectric.buildActivity(BALibraryActivity.class).setup().get();
        // Runs the work posted during setup so the tabs and pages exist before they are inspected.
        shadowOf(Looper.getMainLooper()).idle();
        TabLayout tabs = library.findViewById(R.id.library_tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals(library.getString(R.string.photos), tabs.getTabAt(0).getText().toString());
        assertEquals(library.getString(R.string.text), tabs.getTabAt(1).getText().toString());
        // The select buttons stay hidden until a menu action turns on select mode.
        assertEquals(View.GONE, library.findViewById(R.id.library_selectButtonsLayout).getVisibility());

        // Bulk delete: select mode, one photo picked, confirmed.
        shadowOf(library).clickMenuItem(R.id.item_delete);
        assertEquals(View.VISIBLE, library.findViewById(R.id.library_selectButtonsLayout).getVisibility());
        // Only the red photo is picked, so the green one must survive the delete.
        clickItem(library, 0, gone.getId());
        library.findViewById(R.id.library_btnDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The confirm click is followed by idling so that the deletion and the end of select mode
        // finish before the database and layout are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ObservationDatabase.getInstance().findById(gone.getId(), BaseDatabase.FilterCriteria.None));
        assertNotNull(Items.reload(kept));
        // Select mode ends after the delete, hiding the buttons again.
        assertEquals(View.GONE, library.findViewById(R.id.library_selectButtonsLayout).getVisibility());

        // Bulk send: a photo and a text without captions; the caption asked is given to both, then uploaded.
        shadowOf(library).clickMenuItem(R.id.item_upload);
        clickItem(library, 0, kept.getId());
        ((ViewPager) library.findViewById(R.id.library_viewpager)).setCurrentItem(1, false);
        // Moves to the text tab without smooth scrolling and idles, so the second page's grid is
        // ready for clickItem.
        shadowOf(Looper.getMainLooper()).idle();
        // The photo picked in tab 0 stays selected while the text in tab 1 is added.
        clickItem(library, 1, text.getId());
        library.findViewById(R.id.library_btnSend).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Neither item has a caption, so send asks for one in the text box tagged bulkCaptions.
        // The single answer is expected on both items.
        Items.answerTextBox(library.getFragmentManager(), "bulkCaptions", "bulk words");
        // Upload is polled rather than asserted at once, until both reloaded items report
        // uploaded.
        Items.waitFor(() -> Items.reload(kept).isUploaded() && Items.reload(text).isUploaded());
        assertEquals("bulk words", Items.reload(kept).getCaption());
        assertEquals("bulk words", Items.reload(text).getCaption());
        // Checks that the caption reached the server by searching the server state's whole text.
        assertTrue(server.server().state().toString().contains("bulk words"));
    }

    /** A photo sent through the upload job. */
    private PhotoEntity uploadedPhoto(int color) {
        server.logIn();
        long set = ObservationSetDatabase.getInstance(context).createNewObservationSet("Collection", false, true);
        PhotoEntity photo = Items.photo(context, set, color, null, true);
        // The photo was created with the last argument true. The job uploads it, and the wait
        // ensures the later priority or caption sync targets a photo the server already holds.
        AsignJobDispatcher.getInstance().startEntityUploadJob(context, true, "");
        Items.waitFor(() -> Items.reload(photo).isUploaded());
        return photo;
    }

    /** Opens the library, taps the photo's tile and picks the action from its item menu. */
    private BALibraryActivity pickAction(PhotoEntity photo, int action) {
        BALibraryActivity library = Robolectric.buildActivity(BALibraryActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The tile is tapped first. The action is then given straight to onContextItemSelected as
        // a RoboMenuItem with that id, instead of through a shown menu.
        clickItem(library, 0, photo.getId());
        library.onContextItemSelected(new RoboMenuItem(action));
        shadowOf(Looper.getMainLooper()).idle();
        return library;
    }

    /**
     * Scans the photos array of the server state for a matching signature. Returns null when no
     * photo carries it.
     */
    private JsonObject serverPhoto(String signature) {
        for (JsonElement e : server.server().state().getAsJsonArray("photos")) {
            if (signature.equals(e.getAsJsonObject().get("signature").getAsString())) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    @Test
    public void priorityPickedFromTheItemMenuIsStoredAndSynced() {
        PhotoEntity photo = uploadedPhoto(Color.BLUE);
        BALibraryActivity library = pickAction(photo, EntityContextMenuFactory.ACTION_SET_PRIORITY);

        DialogFragment dialog = (DialogFragment) library.getFragmentManager().findFragmentByTag("priority");
        ListView choices = ((AlertDialog) dialog.getDialog()).getListView();
        // Picks the row at CRITICAL's ordinal, so the test relies on the dialog listing priorities
        // in Priority's enum order.
        choices.performItemClick(null, Priority.CRITICAL.ordinal(), 0);

        assertEquals(Priority.CRITICAL, Items.reload(photo).getPriority());
        // The local priority is asserted at once, but the server copy is polled. CRITICAL is
        // expected there as the string "1".
        Items.waitFor(() -> "1".equals(serverPhoto(photo.getSignature()).get("priority").getAsString()));
    }

    @Test
    public void captionTypedFromTheItemMenuIsStoredAndSynced() {
        PhotoEntity photo = uploadedPhoto(Color.YELLOW);
        BALibraryActivity library = pickAction(photo, EntityContextMenuFactory.ACTION_SET_CAPTION);

        Items.answerTextBox(library.getFragmentManager(), "caption", "crane by the quay");

        assertEquals("crane by the quay", Items.reload(photo).getCaption());
        // isJsonPrimitive is checked first because the server caption may be JSON null before the
        // sync, and Gson's getAsString throws on a JsonNull.
        Items.waitFor(() -> serverPhoto(photo.getSignature()).get("caption").isJsonPrimitive()
                && "crane by the quay".equals(serverPhoto(photo.getSignature()).get("caption").getAsString()));
    }

    @Test
    public void sharedPhotoGoesAsAContentUriOfTheAppsFileProvider() throws IOException {
        // The photo is stored only locally: this test neither logs in nor uploads.
        long set = ObservationSetDatabase.getInstance(context).createNewObservationSet("Collection", false, true);
        PhotoEntity photo = Items.photo(context, set, Color.MAGENTA, null, false);
        BALibraryActivity library = pickAction(photo, EntityContextMenuFactory.ACTION_SHARE_PHOTO);

        // Share is started for a result, so its intent is taken from the next activity started for
        // a result.
        Intent send = shadowOf(library).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        // The authority is the package name plus ".provider", so the photo is shared through the
        // app's content provider rather than as a file path.
        assertEquals(context.getPackageName() + ".provider", uri.getAuthority());
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            Bitmap shared = BitmapFactory.decodeStream(in);
            // Decoding through the content resolver shows the URI is readable. The 16 by 12 size
            // is expected to match the image Items.photo stored.
            assertEquals(16, shared.getWidth());
            assertEquals(12, shared.getHeight());
        }
    }

    /** Clicks the tile of the entity in the tab's grid. */
    private static void clickItem(BALibraryActivity library, int tab, long entityId) {
        // Fragments are taken by list index, so the tab number must match the page's position
        // among the support fragment manager's fragments.
        LibraryFragment2 page = (LibraryFragment2) library.getSupportFragmentManager().getFragments().get(tab);
        RecyclerView grid = page.getView().findViewById(R.id.libraryRecyclerView);
        // The grid gets a fixed 1080 by 1920 measure and layout so the RecyclerView binds view
        // holders. Without a layout, findViewHolderForAdapterPosition returns null.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        // Walks adapter positions comparing entity ids. A tile outside the laid-out area would
        // have no view holder.
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            if (page.getEntity(i).getId() == entityId) {
                grid.findViewHolderForAdapterPosition(i).itemView.performClick();
                return;
            }
        }
        // Fails the test when no tile shows the entity.
        throw new AssertionError("no tile for " + entityId);
    }
}
