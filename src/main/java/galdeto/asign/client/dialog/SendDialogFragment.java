/*
 * Shows the dialog that follows a capture. In it the user edits a caption, picks a priority on a
 * slider, can switch a training tag, can record a voice caption by pressing and holding a button,
 * and can switch whether videos are stored decrypted. Each button press goes to a
 * SendDialogListener, and the host then reads the caption, priority and voice caption file name
 * back from this fragment. Views are found through skin manager keys; views looked up with the
 * extra true argument are null-checked before use. The mode flags and any recorded caption are
 * written to the saved instance state and read back at the start of onCreateView, before any UI is
 * built from them.
 */
package galdeto.asign.client.dialog;

import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import galdeto.asign.client.AsignUserDetails;
import galdeto.asign.client.R;
import galdeto.asign.client.UserPreferences;
import galdeto.asign.client.audio.VoiceCaptionRecorder;
import galdeto.asign.client.media.FileManager;
import galdeto.asign.client.skin.AsignSkinManager;
import galdeto.asign.client.task.Priority;
import galdeto.asign.client.util.DateTimeHelper;

import java.io.File;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements VoiceCaptionRecorder.Listener so the recorder it creates can call
 * onVoiceRecordingStopped when a recording ends.
 */
public class SendDialogFragment extends DialogFragment implements VoiceCaptionRecorder.Listener
{
    final private static String TAG = "SendDialog";
    private TextView mTxtVoiceCaptionHint;

    /**
     * Each callback receives this fragment so the host can call getCaption, getPriority and
     * getVoiceCaptionFileName. Send calls onSendClicked in standalone mode and onSaveClicked
     * otherwise. Cancel calls onDiscardClicked or onRetakeClicked. Save always calls
     * onSaveClicked.
     */
    public interface SendDialogListener {
        void onSendClicked(DialogFragment dialog);
        void onRetakeClicked(DialogFragment dialog);
        void onDiscardClicked(DialogFragment dialog);
        void onSaveClicked(DialogFragment dialog);
    }

