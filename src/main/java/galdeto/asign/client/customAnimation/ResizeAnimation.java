package galdeto.asign.client.customAnimation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Resize Animation - used for animating width or height changes
 */
public class ResizeAnimation extends Animation
{

    //type of dimension to be animated
    public enum Type
    {
        Width,
        Height
    }

    View view;
    final float targetDimension;
    float startDimension;
    Type mType;

    /**
     * construct resize animation
     * @param type animation dimension type
     * @param view animated view
     * @param start original view dimension
     * @param targetDimension target resize dimension
     */
    public ResizeAnimation(Type type, View view, int start, int targetDimension)
    {
        mType = type;
        this.view = view;
        this.targetDimension = targetDimension;
        startDimension = start;
    }

    /**
     * transform dimension over time
     * @param interpolatedTime transformation time
     * @param transformation transformation type
     */
    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation)
    {
        // Linear step from start to target, truncated toward zero; e.g. start 100, target 300 at
        // interpolatedTime 0.5 gives 200.
        int val = (int)(startDimension + ((targetDimension - startDimension) * interpolatedTime));
        // Any type other than Height, a null type included, resizes the width.
        if (mType == Type.Height)
        {
            view.getLayoutParams().height = val;
        }
        else
        {
            view.getLayoutParams().width = val;
        }
        // Changed layout params only take effect after a new layout pass, so one is requested on
        // every frame.
        view.requestLayout();
    }

    /**
     * initialize transformation
     * @param width width of the animated object
     * @param height height of the animated object
     * @param parentWidth parent width
     * @param parentHeight parent height
     */
    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight)
    {
        super.initialize(width, height, parentWidth, parentHeight);
    }

    /**
     * returns true if bounds are expected to change due to animation
     * @return true if animation changes bounds
     */
    @Override
    public boolean willChangeBounds()
    {
        // Tells the framework that the view's bounds change while this animation runs.
        return true;
    }
}
