/*
 * Runs UsbUploadTask over two fake MTP objects from a subclassed MtpDeviceReader and follows its
 * effects through the observer calls, the observation database and the stub server. Object 1
 * returns a real JPEG and thumbnail, while object 2 returns null for both, so its read fails. A
 * latch links the reader's thumbnail call to the observer's starting notice. The test idles the
 * main looper while it waits first for the completion report and then for the queued upload to
 * reach the server.
 */
package galdeto.asign.client.usb;

import android.hardware.usb.UsbManager;
import android.mtp.MtpObjectInfo;
import android.os.Looper;

import galdeto.asign.client.UserPreferences;
import galdeto.asign.client.database.BaseDatabase;
import galdeto.asign.client.database.ObservationDatabase;
import galdeto.asign.client.entity.variants.PhotoEntity;
import galdeto.asign.client.util.Hash;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;

import stubserver.ServerRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * An MTP camera can't be attached here: the reader hands over the JPEG bytes and thumbnails a
 * device would give, and the task imports, queues the upload and reports to its observer.
 */
@RunWith(RobolectricTestRunner.class)
public class UsbUploadTaskTest {

    @Rule public ServerRule server = new ServerRule();

    /**
     * Encodes a black RGB image of the given size as JPEG through ImageIO, giving bytes with real
     * dimensions for the import to read.
     */
    private static byte[] jpeg(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    @Test
    public void importsTheCameraPhotosUploadsThemAndReportsCompletionOnce() throws Exception {
        server.logIn();
        final byte[] photo = jpeg(640, 480);
        final byte[] thumb = jpeg(160, 120);
        // Counted down by onUploadStarting; the thumbnail call waits on it for up to 2 s and
        // ignores the await's result, so a missing notice only slows the test.
        final CountDownLatch startShown = new CountDownLatch(1);
        MtpDeviceReader camera = new MtpDeviceReader(
                (UsbManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.USB_SERVICE)) {
            @Override public byte[] getJpegThumbnail(MtpObjectInfo info) {
                try {
                    // a slow camera: the screen may show a starting notice meanwhile
                    startShown.await(2, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                // Only handle 1 has a thumbnail, so the notice for handle 2 comes without the "
                // thumb" suffix.
                return info.getObjectHandle() == 1 ? thumb : null;
            }

            @Override public byte[] getJpegPhoto(MtpObjectInfo info) {
                return info.getObjectHandle() == 1 ? photo : null; // handle 2: the read fails
            }
        };
        final List<String> calls = new ArrayList<>();
        UsbUploadTask task = new UsbUploadTask(RuntimeEnvironment.getApplication(), camera, new UsbUploadTaskObserver() {
            @Override public void onUploadStarting(int index, int total, byte[] thumbnail) {
                // The identity check thumbnail == thumb passes only if the task hands on the very
                // array the reader returned.
                calls.add("starting " + index + "/" + total + (thumbnail == thumb ? " thumb" : ""));
                startShown.countDown();
            }

            @Override public void onUploadProgress(int progress, int total) {
                calls.add("progress");
            }

            @Override public void onUploadsCompleted(int result) {
                calls.add("completed " + result);
            }
        }, null);
        task.setCaption("from the camera");
        // Object 1's size matches the photo bytes; object 2 claims 1000 bytes, but its read
        // returns null.
        task.setObjectsToUpload(Arrays.asList(object(1, photo.length), object(2, 1000)));
        task.execute();

        // Waits up to about 10 s for completion with the USB error result, which object 2's failed
        // read leads to.
        for (int i = 0; i < 200 && !calls.contains("completed " + UsbUploadTask.RESULT_USB_ERROR); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exactly these three calls in this order: indexes count from 0 over a total of 2, no
        // progress call is made, and completion is reported once.
        assertEquals(Arrays.asList("starting 0/2 thumb", "starting 1/2", "completed " + UsbUploadTask.RESULT_USB_ERROR), calls);

        // Found by the hash of object 1's bytes, which shows object 1 was stored even though
        // object 2 failed.
        PhotoEntity imported = (PhotoEntity) ObservationDatabase.getInstance(RuntimeEnvironment.getApplication())
                .findByHash(Hash.hashArray(photo), BaseDatabase.FilterCriteria.Username);
        assertNotNull(imported);
        // The stored width, 640, comes from the JPEG encoded above.
        assertEquals(640, imported.getWidth());
        // No EXIF location: the location hashtag and a blank line come before the caption.
        assertTrue(imported.getCaption(), imported.getCaption().endsWith("\n\nfrom the camera"));

        // The upload job it started sends the photo to the server.
        for (int i = 0; i < 200 && server.server().state().getAsJsonArray("photos").size() == 0; i++) {
            Thread.sleep(50);
            // idleFor moves the main looper's clock on by a second each round, so delayed posts of
            // the upload job come due.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        }
        assertEquals(1, server.server().state().getAsJsonArray("photos").size());
        // The caption the server received must equal the stored one, hashtag line included.
        assertEquals(imported.getCaption(), server.server().state().getAsJsonArray("photos").get(0)
                .getAsJsonObject().get("caption").getAsString());
    }

    /**
     * Builds an MtpObjectInfo with only the handle, compressed size and creation time set.
     */
    private static MtpObjectInfo object(int handle, int size) {
        return new MtpObjectInfo.Builder().setObjectHandle(handle).setCompressedSize(size)
                .setDateCreated(System.currentTimeMillis()).build();
    }
}
