/*
 * Exercises EntityContextMenuFactory's default actions on stored photos and videos: choosing a
 * category, exporting, and toggling a video's encryption. Each test builds entities in the
 * observation databases and files under FileManager's paths, then calls tryDefaultActionResponse
 * with a bare activity as host. It waits with Items.waitFor for the outcome on the stub server, in
 * the toasts or on disk. The failure tests replace a target file with a symbolic link to
 * /dev/full, so every write to it fails. toggle counts local broadcasts in the shared reports
 * array, resetting it on each call, and returns the reloaded entity.
 */
package galdeto.asign.client.entity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.widget.ListView;

import galdeto.asign.client.Items;
import galdeto.asign.client.R;
import galdeto.asign.client.activity.CategoryActivity;
import galdeto.asign.client.database.ObservationDatabase;
import galdeto.asign.client.database.ObservationSetDatabase;
import galdeto.asign.client.entity.variants.PhotoEntity;
import galdeto.asign.client.entity.variants.VideoEntity;
import galdeto.asign.client.jobdispatcher.AsignJobDispatcher;
import galdeto.asign.client.media.FileManager;
import galdeto.asign.client.video.TestVideos;

import com.google.gson.JsonElement;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import stubserver.ServerRule;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EntityContextMenuFactoryTest {
    @Rule
    public ServerRule server = new ServerRule();
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Scans the "photos" array in the stub server's state for the matching signature. It returns
     * that photo's categoryName, or null when the name is JSON null or no photo matches.
     */
    private String serverCategory(String signature) {
        for (JsonElement e : server.server().state().getAsJsonArray("photos")) {
            if (signature.equals(e.getAsJsonObject().get("signature").getAsString())) {
                JsonElement name = e.getAsJsonObject().get("categoryName");
                return name.isJsonNull() ? null : name.getAsString();
            }
        }
        return null;
    }

    @Test
    public void categoryPickedFromTheServersListIsSentBack() {
        server.logIn();
        server.server().addCategory("Damage", "Broken things");
        long set = ObservationSetDatabase.getInstance(context).createNewObservationSet("Collection", false, true);
        PhotoEntity photo = Items.photo(context, set, Color.RED, null, true);
        // The upload job and the wait that follows make sure the photo exists on the server before
        // its category is set.
        AsignJobDispatcher.getInstance().startEntityUploadJob(context, true, "");
        Items.waitFor(() -> Items.reload(photo).isUploaded());
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();

        // The action returns true when handled. It also starts CategoryActivity, whose intent the
        // shadow captures below.
        assertTrue(new EntityContextMenuFactory(photo.getId())
                .tryDefaultActionResponse(host, EntityContextMenuFactory.ACTION_SET_CATEGORY));
        Intent started = shadowOf(host).getNextStartedActivity();
        // The captured intent is passed to the new CategoryActivity, so the screen gets the same
        // extras the factory supplied.
        CategoryActivity screen = Robolectric.buildActivity(CategoryActivity.class, started).setup().get();
        ListView list = screen.findViewById(R.id.category_list);
        // The screen's list fills from the server, and the wait ends once it holds exactly one
        // entry.
        Items.waitFor(() -> list.getAdapter().getCount() == 1);
        // populateItems creates the item views, which performItemClick needs before it can click
        // position 0.
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(0);

        assertTrue(screen.isFinishing());
        // The chosen category must reach the server's stored copy of the photo.
        Items.waitFor(() -> "Damage".equals(serverCategory(photo.getSignature())));
    }

    @Test
    public void exportOfAVideoThatCannotBeCopiedReportsFailure() throws IOException {
        VideoEntity video = new VideoEntity(-1L, "video-hash", System.currentTimeMillis());
        video.setFileName("clip.mp4");
        video.setIsDecryptedOnDisk(true);
        ObservationDatabase.getInstance().store(video);
        new File(FileManager.getMediaPath()).mkdirs();
        // 4096 zero bytes stand in as the plain video at the path the export reads from.
        try (FileOutputStream out = new FileOutputStream(FileManager.getMediaPath() + "/clip.mp4")) {
            out.write(new byte[4096]);
        }
        // The export target is a device that refuses every write.
        File videos = new File(Environment.getExternalStorageDirectory(), "Videos");
        videos.mkdirs();
        // The export writes to Videos/clip.mp4, which now resolves to /dev/full, so the copy
        // fails.
        Files.createSymbolicLink(Paths.get(videos.getPath(), "clip.mp4"), Paths.get("/dev/full"));
        // Overlay permission is reported as granted before the host activity is built.
        ShadowSettings.setCanDrawOverlays(true);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();

        new EntityContextMenuFactory(video.getId()).tryDefaultActionResponse(host, EntityContextMenuFactory.ACTION_EXPORT);

        String failure = context.getString(R.string.export_video_failure);
        // The failure is reported only as a toast, so the test waits for that text among the
        // toasts shown.
        Items.waitFor(() -> Items.toasts().contains(failure));
    }

    /**
     * Stores a video entity with the given file name and decrypted flag, and makes sure the media
     * and hidden temp folders exist. The caller writes the actual file.
     */
    private VideoEntity video(String name, boolean decrypted) {
        VideoEntity video = new VideoEntity(-1L, name + "-hash", System.currentTimeMillis());
        video.setFileName(name);
        video.setIsDecryptedOnDisk(decrypted);
        ObservationDatabase.getInstance().store(video);
        new File(FileManager.getMediaPath()).mkdirs();
        new File(FileManager.getHiddenTempPath()).mkdirs();
        return video;
    }

    /** How often the crypt helper has reported in this test. */
    private final int[] reports = new int[1];

    /** Toggles the video's encryption from the menu and waits for the helper to report. */
    private VideoEntity toggle(VideoEntity video) throws InterruptedException {
        // The count is reset on every call, so a test that toggles twice checks only the second
        // toggle's reports.
        reports[0] = 0;
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                reports[0]++;
            }
        }, new IntentFilter("kUploadServiceDidUploadNotification"));
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        new EntityContextMenuFactory(video.getId()).tryDefaultActionResponse(host, EntityContextMenuFactory.ACTION_TOGGLE_VIDEO_ENCRYPTION);
        // After the first report, the pause and idle give a late second report time to arrive, so
        // assertEquals(1, reports[0]) can catch it.
        Items.waitFor(() -> reports[0] > 0);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        return Items.reload(video);
    }

    @Test
    public void failedEncryptionKeepsThePlainVideo() throws IOException, InterruptedException {
        VideoEntity video = video("plain.mp4", true);
        File plain = new File(FileManager.getMediaPath(), "plain.mp4");
        Files.write(plain.toPath(), new byte[20000]);
        // The encrypted-file path for this name becomes a link to /dev/full, so writing there
        // fails and encryption cannot complete.
        File temp = FileManager.getInstance(context).getEncryptedFile("infocache_history.002.tempfile").getFile();
        temp.getParentFile().mkdirs();
        Files.createSymbolicLink(temp.toPath(), Paths.get("/dev/full"));

        VideoEntity after = toggle(video);

        assertTrue(plain.exists());
        assertTrue(after.isDecryptedOnDisk());
        assertEquals("plain.mp4", after.getFileName());
        assertEquals(1, reports[0]);
    }

    @Test
    public void failedDecryptionKeepsTheEncryptedVideo() throws IOException, InterruptedException {
        VideoEntity video = video("sealed.mp4", false);
        // The encrypted file sits at the entity's own file path. With the decrypted flag false,
        // that is what the toggle reads.
        File sealed = FileManager.getInstance(context).getEntityFile(video).getFile();
        // Not a whole number of cipher blocks, so decryption fails at the end.
        Files.write(sealed.toPath(), new byte[20001]);

        VideoEntity after = toggle(video);

        assertTrue(sealed.exists());
        assertFalse(after.isDecryptedOnDisk());
        assertEquals("sealed.mp4", after.getFileName());
        assertEquals(1, reports[0]);
    }

    @Test
    public void videoDecryptedThenEncryptedAgainFromTheMenu() throws Exception {
        // freshStorage resets the storage so the saved video's files start from a known state.
        TestVideos.freshStorage();
        VideoEntity video = TestVideos.save(context, temp.getRoot(), null);
        byte[] recording = Files.readAllBytes(new File(temp.getRoot(), "recording.mp4").toPath());

        VideoEntity open = toggle(video);
        assertTrue(open.isDecryptedOnDisk());
        // Decryption must restore the original bytes of recording.mp4 under the media path and
        // remove the encrypted file.
        assertArrayEquals(recording, Files.readAllBytes(Paths.get(FileManager.getMediaPath(), open.getFileName())));
        assertFalse(FileManager.getInstance(context).getEntityFile(video).getFile().exists());

        VideoEntity sealed = toggle(open);
        assertFalse(sealed.isDecryptedOnDisk());
        // Encrypting again removes the plain file. Reading through openForReading must still give
        // back the original recording.
        assertFalse(new File(FileManager.getMediaPath(), open.getFileName()).exists());
        try (InputStream in = FileManager.getInstance(context).getEntityFile(sealed).openForReading()) {
            assertArrayEquals(recording, in.readAllBytes());
        }
    }

    @Test
    public void exportOfAnEncryptedVideoCopiesThePlainVideo() throws Exception {
        TestVideos.freshStorage();
        VideoEntity video = TestVideos.save(context, temp.getRoot(), null);
        ShadowSettings.setCanDrawOverlays(true);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();

        // The saved video is encrypted, yet the export must produce the plain recording bytes
        // under Videos/.
        new EntityContextMenuFactory(video.getId()).tryDefaultActionResponse(host, EntityContextMenuFactory.ACTION_EXPORT);

        Items.waitFor(() -> Items.toasts().contains(context.getString(R.string.export_video_success)));
        File exported = new File(Environment.getExternalStorageDirectory(), "Videos/" + video.getFileName());
        assertArrayEquals(Files.readAllBytes(new File(temp.getRoot(), "recording.mp4").toPath()),
                Files.readAllBytes(exported.toPath()));
    }
}
