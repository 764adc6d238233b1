/*
 * Lays out a list of CircleViewItem entries as buttons around a circle drawn by a CircleCanvas,
 * and turns touches on the circle into clicks on those buttons. onLayout computes the geometry and
 * rebuilds the buttons when the size changes and a list is set; setObjectsList rebuilds them at
 * once. A touch inside the circle is turned into a counterclockwise angle and matched to an item's
 * section. The press highlights that section on the canvas. The release runs the matching button's
 * click after the canvas reports its animation finished. The buttons are made non-clickable, so
 * their listeners run only through this touch path.
 */
package galdeto.asign.client.mainMenu;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import galdeto.asign.client.R;
import galdeto.asign.client.customView.CircleCanvas;
import galdeto.asign.client.customView.CircleViewButton;

import java.util.ArrayList;
import java.util.List;

public class CircleView extends RelativeLayout{

    private List<CircleViewItem> mObjectsList;
    private int mHeight;
    private int mWidth;
    private int mRadius;
    private double mOffsetAngle;
    /**
     * The center, edge and clicked colors reach the canvas only when a canvas is created in init
     * or removeAllViews, so their setters take effect on the next rebuild.
     */
    private int mCenterColor;
    private int mEdgeColor;
    /**
     * Offset of the circle's bounding square inside the content area: a 400 by 300 content area
     * gives radius 150, mPaddingX 50 and mPaddingY 0.
     */
    private int mPaddingX;
    private int mPaddingY;
    private int mItemIconColor;
    private int mItemTextColor;
    private int mCircleX;
    private int mCircleY;
    private int mItemSize;
    /**
     * Distance from the circle center to each button's center; onLayout resets it to two thirds of
     * the radius, overwriting any value from setItemPosition.
     */
    private int mItemPosition;
    private int mClickedColor;
    /**
     * Degrees of the circle given to each item, set when buttons are built; integer division gives
     * 51 for seven items.
     */
    private int mItemSectionAngle;
    private boolean mIsTouchable;
    private CircleCanvas mCircleCanvas;
    /**
     * Index of the section chosen on ACTION_DOWN, or -1 when none; a release clicks only if it
     * lands on this same index.
     */
    private int actionDownItem;
    private Context mContext;
    /**
     * Holds the item buttons; it is replaced by a new instance on every call to addObjectsToView.
     */
    private RelativeLayout itemsLayout;

    private static int kCircleViewDefaultCenterColor = 0xb4f1f1f2;
    private static int kCircleViewDefaultEdgeColor = 0xc8bcbabe;
    private static int kCircleViewDefaultClickedColor = 0x3c000000;
    private static int kCircleViewDefaultItemIconColor = Color.BLACK;
    private static int kCircleViewDefaultItemTextColor = Color.BLACK;


    public CircleView(Context context) {
        super(context);
        mOffsetAngle = 0;
        mItemSectionAngle = 0;
        mIsTouchable = true;
        actionDownItem = -1;
        init(context, null);
    }

