/*
 * Both methods run a ResizeAnimation on the view's height over 250 ms. When it ends, they detach
 * it and set the height back to WRAP_CONTENT, so the view again follows its content. expandView
 * first measures the height the view will need and grows to it from zero. collapseView shrinks the
 * current height to zero, and skips the animation when there is nothing to shrink.
 */
package galdeto.asign.client.customAnimation;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

/**
 * Expands and collapses a view by animating its height. An expanded view ends VISIBLE at its
 * wrap-content height; a collapsed one ends GONE.
 */
public class AnimationUtils {

    private static final long DURATION_MS = 250;

    public static void expandView(final View view) {
        // Measured at the parent's width so wrapping content gets its real height; without a
        // laid-out parent, the width is left unconstrained.
        int parentWidth = view.getParent() instanceof View ? ((View) view.getParent()).getWidth() : 0;
        int widthSpec = parentWidth > 0
                ? View.MeasureSpec.makeMeasureSpec(parentWidth, View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int targetHeight = view.getMeasuredHeight();

        // Zeroed before becoming visible, so the first frame starts from nothing.
        view.getLayoutParams().height = 0;
        view.setVisibility(View.VISIBLE);
        ResizeAnimation animation = new ResizeAnimation(ResizeAnimation.Type.Height, view, 0, targetHeight);
        animation.setDuration(DURATION_MS);
        animation.setAnimationListener(new EndListener() {
            @Override
            public void onAnimationEnd(Animation a) {
                // Detached first, so no later frame applies the animation's last height again.
                view.clearAnimation();
                // Replaces the fixed pixel height the animation left, so later content changes
                // resize the view.
                view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                view.requestLayout();
            }
        });
        view.startAnimation(animation);
    }

    public static void collapseView(final View view) {
        int startHeight = view.getHeight();
        // Nothing to animate, so the view is hidden at once; a view that was INVISIBLE also ends
        // GONE.
        if (view.getVisibility() != View.VISIBLE || startHeight == 0) {
            view.setVisibility(View.GONE);
            return;
        }
        ResizeAnimation animation = new ResizeAnimation(ResizeAnimation.Type.Height, view, startHeight, 0);
        animation.setDuration(DURATION_MS);
        animation.setAnimationListener(new EndListener() {
            @Override
            public void onAnimationEnd(Animation a) {
                view.clearAnimation();
                // Made GONE before WRAP_CONTENT is restored, so the reset does not show the view
                // again at full height.
                view.setVisibility(View.GONE);
                view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                view.requestLayout();
            }
        });
        view.startAnimation(animation);
    }

    /**
     * The start and repeat callbacks do nothing, so each use only writes onAnimationEnd.
     */
    private abstract static class EndListener implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }
}