    /**
     * A recreated fragment is built with this no-argument constructor, so its flags come from the
     * saved bundle and not from newInstance.
     */
    public SendDialogFragment()
    {
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_AppCompat_Dialog);
    }

    /**
     * Starts at zero and follows the slider, or holds the value restored from saved state.
     */
    public int getPriority()
    {
        return mPriority;
    }

    /**
     * Reads the live text of the edit box, so it can only be called after onCreateView has
     * assigned editCaption.
     */
    public String getCaption()
    {
        return editCaption.getText().toString();
    }

    /**
     * Chooses between the Send/Discard and Use/Retake behaviour of the two main buttons, and
     * allows the Save button to show.
     */
    private boolean standaloneActivityMode = false;
    /**
     * Read only in onCreateView, so it must be set before the view is created; while it is null
     * the location view is left untouched.
     */
    public String locationInfoText;
    /**
     * White means the layout's own text colour is kept.
     */
    public int locationInfoTextColour = Color.WHITE;

    private EditText editCaption;
    /**
     * Static, so one listener is shared by every instance, and setting it on any instance replaces
     * it for all. Because it is not in the bundle, it is also what a recreated fragment uses.
     */
    private static SendDialogListener mListener;
    private Button btnSend;
    private Button btnCancel;
    private Button btnSave;
    private TextView locationInfoTextView;
    private ImageView priorityFlagImage;
    private TextView priorityTitleText;
    private TextView mEncryptionInfoText;
    private ImageView mEncryptionToggle;
    private SwitchCompat trainingTagToggle;
    private SeekBar prioritySlider;

    private UserPreferences prefs;
    private int mPriority;

    public void setListener(SendDialogListener listener)
    {
        mListener = listener;
    }

    /**
     * These flags are plain fields set by newInstance, not fragment arguments, so they must be
     * saved here to survive recreation, as must the name of a recorded voice caption.
     */
    @SuppressWarnings(value = { "ResourceType" })
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // The keys written here must match the ones read back at the top of onCreateView.
        super.onSaveInstanceState(outState);
        outState.putBoolean("standaloneActivityMode", standaloneActivityMode);
        outState.putBoolean("mAllowsVoiceCaption", mAllowsVoiceCaption);
        outState.putBoolean("mShowEncryptionOptions", mShowEncryptionOptions);
        outState.putInt("mPriority", mPriority);
        // Null when there is no saved voice caption, which onCreateView treats as having no
        // caption.
        outState.putString("voiceCaptionFileName", getVoiceCaptionFileName());
    }

    @SuppressWarnings(value = { "ResourceType" })
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.d(TAG, "onCreateView called for orientation " + getResources().getConfiguration().orientation);
        // attachToRoot is false because the dialog fragment attaches the returned view itself.
        View view = inflater.inflate(AsignSkinManager.getValue(AsignSkinManager.Key.LayoutSendDialog), container, false);
        // Restoring comes first because the save button visibility, refreshPriorityUI and
        // setupVoiceCaptionRecorderUI all read these fields further down.
        if (savedInstanceState != null) {
            Log.d(TAG, "recharging SendDialogFragment from saved instance state");
            standaloneActivityMode = savedInstanceState.getBoolean("standaloneActivityMode");
            mAllowsVoiceCaption = savedInstanceState.getBoolean("mAllowsVoiceCaption");
            mShowEncryptionOptions = savedInstanceState.getBoolean("mShowEncryptionOptions");
            mPriority = savedInstanceState.getInt("mPriority");
            String voiceCaptionFileName = savedInstanceState.getString("voiceCaptionFileName");
            if (voiceCaptionFileName != null) {
                // The encrypted file is looked up again by name. Setting mHasVoiceCaption makes
                // the voice controls start in the RecordingFinished state.
                voiceCaptionFileEnc = FileManager.getInstance(getActivity()).getEncryptedFile(voiceCaptionFileName);
                mHasVoiceCaption = true;
            }
        }

        editCaption = (EditText) view.findViewById(AsignSkinManager.getValue(AsignSkinManager.Key.ViewSendEditTextDesc));
        btnSend = (Button) view.findViewById(AsignSkinManager.getValue(AsignSkinManager.Key.ViewSendButtonSend));
        btnCancel = (Button) view.findViewById(AsignSkinManager.getValue(AsignSkinManager.Key.ViewSendButtonCancel));
        btnSave = (Button) view.findViewById(AsignSkinManager.getValue(AsignSkinManager.Key.ViewSendButtonSave));
        locationInfoTextView = (TextView) view.findViewById(AsignSkinManager.getValue(AsignSkinManager.Key.ViewSendTextLocationInfo));

        trainingTagToggle = (SwitchCompat) view.findViewById(AsignSkinManager.getValue(AsignSkinManager.Key.ViewSendToggleTags, true));

        priorityFlagImage = (ImageView) view.findViewById(AsignSkinManager.getValue(AsignSkinManager.Key.ViewSendPriorityFlagImage, true));
        priorityTitleText = (TextView) view.findViewById(AsignSkinManager.getValue(AsignSkinManager.Key.ViewSendPriorityText, true));
        prioritySlider = (SeekBar) view.findViewById(AsignSkinManager.getValue(AsignSkinManager.Key.ViewSendPrioritySlider, true));
        if (prioritySlider != null) {
            // MULTIPLY with grey darkens the slider's progress drawable.
            prioritySlider.getProgressDrawable().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
        }

        prefs = UserPreferences.sharedPrefs();

        // if appropriate feature enabled, and we have user meta, put the flight status into the caption
        boolean addFlightStatusToCaption = UserPreferences.sharedPrefs().sharedFeatureManager.getFeature("FEATURE_APPEND_FLIGHT_STATUS_TO_CAPTIONS") != null;
        // Needs pilot meta on the user details; the template is filled with the flight status name
        // using Locale.US formatting.
        if (addFlightStatusToCaption && prefs.userDetails.getMeta().getUavPilot() != null) {
            String captionTemplate = getString(R.string.caption_flight_status_entry_format);
            String flightStatusString = AsignUserDetails.flightStatusName(getActivity(), prefs.userDetails.getMeta().getUavPilot().getFlightStatus());
            String captionText = String.format(Locale.US, captionTemplate, flightStatusString);
            editCaption.setText(captionText);
        }

        if (trainingTagToggle != null) {
            // The switch starts checked only when the last selected tag was 1.
            trainingTagToggle.setChecked(prefs.lastSelectedTag() == 1);
            // provide a sensible starting state for the editCaption
            editCaption.setText(prefs.getTagStringForTag(prefs.lastSelectedTag()) + " ");
            // Saves the new tag, then swaps the caption's leading tag word. With new tag string T:
            // "#abc note" has its first space at 4, giving T + " note". "#abc" has no space,
            // giving just T. "hello" has no leading #, giving T + " hello".
            trainingTagToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
                int newTag = isChecked ? 1 : 0;
                prefs.setLastSelectedTag(newTag);

                // also change the tag in captionText
                String captionText = editCaption.getText().toString();
                // Read after setLastSelectedTag, so this is the string for the newly chosen tag.
                String currentTagString = prefs.getTagStringForTag(prefs.lastSelectedTag());
                String newCaption;
                if (captionText.startsWith("#")) {
                    // strip off the current tag
                    int firstSpace = captionText.indexOf(" ");
                    // With no space, the whole caption is treated as the old tag and is replaced
                    // entirely.
                    if (firstSpace == -1) {
                        firstSpace = captionText.length();
                    }
                    newCaption = currentTagString + captionText.substring(firstSpace);
                } else {
                    newCaption = currentTagString + " " + captionText;
                }
                editCaption.setText(newCaption);
            });
        }

        setupVoiceCaptionRecorderUI(view);

        // Shows the restored priority colour and title before the slider can report any change.
        refreshPriorityUI();
        if (prioritySlider != null) {
            prioritySlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    // The slider's progress is used as the priority value directly;
                    // refreshPriorityUI has colours for 0 to 4.
                    mPriority = i;
                    refreshPriorityUI();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
        }

        // Outside standalone mode this button is labelled Use and saves instead of sending.
        btnSend.setOnClickListener(v -> {
            if (standaloneActivityMode) {
                mListener.onSendClicked(SendDialogFragment.this);
            } else {
                mListener.onSaveClicked(SendDialogFragment.this);
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The recording is deleted without asking, so discarding or retaking leaves no
                // voice caption file behind.
                if (mHasVoiceCaption) {
                    removeVoiceCaption();
                }
                if (standaloneActivityMode) {
                    mListener.onDiscardClicked(SendDialogFragment.this);
                } else {
                    mListener.onRetakeClicked(SendDialogFragment.this);
                }
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onSaveClicked(SendDialogFragment.this);
            }
        });

        // Save only shows in standalone mode when automatic upload is off.
        if (!standaloneActivityMode || UserPreferences.sharedPrefs().isAutomaticUploadOn()) {
            btnSave.setVisibility(View.GONE);
        }

        // Location text shows only when the host set it and the skin has a view for it.
        if (locationInfoText != null && locationInfoTextView != null) {
            locationInfoTextView.setVisibility(View.VISIBLE);
            locationInfoTextView.setText(locationInfoText);
            if (locationInfoTextColour != Color.WHITE) {
                locationInfoTextView.setTextColor(locationInfoTextColour);
            }
        }

        // ensure encryption panel has visibility if appropriate
        if (!mShowEncryptionOptions) {
            // getValue throws AsignSkinException when the skin has no encryption panel, and this
            // branch treats that as nothing to hide.
            try {
                View encryptionLayout = view.findViewById(AsignSkinManager.getValue(AsignSkinManager.Key.ViewSendLayoutEncryption));
                encryptionLayout.setVisibility(View.GONE);
            } catch (AsignSkinManager.AsignSkinException exc) {
                Log.d(TAG, "No encryption panel to hide - guess this is a crowdsource app.");
            }
        } else {
            // This branch has no catch, so any skin used with encryption options on must define
            // the panel, text and toggle keys.
            View encryptionLayout = view.findViewById(AsignSkinManager.getValue(AsignSkinManager.Key.ViewSendLayoutEncryption));
            encryptionLayout.setVisibility(View.VISIBLE);
            mEncryptionInfoText = (TextView) view.findViewById(AsignSkinManager.getValue(AsignSkinManager.Key.ViewSendTextEncryption));
            mEncryptionToggle = (ImageView) view.findViewById(AsignSkinManager.getValue(AsignSkinManager.Key.ViewSendToggleEncryption));
            setupEncryptionUI();
            mEncryptionToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Flips the shared stored-decrypted preference, then redraws the panel to
                    // match.
                    UserPreferences.sharedPrefs().setVideosStoredDecrypted(!UserPreferences.sharedPrefs().videosStoredDecrypted());
                    setupEncryptionUI();
                }
            });
        }

        setupStrings(view);

        // Assigned only here, after the voice UI is wired. Recording only starts later from a
        // touch, so encryptVoiceClip and removeVoiceCaption can rely on it.
        mFileMgr = FileManager.getInstance(getActivity());

        //remove title
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background lets the inflated layout's own background be the only
        // one drawn.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        return view;
    }

    private void setupStrings(View view)
    {
        // In standalone mode the button labels from the layout are kept.
        if (!standaloneActivityMode) {
            // outside standalone mode, relabel the buttons to Use / Retake
            btnCancel.setText(getText(R.string.retake));
            btnSend.setText(getText(R.string.use));
        }
    }

    /**
     * Decrypted storage shows black text, an open lock and a grey circle; encrypted storage shows
     * green text, a closed lock and a green circle.
     */
    private void setupEncryptionUI()
    {
        boolean storedDecrypted = UserPreferences.sharedPrefs().videosStoredDecrypted();
        mEncryptionInfoText.setText(storedDecrypted ? R.string.video_saved_decrypted_info : R.string.video_saved_encrypted_info);
        mEncryptionInfoText.setTextColor(getResources().getColor(storedDecrypted ? R.color.black : R.color.green));
        mEncryptionToggle.setImageDrawable(getResources().getDrawable(storedDecrypted ? R.drawable.ic_lock_decrypted : R.drawable.ic_lock_encrypted));
        mEncryptionToggle.setBackgroundDrawable(getResources().getDrawable(storedDecrypted ? R.drawable.grey_circle_selector : R.drawable.green_circle_selector));
    }

    /**
     * Priorities 0 to 4 each tint the flag with a colour resource; any other value leaves the
     * flag's current tint.
     */
    private void refreshPriorityUI()
    {
        if (priorityFlagImage != null) {
            switch (mPriority) {
                case 0:
                    priorityFlagImage.setColorFilter(getResources().getColor(R.color.priority_none), PorterDuff.Mode.SRC_ATOP);
                    break;
                case 1:
                    priorityFlagImage.setColorFilter(getResources().getColor(R.color.priority_critical), PorterDuff.Mode.SRC_ATOP);
                    break;
                case 2:
                    priorityFlagImage.setColorFilter(getResources().getColor(R.color.priority_caution), PorterDuff.Mode.SRC_ATOP);
                    break;
                case 3:
                    priorityFlagImage.setColorFilter(getResources().getColor(R.color.priority_normal), PorterDuff.Mode.SRC_ATOP);
                    break;
                case 4:
                    priorityFlagImage.setColorFilter(getResources().getColor(R.color.priority_safe), PorterDuff.Mode.SRC_ATOP);
                    break;
            }

            // Nested under the flag check, so the title is only updated when the skin also has the
            // flag image.
            if (priorityTitleText != null) {
                String priorityTitle = getString(R.string.send_dialog_priority_heading);
                String priorityString = Priority.priorityForValue(mPriority).toString();
                // The heading resource is a format string that receives the priority's display
                // text.
                priorityTitleText.setText(String.format(priorityTitle, priorityString));
            }
        }
    }

    /**
     * Sets the flags and the listener directly on the new fragment instead of using an arguments
     * bundle, which is why onSaveInstanceState stores the flags.
     */
    public static SendDialogFragment newInstance(boolean standaloneActivityMode,
                                                 boolean mAllowsVoiceCaption,
                                                 boolean mShowEncryptionOptions,
                                                 SendDialogListener listener)
    {
        SendDialogFragment f = new SendDialogFragment();
        f.standaloneActivityMode = standaloneActivityMode;
        // Not cancelable, so the dialog only closes through the host's handling of a button
        // callback.
        f.setCancelable(false);
        f.setListener(listener);
        f.mAllowsVoiceCaption = mAllowsVoiceCaption;
        f.mShowEncryptionOptions = mShowEncryptionOptions;
        return f;
    }

    // VOICE CAPTIONS

    private FileManager mFileMgr;
    /**
     * Holds the encrypted, saved recording; null when there is none or saving failed.
     */
    private FileManager.EncryptedFile voiceCaptionFileEnc = null;
    private ImageButton mBtnRecordVoiceCaption;
    private ImageButton mBtnRemoveVoiceCaption;
    private ImageButton mBtnPlayVoiceCaption;
    private View mVoiceRecordingLayout;
    private TextView mTxtVoiceCaptionElapsedTime;
    private VoiceCaptionRecorder mVoiceRecorder;
    /**
     * True from startRecordingVoice until onVoiceRecordingStopped; the touch handler uses it to
     * decide between stopping and showing the hint.
     */
    private boolean mVoiceCaptionRecordingNow = false;
    /**
     * Set when a recording stops even if saving it fails, which is why getVoiceCaptionFileName
     * also checks voiceCaptionFileEnc.
     */
    private boolean mHasVoiceCaption = false;
    private Timer mElapsedTimer;
    private TimerTask mTimerTask;
    /**
     * Elapsed recording time in milliseconds, advanced 500 at a time by mTimerTask.
     */
    private long mCurrentDuration = 0;
    private boolean mAllowsVoiceCaption;
    private boolean mShowEncryptionOptions = false;
    /**
     * True while the record button is held; the delayed start runnable checks it, so a short tap
     * never starts recording.
     */
    private boolean mIsPressingVoiceButton = false;

    public String getVoiceCaptionFileName()
    {
        // Both must hold: mHasVoiceCaption can be true while voiceCaptionFileEnc is null after a
        // failed save.
        if (mHasVoiceCaption && voiceCaptionFileEnc != null) {
            return voiceCaptionFileEnc.getName();
        } else {
            return null;
        }
    }

    private enum VoiceRecordingState {
        ReadyToRecord, Recording, RecordingFinished
    }

    /**
     * ReadyToRecord enables record and greys out play and remove. Recording only turns the timer
     * text red. RecordingFinished greys out record and enables play and remove, so one caption can
     * exist at a time until it is removed.
     */
    private void setVoiceControlUIState(VoiceRecordingState state)
    {
        switch (state) {
            case ReadyToRecord:
                mBtnRecordVoiceCaption.setEnabled(true);
                mBtnRecordVoiceCaption.setColorFilter(null);
                mBtnPlayVoiceCaption.setEnabled(false);
                mBtnRemoveVoiceCaption.setEnabled(false);
                mBtnPlayVoiceCaption.setColorFilter(new PorterDuffColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP));
                mBtnRemoveVoiceCaption.setColorFilter(new PorterDuffColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP));
                break;

            case Recording:
                mTxtVoiceCaptionElapsedTime.setTextColor(Color.RED);
                break;

            case RecordingFinished:
                mTxtVoiceCaptionElapsedTime.setTextColor(Color.BLACK);
                mBtnRecordVoiceCaption.setEnabled(false);
                mBtnRecordVoiceCaption.setColorFilter(new PorterDuffColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP));
                mBtnPlayVoiceCaption.setEnabled(true);
                mBtnRemoveVoiceCaption.setEnabled(true);
                mBtnPlayVoiceCaption.setColorFilter(null);
                mBtnRemoveVoiceCaption.setColorFilter(null);
                break;
        }
    }

    private void setupVoiceCaptionRecorderUI(View view)
    {
        // voice captions are offered only when allowed and the feature is enabled
        boolean featureEnabled = mAllowsVoiceCaption && UserPreferences.sharedPrefs().sharedFeatureManager.getFeature("VOICE_CAPTION") != null;

        // When the skin has no voice caption views, the method returns early and every voice field
        // stays null.
        try {
            mVoiceRecordingLayout = view.findViewById(AsignSkinManager.getValue(AsignSkinManager.Key.ViewSendLayoutRecordVoiceCaption));
            mBtnRecordVoiceCaption = (ImageButton) view.findViewById(AsignSkinManager.getValue(AsignSkinManager.Key.ViewSendButtonRecordVoiceCaption));
            mBtnPlayVoiceCaption = (ImageButton) view.findViewById(AsignSkinManager.getValue(AsignSkinManager.Key.ViewSendButtonPlayVoiceCaption));
            mBtnRemoveVoiceCaption = (ImageButton) view.findViewById(AsignSkinManager.getValue(AsignSkinManager.Key.ViewSendButtonRemoveVoiceCaption));
            mTxtVoiceCaptionHint = (TextView) view.findViewById(AsignSkinManager.getValue(AsignSkinManager.Key.ViewSendTextVoiceCaptionHint));
            mTxtVoiceCaptionElapsedTime = (TextView) view.findViewById(AsignSkinManager.getValue(AsignSkinManager.Key.ViewSendTextElapsedTime));
        } catch (AsignSkinManager.AsignSkinException exc) {
            Log.w(TAG, "No voice caption UI found for this dialog - while voice caption requirement = " + featureEnabled);
            return;
        }

        // SETUP VOICE CAPTIONS

        if (!featureEnabled) {
            mVoiceRecordingLayout.setVisibility(View.GONE);
            return;
        }

        // A caption restored from saved state starts the controls in the finished state.
        setVoiceControlUIState(mHasVoiceCaption ? VoiceRecordingState.RecordingFinished : VoiceRecordingState.ReadyToRecord);
        // On press, a check is posted for 200 ms later. If the button is still held then, the
        // phone vibrates for 300 ms and recording starts. Releasing before that clears the flag,
        // so nothing starts and the hint toast shows instead. Releasing while recording stops the
        // recorder 300 ms later.
        mBtnRecordVoiceCaption.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mIsPressingVoiceButton = true;
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (mIsPressingVoiceButton) {
                                    Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                                    v.vibrate(300);
                                    startRecordingVoice();
                                }
                            }
                        }, 200);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        mIsPressingVoiceButton = false;
                        if (mVoiceCaptionRecordingNow) {
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mVoiceRecorder.stop();
                                }
                            }, 300);
                        } else {
                            String voiceCaptionHint = getString(R.string.voice_caption_hint);
                            GlobalToaster.makeToast(voiceCaptionHint);
                        }
                        break;
                }
                // Returning true consumes every touch, so the press-and-hold logic above is the
                // button's only response.
                return true;
            }
        });

        mBtnPlayVoiceCaption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (voiceCaptionFileEnc == null) {
                    Log.e(TAG, "Can't find voice recording file!! It's null!");
                } else {
                    // The playback dialog is given the file name and a timestamp taken from the
                    // encrypted file's last-modified time.
                    String timestamp = DateTimeHelper.formatDateTimeSince1970(voiceCaptionFileEnc.getFile().lastModified());
                    DialogFragment voiceCaptionFragment = VoiceCaptionPlaybackDialog.newInstance(voiceCaptionFileEnc.getName(), timestamp);
                    voiceCaptionFragment.show(getFragmentManager(), "VoiceCaptionPlay");
                }
            }
        });

        mBtnRemoveVoiceCaption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The remove button always asks for confirmation first.
                removeVoiceCaption(true);
            }
        });
    }

    /**
     * Marks recording as active, resets the display to zero, starts a 500 ms timer and then starts
     * a recorder that reports back to this fragment.
     */
    private void startRecordingVoice()
    {
        mVoiceCaptionRecordingNow = true;
        setVoiceControlUIState(VoiceRecordingState.Recording);
        mCurrentDuration = 0;
        mTxtVoiceCaptionElapsedTime.setText(DateTimeHelper.formatDurationStringMinsSecs(0));

        mElapsedTimer = new Timer();
        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                // Whole seconds come from integer division: after three ticks mCurrentDuration is
                // 1500, and 1500 / 1000 gives 1 second.
                mCurrentDuration += 500;
                final String txt = DateTimeHelper.formatDurationStringMinsSecs(mCurrentDuration / 1000);
                // TimerTask runs on the Timer's own thread, so the text change is posted to the
                // view's UI thread.
                mTxtVoiceCaptionElapsedTime.post(new Runnable() {
                    @Override
                    public void run() {
                        mTxtVoiceCaptionElapsedTime.setText(txt);
                    }
                });
            }
        };
        // First tick after 500 ms, then every 500 ms until the timer is cancelled.
        mElapsedTimer.schedule(mTimerTask, 500, 500);

        mVoiceRecorder = new VoiceCaptionRecorder(SendDialogFragment.this);
        mVoiceRecorder.start();
    }

    @Override
    public void onDestroyView()
    {
        // Cancelling stops ticks from posting text into a view that is being torn down.
        if (mElapsedTimer != null) {
            mElapsedTimer.cancel();
        }
        super.onDestroyView();
    }

    @Override
    public void onVoiceRecordingStopped()
    {
        // Stops the clock before encrypting so the displayed duration stays fixed, and clears the
        // recording flag only once the file is handled.
        setVoiceControlUIState(VoiceRecordingState.RecordingFinished);
        mHasVoiceCaption = true;
        mElapsedTimer.cancel();
        encryptVoiceClip();
        mVoiceCaptionRecordingNow = false;
    }

    private void encryptVoiceClip()
    {
        File tempFile = mVoiceRecorder.getTempFile();
        // An empty temp file is only logged: no encrypted file is made and the recorder's temp
        // file is not deleted here.
        if (tempFile.length() > 0) {
            // Creates a new encrypted media file named from the current time with an .m4a
            // extension, then copies the recording into it.
            voiceCaptionFileEnc = mFileMgr.newMediaFile(".m4a", System.currentTimeMillis());
            boolean res = FileManager.save(voiceCaptionFileEnc, tempFile);
            if (!res) {
                GlobalToaster.makeErrorToast(getString(R.string.voice_caption_save_failed), Gravity.CENTER);
                // Clearing the file keeps getVoiceCaptionFileName returning null after a failed
                // save.
                voiceCaptionFileEnc = null;
            }
            // Deletes the unencrypted temp recording whether or not the save succeeded.
            mVoiceRecorder.finishAndDeleteFile();
        } else {
            Log.e(TAG, "Error: No temp voice clip file to encrypt!!");
        }
    }

    private void removeVoiceCaption(boolean showAreYouSure)
    {
        // When true, the user must confirm with Yes before the caption is deleted; No only closes
        // the alert.
        if (showAreYouSure) {

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
            alertDialogBuilder.setTitle(R.string.voice_caption).setMessage(R.string.voice_caption_clear_query).setCancelable(true)
                    .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    })
                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            removeVoiceCaption();
                        }
                    });
            alertDialogBuilder.create().show();

        } else {
            removeVoiceCaption();
        }
    }

    private void removeVoiceCaption()
    {
        // Resets the controls, deletes the saved file by name if there is one, and clears the
        // fields and elapsed time, so getVoiceCaptionFileName returns null and a new recording can
        // be made.
        Log.w(TAG, "Removing voice caption from filesystem...");
        setVoiceControlUIState(VoiceRecordingState.ReadyToRecord);
        if (voiceCaptionFileEnc != null) {
            mFileMgr.removeFile(voiceCaptionFileEnc.getName());
        }
        voiceCaptionFileEnc = null;
        mHasVoiceCaption = false;
        mCurrentDuration = 0;
        mTxtVoiceCaptionElapsedTime.setText(DateTimeHelper.formatDurationStringMinsSecs(0));
    }
}
