/*
 * Holds the data for one entry of CircleView: a title, a drawable resource id and a click
 * listener. CircleView reads all three when building its buttons, showing the title only when the
 * list has more than one item. The no-argument and two-argument constructors leave the listener
 * null, and the no-argument one leaves the icon id at 0. The icon must therefore be set before the
 * item reaches CircleView, which loads it with getDrawable.
 */
package galdeto.asign.client.mainMenu;

import android.view.View;

public class CircleViewItem {
    private String mObjectTitle;
    private int mObjectIconResource;
    private View.OnClickListener mOnClickListener;

    public CircleViewItem(){}

    public CircleViewItem (String objectTitle, int objectIconResource) {
        mObjectTitle = objectTitle;
        mObjectIconResource = objectIconResource;
    }

    public CircleViewItem (String objectTitle, int objectIconResource, View.OnClickListener onClickListener) {
        mObjectTitle = objectTitle;
        mObjectIconResource = objectIconResource;
        mOnClickListener = onClickListener;
    }

    public String getObjectTitle() {
        return mObjectTitle;
    }

    public void setObjectTitle(String objectTitle) {
        mObjectTitle = objectTitle;
    }

    public int getObjectIconResource() {
        return mObjectIconResource;
    }

    public void setObjectIconResource(int objectIconResource) {
        mObjectIconResource = objectIconResource;
    }

    public View.OnClickListener getOnClickListener() {
        return mOnClickListener;
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        mOnClickListener = onClickListener;
    }
}
