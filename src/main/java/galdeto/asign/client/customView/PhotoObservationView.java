/*
 * Renders one photo observation as a square tile: the bitmap, plus overlays for saved-to-device,
 * selection, voice caption and upload state. init inflates the layout and caches its child views.
 * redesign then sets the picture and each indicator's visibility from its flags, and it can be
 * called again to refresh the tile. redesign, setSmall and the interface methods all depend on
 * init having run, and only the context-only and bitmap constructors call it.
 */
package galdeto.asign.client.customView;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import galdeto.asign.client.R;

public class PhotoObservationView extends RelativeLayout implements EntityObservationViewInterface {
    private ImageView mImageView;

    private ImageView checkPictureIndicator;
    private ImageView checkPictureBackground;

    private View uploadedIndicator;
    private View notUploadedIndicator;
    private View voiceCaptionIndicator;
    private View isUploadingView;

    public PhotoObservationView(Context context, Bitmap bitmap, boolean isSavedToDevice, boolean isAlreadyUploaded, boolean isCurrentlyUploading, boolean hasVoiceCaption) {
        super(context);
        init();

        // redesign takes isCurrentlyUploading before isAlreadyUploaded, which is the reverse of
        // this constructor's order, so the flags are matched by name here. A new tile always
        // starts unselected.
        redesign(bitmap, false, isSavedToDevice, isCurrentlyUploading, isAlreadyUploaded, hasVoiceCaption);
    }

    public PhotoObservationView(Context context) {
        super(context);
        init();
    }

    /**
     * Does not call init, so redesign on a view built this way logs an error and returns.
     */
    public PhotoObservationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PhotoObservationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public PhotoObservationView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    private void init() {
        String inflater = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater li;
        li = (LayoutInflater)getContext().getSystemService(inflater);

        // Attaches the inflated children directly to this RelativeLayout, so the findViewById
        // calls below search them.
        li.inflate(R.layout.default_photo_observation_view, this, true);

        mImageView = (ImageView)findViewById(R.id.photoObs_pictureView);

        checkPictureIndicator = (ImageView)findViewById(R.id.photoObs_checkPicture);
        checkPictureBackground = (ImageView)findViewById(R.id.photoObs_checkPictureBackground);

        uploadedIndicator = findViewById(R.id.photoObs_uploaded);
        notUploadedIndicator = findViewById(R.id.photoObs_notUploaded);
        voiceCaptionIndicator = findViewById(R.id.photoObs_voiceCaptionIndicator);
        isUploadingView = findViewById(R.id.photoObs_isUploadingView);
    }

    public void redesign(Bitmap bitmap, boolean isSelected, boolean isSavedToDevice, boolean isCurrentlyUploading, boolean isAlreadyUploaded, boolean hasVoiceCaption) {
        // uploadedIndicator stands in for all the cached views: it stays null when init has not
        // run.
        if (uploadedIndicator == null) {
            Log.e("ERROR", "Can't call redesign on PhotoObservationView that didn't get init() called first");
            return;
        }

        mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mImageView.setImageBitmap(bitmap);

        // The check mark shows whether the photo is saved to device; the separate background shows
        // selection.
        checkPictureIndicator.setVisibility(isSavedToDevice ? VISIBLE : GONE);

        checkPictureBackground.setVisibility(isSelected ? VISIBLE : GONE);

        // An upload in progress takes precedence: both the uploaded and not-uploaded marks are
        // hidden, whatever isAlreadyUploaded says. Otherwise exactly one of the two marks is
        // visible.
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

        voiceCaptionIndicator.setVisibility(hasVoiceCaption ? VISIBLE : GONE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        /*
        Same as relative layout width as height
         */
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    @Override
    public void setSmall() {
        uploadedIndicator.setVisibility(View.INVISIBLE);
        notUploadedIndicator.setVisibility(View.GONE);

        // remove margin by changing layout parameters
        LayoutParams lp = (LayoutParams) isUploadingView.getLayoutParams();
        // The cast needs the parent of isUploadingView to be a RelativeLayout. setLayoutParams is
        // called again so that the margin change triggers a new layout.
        lp.setMargins(0,0,0,0);
        isUploadingView.setLayoutParams(lp);
    }

    @Override
    public void setSelectGraphicToRedCross(boolean falseForGreenCheck) {
        // True shows a red cross at 0.8 scale, and false shows a green check at full scale; only
        // the graphic changes, not its visibility.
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
        // INVISIBLE keeps the check mark's space, unlike the GONE that redesign uses. Whichever of
        // the two runs last decides the visibility.
        checkPictureIndicator.setVisibility(isSelected ? VISIBLE : View.INVISIBLE);
    }
}
