/*
 * Drives the single Android camera with id 0 through one shared instance. It opens and releases
 * the camera, configures flash, focus, preview and picture sizes, display rotation and zoom, takes
 * photos and records video with MediaRecorder, and reports each outcome to one Listener. A caller
 * opens the camera, applies setCameraParameters with a surface holder, then starts the preview
 * before capturing. Boolean flags for released, preview, picture and recording states are shared
 * by every method and gate which calls do anything. A photo goes from capturePhoto, optionally
 * through autoFocus and onAutoFocus, to takePicture and then onPictureTaken, which stamps the time
 * and hands the JPEG bytes to the listener.
 */
package galdeto.asign.client.camera;

import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.location.Location;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import galdeto.asign.client.util.CGTools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * This class is used to keep track of the camera state
 */
public class CameraUtils implements Camera.PictureCallback, Camera.AutoFocusCallback
{
    protected final String TAG = "CameraUtils";

    public enum FlashStatus { Auto, Never, Always }

    /**
     * Every open and getCameraInfo call uses this id, so only the first camera is ever driven.
     */
    private static final int cameraID = 0;
    private static CameraUtils sharedInstance;
    private Camera camera;
    private boolean isCameraPreviewRunning;
    /**
     * Starts true in the constructor and returns to true only in stopAndReleaseCamera; openCamera
     * does nothing while it is false.
     */
    private boolean isCameraReleased;
    /**
     * Set when a capture begins and cleared only by resetCamera, stopAndReleaseCamera or a failed
     * takePicture, so after a photo resetCamera must run before capturePhoto will accept another.
     */
    private boolean isCameraTakingPicture;
    private boolean cameraHasFlash;
    private boolean cameraHasAutoFocus;
    private boolean isCameraRecordingVideo;
    private boolean useAutoFocus;
    /**
     * Links capturePhoto to onAutoFocus: only a focus run started by capturePhoto may go on to
     * take a picture.
     */
    private boolean autofocusShouldSnapPhoto;
    /**
     * Computed by rotateCameraCorrectly and reused as the orientation hint for video recordings.
     */
    private int degreesOrientation;
    /**
     * Holds -1 if reading the zoom failed in setCameraParameters; the zoom methods then clamp it
     * into range.
     */
    private int currentZoom;
    private String availableResolutions[];
    private FlashStatus flashStatus;
    private MediaRecorder mediaRecorder;
    /**
     * Shared by photos and videos: set when a picture arrives or when recording starts, and passed
     * to the matching listener callback.
     */
    private long creationTime = 0;
    private Size desiredPictureSize;
    protected boolean useAutoPhotoResolution = true;
    private float latestVideoFPS = 0;
    /**
     * Starts at construction time, so zoom calls within 200 ms of creating the instance are
     * ignored.
     */
    private long lastZoomTime = SystemClock.elapsedRealtime();

    private Listener listener;

    /**
     * Receives every result; each callback runs on whatever thread invoked the method or camera
     * callback that raised it.
     */
    public interface Listener
    {
        void onCameraOpened(boolean success);
        void onPictureTaken(final byte[] data, final long creationTime);
        void onVideoRecordingStarted();
        void onVideoRecordingStopped(boolean success, final long creationTime);
        void onCameraReset(boolean success);
    }

    private CameraUtils(){isCameraReleased = true;}

    /**
     * Created lazily on the first call with no locking, so every caller shares the same camera
     * state.
     */
    public static CameraUtils getInstance()
    {
        if (sharedInstance == null)
            sharedInstance = new CameraUtils();

        return sharedInstance;
    }

    public Camera getCamera()
    {
        return camera;
    }

    public void setCamera(Camera camera)
    {
        this.camera = camera;
    }

    public boolean isCameraRecordingVideo()
    {
        return isCameraRecordingVideo;
    }

    public boolean isCameraTakingPicture()
    {
        return isCameraTakingPicture;
    }

    public Size getDesiredPictureSize() {return desiredPictureSize; }

    /**
     * Uses the camera's inner Size class, so an opened camera is needed; this only records the
     * size and does not apply it to the parameters.
     */
    public void setDesiredPictureSize(int width, int height) {this.desiredPictureSize = camera.new Size(width, height); }

    public boolean cameraHasFlash() { return cameraHasFlash; }

    public FlashStatus getFlashStatus(){return flashStatus;}

    public String[] getAvailableResolutions(){return availableResolutions;}

