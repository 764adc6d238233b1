/*
 * Checks that PreviewImage.createPreview scales a JPEG to the requested width and records a size,
 * hash and format that match its encoded bytes.
 */
package galdeto.asign.client.image;

import android.graphics.Bitmap;

import galdeto.asign.client.util.Hash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PreviewImageTest {

    /**
     * Encodes a blank RGB image of the given size as JPEG bytes with ImageIO, so the test needs no
     * image file.
     */
    private static byte[] jpeg(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    @Test
    public void previewIsScaledDownAndHashedAsPhotoTransferExpects() throws Exception {
        PreviewImage preview = PreviewImage.createPreview(new ByteArrayInputStream(jpeg(1200, 800)), 600,
                Bitmap.CompressFormat.JPEG);

        assertEquals(600, preview.getWidth());
        // A 1200 by 800 source limited to 600 keeps its 3:2 ratio, giving 600 by 400.
        assertEquals(400, preview.getHeight());
        assertEquals(preview.getData().length, preview.getSize());
        assertTrue(preview.getSize() > 0);
        assertEquals(32, preview.getHash().length());
        // The hash is a 32-character string equal to Hash.hashArray over the preview data.
        assertEquals(Hash.hashArray(preview.getData()), preview.getHash());
        assertEquals(Bitmap.CompressFormat.JPEG, preview.getFormat());
    }
}
