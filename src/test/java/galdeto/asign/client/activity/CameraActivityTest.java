package galdeto.asign.client.activity;

import galdeto.asign.client.location.Target28LocationManagerShadow;
import galdeto.asign.client.video.TestVideos;
import android.Manifest;
import android.app.Application;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import galdeto.asign.client.R;
import galdeto.asign.client.skin.AsignSkinManager;
import galdeto.asign.client.UserPreferences;
import galdeto.asign.client.database.BaseDatabase;
import galdeto.asign.client.database.ObservationSetObservationDatabase;
import galdeto.asign.client.entity.Entity;
import galdeto.asign.client.entity.variants.PhotoEntity;
import galdeto.asign.client.entity.variants.VideoEntity;
import galdeto.asign.client.media.FileManager;
import galdeto.asign.client.media.ThumbnailManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import galdeto.asign.client.activity.collections.EditCollectionActivity;
import stubserver.ServerRule;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {JpegCamera.class, RecordingMediaRecorder.class, Target28LocationManagerShadow.class})
public class CameraActivityTest {

    @Rule
    public ServerRule server = new ServerRule();

    @Before
    public void setUp() {
        // Items of an earlier test in this JVM would be sent along by this test's upload job.
        TestVideos.freshStorage();
        server.logIn();
        JpegCamera.install();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Starts the screen and hands it the preview surface, as the window system would. */
    static CameraActivity startCamera(Intent intent) {
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class, intent).setup();
        CameraActivity activity = controller.get();
        SurfaceView surface = activity.findViewById(R.id.camera_surface_view);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, 640, 480);
        }
        return activity;
    }

    static DialogFragment shoot(CameraActivity activity) {
        activity.findViewById(R.id.camera_shutter_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag("sending");
    }

    static List<Entity> waitForEntities(long setId, int count) throws InterruptedException {
        List<Entity> entities = null;
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            entities = ObservationSetObservationDatabase.getInstance(RuntimeEnvironment.getApplication())
                    .findEntitiesForSetId(setId, null, BaseDatabase.FilterCriteria.None);
            if (entities.size() >= count) {
                break;
            }
            Thread.sleep(25);
        }
        return entities;
    }

    @Test
    public void aSkinsOwnCameraLayoutShowsTheLocationDisplay() throws Exception {
        // A skin that brings its own layout, here the default one under the skin's keys.
        AsignSkinManager.setValue(AsignSkinManager.Key.ViewCameraSurfaceView, R.id.camera_surface_view);
        AsignSkinManager.setValue(AsignSkinManager.Key.ViewCameraImageButtonSwitch, R.id.camera_switch_button);
        AsignSkinManager.setValue(AsignSkinManager.Key.ViewCameraProgressBarSavingSpinner, R.id.camera_saving_spinner);
        AsignSkinManager.setValue(AsignSkinManager.Key.ViewCameraRelativeLayoutPhotoTools, R.id.camera_photo_tools_layout);
        AsignSkinManager.setValue(AsignSkinManager.Key.ViewCameraImageButtonShutter, R.id.camera_shutter_button);
        AsignSkinManager.setValue(AsignSkinManager.Key.ViewCameraRelativeLayoutVideoTools, R.id.camera_video_tools_layout);
        AsignSkinManager.setValue(AsignSkinManager.Key.ViewCameraImageButtonRecordVideo, R.id.camera_record_video_button);
        AsignSkinManager.setValue(AsignSkinManager.Key.ViewCameraTextViewElapsedTime, R.id.camera_elapsed_time_text_view);
        AsignSkinManager.setValue(AsignSkinManager.Key.LayoutCameraActivity, R.layout.default_camera);
        try {
            CameraActivity activity = startCamera(new Intent());
            assertEquals(activity.getString(R.string.location_unavailable),
                    ((TextView) activity.findViewById(R.id.camera_location_status_text)).getText().toString());
        } finally {
            // The skin outlives the test in this JVM; later tests use the default layout.
            Field ids = AsignSkinManager.class.getDeclaredField("idDict");
            ids.setAccessible(true);
            ((Map<?, ?>) ids.get(AsignSkinManager.getInstance())).remove(AsignSkinManager.Key.LayoutCameraActivity);
        }
    }

    @Test
    public void quickPhotoIsSentFromItsOwnNewCollection() throws Exception {
        long setBefore = UserPreferences.sharedPrefs().getCurrentObservationSetId();
        CameraActivity activity = startCamera(new Intent().putExtra(CameraActivity.kExtraFromMainMenuBool, true));
        long setId = UserPreferences.sharedPrefs().getCurrentObservationSetId();
        assertNotEquals(setBefore, setId);

        DialogFragment dialog = shoot(activity);
        View view = dialog.getDialog().findViewById(R.id.send_edit_caption).getRootView();
        TextView location = view.findViewById(R.id.send_locationInfoText);
        assertEquals(activity.getString(R.string.snapshot_location_missing_warning), location.getText().toString());
        // VOICE_CAPTION is not a feature of this flavour, so the dialog offers no voice caption.
        assertEquals(View.GONE, view.findViewById(R.id.send_recordVoiceCaptionLayout).getVisibility());
        EditText caption = view.findViewById(R.id.send_edit_caption);
        view.findViewById(R.id.send_tag_toggle).performClick();
        String tag = UserPreferences.sharedPrefs().getTagStringForTag(1);
        assertTrue(caption.getText().toString().startsWith(tag + " "));
        caption.append("bridge");
        view.findViewById(R.id.send_btnSend).performClick();

        List<Entity> entities = waitForEntities(setId, 1);
        // The photo is linked to its set before sending marks it for upload: wait for that too.
        for (int i = 0; i < 200 && !((PhotoEntity) entities.get(0)).readyForUpload(); i++) {
            Thread.sleep(25);
            entities = waitForEntities(setId, 1);
        }
        assertEquals(1, entities.size());
        PhotoEntity photo = (PhotoEntity) entities.get(0);
        assertEquals(tag + " bridge", photo.getCaption());
        assertTrue(photo.readyForUpload());
        assertEquals(64, photo.getWidth());
        assertEquals(android.os.Build.MANUFACTURER, photo.getCameraMake());
        assertEquals(android.os.Build.MODEL, photo.getCameraModel());
        File stored = FileManager.getInstance(activity).getEntityFile(photo).getFile();
        assertTrue(stored.exists());
        assertFalse(Arrays.equals(JpegCamera.jpeg(android.graphics.Color.RED), Files.readAllBytes(stored.toPath())));
        assertNotNull(new ThumbnailManager(activity).getThumbnailForEntity(photo));
    }

    @Test
    public void discardStoresNothingAndSaveKeepsThePhotoForLater() throws Exception {
        CameraActivity activity = startCamera(new Intent().putExtra(CameraActivity.kExtraFromMainMenuBool, true));
        long setId = UserPreferences.sharedPrefs().getCurrentObservationSetId();
        View view = shoot(activity).getDialog().findViewById(R.id.send_btnCancelTransfer);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getFragmentManager().findFragmentByTag("sending"));

        SystemClock.sleep(2100);
        shoot(activity).getDialog().findViewById(R.id.send_btnSave).performClick();
        List<Entity> entities = waitForEntities(setId, 1);
        Thread.sleep(200);
        assertEquals(1, waitForEntities(setId, 1).size());
        assertFalse(entities.get(0).readyForUpload());
    }

    @Test
    public void withoutMicrophoneTheSwitchKeepsPhotoModeAndWithItGoesToVideoAndBack() throws Exception {
        CameraActivity activity = startCamera(new Intent().putExtra(CameraActivity.kExtraFromMainMenuBool, true));
        long setId = UserPreferences.sharedPrefs().getCurrentObservationSetId();
        View switchButton = activity.findViewById(R.id.camera_switch_button);
        switchButton.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.camera_photo_tools_layout).getVisibility());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        switchButton.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.camera_video_tools_layout).getVisibility());
        assertTrue(switchButton.isShown());
        switchButton.performClick();
        assertTrue(activity.findViewById(R.id.camera_shutter_button).isShown());

        shoot(activity).getDialog().findViewById(R.id.send_btnSend).performClick();
        assertEquals(1, waitForEntities(setId, 1).size());
    }

    @Test
    public void photoIsUsedInTheOpenCollectionAfterARetake() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        UserPreferences.sharedPrefs().setCurrentObservationSetId(-1);
        EditCollectionActivity collection = Robolectric.buildActivity(EditCollectionActivity.class).setup().get();
        long setId = UserPreferences.sharedPrefs().getCurrentObservationSetId();
        collection.findViewById(R.id.newObs_addObservationButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((DialogFragment) collection.getFragmentManager().findFragmentByTag("sending")).getView()
                .findViewById(R.id.newObsItemDialog_btnAddPhoto).performClick();
        String[] asked = shadowOf(collection).getLastRequestedPermission().requestedPermissions;
        collection.onRequestPermissionsResult(1, asked, new int[]{0, 0, 0});
        Intent started = shadowOf(collection).getNextStartedActivity();
        CameraActivity activity = startCamera(started);

        View dialog = shoot(activity).getDialog().findViewById(R.id.send_btnSend).getRootView();
        Button retake = dialog.findViewById(R.id.send_btnCancelTransfer);
        assertEquals(activity.getString(R.string.retake), retake.getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.send_btnSave).getVisibility());
        retake.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        SystemClock.sleep(2100);

        Button use = shoot(activity).getDialog().findViewById(R.id.send_btnSend);
        assertEquals(activity.getString(R.string.use), use.getText().toString());
        use.performClick();
        List<Entity> entities = waitForEntities(setId, 1);
        assertEquals(1, entities.size());
        assertFalse(entities.get(0).readyForUpload());
    }

    @Test
    public void videoIsRecordedSavedEncryptedAndPlayedBack() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH,
                ShadowCamcorderProfile.createProfile(0, CamcorderProfile.QUALITY_HIGH, 2, 2, 2000000, 25, 320, 240, 3, 12200, 8000, 1));
        CameraActivity activity = startCamera(new Intent().putExtra(CameraActivity.kExtraFromMainMenuBool, true)
                .putExtra(CameraActivity.kExtraOpenInVideo, true));
        long setId = UserPreferences.sharedPrefs().getCurrentObservationSetId();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.camera_video_tools_layout).getVisibility());

        // The media folders exist once any screen has opened the file manager.
        FileManager.getInstance(activity);
        View record = activity.findViewById(R.id.camera_record_video_button);
        record.performClick();
        for (int i = 0; i < 300 && !record.isEnabled(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        record.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The device's decoder for the recording: 4 s, a frame every quarter second.
        String path = RecordingMediaRecorder.lastOutput;
        byte[] recorded = Files.readAllBytes(new File(path).toPath());
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
        for (int k = 0; k < 16; k++) {
            Bitmap frame = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
            frame.eraseColor(Color.rgb(16 * k, 0, 0));
            ShadowMediaMetadataRetriever.addFrame(path, k * 250000L, frame);
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.fromFile(new File(path))),
                new ShadowMediaPlayer.MediaInfo(4000, 0));

        View dialog = ((DialogFragment) activity.getFragmentManager().findFragmentByTag("sending")).getDialog()
                .findViewById(R.id.send_btnSend).getRootView();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.send_encryptionLayout).getVisibility());
        dialog.findViewById(R.id.send_encryptionToggle).performClick();
        assertEquals(activity.getString(R.string.video_saved_encrypted_info),
                ((TextView) dialog.findViewById(R.id.send_txtEncryption)).getText().toString());
        dialog.findViewById(R.id.send_btnSend).performClick();

        List<Entity> entities = waitForEntities(setId, 1);
        VideoEntity video = (VideoEntity) entities.get(0);
        assertEquals(4000, video.getLength());
        FileManager files = FileManager.getInstance(activity);
        assertFalse(Arrays.equals(recorded, Files.readAllBytes(files.getEntityFile(video).getFile().toPath())));
        assertEquals(1024, video.getStoryboardBitmap(files).getWidth());
        assertEquals(300, Math.max(video.getThumbnailBitmap(files).getWidth(), video.getThumbnailBitmap(files).getHeight()));

        // Viewing it decrypts it to the cache with a progress dialog, plays it and closes at its end.
        ViewVideoActivity viewer = Robolectric.buildActivity(ViewVideoActivity.class,
                new Intent().putExtra(ViewVideoActivity.BUNDLE_VIDEO_ID, video.getId())).setup().get();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        ShadowVideoView player = shadowOf((VideoView) viewer.findViewById(R.id.myvideoview));
        for (int i = 0; i < 500 && player.getVideoPath() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(100, progress.getProgress());
        assertArrayEquals(recorded, Files.readAllBytes(new File(player.getVideoPath()).toPath()));
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        player.getOnCompletionListener().onCompletion(null);
        assertTrue(viewer.isFinishing());
    }
}
