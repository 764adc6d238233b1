package galdeto.asign.client.customView;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import galdeto.asign.client.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Create a view to display an Audio Observation
 */

public class AudioObservationView extends RelativeLayout implements EntityObservationViewInterface
{

    private long _id;

    public long GetID() { return _id; }

    /**
     * Create properly formatted string to describe file size
     * @param fileSize size to format
     * @return formatted string
     */
    private String getSizeString(long fileSize)
    {
        // Byte count below 1024 is shown as an integer; 1024 is the first value shown in Kb, e.g.
        // 1536 gives "1.50 Kb".
        if (fileSize < 1024) // less than 1024 bytes - return number in bytes
        {
            return String.format("%d bytes", fileSize);
        }
        else if (fileSize < 1048576)  // less than 1,048,576 bytes - return number in KB
        {
            return String.format("%.2f Kb", ((float)fileSize / 1024.0) );
        }
        else     // more than 1,048,576 bytes - return number in MB
        {
            // 1048576 bytes and above; e.g. 3145728 gives "3.00 Mb".
            return String.format("%.2f Mb", ((float)fileSize / (float)1048576) );
        }
    }

    /**
     * Create properly formatted string to describe duration
     * @param duration duration in milliseconds
     * @return formatted string
     */
    private String getDurationString(long duration)
    {
        // Milliseconds to seconds; e.g. 90000 ms is 90 s, which falls in the minutes branch and
        // gives "1.50 min.".
        double durationInSec = ((float)duration / 1000.0);

        if (durationInSec < (float)60) // less than 60 sec - return number in seconds
        {
            // Values just under 60 s round in the format, so 59999 ms prints "60.0 sec.".
            return String.format("%.1f sec.", durationInSec);
        }
        else // more than 1 minute - return number in minutes
        {
            return String.format("%.2f min.", ((float)durationInSec / 60.0) );
        }
    }

    /**
     * Hide the timestamp, size and duration texts
     */
    @Override
    public void setSmall()
    {
        // INVISIBLE keeps the space of these texts in the layout, unlike GONE.
        TextView tv = (TextView)this.findViewById(R.id.txtAudioTimestamp);
        tv.setVisibility(INVISIBLE);

        tv = (TextView)this.findViewById(R.id.txtAudioSize);
        tv.setVisibility(INVISIBLE);

        tv = (TextView)this.findViewById(R.id.txtAudioDuration);
        tv.setVisibility(INVISIBLE);
    }


    public AudioObservationView(Context context, Bitmap bm, long timeStamp, long duration, long fileSize, long id, boolean isSelected, boolean IsSentSuccessfully) {
        super(context);
        _id=id;
        // Must run before the lookups below, since the child views exist only after inflation.
        init();

        TextView txtTimeStamp = (TextView)this.findViewById(R.id.txtAudioTimestamp);
        // Pattern uses the 24-hour field HH; timeStamp is in milliseconds
        // since the epoch and is formatted in the default time zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        txtTimeStamp.setText(simpleDateFormat.format(new Date(timeStamp)));

        TextView txtFileSize = (TextView)this.findViewById(R.id.txtAudioSize);
        txtFileSize.setText(getSizeString(fileSize));

        TextView txtDuration = (TextView)this.findViewById(R.id.txtAudioDuration);
        txtDuration.setText(getDurationString(duration));

        ImageView image = (ImageView)this.findViewById(R.id.photoObs_pictureView);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // With no bitmap the image keeps whatever the layout defines.
        if (bm != null)
        {
            image.setAlpha(1.0f);
            image.setImageBitmap(bm);
        }

        View checkImage = this.findViewById(R.id.photoObs_checkPicture);
        checkImage.setVisibility(isSelected ? VISIBLE : INVISIBLE);

        View uploadedImage = this.findViewById(R.id.photoObs_uploaded);
        uploadedImage.setVisibility(IsSentSuccessfully ? VISIBLE : INVISIBLE);
    }

    public AudioObservationView(Context context)
    {
        super(context);
        init();
    }

    /**
     * Inflate the default audio observation layout
     */
    private void init()
    {
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.default_audio_observation_view, this, true);
    }

    /**
     * Set red X image to TRUE (delete) or send check image to FALSE
     * @param isRed  TRUE --> set to Red X
     *               FALSE --> set to send check
     */
    @Override
    public void setSelectGraphicToRedCross(boolean isRed){
        // Looks up textObs_checkPicture; when this layout has no such child the call does nothing.
        ImageView imgStatusItem = (ImageView)this.findViewById(R.id.textObs_checkPicture);
        if (imgStatusItem != null)
        {
            if (isRed)
                imgStatusItem.setImageResource(R.drawable.red_cross);
            else
                imgStatusItem.setImageResource(R.drawable.send_check);
        }
    }

    @Override
    public void setItemSelected(boolean isSelected){
        View imgStatusItem = this.findViewById(R.id.photoObs_checkPicture);
        imgStatusItem.setVisibility(isSelected ? VISIBLE : INVISIBLE);
    }

    /**
     * These constructors call init(), so the children that setSmall and setItemSelected
     * look up are inflated by them.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public AudioObservationView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public AudioObservationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public AudioObservationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

}
