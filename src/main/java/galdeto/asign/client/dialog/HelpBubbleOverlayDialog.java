/*
 * Runs a step-by-step help tour over an activity or fragment: a translucent full-screen overlay
 * holds one speech bubble at a time, and each tap on the overlay moves to the next text and its
 * target view. setupProgram stores the text/view pairs and the screen metrics in the shared
 * singleton. A present method then builds the overlay and bubble view and calls
 * showNextHelpBubble, which either centres the bubble or asks rectForSmartArrow to pick the side
 * of the target with the most room. rectForSmartArrow also writes arrowDirection and arrowOffset,
 * which the inner HelpBubbleView reads in onDraw to shape the rim and arrow, so placement must
 * happen before the bubble is drawn. After the last entry the overlay removes itself and the shown
 * flag is cleared.
 */
package galdeto.asign.client.dialog;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

import galdeto.asign.client.R;
import galdeto.asign.client.skin.AsignSkinManager;
import galdeto.asign.client.util.CGTools.CGPoint;
import galdeto.asign.client.util.CGTools.CGRect;
import galdeto.asign.client.util.CGTools.CGSize;

import java.util.ArrayList;
import java.util.Collections;

/**
 * All tour state lives in the one shared instance, so calling setupProgram while a tour is shown
 * replaces the entries that the running tour reads on its next tap.
 */
public class HelpBubbleOverlayDialog {
    /**
     * Directions are single bits so they can be combined into the mask for rectForSmartArrow. Each
     * one names the way the arrow points, so Down means the bubble sits above its target.
     */
    public static final int HelpBubbleArrowDirectionUnknown = 0;
    public static final int HelpBubbleArrowDirectionUp = 1 << 0;
    public static final int HelpBubbleArrowDirectionDown = 1 << 1;
    public static final int HelpBubbleArrowDirectionLeft = 1 << 2;
    public static final int HelpBubbleArrowDirectionRight = 1 << 3;

    public static final int HelpBubbleArrowDirectionAll = HelpBubbleArrowDirectionUp | HelpBubbleArrowDirectionDown | HelpBubbleArrowDirectionLeft | HelpBubbleArrowDirectionRight;

    /**
     * None is a separate bit outside All. It marks a centred bubble with no arrow, which onDraw
     * draws as a plain rounded rectangle.
     */
    public static final int HelpBubbleArrowDirectionNone = 1 << 4;

    /**
     * Created by the first getInstance call and then reused, keeping the context from that first
     * call.
     */
    private static HelpBubbleOverlayDialog sharedInstance;
    private static final String TAG = "HelpBubbleOverlayDialog";

    // Supporting toolbar-based arrow positioning via this property.
    public boolean isUsingToolbar = false;

    /**
     * Screen size in pixels, filled by setupProgram and used for centring, for measuring free
     * areas and for keeping bubbles on screen.
     */
    private int screenWidth;
    private int screenHeight;

    /**
     * Support action bar height taken at presentation, or 0 for fragments and activities without
     * one. It is subtracted from y values to map screen positions into the overlay.
     */
    private int actionBarOffset;
    /**
     * Visible display frame of the decor view. Its left and top are the insets that are removed
     * from screen coordinates before a bubble is placed.
     */
    private Rect windowOffsets;

    private Context mContext;

    /**
     * Activity class given to setupProgram. presentHelpBubblesOnActivity refuses any activity of
     * another class.
     */
    private Class programOwner;
    private ArrayList<HelpProgramEntry> program;
    private AbsoluteLayout fullscreenLayout;
    private HelpBubbleView bubble;
    /**
     * Index of the next entry to show. It is reset to 0 on each presentation and increased after
     * every showNextHelpBubble call.
     */
    private int helpCounter;
    /**
     * Set while the overlay is attached. The activity path uses it to refuse a second
     * presentation.
     */
    private boolean helpBubblesAreShown;
    /**
     * Copied into each new HelpBubbleView at presentation, so a colour changed later only affects
     * the next presentation.
     */
    private int rimColour;
    private int innerColour;
    private int textColour;

    /**
     * Converted to pixels in setupProgram. For example, at a density of 2 the arrow is 16 px tall
     * and 30 px wide at its base.
     */
    private final int kArrowHeightDIP = 8;
    private final int kArrowBaseDIP = 15;

    private int arrowHeight;
    private int arrowBase;
    /**
     * Shared with HelpBubbleView.onDraw. The offset is how far the bubble was slid along its edge
     * to stay on screen, and the arrow tip is moved back by the same amount so it still points at
     * the target.
     */
    private int arrowDirection;
    private float arrowOffset;

    private HelpBubbleOverlayDialog(Context context) {
        mContext = context;
    }

    /**
     * Only the first call builds the instance and sets the default colours. Later calls ignore
     * their context argument and return the same object.
     */
    public static HelpBubbleOverlayDialog getInstance(Context context) {
        if (sharedInstance == null) {
            sharedInstance = new HelpBubbleOverlayDialog(context);
            sharedInstance.setRimColour(context.getResources().getColor(R.color.colorAccent));
            sharedInstance.setInnerColour(Color.WHITE);
            sharedInstance.setTextColour(Color.BLACK);
        }
        return sharedInstance;
    }

