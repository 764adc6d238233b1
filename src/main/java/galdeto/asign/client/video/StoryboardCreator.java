package galdeto.asign.client.video;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.support.annotation.NonNull;
import android.util.Log;

import galdeto.asign.client.entity.variants.VideoEntity;
import galdeto.asign.client.util.Hash;
import galdeto.asign.client.util.StreamCloser;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * The thumbnail creator!
 */
public class StoryboardCreator {

    private static final String TAG = "StoryboardCreator";

    /** Format for video storyboard */
    public enum StoryboardFormat { JPEG, WEBP };

    /**
     * Progress is reported in the range 0 to 1. Cancellation is polled after each drawn tile, and
     * storyboardFinished is called only when the image was encoded.
     */
    public interface StoryboardCreatorProgressListener {
        void storyboardProgress(float progressNormalised);
        boolean storyboardCreationCancelled();
        void storyboardFinished(VideoEntity.Storyboard storyboard);
    }

    /**
     * Create an image from the given video
     * @param videoFilePath - the video from which to create the image
     * @param rows: number of rows
     * @param cols: number of columns
     * @param heightPx: desired height of the storyboard image. NOTE: if the video frames have width > height, this is used as the output width instead
     * @param format - the storyboard format
     * @param creatorListener - async listener of progress
     * @return the encoded storyboard image as a byte[]
     */
    public static byte[] createStoryboard(String videoFilePath, int rows, int cols, int heightPx,
                                   StoryboardFormat format, @NonNull StoryboardCreatorProgressListener creatorListener) {

        byte[] byte_array = null;

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {

        retriever.setDataSource(videoFilePath);

        // The first frame sets the tile aspect ratio and is reused as tile 0. If it is null, the
        // method returns null and no listener call is made.
        Bitmap bmp = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        if (bmp == null) {
            Log.e(TAG, "null first frame found for video " + videoFilePath + "!!");
            return null;
        }

        int width = bmp.getWidth();
        int height = bmp.getHeight();

        // output size
        int desired_w = cols * width;
        int desired_h = rows * height;
        int out_w = 0, out_h = 0;
        // Only a single frame's orientation decides which output side gets heightPx. For example,
        // with 1920x1080 frames, 3 rows, 4 cols and heightPx 1000: the grid is 7680x3240, so out_w
        // is 1000 and out_h is 421 (421.875 truncated).
        if (width > height) {
            out_w = heightPx;
            out_h = (int)(((float)heightPx / desired_w) * desired_h);
        }
        else {
            out_w = (int)(((float)heightPx / desired_h) * desired_w);
            out_h = heightPx;
        }

        // size of one sub image
        int SUB_IMAGE_WIDTH = out_w / cols;
        int SUB_IMAGE_HEIGHT = out_h / rows;

        Log.d(TAG,"storyboard image size "+out_w+"x"+out_h+" being created..");
        Log.d(TAG,"storyboard bitmap allocation: "+(out_w * out_h * 4)+" bytes");
        Bitmap finalBitmap = Bitmap.createBitmap(out_w, out_h, Bitmap.Config.ARGB_8888);

        // Duration metadata is in milliseconds and is scaled to microseconds for getFrameAtTime.
        // The product is held in a long.
        long duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) * 1000;// microseconds
        // For a 60 s video in a 3x4 grid, 60,000,000 / 12 gives 5,000,000 µs, so the tiles sample
        // 0 s, 5 s, ... 55 s.
        long interval = duration / (rows*cols);

        Canvas canvas = new Canvas(finalBitmap);

        //video width to be multiplied for different overlay text size
        int multiplier = width/1080;

        // The text size is 100 per whole 1080 px of frame width, using integer division. A 1920 px
        // frame gets size 100, and frames narrower than 1080 px get size 0.
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.WHITE);
        p.setTextSize(100*multiplier);

