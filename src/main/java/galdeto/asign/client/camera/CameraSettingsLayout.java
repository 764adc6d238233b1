/*
 * A collapsible camera settings panel: a settings button shows or hides three option rows (flash,
 * autofocus, photo resolution) with staggered slide animations, and each row changes its own
 * setting and reports it through Listener. The host seeds the displayed state through
 * setFlashStatus, setUseAutoFocus, setAvailableResolutions and setPhotoResolutionButtonText, and
 * those setters only redraw and never call the listener. The settingsAreOpened flag is shared by
 * every click path, and row clicks do nothing while the panel is closed. setFlashStatus must be
 * called before the flash row is tapped, since toggleFlash switches on flashStatus.
 */
package galdeto.asign.client.camera;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import galdeto.asign.client.R;

import java.util.Locale;

/**
 * Registers itself as the click listener for the settings button and all three rows, so onClick
 * tells them apart by view id.
 */
public class CameraSettingsLayout extends RelativeLayout implements View.OnClickListener{

    private LinearLayout mFlashLinearLayout;
    private LinearLayout mAutoFocusLinearLayout;
    private LinearLayout mPhotoResolutionLinearLayout;

    private ImageView mFlashImageView;

    private ImageView mAutoFocusImageView;
    private TextView mAutoFocusTextView;
    private int autoFocusOnDrawableID;
    private int autoFocusOffDrawableID;

    private TextView mFlashTextView;

    private TextView mPhotoResolutionTextView;

    private Listener listener;

    /**
     * Stays null until setFlashStatus is called. Both toggleFlash and manageFlash switch on it.
     */
    private CameraUtils.FlashStatus flashStatus;

    private boolean useAutoFocus;

    /**
     * Starts false, so the first setSettingsLayout call from init takes the closing branch and the
     * rows begin hidden.
     */
    private boolean settingsAreOpened;

    private Context context;

    /**
     * When this is null or empty, tapping the resolution row opens no dialog. Entries double as
     * dialog items and are parsed back into width and height.
     */
    private String[] availableResolutions = null;

    public CameraSettingsLayout(Context context) {
        super(context);
        init(context);
    }

