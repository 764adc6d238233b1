package galdeto.asign.client.activity;

import galdeto.asign.client.location.Target28LocationManagerShadow;
import android.Manifest;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import galdeto.asign.client.R;
import galdeto.asign.client.UserPreferences;
import galdeto.asign.client.activity.collections.EditCollectionActivity;
import galdeto.asign.client.database.BaseDatabase;
import galdeto.asign.client.database.ObservationDatabase;
import galdeto.asign.client.database.ObservationSetObservationDatabase;
import galdeto.asign.client.entity.Entity;
import galdeto.asign.client.entity.variants.AudioEntity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Target28LocationManagerShadow.class)
public class AudioActivityTest {

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The microphone: a 440 Hz tone in 16-bit PCM, delivered in real time.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int sample;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                for (int i = offset; i + 1 < offset + size; i += 2, sample++) {
                    short value = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / 44100.0));
                    data[i] = (byte) value;
                    data[i + 1] = (byte) (value >> 8);
                }
                try {
                    Thread.sleep(size * 1000L / 88200);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        // The AAC encoder: passes the bytes through.
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(32768, 32768,
                (in, out) -> out.put(in)));
    }

    private static void idleFor(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void clipRecordedFromACollectionIsPlayedAndSavedWithItsLength() throws Exception {
        UserPreferences.sharedPrefs().setCurrentObservationSetId(-1);
        EditCollectionActivity collection = Robolectric.buildActivity(EditCollectionActivity.class).setup().get();
        long setId = UserPreferences.sharedPrefs().getCurrentObservationSetId();
        collection.findViewById(R.id.newObs_addObservationButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) collection.getFragmentManager().findFragmentByTag("sending");
        dialog.getView().findViewById(R.id.newObsItemDialog_btnAddAudio).performClick();
        Intent started = shadowOf(collection).getNextStartedActivity();
        assertEquals(AudioActivity.class.getName(), started.getComponent().getClassName());

        AudioActivity activity = Robolectric.buildActivity(AudioActivity.class, started).setup().get();
        activity.findViewById(R.id.btnToggleAudioRecording).performClick();
        idleFor(600);
        activity.findViewById(R.id.btnToggleAudioRecording).performClick();
        TextView duration = activity.findViewById(R.id.txtAudioClipDuration);
        assertNotEquals("00:00:00", duration.getText().toString());

        AtomicInteger played = new AtomicInteger();
        ShadowAudioTrack.addAudioDataListener((track, audioData, format) -> played.addAndGet(audioData.length));
        activity.findViewById(R.id.btnTogglePlay).performClick();
        for (int i = 0; i < 300 && played.get() == 0; i++) {
            idleFor(10);
        }
        assertTrue(played.get() > 0);

        activity.findViewById(R.id.btnSaveAudioClip).performClick();
        for (int i = 0; i < 200 && !activity.isFinishing(); i++) {
            idleFor(20);
        }
        assertTrue(activity.isFinishing());
        List<Entity> entities = ObservationSetObservationDatabase.getInstance(activity)
                .findEntitiesForSetId(setId, null, BaseDatabase.FilterCriteria.None);
        AudioEntity clip = (AudioEntity) entities.get(0);
        assertEquals(clip.getFileSize() * 1000 / 88200, clip.getLength());
        assertTrue(clip.getLength() >= 400);
        assertFalse(clip.getThumbnail().isEmpty());
    }

    @Test
    public void restoredScreenWithoutAClipIdStillRecords() {
        AudioActivity activity = Robolectric.buildActivity(AudioActivity.class, new Intent().putExtra("from", "test"))
                .setup(new Bundle()).get();
        assertTrue(activity.findViewById(R.id.btnToggleAudioRecording).isEnabled());
    }

    @Test
    public void aStoredClipStaysInPlaybackWhenTheScreenIsRecreated() {
        long id = ObservationDatabase.getInstance(RuntimeEnvironment.getApplication()).store(new AudioEntity());
        ActivityController<AudioActivity> controller = Robolectric.buildActivity(AudioActivity.class,
                new Intent().putExtra(AudioActivity.BUNDLE_AUDIO_ID, id)).setup();
        controller.recreate();
        assertFalse(controller.get().findViewById(R.id.btnToggleAudioRecording).isEnabled());
    }
}
