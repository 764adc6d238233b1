/*
 * Drives CircleView with real touch events to check which item a tap hits, and that setting a list
 * replaces the items layer. circle() hosts the view at a given size in a FrameLayout inside a
 * set-up activity. items() makes items whose listeners append their index to clicked. tap() sends
 * a press and a release at one point, then advances the main looper by a second so the click can
 * fire. Each test compares clicked with the indices it expects, in tap order.
 */
package galdeto.asign.client.mainMenu;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import galdeto.asign.client.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CircleViewTest {

    /**
     * JUnit makes a new instance for each test, so this list starts empty every time.
     */
    private final List<Integer> clicked = new ArrayList<>();

    private CircleView circle(int width, int height) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CircleView view = new CircleView(activity);
        FrameLayout root = new FrameLayout(activity);
        root.addView(view, width, height);
        activity.setContentView(root);
        return view;
    }

    private List<CircleViewItem> items(int count) {
        List<CircleViewItem> items = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            final int index = i;
            // All items share one icon. Only the label and the captured index differ, so clicked
            // records which item fired.
            items.add(new CircleViewItem("Item " + i, R.drawable.drawer_settings, v -> clicked.add(index)));
        }
        return items;
    }

    // Press and release at one point, then let the canvas animation end, which clicks the item.
    private static void tap(CircleView view, int x, int y) {
        long now = SystemClock.uptimeMillis();
        // Both events share one time and one point, so the view sees a press with no movement.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        // One second of looper time must be enough for the animation to end and the click to fire.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void tapOnAnItemOfAPaddedWideCircleClicksThatItem() {
        // Content 600x400 from (100, 20): radius 200, center (400, 220); item 2 is 133 to its left.
        CircleView view = circle(700, 440);
        // The padding leaves 700 - 100 = 600 by 440 - 40 = 400 of content. Its smaller side gives
        // a radius of 200, and the center sits at (100 + 300, 20 + 200).
        view.setPadding(100, 20, 0, 20);
        view.setObjectsList(items(4));
        // Lets work posted to the main looper run before the view is tapped.
        shadowOf(getMainLooper()).idle();

        // The tap lands 133 left of the center and 10 below it.
        tap(view, 400 - 133, 230);

        assertEquals(List.of(2), clicked);
    }

    @Test
    public void tapsOnTheLinesThroughTheCenterClickTheItemsThere() {
        CircleView view = circle(400, 400);
        view.setObjectsList(items(4));
        shadowOf(getMainLooper()).idle();

        // Both taps lie exactly on the vertical and horizontal lines through the center (200,
        // 200). The expected list says which item owns each line.
        tap(view, 200, 200 + 133);
        tap(view, 200 - 133, 200);

        assertEquals(List.of(1, 2), clicked);
    }

    @Test
    public void tapOnTheSecondOfTwoItemsClicksIt() {
        CircleView view = circle(400, 400);
        view.setObjectsList(items(2));
        shadowOf(getMainLooper()).idle();

        // With two items, a point 133 left of the center and 10 below it belongs to item 1.
        tap(view, 200 - 133, 210);

        assertEquals(List.of(1), clicked);
    }

    @Test
    public void settingTheListAgainReplacesTheItemsLayer() {
        CircleView view = circle(400, 400);
        view.setObjectsList(items(2));
        shadowOf(getMainLooper()).idle();

        // The second list is set without idling first, and it must replace the first layer rather
        // than add another one.
        view.setObjectsList(items(3));

        // The canvas and one items layer.
        assertEquals(2, view.getChildCount());
    }

    @Test
    public void tapBeforeAnyListIsSetDoesNothing() {
        CircleView view = circle(400, 400);
        shadowOf(getMainLooper()).idle();

        // With no list set, a tap inside the view must neither throw nor click anything.
        tap(view, 200, 100);

        assertEquals(List.of(), clicked);
    }
}
