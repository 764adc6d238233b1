package galdeto.asign.client.activity;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

/** Camera whose shutter hands the JPEG callback a real JPEG, as the device would; focusing succeeds at once. */
@Implements(Camera.class)
public class JpegCamera extends ShadowCamera {

    static byte[] jpeg(int colour) {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    static int shots = 0;

    @RealObject private Camera device;

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        byte[] data = jpeg(Color.rgb(255, (shots++ * 37) % 256, 0));
        // The device calls back on the main looper; a caller on another thread gets the picture there.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            jpeg.onPictureTaken(data, device);
        } else {
            new Handler(Looper.getMainLooper()).post(() -> jpeg.onPictureTaken(data, device));
        }
    }

    @Implementation
    @Override
    protected void autoFocus(Camera.AutoFocusCallback callback) {
        callback.onAutoFocus(true, device);
    }

    static void install() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 0;
        ShadowCamera.addCameraInfo(0, info);
    }
}
