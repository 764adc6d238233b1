/*
 * Stores MissionStream records in a SQLite "mission_stream" table through one shared instance from
 * getInstance. store upserts by local ID and writes the resulting ID, or -1 on failure, back onto
 * the object. Lookups and the single-field updates match rows by server ID, while remove matches
 * by local ID. Booleans are stored as integers 1 or 0, and each access locks on the shared factory
 * object.
 */
package galdeto.asign.client.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import galdeto.asign.client.mission.MissionStream;

public class MissionStreamDatabase extends BaseDatabase {
    private static final String TAG = "MissionStreamDB";

    /**
     * Created lazily by the first getInstance call that has a non-null Context; getInstance
     * returns null until then if called with null.
     */
    private static MissionStreamDatabase mInstance = null;

    private MissionStreamDatabase(Context mContext) {
        mFactory = DatabaseFactory.getInstance(mContext);
        this.mContext = mContext;
    }
    public static MissionStreamDatabase getInstance(Context context){
        if (mInstance == null && context != null){
            mInstance = new MissionStreamDatabase(context);
        }
        return mInstance;
    }

    /**
     * Gives the base class the name of this table's user-name column.
     */
    @Override
    protected String usernameColumnName(){
        return Columns.USER_NAME;
    }

    /**
     * Same upsert rules as for messages: an update that matches no row sets the ID to -1, and an
     * insert takes SQLite's row ID, or -1 on error.
     */
    public long store(MissionStream stream){
        synchronized (mFactory) {

            SQLiteDatabase database = mFactory.getWritableDatabase();
            ContentValues values = toContentValues(stream);

            if (stream.hasID()) {
                //update
                int result = database.update("mission_stream", values, Columns.ID + "=" + stream.getID(), null);
                if (result == 0) {
                    Log.d(TAG, "ERROR: Tried to update a message (as it had an ID) but that ID not found in the database.");
                    stream.setID(-1);
                }
            } else {
                //insert
                stream.setID(database.insert("mission_stream", null, values));
            }

            return stream.getID();
        }
    }

    /**
     * Deletes by the local _id, not by server ID.
     */
    public void remove(MissionStream mission){
        synchronized (mFactory) {
            SQLiteDatabase database = mFactory.getWritableDatabase();
            String deletionString = Columns.ID + "=" + String.valueOf(mission.getID());
            database.delete("mission_stream", deletionString, null);
        }
    }

    /**
     * Returns the first row with this server ID, or null if none. No sort order is given, so with
     * duplicate server IDs which one comes back is not fixed.
     */
    public MissionStream findByServerID(long serverID){
        synchronized (mFactory) {
            MissionStream mission = null;

            SQLiteDatabase database = mFactory.getReadableDatabase();
            Cursor cursor = database.query(
                    "mission_stream",
                    null,
                    Columns.SERVER_ID + "=" + String.valueOf(serverID),
                    null, null, null, null);

            if (cursor.moveToFirst()){
                mission = extractMissionStream(cursor);
            }
            cursor.close();
            return mission;
        }
    }

    /**
     * Changes only the first-seen date on rows with this server ID and returns how many rows
     * changed.
     */
    public int updateFirstSeenDate(long serverID, long firstSeenDate){
        synchronized (mFactory) {
            SQLiteDatabase database = mFactory.getReadableDatabase();
            ContentValues values = new ContentValues();
            values.put(Columns.FIRST_SEEN_DATE, firstSeenDate);
            String whereStr = Columns.SERVER_ID + "=" + String.valueOf(serverID);
            int updateCount = database.update("mission_stream", values, whereStr, null);
            return updateCount; //should be 1, or 0 if not found
        }
    }

    /**
     * Writes 1 for true and 0 for false, the encoding extractMissionStream reads back.
     */
    public int setWasUpdatedStatus(long serverID, boolean wasUpdated){
        synchronized (mFactory) {
            SQLiteDatabase database = mFactory.getReadableDatabase();
            ContentValues values = new ContentValues();
            int intValue = (wasUpdated) ? 1 : 0;
            values.put(Columns.WAS_UPDATED, intValue);
            String whereStr = Columns.SERVER_ID + "=" + String.valueOf(serverID);
            int updateCount = database.update("mission_stream", values, whereStr, null);
            return updateCount; //should be "1", or 0 if not found
        }
    }

