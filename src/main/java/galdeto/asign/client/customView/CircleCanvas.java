/*
 * Draws a radially shaded circle and, once drawColor is called with a start angle, animates a
 * translucent pie wedge growing outward from the view's centre. drawColor sets the clicked flag,
 * resets the wedge radius to zero and starts a DrawAngleAnimation. On each frame that animation
 * pushes a new radius and alpha into this view through its setters, and onDraw reads those fields.
 * When the animation ends, onAnimationEnd hides the wedge and calls the Listener if one is set.
 * updateCircleValues and setCircleCanvasColors should run before drawing, since all sizes and
 * colours start at zero.
 */
package galdeto.asign.client.customView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class CircleCanvas extends View implements Animation.AnimationListener {

    private int mCenterColor;
    private int mEdgeColor;
    private int mClickedColor;
    private int mCircleX;
    private int mCircleY;
    private int mRadius;
    private boolean mCircleClicked;
    /**
     * Sweep of the wedge in degrees, passed straight to drawArc; the start angle comes from
     * drawColor.
     */
    private int mItemSectionAngle;
    private int mInitAngle = 0;
    /**
     * Current wedge radius in pixels, written each frame by DrawAngleAnimation and reset to 0 by
     * drawColor.
     */
    private float mAnimationRadius = 0;
    /**
     * Wedge alpha, rising from 0 to 130 over one animation.
     */
    private int mArcAlpha = 0;
    private RectF mRect;
    private int mWidth;
    private int mHeight;
    private Listener mListener;
    private DrawAngleAnimation mDrawAngleAnimation;

    public CircleCanvas(Context context) {
        super(context);
    }

    public void updateCircleValues(int width, int height, int radius, int circleX, int circleY) {
        this.mWidth = width;
        this.mHeight = height;
        this.mRadius = radius;
        this.mCircleX = circleX;
        this.mCircleY = circleY;
    }

    public void setCircleCanvasColors(int centerColor, int edgeColor, int clickColor) {
        this.mCenterColor = centerColor;
        this.mEdgeColor = edgeColor;
        this.mClickedColor = clickColor;
    }
    public int getItemSectionAngle() {
        return mItemSectionAngle;
    }

    public void setItemSectionAngle( int itemSectionAngle) {
        this.mItemSectionAngle = itemSectionAngle;
    }

    public Listener getListener() {
        return mListener;
    }

    public void setListener(Listener listener) {
        this.mListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final Paint p = new Paint();
        p.setAntiAlias(true);

        // The gradient runs from mCenterColor at the view centre to mEdgeColor at mRadius; MIRROR
        // reflects it beyond that distance.
        Shader shader = new RadialGradient(mWidth / 2, mHeight / 2, mRadius, mCenterColor, mEdgeColor,
                Shader.TileMode.MIRROR);

        p.setShader(shader);
        canvas.drawCircle(mCircleX, mCircleY, mRadius, p);

        // The wedge is drawn only between drawColor and clearColor, which onAnimationEnd calls.
        if (mCircleClicked) {
            mRect = new RectF();
            final Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(mClickedColor);
            paint.setAlpha(mArcAlpha);
            // Square bounds of side 2 * mAnimationRadius around the view centre; with useCenter
            // true, drawArc fills a pie slice starting mInitAngle degrees clockwise from the 3
            // o'clock direction.
            mRect.set((mWidth / 2) - mAnimationRadius, (mHeight / 2) - mAnimationRadius, (mWidth / 2) + mAnimationRadius, (mHeight / 2) + mAnimationRadius);
            canvas.drawArc(mRect, mInitAngle, mItemSectionAngle, true, paint);
        }
    }

    public void drawColor(int angle) {

        mCircleClicked = true;

        this.mInitAngle = angle;

        // Reset before the animation is built, because DrawAngleAnimation reads this value as its
        // starting radius.
        this.mAnimationRadius = 0f;
        mDrawAngleAnimation = new DrawAngleAnimation(this, mRadius);
        mDrawAngleAnimation.setDuration(200);
        // Keeps the final radius and alpha applied until onAnimationEnd clears the wedge.
        mDrawAngleAnimation.setFillAfter(true);
        mDrawAngleAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        mDrawAngleAnimation.setAnimationListener(this);
        this.startAnimation(mDrawAngleAnimation);
    }

    public void clearColor() {
        mCircleClicked = false;
        invalidate();
    }

    public float getAnimationRadius() {
        return mAnimationRadius;
    }

    public void setAnimationRadius(float animationRadius) {
        this.mAnimationRadius = animationRadius;
    }


    public int getArcAlpha() {
        return mArcAlpha;
    }

    public void setArcAlpha(int arcAlpha) {
        this.mArcAlpha = arcAlpha;
    }


    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(final Animation animation) {
        // The wedge is hidden before the listener runs, so whatever the listener does starts from
        // the plain circle.
        this.clearColor();
        if (mListener != null) {
            mListener.onAnimationFinished();
        }

    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    public interface Listener {
        public void onAnimationFinished();
    }

    public class DrawAngleAnimation extends Animation {
        private float oldRadius;
        private float newRadius;
        private CircleCanvas arcView;

        public DrawAngleAnimation(CircleCanvas view, int radius) {
            this.oldRadius = view.getAnimationRadius();
            this.newRadius = radius;
            this.arcView = view;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {

            // oldRadius is 0 after drawColor, so with mRadius 200 and interpolatedTime 0.5 this
            // gives 100, and the alpha line below gives 65.
            float val = 0 + (((newRadius - oldRadius) * interpolatedTime));

            arcView.setAnimationRadius(val);

            arcView.setArcAlpha((int) (interpolatedTime * 130));

            arcView.requestLayout();
        }
    }
}