    public int getDegreesOrientation(){return degreesOrientation;}

    public float getLatestVideoFPS() { return latestVideoFPS; }

    /**
     * The status must not be null, because updateFlashParameter switches on it, and the camera
     * must be open.
     */
    public void setFlashStatus(FlashStatus status)
    {
        flashStatus = status;
        updateFlashParameter();
    }

    public void setListener(Listener listener)
    {
        this.listener = listener;
    }

    /**
     * Maps a stored ordinal back to a mode, e.g. 1 gives Never while -1 or 3 fall back to Auto,
     * then applies it.
     */
    public void initFlashStatusValue(int ordinal)
    {
        if (ordinal >= 0 && ordinal < FlashStatus.values().length)
        {
            flashStatus = FlashStatus.values()[ordinal];
        }
        else
            flashStatus = FlashStatus.Auto;
        updateFlashParameter();
    }

    /**
     * Reads the camera's current parameters, changes only the flash mode and writes them back.
     */
    private void updateFlashParameter()
    {
        Camera.Parameters parameters = camera.getParameters();

        switch(flashStatus)
        {
            case Auto:
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                break;
            case Never:
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                break;
            case Always:
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
            default:
                break;
        }

        setParameters(parameters);
        Log.d(TAG, "Updating parameters with flash mode " + parameters.getFlashMode());
    }

    public void setAutoFocusStatus(boolean status)
    {
        useAutoFocus = status;
        updateParameterAutofocusMode(false);
    }

    /**
     * Opens the camera only when it is released; if it is already open, success stays false and
     * the listener is still told false.
     */
    public void openCamera()
    {
        boolean success = false;
        if(isCameraReleased)
        {
            try
            {
                // Camera.open throws a RuntimeException when the camera is in use or unavailable,
                // which is caught below.
                camera = Camera.open(cameraID);
                isCameraReleased = false;
                success = true;
            }
            catch (RuntimeException e)
            {
                e.printStackTrace();
                isCameraTakingPicture = false;
            }
        }
        if(listener != null)
            listener.onCameraOpened(success);
    }

    /**
     * True selects single-shot focus for an explicit autoFocus call; false restores continuous
     * focus, or infinity when autofocus is disabled.
     */
    public void updateParameterAutofocusMode(boolean autofocusMode)
    {
        Camera.Parameters parameters = camera.getParameters();
        List<String> currentFocusModes = parameters.getSupportedFocusModes();

        // Support for continuous-picture is taken as the sign that autofocus exists; without it
        // the focus mode is left untouched.
        if(currentFocusModes != null && currentFocusModes.contains("continuous-picture")) //Can use autofocus
        {
            cameraHasAutoFocus = true;
           if(useAutoFocus)
           {
               if(autofocusMode)
                    parameters.setFocusMode("auto"); //Single shot autofocus
               else
                    parameters.setFocusMode("continuous-picture");
           }
            else
               parameters.setFocusMode("infinity");
        }
        else
            cameraHasAutoFocus = false;

        Log.d(TAG, "Updating parameters with autofocus mode " + parameters.getFocusMode());
        setParameters(parameters);
    }

    /**
     * Converts a Surface rotation into the display angle. Example: back camera with sensor
     * orientation 90 at ROTATION_90 gives (90-90+360)%360 = 0; front camera at 270 with ROTATION_0
     * gives 270, then (360-270)%360 = 90.
     */
    public void rotateCameraCorrectly(int rotation)
    {
        Camera.CameraInfo info =
                new Camera.CameraInfo();

        Camera.getCameraInfo(cameraID, info);

        int rotationInDegrees = 0;
        switch (rotation)
        {
            case Surface.ROTATION_0: rotationInDegrees = 0; break;
            case Surface.ROTATION_90: rotationInDegrees = 90; break;
            case Surface.ROTATION_180: rotationInDegrees = 180; break;
            case Surface.ROTATION_270: rotationInDegrees = 270; break;
        }

        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
        {
            degreesOrientation = (info.orientation + rotationInDegrees) % 360;
            // Front-camera previews are mirrored, so the angle is turned in the opposite
            // direction.
            degreesOrientation = (360 - degreesOrientation) % 360;  // compensate the mirror
        }
        else
            degreesOrientation = (info.orientation - rotationInDegrees + 360) % 360;

        camera.setDisplayOrientation(degreesOrientation);
    }

