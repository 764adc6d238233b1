/*
 * Settings screen for the gallery monitor. The start switch runs or stops LiveImportService, while
 * the upload and geotag switches, the move/copy spinner and the caption field write straight into
 * user preferences. Switching on does not start the service directly: it requests storage write
 * permission with code 3, and onRequestPermissionsResult starts the service only when that is
 * granted, otherwise switching back off. The caption watcher and the permission callback share
 * hasChangedCaptionThisTime, so a start asks whether to reuse a stored caption only if the user
 * has not edited it on this screen.
 */
package galdeto.asign.client.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import galdeto.asign.client.R;
import galdeto.asign.client.dialog.GlobalToaster;
import galdeto.asign.client.permissions.PermissionsRequestManager;
import galdeto.asign.client.service.LiveImportService;
import galdeto.asign.client.skin.AsignSkinManager;

public class GalleryMonitorActivity extends BaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    private final int kLiveImportModeMove = 0;
    private final int kLiveImportModeCopy = 1;

    private TextView    mStatusTextView;
    private SwitchCompat mSwitchStart;
    private SwitchCompat mSwitchGeoTag;
    private SwitchCompat mSwitchUpload;
    private Spinner mSpinnerImportMode;
    private EditText mCaptionText;

    /**
     * Starts false for each activity instance, and nothing in this class sets it back to false.
     * Any caption edit, or either button of the reuse dialog, sets it, and once true the reuse
     * question is not asked again while this instance lives.
     */
    private boolean hasChangedCaptionThisTime;

    /**
     * Runs on every checked change of the start switch, including programmatic ones such as the
     * setChecked(false) after a denied permission. The status text follows the switch at once, so
     * it reads on while the permission request is still pending. On uncheck, stopService is called
     * without checking whether the service is active.
     */
    final private CompoundButton.OnCheckedChangeListener mSwitchPollingChangedListener = (button, isChecked) -> {
        setStatusText();

        if (isChecked) {
            PermissionsRequestManager permissionsManager = new PermissionsRequestManager(this);
            String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
            // Code 3 is the value onRequestPermissionsResult tests for, so changing one means
            // changing the other; the service itself is started there, not here.
            permissionsManager.requestForPermission(permissions, 3);
        }
        else {
            Log.d("GalleryMonitorActivity", "Stopping Gallery Monitor service");

            stopService(new Intent(getApplicationContext(), LiveImportService.class));
        }
    };
    final private CompoundButton.OnCheckedChangeListener mSwitchUploadChangedListener = (button, isChecked) -> {

        getUserPreferences().setUploadOnAutoImportEnabled(isChecked);
    };
    final private CompoundButton.OnCheckedChangeListener mSwitchGeoTagChangedListener = (button, isChecked) -> {
        getUserPreferences().setGeoTaggingOnAutoImportEnabled(isChecked);
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addDefaultMenu = true;

        int layoutID = -1;
        boolean isDefaultLayout = false;
        // A skin may supply its own layout. When AsignSkinManager has no value for the key it
        // throws, and the built-in layout is used instead. isDefaultLayout then decides where view
        // ids come from, since a skinned layout's ids are looked up from the skin rather than
        // taken from R.id.
        try {
            layoutID =  AsignSkinManager.getValue(AsignSkinManager.Key.LayoutGalleryMonitor);
        } catch (AsignSkinManager.AsignSkinException e) {
            layoutID = R.layout.default_gallery_monitor;
            isDefaultLayout = true;
        }

        this.setContentView(layoutID);

        if (isDefaultLayout) {
            mSwitchStart   = findViewById(R.id.galleryMonitor_startSwitch);
            mSwitchUpload  = findViewById(R.id.galleryMonitor_sendSwitch);
            mSwitchGeoTag  = findViewById(R.id.galleryMonitor_gpsSwitch);
            mSpinnerImportMode = findViewById(R.id.galleryMonitor_importModeSpinner);
            mCaptionText = findViewById(R.id.galleryMonitor_captionEditText);
            mStatusTextView = findViewById(R.id.galleryMonitor_statusTextView);
        }
        else {
            mSwitchStart  = findViewById(AsignSkinManager.getValue(AsignSkinManager.Key.ViewGalleryMonitorStartSwitch));
            mSwitchUpload = findViewById(AsignSkinManager.getValue(AsignSkinManager.Key.ViewGalleryMonitorSendSwitch));
            mSwitchGeoTag  = findViewById(AsignSkinManager.getValue(AsignSkinManager.Key.ViewGalleryMonitorGPSSwitch));
            mSpinnerImportMode = findViewById(AsignSkinManager.getValue(AsignSkinManager.Key.ViewGalleryMonitorImportModeSpinner));
            mCaptionText = findViewById(AsignSkinManager.getValue(AsignSkinManager.Key.ViewGalleryMonitorCaptionEditText));
            mStatusTextView = findViewById(AsignSkinManager.getValue(AsignSkinManager.Key.ViewGalleryMonitorStatusTextView));
        }

        // Each switch gets its stored state before its listener is attached, so restoring the
        // screen neither requests permission, stops the service nor rewrites preferences. The
        // start switch mirrors LiveImportService.isActive(), not a stored preference.
        mSwitchStart.setChecked(LiveImportService.isActive());
        mSwitchStart.setOnCheckedChangeListener(mSwitchPollingChangedListener);
        mSwitchUpload.setChecked(getUserPreferences().isUploadOnAutoImportEnabled());
        mSwitchUpload.setOnCheckedChangeListener(mSwitchUploadChangedListener);
        mSwitchGeoTag.setChecked(getUserPreferences().isGeoTaggingOnAutoImportEnabled());
        mSwitchGeoTag.setOnCheckedChangeListener(mSwitchGeoTagChangedListener);

        ArrayAdapter<CharSequence> listAdapter = ArrayAdapter.createFromResource(
                this,
                R.array.liveImportModes,
                R.layout.custom_item_spinner);
        listAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerImportMode.setAdapter(listAdapter);

        // moving media?  go to index 0, otherwise index 1
        int selection = 1 ^ (getUserPreferences().isMovingMediaOnAutoImportEnabled() ? 1 : 0);
        mSpinnerImportMode.setSelection(selection);
        // Any index other than 0 is saved as copy, so the order of the liveImportModes array has
        // to keep move first to match both this listener and the selection computed above.
        mSpinnerImportMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Moving media is index 0
                getUserPreferences().setMovingMediaOnAutoImportEnabled((i == 0));
            }

            @Override public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // The stored caption goes into the field before the watcher is added, so loading it does
        // not set hasChangedCaptionThisTime; only edits made after this point count.
        mCaptionText.setText(getUserPreferences().captionStringForAutoImport());
        mCaptionText.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override public void afterTextChanged(Editable editable) {
                // Saves on every keystroke, so the stored caption stays in step with the field
                // without a separate save step.
                getUserPreferences().setCaptionStringForAutoImport(editable.toString());
                hasChangedCaptionThisTime = true;
            }
        });

        setStatusText();
    }

    private void setStatusText() {
        // Reads the switch rather than the service, so it shows what the user asked for, not
        // whether the service is actually running.
        mStatusTextView.setText((mSwitchStart.isChecked()) ? getResources().getString(R.string.on) : getResources().getString(R.string.off));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.item_info:
                // Texts and views are paired by position: the first text has a null view, and the
                // other four go with the start, upload, geotag and import-mode controls. Both
                // arrays must keep the same length and order; the caption field gets no bubble.
                String[] contents = new String[]{
                        getString(R.string.gallery_monitor_help_1),
                        getString(R.string.gallery_monitor_help_2),
                        getString(R.string.gallery_monitor_help_3),
                        getString(R.string.gallery_monitor_help_4),
                        getString(R.string.gallery_monitor_help_5),
                };
                View[] views = new View[]{
                        null,
                        mSwitchStart,
                        mSwitchUpload,
                        mSwitchGeoTag,
                        mSpinnerImportMode
                };
                presentHelpBubbles(contents, views);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           @NonNull final String[] permissions,
                                           @NonNull int[] grantResults) {

        // START button was pressed and permission was granted
        if (requestCode == 3 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // The stored observation set id is set to -1 just before the service is started, on
            // every granted start.
            getUserPreferences().setGalleryMonitorObservationSetId(-1);

            Log.d("GalleryMonitorActivity", "Starting Gallery Monitor service");
            this.startService(new Intent(getApplicationContext(), LiveImportService.class));

            // The reuse question comes only when the caption was left untouched this time and a
            // non-empty caption is stored. For example, with a stored caption and no edits the
            // dialog appears, while typing in the field first skips it.
            if (! hasChangedCaptionThisTime) {
                if (getUserPreferences().captionStringForAutoImport().length() > 0) {
                    // The user did not make any changes to the caption but has left a stored caption string -> maybe they want to reuse it?

                    final GalleryMonitorActivity activity = this;
                    new AlertDialog.Builder(this)
                            .setTitle("")
                            .setMessage(getString(R.string.gallery_monitor_reuse_caption_query))
                            .setCancelable(true)
                            .setNegativeButton(getString(R.string.no), (dialog, which) -> {
                                // No clears both the stored caption and the field. The setText
                                // call also fires the caption watcher, which writes the same empty
                                // string again.
                                activity.getUserPreferences().setCaptionStringForAutoImport("");
                                activity.mCaptionText.setText("");
                                activity.hasChangedCaptionThisTime = true;
                            })
                            .setPositiveButton(getString(R.string.yes), (dialog, which) -> {
                                // Yes keeps the caption as it is and only marks it as handled.
                                // Cancelling the dialog sets nothing, so the next start in this
                                // instance asks again.
                                activity.hasChangedCaptionThisTime = true;
                            })
                            .create().show();
                }
            }
        }
        else {
            // permission was denied
            mSwitchStart.setChecked(false);
            // Reached for any other result, including an empty grantResults array or another
            // request code. Unchecking the switch above fires the start listener, which refreshes
            // the status text and calls stopService before this error toast is shown at the top.
            GlobalToaster.makeErrorToast(getResources().getString(R.string.permissions_request_no_storage), Gravity.TOP);
        }
    }
}
