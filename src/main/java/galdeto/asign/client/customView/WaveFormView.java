package galdeto.asign.client.customView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.SurfaceView;

import java.util.LinkedList;

/**
 * SurfaceView that draws the last few audio buffers as overlaid line traces, with older buffers
 * drawn fainter than newer ones.
 */
public class WaveFormView extends SurfaceView {

    // Use a linked list so we can remove elements as we get more (circular buffer).
    private final LinkedList<short[]> mAudioData = new LinkedList<>();

    /**
     * Number of snapshots kept and drawn. With the alpha step of 0x24, the newest of six is drawn
     * at 6 × 0x24 = 0xD8.
     */
    private static final int HISTORY_SIZE = 6;
    /**
     * Sample magnitude that reaches the top or bottom edge. Louder samples are drawn past the view
     * bounds.
     */
    private static final float MAX_AMPLITUDE_TO_DRAW = 8192.0f;

    private final Paint mPaint = new Paint();
    private Color mBackgroundColor;

    public WaveFormView(Context context) {
        this(context, null, 0);
    }

    public WaveFormView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WaveFormView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.WHITE);
        mPaint.setStrokeWidth(0f);
        mPaint.setAntiAlias(true);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public WaveFormView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        this(context, attrs, defStyleAttr);
    }

    /**
     * Keeps a copy of buffer, so the caller may reuse its array after this returns. Drawing
     * happens on the calling thread.
     */
    public synchronized void updateAudioData(short[] buffer) {
        short[] newData;
        if (mAudioData.size() == HISTORY_SIZE) {
            // Reuse the oldest snapshot's array once the history is full
            newData = mAudioData.removeFirst();
            System.arraycopy(buffer, 0, newData, 0, buffer.length);
        } else {
            newData = buffer.clone();
        }
        mAudioData.addLast(newData);

        // Update!
        Canvas canvas = getHolder().lockCanvas();
        // lockCanvas returns null while the surface is not available. The frame is skipped, but
        // the data stays in the history.
        if (canvas != null) {
            drawWaveform(canvas);
            getHolder().unlockCanvasAndPost(canvas);
        }
    }

    private void drawWaveform(Canvas canvas) {
        //Reset bitmap
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        float width = getWidth();
        float height = getHeight();
        float centerY = height / 2;

        // Draw waveform
        int alpha = 0x24;

        // For each snapshot, draw onto canvas.
        for (short[] buffer : mAudioData) {
            float lastX = -1;
            float lastY = -1;

            // Draw
            mPaint.setColor(Color.argb(alpha, 217, 31, 65));


            // For efficiency, we don't draw all of the samples in the buffer,
            // but only the ones that align with pixel boundaries.
            for (int x = 0; x < width; x++) {
                // Example: width 100 with 1000 samples maps x = 50 to index 500. Because x <
                // width, the index stays below buffer.length. An empty buffer throws here.
                int index = (int) (((float) x / width) * buffer.length);
                short sample = buffer[index];
                // Sample 0 lands on centerY. Sample 8192 gives 2 × centerY, the bottom edge,
                // because canvas y grows downward.
                float y = (sample / MAX_AMPLITUDE_TO_DRAW) * centerY + centerY;

                // The first point of each snapshot only sets the start of the line.
                if (lastX != -1) {
                    canvas.drawLine(lastX, lastY, x, y, mPaint);
                }

                lastX = x;
                lastY = y;
            }

            // Next snapshot should be slightly more visible!
            alpha += 0x24;
        }
    }

    public void setBackgroundColor(Color mBackgroundColor) {
        this.mBackgroundColor = mBackgroundColor;
    }
}