    public CircleView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mOffsetAngle = 0;
        mItemSectionAngle = 0;
        mIsTouchable = true;
        actionDownItem = -1;
        init(context, attrs);
    }

    public CircleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mOffsetAngle = 0;
        mItemSectionAngle = 0;
        mIsTouchable = true;
        actionDownItem = -1;
        init(context, attrs);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public CircleView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mOffsetAngle = 0;
        mItemSectionAngle = 0;
        mIsTouchable = true;
        actionDownItem = -1;
        init(context, attrs);
    }

    public List<CircleViewItem> getObjectsList() {
        return mObjectsList;
    }

    /**
     * Replaces the current buttons with ones built from the new list, using the geometry from the
     * last layout.
     */
    public void setObjectsList(List<CircleViewItem> objectsList) {
        mObjectsList = new ArrayList<>();
        mObjectsList = objectsList;

        removeView(itemsLayout);
        addObjectsToView();
    }

    public int getCenterColor() {
        return mCenterColor;
    }

    public void setCenterColor(int centerColor) {
        mCenterColor = centerColor;
    }

    public int getEdgeColor() {
        return mEdgeColor;
    }

    public void setEdgeColor(int edgeColor) {
        mEdgeColor = edgeColor;
    }

    public double getOffsetAngle() {
        return mOffsetAngle;
    }

    /**
     * Moves item 0 to this angle in degrees counterclockwise from the right; hit testing uses it
     * at once, button placement only on the next rebuild.
     */
    public void setOffsetAngle(double offsetAngle) {
        mOffsetAngle = offsetAngle;
    }

    public int getItemIconColor() {
        return mItemIconColor;
    }

    /**
     * Applied only when buttons are built in addObjectsToView, so existing buttons keep their old
     * tint.
     */
    public void setItemIconColor(int itemColor) {
        mItemIconColor = itemColor;
    }

    public int getItemTextColor() {
        return mItemTextColor;
    }

    public void setItemTextColor(int itemTextColor) {
        mItemTextColor = itemTextColor;
    }

    public int getItemPosition() {
        return mItemPosition;
    }

    public void setItemPosition(int itemPosition) {
        mItemPosition = itemPosition;
    }

    public int getClickedColor() {
        return mClickedColor;
    }

    public void setClickedColor(int clickedColor) {
        mClickedColor = clickedColor;
    }

    public boolean isTouchable() {
        return mIsTouchable;
    }

    public void setTouchable(boolean touchable) {
        mIsTouchable = touchable;
    }

    private void init(Context context, AttributeSet attrs){
        mContext = context;

        //Get attributes
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs,R.styleable.CircleView);
        mCenterColor = typedArray.getColor(R.styleable.CircleView_centerColor, kCircleViewDefaultCenterColor);
        mEdgeColor = typedArray.getColor(R.styleable.CircleView_edgeColor, kCircleViewDefaultEdgeColor);
        mItemIconColor = typedArray.getColor(R.styleable.CircleView_itemIconColor, kCircleViewDefaultItemIconColor);
        mItemTextColor = typedArray.getColor(R.styleable.CircleView_textColor, kCircleViewDefaultItemTextColor);
        mClickedColor = typedArray.getColor(R.styleable.CircleView_clickedColor,kCircleViewDefaultClickedColor);
        // The item size is read as a plain integer and used as a pixel width and height; the
        // default comes from a dimension resource already converted to pixels.
        mItemSize = typedArray.getInt(R.styleable.CircleView_itemSize, (int) getResources().getDimension(R.dimen.circle_item_size));
        typedArray.recycle();

        // Animates children being added and removed, which happens on every rebuild of the
        // buttons.
        LayoutTransition layoutTransition = new LayoutTransition();
        setLayoutTransition(layoutTransition);

        mCircleCanvas = new CircleCanvas(context);
        mCircleCanvas.setCircleCanvasColors(mCenterColor, mEdgeColor, mClickedColor);
        // The canvas is added first so it sits beneath the items layout, which is later brought to
        // front.
        addView(mCircleCanvas);

        createOnTouchListener();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Geometry changes only when the bounds change, so unchanged layouts keep the existing
        // buttons.
        if (changed) {
            int contentWidth = getWidth();
            int contentHeight = getHeight();

            int paddingLeft = getPaddingLeft();
            int paddingRight = getPaddingRight();
            int paddingTop = getPaddingTop();
            int paddingBottom = getPaddingBottom();

            mWidth = contentWidth - (paddingRight + paddingLeft);
            mHeight = contentHeight - (paddingBottom + paddingTop);

            //Calculate radius of objects table
            mRadius = Math.min(mWidth, mHeight) / 2;

            mPaddingX = mWidth / 2 - mRadius;
            mPaddingY = mHeight / 2 - mRadius;

            mCircleX = paddingLeft + (mWidth / 2);
            mCircleY = paddingTop + (mHeight / 2);

            mItemPosition = (int) (mRadius / 1.5);

            // Button positions depend on the geometry just computed, so the buttons are rebuilt.
            // removeAllViews also drops the canvas, which the override below re-creates.
            if (mObjectsList != null) {
                removeAllViews();
                addObjectsToView();
            }

            mCircleCanvas.updateCircleValues(mWidth, mHeight, mRadius, mCircleX, mCircleY);
        }
    }

    private void createOnTouchListener() {

        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true for every event while touchable keeps the gesture routed here, so
                // ACTION_UP arrives after ACTION_DOWN.
                if (mIsTouchable) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP) {
                        getTouchedZone(event);
                    }
                    return true;
                }
                return false;
            }
        });
    }

    private void addObjectsToView(){
        itemsLayout = new RelativeLayout(mContext);
        // Filling the parent makes the setX and setY values below relative to the content area.
        itemsLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(itemsLayout);

        RelativeLayout.LayoutParams itemParams = new RelativeLayout.LayoutParams(mItemSize, mItemSize);
        if (mObjectsList != null && mObjectsList.size() > 0){
            if (mObjectsList.size() == 1){
                mItemSectionAngle = 360;
                CircleViewItem circleViewItem = mObjectsList.get(0);
                CircleViewButton itemButton = new CircleViewButton(mContext, null);
                itemButton.setLayoutParams(itemParams);
                itemButton.setTextVisibility(GONE);
                itemButton.setImageDrawable(getResources().getDrawable(circleViewItem.getObjectIconResource()));
                itemButton.setImageColorFilter(mItemIconColor);
                itemButton.scaleImage(1.2f,1.2f);
                itemButton.setOnClickListener(circleViewItem.getOnClickListener());
                // Android's setOnClickListener makes a view clickable, so this must follow it.
                // Taps then reach the listener only through performClick in getTouchedZone.
                itemButton.setClickable(false);

                // A single item sits at the center of the content area rather than on the ring,
                // with its text hidden and its icon enlarged.
                int stX = (mWidth/ 2) - (mItemSize/2);
                int stY = (mHeight / 2) - (mItemSize/2);

                itemButton.setX(stX);
                itemButton.setY(stY);

                itemsLayout.addView(itemButton);
            }else {
                //Calculate angle
                mItemSectionAngle = 360 / mObjectsList.size();
                for (int i = 0; i < mObjectsList.size(); i++) {
                    CircleViewItem circleViewItem = mObjectsList.get(i);
                    CircleViewButton itemButton = new CircleViewButton(mContext, null);
                    itemButton.setLayoutParams(itemParams);
                    itemButton.setText(circleViewItem.getObjectTitle());
                    itemButton.setTextColor(mItemTextColor);
                    itemButton.setImageDrawable(getResources().getDrawable(circleViewItem.getObjectIconResource()));
                    itemButton.setImageColorFilter(mItemIconColor);
                    itemButton.setOnClickListener(circleViewItem.getOnClickListener());
                    itemButton.setClickable(false);

                    // With offset 90, four items, radius 150, mPaddingX 50, item size 60 and
                    // mItemPosition 100, item 1 gets angle 0 and x = 150 + 50 - 30 + 100 = 270.
                    double angle = getAngleButton(i);
                    itemButton.setX(getButtonPositionX(angle));
                    itemButton.setY(getButtonPositionY(angle));

                    itemsLayout.addView(itemButton);
                }
            }

            mCircleCanvas.setItemSectionAngle(mItemSectionAngle);
            // Keeps the buttons drawn above the canvas, which was added earlier.
            itemsLayout.bringToFront();
        }
    }

    public double getAngleButton(int currentIndex){
        //Set first value as offset angle and each next add mItemSectionAngle
        return Math.toRadians(mOffsetAngle - currentIndex * mItemSectionAngle);
    }

    public int getButtonPositionX(double angle) {
        return (int) ((mRadius + mPaddingX - (mItemSize / 2)) + mItemPosition * Math.cos(angle));
    }

    public int getButtonPositionY(double angle) {
        // Screen y grows downward, so the sine is subtracted to keep angles counterclockwise; at
        // angle 90 the button is mItemPosition above the center.
        return (int) ((mRadius + mPaddingY - (mItemSize / 2)) - mItemPosition * Math.sin(angle));
    }

    /**
     * super.removeAllViews also removes the canvas, so a fresh one is built with the current
     * colors and geometry and added back first.
     */
    @Override
    public void removeAllViews() {
        super.removeAllViews();

        mCircleCanvas = new CircleCanvas(mContext);
        mCircleCanvas.setCircleCanvasColors(mCenterColor, mEdgeColor, mClickedColor);
        mCircleCanvas.updateCircleValues(mWidth, mHeight, mRadius, mCircleX, mCircleY);
        addView(mCircleCanvas);
    }

    private int calculateDistanceFromCenter(int x, int y) {
        // Straight-line distance in pixels from the touch to the circle center; getTouchedZone
        // compares it with mRadius to ignore touches outside the circle.
        int a = Math.abs(x - mCircleX);
        int b = Math.abs(y - mCircleY);
        return (int) Math.sqrt(Math.pow(a, 2) + Math.pow(b, 2));
    }

    private void getTouchedZone(MotionEvent event) {

        final int x = (int) event.getX();
        final int y = (int) event.getY();
        final int distance = calculateDistanceFromCenter(x, y);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (distance < mRadius && mObjectsList != null) {
                    if (mObjectsList.size() == 1) {
                        // With one item the whole circle is its section, so the highlight angle is
                        // fixed at 0 and actionDownItem stays -1.
                        mCircleCanvas.drawColor(0);
                    }else {
                        int buttonNumber = getPressedButton(x, y);
                        if (buttonNumber != -1) {
                            // Passes 360 minus the section's counterclockwise end bound. For
                            // offset 90, four items and item 0, the section spans 45 to 135,
                            // giving 225.
                            mCircleCanvas.drawColor((int) (360 - mOffsetAngle - (mItemSectionAngle * (0.5 - buttonNumber))));
                            actionDownItem = buttonNumber;
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // The click waits until the canvas reports its animation finished. x, y and
                // distance are captured as finals from this release.
                mCircleCanvas.setListener(new CircleCanvas.Listener() {
                    @Override
                    public void onAnimationFinished() {
                        if (distance < mRadius && mObjectsList != null) {
                            if (mObjectsList.size() == 1) {
                                itemsLayout.getChildAt(0).performClick();
                            }else {
                                int buttonNumber = getPressedButton(x, y);
                                // Requires the release to land in the same section as the press,
                                // so sliding to another item and lifting clicks nothing.
                                if (buttonNumber != -1 && actionDownItem == buttonNumber) {
                                    itemsLayout.getChildAt(buttonNumber).performClick();
                                }
                            }
                        }
                        // Cleared after every release, whether or not a click ran.
                        actionDownItem = -1;
                    }
                });
                break;
        }
    }

    /**
     * Returns the first section holding the touch, or -1. Section i spans mItemSectionAngle
     * centered on item i's angle; offset 90, four items and i = 1 span -45 to 45. Bounds may be
     * negative, so the touch is compared with the section's center through distanceBetweenAngles.
     */
    private int getPressedButton(int x, int y) {
        double touchAngle = calculateAngle(x, y);
        for (int i = 0; i < mObjectsList.size(); i++) {
            double startArc = mOffsetAngle - mItemSectionAngle * (i + 0.5);
            // endArc is always startArc plus one section.
            double endArc = mOffsetAngle + mItemSectionAngle * (0.5 - i);

            // Bounds are compared directly only when the start equals the absolute value of 360
            // minus the end. A 90-degree section spanning 135 to 225 is one such case; every other
            // section uses the wraparound test.
            if (startArc == Math.abs(360 - endArc)) {
                if (touchAngle > startArc && touchAngle < endArc)
                    return i;
            } else {
                if (distanceBetweenAngles(touchAngle, startArc + mItemSectionAngle / 2.0) < mItemSectionAngle / 2.0)
                    return i;
            }
        }
        return -1;
    }

    private double distanceBetweenAngles(double firstAngle, double secondAngle) {
        // Smallest separation around the circle: 350 and 10 give 340, folded to 20; -45 and 300
        // give 345, folded to 15.
        double angle = Math.abs(secondAngle - firstAngle) % 360;

        return angle > 180 ? 360 - angle : angle;
    }

    /**
     * Degrees counterclockwise from the right-hand axis, with up as 90. When x equals mCircleX the
     * division gives infinity and atan yields 90, which the bottom right branch turns into 270
     * below the center.
     */
    private double calculateAngle(int x, int y) {
        int a = Math.abs(x - mCircleX);
        int b = Math.abs(y - mCircleY);
        // atan of the two absolute offsets gives the reference angle from 0 to 90, which the
        // branches map to a quadrant. A touch 10 px right of and 10 px below the center gives 45,
        // then 315. A touch exactly on the center gives 0/0 and a NaN angle, which fails every
        // comparison in getPressedButton, so no item is chosen.
        double angle = Math.toDegrees(Math.atan((double) b / (double) a));

        //Top left quarter
        if (x < mCircleX && y <= mCircleY) {
            angle = 180 - angle;
        }
        //Bottom left quarter
        else if (x < mCircleX && y > mCircleY) {
            angle = 180 + angle;
        }
        //Bottom right quarter
        else if (x >= mCircleX && y > mCircleY) {
            angle = 360 - angle;
        }

        return angle;
    }

    /**
     * Removes the press highlight and forgets the pressed item, but only when a multi-item press
     * set actionDownItem.
     */
    public void clearCircleCanvasColor() {
        if (actionDownItem != -1) {
            mCircleCanvas.clearColor();
            actionDownItem = -1;
        }
    }
}
