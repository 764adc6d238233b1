/*
 * Creates a set holding a text item, stores a video entity and one VideoROI that refers to it,
 * then asks the region database for pending regions of the VIDEO type. Exactly one region must
 * come back, and it must carry the stored region's own id.
 */
package galdeto.asign.client.database;

import android.content.Context;

import galdeto.asign.client.Items;
import galdeto.asign.client.entity.Entity;
import galdeto.asign.client.entity.rois.GenericROI;
import galdeto.asign.client.entity.rois.VideoROI;
import galdeto.asign.client.entity.variants.VideoEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ROIDatabaseTest {

    @Test
    public void pendingRegionsByTypeKeepTheirOwnIds() {
        Context context = RuntimeEnvironment.getApplication();
        long set = ObservationSetDatabase.getInstance(context).createNewObservationSet("Collection", false, true);
        Items.text(context, set, "first", false);
        VideoEntity video = new VideoEntity(-1L, "video-hash", System.currentTimeMillis());
        video.setFileName("clip.mp4");
        ObservationDatabase.getInstance().store(video);
        VideoROI roi = new VideoROI();
        // Read after the store, so the region refers to the id given to the stored video row.
        roi.observationID = video.getId();
        // The region's original request is an empty JSON object.
        roi.originalRequest = "{}";
        ROIDatabase.getInstance(context).store(roi);

        List<GenericROI> pending = ROIDatabase.getInstance().findPendingROIsByType(Entity.Type.VIDEO);

        assertEquals(1, pending.size());
        // Comparing with roi.getID() rather than the video's id checks that the result carries the
        // region row's id.
        assertEquals(roi.getID(), pending.get(0).getID());
    }
}