    /**
     * Restarts the preview after a capture, since takePicture stops it, and clears the capture and
     * recording flags. The listener gets false when the camera is released.
     */
    public void resetCamera()
    {
        boolean success = true;
        if(! isCameraReleased) //Camera is open
        {
            if(isCameraPreviewRunning)
                camera.stopPreview();

            camera.startPreview();

            if(useAutoFocus && cameraHasAutoFocus)
                camera.cancelAutoFocus();

            // Clearing the picture flag here is what lets capturePhoto run again.
            isCameraTakingPicture = isCameraRecordingVideo = false;
        }
        else
            success = false;

        if( listener != null )
            listener.onCameraReset(success);
    }

    /**
     * Applies the size to the camera and also records it as the desired size.
     */
    public void setPhotoResolution(int width, int height)
    {
        Camera.Parameters parameters = camera.getParameters();

        parameters.setPictureSize(width, height);

        setParameters(parameters);

        setDesiredPictureSize(width, height);

        Log.d(TAG, "Set new camera picture size: " + width + "x" + height);
    }

    /**
     * Failures are logged and swallowed, so callers carry on with whatever parameters the camera
     * kept.
     */
    private void setParameters(Camera.Parameters parameters)
    {
        try
        {
            camera.setParameters(parameters);
        }
        catch ( RuntimeException e )
        {
            Log.e( TAG, "Failed to set camera parameters", e );
        }
    }

    /**
     * MediaRecorder requires this order: camera and sources first, then output format, then
     * encoders and sizes, then output file, prepare and start. The camera must be unlocked before
     * the recorder can use it.
     */
    public void startVideoRecording(Surface previewSurface, Location location, int orientation, String filename) throws IOException
    {
        mediaRecorder = new MediaRecorder();

        Log.d(TAG,"Starting recording!");

        camera.unlock();
        mediaRecorder.setCamera(camera);

        mediaRecorder.setOrientationHint(degreesOrientation);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);

        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

        // Size, frame rate and bit rate come from the device's high-quality profile; the frame
        // rate is kept for getLatestVideoFPS.
        CamcorderProfile camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
        mediaRecorder.setVideoSize(camcorderProfile.videoFrameWidth, camcorderProfile.videoFrameHeight);
        mediaRecorder.setVideoFrameRate(camcorderProfile.videoFrameRate);
        latestVideoFPS = camcorderProfile.videoFrameRate;
        mediaRecorder.setVideoEncodingBitRate(camcorderProfile.videoBitRate);

        mediaRecorder.setPreviewDisplay(previewSurface);

        if(location!=null) // tag the recording with the location if there is one
        {
            // Sets the bearing on the caller's Location object; only latitude and longitude, as
            // floats, are written into the recording.
            location.setBearing(orientation);
            mediaRecorder.setLocation((float) location.getLatitude(), (float) location.getLongitude());
        }

        mediaRecorder.setOutputFile(filename);

        try
        {
            mediaRecorder.prepare();
            mediaRecorder.start();
        }
        catch (IOException | RuntimeException e)
        {
            mediaRecorder.release();
            mediaRecorder = null;
            camera.lock();
            throw e;
        }
        creationTime = System.currentTimeMillis();
        isCameraRecordingVideo = true;

