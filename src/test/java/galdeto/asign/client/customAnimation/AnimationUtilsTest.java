/*
 * Checks AnimationUtils on a GONE section holding two lines of text. Expanding must leave it
 * visible at its own height with a wrap-content height in its layout. Collapsing must end in GONE,
 * and a new expand must show it at once.
 */
package galdeto.asign.client.customAnimation;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AnimationUtilsTest {

    @Test
    public void expandedSectionShowsAtItsOwnHeightAndCollapsedOneIsGone() {
        // The drawer toggles a section on whether it is GONE.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        LinearLayout section = new LinearLayout(activity);
        TextView text = new TextView(activity);
        text.setText("server\nport");
        section.addView(text);
        section.setVisibility(View.GONE);
        // A wrap-content height lets the test confirm the expand restores it afterwards.
        root.addView(section, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        activity.setContentView(root);
        // Runs the pending layout before the animation starts.
        shadowOf(Looper.getMainLooper()).idle();

        AnimationUtils.expandView(section);
        // One second of looper time lets the expand animation run to its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, section.getVisibility());
        assertTrue(section.getHeight() > 0);
        // After expansion the layout height is expected to be wrap-content again, not a fixed
        // pixel value.
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, section.getLayoutParams().height);

        AnimationUtils.collapseView(section);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, section.getVisibility());

        AnimationUtils.expandView(section);
        // No idle here: visibility must change as soon as the expand is called.
        assertEquals(View.VISIBLE, section.getVisibility());
    }
}
