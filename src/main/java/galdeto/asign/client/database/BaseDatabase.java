/*
 * Shared base for the app's SQLite table classes. It holds the schema constants that
 * DatabaseFactory uses to create and migrate tables. It builds WHERE fragments that limit rows to
 * the user and server stored in UserPreferences, and it keeps a registry of per-ID locks.
 * Subclasses opt into filtering by overriding usernameColumnName() and serverURIColumnName(),
 * which appendFilterToWhereClause reads on each call. Callers bracket work on one ID with
 * lockForID and unlockForID on the same thread, and garbageCollectLocks later drops locks that
 * have sat idle.
 */
package galdeto.asign.client.database;

import android.content.Context;
import android.util.Log;
import android.util.LongSparseArray;

import galdeto.asign.client.UserPreferences;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class BaseDatabase {

    /**
     * Username adds only the user condition, ServerAndUsername adds the user condition and then
     * the server condition, and None leaves the clause as given.
     */
    public enum FilterCriteria {None, Username, ServerAndUsername};

    protected static final String DATABASE_NAME = "ansurtech.db";
    /**
     * DatabaseFactory passes this to SQLiteOpenHelper, so raising it makes onUpgrade run; the
     * previous value must then have a case in its switch or the upgrade throws.
     */
    protected static final int VERSION = 14;

    protected static final String COMMA_SEP = ",";
    protected static final String TEXT_TYPE = " TEXT";
    protected static final String TEXT_TYPE_NOT_NULL = " TEXT NOT NULL DEFAULT \"\"";
    protected static final String INTEGER_TYPE = " INTEGER";
    protected static final String INTEGER_TYPE_NOT_NULL = " INTEGER NOT NULL";
    protected static final String REAL_TYPE = " REAL";

    protected Context mContext;
    protected DatabaseFactory mFactory;

    protected static final String TABLE_OBSERVATIONS = "observations";
    protected static final String TABLE_OBSERVATION_SETS = "observation_sets";
    protected static final String TABLE_OBSERVATION_SETS_OBSERVATIONS = "observation_sets_observations";
    protected static final String TABLE_TRACKS = "tracks";
    protected static final String TABLE_TRACK_POINTS = "trackpoints";
    protected static final String TABLE_MESSAGES = "messages";
    protected static final String TABLE_ROIS = "rois";
    protected static final String TABLE_MISSION_STREAM = "mission_stream";

    /**
     * Builds an equality test against a quoted literal. For example, column title and input it's
     * give title = 'it''s'.
     */
    protected String safeSQLStringCondition(String column, String user_input)
    {
        //Any single quotes in the input must be sanitized to double quotes for sqlite
        String safe_string = user_input.replace("'", "''");
        return column + " = '" + safe_string + "'";
    }

    /**
     * By default this is null, override if you '_want_ filters!
     */
    protected String serverURIColumnName() { return null; }

    /**
     * By default this is null, override if you '_want_ filters!
     */
    protected String usernameColumnName() { return null; }


    /**
     * Returns the given WHERE text with filter conditions ANDed on, or null when the result is
     * empty. For example, input type = 1 with Username, column username and stored name u1 gives
     * type = 1 AND (username = "u1" OR username = ""). If a column hook returns null, that
     * condition is skipped and an error is logged.
     */
    protected String appendFilterToWhereClause(String weGotFromTheUserAlready, FilterCriteria filterType)
    {
        String filtered = weGotFromTheUserAlready;
        if (filtered == null)
        {
            filtered = "";
        }

        if (filterType != FilterCriteria.None)
        {
            if (filterType == FilterCriteria.Username || filterType == FilterCriteria.ServerAndUsername)
            {
                String username = UserPreferences.sharedPrefs().userName();
                if (username == null) { username = ""; }
                //Double quotes in the value must be escaped for sqlite
                username = username.replace("\"", "\"\"");

                if (usernameColumnName() != null)
                {
                    //Not the nicest of queries, but: select only results where the username matches the current username, OR blank
                    //This can cause weird duplication side effects if you login as different users and make different observation sets,
                    //but it'll do for now.

                    if (filtered.length() > 0) filtered += " AND ";
                    // Rows with a blank username also match, so rows saved with no user recorded
                    // show for whoever is logged in.
                    filtered += String.format(Locale.ENGLISH, "(" + usernameColumnName() + " = \"%s\" OR " + usernameColumnName() + " = \"\")", username);
                }
                else
                {
                    Log.e("Database", "Can't user Username filter type on " + this.toString() + ", it doesn't provide usernameColumnName()");
                }
            }

            if (filterType == FilterCriteria.ServerAndUsername)
            {
                String serverURI = UserPreferences.sharedPrefs().hostName();
                //Double quotes in the value must be escaped for sqlite
                if (serverURI != null) { serverURI = serverURI.replace("\"", "\"\""); }

                if (serverURIColumnName() != null)
                {
                    if (filtered.length() > 0) filtered += " AND ";
                    // The doubled %% becomes a literal %. For host h the condition is (col = "h"
                    // OR col LIKE "h:%" OR col = ""), which matches the bare host, the host
                    // followed by a colon suffix such as a port, or a blank value.
                    filtered += String.format(Locale.ENGLISH, "(" + serverURIColumnName() + " = \"%s\" OR " + serverURIColumnName() + " LIKE \"%s:%%\" OR " + serverURIColumnName() + " = \"\")", serverURI, serverURI);
                }
                else
                {
                    Log.e("Database", "Can't user Username filter type on " + this.toString() + ", it doesn't provide serverURIColumnName()");
                }
            }
        }

        if (filtered.length() == 0)
        {
            filtered = null;
        }
        return filtered;
    }

    //Lock system prevents multiple simultaneous calls to the same ID from occurring
    private final LongSparseArray<ReentrantLock> mLocks;
    /**
     * Holds the time each ID was last requested through lockForID, which garbageCollectLocks uses
     * to judge idleness.
     */
    private final LongSparseArray<Date> mLockIssueDates;
    private final int kBaseLockCapacity = 32;
    /**
     * In milliseconds, this is both the wait limit in lockForID and the idle age after which
     * garbageCollectLocks removes an unheld lock.
     */
    private final int kLockMaxTimeout = 5000;

    public BaseDatabase()
    {
        mLocks = new LongSparseArray<ReentrantLock>(kBaseLockCapacity);
        mLockIssueDates = new LongSparseArray<Date>(kBaseLockCapacity);
    }

    /**
     * Creates the ID's lock on first use inside the map monitor, so two threads cannot make
     * separate locks for one ID. It then waits outside the monitor, so other IDs and unlockForID
     * are not blocked in the meantime. After a kLockMaxTimeout wait or an interruption, it returns
     * without holding the lock and tells the caller nothing.
     */
    public void lockForID(long id)
    {
        ReentrantLock the_lock;
        synchronized(mLocks)
        {
            the_lock = mLocks.get(id);
            if (the_lock == null)
            {
                the_lock = new ReentrantLock();
                mLocks.append(id, the_lock);
            }
            // This is refreshed on every request, even for an existing lock, which delays its
            // collection.
            mLockIssueDates.append(id, new Date());
        }

        try {
            Log.v(this.getClass().getName(), "->->->-> Locking ID " + id);
            //Try to lock, don't lock indefinitely. If we can't get the lock in kLockMaxTimeout, assume we're locked out
            boolean gotlock = the_lock.tryLock(kLockMaxTimeout, TimeUnit.MILLISECONDS);

            if (!gotlock)
            {
                Log.e(this.getClass().getName(), "Lock timeout for ID " + id + ", this should never happen as you've locked for " + kLockMaxTimeout + " milliseconds!");
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when the calling thread held the lock and released one hold. An unknown
     * ID, or a lock the calling thread does not hold, logs a warning and returns false, because
     * getHoldCount counts only the current thread's holds.
     */
    public boolean unlockForID(long id)
    {
        synchronized(mLocks)
        {
            ReentrantLock the_lock = mLocks.get(id);
            if (the_lock == null)
            {
                Log.w(this.getClass().getName(), "Tried to unlock for ID " + id + ", that ID has never been locked before!");
            }
            else
            {
                if (the_lock.getHoldCount() == 0)
                {
                    Log.w(this.getClass().getName(), "Tried to unlock for ID " + id + ", that ID is not currently locked!");
                }
                else
                {
                    try
                    {
                        Log.v(this.getClass().getName(), "<-<-<-<- Unlocking ID " + id);
                        the_lock.unlock();
                        return true;
                    }
                    catch (IllegalMonitorStateException e)
                    {
                        Log.e(this.getClass().getName(), "You tried to unlock for ID" + id + " on a different thread from where you locked it!");
                    }
                }
            }
        }

        return false;
    }

    /**
     * Removes locks that nobody holds or waits on and whose last request is older than
     * kLockMaxTimeout. Keys are collected first because removing entries while indexing by
     * position would shift the later ones.
     */
    public void garbageCollectLocks()
    {
        synchronized(mLocks)
        {
            ArrayList<Long> keysToRemove = new ArrayList<Long>(mLocks.size());
            Date now = new Date();
            for (int ii = 0; ii < mLocks.size(); ii++)
            {
                ReentrantLock the_lock = mLocks.valueAt(ii);
                if (!the_lock.isLocked() && !the_lock.hasQueuedThreads())
                {
                    Date datelocked = mLockIssueDates.get(mLocks.keyAt(ii));
                    if (now.getTime() - datelocked.getTime() > kLockMaxTimeout) {
                        //If we haven't been locked for a very long time, and we've had no use since then, clear out the lock
                        keysToRemove.add(mLocks.keyAt(ii));
                    }
                }
            }

            Log.d(this.getClass().getName(), "garbageCollectLocks - found " + keysToRemove.size() + " locks that can be cleared.");

            for (Long key : keysToRemove)
            {
                mLocks.remove(key);
            }
        }
    }
}
