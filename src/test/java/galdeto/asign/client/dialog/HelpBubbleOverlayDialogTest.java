/*
 * Builds the collection list activity, clicks its info menu item through the Robolectric shadow,
 * and counts the children of the content frame. The overlay must arrive as exactly one more child
 * that holds at least one bubble, and a click on it must remove it again.
 */
package galdeto.asign.client.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

import galdeto.asign.client.R;
import galdeto.asign.client.activity.collections.CollectionListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job: the info menu item lays the help bubbles over the screen; a tap moves past the last one. */
@RunWith(RobolectricTestRunner.class)
public class HelpBubbleOverlayDialogTest {

    @Test
    @SuppressWarnings("deprecation")
    public void theInfoMenuItemShowsTheHelpBubbles() {
        CollectionListActivity activity = Robolectric.buildActivity(CollectionListActivity.class).setup().get();
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        // Counting first keeps the test independent of how many views the activity itself puts
        // into the content frame.
        int before = content.getChildCount();

        assertTrue(shadowOf(activity).clickMenuItem(R.id.item_info));

        assertEquals(before + 1, content.getChildCount());
        // The new overlay sits at index before, right after the activity's own children.
        AbsoluteLayout overlay = (AbsoluteLayout) content.getChildAt(before);
        assertTrue(overlay.getChildCount() > 0);
        overlay.performClick();
        // One click on this overlay is enough to take the count back down.
        assertEquals(before, content.getChildCount());
    }
}
