package galdeto.asign.client.activity;

import android.Manifest;
import android.app.DialogFragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatDelegate;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import galdeto.asign.client.R;
import galdeto.asign.client.camera.CameraSettingsLayout;
import galdeto.asign.client.camera.CameraUtils;
import galdeto.asign.client.dialog.GlobalToaster;
import galdeto.asign.client.dialog.SendDialogFragment;
import galdeto.asign.client.features.Feature;
import galdeto.asign.client.flowtask.FlowTask;
import galdeto.asign.client.flowtask.PhotoSaveTask;
import galdeto.asign.client.flowtask.VideoSaveTask;
import galdeto.asign.client.location.LocationFormatter;
import galdeto.asign.client.location.SmartLocation;
import galdeto.asign.client.media.FileManager;
import galdeto.asign.client.media.Storage;
import galdeto.asign.client.skin.AsignSkinManager;
import galdeto.asign.client.task.Priority;
import galdeto.asign.client.util.CGTools;
import galdeto.asign.client.util.PhotoMetaData;

import java.io.IOException;
import java.util.Timer;

/**
 * Implements the photo/video capture function. Gets called directly when user
 * selects Photo/Video in the main menu
 */
public class CameraActivity extends BaseActivity implements SurfaceHolder.Callback,
        FlowTask.Listener, CameraUtils.Listener, CameraSettingsLayout.Listener,
        View.OnClickListener, SmartLocation.CompassUpdateListener {

    /**
     * Name given to the observation set that is created when the activity runs standalone from the
     * main menu.
     */
    private static final String kCameraActivityCollectionName = "Collection ";
    public static final String kExtraFromMainMenuBool = "FROM_MAIN_MENU";
    /**
     * Only the presence of this extra is checked in onCreate. Its value is ignored, and video mode
     * is toggled on.
     */
    public static final String kExtraOpenInVideo = "OPEN_IN_VIDEO";
    private ImageButton mSwitchImageButton;
    protected SensorManager mSensorManager;
    /**
     * Null means no reading since the last resume. onPause clears both fields so an old value is
     * never written into photo metadata.
     */
    protected Float mSensorPressure = null;
    protected Float mSensorTemperature = null;
    protected int locationFormat;
    protected int currentCameraDirection = 0;
    private String mVideoRecordingFilePath = "";
    private boolean standaloneActivityMode = false;
    private CameraUtils cameraUtils;
    private ImageButton mImageButtonShutter;
    private ProgressBar savingSpinner;
    // Location and media meta data
    private Location mediaLocation = null;
    /**
     * Heading frozen at the moment of the photo, so compass updates while the dialog is open do
     * not change what is saved.
     */
    private int mediaHeading = 0;
    // Logic to ensure compass doesn't get updated more often than needed
    private int skitterPreventionCount = 0;
    ImageButton mRecordVideoImageButton;
    private long currentObsSetID;
    private boolean isVideoModeEnabled;
    private RelativeLayout mPhotoToolsLayout;
    private RelativeLayout mVideoToolsLayout;
    /**
     * Package-private, like the record button and the duration below, because ElapsedTimeTask
     * updates them on every tick.
     */
    TextView mElapsedTimeTextView;
    private Timer mTimer;
    private SurfaceHolder mCameraSurfaceHolder;
    private CameraSettingsLayout cameraSettingsLayout;
    private TextView locationStatusText;
    private TextView accuracyText;
    private TextView directionText;
    private TextView locationText;
    int mediaOrientation;
    private int originalTextColour = Color.WHITE;
    private byte[] mPhotoJPEG;
    private boolean surfaceIsDestroyed;
    /**
     * Seconds since recording started. It goes up once per timer tick and is reset to zero in
     * onCameraReset.
     */
    long mVideoDurationSeconds = 0L;

    static {
        // Lets vector drawables be inflated from resources on platform versions without native
        // vector support.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    private void testFeatureDetection(byte[] photoJpeg) {
    }

    /**
     * Responds to a captured photo: records its metadata, shows the
     * save/send dialog and keeps the JPEG bytes for saving.
     *
     * @param photoJPEG the actual Jpeg photo byte stream
     * @param timestamp the capture time
     */
    @Override
    public void onPictureTaken(byte[] photoJPEG, long timestamp) {

        Log.d(TAG, "onPictureTaken()");

        // Location, heading and orientation are frozen here, before the dialog appears. The saved
        // metadata then matches the capture moment rather than the moment Send or Save is tapped.
        mediaLocation = SmartLocation.getInstance().getCurrentLocation();
        mediaHeading = currentCameraDirection;
        mediaOrientation = cameraUtils.getDegreesOrientation();

        showSaveSendDialog(true, false, timestamp);

        testFeatureDetection(photoJPEG);

        // Kept in a field because savePicture runs later from the dialog callback and reads these
        // bytes. A new capture replaces them.
        mPhotoJPEG = photoJPEG;
    }

    /**
     * Override: Responds to screen/surface being created (and the
     * subsequent camera preview issuing) - the app is ready to take
     * photos/videos
     */
    @Override
    public void onCameraOpened(boolean success) {
    }

    @Override
    public void onTaskBeginUI(FlowTask task) {
        // Other task types on the same managers do not show the spinner.
        if (task instanceof PhotoSaveTask || task instanceof VideoSaveTask) {
            savingSpinner.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onTaskProgressUI(FlowTask task, float progress) {
    }

    @Override
    public void onTaskFinishUI(FlowTask task, boolean success, FlowTask.Error error) {
        // Guarded because this callback can also arrive for tasks that never showed the spinner.
        if (savingSpinner != null && savingSpinner.getVisibility() == View.VISIBLE) {
            savingSpinner.setVisibility(View.GONE);
        }

        if (task instanceof PhotoSaveTask) {
            if (success) {
                GlobalToaster.makeSuccessToast(getString(R.string.saved_photo_msg), Gravity.TOP);
            } else {
                GlobalToaster.makeErrorToast(getString(R.string.failed_to_save_photo_msg), Gravity.TOP);
            }
        } else if (task instanceof VideoSaveTask && success) {
            GlobalToaster.makeSuccessToast(getString(R.string.video_progress_success), Gravity.TOP);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        usesSmartLocation = true;

        // Setup layout
        int layoutID;
        boolean useDefaultLayout;
        try {
            // A skin that defines no camera layout throws, and the built-in layout is used
            // instead. The flag tells setupUI which set of view ids to look up.
            layoutID = AsignSkinManager.getValue(AsignSkinManager.Key.LayoutCameraActivity);
            useDefaultLayout = false;
        } catch (AsignSkinManager.AsignSkinException e) {
            layoutID = R.layout.default_camera;
            useDefaultLayout = true;
        }
        setContentView(layoutID);

        // Process extras
        Bundle extras = this.getIntent().getExtras();
        if (extras != null && extras.containsKey(kExtraFromMainMenuBool)) {
            standaloneActivityMode = extras.getBoolean(kExtraFromMainMenuBool);
        }

        // Standalone mode owns a fresh observation set, which onBackPressed may delete if it stays
        // empty. Otherwise media go into the set currently selected in preferences.
        if (standaloneActivityMode) {
            this.currentObsSetID = createObservationSet(kCameraActivityCollectionName);
        } else {
            this.currentObsSetID = getUserPreferences().getCurrentObservationSetId();
        }

        this.locationFormat = getUserPreferences().locationFormat();

        // Retrieve and store the camera instance
        cameraUtils = CameraUtils.getInstance();
        // The camera helper is a shared instance, so this activity registers itself as its
        // listener on every create.
        cameraUtils.setListener(this);

        // Register environmental sensors
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        // Setup view elements, camera and listeners
        setupUI(useDefaultLayout);

        // Must run after setupUI, because toggling changes the tool layouts and the switch icon
        // found there.
        if (extras != null && extras.containsKey(kExtraOpenInVideo)) {
            // The app is opened in video mode
            togglePhotoVideo();
        }
    }

    @Override
    public void onBackPressed() {
        if (standaloneActivityMode) {
            FlowTask currentPhotoTask = getUserPreferences().photoProcessingTaskManager().getCurrentTask();
            FlowTask currentVideoTask = getUserPreferences().videoProcessingTaskManager().getCurrentTask();

            // The set is only removed when neither manager has a current task, so a save still in
            // progress keeps its set.
            if (currentPhotoTask == null && currentVideoTask == null
                    && !(isVideoModeEnabled && cameraUtils.isCameraRecordingVideo())) {
                //Both photo and video task are not currently running:
                getObservationSetRepository().deleteCurrentSetIfEmpty();
            }
        }

        // Leaving is blocked only while recording. In photo mode, back always exits.
        if (isVideoModeEnabled && cameraUtils.isCameraRecordingVideo()) {
            String toastMessage = getString(R.string.video_cant_exit_while_rec);
            GlobalToaster.makeErrorToast(toastMessage, Gravity.BOTTOM);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Shutter
            case KeyEvent.KEYCODE_DPAD_CENTER:
            // Hardware keys capture a photo even in video mode. Returning true stops the system
            // from also handling the key.
            case KeyEvent.KEYCODE_CAMERA:
                cameraUtils.capturePhoto();
                return true;
            // Zoom in
            case KeyEvent.KEYCODE_ZOOM_IN:
                cameraUtils.zoomIn();
                return true;
            // Zoom out
            case KeyEvent.KEYCODE_ZOOM_OUT:
                cameraUtils.zoomOut();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // These calls mirror the registrations in onResume. The two must stay paired, or a paused
        // activity would keep receiving task callbacks.
        getUserPreferences().videoProcessingTaskManager().removeTaskListener(this);
        getUserPreferences().photoProcessingTaskManager().removeTaskListener(this);

        // Unregister corresponding listeners:
        SmartLocation.getInstance().unregisterForCompassHeading();

        mSensorManager.unregisterListener(mEnvSensorListener);
        // Cleared so a reading taken before the pause is not attached to a photo taken after
        // resuming.
        mSensorPressure = null;
        mSensorTemperature = null;
    }

    @Override
    protected void onResume() {
        super.onResume();

        getUserPreferences().videoProcessingTaskManager().addTaskListener(this);
        getUserPreferences().photoProcessingTaskManager().addTaskListener(this);

        // Register compass updates with the new SmartLocation API
        int quickDurationMs = 3;
        float distanceThreshholdMetres = 0.8f;
        SmartLocation.getInstance().registerForCompassHeading(quickDurationMs, distanceThreshholdMetres, this);
        SmartLocation.getInstance().requestQuickLastLocationUpdate();

        // Check if SDCARD and available
        if (Storage.canWrite()) {
            // Register environmental (pressure and temperature) sensors
            Sensor sensorPressure = mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
            Sensor sensorTemperature = mSensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);

            mSensorManager.registerListener(mEnvSensorListener, sensorPressure, SensorManager.SENSOR_DELAY_NORMAL);
            mSensorManager.registerListener(mEnvSensorListener, sensorTemperature, SensorManager.SENSOR_DELAY_NORMAL);

            warnIfNetLocationDisabled();

        } else {
            Toast toast = Toast.makeText(this, R.string.sdcard_unavailable, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Find the UI elements and set up their state and properties.
     *
     * @param defaultView boolean indicating whether default, built-in view should be used.
     */
    private void setupUI(boolean defaultView) {
        SurfaceView cameraSurfaceView;

        // Default and skinned layouts resolve their views from different id sources. Every view
        // used below must exist in whichever layout was set.
        if (defaultView) {
            cameraSurfaceView = findViewById(R.id.camera_surface_view);
            mSwitchImageButton = findViewById(R.id.camera_switch_button);
            savingSpinner = findViewById(R.id.camera_saving_spinner);
            locationStatusText = findViewById(R.id.camera_location_status_text);
            locationText = findViewById(R.id.camera_location_text);
            accuracyText = findViewById(R.id.camera_accuracy_text);
            directionText = findViewById(R.id.camera_direction_text);
            mPhotoToolsLayout = findViewById(R.id.camera_photo_tools_layout);
            mImageButtonShutter = findViewById(R.id.camera_shutter_button);
            cameraSettingsLayout = findViewById(R.id.camera_settings_layout);
            mVideoToolsLayout = findViewById(R.id.camera_video_tools_layout);
            mRecordVideoImageButton = findViewById(R.id.camera_record_video_button);
            mElapsedTimeTextView = findViewById(R.id.camera_elapsed_time_text_view);

        } else {
            cameraSurfaceView = findViewById(AsignSkinManager.getValue(AsignSkinManager.Key.ViewCameraSurfaceView));
            mSwitchImageButton = findViewById(AsignSkinManager.getValue(AsignSkinManager.Key.ViewCameraImageButtonSwitch));

            savingSpinner = findViewById(AsignSkinManager.getValue(AsignSkinManager.Key.ViewCameraProgressBarSavingSpinner));

            mPhotoToolsLayout = findViewById(AsignSkinManager.getValue(AsignSkinManager.Key.ViewCameraRelativeLayoutPhotoTools));
            mImageButtonShutter = findViewById(AsignSkinManager.getValue(AsignSkinManager.Key.ViewCameraImageButtonShutter));

            mVideoToolsLayout = findViewById(AsignSkinManager.getValue(AsignSkinManager.Key.ViewCameraRelativeLayoutVideoTools));
            mRecordVideoImageButton = findViewById(AsignSkinManager.getValue(AsignSkinManager.Key.ViewCameraImageButtonRecordVideo));
            mElapsedTimeTextView = findViewById(AsignSkinManager.getValue(AsignSkinManager.Key.ViewCameraTextViewElapsedTime));

            // These have no skin keys, so a skinned layout holds them under the default ids, as
            // onClick expects of its buttons.
            locationStatusText = findViewById(R.id.camera_location_status_text);
            locationText = findViewById(R.id.camera_location_text);
            accuracyText = findViewById(R.id.camera_accuracy_text);
            directionText = findViewById(R.id.camera_direction_text);
            cameraSettingsLayout = findViewById(R.id.camera_settings_layout);
        }

        mCameraSurfaceHolder = cameraSurfaceView.getHolder();
        mCameraSurfaceHolder.addCallback(this);

        // The switch button is only made visible when the VIDEO feature is present. Otherwise its
        // visibility stays as the layout defines it.
        Feature videoFeature = getUserPreferences().sharedFeatureManager.getFeature("VIDEO");
        if (videoFeature != null) {
            mSwitchImageButton.setVisibility(View.VISIBLE);
        }

        // With the on-screen shutter turned off, capture relies on hardware keys or tap-to-shoot.
        mImageButtonShutter.setVisibility(getUserPreferences().useCameraOnscreenShutter() ? View.VISIBLE : View.GONE);
        mRecordVideoImageButton.setVisibility(getUserPreferences().useCameraOnscreenShutter() ? View.VISIBLE : View.GONE);

        mImageButtonShutter.setOnClickListener(this);
        mRecordVideoImageButton.setOnClickListener(this);
        cameraSurfaceView.setOnClickListener(this);
        mSwitchImageButton.setOnClickListener(this);

        resetLocationDisplay();
    }

    private void resetLocationDisplay() {
        // Reset the location display
        boolean hasLocationPermissions = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        locationStatusText.setText(hasLocationPermissions ? R.string.location_unavailable : R.string.permissions_request_no_location);
        locationText.setText("");

        // Animate the location display so the user knows it's waiting for a fix.
        AlphaAnimation animation = new AlphaAnimation(1, 0);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);
        // Fades fully out in 500 ms and back in again, so one blink lasts a second. It repeats
        // until a location arrives.
        animation.setDuration(500);

        // We're going to set the text color to red and then immediately set
        // the animation, so it starts out red and then switches back to white
        // and flips back and forth.
        originalTextColour = directionText.getCurrentTextColor();
        locationStatusText.setTextColor(getResources().getColor(R.color.dark_red));
        locationStatusText.setAnimation(animation);
    }

    @Override
    public void onClick(View view) {
        // Ids are compared against the default layout's resources.
        if (view.getId() == R.id.camera_shutter_button) {
            takePhoto();
        } else if (view.getId() == R.id.camera_record_video_button) {
            recordVideo();
        } else if (view.getId() == R.id.camera_surface_view) {
            handleSurfaceOnClick();
        } else if (view.getId() == R.id.camera_switch_button) {
            togglePhotoVideo();
        }
    }

    /**
     * Handle user intent to take a photo and add it to capture notions.
     */
    private void takePhoto() {
        // Force a short delay so people can't spam this button
        mImageButtonShutter.setEnabled(false);
        // The shutter re-enables 2000 ms after the tap. onCameraReset may re-enable it sooner.
        new Handler(Looper.getMainLooper()).postDelayed(() -> mImageButtonShutter.setEnabled(true), 2000);

        // take picture
        cameraUtils.capturePhoto();
    }

    /**
     * Handle request to start/stop recording.
     */
    private void recordVideo() {
        if (cameraUtils.isCameraRecordingVideo()) {
            // Stop the video recording
            cameraUtils.stopVideoRecording();
        } else {
            // The button stays disabled and dimmed (alpha 100 of 255) until ElapsedTimeTask sees
            // more than one second recorded, or until starting fails. A quick second tap therefore
            // cannot stop a recording that has barely started.
            mRecordVideoImageButton.setEnabled(false);
            mRecordVideoImageButton.setImageAlpha(100);
            // Start video recording
            startRecording();
        }
    }

    /**
     * Takes action based on the user's tapping of the camera surface.
     * If the camera settings panel is open, the it will be closed.
     * If the camera settings panel is closed AND the user preference for
     * tapping the camera preview is enabled, then a photo and/or video
     * recording will be begun.
     */
    private void handleSurfaceOnClick() {
        // A tap while the settings panel is open only closes it and never shoots.
        if (cameraSettingsLayout.settingsAreOpened()) {
            cameraSettingsLayout.closeSettingsLayout();
        } else {
            if (getUserPreferences().isTapToShootEnabled()) {
                if (isVideoModeEnabled) {
                    if (cameraUtils.isCameraRecordingVideo()) {
                        cameraUtils.stopVideoRecording();
                    } else {
                        startRecording();
                    }
                } else {
                    cameraUtils.capturePhoto();
                }
            }
        }
    }

    /**
     * Toggles between photo and video recording mode
     */
    private void togglePhotoVideo() {
        // The flag is flipped before the permission check. Switching into video without
        // RECORD_AUDIO shows an error, turns the flag back and leaves the tool layouts and icon
        // untouched.
        isVideoModeEnabled = !isVideoModeEnabled;
        if (isVideoModeEnabled &&
                (!isVideoModeEnabled || ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)) {
            isVideoModeEnabled = false;
            GlobalToaster.makeErrorToast(getResources().getString(R.string.permissions_request_no_audio), Gravity.CENTER);
        } else {
            mVideoToolsLayout.setVisibility(isVideoModeEnabled ? View.VISIBLE : View.GONE);
            mPhotoToolsLayout.setVisibility(isVideoModeEnabled ? View.GONE : View.VISIBLE);
            // The icon shows the mode the button switches to: a picture while in video mode, a
            // video camera while in photo mode.
            mSwitchImageButton.setImageDrawable(
                    getResources().getDrawable(isVideoModeEnabled ?
                            R.drawable.ic_picture : R.drawable.ic_video));
        }
    }

    protected void startRecording() {
        // The camera is reopened when none is held, since recording needs one.
        if (cameraUtils.getCamera() == null) {
            cameraUtils.openCamera();
        }

        // Orientation stays locked until onVideoRecordingStopped, so a rotation cannot reconfigure
        // the camera mid-recording.
        lockScreenOrientation();

        // Each recording gets a new file path. saveVideo reads this field later, so it must not
        // change between stop and save.
        mVideoRecordingFilePath = FileManager.getFullPathForNewVideoRecording();
        // The location at the start of recording is used. onVideoRecordingStopped only falls back
        // to the current one when this is null.
        mediaLocation = SmartLocation.getInstance().getCurrentLocation();
        try {
            cameraUtils.startVideoRecording(
                    mCameraSurfaceHolder.getSurface(),
                    mediaLocation,
                    currentCameraDirection,
                    mVideoRecordingFilePath);
        } catch (IOException ex) {
            ex.printStackTrace();
            unlockScreenOrientation();
            mRecordVideoImageButton.setEnabled(true);
            mRecordVideoImageButton.setImageAlpha(255);
            GlobalToaster.makeErrorToast(ex.getLocalizedMessage() != null ? ex.getLocalizedMessage() : ex.toString(), Gravity.BOTTOM);
        }
    }

    /**
     * This is the compass listener registered with SmartLocation.
     *
     * @param newBearing the new compass heading
     */
    @Override
    public void onNewCompassHeading(float newBearing) {
        // Only actioning every 10th update
        skitterPreventionCount++;
        // Example: a bearing of 300.4 rounds to 300, plus 90 gives 390, which wraps to 30. For
        // bearings from 0 to under 360 the result runs from 1 to 360, and 360 itself is kept
        // rather than shown as 0.
        if (skitterPreventionCount % 10 == 0) {
            // Compass error is fixed by adding 90 to the value
            currentCameraDirection = Math.round(newBearing) + 90;
            // In case it's larger than 360 then fix that
            if (currentCameraDirection > 360) {
                currentCameraDirection -= 360;
            }

            // Update the UI
            directionText.setText(String.format("%d%c", currentCameraDirection, (char) 0x00B0));
        }
    }

    /**
     * Receives location updates from SmartLocation.
     *
     * @param location the latest location
     */
    @Override
    protected void smartLocationUpdate(Location location) {
        if (location != null) {
            // Any provider other than GPS is labelled as network.
            if (LocationManager.GPS_PROVIDER.equals(location.getProvider())) {
                locationStatusText.setText(R.string.location_provider_gps);
            } else {
                locationStatusText.setText(R.string.location_provider_network);
            }

            if (location.hasAccuracy()) {
                // Accuracy is truncated to whole metres, so 4.9 shows as "Accuracy 4 m".
                accuracyText.setText("Accuracy " + (int) location.getAccuracy() + " m");
            } else {
                accuracyText.setText("");
            }

            locationText.setText(LocationFormatter.format(location, locationFormat));

            if (locationStatusText.getCurrentTextColor() != originalTextColour) {
                // We have a location, we should restore the view
                locationStatusText.setTextColor(originalTextColour);
            }
            // Clearing the animation stops the blinking started in resetLocationDisplay.
            locationStatusText.setAnimation(null);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The camera and the button placement follow the new display rotation.
        rotateCameraCorrectly();
    }

    @Override
    public void surfaceCreated(SurfaceHolder cameraSurfaceHolder) {
        // The camera is opened before flash, focus and parameters are applied, since those act on
        // the open camera.
        cameraUtils.openCamera();
        cameraUtils.initFlashStatusValue(getUserPreferences().cameraFlashSetting());
        cameraUtils.setAutoFocusStatus(getUserPreferences().useAutoFocus());

        cameraSettingsLayout.setCameraSettingsLayoutListener(this);
        cameraSettingsLayout.setFlashStatus(cameraUtils.getFlashStatus());
        cameraSettingsLayout.setUseAutoFocus(getUserPreferences().useAutoFocus());

        // Set camera parameters. True if setup successful.
        if (cameraUtils.setCameraParameters(mCameraSurfaceHolder, getUserPreferences().getPhotoResolution())) {
            cameraSettingsLayout.setFlashLayoutVisibility(cameraUtils.cameraHasFlash());
            String[] resolutions = cameraUtils.getAvailableResolutions();
            // Resolution choices are only offered when the parameters were set and the camera
            // reported a list.
            if (resolutions != null) {
                cameraSettingsLayout.setAvailableResolutions(resolutions);
                cameraSettingsLayout.setPhotoResolutionButtonText(cameraUtils.getDesiredPictureSize().width, cameraUtils.getDesiredPictureSize().height);
            }
        }

        // Rotate camera into correct orientation
        surfaceIsDestroyed = false;
        // The flag is cleared just before this call, because rotateCameraCorrectly does nothing
        // while it is set.
        rotateCameraCorrectly();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surface, int format, int width, int height) {
        // Restarting the preview lets it pick up the new surface size and format.
        cameraUtils.stopPreview();
        cameraUtils.startPreview();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Flag the surface as destroyed so a recording that stops now
        // resets the camera instead of showing the save/send dialog
        surfaceIsDestroyed = true;
        // The recording is stopped before the camera is released.
        if (isVideoModeEnabled && cameraUtils.isCameraRecordingVideo()) {
            cameraUtils.stopVideoRecording();
        }

        // Stop the preview and release the camera
        cameraUtils.stopAndReleaseCamera();

        System.out.println("Camera preview stopped & destroyed");
    }

    /**
     * rotates camera into correct rotation
     */
    public void rotateCameraCorrectly() {
        if (!surfaceIsDestroyed) {
            Log.e(TAG, "DEBUG: ROTATING CAMERA");
            int rotation = getWindowManager().getDefaultDisplay().getRotation();

            // Display rotation is 0 to 3 here, each step a quarter turn.
            cameraUtils.rotateCameraCorrectly(rotation);

            // Re position buttons
            switch (rotation) {
                // Rotations 0 and 2 move the buttons to the bottom edge, and rotations 1 and 3
                // move them to the right edge. The opposite rule is removed first, so both never
                // apply at once.
                case 0:
                    changeObjectOrientation(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.ALIGN_PARENT_BOTTOM);
                    break;
                case 1:
                    changeObjectOrientation(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.ALIGN_PARENT_RIGHT);
                    break;
                case 2:
                    changeObjectOrientation(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.ALIGN_PARENT_BOTTOM);
                    break;
                case 3:
                    changeObjectOrientation(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.ALIGN_PARENT_RIGHT);
                    break;
                default:
                    break;
            }
        } else {
            // Camera was destroyed but we still tried to rotate it
            Log.e(TAG, "Tried to rotate camera without camera being set up yet..");
        }
    }

    /**
     * Sets the orientation of a view from given params.
     *
     * @param targetRelativeLayoutAlignmentRemove Target alignment to clear from objects layout params
     * @param newRelativeLayoutAlignment          New target alignment to set to objects layout params.
     */
    protected void changeObjectOrientation(int targetRelativeLayoutAlignmentRemove,
                                           int newRelativeLayoutAlignment) {
        // All three views must sit directly in a RelativeLayout, or these casts fail.
        // setLayoutParams is called again so the changed rules take effect in a new layout pass.
        RelativeLayout.LayoutParams shutterLayoutParams;
        shutterLayoutParams = (RelativeLayout.LayoutParams) mImageButtonShutter.getLayoutParams();
        shutterLayoutParams.removeRule(targetRelativeLayoutAlignmentRemove);
        shutterLayoutParams.addRule(newRelativeLayoutAlignment);
        mImageButtonShutter.setLayoutParams(shutterLayoutParams);

        RelativeLayout.LayoutParams recordLayoutParams;
        recordLayoutParams = (RelativeLayout.LayoutParams) mRecordVideoImageButton.getLayoutParams();
        recordLayoutParams.removeRule(targetRelativeLayoutAlignmentRemove);
        recordLayoutParams.addRule(newRelativeLayoutAlignment);
        mRecordVideoImageButton.setLayoutParams(recordLayoutParams);

        RelativeLayout.LayoutParams spinLayoutParams;
        spinLayoutParams = (RelativeLayout.LayoutParams) savingSpinner.getLayoutParams();
        spinLayoutParams.removeRule(targetRelativeLayoutAlignmentRemove);
        spinLayoutParams.addRule(newRelativeLayoutAlignment);
        savingSpinner.setLayoutParams(spinLayoutParams);
    }

    // Configure timer for elapsed time label
    protected void configureTimer() {
        // A new Timer is created for each recording, and onVideoRecordingStopped cancels it. Its
        // task runs on the timer's own thread.
        mTimer = new Timer();
        ElapsedTimeTask mTimerTask = new ElapsedTimeTask(this);
        // The first tick comes after one second, then one every second.
        mTimer.schedule(mTimerTask, 1000, 1000);
    }


    /////////////////////////////////////////////////////////////////////////
    // Save/Send Dialog code
    /////////////////////////////////////////////////////////////////////////

    private void showSaveSendDialog(boolean showRetakeOption, boolean forVideo, long timestamp) {
        // Save options appear only in standalone mode. Outside it, the user can send, retake or
        // discard.
        SendDialogFragment dialog = SendDialogFragment.newInstance(
                /* showSaveOptions = */ standaloneActivityMode,
                /* showRetakeOption = */ showRetakeOption,
                forVideo, new SendDialogFragment.SendDialogListener() {
                    @Override
                    public void onSendClicked(DialogFragment dialog) {

                        // Send and Save differ only in whether the item is queued for upload: true
                        // for Send, false for Save.
                        String enteredObservationText = ((SendDialogFragment) dialog).getCaption();
                        int priority = ((SendDialogFragment) dialog).getPriority();
                        String voiceFileName = ((SendDialogFragment) dialog).getVoiceCaptionFileName();
                        dialog.dismiss();
                        // The camera is reset before the save is scheduled. The photo save still
                        // uses the bytes kept in mPhotoJPEG.
                        cameraUtils.resetCamera();

                        if (isVideoModeEnabled) {
                            // Video saves always pass true for hasCaption, even when no caption
                            // was entered.
                            saveVideo(true, voiceFileName, true, enteredObservationText, timestamp, priority);
                        } else {
                            savePicture(enteredObservationText, voiceFileName, true, timestamp, priority);
                        }
                    }

                    @Override
                    public void onRetakeClicked(DialogFragment dialog) {
                        dialog.dismiss();
                        cameraUtils.resetCamera();
                    }

                    @Override
                    public void onDiscardClicked(DialogFragment dialog) {
                        dialog.dismiss();
                        cameraUtils.resetCamera();
                    }

                    @Override
                    public void onSaveClicked(DialogFragment dialog) {
                        String enteredObservationText = ((SendDialogFragment) dialog).getCaption();
                        int priority = ((SendDialogFragment) dialog).getPriority();
                        String voiceFileName = ((SendDialogFragment) dialog).getVoiceCaptionFileName();
                        dialog.dismiss();
                        cameraUtils.resetCamera();

                        if (isVideoModeEnabled) {
                            saveVideo(false, voiceFileName, true, enteredObservationText, timestamp, priority);
                        } else {
                            savePicture(enteredObservationText, voiceFileName, false, timestamp, priority);
                        }
                    }
                });

        // Set location info on the dialog
        if (mediaLocation != null) {
            // Positive when the fix is older than the capture. For example, a capture at 1,000,000
            // ms and a fix at 850,000 ms give 150,000 ms, so the age shown is 150 s.
            Long timeDeltaMillis = timestamp - mediaLocation.getTime();
            Log.i(TAG, "age difference in millis of loc vs observation is " + timeDeltaMillis);

            // A fix more than two minutes (120,000 ms) older than the capture is shown in yellow
            // together with its age in seconds.
            if (timeDeltaMillis > 120 * 1000) {
                // Warn about an old fix with a different colour and its age
                dialog.locationInfoTextColour = getResources().getColor(R.color.yellow);

                dialog.locationInfoText = getString(R.string.location_header) + " " + LocationFormatter.format(mediaLocation, getUserPreferences().locationFormat()) + " " + String.format(getString(R.string.send_dialog_location_fix_time_format), timeDeltaMillis / 1000);
            } else {
                // Show the location to the user without timing value info
                dialog.locationInfoTextColour = getResources().getColor(R.color.green);
                dialog.locationInfoText = getString(R.string.location_header) + " " + LocationFormatter.format(mediaLocation, getUserPreferences().locationFormat());
            }

        } else {
            // Without a location the dialog only shows a warning, and the text colour is left
            // unset.
            dialog.locationInfoText = getString(isVideoModeEnabled ? R.string.video_location_missing_warning : R.string.snapshot_location_missing_warning);
        }

        dialog.show(getFragmentManager(), "sending");
    }

    private void savePicture(String obsText, String voiceCaption, boolean enqueueMessage, long timestamp, int priority) {
        // Data store with JPEG
        PhotoMetaData mediaMetadata = new PhotoMetaData();
        mediaMetadata.setDirection(mediaHeading);
        mediaMetadata.setCameraMake(Build.MANUFACTURER);
        mediaMetadata.setCameraModel(Build.MODEL);

        mediaMetadata.setCaptureTime(timestamp);

        // When no location was frozen at capture, the latest known one is used. This may still be
        // null.
        if (mediaLocation == null) {
            // Resort to most recent location if couldn't get right on time
            mediaLocation = SmartLocation.getInstance().getCurrentLocation();
        }

        mediaMetadata.setLocation(mediaLocation);

        // Attach the voice caption recording, if any
        if (voiceCaption != null) {
            mediaMetadata.setVoiceCaption(voiceCaption);
        }

        // An empty caption is left out of the metadata rather than stored as empty text.
        if (obsText != null && !obsText.isEmpty()) {
            mediaMetadata.setCaption(obsText);
        }

        if (mSensorPressure != null) {
            mediaMetadata.setPressure(mSensorPressure);
        }

        if (mSensorTemperature != null) {
            mediaMetadata.setTemperature(mSensorTemperature);
        }

        // The dialog's integer priority is converted through Priority.priorityForValue.
        mediaMetadata.setPriority(Priority.priorityForValue(priority));

        // The save runs on the photo task manager, whose callbacks drive the spinner and the
        // result toasts.
        PhotoSaveTask photoSaveTask = new PhotoSaveTask(getApplicationContext(),
                mPhotoJPEG, mediaMetadata, null, currentObsSetID, mediaOrientation, enqueueMessage, false);
        getUserPreferences().photoProcessingTaskManager().scheduleTask(photoSaveTask);
    }

    /**
     * Saves a video file based on the provided parameters.
     *
     * @param enqueueMessage       whether a message should be sent (i.e. data is uploaded) for this
     *                             item.
     * @param voiceCaptionFileName the path to a voice caption recording.
     * @param hasCaption           tag passed on to the save task.
     * @param caption              the caption provided by the user.
     */
    protected void saveVideo(boolean enqueueMessage, String voiceCaptionFileName, boolean hasCaption, String caption, long creationTime, int priority) {
        // Videos are stored encrypted unless the preference asks for decrypted storage.
        VideoSaveTask videoSaveTask = new VideoSaveTask(
                getApplicationContext(),
                mVideoRecordingFilePath,
                creationTime,
                enqueueMessage,
                !getUserPreferences().videosStoredDecrypted(),
                hasCaption,
                mediaLocation,
                caption,
                cameraUtils.getLatestVideoFPS(),
                currentObsSetID,
                voiceCaptionFileName,
                Priority.priorityForValue(priority));

        getUserPreferences().videoProcessingTaskManager().scheduleTask(videoSaveTask);

        String savingVideoMessage = getString(R.string.video_saving_message);
        GlobalToaster.makeToast(savingVideoMessage, Gravity.BOTTOM);
    }

    @Override
    public void onCameraReset(boolean successful) {
        if (successful) {
            // Re-enabling here can end the two-second shutter lockout early.
            mImageButtonShutter.setEnabled(true);

            if (isVideoModeEnabled) {
                // when in video mode we clear the elapsed time counter
                mVideoDurationSeconds = 0;
                mElapsedTimeTextView.setText("00:00");

                // With tap-to-shoot on, the record button is not shown again here.
                if (!getUserPreferences().isTapToShootEnabled()) {
                    mRecordVideoImageButton.setImageDrawable(getResources().getDrawable(R.drawable.start_video_button));
                    mRecordVideoImageButton.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Override: The video recording has been started.
     */
    @Override
    public void onVideoRecordingStarted() {
        configureTimer();

        if (!getUserPreferences().isTapToShootEnabled()) {
            mRecordVideoImageButton.setImageDrawable(getResources().getDrawable(R.drawable.stop_video_button));
        }

        // Hidden during recording so the mode cannot be switched mid-recording. INVISIBLE keeps
        // its space in the layout.
        mSwitchImageButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Override: Video recording has been stopped, or attempted and failed.
     *
     * @param timeOfLastFrame Time of the final frame.
     */
    @Override
    public void onVideoRecordingStopped(boolean videoCompleted, long timeOfLastFrame) {
        // Stays hidden until onCameraReset shows it again, which only happens when tap-to-shoot is
        // off.
        mRecordVideoImageButton.setVisibility(View.GONE);
        // Stops further ticks. mVideoDurationSeconds keeps its final value until onCameraReset
        // clears it.
        if (mTimer != null) {
            mTimer.cancel();
        }

        // Get the metadata for this video
        if (mediaLocation == null) {
            // Resort to most recent location if couldn't get right on time
            mediaLocation = SmartLocation.getInstance().getCurrentLocation();
            if (mediaLocation != null) {
                // The fallback location gets the current camera heading as its bearing.
                mediaLocation.setBearing(currentCameraDirection);
            }
        }

        mSwitchImageButton.setVisibility(View.VISIBLE);

        // Releases the lock taken in startRecording.
        unlockScreenOrientation();

        // Show dialog to continue/save while the surface is still active
        if (!surfaceIsDestroyed) {
            boolean showRetakeOptionForVideo = true;
            // The timestamp for a video is the time of its last frame.
            showSaveSendDialog(showRetakeOptionForVideo, true, timeOfLastFrame);
        } else {
            // Surface is destroyed, so just reset the camera
            cameraUtils.resetCamera();
        }
    }

    @Override
    public void onFlashStatusChanged(CameraUtils.FlashStatus newFlashStatus) {
        cameraUtils.setFlashStatus(newFlashStatus);
        // Stored by ordinal, so reordering the FlashStatus constants would change the meaning of
        // saved settings.
        getUserPreferences().setCameraFlashSetting(newFlashStatus.ordinal());
    }

    @Override
    public void onAutoFocusStatusChanged(boolean autoFocus) {
        cameraUtils.setAutoFocusStatus(autoFocus);
        getUserPreferences().setUseAutoFocus(autoFocus);
    }

    @Override
    public void onPhotoResolutionChanged(int photoWidth, int photoHeight) {
        // Saved first so the choice survives the next surfaceCreated, which reapplies it from
        // preferences.
        getUserPreferences().setPhotoResolution(new CGTools.CGSize(photoWidth, photoHeight));
        cameraUtils.setPhotoResolution(photoWidth, photoHeight);
    }

    /**
     * Receives sensor (environment) sensor updates such as barometric pressure and ambient temperature
     * and updates fields or UI if needed.
     */
    private SensorEventListener mEnvSensorListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            int type = sensorEvent.sensor.getType();
            switch (type) {
                case Sensor.TYPE_PRESSURE:
                    // values[0] is in hPa for pressure and in degrees Celsius for ambient
                    // temperature. Each reading overwrites the previous one.
                    mSensorPressure = sensorEvent.values[0];
                    break;
                case Sensor.TYPE_AMBIENT_TEMPERATURE:
                    mSensorTemperature = sensorEvent.values[0];
                    break;
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // Nothing
        }
    };
}
