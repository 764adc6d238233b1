/*
 * Creates observation sets through the singleton database and reads them back by id. A set created
 * with true as the second argument must be ready to upload, must stay ready after an edit is
 * stored, and a set created with false must not be ready.
 */
package galdeto.asign.client.database;

import android.content.Context;

import galdeto.asign.client.entity.ObservationSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ObservationSetDatabaseTest {

    @Test
    public void aSetCreatedWithAutomaticUploadIsStoredReadyAndStaysReadyWhenStoredAgain() {
        Context context = RuntimeEnvironment.getApplication();
        ObservationSetDatabase sets = ObservationSetDatabase.getInstance(context);
        ObservationSet ready = sets.findById(sets.createNewObservationSet("Trip", true, false), BaseDatabase.FilterCriteria.None);
        assertTrue(ready.isReadyToUpload());
        ready.setDescription("Trip, renamed");
        // Storing the edited set must not reset the ready flag, which the next read checks.
        sets.store(ready);
        assertTrue(sets.findById(ready.getId(), BaseDatabase.FilterCriteria.None).isReadyToUpload());
        assertFalse(sets.findById(sets.createNewObservationSet("Later", false, false), BaseDatabase.FilterCriteria.None).isReadyToUpload());
    }
}