    public void setRimColour(int colour) {
        this.rimColour = colour;
    }

    public void setInnerColour(int colour) {
        this.innerColour = colour;
    }

    public void setTextColour(int colour) {
        this.textColour = colour;
    }

    /**
     * The two arrays must have the same length; otherwise the method logs and keeps any earlier
     * program. A null view gives a centred bubble with no arrow. This must run before a present
     * method, because it also fills the screen size and the arrow sizes in pixels.
     */
    public void setupProgram(String[] textData, View[] viewData, Activity context) {
        if (textData.length != viewData.length) {
            Log.e(TAG, "setupProgram needs text entries and origin views arrays of the same length");
            return;
        }

        programOwner = context.getClass();

        DisplayMetrics display = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(display);

        screenWidth = display.widthPixels;
        screenHeight = display.heightPixels;

        // applyDimension scales by the display density, and the int cast truncates any fraction.
        arrowHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, kArrowHeightDIP, mContext.getResources().getDisplayMetrics());
        arrowBase = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, kArrowBaseDIP, mContext.getResources().getDisplayMetrics());

        program = new ArrayList<>(textData.length);

        for (int n = 0; n < textData.length; ++n) {
            HelpProgramEntry newEntry = new HelpProgramEntry();
            newEntry.text = textData[n];
            newEntry.baseView = viewData[n];

            program.add(newEntry);
        }

        Log.i(TAG, "Set up new help program with " + program.size() + " entries");
    }

    /**
     * Needs an earlier setupProgram with this same activity class. With no program set,
     * programOwner is null, the class check fails, and the method only logs.
     */
    public void presentHelpBubblesOnActivity(AppCompatActivity activity) {

        if (activity.getClass() != programOwner) {
            Log.e(TAG, "You can't present the help program on a different activity class to what was programmed in (" + (programOwner == null ? "null" : programOwner.toString()) + ")");
            return;
        }
        if (helpBubblesAreShown) {
            Log.e(TAG, "Help bubbles are already shown (" + (programOwner == null ? "null" : programOwner.toString()) + ")");
            return;
        }

        helpBubblesAreShown = true;

        // The overlay is clickable, so taps land on it and not on the views beneath. Each tap
        // shows the next entry or ends the tour.
        fullscreenLayout = new AbsoluteLayout(mContext);
        fullscreenLayout.setBackgroundColor(mContext.getResources().getColor(R.color.translucent_shadow_dark));
        fullscreenLayout.setClickable(true);
        fullscreenLayout.setOnClickListener(view -> {
            showNextHelpBubble(true);
        });

        actionBarOffset = activity.getSupportActionBar() != null ? activity.getSupportActionBar().getHeight() : 0;

        bubble = new HelpBubbleView(mContext);
        bubble.setRimColour(rimColour);
        bubble.setInnerFillColour(innerColour);
        bubble.setTextColour(textColour);

        helpCounter = 0;
        AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.MATCH_PARENT, AbsoluteLayout.LayoutParams.MATCH_PARENT, 0, 0);
        // Added at 0,0 with MATCH_PARENT so the overlay covers the whole content area. It must be
        // attached before showNextHelpBubble adds the bubble to it.
        activity.addContentView(fullscreenLayout, params);

        windowOffsets = new Rect();

        // The frame's top is the height of the window area above the visible content, such as the
        // status bar. The placement code subtracts it from screen y values.
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(windowOffsets);

        showNextHelpBubble(true);
    }

    /**
     * Unlike the activity path, there is no owner or already-shown check. fragment.getView() must
     * be non-null and a ViewGroup, or the cast fails. actionBarOffset is 0 because the overlay
     * sits inside the fragment's own view.
     */
    public void presentHelpBubblesOnFragment(Fragment fragment) {
        helpBubblesAreShown = true;

        fullscreenLayout = new AbsoluteLayout(fragment.getView().getContext());
        fullscreenLayout.setBackgroundColor(mContext.getResources().getColor(R.color.translucent_shadow_dark));
        fullscreenLayout.setClickable(true);
        fullscreenLayout.setOnClickListener(view -> {
            showNextHelpBubble(true);
        });

        actionBarOffset = 0;

        bubble = new HelpBubbleView(mContext);
        bubble.setRimColour(rimColour);
        bubble.setInnerFillColour(innerColour);
        bubble.setTextColour(textColour);

        helpCounter = 0;
        AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.MATCH_PARENT, AbsoluteLayout.LayoutParams.MATCH_PARENT, 0, 0);
        ((ViewGroup) fragment.getView()).addView(fullscreenLayout, params);

        windowOffsets = new Rect();

        fragment.getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(windowOffsets);

        showNextHelpBubble(true);
    }

    /**
     * Each call shows the entry at helpCounter and then moves the counter on. Past the last entry
     * it detaches the overlay instead. With an empty program, the first call from a present method
     * ends the tour at once.
     */
    private void showNextHelpBubble(boolean animatedHide) {
        if (program == null) {
            Log.e(TAG, "Can't show help bubbles, no program set!");
            return;
        }

        // The counter still rises after this branch, but each presentation resets it to 0.
        if (helpCounter >= program.size()) {
            ((ViewGroup) fullscreenLayout.getParent()).removeView(fullscreenLayout);
            fullscreenLayout.removeView(bubble);
            Log.i(TAG, "Help bubble program finished!");

            helpBubblesAreShown = false;
        }
        else {
            HelpProgramEntry thisEntry = program.get(helpCounter);
            // The bubble is removed and added again so it gets new layout params with this entry's
            // size and position.
            fullscreenLayout.removeView(bubble);

            // This must come before reading preferredWidth and preferredHeight, since
            // setupWithText computes them.
            bubble.setupWithText(thisEntry.text);

            if (thisEntry.baseView == null) {
                int bubbleWidth = bubble.preferredWidth;
                int bubbleHeight = bubble.preferredHeight;

                // Worked example: on a 1080x1920 screen a 600x300 bubble lands at x 240, y 810.
                // Without a toolbar, an action bar of 112 and a top inset of 48 move y to 650 in
                // overlay coordinates.
                int centredX = (screenWidth - bubbleWidth) / 2;
                int centredY = (screenHeight - bubbleHeight) / 2;

                if (!isUsingToolbar) {
                    centredY -= (actionBarOffset + windowOffsets.top);
                }

                arrowDirection = HelpBubbleArrowDirectionNone;

                AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(bubbleWidth, bubbleHeight, centredX, centredY);
                fullscreenLayout.addView(bubble, params);
            }
            else {
                // First, we need to convert the point of the thisEntry.baseView object to a frame in the AbsoluteLayout we're presenting on.

                Rect drawingRect = new Rect();
                // The visible rect supplies the size and getLocationInWindow supplies the top-left
                // corner, and together they give windowFrame. For a partly clipped view, the frame
                // uses only the visible size.
                thisEntry.baseView.getGlobalVisibleRect(drawingRect);

                int[] globalPoint = new int[2];
                thisEntry.baseView.getLocationInWindow(globalPoint);

                Rect windowFrame = new Rect(globalPoint[0], globalPoint[1], globalPoint[0] + drawingRect.width(), globalPoint[1] + drawingRect.height());

                // Every side is allowed. The returned frame is already in overlay coordinates and
                // includes room for the arrow.
                RectF smartArrowFrame = rectForSmartArrow(new RectF(windowFrame), new CGSize(bubble.preferredWidth, bubble.preferredHeight), HelpBubbleOverlayDialog.HelpBubbleArrowDirectionAll);

                // The float frame is truncated to whole pixels for AbsoluteLayout.
                AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams((int)smartArrowFrame.width(), (int)smartArrowFrame.height(), (int)smartArrowFrame.left, (int)smartArrowFrame.top);

                fullscreenLayout.addView(bubble, params);
            }
        }

        helpCounter++;
    }

    /**
     * Collects each allowed side of originRect whose free strip can hold the bubble plus the
     * arrow, and keeps the one with the largest area. It places the bubble against that side,
     * centred on the target, and slides it back on screen. Side effect: it writes arrowDirection
     * and arrowOffset for onDraw.
     */
    RectF rectForSmartArrow(RectF originRect, CGSize neededSize, int proposedArrowDirectionMask) {
        ArrayList<WYPopoverArea> areaArray = new ArrayList<>(4);
        // A Down arrow puts the bubble above the target. The free strip is the full screen width
        // by the distance from the screen top to the target's top, and it must hold the bubble
        // height plus the arrow height.
        if ((proposedArrowDirectionMask & HelpBubbleArrowDirectionDown) == HelpBubbleArrowDirectionDown) {
            WYPopoverArea topArea = new WYPopoverArea(new CGSize(screenWidth, originRect.top));
            topArea.arrowDirection = HelpBubbleArrowDirectionDown;
            CGSize topSpaceNeeded = new CGSize(neededSize.width, neededSize.height + arrowHeight);

            if (topArea.areaSize.width >= topSpaceNeeded.width && topArea.areaSize.height >= topSpaceNeeded.height) {
                areaArray.add(topArea);
            }
        }

        if ((proposedArrowDirectionMask & HelpBubbleArrowDirectionUp) == HelpBubbleArrowDirectionUp) {
            // Below the target, the free height runs from the target's bottom edge to the screen
            // bottom.
            WYPopoverArea bottomArea = new WYPopoverArea(new CGSize(screenWidth, screenHeight - (originRect.top + originRect.height())));
            bottomArea.arrowDirection = HelpBubbleArrowDirectionUp;
            CGSize bottomSpaceNeeded = new CGSize(neededSize.width, neededSize.height + arrowHeight);

            if (bottomArea.areaSize.width >= bottomSpaceNeeded.width && bottomArea.areaSize.height >= bottomSpaceNeeded.height) {
                areaArray.add(bottomArea);
            }
        }

        if ((proposedArrowDirectionMask & HelpBubbleArrowDirectionRight) == HelpBubbleArrowDirectionRight) {
            // A Right arrow puts the bubble to the left. The strip is as wide as the target's left
            // edge and as tall as the screen, and here the arrow adds to the needed width.
            WYPopoverArea leftArea = new WYPopoverArea(new CGSize(originRect.left, screenHeight));
            leftArea.arrowDirection = HelpBubbleArrowDirectionRight;
            CGSize leftSpaceNeeded = new CGSize(neededSize.width + arrowHeight, neededSize.height);

            if (leftArea.areaSize.width >= leftSpaceNeeded.width && leftArea.areaSize.height >= leftSpaceNeeded.height) {
                areaArray.add(leftArea);
            }
        }

        if ((proposedArrowDirectionMask & HelpBubbleArrowDirectionLeft) == HelpBubbleArrowDirectionLeft) {
            // To the right, the strip width runs from the target's right edge to the screen's
            // right edge.
            WYPopoverArea rightArea = new WYPopoverArea(new CGSize(screenWidth - originRect.right, screenHeight));
            rightArea.arrowDirection = HelpBubbleArrowDirectionLeft;
            CGSize rightSpaceNeeded = new CGSize(neededSize.width + arrowHeight, neededSize.height);

            if (rightArea.areaSize.width >= rightSpaceNeeded.width && rightArea.areaSize.height >= rightSpaceNeeded.height) {
                areaArray.add(rightArea);
            }
        }

        // This early return skips the window offsets applied at the end, so the centred rect is
        // centred in raw screen coordinates.
        if (areaArray.size() == 0) {
            Log.w(TAG, "No good areas to fit this help bubble relative to the given view frame. Centering instead.");

            arrowDirection = HelpBubbleArrowDirectionNone;
            arrowOffset = 0f;

            CGSize windowSize = new CGSize(screenWidth, screenHeight);
            return CGRect.CGRectMake((windowSize.width - neededSize.width) / 2f, (windowSize.height - neededSize.height) / 2f, neededSize.width, neededSize.height).toRectF();
        }

        // Sorts by descending value. Collections.sort is stable, so tied areas keep the order top,
        // bottom, left, right. Example: a target spanning y 300 to 400 on a 1080x1920 screen
        // scores 108*30 = 3240 above and 108*152 = 16416 below, so the bubble goes below with an
        // Up arrow.
        Collections.sort(areaArray, (WYPopoverArea area1, WYPopoverArea area2) -> (int)(area2.value() - area1.value()));

        WYPopoverArea bestArea = areaArray.get(0);
        arrowDirection = bestArea.arrowDirection;
        // The offset starts at 0 and only becomes non-zero when a clamp below shifts the bubble.
        arrowOffset = 0f;

        // Place the bubble next to the origin rect and shift it back on screen, keeping the shift as the arrow offset.
        CGRect computedRect = CGRect.CGRectZero;
        // The size is copied so that the arrow space added below does not change the caller's
        // neededSize.
        computedRect.size = new CGSize(neededSize.width, neededSize.height);

        switch (bestArea.arrowDirection) {
            case HelpBubbleArrowDirectionUp: {
                // Adjust the rect to add the space for the arrow.
                computedRect.size.height += arrowHeight;

                // Up: the arrow tip touches the middle of the target's bottom edge, and the bubble
                // hangs below it, centred. Example: with a tip x of 100 and a width of 600, x is
                // -200, so arrowOffset is -200 and x becomes 0. onDraw then puts the tip at 300 -
                // 200 = 100, still over the target.
                CGPoint arrowPoint = new CGPoint(originRect.left + originRect.width() / 2f, originRect.top + originRect.height());
                computedRect.origin = new CGPoint(arrowPoint.x - computedRect.size.width / 2f, arrowPoint.y);

                if (computedRect.origin.x < 0) {
                    arrowOffset = computedRect.origin.x;
                } else if (computedRect.origin.x + computedRect.size.width > screenWidth) {
                    // Example of the right-edge case: on a 1080-wide screen, a tip x of 1000 and a
                    // width of 600 give x 700 and a right edge of 1300. The offset is 220, so x
                    // becomes 480 and the tip is drawn 520 px in, at 1000.
                    arrowOffset = computedRect.origin.x + computedRect.size.width - screenWidth;
                }

                computedRect.origin.x -= arrowOffset;

                break;
            }
            case HelpBubbleArrowDirectionDown: {
                // Adjust the rect to add the space for the arrow.
                computedRect.size.height += arrowHeight;

                CGPoint arrowPoint = new CGPoint(originRect.left + originRect.width() / 2f, originRect.top);
                // Down: the bubble sits above the tip, so its top is the target's top minus the
                // full height, arrow included.
                computedRect.origin = new CGPoint(arrowPoint.x - computedRect.size.width / 2f, arrowPoint.y - computedRect.size.height);

                if (computedRect.origin.x < 0) {
                    arrowOffset = computedRect.origin.x;
                } else if (computedRect.origin.x + computedRect.size.width > screenWidth) {
                    arrowOffset = computedRect.origin.x + computedRect.size.width - screenWidth;
                }

                computedRect.origin.x -= arrowOffset;

                break;
            }
            case HelpBubbleArrowDirectionLeft: {
                // Adjust the rect to add the space for the arrow.
                computedRect.size.width += arrowHeight;

                // Left: the tip touches the middle of the target's right edge, and the bubble
                // extends to its right. Clamping here is vertical, so the offset moves the arrow
                // along y.
                CGPoint arrowPoint = new CGPoint(originRect.left + originRect.width(), originRect.top + originRect.height() / 2.0f);
                computedRect.origin = new CGPoint(arrowPoint.x, arrowPoint.y - computedRect.size.height / 2.0f);

                if (computedRect.origin.y < 0) {
                    arrowOffset = computedRect.origin.y;
                } else if (computedRect.origin.y + computedRect.size.height > screenHeight) {
                    arrowOffset = computedRect.origin.y + computedRect.size.height - screenHeight;
                }

                computedRect.origin.y -= arrowOffset;

                break;
            }
            case HelpBubbleArrowDirectionRight: {
                // Adjust the rect to add the space for the arrow.
                computedRect.size.width += arrowHeight;

                CGPoint arrowPoint = new CGPoint(originRect.left, originRect.top + originRect.height() / 2f);
                // Right: the bubble ends at the target's left edge, so its x is the tip x minus
                // the full width, arrow included.
                computedRect.origin = new CGPoint(arrowPoint.x - computedRect.size.width, arrowPoint.y - computedRect.size.height / 2f);

                if (computedRect.origin.y < 0) {
                    arrowOffset = computedRect.origin.y;
                } else if (computedRect.origin.y + computedRect.size.height > screenHeight) {
                    arrowOffset = computedRect.origin.y + computedRect.size.height - screenHeight;
                }

                computedRect.origin.y -= arrowOffset;

                break;
            }
            default:
                break;
        }

        RectF finalRect = computedRect.toRectF();

        // Only the toplevel view offsets by the content rect's top y,
        // so we just need to offset everything else.

        // To just calculate the offset for the toolbar instead of the actionbar,
        // remove the actionBarOffset from this arithmetic.

        if (isUsingToolbar && android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // With a toolbar below Lollipop, both insets are removed. With a toolbar on later
            // versions, only the left inset is removed. Otherwise the action bar height and the
            // top inset are also removed from y.
            finalRect.offset(-windowOffsets.left, -windowOffsets.top);
        } else if (isUsingToolbar) {
            finalRect.offset(-windowOffsets.left, 0);
        } else {
            finalRect.offset(-windowOffsets.left, -actionBarOffset - windowOffsets.top);
        }

        return finalRect;
    }

    /**
     * One tour step. A null baseView makes showNextHelpBubble centre the bubble with no arrow.
     */
    class HelpProgramEntry {
        String text;
        View baseView;
    }

    /**
     * A candidate free strip on one side of the target, together with the arrow direction that
     * placing the bubble there implies.
     */
    class WYPopoverArea {
        public int arrowDirection;
        public CGSize areaSize;

        WYPopoverArea(CGSize size) {
            areaSize = size;
            arrowDirection = HelpBubbleArrowDirectionNone;
        }

        /**
         * A strip with a zero or negative side scores 0. Rounding up means 1080x300 scores 108*30
         * = 3240, while 1085x300 scores 109*30 = 3270.
         */
        double value() {
            if (!(areaSize.width > 0 && areaSize.height > 0)) return 0.0;

            // Return the number of square 10-unit chunks
            return Math.ceil(areaSize.width / 10.0) * Math.ceil(areaSize.height / 10.0);
        }
    }

    /**
     * Draws the bubble body, the arrow and the wrapped text. Its size comes from setupWithText,
     * and it reads the outer arrowDirection, arrowOffset, arrowHeight and arrowBase at draw time.
     */
    class HelpBubbleView extends View {
        /**
         * The DIP fields are converted into their pixel twins in initPaint.
         */
        private int rimThicknessDIP = 2;
        private int rimThickness;
        private int marginThicknessDIP = 4;
        private int marginThickness;
        private int cornerRadiusDIP = 2;
        private int cornerRadius;
        /**
         * Set by setupWithText and read by the outer class for layout params. They cover text,
         * margin and rim, but not the arrow.
         */
        public int preferredWidth;
        public int preferredHeight;

        /**
         * Set in onSizeChanged; onDraw relies on it, so the view must be laid out before it draws.
         */
        private RectF strokableBoundsRect;
        private CGRect bubbleRect = new CGRect();
        private Paint rimStrokePaint;
        private Paint innerFillPaint;
        /**
         * Reused on every draw; the path is reset first each time.
         */
        private Path currentDrawPath = new Path();
        private RectF arcRect = new RectF();

        private StaticLayout textLayout;
        private TextPaint textPaint;
        private String text;

        /**
         * Every constructor calls initPaint, so the paints exist before the outer class calls the
         * colour setters.
         */
        public HelpBubbleView(Context context, AttributeSet attrs) {
            super(context, attrs);

            initPaint();
        }

        public HelpBubbleView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);

            initPaint();
        }

        public HelpBubbleView(Context context) {
            super(context);

            initPaint();
        }

        public void setRimColour(int colour) {
            rimStrokePaint.setColor(colour);
            invalidate();
        }

        public void setInnerFillColour(int colour) {
            innerFillPaint.setColor(colour);
            invalidate();
        }

        public void setTextColour(int colour) {
            textPaint.setColor(colour);
            invalidate();
        }

        /**
         * Picks a wrapping width for the text and builds the StaticLayout that onDraw paints. It
         * also sets the preferred size from that layout.
         */
        public void setupWithText(String helpText) {
            text = helpText;

            // First, we calculate the width range to try based on our screen width
            int upperBoundWidth = (int)(screenWidth * 0.8D);
            // Example on a 1080 px screen: the upper bound is 864, the lower bound is 540 and the
            // step is 32.
            int lowerBoundWidth = (int)(screenWidth * 0.50D);

            int incrementWidth = (int)(screenWidth * 0.03D);

            // If the text fits in half the screen width,
            // then we use its own width instead.
            if (textPaint.measureText(text) < screenWidth * 0.50D) {
                // Short text gets a layout exactly as wide as its measured width, with the
                // fraction truncated.
                textLayout = new StaticLayout(text, textPaint, (int)textPaint.measureText(text), Layout.Alignment.ALIGN_NORMAL, 1F, 0F, false);
            }
            else {
                // Narrow the width step by step while the aspect ratio gets closer to 2.3
                float bestMatchDiff = 10000F;
                // The search starts at 80% of the screen and narrows by one step while the
                // width-to-height ratio moves closer to 2.3. It stops at the first worse ratio or
                // once the width drops below 50%. StaticLayout.getWidth returns the requested
                // width, so only the line count changes the height. Example: at 864 px, 3 lines of
                // 40 px give 864/120 = 7.2.
                int bestMatchWidth = upperBoundWidth;
                int midPoint = upperBoundWidth;
                while (midPoint >= lowerBoundWidth) {
                    // Create static layout with this width and calculate aspect ratio
                    StaticLayout testLayout = new StaticLayout(text, textPaint, midPoint, Layout.Alignment.ALIGN_NORMAL, 1F, 0F, false);
                    float currentAspectRatio = (float)testLayout.getWidth() / (float)testLayout.getHeight();
                    float aspectRatioDiff = Math.abs(2.3F - currentAspectRatio);

                    if (aspectRatioDiff < bestMatchDiff) {
                        bestMatchWidth = midPoint;
                        midPoint -= incrementWidth;
                        bestMatchDiff = aspectRatioDiff;
                    } else if (aspectRatioDiff > bestMatchDiff) {
                        break;
                    }
                }

                // The final layout is rebuilt at the best width found.
                textLayout = new StaticLayout(text, textPaint, bestMatchWidth, Layout.Alignment.ALIGN_NORMAL, 1F, 0F, false);
            }

            // Now set useful values for the bubble rect preparation phase
            preferredWidth = textLayout.getWidth() + (rimThickness + marginThickness) * 2;
            // Rim and margin are added on each side. Example: a 600x120 layout with a 4 px rim and
            // an 8 px margin gives 624x144.
            preferredHeight = textLayout.getHeight() + (rimThickness + marginThickness) * 2;
        }

        /**
         * The fill paint has no anti-alias flag, while the rim and text paints do. The colours set
         * here are replaced by the setters the outer class calls after construction.
         */
        private void initPaint() {
            innerFillPaint = new Paint();
            rimStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);

            // Convert DIP values to pixels
            rimThickness = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, rimThicknessDIP, getResources().getDisplayMetrics());
            marginThickness = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, marginThicknessDIP, getResources().getDisplayMetrics());
            cornerRadius = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, cornerRadiusDIP, getResources().getDisplayMetrics());

            rimStrokePaint.setColor(getResources().getColor(R.color.colorAccent));
            rimStrokePaint.setStrokeWidth(rimThickness);
            rimStrokePaint.setStyle(Paint.Style.STROKE);

            innerFillPaint.setColor(getResources().getColor(R.color.white));

            textPaint.setTypeface(AsignSkinManager.getFont(AsignSkinManager.FontKey.FontNormal));
            // Sized in DIP rather than SP, so the text does not follow the user's font scale
            // setting.
            int textSizePx = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, getResources().getDisplayMetrics());
            textPaint.setTextSize(textSizePx);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);

            // The stroke is centred on its path, so the bounds are inset by half the rim to keep
            // it inside the view. Example: a 4 px rim on a 624x160 view gives a rect at 2,2 sized
            // 620x156.
            strokableBoundsRect = CGRect.CGRectMake(rimThickness / 2, rimThickness / 2, w - rimThickness, h - rimThickness).toRectF();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            // This covers a draw before the paints exist; normally every constructor has already
            // built them.
            if (innerFillPaint == null) {
                initPaint();
            }

            // Text starts inside the rim and margin. The Up and Left branches push it further past
            // the arrow strip.
            float textOffsetX = rimThickness + marginThickness;
            float textOffsetY = rimThickness + marginThickness;

            // Draw the rim appropriately
            if (arrowDirection == HelpBubbleArrowDirectionNone) {
                // Draw a simple rect with rounded corners instead of bothering with arrows
                canvas.drawRoundRect(strokableBoundsRect, cornerRadius, cornerRadius, innerFillPaint);
                canvas.drawRoundRect(strokableBoundsRect, cornerRadius, cornerRadius, rimStrokePaint);
            }
            else if (arrowDirection == HelpBubbleArrowDirectionDown) { // The arrow sits below the bubble rect
                // Down: the body loses the arrow height at the bottom, leaving that strip for the
                // arrow.
                bubbleRect.set(strokableBoundsRect.left, strokableBoundsRect.top, strokableBoundsRect.width(), strokableBoundsRect.height() - arrowHeight);

                // Need to build path outwards from the bubbleRect
                float arrowLeftX = bubbleRect.getMidX() + arrowOffset + (arrowBase / 2);
                // The path starts at the arrow's right base corner and runs to the tip below the
                // body, then to the left base. The corners follow clockwise on screen, starting
                // bottom left.
                float arrowLeftY = bubbleRect.getMaxY();

                currentDrawPath.reset();
                currentDrawPath.moveTo(arrowLeftX, arrowLeftY);
                currentDrawPath.lineTo(bubbleRect.getMidX() + arrowOffset, bubbleRect.getMaxY() + arrowHeight);
                currentDrawPath.lineTo(bubbleRect.getMidX() + arrowOffset - (arrowBase / 2), bubbleRect.getMaxY());

                // Arc point follows a little pie segment around the corners with rounded rect logic
                // bottom left corner
                arcRect.set(bubbleRect.getMinX(), bubbleRect.getMaxY() - cornerRadius, bubbleRect.getMinX() + cornerRadius, bubbleRect.getMaxY());
                // arcTo draws a straight line from the current point to each arc's start, so the
                // straight edges between corners come from these calls.
                currentDrawPath.arcTo(arcRect, 90, 90);

                // top left corner
                arcRect.set(bubbleRect.getMinX(), bubbleRect.getMinY(), bubbleRect.getMinX() + cornerRadius, bubbleRect.getMinY() + cornerRadius);
                currentDrawPath.arcTo(arcRect, 180, 90);

                // top right corner
                arcRect.set(bubbleRect.getMaxX() - cornerRadius, bubbleRect.getMinY(), bubbleRect.getMaxX(), bubbleRect.getMinY() + cornerRadius);
                currentDrawPath.arcTo(arcRect, 270, 90);

                // bottom right corner
                arcRect.set(bubbleRect.getMaxX() - cornerRadius, bubbleRect.getMaxY() - cornerRadius, bubbleRect.getMaxX(), bubbleRect.getMaxY());
                currentDrawPath.arcTo(arcRect, 0, 90);

                // close joins the bottom-right corner back to the arrow's right base.
                currentDrawPath.close();

                // The fill is drawn first so the rim stroke lies on top of it.
                canvas.drawPath(currentDrawPath, innerFillPaint);
                canvas.drawPath(currentDrawPath, rimStrokePaint);
            }
            else if (arrowDirection == HelpBubbleArrowDirectionUp) { // The bubble rect itself is offset down by arrow height
                // Up: the body starts one arrow height down, and the arrow fills the strip above
                // it.
                bubbleRect.set(strokableBoundsRect.left, strokableBoundsRect.top + arrowHeight, strokableBoundsRect.width(), strokableBoundsRect.height() - arrowHeight);

                // Need to build path outwards from the bubbleRect
                float arrowLeftX = bubbleRect.getMidX() + arrowOffset - (arrowBase / 2);
                // The path starts at the left base, rises to the tip and returns to the right
                // base, then continues clockwise from the top-right corner.
                float arrowLeftY = bubbleRect.getMinY();

                currentDrawPath.reset();
                currentDrawPath.moveTo(arrowLeftX, arrowLeftY);
                currentDrawPath.lineTo(bubbleRect.getMidX() + arrowOffset, bubbleRect.getMinY() - arrowHeight);
                currentDrawPath.lineTo(bubbleRect.getMidX() + arrowOffset + (arrowBase / 2), bubbleRect.getMinY());

                // Arc point follows a little pie segment around the corners with rounded rect logic
                // top right corner
                arcRect.set(bubbleRect.getMaxX() - cornerRadius, bubbleRect.getMinY(), bubbleRect.getMaxX(), bubbleRect.getMinY() + cornerRadius);
                currentDrawPath.arcTo(arcRect, 270, 90);

                // bottom right corner
                arcRect.set(bubbleRect.getMaxX() - cornerRadius, bubbleRect.getMaxY() - cornerRadius, bubbleRect.getMaxX(), bubbleRect.getMaxY());
                currentDrawPath.arcTo(arcRect, 0, 90);

                // bottom left corner
                arcRect.set(bubbleRect.getMinX(), bubbleRect.getMaxY() - cornerRadius, bubbleRect.getMinX() + cornerRadius, bubbleRect.getMaxY());
                currentDrawPath.arcTo(arcRect, 90, 90);

                // top left corner
                arcRect.set(bubbleRect.getMinX(), bubbleRect.getMinY(), bubbleRect.getMinX() + cornerRadius, bubbleRect.getMinY() + cornerRadius);
                currentDrawPath.arcTo(arcRect, 180, 90);

                currentDrawPath.close();

                canvas.drawPath(currentDrawPath, innerFillPaint);
                canvas.drawPath(currentDrawPath, rimStrokePaint);

                // It's based on the top corner so add the arrow height
                textOffsetY += arrowHeight;
            }
            else if (arrowDirection == HelpBubbleArrowDirectionLeft) { // The bubble rect itself is offset right by arrow height
                // Left: the body starts one arrow height to the right, with the arrow in the strip
                // at its left.
                bubbleRect.set(strokableBoundsRect.left + arrowHeight, strokableBoundsRect.top, strokableBoundsRect.width() - arrowHeight, strokableBoundsRect.height());

                // Need to build path outwards from the bubbleRect
                float arrowTopX = bubbleRect.getMinX();
                // The arrow base is centred at midY plus arrowOffset, so the tip follows the
                // vertical clamp from rectForSmartArrow.
                float arrowTopY = bubbleRect.getMidY() + arrowOffset + (arrowBase / 2);

                currentDrawPath.reset();
                currentDrawPath.moveTo(arrowTopX, arrowTopY);
                currentDrawPath.lineTo(bubbleRect.getMinX() - arrowHeight, bubbleRect.getMidY() + arrowOffset);
                currentDrawPath.lineTo(bubbleRect.getMinX(), bubbleRect.getMidY() + arrowOffset - (arrowBase / 2));

                // Arc point follows a little pie segment around the corners with rounded rect logic
                // top left corner
                arcRect.set(bubbleRect.getMinX(), bubbleRect.getMinY(), bubbleRect.getMinX() + cornerRadius, bubbleRect.getMinY() + cornerRadius);
                currentDrawPath.arcTo(arcRect, 180, 90);

                // top right corner
                arcRect.set(bubbleRect.getMaxX() - cornerRadius, bubbleRect.getMinY(), bubbleRect.getMaxX(), bubbleRect.getMinY() + cornerRadius);
                currentDrawPath.arcTo(arcRect, 270, 90);

                // bottom right corner
                arcRect.set(bubbleRect.getMaxX() - cornerRadius, bubbleRect.getMaxY() - cornerRadius, bubbleRect.getMaxX(), bubbleRect.getMaxY());
                currentDrawPath.arcTo(arcRect, 0, 90);

                // bottom left corner
                arcRect.set(bubbleRect.getMinX(), bubbleRect.getMaxY() - cornerRadius, bubbleRect.getMinX() + cornerRadius, bubbleRect.getMaxY());
                currentDrawPath.arcTo(arcRect, 90, 90);

                currentDrawPath.close();

                canvas.drawPath(currentDrawPath, innerFillPaint);
                canvas.drawPath(currentDrawPath, rimStrokePaint);

                // It's based on the left corner so add the arrow height
                textOffsetX += arrowHeight;
            }
            else if (arrowDirection == HelpBubbleArrowDirectionRight) { // The arrow sits right of the bubble rect
                // Right: the body loses the arrow height on its right side, and the arrow sits in
                // that strip.
                bubbleRect.set(strokableBoundsRect.left, strokableBoundsRect.top, strokableBoundsRect.width() - arrowHeight, strokableBoundsRect.height());

                // Need to build path outwards from the bubbleRect
                float arrowTopX = bubbleRect.getMaxX();
                // The path starts at the upper base, goes out to the tip and back to the lower
                // base, then continues clockwise from the bottom-right corner.
                float arrowTopY = bubbleRect.getMidY() + arrowOffset - (arrowBase / 2);

                currentDrawPath.reset();
                currentDrawPath.moveTo(arrowTopX, arrowTopY);
                currentDrawPath.lineTo(bubbleRect.getMaxX() + arrowHeight, bubbleRect.getMidY() + arrowOffset);
                currentDrawPath.lineTo(bubbleRect.getMaxX(), bubbleRect.getMidY() + arrowOffset + (arrowBase / 2));

                // Arc point follows a little pie segment around the corners with rounded rect logic

                // bottom right corner
                arcRect.set(bubbleRect.getMaxX() - cornerRadius, bubbleRect.getMaxY() - cornerRadius, bubbleRect.getMaxX(), bubbleRect.getMaxY());
                currentDrawPath.arcTo(arcRect, 0, 90);

                // bottom left corner
                arcRect.set(bubbleRect.getMinX(), bubbleRect.getMaxY() - cornerRadius, bubbleRect.getMinX() + cornerRadius, bubbleRect.getMaxY());
                currentDrawPath.arcTo(arcRect, 90, 90);

                // top left corner
                arcRect.set(bubbleRect.getMinX(), bubbleRect.getMinY(), bubbleRect.getMinX() + cornerRadius, bubbleRect.getMinY() + cornerRadius);
                currentDrawPath.arcTo(arcRect, 180, 90);

                // top right corner
                arcRect.set(bubbleRect.getMaxX() - cornerRadius, bubbleRect.getMinY(), bubbleRect.getMaxX(), bubbleRect.getMinY() + cornerRadius);
                currentDrawPath.arcTo(arcRect, 270, 90);

                currentDrawPath.close();

                canvas.drawPath(currentDrawPath, innerFillPaint);
                canvas.drawPath(currentDrawPath, rimStrokePaint);
            }
            else {
                // This is reached only when arrowDirection holds a value that none of the branches
                // above handle, and then only the text is drawn.
                Log.e(TAG, "You're trying to draw a help bubble without an arrow definition. This should never happen by logic.");
            }

            // text and textLayout are both set in setupWithText, so a non-null text means a layout
            // exists to draw.
            if (text != null) {
                canvas.translate(textOffsetX, textOffsetY);
                textLayout.draw(canvas);
            }
            else {
                Log.e(TAG, "onDraw failed to draw text, it's null!");
            }
        }
    }
}
