/*
 * Round-trips RegionSpec through the JSON meta that TransferDetails writes for a manual region and
 * through its own toJSON. It also checks that meta lacking most fields reads as an empty region.
 */
package galdeto.asign.client.image;

import android.graphics.RectF;

import galdeto.asign.client.transfer.TransferDetails;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class RegionSpecTest {

    private static void assertRegion(RegionSpec spec, int x, int y, int width, int height, int quality) {
        assertEquals(x, spec.getX());
        assertEquals(y, spec.getY());
        assertEquals(width, spec.getWidth());
        assertEquals(height, spec.getHeight());
        assertEquals(quality, spec.getQuality());
    }

    @Test
    public void readsTheMetaOfAManualRegionAndWritesItBack() {
        // The manual region's meta has fractional values, as TransferDetails writes floats.
        RectF rect = new RectF(10.7f, 20.2f, 110.9f, 70.5f);
        RegionSpec spec = RegionSpec.fromJSON(TransferDetails.createPhotoRegionDetailsFromRect(rect, 80).getMeta());
        // The expected values drop the fractions: x 10 from 10.7, y 20 from 20.2, and width 100
        // and height 50 from the 100.2 by 50.3 rect.
        assertRegion(spec, 10, 20, 100, 50, 80);

        assertRegion(RegionSpec.fromJSON(spec.toJSON()), 10, 20, 100, 50, 80);
        assertRegion(RegionSpec.fromJSON(new RegionSpec(3, 4, 5, 6, 70).toJSON()), 3, 4, 5, 6, 70);
    }

    @Test
    public void unreadableMetaGivesAnEmptyRegion() {
        RegionSpec spec = RegionSpec.fromJSON("{\"x\":1}");
        assertRegion(spec, 0, 0, 0, 0, 0);
        // A null bitmap with this empty spec yields no JPEG.
        assertEquals(null, RegionImage.createFromFullSizeBitmap(null, spec).toJpeg(80));
    }
}
