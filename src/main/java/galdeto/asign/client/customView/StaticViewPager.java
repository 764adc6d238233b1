/*
 * Turns the pager's own child views, as declared in the layout, into its pages. When the view is
 * attached, it counts the children and installs an adapter that returns the child at each
 * position, without adding or removing any views.
 */
package galdeto.asign.client.customView;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Simple Pager that shows its own child views as pages
 */
public class StaticViewPager extends ViewPager {
    public StaticViewPager(Context context) {
        super(context);
    }

    public StaticViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        final int childrenCount = getChildCount();

        // Keeps every page other than the current one alive; for example, five children give a
        // limit of four.
        setOffscreenPageLimit(childrenCount - 1);

        setAdapter(new PagerAdapter() {
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                return container.getChildAt(position);
            }

            // Nothing is removed here, so a page that is scrolled away stays a child and
            // instantiateItem can return it again.
            @Override
            public void destroyItem(View container, int position, Object object) {

            }

            @Override
            public int getCount() {
                // The count is fixed when the view is attached, so children added later are not
                // paged.
                return childrenCount;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        });
    }
}
