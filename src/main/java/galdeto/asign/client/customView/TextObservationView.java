/*
 * Renders one text observation as a square tile that shows the message along with saved, selection
 * and upload indicators. init inflates the layout and caches the child views. redesign stores and
 * displays the message and sets each indicator's visibility. The message-and-flags constructor and
 * the context-only constructor run init; the attribute constructors do not, so redesign on those
 * views only logs. getMessage returns the text from the last redesign that got past its guard.
 */
package galdeto.asign.client.customView;

import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import galdeto.asign.client.R;

public class TextObservationView extends RelativeLayout implements EntityObservationViewInterface {

    private TextView mTextView;
    private ImageView checkPictureIndicator;
    private ImageView checkPictureBackground;

    /**
     * Starts empty and is replaced only by a redesign that runs after init.
     */
    private String _text = "";

    private View uploadedIndicator;
    private View notUploadedIndicator;
    private View    isUploadingView;

    public TextObservationView(Context context) {
        super(context);
        init();
    }

    public TextObservationView(Context context, AttributeSet attrs) {
        // Skips init, so the cached views stay null and redesign returns early.
        super(context, attrs);
    }

    public TextObservationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public TextObservationView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public TextObservationView(Context context, String message, boolean isSavedToDevice, boolean isCurrentlyUploading, boolean isAlreadyUploaded) {
        super(context);
        // init has to come before redesign, because redesign's guard checks a view that init
        // caches. New tiles start unselected.
        init();
        redesign(message, false, isSavedToDevice, isCurrentlyUploading, isAlreadyUploaded);
    }

    public String getMessage() {
        return _text;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // square: height follows width
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    private void init() {
        String inflater = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater li;
        li = (LayoutInflater)getContext().getSystemService(inflater);

        // Adds the inflated children to this layout itself, so the findViewById calls below find
        // them.
        li.inflate(R.layout.default_text_observation_view, this, true);

        mTextView = (TextView)findViewById(R.id.textObs_messageTextView);
        checkPictureIndicator = (ImageView)findViewById(R.id.textObs_checkPicture);
        checkPictureBackground = (ImageView)findViewById(R.id.textObs_checkPictureBackground);

        uploadedIndicator = findViewById(R.id.textObs_textUploaded);
        notUploadedIndicator = findViewById(R.id.textObs_notUploaded);
        isUploadingView = findViewById(R.id.textObs_isUploadingView);
    }

    public void redesign(String message, boolean isSelected, boolean isSavedToDevice, boolean isCurrentlyUploading, boolean isAlreadyUploaded) {
        // A null uploadedIndicator means init never ran; in that case the text and flags are
        // dropped.
        if (uploadedIndicator == null) {
            Log.e("ERROR", "Can't call redesign on TextObservationView that didn't get init() called first");
            return;
        }

        // Stored before it is displayed, so getMessage reports the same string that is shown.
        _text = message;

        mTextView.setText(_text);

        // Saved-to-device drives the check mark, while selection drives its background.
        checkPictureIndicator.setVisibility(isSavedToDevice ? VISIBLE : GONE);
        checkPictureBackground.setVisibility(isSelected ? VISIBLE : GONE);



        // An upload in progress hides both upload marks and shows only the uploading view.
        // Otherwise either the uploaded mark or the not-uploaded mark is shown, never both.
        if (isCurrentlyUploading) {
            uploadedIndicator.setVisibility(GONE);
            notUploadedIndicator.setVisibility(GONE);
            isUploadingView.setVisibility(VISIBLE);
        }
        else {
            uploadedIndicator.setVisibility(isAlreadyUploaded ? VISIBLE : GONE);
            notUploadedIndicator.setVisibility(isAlreadyUploaded ? GONE : VISIBLE);
            isUploadingView.setVisibility(GONE);
        }
    }

    @Override
    public void setSmall() {
        // INVISIBLE keeps the uploaded mark's space in the layout, while GONE removes the
        // not-uploaded mark entirely.
        uploadedIndicator.setVisibility(View.INVISIBLE);
        notUploadedIndicator.setVisibility(View.GONE);

        // remove margin by changing layout parameters
        LayoutParams lp = (LayoutParams) isUploadingView.getLayoutParams();
        // The cast assumes isUploadingView sits directly in a RelativeLayout; setting the params
        // back requests the new layout.
        lp.setMargins(0,0,0,0);
        isUploadingView.setLayoutParams(lp);
    }

    @Override
    public void setSelectGraphicToRedCross(boolean falseForGreenCheck) {
        // True shows a red cross at 0.8 scale. False shows a green check at full scale.
        if (falseForGreenCheck) {
            checkPictureIndicator.setImageResource(R.drawable.ic_cross);
            checkPictureIndicator.setColorFilter(getResources().getColor(R.color.red));
            checkPictureIndicator.setScaleX(0.8f);
            checkPictureIndicator.setScaleY(0.8f);
        }
        else {
            checkPictureIndicator.setImageResource(R.drawable.ic_check);
            checkPictureIndicator.setColorFilter(getResources().getColor(R.color.green));
            checkPictureIndicator.setScaleX(1f);
            checkPictureIndicator.setScaleY(1f);
        }
    }

    @Override
    public void setItemSelected(boolean isSelected) {
        // INVISIBLE here keeps the mark's space, unlike the GONE used in redesign; the last of the
        // two calls wins.
        checkPictureIndicator.setVisibility(isSelected ? VISIBLE : View.INVISIBLE);
    }
}
