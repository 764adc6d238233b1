package galdeto.asign.client.video;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;

import galdeto.asign.client.database.BaseDatabase;
import galdeto.asign.client.database.ObservationDatabase;
import galdeto.asign.client.database.ROIDatabase;
import galdeto.asign.client.entity.variants.VideoEntity;
import galdeto.asign.client.importer.VideoClipImporter;
import galdeto.asign.client.jobdispatcher.task.EntityUploadAsyncTask;
import galdeto.asign.client.media.FileManager;
import galdeto.asign.client.task.Priority;
import galdeto.asign.client.util.Hash;
import galdeto.asign.client.util.VideoClipMetaData;
import galdeto.asign.gr4coms.manager.GR4Client;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubserver.ServerRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Videos for tests, made by ffmpeg from its own test source, and stored the way VideoSaveTask
 * stores a recording: the video encrypted in the media folder with its storyboard, imported by
 * VideoClipImporter, with its thumbnail.
 */
public final class TestVideos {
    private TestVideos() {
    }

    /**
     * The databases and FileManager outlive each test in this JVM (one sandbox per class), while
     * each test has its own storage: empty the tables and make the media folders anew.
     */
    public static void freshStorage() {
        ObservationDatabase.getInstance().clearAllEntityTables();
        ROIDatabase.getInstance().clearAllROIs();
        new File(FileManager.getHiddenTempPath()).mkdirs();
    }

    /** Fresh storage, logged in, and the GR4 client pointed at the replacement server. */
    public static void gr4Setup(ServerRule server) {
        freshStorage();
        server.logIn();
        GR4Client.getInstance().setHostAndPort("127.0.0.1", server.server().gr4Port());
    }

    /** Runs the upload task and waits (60 s at most) for it to end; returns the video as stored then. */
    public static VideoEntity upload(Context context, VideoEntity video) throws InterruptedException {
        EntityUploadAsyncTask task = new EntityUploadAsyncTask(context, null, null, true, null, null);
        task.execute();
        assertTrue(await(60, () -> task.getStatus() == AsyncTask.Status.FINISHED));
        return (VideoEntity) ObservationDatabase.getInstance().findById(video.getId(), BaseDatabase.FilterCriteria.None);
    }

    /** Runs ffmpeg with the given arguments and fails the test if it fails. */
    public static void ffmpeg(String... args) throws Exception {
        String[] command = new String[args.length + 4];
        command[0] = "ffmpeg";
        command[1] = "-y";
        command[2] = "-loglevel";
        command[3] = "error";
        System.arraycopy(args, 0, command, 4, args.length);
        Process process = new ProcessBuilder(command).inheritIO().start();
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, process.exitValue());
    }

    /** A 3 s, 320x240, 10 fps video, kept encrypted, with a 2x2 storyboard, ready for upload. */
    public static VideoEntity save(Context context, File tempDir, String caption) throws Exception {
        File recording = new File(tempDir, "recording.mp4");
        File storyboard = new File(tempDir, "storyboard.jpg");
        File thumbnail = new File(tempDir, "thumbnail.jpg");
        ffmpeg("-f", "lavfi", "-i", "testsrc=duration=3:size=320x240:rate=10", "-pix_fmt", "yuv420p", recording.getPath());
        ffmpeg("-i", recording.getPath(), "-vf", "fps=1,scale=160:120,tile=2x2", "-frames:v", "1", storyboard.getPath());
        ffmpeg("-i", recording.getPath(), "-frames:v", "1", thumbnail.getPath());

        long now = System.currentTimeMillis();
        FileManager fileManager = FileManager.getInstance(context);
        FileManager.EncryptedFile videoFile = fileManager.newMediaFile(".mp4", now);
        try (OutputStream out = videoFile.openForWriting()) {
            out.write(Files.readAllBytes(recording.toPath()));
        }
        byte[] storyboardBytes = Files.readAllBytes(storyboard.toPath());
        FileManager.EncryptedFile storyboardFile = fileManager.newMediaFile(".storyboard.jpg", now);
        FileManager.save(storyboardFile, storyboardBytes);
        FileManager.EncryptedFile thumbnailFile = fileManager.newMediaFile(".jpg", now);
        FileManager.save(thumbnailFile, Files.readAllBytes(thumbnail.toPath()));

        VideoClipMetaData meta = new VideoClipMetaData();
        meta.setSize(recording.length());
        meta.setCaptureTime(now);
        meta.setHash(Hash.hashFile(recording.getPath()));
        meta.setCaption(caption);
        meta.setPriority(Priority.NONE);
        meta.setLength(3000);
        meta.setWidth(320);
        meta.setHeight(240);
        meta.setStoryboardFile(storyboardFile.getName());
        meta.setThumbnailFile(thumbnailFile.getName());
        ObservationDatabase db = ObservationDatabase.getInstance(context);
        VideoEntity video = new VideoClipImporter(context, db).importVideoClip(videoFile.getName(), true, meta, false, true);

        VideoEntity.Storyboard desc = new VideoEntity.Storyboard();
        desc.filename = storyboardFile.getName();
        desc.hash = Hash.arrayToHexString(java.security.MessageDigest.getInstance("MD5").digest(storyboardBytes));
        desc.sizeBytes = storyboardBytes.length;
        desc.widthPx = 320;
        desc.heightPx = 240;
        desc.rowCount = 2;
        desc.columnCount = 2;
        video.setStoryboard(desc);
        video.setFramesPerSecond(10);
        video.setFrameCount(30);
        db.store(video);
        return (VideoEntity) db.findById(video.getId(), BaseDatabase.FilterCriteria.None);
    }

    /** Runs the main looper until the condition holds, for at most the given seconds. */
    public static boolean await(int seconds, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }
}
