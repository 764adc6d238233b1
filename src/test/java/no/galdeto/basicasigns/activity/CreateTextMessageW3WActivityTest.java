/*
 * Tests two text-message screens under Robolectric with Target28LocationManagerShadow installed,
 * fine location granted and GPS enabled before each test. fix() advances the main looper, feeds a
 * GPS Location through the shadow LocationManager and idles again, so the screen receives it like
 * a live fix. The first test checks the shown fields and the three-word address at two places,
 * then saves. The second test opens CreateTextMessageActivity from a collection's add dialog and
 * checks when save is enabled and what gets stored. setEntities reads a collection's saved items
 * back.
 */
package no.galdeto.basicasigns.activity;

import android.Manifest;
import android.app.DialogFragment;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import galdeto.asign.client.R;
import galdeto.asign.client.UserPreferences;
import galdeto.asign.client.activity.CreateTextMessageActivity;
import galdeto.asign.client.location.Target28LocationManagerShadow;
import galdeto.asign.client.activity.collections.EditCollectionActivity;
import galdeto.asign.client.database.BaseDatabase;
import galdeto.asign.client.database.ObservationSetObservationDatabase;
import galdeto.asign.client.entity.Entity;
import galdeto.asign.client.entity.variants.TextEntity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;

import stubserver.ServerRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Target28LocationManagerShadow.class)
public class CreateTextMessageW3WActivityTest {

    @Rule
    public ServerRule server = new ServerRule();

    @Before
    public void setUp() {
        // Permission and provider are set before each test builds its activity, which then asks
        // for GPS updates.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    private static void fix(double lat, double lon) {
        // past the GPS request's minimum time since the last fix
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // Accuracy 4.5 and altitude 87.25 are later expected as "4.50m" and "87.25m", shown with
        // two decimals.
        location.setAccuracy(4.5f);
        location.setAltitude(87.25);
        location.setTime(System.currentTimeMillis());
        // Both wall-clock and elapsed-realtime stamps are set to now.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(manager).simulateLocation(location);
        // Idling delivers the fix on the main looper before the caller reads the views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lists the given collection's entities with FilterCriteria.None. Callers read index 0, so
     * each test expects the new text to be the only item.
     */
    private static List<Entity> setEntities(long setId) {
        return ObservationSetObservationDatabase.getInstance(RuntimeEnvironment.getApplication())
                .findEntitiesForSetId(setId, null, BaseDatabase.FilterCriteria.None);
    }

    @Test
    public void messageShowsTheLiveFixWithItsThreeWordsAndIsSaved() {
        // The current collection id is read before the activity is built, and the saved message is
        // looked for there.
        long setId = UserPreferences.sharedPrefs().getCurrentObservationSetId();
        CreateTextMessageW3WActivity activity = Robolectric.buildActivity(CreateTextMessageW3WActivity.class).setup().get();
        fix(59.9133, 10.7389);

        assertEquals(activity.getString(R.string.location_provider_gps), ((TextView) activity.findViewById(R.id.createText_textLocationProvider)).getText().toString());
        // Only the integer parts are checked, leaving the display format of latitude and longitude
        // open.
        assertTrue(((TextView) activity.findViewById(R.id.createText_textLatitude)).getText().toString().contains("59"));
        assertTrue(((TextView) activity.findViewById(R.id.createText_textLongitude)).getText().toString().contains("10"));
        assertEquals("4.50m", ((TextView) activity.findViewById(R.id.createText_textAccuracy)).getText().toString());
        assertEquals("87.25m", ((TextView) activity.findViewById(R.id.createText_textAltitude)).getText().toString());
        assertFalse(((TextView) activity.findViewById(R.id.createText_textTime)).getText().toString().isEmpty());
        String words = ((TextView) activity.findViewById(R.id.createText_textElneVia)).getText().toString();
        // The address must be three lowercase words joined by dots.
        assertTrue(words, words.matches("[a-z]+\\.[a-z]+\\.[a-z]+"));
        // A fix in another city must give a different address, so the words follow each new fix
        // and not only the first.
        fix(48.8584, 2.2945);
        String paris = ((TextView) activity.findViewById(R.id.createText_textElneVia)).getText().toString();
        assertTrue(paris, paris.matches("[a-z]+\\.[a-z]+\\.[a-z]+") && !paris.equals(words));
        // The first place is restored so the saved message carries its latitude.
        fix(59.9133, 10.7389);

        ((EditText) activity.findViewById(R.id.createText_editMessage)).setText("road closed");
        activity.findViewById(R.id.createText_btnSaveMessage).performClick();
        // Saving finishes the screen.
        assertTrue(activity.isFinishing());
        TextEntity text = (TextEntity) setEntities(setId).get(0);
        assertEquals("road closed", text.getBody());
        // Latitude must match the last fix within 1e-6.
        assertEquals(59.9133, text.getLocation().getLatitude(), 1e-6);
    }

    @Test
    public void emptyMessageIsRefusedAndANewOneIsSavedToTheCollection() {
        server.logIn();
        // -1 clears the current collection. The id read after building EditCollectionActivity is
        // therefore the one that activity sets.
        UserPreferences.sharedPrefs().setCurrentObservationSetId(-1);
        EditCollectionActivity collection = Robolectric.buildActivity(EditCollectionActivity.class).setup().get();
        long setId = UserPreferences.sharedPrefs().getCurrentObservationSetId();
        collection.findViewById(R.id.newObs_addObservationButton).performClick();
        // Idling brings up the add-item dialog, found below by its tag "sending".
        shadowOf(Looper.getMainLooper()).idle();
        ((DialogFragment) collection.getFragmentManager().findFragmentByTag("sending")).getView()
                .findViewById(R.id.newObsItemDialog_btnAddText).performClick();
        // The add-text button's intent is passed on so the message screen gets the collection's
        // extras.
        Intent started = shadowOf(collection).getNextStartedActivity();

        CreateTextMessageActivity activity = Robolectric.buildActivity(CreateTextMessageActivity.class, started).setup().get();
        Button send = activity.findViewById(R.id.createText_btnSaveMessage);
        EditText message = activity.findViewById(R.id.createText_editMessage);
        // The collection sends its items together, so the screen only saves.
        assertEquals(activity.getString(R.string.save), send.getText().toString());
        assertFalse(send.isEnabled());
        message.setText("x");
        // Typing and then clearing must disable the button again, not just leave it disabled at
        // start.
        message.setText("");
        assertFalse(send.isEnabled());

        message.setText("bridge out");
        send.performClick();
        TextEntity text = (TextEntity) setEntities(setId).get(0);
        assertEquals("bridge out", text.getBody());
        assertEquals(ServerRule.USER, text.username);
        // A text saved inside a collection carries the logged-in user's name and is not ready for
        // upload.
        assertFalse(text.readyForUpload());
    }
}
