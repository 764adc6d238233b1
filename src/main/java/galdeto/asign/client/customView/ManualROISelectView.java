/*
 * Draws a selection overlay over other content: everything outside a given rectangle is dimmed,
 * and the rectangle gets a pink outline. Callers pass the rectangle to drawRect, which stores it
 * and requests a redraw. While the rectangle is null, draw paints nothing beyond the background.
 */
package galdeto.asign.client.customView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.View;

import galdeto.asign.client.R;

public class ManualROISelectView extends View {
    private final Paint mPaint;
    /**
     * In this view's pixel coordinates; null means no overlay.
     */
    private RectF drawRect = null;

    public ManualROISelectView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setBackgroundColor(Color.TRANSPARENT);

        mPaint = new Paint();

        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.WHITE);
        mPaint.setStrokeWidth(2);
        mPaint.setAntiAlias(true);
    }

    public ManualROISelectView(final Context context) {
        this(context, null, 0);
    }

    public ManualROISelectView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public ManualROISelectView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        this(context, attrs, defStyleAttr);
    }

    @Override
    public void draw(Canvas canvas)
    {
        super.draw(canvas);

        if (canvas == null || drawRect == null)
            return;

        Path path = new Path();
        // The outer rectangle and the selection are added in opposite directions, so under WINDING
        // a point inside both sums to zero and stays unfilled. For a 100x100 view with a selection
        // of (20,20)-(60,60), point (40,40) counts one and minus one and stays clear, while
        // (80,80) counts once and is dimmed.
        path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CCW);
        path.addRect(drawRect, Path.Direction.CW);
        path.setFillType(Path.FillType.WINDING);

        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(getResources().getColor(R.color.translucent_shadow_dark));
        canvas.drawPath(path, mPaint);

        // The stroke width of 2 set in the constructor still applies to this outline.
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(getResources().getColor(R.color.asignPink));
        canvas.drawRect(drawRect, mPaint);
    }

    public void drawRect(RectF rect)
    {
        drawRect = rect;
        this.invalidate();
    }
}
