/*
 * Test helpers that create photos and texts through the app's own save paths and then read them
 * back. Photos and imports are found by the hash of their bytes (Hash.hashArray), and texts by
 * their id. Background work is waited out with waitFor, which runs the main looper between checks.
 * The dialog and toast helpers read UI state so tests can answer prompts and check messages.
 * toasts reads GlobalToaster's private fields, so it depends on those field names as they stand.
 */
package galdeto.asign.client;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import galdeto.asign.client.database.BaseDatabase;
import galdeto.asign.client.database.ObservationDatabase;
import galdeto.asign.client.database.ObservationSetObservationDatabase;
import galdeto.asign.client.entity.ObservationSetObservation;
import galdeto.asign.client.entity.variants.PhotoEntity;
import galdeto.asign.client.entity.variants.TextEntity;
import galdeto.asign.client.flowtask.PhotoSaveTask;
import galdeto.asign.client.util.Hash;
import galdeto.asign.client.util.PhotoMetaData;

import galdeto.asign.client.dialog.GlobalToaster;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Makes photos and texts through the app's own save paths, and waits for background work. */
public final class Items {
    private Items() {
    }

    /** JPEG bytes of a plain image; the colour makes each photo's hash its own. */
    public static byte[] jpeg(int color) {
        // 64 by 48 pixels filled with one colour, compressed as JPEG at quality 90, gives small
        // bytes that still decode as a real image.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** Saves a photo into the set through PhotoSaveTask on the app's photo task manager. */
    public static PhotoEntity photo(Context context, long setId, int color, String caption, boolean send) {
        byte[] jpeg = jpeg(color);
        PhotoMetaData meta = new PhotoMetaData();
        // Capture time and location are fixed here, so the saved photo has a known position
        // without any location service.
        meta.setCaptureTime(System.currentTimeMillis());
        meta.setCaption(caption);
        Location location = new Location("gps");
        location.setLatitude(59.91);
        location.setLongitude(10.75);
        location.setTime(System.currentTimeMillis());
        meta.setLocation(location);
        UserPreferences.sharedPrefs().photoProcessingTaskManager().scheduleTask(
                new PhotoSaveTask(context, jpeg, meta, null, setId, 0, send, false));
        // The hash is taken from the same bytes handed to the task, so it matches the hash the
        // saved photo is looked up by.
        String hash = Hash.hashArray(jpeg);
        // Both conditions are needed: the row can appear while PhotoSaveTask is still running, so
        // the wait also lasts until the task manager has no current task.
        waitFor(() -> ObservationDatabase.getInstance().findByHash(hash, BaseDatabase.FilterCriteria.None) != null
                && UserPreferences.sharedPrefs().photoProcessingTaskManager().getCurrentTask() == null);
        // Looked up again after the wait rather than kept from inside the loop; the cast holds
        // because only jpeg bytes were saved under this hash.
        return (PhotoEntity) ObservationDatabase.getInstance().findByHash(hash, BaseDatabase.FilterCriteria.None);
    }

    /** Stores a text in the set as CreateTextMessageActivity does. */
    public static TextEntity text(Context context, long setId, String body, boolean ready) {
        Location location = new Location("gps");
        location.setLatitude(59.9);
        location.setLongitude(10.7);
        // An id of -1 is passed, as for an entity that has not been stored yet; the text's hash is
        // the hash of its body.
        TextEntity entity = new TextEntity(-1L, Hash.hashString(body), System.currentTimeMillis(), body, location);
        entity.setReadyForUpload(ready);
        ObservationDatabase.getInstance().store(entity);
        // The set link is stored after the entity and reads entity.getId() only then.
        ObservationSetObservationDatabase.getInstance(context).store(new ObservationSetObservation(setId, entity.getId()));
        return entity;
    }

    public static <T> T reload(T entity) {
        @SuppressWarnings("unchecked")
        T fresh = (T) ObservationDatabase.getInstance().findById(((galdeto.asign.client.entity.Entity) entity).getId(),
                BaseDatabase.FilterCriteria.None);
        return fresh;
    }

    /** The item saved from these image bytes (found by their hash), or null. */
    public static galdeto.asign.client.entity.Entity imported(byte[] image) {
        return ObservationDatabase.getInstance().findByHash(Hash.hashArray(image), BaseDatabase.FilterCriteria.None);
    }

    /** The item saved from this image file, or null. */
    public static galdeto.asign.client.entity.Entity imported(File image) {
        try {
            // A read failure becomes an AssertionError, so it fails the test instead of being
            // declared by every caller.
            return imported(Files.readAllBytes(image.toPath()));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds (at most 60 s). */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline is checked only after a failed condition, so a condition that already holds
        // returns at once without idling the looper.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idling runs the work posted to the main looper; the 20 ms sleep then lets background
            // threads move forward before the next check.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Types the text into the TextBoxDialog shown under the tag and presses its positive button. */
    public static void answerTextBox(FragmentManager fragments, String tag, String text) {
        DialogFragment ask = (DialogFragment) fragments.findFragmentByTag(tag);
        assertNotNull(ask);
        AlertDialog dialog = (AlertDialog) ask.getDialog();
        // The text goes into the first EditText found under the dialog's decor view.
        editText(dialog.getWindow().getDecorView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling afterwards runs whatever the button's click posted to the main thread before the
        // caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search in child order; returns the first EditText met, or null when the tree has
     * none.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Texts of the GlobalToaster toast shown and those waiting (overlays must be allowed). */
    public static List<String> toasts() {
        List<String> texts = new ArrayList<>();
        try {
            Object toaster = GlobalToaster.getInstance();
            Field current = GlobalToaster.class.getDeclaredField("mCurrentToastRequest");
            Field pending = GlobalToaster.class.getDeclaredField("mPendingRequests");
            current.setAccessible(true);
            pending.setAccessible(true);
            // The pending collection is copied into a new list so the current request can be put
            // in front: the result lists the shown toast first, then the waiting ones in the
            // collection's order.
            List<Object> requests = new ArrayList<>((Collection<?>) pending.get(toaster));
            requests.add(0, current.get(toaster));
            for (Object request : requests) {
                // When no toast is showing, the current request is null and is skipped, so an idle
                // toaster gives an empty list.
                if (request != null) {
                    Field text = request.getClass().getDeclaredField("text");
                    text.setAccessible(true);
                    texts.add((String) text.get(request));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return texts;
    }
}
