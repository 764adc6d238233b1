/*
 * Checks that cancelling a VideoStoryboardMakeTask after its storyboard is drawn leaves the stored
 * video's storyboard as it was. A stored VideoEntity and a one-frame shadowed clip feed the task,
 * whose progress hook cancels at progress 1, and the entity is then read back from
 * ObservationDatabase.
 */
package galdeto.asign.client.flowtask;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import galdeto.asign.client.database.BaseDatabase;
import galdeto.asign.client.database.ObservationDatabase;
import galdeto.asign.client.entity.variants.VideoEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class VideoStoryboardMakeTaskTest {

    /** A task cancelled once the storyboard is drawn keeps it off the video. */
    @Test
    public void cancelledStoryboardIsNotRegistered() {
        Context context = RuntimeEnvironment.getApplication();
        VideoEntity video = new VideoEntity(-1L, "video-hash", System.currentTimeMillis());
        video.setFileName("clip.mp4");
        ObservationDatabase.getInstance().store(video);
        // Robolectric's retriever shadow serves this 64 by 48 frame at time 0 and a 1000 ms
        // duration for the clip path, so the task has a frame to draw without a real file.
        ShadowMediaMetadataRetriever.addFrame("/clip.mp4", 0, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        ShadowMediaMetadataRetriever.addMetadata("/clip.mp4", MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        VideoStoryboardMakeTask task = new VideoStoryboardMakeTask(context, "/clip.mp4", 0, video.getId()) {
            @Override
            void announceProgress(float progress) {
                // The creator announces 1 just before it reports the finished storyboard
                if (progress == 1) {
                    cancel();
                }
            }
        };

        task.execute();

        VideoEntity stored = (VideoEntity) ObservationDatabase.getInstance().findById(video.getId(), BaseDatabase.FilterCriteria.None);
        // The stored entity must still carry the same storyboard size as the entity had before the
        // run.
        assertEquals(video.getStoryboard().sizeBytes, stored.getStoryboard().sizeBytes);
    }
}
