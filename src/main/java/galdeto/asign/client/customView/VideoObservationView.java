/*
 * Renders one video observation as a square tile. The tile shows a thumbnail, play and lock icons,
 * the duration, size and creation time, and saved, selection and upload indicators. init inflates
 * the layout and caches the child views, and redesign reads metadata and flags from a VideoEntity
 * to fill them in. setSmall switches to a compact look that hides the metadata and lock and keeps
 * the play icon. Only the context-only and thumbnail constructors run init; redesign on any other
 * instance logs and returns.
 */
package galdeto.asign.client.customView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import galdeto.asign.client.R;
import galdeto.asign.client.entity.variants.VideoEntity;
import galdeto.asign.client.util.Formatting;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class VideoObservationView extends RelativeLayout implements EntityObservationViewInterface {

    private ImageView pictureView;
    private ImageView playIcon;
    private ImageView encryptIcon;

    private ImageView checkPictureIndicator;
    private ImageView checkPictureBackground;

    /**
     * Hold the video's duration, file size and creation time, which redesign fills in.
     */
    private TextView txtAudioDuration;
    private TextView txtAudioSize;
    private TextView txtAudioTimeStamp;

    /**
     * Hidden by setSmall to drop the metadata display.
     */
    private View videoDataLayout;

    private View uploadedIndicator;
    private View notUploadedIndicator;
    private View isUploadingView;

    public void showPlayIcon(boolean doShow) {
        // INVISIBLE keeps the icon's space, so the tile layout does not shift when the icon is
        // hidden.
        ImageView playIcon = (ImageView)findViewById(R.id.videoObs_playIcon);
        playIcon.setVisibility(doShow ? VISIBLE : INVISIBLE);
    }

    public void redesign(Bitmap thumb, VideoEntity videoEntity, boolean isSelected, boolean isSavedToDevice) {
        // Guards against views built without init, whose cached children are null.
        if (uploadedIndicator == null) {
            Log.e("ERROR", "Can't call redesign on VideoObservationView that didn't get init() called first");
            return;
        }

        long creationTime = videoEntity.getCreated();
        long duration = videoEntity.getLength();
        long fileSize = videoEntity.getFileSize();

        boolean isAlreadyUploaded = videoEntity.isUploaded();
        boolean isCurrentlyUploading = videoEntity.isUploadingNow();

        // A video that is not decrypted on disk counts as encrypted for the lock icon below.
        boolean isEncrypted = !videoEntity.isDecryptedOnDisk();

        // creationTime is read as epoch milliseconds and formatted in the device's default locale
        // as year/month/day and 24-hour time.
        String timeStamp = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault()).format(new Date(creationTime));

        txtAudioTimeStamp.setText(timeStamp);

        String size = Formatting.formatBytes(fileSize);

        txtAudioSize.setText(size);

        String timeDuration = Formatting.formatTimeForVideo(duration);

        txtAudioDuration.setText(timeDuration);

        pictureView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        pictureView.setImageBitmap(thumb);

        // An encrypted video gets the encrypted lock tinted green; a decrypted one gets the
        // decrypted lock tinted white.
        int lockId = isEncrypted ? R.drawable.ic_lock_encrypted : R.drawable.ic_lock_decrypted;
        encryptIcon.setImageResource(lockId);
        encryptIcon.setColorFilter(ContextCompat.getColor(getContext(), isEncrypted ? R.color.green : R.color.white));

        // SRC_ATOP tints only the icon's drawn pixels opaque white and leaves transparent areas
        // clear.
        playIcon.setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_ATOP);

        // Saved-to-device drives the check mark; selection drives its background.
        checkPictureIndicator.setVisibility(isSavedToDevice ? VISIBLE : GONE);
        checkPictureBackground.setVisibility(isSelected ? VISIBLE : GONE);

        // An upload in progress hides both upload marks. Otherwise, when the video is not
        // uploaded, the uploaded mark is made INVISIBLE rather than GONE, so it keeps its space,
        // unlike in the photo and text tiles.
        if (isCurrentlyUploading) {
            uploadedIndicator.setVisibility(GONE);
            notUploadedIndicator.setVisibility(GONE);
            isUploadingView.setVisibility(VISIBLE);
        }
        else {
            uploadedIndicator.setVisibility(isAlreadyUploaded ? VISIBLE : View.INVISIBLE);
            notUploadedIndicator.setVisibility(isAlreadyUploaded ? GONE : VISIBLE);
            isUploadingView.setVisibility(GONE);
        }
    }

    public VideoObservationView(Context context, Bitmap thumb, VideoEntity videoEntity, boolean isSelected) {
        super(context);
        // init runs before redesign so that the guard passes and every cached view is set.
        init();
        redesign(thumb, videoEntity, false, isSelected);
    }

    public VideoObservationView(Context context) {
        super(context);
        init();
    }

    public VideoObservationView(Context context, AttributeSet attrs) {
        // Skips init, which leaves the cached views null.
        super(context, attrs);
    }

    public VideoObservationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public VideoObservationView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }


    private void init() {
        String inflater = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater li;
        li = (LayoutInflater)getContext().getSystemService(inflater);

        // Inflates straight into this layout, so the lookups below search its new children.
        li.inflate(R.layout.default_video_observation_view, this, true);

        videoDataLayout = findViewById(R.id.videoDataLayout);

        playIcon = (ImageView)findViewById(R.id.videoObs_playIcon);
        encryptIcon = (ImageView)findViewById(R.id.videoObs_encryptedIcon);

        uploadedIndicator = findViewById(R.id.videoObs_uploaded);
        notUploadedIndicator = findViewById(R.id.videoObs_notUploaded);

        checkPictureIndicator = (ImageView)findViewById(R.id.videoObs_checkPicture);
        checkPictureBackground = (ImageView)findViewById(R.id.videoObs_checkPictureBackground);
        pictureView = (ImageView)findViewById(R.id.videoObs_pictureView);


        txtAudioDuration = (TextView)findViewById(R.id.txtAudioDuration);
        txtAudioSize = (TextView) findViewById(R.id.txtAudioSize);
        txtAudioTimeStamp = (TextView) findViewById(R.id.txtAudioTimestamp);

        isUploadingView = findViewById(R.id.videoObs_isUploadingView);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // square: height follows width
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    @Override
    public void setSmall() {
        // Compact mode hides the metadata and the lock and forces the play icon to be visible.
        videoDataLayout.setVisibility(View.INVISIBLE);
        playIcon.setVisibility(View.VISIBLE);
        encryptIcon.setVisibility(View.INVISIBLE);

        uploadedIndicator.setVisibility(View.INVISIBLE);
        notUploadedIndicator.setVisibility(View.GONE);

        // The cast assumes isUploadingView has a RelativeLayout parent; setLayoutParams applies
        // the zeroed margins again and requests a layout.
        LayoutParams lp = (LayoutParams) isUploadingView.getLayoutParams();
        lp.setMargins(0,0,0,0);
        isUploadingView.setLayoutParams(lp);
    }

    @Override
    public void setSelectGraphicToRedCross(boolean falseForGreenCheck) {
        // True shows a red cross scaled to 0.8, and false shows a green check at full size.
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
        // INVISIBLE keeps the mark's space; redesign uses GONE for the same view, and whichever
        // call runs last decides.
        checkPictureIndicator.setVisibility(isSelected ? VISIBLE : View.INVISIBLE);
    }

}
