/*
 * Dialog offering ways to add an observation item: gallery, device files, photo or video capture,
 * text and audio. onAttach stores the host activity and preferences, and onCreateView builds a
 * PermissionsRequestManager from that activity and wires each button through
 * setButtonClickListener by a string key. Gallery, text and audio clicks start activities at once,
 * while device and photo clicks only request permissions. selectFromDevice and openCameraFeature
 * are public, recheck permissions themselves and either launch a picker or camera or show an error
 * toast. All activities are started from the host activity, so any results are delivered there,
 * not to this fragment.
 */
package galdeto.asign.client.activity.collections;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import galdeto.asign.client.R;
import galdeto.asign.client.UserPreferences;
import galdeto.asign.client.activity.AudioActivity;
import galdeto.asign.client.activity.CameraActivity;
import galdeto.asign.client.activity.CreateTextMessageActivity;
import galdeto.asign.client.activity.library.LibraryActivity;
import galdeto.asign.client.constants.Constants;
import galdeto.asign.client.customView.CircleViewButton;
import galdeto.asign.client.dialog.GlobalToaster;
import galdeto.asign.client.permissions.PermissionsRequestManager;

/**
 *
 * A dialog that displays a number of possible actions/types that can be used
 * as specific types of observations items.
 *
 */
public class NewObservationItemFragment extends DialogFragment {
    private UserPreferences _preferences;
    private Activity activity;
    private PermissionsRequestManager permissionsRequestManager;

    public NewObservationItemFragment() {
        // Cancelable, so the back key or a touch outside dismisses the dialog.
        setCancelable(true);
    }

    @Override
    public void onAttach(Activity _activity) {
        // onAttach runs before onCreateView, which needs the activity and preferences stored here.
        super.onAttach(_activity);

        _preferences = UserPreferences.sharedPrefs();

        activity = _activity;
        // The no-title style is set before the dialog is created so that it takes effect.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        view = inflater.inflate(R.layout.dialog_new_observation_item, container, false);

        this.permissionsRequestManager = new PermissionsRequestManager(this.activity);

        Button button;
        button = view.findViewById(R.id.newObsItemDialog_btnAddFromGallery);
        // Each button gets a listener by key; a key not matched in setButtonClickListener yields a
        // listener that only logs an error.
        button.setOnClickListener(setButtonClickListener("SELECT_FROM_GALLERY"));

        button = view.findViewById(R.id.newObsItemDialog_btnAddFromDevice);
        button.setOnClickListener(setButtonClickListener("SELECT_FROM_DEVICE"));

        CircleViewButton circleButton;
        circleButton = view.findViewById(R.id.newObsItemDialog_btnAddPhoto);
        // A non-null VIDEO feature relabels the photo button for photo and video; selectFromDevice
        // uses the same check to add video types.
        if(_preferences.sharedFeatureManager.getFeature("VIDEO") != null){
            circleButton.setText(getResources().getString(R.string.feature_photo_video));
        }
        circleButton.setTextColor(getResources().getColor(R.color.white));
        circleButton.setImageColorFilter(getResources().getColor(R.color.white));
        circleButton.scaleImage(0.8f, 0.8f);
        circleButton.setOnClickListener(setButtonClickListener("PHOTO"));

        circleButton = view.findViewById(R.id.newObsItemDialog_btnAddText);
        circleButton.setTextColor(getResources().getColor(R.color.white));
        circleButton.setImageColorFilter(getResources().getColor(R.color.white));
        circleButton.scaleImage(0.8f, 0.8f);
        circleButton.setOnClickListener(setButtonClickListener("TEXT"));

        circleButton = view.findViewById(R.id.newObsItemDialog_btnAddAudio);
        circleButton.setOnClickListener(setButtonClickListener("AUDIO"));

        return view;
    }

    /**
     * Maps a key to a click handler. Device and photo clicks request permissions with request
     * codes 7 and 1 and open nothing themselves; the others start their activities directly.
     */
    private View.OnClickListener setButtonClickListener(String description) {
        View.OnClickListener onClickListener;
        switch (description) {
            case "SELECT_FROM_GALLERY":
                onClickListener = view -> {
                    Intent intent = new Intent(activity, LibraryActivity.class)
                            .putExtra("SELECT_MODE", true)
                            .putExtra("OPENED_FROM_NEW_OBS", true);
                    activity.startActivity(intent);
                };
                break;
            case "SELECT_FROM_DEVICE":
                onClickListener = view -> {
                    permissionsRequestManager.requestForPermission(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 7);
                };
                break;
            case "PHOTO":
                onClickListener = view -> permissionsRequestManager.requestForPermission(PermissionsRequestManager.kCameraPermissionsArray, 1);
                break;

            case "TEXT":
                onClickListener = view -> {
                    Intent intent = new Intent(activity, CreateTextMessageActivity.class);
                    // The extra key is matched as the literal string, spaces included.
                    intent.putExtra("should auto upload", false);

                    // Started from the host activity, not the fragment, so the result goes to the
                    // activity's onActivityResult under REQUEST_CODE_TEXT.
                    activity.startActivityForResult(intent, Constants.REQUEST_CODE_TEXT);
                };
                break;
            case "AUDIO":
                onClickListener = view -> activity.startActivity(new Intent(activity, AudioActivity.class));
                break;
            default:
                onClickListener = view -> Log.e("NewObservationItem", "ERROR - couldn't set listener for feature description '" + description);
        }
        return onClickListener;
    }

    /**
     * Opens the device's file drawer for the user to select from where to import a new Observation
     */
    public void selectFromDevice() {

        // Rechecks storage permission when called; without it only an error toast is shown.
        if ((ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {


            Intent intent = new Intent();
            // The wildcard type with EXTRA_MIME_TYPES lets the picker accept several types: images
            // only, or images and videos when VIDEO is enabled.
            intent.setType("*/*");
            String[] types = {"image/*"};
            boolean videosEnabled = UserPreferences.sharedPrefs().sharedFeatureManager.getFeature("VIDEO") != null;
            if(videosEnabled){
                String[] typesVideos = {"image/*", "video/*"};
                types = typesVideos;
            }
            intent.putExtra(Intent.EXTRA_MIME_TYPES, types);
            // Several files may be picked at once; the chooser result reaches the host activity
            // with REQUEST_CODE_SELECT_FROM_DEVICE.
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            intent.setAction(Intent.ACTION_GET_CONTENT);
            Intent chooser = Intent.createChooser(intent, activity.getString(R.string.add_from_device));

            activity.startActivityForResult(chooser, Constants.REQUEST_CODE_SELECT_FROM_DEVICE);

        } else {
            GlobalToaster.makeErrorToast(activity.getResources().getString(R.string.permissions_request_no_storage), Gravity.TOP);
        }
    }

    /**
     * starts the {@link CameraActivity} if camera, audio and storage permissions are granted.
     *
     */
    public void openCameraFeature() {

        // Camera, audio recording and storage must all be granted; if any one is missing the
        // camera permission toast is shown instead.
        if ((ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
                && (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
                && (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {


            Intent intent = new Intent(activity, CameraActivity.class);


            // The capture result is delivered to the host activity with REQUEST_CODE_PICTURE.
            activity.startActivityForResult(intent, Constants.REQUEST_CODE_PICTURE);
        } else {
            GlobalToaster.makeErrorToast(activity.getResources().getString(R.string.permissions_request_no_camera), Gravity.TOP);

        }
    }
}