    private MissionStream extractMissionStream(Cursor cursor){
        MissionStream stream = new MissionStream();
        stream.setID(cursor.getLong(cursor.getColumnIndex(Columns.ID)));
        stream.serverID = cursor.getLong(cursor.getColumnIndex(Columns.SERVER_ID));
        stream.userName = cursor.getString(cursor.getColumnIndex(Columns.USER_NAME));
        stream.createdDate = cursor.getLong(cursor.getColumnIndex(Columns.CREATED_DATE));
        stream.downloadedDate = cursor.getLong(cursor.getColumnIndex(Columns.DOWNLOADED_DATE));
        stream.thumbnailUrl = cursor.getString(cursor.getColumnIndex(Columns.THUMBNAIL_URL));
        stream.previewUrl = cursor.getString(cursor.getColumnIndex(Columns.PREVIEW_URL));
        stream.firstSeenDate = cursor.getLong(cursor.getColumnIndex(Columns.FIRST_SEEN_DATE));

        long updatedIntValue = cursor.getLong(cursor.getColumnIndex(Columns.WAS_UPDATED));
        // Only a stored value of exactly 1 reads as true; any other value reads as false.
        stream.wasUpdated = (updatedIntValue == 1);

        return stream;
    }

    /**
     * Omits _id so inserts get a new row ID and updates keep the existing one.
     */
    private ContentValues toContentValues(MissionStream stream){
        ContentValues values = new ContentValues();
        values.put(Columns.SERVER_ID, stream.serverID);
        values.put(Columns.USER_NAME, stream.userName);
        values.put(Columns.CREATED_DATE, stream.createdDate);
        values.put(Columns.DOWNLOADED_DATE, stream.downloadedDate);
        values.put(Columns.THUMBNAIL_URL, stream.thumbnailUrl);
        values.put(Columns.PREVIEW_URL, stream.previewUrl);
        values.put(Columns.FIRST_SEEN_DATE, stream.firstSeenDate);
        int intValue = (stream.wasUpdated) ? 1 : 0;
        values.put(Columns.WAS_UPDATED, intValue);
        return values;
    }

    public static class Columns {
        public static final String ID = "_id";
        public static final String SERVER_ID = "serverid";
        public static final String USER_NAME = "username";
        public static final String CREATED_DATE = "createddate";
        public static final String DOWNLOADED_DATE = "downloadeddate";
        public static final String THUMBNAIL_URL = "thumbnailurl";
        public static final String PREVIEW_URL = "previewurl";
        public static final String FIRST_SEEN_DATE = "firstseendate";
        public static final String WAS_UPDATED = "wasupdated";
    }

    /**
     * IF NOT EXISTS makes this a no-op when the table already exists, so it can be run again
     * safely.
     */
    protected static final String CREATE_IN_UPDATE_SQL =  "CREATE TABLE IF NOT EXISTS mission_stream("
            + Columns.ID + " INTEGER PRIMARY KEY" + ","
            + Columns.SERVER_ID + " INTEGER NOT NULL DEFAULT 0" + ","
            + Columns.USER_NAME + " TEXT" + ","
            + Columns.CREATED_DATE + " INTEGER NOT NULL DEFAULT 0" + ","
            + Columns.DOWNLOADED_DATE + " INTEGER NOT NULL DEFAULT 0" + ","
            + Columns.THUMBNAIL_URL + " TEXT" + ","
            + Columns.PREVIEW_URL + " TEXT" + ","
            + Columns.FIRST_SEEN_DATE + " INTEGER NOT NULL DEFAULT 0" + ","
            + Columns.WAS_UPDATED + " INTEGER NOT NULL DEFAULT 0"
            + ");";

    /**
     * Same columns as CREATE_IN_UPDATE_SQL but without IF NOT EXISTS, so SQLite raises an error if
     * the table already exists.
     */
    protected static final String CREATE_SQL =  "CREATE TABLE mission_stream("
            + Columns.ID + " INTEGER PRIMARY KEY" + ","
            + Columns.SERVER_ID + " INTEGER NOT NULL DEFAULT 0" + ","
            + Columns.USER_NAME + " TEXT" + ","
            + Columns.CREATED_DATE + " INTEGER NOT NULL DEFAULT 0" + ","
            + Columns.DOWNLOADED_DATE + " INTEGER NOT NULL DEFAULT 0" + ","
            + Columns.THUMBNAIL_URL + " TEXT" + ","
            + Columns.PREVIEW_URL + " TEXT" + ","
            + Columns.FIRST_SEEN_DATE + " INTEGER NOT NULL DEFAULT 0" + ","
            + Columns.WAS_UPDATED + " INTEGER NOT NULL DEFAULT 0"

            + ");";

}
