/*
 * Checks that VoiceCaptionPutTask still calls its listener, with success false, when the entity
 * has no voice caption file.
 */
package galdeto.asign.client.task;

import android.content.Context;

import galdeto.asign.client.entity.variants.TextEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class VoiceCaptionPutTaskTest {
    /** EMSyncManager waits for the listener after execute(), so a task that sends nothing must still report. */
    @Test
    public void withoutAVoiceCaptionTheListenerHearsOfTheFailure() {
        Context context = RuntimeEnvironment.getApplication();
        TextEntity entity = new TextEntity(-1L, "hash", System.currentTimeMillis(), "body", null);
        entity.setVoiceCaptionFile(null);
        List<Boolean> results = new ArrayList<>();
        VoiceCaptionPutTask task = new VoiceCaptionPutTask(entity, context);
        task.listener = (success, code, message) -> results.add(success);

        // No looper idling follows execute, so the result must already be in the list when execute
        // returns.
        task.execute();

        // Comparing with a one-element list also fails if the listener ran twice or not at all.
        assertEquals(Collections.singletonList(false), results);
    }
}
