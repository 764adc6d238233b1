/*
 * Tests the gallery monitor from its screen under Robolectric. addPhoto writes a JPEG into a
 * temporary folder and inserts its row into MediaProvider, whose static IMAGES list serves as the
 * media store's images table. The test turns the monitor on, answers the permission request and
 * runs the service the activity started, then waits until the new photo has been uploaded to the
 * stub server. waitFor advances the main looper and, through noteAndDismiss, records each toast it
 * finds in the window manager in the toasts list. Later assertions match that list on message text
 * and tint colour.
 */
package galdeto.asign.client.activity;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import galdeto.asign.client.R;
import galdeto.asign.client.UserPreferences;
import galdeto.asign.client.database.BaseDatabase;
import galdeto.asign.client.database.ObservationSetDatabase;
import galdeto.asign.client.database.ObservationSetObservationDatabase;
import galdeto.asign.client.entity.Entity;
import galdeto.asign.client.service.LiveImportService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;

import stubserver.ServerRule;

import static galdeto.asign.client.Items.imported;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The gallery monitor started from its screen: photos that appear in the media store are imported
 * into an "Album import" collection, geotagged, captioned and uploaded.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryMonitorActivityTest {

    @Rule public ServerRule server = new ServerRule();
    /**
     * Holds the photo files; their paths go into each inserted row's DATA column.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /** The media store's images table, as the device's media provider would serve it. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Static, so addPhoto's inserts and every provider instance the resolver creates share one
         * table; rows are never removed here, and a row's _ID is its position counted from 1.
         */
        static final List<ContentValues> IMAGES = new ArrayList<>();

        @Override public boolean onCreate() {
            return true;
        }

        /**
         * Builds the cursor with exactly the requested columns and copies each stored row's values
         * by column name, so a requested column that was never put comes back null; any URI other
         * than the external images URI gets an empty cursor.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) {
                for (ContentValues values : IMAGES) {
                    Object[] row = new Object[projection.length];
                    for (int i = 0; i < projection.length; i++) {
                        row[i] = values.get(projection[i]);
                    }
                    cursor.addRow(row);
                }
            }
            return cursor;
        }

        @Override public Uri insert(Uri uri, ContentValues values) {
            // The id is taken before the add, so on an empty list the row gets _ID 1 and, once
            // added, the size of 1 gives the returned URI ending in /1; the two always agree.
            values.put(MediaStore.Images.Media._ID, IMAGES.size() + 1L);
            IMAGES.add(values);
            return ContentUris.withAppendedId(uri, IMAGES.size());
        }

        @Override public String getType(Uri uri) {
            // Reports JPEG for every URI, whatever it names.
            return "image/jpeg";
        }

        /**
         * Neither delete nor update changes IMAGES; both report zero rows affected.
         */
        @Override public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Filled across every waitFor call of a test, one entry per toast, as "place: text / tint
     * colour"; it is both the failure message and what the final assertions search.
     */
    private final List<String> toasts = new ArrayList<>();

    /**
     * Goes through the application's ContentResolver, so MediaProvider must already be registered
     * for MediaStore.AUTHORITY; every photo gets the current time and the coordinates 59.91,
     * 10.75, which the test later reads back as the entity's latitude.
     */
    private File addPhoto(String name, byte[] jpeg) throws Exception {
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), jpeg);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, file.getPath());
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Images.Media.LATITUDE, 59.91);
        values.put(MediaStore.Images.Media.LONGITUDE, 10.75);
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        return file;
    }

    /** Idles the main looper, half a second of its clock at a time, noting each toast shown. */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        WindowManager windows = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        // At most 400 rounds, each sleeping 50 ms of real time and advancing the looper clock 500
        // ms: up to about 20 s of wall time and 200 s of looper time before the final assertion
        // fails. The sleep gives work on other threads real time to progress.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            // After every step each window's view is checked for both toast layouts, the top one
            // and the centre one.
            for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews()) {
                noteAndDismiss(view, "top: ", R.id.toast_text_snackbar, R.id.toast_layout_snackbar);
                noteAndDismiss(view, "centre: ", R.id.toast_text_toast, R.id.toast_layout_toast);
            }
        }
        assertTrue(toasts.toString(), condition.getAsBoolean());
    }

    /** Notes the toast's text and tint, then taps it away so the next one shows. */
    private void noteAndDismiss(View view, String place, int textId, int layoutId) {
        TextView text = view.findViewById(textId);
        View layout = view.findViewById(layoutId);
        // A null text view means this window holds the other kind of toast; the visibility and
        // parent checks keep a toast already dismissed from being noted again on a later pass.
        if (text != null && layout.getVisibility() == View.VISIBLE && view.getParent() != null) {
            PorterDuffColorFilter tint = (PorterDuffColorFilter) layout.getBackground().getColorFilter();
            // A background with no colour filter is recorded as tint 0, so an untinted toast never
            // matches an assertion on a real colour.
            toasts.add(place + text.getText() + " / " + (tint == null ? 0 : tint.getColor()));
            layout.performClick();
        }
    }

    /**
     * An all-black RGB image encoded by ImageIO; the two sizes used give different bytes, so the
     * photo from before the monitor started and the new one are told apart by content.
     */
    private static byte[] jpeg(int width, int height) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    @Test
    public void importsNewGalleryPhotosIntoAnAlbumCollectionUploadsThemAndStops() throws Exception {
        server.logIn();
        ShadowSettings.setCanDrawOverlays(true);
        // Registration must come before the first addPhoto, because inserts reach IMAGES only
        // through the resolver.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        final byte[] before = jpeg(200, 100);
        // Already in the gallery when the monitor starts; the assertion further down checks it is
        // never imported.
        addPhoto("before.jpg", before);
        GalleryMonitorActivity activity = Robolectric.buildActivity(GalleryMonitorActivity.class).setup().get();
        ((SwitchCompat) activity.findViewById(R.id.galleryMonitor_sendSwitch)).setChecked(true);
        ((EditText) activity.findViewById(R.id.galleryMonitor_captionEditText)).setText("Harbour");

        SwitchCompat start = activity.findViewById(R.id.galleryMonitor_startSwitch);
        // Turning the switch on asks for storage permission with request code 3; the test answers
        // the callback itself with a grant.
        start.setChecked(true);
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Robolectric only records the service start, so the test builds and runs
        // LiveImportService from that same intent.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ServiceController<LiveImportService> service =
                Robolectric.buildService(LiveImportService.class, started).create().startCommand(0, 1);
        assertTrue(LiveImportService.isActive());

        final byte[] photo = jpeg(320, 240);
        addPhoto("new.jpg", photo);
        // Polls until the photo's entity exists and is marked uploaded; imported(photo) is
        // evaluated afresh on each check.
        waitFor(() -> imported(photo) != null && imported(photo).isUploaded());
        Entity entity = imported(photo);
        // The caption starts with the location tag and ends with the typed caption on its own
        // line, e.g. "#location…\nHarbour".
        assertTrue(entity.getCaption(), entity.getCaption().startsWith("#location")
                && entity.getCaption().endsWith("\nHarbour"));
        assertEquals(entity.getCaption(), server.server().state().getAsJsonArray("photos").get(0)
                .getAsJsonObject().get("caption").getAsString());
        assertEquals(59.91, entity.getLocation().getLatitude(), 1e-6);
        // Exactly one upload: the new photo's, not the one that was in the gallery before.
        assertEquals(1, server.server().state().getAsJsonArray("photos").size());
        // The entity's observation-set link gives the set it went into; that set must be the one
        // saved in preferences and its description must start with "Album import".
        long set = ObservationSetObservationDatabase.getInstance(activity)
                .findByObservationID(entity.getId(), BaseDatabase.FilterCriteria.None).get(0).getObservationSetId();
        assertEquals(set, UserPreferences.sharedPrefs().getGalleryMonitorObservationSetId());
        assertTrue(ObservationSetDatabase.getInstance(activity).findById(set, BaseDatabase.FilterCriteria.None)
                .getDescription().startsWith("Album import"));
        assertEquals(null, imported(before)); // in the gallery before the monitor started

        // A copy of the same photo can't be saved again: the batch's result is an error, not a success.
        addPhoto("copy.jpg", photo);
        // Only the place and the text are known in advance; the tint is appended by noteAndDismiss
        // once the toast is shown.
        String result = "top: " + activity.getString(R.string.failed_to_save_photo_msg) + " / ";
        // Waits on the prefix alone, then checks the recorded tint is the dark red one and that no
        // dark green one with the same text was seen.
        waitFor(() -> toasts.stream().anyMatch(toast -> toast.startsWith(result)));
        assertTrue(toasts.toString(), toasts.contains(result + activity.getResources().getColor(R.color.toast_tint_dark_red)));
        assertFalse(toasts.toString(), toasts.contains(result + activity.getResources().getColor(R.color.toast_tint_dark_green)));

        start.setChecked(false);
        // Turning the switch off stops the same component that was started; since Robolectric only
        // records the stop, the test destroys the service itself and checks it reports inactive.
        assertEquals(started.getComponent(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent());
        service.destroy();
        assertFalse(LiveImportService.isActive());
    }
}
