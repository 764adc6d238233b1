package galdeto.asign.client.customView;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that fits its image to the view, zooms it with a pinch (1x to MAX_ZOOM times the
 * fitted size) and pans it with a drag. The image is never dragged off an edge: a side larger
 * than the view always covers it, a smaller one stays centred. A horizontal fling at the fitted
 * size goes to the FlingListener. The image matrix (getImageMatrix) maps image pixels to view
 * coordinates.
 */
public class TouchImageView extends ImageView {

    public interface FlingListener {
        /** The finger moved to the right. */
        void RightFling();
        /** The finger moved to the left. */
        void LeftFling();
    }

    static final float MAX_ZOOM = 5f;
    private static final int FLING_MIN_DISTANCE = 120;
    private static final int FLING_THRESHOLD_VELOCITY = 200;

    /** Set while another use of the touches (e.g. selecting a region) must leave the image still. */
    public boolean disallowZooming = false;
    public boolean disallowScrolling = false;

    private Matrix mMatrix;
    /** Zoom relative to the fitted size. */
    private float mZoom = 1f;
    private FlingListener mFlingListener;
    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        mMatrix = new Matrix();
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (disallowZooming) return false;
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (disallowScrolling) return false;
                panBy(-distanceX, -distanceY);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (mFlingListener == null || e1 == null || mZoom > 1f) return false;
                float dx = e2.getX() - e1.getX();
                float dy = e2.getY() - e1.getY();
                if (Math.abs(velocityX) < FLING_THRESHOLD_VELOCITY || Math.abs(dx) < FLING_MIN_DISTANCE
                        || Math.abs(dy) > Math.abs(dx)) {
                    return false;
                }
                if (dx > 0) {
                    mFlingListener.RightFling();
                } else {
                    mFlingListener.LeftFling();
                }
                return true;
            }
        });
        fitImage();
    }

    public void setFlingListener(FlingListener listener) {
        mFlingListener = listener;
    }

    /** setImageBitmap and setImageResource come here too; a new image starts fitted. */
    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        if (!mScaleDetector.isInProgress()) {
            mGestureDetector.onTouchEvent(event);
        }
        return true;
    }

    private void fitImage() {
        Drawable d = getDrawable();
        // Called from the super constructor too, before init.
        if (mMatrix == null || d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0
                || contentWidth() <= 0 || contentHeight() <= 0) {
            return;
        }
        float scale = Math.min(contentWidth() / d.getIntrinsicWidth(), contentHeight() / d.getIntrinsicHeight());
        mZoom = 1f;
        mMatrix.setScale(scale, scale);
        keepInBounds();
    }

    /** Zooms about the point (focusX, focusY) of the view, within 1x to MAX_ZOOM. */
    void zoomBy(float factor, float focusX, float focusY) {
        float zoom = Math.max(1f, Math.min(MAX_ZOOM, mZoom * factor));
        mMatrix.postScale(zoom / mZoom, zoom / mZoom, focusX, focusY);
        mZoom = zoom;
        keepInBounds();
    }

    void panBy(float dx, float dy) {
        mMatrix.postTranslate(dx, dy);
        keepInBounds();
    }

    private void keepInBounds() {
        Drawable d = getDrawable();
        if (d == null) return;
        RectF image = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        mMatrix.mapRect(image);
        mMatrix.postTranslate(correction(image.left, image.right, contentWidth()),
                correction(image.top, image.bottom, contentHeight()));
        setImageMatrix(mMatrix);
    }

    private static float correction(float start, float end, float size) {
        if (end - start <= size) return (size - (end - start)) / 2 - start;
        if (start > 0) return -start;
        if (end < size) return size - end;
        return 0;
    }

    private float contentWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    private float contentHeight() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }
}
