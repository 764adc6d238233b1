/*
 * A ListView that measures itself to the full height of all its rows, so its content never needs
 * to scroll within it.
 */
package galdeto.asign.client.customView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ListView;

public class NotScrollableListView extends ListView {
    public NotScrollableListView(Context context) {
        super(context);
    }


    public NotScrollableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public NotScrollableListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // measure with a huge AT_MOST height so the list takes the full height of all its items
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        ViewGroup.LayoutParams layoutParams = getLayoutParams();

        // Writing the measured height into the layout params makes the parent size the list to all
        // of its rows.
        layoutParams.height = getMeasuredHeight();
    }

}