        if(listener != null)
            listener.onVideoRecordingStarted();
    }

    /**
     * The listener always gets a stop callback: false when nothing was recording or stop failed,
     * with the last creationTime.
     */
    public void stopVideoRecording()
    {
        if(isCameraRecordingVideo)
        {
            boolean stopped = true;
            try
            {
                // MediaRecorder.stop throws a RuntimeException when no valid data was recorded,
                // e.g. when stopped right after start; the recorder is still reset and released.
                mediaRecorder.stop();
            }
            catch (RuntimeException e)
            {
                Log.e(TAG, "Failed to stop video recording", e);
                stopped = false;
            }
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
            isCameraRecordingVideo = false;

            if(listener!=null) listener.onVideoRecordingStopped(stopped, creationTime);
        }
        else
            if(listener!=null) listener.onVideoRecordingStopped(false, creationTime);

    }

    /**
     * Releases only an open camera and resets every state flag, so openCamera can open it again.
     */
    public void stopAndReleaseCamera()
    {
        if(!isCameraReleased)
        {
            camera.stopPreview();
            isCameraPreviewRunning = false;
            camera.release();
            isCameraReleased = true;
            isCameraTakingPicture = isCameraRecordingVideo = false;
        }
    }

    /**
     * Ignores the request while a capture is pending or the preview is not running.
     */
    public void capturePhoto()
    {
        Log.d(TAG, "Capturing photo");

        if(isCameraTakingPicture)
        {
            Log.e(TAG, "Capture stopped, already taking picture");
            return;
        }

        if( ! isCameraPreviewRunning )
        {
            Log.e(TAG, "Capture stopped, camera preview not running");
            return;
        }

        if(useAutoFocus && cameraHasAutoFocus)
        {
            isCameraTakingPicture = true;
            Log.d(TAG, "Using autofocus");

            autofocusShouldSnapPhoto = true;
            // Switches to single-shot focus and cancels any focus already running, so the
            // onAutoFocus callback belongs to this request.
            updateParameterAutofocusMode(true);

            camera.cancelAutoFocus();
            camera.autoFocus(this);
        }
        else
        {
            isCameraTakingPicture = true;
            try
            {
                // Only the JPEG callback is given; the shutter and raw callbacks are null.
                camera.takePicture(null,null,this);
            }
            catch(RuntimeException e)
            {
                Log.e(TAG, "Camera decided to RuntimeException in CameraUtils silently failing...");
                isCameraTakingPicture = false;
                // Recovers by releasing and reopening; the reopened camera has default parameters
                // and no running preview until the caller sets them again.
                stopAndReleaseCamera();

                openCamera();
            }
        }
    }

    /**
     * Returns the supported preview size with the most pixels, keeping the first on ties; the list
     * must have at least one entry.
     */
    public Camera.Size optimalPreviewSize(Camera.Parameters parameters)
    {
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        Camera.Size optimalSize = sizes.get(0);
        int bigNumberOfPixels = optimalSize.width * optimalSize.height; //result
        for (Camera.Size size : sizes) {
            int currentPixels = size.width * size.height;
            if (bigNumberOfPixels < currentPixels) {
                bigNumberOfPixels = currentPixels;
                optimalSize = size;
            }
        }
        return optimalSize;
    }

    /**
     * With no resolution given, picks the largest picture size whose aspect matches the largest
     * preview size; a given size is truncated to ints. Nothing changes if the camera lists no
     * picture sizes.
     */
    public void configureResolution(CGTools.CGSize cameraResolution)
    {
        Camera.Parameters parameters = camera.getParameters();
        List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
        if(sizes.size() > 0)
        {
            if(cameraResolution == null)
            {
                Size optimalPreviewSize = optimalPreviewSize(parameters);
                Size optimalPictureSize = optimalPictureSize(parameters, optimalPreviewSize.width, optimalPreviewSize.height);

                setDesiredPictureSize(optimalPictureSize.width, optimalPictureSize.height);
            }
            else
            {
                setDesiredPictureSize((int)cameraResolution.width, (int)cameraResolution.height);
            }
            // Update the array of available resolutions
            List<String> resolutions = new ArrayList<>(sizes.size());

            for(Size s : sizes)
            {
                // Locale.ENGLISH keeps the digits ASCII, e.g. "1920x1080".
                resolutions.add(String.format(Locale.ENGLISH, "%dx%d", s.width, s.height));
            }

            availableResolutions = resolutions.toArray(new String[0]);
        }
    }

    /**
     * Find the largest supported picture size whose aspect ratio matches the requested one
     *
     * @param parameters - camera parameters
     * @param width - requested camera width
     * @param height - requested camera height
     * @return Optimal picture size, or the current picture size if no sizes are supported
     */
    public Size optimalPictureSize(final Camera.Parameters parameters,final int width, final int height)
    {
        // Example: target 1920x1080 (1.78); 4000x3000 (1.33) is rejected, and 3840x2160 wins over
        // 1920x1080 by pixel count.
        final double ASPECT_TOLERANCE = 0.1;
        double targetRatio = (double) width / height;
        List<Camera.Size> sizes = parameters.getSupportedPictureSizes();

        if (sizes == null || sizes.size() == 0)
            return parameters.getPictureSize();

        // Falls back to the first size if none matches the aspect ratio
        Camera.Size optimalSize = sizes.get(0);
        int maxPixels = 0;

        for (Camera.Size size : sizes)
        {
            int pixels = size.width * size.height;
            double cropRatio = (double)size.width / size.height;
            if (Math.abs(targetRatio - cropRatio) < ASPECT_TOLERANCE && maxPixels < pixels)
            {
                maxPixels = pixels;
                optimalSize = size;
            }
        }
        return optimalSize;
    }


    /**
     * Only stamps the time and forwards the data; isCameraTakingPicture stays set until
     * resetCamera.
     */
    @Override
    public void onPictureTaken(final byte[] data, final Camera camera)
    {
        creationTime = System.currentTimeMillis();
        if(listener != null) listener.onPictureTaken(data, creationTime);
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera)
    {
        Log.d(TAG, "Autofocus operation completed, success " + success + ", autofocusShouldSnapPhoto = " + autofocusShouldSnapPhoto);

        // Continuous focus is restored before the shot, so the single-shot mode lasts only for
        // this one focus run.
        updateParameterAutofocusMode(false);

        // A failed focus or a focus run not started by capturePhoto takes no picture and resets
        // the camera instead, which notifies onCameraReset.
        if(autofocusShouldSnapPhoto && success)
        {
            autofocusShouldSnapPhoto = false;
            try
            {
                camera.takePicture(null,null,this);
            }
            catch(RuntimeException e)
            {
                Log.e(TAG, "Camera decided to RuntimeException after auto focus. silently failing...");
                resetCamera();
            }
        }
        else
        {
            autofocusShouldSnapPhoto = false;
            resetCamera();
        }
    }

    /**
     * Returns false only when the preview holder cannot be attached; parameter failures are logged
     * by setParameters and do not change the result.
     */
    public boolean setCameraParameters(SurfaceHolder holder, CGTools.CGSize defaultPhotoResolution)
    {
        boolean success = true;
        useAutoPhotoResolution = false;
        // Set the desired picture size and the list of available resolutions
        configureResolution(defaultPhotoResolution);
        Camera.Parameters params = camera.getParameters();

        // Get the largest supported preview size
        Size optimalPreviewSize = optimalPreviewSize(params);
        // Set camera preview size
        params.setPreviewSize(optimalPreviewSize.width, optimalPreviewSize.height);

        if(useAutoPhotoResolution)
        {
            Size smallPhotoSize = optimalPictureSize(params, optimalPreviewSize.width, optimalPreviewSize.height);
            desiredPictureSize = optimalPictureSize(params, smallPhotoSize.width, smallPhotoSize.height);
        }
        // Set picture size from what the camera supports
        params.setPictureSize(desiredPictureSize.width, desiredPictureSize.height);
        // Set the scene mode
        params.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO);
        List<String> supportedFlashModes = params.getSupportedFlashModes();

        // Any list of flash modes counts as having a flash; the flag is only ever set to true
        // here.
        if( supportedFlashModes != null )
            cameraHasFlash = true;

        try { currentZoom = params.getZoom(); } catch (Exception e) { currentZoom = -1; }

        // Save the changes
        setParameters(params);

        // Update autofocus
        updateParameterAutofocusMode(false);


        try
        {
            camera.setPreviewDisplay(holder);
        }
        catch ( IOException e )
        {
            Log.e( TAG, "Failed to set preview display holder", e );
            success = false;
        }
        return success;
    }

    /**
     * Leaves isCameraPreviewRunning unchanged.
     */
    public void stopPreview() {if(isCameraPreviewRunning) camera.stopPreview();}

    public void startPreview()
    {
        camera.startPreview();
        isCameraPreviewRunning = true;
    }

    /**
     * Ignores calls within 200 ms of the last applied zoom, then steps one level, e.g. 30 with max
     * 30 goes to 31 and is clamped back to 30.
     */
    public void zoomIn()
    {
        long currentTime = SystemClock.elapsedRealtime();
        if(currentTime - lastZoomTime < 200)
            return;

        Camera.Parameters parameters = camera.getParameters();

        currentZoom++;

        if( parameters.getMaxZoom() < currentZoom )
            currentZoom = parameters.getMaxZoom();

        parameters.setZoom( currentZoom );

        setParameters( parameters );

        lastZoomTime = currentTime;
    }

    /**
     * Same 200 ms limit as zoomIn, stepping down one level and clamping at 0, which also lifts a
     * stored -1 to 0.
     */
    public void zoomOut()
    {
        long currentTime = SystemClock.elapsedRealtime();
        if(currentTime - lastZoomTime < 200)
            return;

        Camera.Parameters parameters = camera.getParameters();

        currentZoom--;

        if( currentZoom < 0 )
            currentZoom = 0;

        parameters.setZoom( currentZoom );

        setParameters( parameters );

        lastZoomTime = currentTime;
    }
}
