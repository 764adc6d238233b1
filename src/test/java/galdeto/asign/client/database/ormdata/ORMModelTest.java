/*
 * Exercises ORMModel, which keeps its session in a static field over one SQLite file. Each test
 * first closes and clears that session so that init opens the database anew. One test writes a
 * version 3 database by hand and checks that init upgrades it without losing rows, leaves the new
 * columns null and sets a preference flag. The others check the unseen-notification query and how
 * LoginEntry.saveNoDuplicates replaces or keeps login rows.
 */
package galdeto.asign.client.database.ormdata;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ORMModelTest {

    private Context context;

    @Before
    public void freshSession() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // ORMModel keeps its session in a static field, which outlives one test's database.
        if (ORMModel.Session() != null) {
            // Closes the previous database handle before the session is dropped.
            ORMModel.Session().getDatabase().close();
        }
        // Reflection is needed because daoSession is private; setting it with a null receiver
        // clears the static field, so the next init builds a new session.
        Field session = ORMModel.class.getDeclaredField("daoSession");
        session.setAccessible(true);
        session.set(null, null);
    }

    @Test
    public void upgradeKeepsRowsAndRunsTheScript() {
        // A version 3 database whose tables lack columns the current DAOs have.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("ASIGN_ORM_DB"), null);
        old.execSQL("CREATE TABLE LOGIN_ENTRY (_id INTEGER PRIMARY KEY AUTOINCREMENT, USER_NAME TEXT, SERVER_HOST TEXT, PORT INTEGER, IS_SSLENABLED INTEGER)");
        old.execSQL("INSERT INTO LOGIN_ENTRY (USER_NAME, SERVER_HOST, PORT, IS_SSLENABLED) VALUES ('anna', '127.0.0.1', 55002, 1)");
        // PUSH_NOTIFICATION_TYPE is NOT NULL, so the insert below has to supply it.
        old.execSQL("CREATE TABLE NOTIFICATION (_id INTEGER PRIMARY KEY AUTOINCREMENT, TITLE TEXT, BODY TEXT, ORIGINAL_JSON TEXT, DATE_RECEIVED INTEGER, DATE_SEEN INTEGER, PUSH_NOTIFICATION_TYPE INTEGER NOT NULL)");
        old.execSQL("INSERT INTO NOTIFICATION (TITLE, DATE_RECEIVED, PUSH_NOTIFICATION_TYPE) VALUES ('Join', 1000, 5)");
        // These two tables stay empty; only their presence in the old schema matters.
        old.execSQL("CREATE TABLE EMSYNC_JOB (_id INTEGER PRIMARY KEY AUTOINCREMENT, ENTITY_ID INTEGER, SYNC_DATA_TYPE INTEGER, NOTIFY_USER INTEGER)");
        old.execSQL("CREATE TABLE FORM_MODEL (_id INTEGER PRIMARY KEY AUTOINCREMENT, FORM_ID TEXT, NAME TEXT, FORM_DESCRIPTION TEXT, METADATA TEXT, ANSWER_DATA TEXT)");
        // user_version 3 is what an open helper compares with its own version to decide whether to
        // run an upgrade.
        old.setVersion(3);
        // Closed before init so the file is not held open twice.
        old.close();

        ORMModel.init(context);

        List<LoginEntry> logins = ORMModel.Session().getLoginEntryDao().loadAll();
        assertEquals(1, logins.size());
        assertEquals("anna", logins.get(0).getUserName());
        // The old INTEGER port comes back as an Integer, and IS_SSLENABLED 1 reads as true.
        assertEquals(Integer.valueOf(55002), logins.get(0).getPort());
        assertTrue(logins.get(0).getIsSSLEnabled());
        // The last-login column was not in the old table, so the kept row has no value there.
        assertNull(logins.get(0).getLastLogin());

        List<Notification> notes = ORMModel.Session().getNotificationDao().loadAll();
        assertEquals(1, notes.size());
        assertEquals("Join", notes.get(0).getTitle());
        assertEquals(5, notes.get(0).getPushNotificationType());
        assertNull(notes.get(0).getUserName());

        // A default of false means the check fails if the upgrade never wrote this key.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("__EMSyncJob.DBUpdateCompleted__1", false));
    }

    @Test
    public void unseenNotificationsAreThoseNotYetSeen() {
        ORMModel.init(context);
        Notification seen = new Notification("Seen", "b", "{}", new Date(1000), -1, "anna");
        seen.setDateSeen(new Date(2000));
        assertTrue(seen.save());
        assertTrue(new Notification("New", "b", "{}", new Date(3000), 5, "anna").save());

        // Only the note without a seen date is returned, with its received date intact.
        List<Notification> unseen = Notification.getUnseenNotifications();
        assertEquals(1, unseen.size());
        assertEquals("New", unseen.get(0).getTitle());
        assertEquals(new Date(3000), unseen.get(0).getDateReceived());
        // NotificationDialog adds pushed notes to the front of this list.
        unseen.add(0, seen);
    }

    @Test
    public void aNewLoginReplacesTheSameLogin() {
        ORMModel.init(context);
        // All three saves share user, host and port, but the SSL flag goes true, false, true. The
        // second differs from the first and adds a row; the third matches the first in every field
        // and replaces it. Sorted by last login, newest first, this gives 3000 with SSL on, then
        // 2000 with it off.
        new LoginEntry("anna", "127.0.0.1", 55002, true, new Date(1000)).saveNoDuplicates();
        new LoginEntry("anna", "127.0.0.1", 55002, false, new Date(2000)).saveNoDuplicates();
        new LoginEntry("anna", "127.0.0.1", 55002, true, new Date(3000)).saveNoDuplicates();

        List<LoginEntry> logins = ORMModel.Session().getLoginEntryDao().queryBuilder()
                .orderDesc(LoginEntryDao.Properties.LastLogin).list();
        assertEquals(2, logins.size());
        assertEquals(new Date(3000), logins.get(0).getLastLogin());
        assertTrue(logins.get(0).getIsSSLEnabled());
        assertFalse(logins.get(1).getIsSSLEnabled());
    }

    @Test
    public void aStoredLoginSavedAgainIsKept() {
        ORMModel.init(context);
        LoginEntry login = new LoginEntry("anna", "127.0.0.1", 55002, true, new Date(1000));
        // Saving the same object again after changing its date must update its row rather than add
        // one.
        login.saveNoDuplicates();
        login.setLastLogin(new Date(2000));
        login.saveNoDuplicates();

        List<LoginEntry> logins = ORMModel.Session().getLoginEntryDao().loadAll();
        assertEquals(1, logins.size());
        assertEquals(new Date(2000), logins.get(0).getLastLogin());
    }
}
