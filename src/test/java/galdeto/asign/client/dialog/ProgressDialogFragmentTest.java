/*
 * Shows a progress dialog under the tag "progress" whose cancel listener dismisses it, recreates
 * the activity, and clicks the cancel button of the fragment the framework restored. The test
 * passes only if that restored fragment is then gone from the manager.
 */
package galdeto.asign.client.dialog;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Looper;

import galdeto.asign.client.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProgressDialogFragmentTest {

    @Test
    public void cancelClosesADialogThatTheSystemRecreated() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        ProgressDialogFragment.newInstance(dialog -> dialog.dismiss()).show(controller.get().getFragmentManager(), "progress");
        // Idling the main looper runs the pending fragment transaction from show(), so the
        // fragment is added before the activity is recreated.
        shadowOf(Looper.getMainLooper()).idle();
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();

        DialogFragment recreated = (DialogFragment) controller.get().getFragmentManager().findFragmentByTag("progress");
        recreated.getView().findViewById(R.id.progress_btnCancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Null here means the restored fragment was removed after its cancel button was clicked.
        assertNull(controller.get().getFragmentManager().findFragmentByTag("progress"));
    }
}