        Paint mPaint2 = new Paint();
        mPaint2.setColor(Color.argb(100, 0, 0, 0));
        // time of the current frame in microseconds
        long timeInteval = 0;
        boolean cancelled = false;
        creatorListener.storyboardProgress(0);
        outer:for(int i = 0; i < rows; i++) {//rows

            for(int j = 0; j < cols; j++) {//cols

                Bitmap bmp_forEach = null;
                // Tile 0 reuses the first frame already fetched, so it is not fetched twice.
                if( timeInteval == 0 )
                    bmp_forEach = bmp;
                else
                    bmp_forEach = retriever.getFrameAtTime(timeInteval, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                // A null frame leaves its tile unpainted. timeInteval does not advance, so the
                // next tile retries the same time, and no progress or cancel check happens for the
                // skipped tile.
                if( bmp_forEach == null )
                    continue;

                //display the current time at the bottom of the thumbnail
                Canvas canvas_this = new Canvas(bmp_forEach);

                Rect rect = new Rect();
                // timeInteval is in microseconds, and the formatter takes milliseconds.
                String time_interval_text = getTimeStoryboard(timeInteval/1000);
                p.getTextBounds(time_interval_text, 0, time_interval_text.length(), rect);

                mPaint2.setColor(Color.argb(180, 0, 0, 0));
                // The band is twice the text height and is drawn on the full-size frame, so it
                // scales down together with the frame into the tile.
                canvas_this.drawRect(0, bmp_forEach.getHeight() - rect.height() * 2, bmp_forEach.getWidth(), bmp_forEach.getHeight(), mPaint2);
                canvas_this.drawText(time_interval_text, (bmp_forEach.getWidth() - rect.width())/2, bmp_forEach.getHeight() - rect.height()/2, p);

                int x = j * SUB_IMAGE_WIDTH;
                int y = i * SUB_IMAGE_HEIGHT;

                Bitmap subimage = bmp_forEach;
                // A null source rect scales the whole frame into the tile rectangle.
                canvas.drawBitmap(subimage, null, new Rect(x, y, (x+SUB_IMAGE_WIDTH), (y+SUB_IMAGE_HEIGHT)), null);
                timeInteval += interval;
                // The frame is recycled once it has been copied into the grid. On the first pass
                // this recycles bmp, so bmp must not be used afterwards.
                bmp_forEach.recycle();

                //postProgress
                float progress = (float)(i*cols+j)/(rows*cols);
                // Progress counts the tiles finished before this one, so the last tile reports
                // (n-1)/n. The value 1 is sent only after the loop.
                creatorListener.storyboardProgress(progress);

                // A cancel returns null without encoding and without storyboardFinished.
                cancelled = creatorListener.storyboardCreationCancelled();
                if (cancelled)
                    break outer;
            }
        }

        if (cancelled) {
            Log.d(TAG,"Storyboard creation cancelled");
            return null;
        }

        creatorListener.storyboardProgress(1);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        finalBitmap.compress(format == StoryboardFormat.JPEG ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.WEBP, 80, bos);
        byte_array = bos.toByteArray();
        StreamCloser.close(bos);

        if( byte_array != null ) {
            Log.d(TAG,"Final storyboard file size "+byte_array.length);
            VideoEntity.Storyboard storyboard = new VideoEntity.Storyboard();
            storyboard.filename = (new File(videoFilePath)).getName();
            // fileType 0 is JPEG and 1 is WEBP, matching the compress format chosen above.
            storyboard.fileType = format == StoryboardFormat.JPEG ? 0 : 1;
            storyboard.hash = Hash.hashArray(byte_array);
            storyboard.sizeBytes = byte_array.length;
            storyboard.widthPx = out_w;
            storyboard.heightPx = out_h;
            storyboard.rowCount = rows;
            storyboard.columnCount = cols;
            storyboard.paddingPx = 0;
            creatorListener.storyboardFinished(storyboard);
        }
        return byte_array;
        } finally {
            try { retriever.release(); } catch (Exception e) { Log.w(TAG, "retriever release failed", e); }
        }
    }


    /**
     * Hours wrap at 24. For example, 3,725,000 ms gives "01:02:05".
     */
    private static String getTimeStoryboard(long timeInMilliseconds) {
        long second = (timeInMilliseconds / 1000) % 60;
        long minute = (timeInMilliseconds / (1000 * 60)) % 60;
        long hour = (timeInMilliseconds / (1000 * 60 * 60)) % 24;

        return String.format("%02d:%02d:%02d", hour, minute, second);
    }

}
