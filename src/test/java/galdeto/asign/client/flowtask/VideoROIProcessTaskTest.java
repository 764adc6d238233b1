/*
 * Tests VideoROIProcessTask on clip requests for videos, against ServerRule's stub server and its
 * GR4 part. setUp records the current FFMPEGInterface implementation and prepares GR4 through
 * TestVideos. tearDown puts that implementation back and disconnects the GR4Client singleton, so a
 * test that swaps in a fake or null leaves nothing behind. clipSent covers the full path from an
 * uploaded video to a queued server request. storedRequest writes a request straight into
 * ROIDatabase instead. run schedules a task on the shared ffmpeg task manager and waits for its
 * finish callback. The duration and size checks call the external ffprobe program.
 */
package galdeto.asign.client.flowtask;

import android.content.Context;
import android.graphics.Rect;

import galdeto.asign.client.UserPreferences;
import galdeto.asign.client.database.BaseDatabase;
import galdeto.asign.client.database.ObservationDatabase;
import galdeto.asign.client.database.ROIDatabase;
import galdeto.asign.client.entity.rois.VideoROI;
import galdeto.asign.client.entity.variants.VideoEntity;
import galdeto.asign.client.video.FFMPEGInterface;
import galdeto.asign.client.video.TestVideos;
import galdeto.asign.client.video.VideoDecrypterTask;
import galdeto.asign.gr4coms.manager.GR4Client;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

