/*
 * Checks that a voice caption recorded in the send dialog survives activity recreation. A feature
 * manager that turns on the voice caption feature and passes everything else to the previously
 * installed manager is put into shared preferences. The test then shows the dialog, holds the
 * record button for a simulated second, and recreates the activity. The restored fragment must
 * report the same caption file name and an enabled play button. Recording runs against the
 * RecordingMediaRecorder shadow named in @Config.
 */
package galdeto.asign.client.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import galdeto.asign.client.R;
import galdeto.asign.client.UserPreferences;
import galdeto.asign.client.activity.RecordingMediaRecorder;
import galdeto.asign.client.features.Configuration;
import galdeto.asign.client.features.Feature;
import galdeto.asign.client.features.FeatureManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingMediaRecorder.class)
public class SendDialogFragmentTest {

    @Test
    public void aRecordedVoiceCaptionIsKeptWhenTheDialogIsRecreated() {
        // The current manager is captured first so that the replacement can delegate every other
        // feature name and the configuration request to it.
        final FeatureManager flavour = UserPreferences.sharedPrefs().sharedFeatureManager;
        UserPreferences.sharedPrefs().sharedFeatureManager = new FeatureManager() {
            @Override
            public Feature getFeature(String name) {
                // Only the voice caption name gets a fresh Feature. Every other name goes to the
                // captured manager.
                return FEATURE_VOICE_CAPTION.equals(name) ? new Feature() : flavour.getFeature(name);
            }

            @Override
            public Configuration requestConfiguration(Context context) {
                return flavour.requestConfiguration(context);
            }
        };
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        SendDialogFragment dialog = SendDialogFragment.newInstance(false, true, false, null);
        dialog.show(controller.get().getFragmentManager(), "sending");
        shadowOf(Looper.getMainLooper()).idle();

        // Hold the record button, then let go.
        View record = dialog.getView().findViewById(R.id.send_btnRecordVoiceCaption);
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // Idling for 1000 ms advances Robolectric's clock, so the button is held for a second
        // between the down and up events.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // The extra 400 ms lets delayed work posted around the release run before the caption file
        // name is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        String caption = dialog.getVoiceCaptionFileName();
        assertNotNull(caption);

        // Recreation makes the framework restore the fragment from its saved state, so the lookup
        // below gets a new instance, not the dialog shown above.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        SendDialogFragment recreated = (SendDialogFragment) controller.get().getFragmentManager().findFragmentByTag("sending");
        assertEquals(caption, recreated.getVoiceCaptionFileName());
        assertTrue(recreated.getView().findViewById(R.id.send_btnPlayVoiceCaption).isEnabled());
    }
}
