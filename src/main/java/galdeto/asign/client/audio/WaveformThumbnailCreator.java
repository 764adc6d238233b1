/*
 * Draws 16-bit little-endian PCM as a red line waveform on a square white bitmap of size pixels.
 * It takes one sample every shorts.length/size samples and steps one pixel right per sample.
 */
package galdeto.asign.client.audio;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class WaveformThumbnailCreator
{
    // Keeping it at this value will yield reasonable results for "normal" audio talking levels.
    private static final float MAX_AMPLITUDE_TO_DRAW = 8192f;

    public static Bitmap createThumbnail( byte[] pcmData, int size ) {
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.rgb(217, 31, 65));
        paint.setStrokeWidth(1);
        paint.setAntiAlias(true);

        short[] shorts = new short[pcmData.length/2]; // 16 bit sig PCM
        ByteBuffer bb = ByteBuffer.wrap(pcmData, 0, pcmData.length);
        bb.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shorts);

        Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.WHITE);

        // With 32000 bytes and size 100 there are 16000 samples and step 160, so t runs 160 to
        // 15840 and draws 99 one-pixel segments.
        double divide = shorts.length/(double)size;
        int step = (int)divide;
        float startX = 0;
        float xStep = 1;
        // Integer division: size 100 gives baseline 33, and a sample of ±8192 moves the line by 33
        // pixels.
        float middleY = size / 3;
        float lastY = middleY+(shorts[0]/MAX_AMPLITUDE_TO_DRAW)*middleY;
        for (int t = step; t < (step* size); t+= step)
        {
            float newY = middleY+(shorts[t]/MAX_AMPLITUDE_TO_DRAW)*middleY;
            c.drawLine(startX,lastY,startX+xStep,newY,paint);
            lastY = newY;
            startX += xStep;
        }
        return b;
    }
}