import stubserver.Gr4Server;
import stubserver.ServerRule;
import stubserver.Users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A video clip request from the GR4 server: stored, answered, cut by ffmpeg and sent. */
@RunWith(RobolectricTestRunner.class)
public class VideoROIProcessTaskTest {
    @Rule
    public ServerRule server = new ServerRule();
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Context context;
    private FFMPEGInterface ffmpeg;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        ffmpeg = FFMPEGInterface.getImplementation();
        TestVideos.gr4Setup(server);
    }

    @After
    public void tearDown() {
        FFMPEGInterface.setImplementation(ffmpeg);
        GR4Client.getInstance().disconnect();
    }

    /** Uploads a saved video, has the server ask for its 1 s - 2 s clip, and waits for the clip. */
    private VideoROI clipSent() throws Exception {
        VideoEntity video = TestVideos.upload(context, TestVideos.save(context, temp.getRoot(), ""));
        Gr4Server gr4 = server.server().gr4();
        // The server asks for the span from 1000 ms to 2000 ms of the video's server-side
        // original.
        long clipId = gr4.queueClipRequest(ServerRule.USER, gr4.video(video.getSignature()).serverIdOriginal, 1000, 2000);

        // The server holds a file for the clip only once the task has cut it and sent it.
        assertTrue(TestVideos.await(60, () -> gr4.file(clipId) != null));
        Gr4Server.Clip clip = gr4.clip(clipId);
        assertTrue(clip.answered);
        // The stored ROI is looked up by host and the server's clip id, and must point back to the
        // uploaded video.
        VideoROI roi = (VideoROI) ROIDatabase.getInstance().findByServerID("127.0.0.1", clipId);
        assertEquals(video.getId(), roi.observationID);
        assertEquals(clip.md5, roi.hashMD5);
        // The hash the client announced must match both the server's record and the bytes that
        // actually arrived.
        assertEquals(clip.md5, Users.md5Hex(gr4.file(clipId)));
        assertTrue(TestVideos.await(10, () -> ROIDatabase.getInstance().findByID(roi.getID()).sendFinishedDate > 0));
        return roi;
    }

    @Test
    public void clipRequestIsStoredAnsweredCutAndSent() throws Exception {
        VideoROI roi = clipSent();

        File clip = temp.newFile("clip.mp4");
        Files.write(clip.toPath(), server.server().gr4().file(roi.serverROIID));
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration",
                "-of", "csv=p=0", clip.getPath()).start();
        String duration = new BufferedReader(new InputStreamReader(probe.getInputStream())).readLine();
        // The requested span is 2000 - 1000 = 1000 ms, so ffprobe should report about 1.0 s,
        // within 0.2 s.
        assertEquals(1.0, Double.parseDouble(duration), 0.2);
    }

    /** A server that already holds the clip answers its meta with "already exists". */
    @Test
    public void clipTheServerAlreadyHoldsIsFinished() throws Exception {
        VideoROI roi = clipSent();
        ROIDatabase rois = ROIDatabase.getInstance();
        VideoROI again = (VideoROI) rois.findByID(roi.getID());
        // Clearing both send dates makes the task treat the ROI as unsent and go through the send
        // step again.
        again.sendBeginDate = 0;
        again.sendFinishedDate = 0;
        rois.store(again);

        assertTrue(run(new VideoROIProcessTask(context, roi.getID())));
        assertTrue(rois.findByID(roi.getID()).sendFinishedDate > 0);
    }

    /** A stored request for the first second of a saved video the server knows as 41. */
    private VideoROI storedRequest(String more) throws Exception {
        VideoEntity video = TestVideos.save(context, temp.getRoot(), "");
        // Setting serverOriginalUID to 41 matches the request's originalServerID of 41, which
        // links the request to this video.
        video.serverOriginalUID = 41;
        ObservationDatabase.getInstance().store(video);
        // The extra fields are inserted before the closing brace, so a non-empty argument must
        // start with a comma.
        VideoROI roi = new VideoROI("{\"applicationNotificationId\":42,\"originalServerID\":41,\"timeStartMs\":0,\"timeEndMs\":1000" + more + "}");
        ROIDatabase.getInstance().store(roi);
        return roi;
    }

    @Test
    public void clipHasTheRequestedSizeAndFrameRate() throws Exception {
        VideoROI roi = storedRequest(",\"pxWidth\":160,\"pxHeight\":120,\"framerate\":5");

        run(new VideoROIProcessTask(context, roi.getID()));

        VideoEntity video = (VideoEntity) ObservationDatabase.getInstance().findById(roi.observationID, BaseDatabase.FilterCriteria.None);
        // The clip is named after the video file plus ".ROI" and the request's
        // applicationNotificationId, 42.
        String clip = VideoROI.filePathForROIFile(video.getFileName() + ".ROI42.mp4");
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v", "-show_entries",
                "stream=width,height,avg_frame_rate", "-of", "csv=p=0", clip).start();
        // ffprobe prints width, height and average frame rate in that order, so 160 by 120 at 5
        // frames per second reads "160,120,5/1".
        assertEquals("160,120,5/1", new BufferedReader(new InputStreamReader(probe.getInputStream())).readLine());
    }

    @Test
    public void clipWithoutFFMPEGFails() throws Exception {
        // With no implementation installed, the task has no ffmpeg to cut with.
        FFMPEGInterface.setImplementation(null);
        clipFails();
    }

    @Test
    public void clipWhoseFFMPEGFailsToLoadFails() throws Exception {
        // The fake ignores the clip command and reports a load failure as soon as processing
        // starts.
        FFMPEGInterface.setImplementation(new FFMPEGInterface() {
            private Listener listener;

            @Override
            public void setVideoCommandCreateClip(String in, String out, long startMs, long endMs, int fps, int kbitRate, Rect crop, int width, int height) {
            }

            @Override
            public void setListener(Listener listener) {
                this.listener = listener;
            }

            @Override
            public void startProcessing() {
                listener.onFFMPEGLoadFailed();
            }
        });
        clipFails();
    }

    /** The request's task ends failed, frees its manager, and leaves no decrypted copy behind. */
    private void clipFails() throws Exception {
        VideoROI roi = storedRequest("");

        assertFalse(run(new VideoROIProcessTask(context, roi.getID())));
        FlowManager manager = UserPreferences.sharedPrefs().ffmpegProcessingTaskManager();
        // The shared manager must drop the failed task as its current one, or later tasks would be
        // left waiting behind it.
        assertTrue(TestVideos.await(10, () -> manager.getCurrentTask() == null));
        VideoEntity video = (VideoEntity) ObservationDatabase.getInstance().findById(roi.observationID, BaseDatabase.FilterCriteria.None);
        assertFalse(new File(VideoDecrypterTask.getFolder(), video.getFileName()).exists());
    }

    /** Runs the task as the app does and gives its success once it reports finished. */
    private boolean run(VideoROIProcessTask task) throws Exception {
        // The null entry marks that no finish callback has arrived yet. After the wait it holds
        // the reported success, which is unboxed on return.
        Boolean[] success = new Boolean[1];
        task.addTaskListener(new FlowTask.Listener() {
            @Override
            public void onTaskBeginUI(FlowTask t) {
            }

            @Override
            public void onTaskProgressUI(FlowTask t, float progress) {
            }

            @Override
            public void onTaskFinishUI(FlowTask t, boolean successfulEnd, FlowTask.Error error) {
                success[0] = successfulEnd;
            }
        });
        // Scheduling on the manager from UserPreferences runs the task the same way the app does.
        UserPreferences.sharedPrefs().ffmpegProcessingTaskManager().scheduleTask(task);
        assertTrue(TestVideos.await(30, () -> success[0] != null));
        return success[0];
    }
}