    public CameraSettingsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CameraSettingsLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);

    }

    /**
     * Shared by all three constructors. The layout must be inflated into this view before any
     * findViewById call, or every lookup returns null.
     */
    private void init(Context context){
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.camera_settings_layout, this);
        mFlashLinearLayout = (LinearLayout) findViewById(R.id.camera_flash_linear_layout);
        mAutoFocusLinearLayout = (LinearLayout) findViewById(R.id.camera_auto_focus_linear_layout);
        mPhotoResolutionLinearLayout = (LinearLayout) findViewById(R.id.camera_resolution_linear_layout);

        mFlashImageView = (ImageView) findViewById(R.id.camera_flash_image_view);
        mFlashTextView = (TextView) findViewById(R.id.camera_flash_text_view);

        mAutoFocusImageView = (ImageView) findViewById(R.id.camera_autofocus_button);
        mAutoFocusTextView = (TextView) findViewById(R.id.camera_auto_focus_text_view);

        mPhotoResolutionTextView = (TextView) findViewById(R.id.camera_resolution_text_view);

        autoFocusOnDrawableID = R.drawable.camera_autofocus_icon_on;
        autoFocusOffDrawableID = R.drawable.camera_autofocus_icon_off;


        findViewById(R.id.camera_settings_button).setOnClickListener(this);

        mFlashLinearLayout.setOnClickListener(this);

        mAutoFocusLinearLayout.setOnClickListener(this);

        mPhotoResolutionLinearLayout.setOnClickListener(this);

        // Applies the initial closed state, which plays the hide animation and sets all three rows
        // to GONE.
        setSettingsLayout();
    }

    public boolean settingsAreOpened(){
        return settingsAreOpened;
    }

    public void setCameraSettingsLayoutListener(Listener listener){
        this.listener = listener;
    }

    public void setUseAutoFocus(boolean useAutoFocus){
        this.useAutoFocus = useAutoFocus;
        // setAutoFocusLayoutStatus sets the same drawable again and also updates the label.
        mAutoFocusImageView.setImageDrawable(getResources().getDrawable(useAutoFocus ? autoFocusOnDrawableID : autoFocusOffDrawableID));
        setAutoFocusLayoutStatus();
    }

    public void setAvailableResolutions(String[] availableResolutions){
        this.availableResolutions = availableResolutions;
    }

    private void setSettingsLayout(){

        // On opening, visibility is set before the animations start so the rows are shown while
        // they slide in. Flash starts at once, and autofocus and resolution follow 100 ms later.
        if(settingsAreOpened){
            mPhotoResolutionLinearLayout.setVisibility(VISIBLE);
            mAutoFocusLinearLayout.setVisibility(VISIBLE);
            mFlashLinearLayout.setVisibility(VISIBLE);

            Animation mFlashAnimation = AnimationUtils.loadAnimation(context, R.anim.translate_up_and_show);
            Animation mAutoFocusAnimation = AnimationUtils.loadAnimation(context, R.anim.translate_up_and_show);
            mAutoFocusAnimation.setStartOffset(100);

            Animation mResolutionAnimation = AnimationUtils.loadAnimation(context, R.anim.translate_up_and_show);
            mResolutionAnimation.setStartOffset(100);


            mFlashLinearLayout.startAnimation(mFlashAnimation);
            mAutoFocusLinearLayout.startAnimation(mAutoFocusAnimation);
            mPhotoResolutionLinearLayout.startAnimation(mResolutionAnimation);

        }
        else{

            // On closing, the order is reversed. Resolution starts at once, and flash and
            // autofocus follow 100 ms later.
            Animation mResolutionAnimation = AnimationUtils.loadAnimation(context, R.anim.translate_down_and_hide);

            Animation mFlashAnimation = AnimationUtils.loadAnimation(context, R.anim.translate_down_and_hide);
            mFlashAnimation.setStartOffset(100);

            Animation mAutoFocusAnimation = AnimationUtils.loadAnimation(context, R.anim.translate_down_and_hide);
            mAutoFocusAnimation.setStartOffset(100);

            mPhotoResolutionLinearLayout.startAnimation(mResolutionAnimation);

            mAutoFocusLinearLayout.startAnimation(mAutoFocusAnimation);
            mFlashLinearLayout.startAnimation(mFlashAnimation);


            // The rows are set to GONE right after their animations are started, in the same call.
            mPhotoResolutionLinearLayout.setVisibility(GONE);
            mAutoFocusLinearLayout.setVisibility(GONE);
            mFlashLinearLayout.setVisibility(GONE);

        }
    }

    /**
     * Plays the hide animation even if the panel is already closed.
     */
    public void closeSettingsLayout(){
        settingsAreOpened = false;
        setSettingsLayout();
    }


    public void setFlashLayoutVisibility(boolean shouldBeVisible){
        if(mFlashLinearLayout !=null){
            System.out.println("Hiding flash button, this device has none");
            mFlashLinearLayout.setVisibility(shouldBeVisible ? VISIBLE : GONE);
        }
    }

    public void setFlashStatus(CameraUtils.FlashStatus flashStatus){
        this.flashStatus = flashStatus;
        manageFlash();
    }

    /**
     * Cycles the mode on each tap: Always goes to Auto, Auto to Never, and Never back to Always.
     */
    private void toggleFlash(){
        switch (flashStatus){
            case Always:
                flashStatus = CameraUtils.FlashStatus.Auto;
                break;
            case Auto:
                flashStatus = CameraUtils.FlashStatus.Never;
                break;
            case Never:
                flashStatus = CameraUtils.FlashStatus.Always;
                break;
        }

        // The icon and label are refreshed before the listener hears the new status.
        manageFlash();

        if(listener !=null)
            listener.onFlashStatusChanged(flashStatus);
    }

    /**
     * Maps the current status to its icon and label. It has no listener call, so programmatic
     * changes through setFlashStatus are silent.
     */
    private void manageFlash(){

        switch (flashStatus){
            case Always:
                mFlashImageView.setImageDrawable(getResources().getDrawable(R.drawable.flash_always));
                mFlashTextView.setText(getResources().getString(R.string.camera_settings_flash_always));

                break;
            case Auto:
                mFlashImageView.setImageDrawable(getResources().getDrawable(R.drawable.flash_auto));
                mFlashTextView.setText(getResources().getString(R.string.camera_settings_flash_auto));

                break;
            case Never:
                mFlashImageView.setImageDrawable(getResources().getDrawable(R.drawable.flash_never));
                mFlashTextView.setText(getResources().getString(R.string.camera_settings_flash_never));
                break;
        }



    }

    /**
     * Picks the icon and label from useAutoFocus. Callers flip or set the flag first, then call
     * this.
     */
    private void setAutoFocusLayoutStatus(){
        if(useAutoFocus){
            mAutoFocusImageView.setImageDrawable(getResources().getDrawable(autoFocusOnDrawableID));
            mAutoFocusTextView.setText(getResources().getString(R.string.camera_settings_autofocus_on));

        }
        else{
            mAutoFocusImageView.setImageDrawable(getResources().getDrawable(autoFocusOffDrawableID));
            mAutoFocusTextView.setText(getResources().getString(R.string.camera_settings_autofocus_off));
        }
    }

    /**
     * Locale.ENGLISH keeps the digits ASCII. For example, 1920 and 1080 become "1920x1080", the
     * same form the resolution dialog splits on.
     */
    public void setPhotoResolutionButtonText(int photoWidth, int photoHeight){
        mPhotoResolutionTextView.setText(String.format(Locale.ENGLISH, "%dx%d", photoWidth, photoHeight));
    }

    @Override
    public void onClick(View v) {

        // The settings button always toggles the panel. Each row acts only while the panel is
        // open.
        switch(v.getId()){

            case R.id.camera_settings_button:
                // Each tap inverts the flag and replays the matching show or hide animation.
                settingsAreOpened = !settingsAreOpened;
                setSettingsLayout();

                break;
            case R.id.camera_flash_linear_layout:
                if(settingsAreOpened)
                    toggleFlash();
                break;
            case R.id.camera_auto_focus_linear_layout:

                if(settingsAreOpened){
                    // Flips the local flag, redraws the row, then notifies the listener with the
                    // new value.
                    useAutoFocus = !useAutoFocus;
                    setAutoFocusLayoutStatus();

                    if(listener !=null)
                        listener.onAutoFocusStatusChanged(useAutoFocus);
                }

                break;
            case R.id.camera_resolution_linear_layout:
                // Returns instead of breaking, with the same effect, since nothing follows the
                // switch.
                if(!settingsAreOpened){
                    return;
                }

                if(availableResolutions == null || availableResolutions.length < 1){
                    return;
                }

                CameraSettingsLayout settingsLayout = this;

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(context.getString(R.string.photo_resolution_header));
                // which is the index of the tapped item in availableResolutions, so the array must
                // not be replaced while the dialog is open.
                builder.setItems(this.availableResolutions, (dialog, which) -> {

                    // Entries are formatted as "<width>x<height>"
                    String resolutionString = settingsLayout.availableResolutions[which];
                    // split takes a regular expression, here a literal x. "1280x720" gives
                    // ["1280", "720"], and any entry that does not split into exactly two parts is
                    // ignored.
                    String[] resolutionParts = resolutionString.split("x");

                    if(resolutionParts.length ==2){

                        // Parsing as float and then casting truncates any fraction, so "1280.0"
                        // becomes 1280. Text that is not numeric throws NumberFormatException.
                        int width = (int) Float.parseFloat(resolutionParts[0]);
                        int height = (int) Float.parseFloat(resolutionParts[1]);

                        // The button text is updated before the listener is told the chosen size.
                        settingsLayout.setPhotoResolutionButtonText(width, height);

                        if(listener !=null)
                            listener.onPhotoResolutionChanged(width, height);
                    }

                });

                builder.create().show();

                break;
        }
    }

    /**
     * Implemented by the host to learn of changes made by taps in this panel. Values the host
     * passes in through the setters are not echoed back.
     */
    public interface Listener{
        void onFlashStatusChanged(CameraUtils.FlashStatus status);

        void onAutoFocusStatusChanged(boolean useAutoFocus);

        void onPhotoResolutionChanged(int width, int height);
    }
}
