/*
 * Keeps captured observations (photo, audio, video and text entities) in the SQLite table
 * "observations" and hands them back as Entity objects. A single shared instance gets its
 * connection from DatabaseFactory, and every database access here is wrapped in a lock on that
 * factory, so the methods of this class never touch the table concurrently. store turns an entity
 * into ContentValues through toContentValues, and every reader builds entities back from cursor
 * rows through extractEntity, so those two methods must stay in step with CREATE_SQL. Most queries
 * join a base condition, the caller's FilterCriteria through appendFilterToWhereClause and, unless
 * deleted rows are asked for, a "Deleted <= 0" condition. A fresh insert sends a local broadcast
 * so other parts of the app can react.
 */
package galdeto.asign.client.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import galdeto.asign.client.entity.Entity;
import galdeto.asign.client.entity.Property;
import galdeto.asign.client.entity.variants.AudioEntity;
import galdeto.asign.client.entity.variants.PhotoEntity;
import galdeto.asign.client.entity.variants.TextEntity;
import galdeto.asign.client.entity.variants.VideoEntity;

import java.util.ArrayList;
import java.util.List;

public class ObservationDatabase extends BaseDatabase {
    private static final String TAG = "ObservationDB";

    /**
     * Created lazily by the first getInstance call with a non-null context and then kept in this
     * static field, so that first context is the one used for every later broadcast.
     */
    private static ObservationDatabase mInstance;
    /**
     * Intent action broadcast through LocalBroadcastManager after store inserts a new row;
     * receivers register for this exact string.
     */
    public static final String kObservationDatabaseHasNewEntry = "kObservationDatabaseHasNewEntry";
    /**
     * Private so instances only come from getInstance; the stored context is needed later by store
     * to reach LocalBroadcastManager.
     */
    private ObservationDatabase(Context context) {
        mFactory = DatabaseFactory.getInstance(context);
        mContext = context;
    }
    public static ObservationDatabase getInstance(Context context) {
        // A context passed after the instance exists is ignored, and a null context before that
        // leaves the result null, so callers must handle a null return on first use.
        if (mInstance == null && context != null) {
            mInstance = new ObservationDatabase(context);
        }
        return mInstance;
    }

    // Try using this only when we know for sure that the ObservationDatabase was primed initially with an application context at application initialisation.
    public static ObservationDatabase getInstance() {
        // Only logs the problem; it still returns the field, which may be null, so the caller gets
        // no exception here.
        if (mInstance == null || mInstance.mContext == null) {
            Log.e(TAG, "can't use getInstance() yet as we haven't primed the Observation Database with a context. use getInstance(Context) first!");
        }
        return mInstance;
    }

    /**
     * Column names for the observations table, shared by CREATE_SQL, toContentValues,
     * extractEntity and the raw WHERE strings.
     */
    public static class Columns {
        public final static String ID           = "_id";
        public final static String HASH         = "hash";
        public final static String TYPE         = "type";
        public final static String CREATED      = "created";
        public final static String FILE_NAME    = "filename";
        public final static String FILE_SIZE    = "filesize";
        public final static String READY_TO_UPLOAD = "readyToUpload";
        public final static String UPLOADED     = "uploaded";
        public final static String ADDED_TO_ASIGN_DATE = "addedToAsignDate";
        public final static String SENT_TO_SERVER_DATE = "sentToServerDate";
        public final static String GEO_LOCATION_DATE = "geoLocationDate";
        public final static String LATITUDE     = "latitude";
        public final static String LONGITUDE    = "longitude";
        public final static String ACCURACY     = "accuracy";
        public final static String ALTITUDE     = "altitude";
        public final static String PROVIDER     = "locationProvider";
        public final static String PROPERTIES   = "properties";
        public final static String SIGNATURE    = "signature";
        public final static String USERNAME     = "username";
        public final static String SERVERURI    = "serverURI";
        public final static String DELETED      = "deleted";
        public final static String SERVER_UID   = "serverOriginalUID";
        public final static String IS_UPLOADING_NOW   = "is_uploading_now";

        /**
         * These positions match the order of the first seven columns in CREATE_SQL, so they only
         * hold for cursors that select every column in table order, as a query with a null
         * projection does.
         */
        public final static int INDEX_ID         = 0;
        public final static int INDEX_HASH       = 1;
        public final static int INDEX_TYPE       = 2;
        public final static int INDEX_CREATED    = 3;
        public final static int INDEX_FILE_NAME  = 4;
        public final static int INDEX_FILE_SIZE  = 5;
        public final static int INDEX_PROPERTIES = 6;
    }

    /**
     * Columns after properties carry defaults so an insert that leaves them out still satisfies
     * NOT NULL; the server UID column defaults to -1, the same value findIDByServerOriginalUID
     * returns when nothing matches.
     */
    protected static final String CREATE_SQL = "create table observations("
            + Columns.ID          + " integer primary key autoincrement,"
            + Columns.HASH        + " text not null,"
            + Columns.TYPE        + " integer not null,"
            + Columns.CREATED     + " integer not null,"
            + Columns.FILE_NAME   + " text not null,"
            + Columns.FILE_SIZE   + " integer not null,"
            + Columns.PROPERTIES  + " text,"
            + Columns.READY_TO_UPLOAD + " INTEGER NOT NULL DEFAULT 0,"
            + Columns.UPLOADED    + " INTEGER NOT NULL DEFAULT 0,"
            + Columns.ADDED_TO_ASIGN_DATE + " INTEGER NOT NULL DEFAULT 0,"
            + Columns.SENT_TO_SERVER_DATE + " INTEGER NOT NULL DEFAULT 0,"
            + Columns.GEO_LOCATION_DATE   + " INTEGER NOT NULL DEFAULT 0,"
            + Columns.LATITUDE    + " REAL,"
            + Columns.LONGITUDE   + " REAL,"
            + Columns.ACCURACY    + " REAL,"
            + Columns.ALTITUDE    + " REAL,"
            + Columns.PROVIDER    + " TEXT,"
            + Columns.SIGNATURE   + " TEXT NOT NULL DEFAULT '',"
            + Columns.USERNAME    + " TEXT NOT NULL DEFAULT '',"
            + Columns.SERVERURI   + " TEXT NOT NULL DEFAULT '',"
            + Columns.DELETED     + " INTEGER NOT NULL DEFAULT 0 ,"              // Bool value where value 0 == false
            + Columns.SERVER_UID  + " INTEGER NOT NULL DEFAULT -1 ,"
            + Columns.IS_UPLOADING_NOW + " INTEGER NOT NULL DEFAULT 0 "
            + ");";


    // data i/o operations // ----------------------------------------------------------------------------------------------
    public long store(Entity entity) {
        // Set inside the locked block but read after it, so the broadcast below is sent without
        // holding the factory lock.
        boolean isNewObservation = false;
        // The factory object is the shared lock; holding it keeps conversion and the write from
        // interleaving with any other method of this class.
        synchronized (mFactory) {
            ContentValues values = toContentValues(entity);
            SQLiteDatabase database = mFactory.getWritableDatabase();
            if (entity.hasId()) {
                // An update sends no broadcast, and if no row has this id nothing changes and no
                // row is created.
                database.update("observations", values, Columns.ID + "=" + String.valueOf(entity.getId()), null);
            } else {
                // SQLiteDatabase.insert returns the new row id, or -1 on error, and that value is
                // written back onto the entity so a later store call takes the update path.
                entity.setId(database.insert("observations", null, values));
                isNewObservation = true; // if entity did NOT have an Id then it's a new Observation,
                // we use this flag to tell the rest of the application that an Observation just got added
                // once the lock on the database has been released
            }
        }
        // Sending after the lock is released means receivers that query this database straight
        // away do not wait on the lock.
        if (isNewObservation) {
            // notify application that database has a new entity
            Intent intent = new Intent(kObservationDatabaseHasNewEntry);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }
        // For an update this is the id the entity already had; for an insert it is the id assigned
        // just above.
        return entity.getId();
    }

    public void remove(Entity data) {
        synchronized (mFactory) {
            // Deletes the row outright by id, unlike the deleted flag used elsewhere, and sends no
            // broadcast.
            mFactory.getWritableDatabase().delete("observations", Columns.ID + "=" + String.valueOf(data.getId()), null);
        }
    }

    /**
     * Wipes the observations table together with the observation set tables that link to observations.
     */
    public void clearAllEntityTables() {
        synchronized (mFactory) {
            SQLiteDatabase database = mFactory.getWritableDatabase();
            // All three deletes run under one lock so no method of this class sees the
            // observations table emptied while the set tables still hold rows.
            database.delete("observations", null, null);

            database.delete("observation_sets", null, null); 
            database.delete("observation_sets_observations", null, null);
        }
    }

    public Entity findById(long id, FilterCriteria filter) {
        synchronized (mFactory) {
            Entity entity = null;
            SQLiteDatabase database = mFactory.getReadableDatabase();
            // The id is the primary key, so at most one row matches and the CREATED ordering does
            // not change the result.
            Cursor cursor = database.query("observations", null, appendFilterToWhereClause(Columns.ID + "=" + String.valueOf(id), filter), null, null, null, Columns.CREATED + " DESC");
            if (cursor.moveToFirst()) {
                entity = extractEntity(cursor);
            }
            cursor.close();
            return entity;
        }
    }

    public Entity findByHash(String hash, FilterCriteria filter) {
        synchronized (mFactory) {
            Entity entity = null;
            SQLiteDatabase database = mFactory.getReadableDatabase();
            // The hash is bound as a "?" argument rather than joined into the SQL text; if several
            // rows share a hash the first one the cursor returns is used.
            Cursor cursor = database.query("observations", null, appendFilterToWhereClause(Columns.HASH + "=?", filter), new String[]{hash}, null, null, null);
            if (cursor.moveToFirst()) {
                entity = extractEntity(cursor);
            }
            cursor.close();
            return entity;
        }
    }

    /**
     * Same lookup as findByHash but on the signature column; deleted rows are not excluded here.
     */
    public Entity findBySignature(String signature, FilterCriteria filter) {
        synchronized (mFactory) {
            Entity entity = null;
            SQLiteDatabase database = mFactory.getReadableDatabase();
            Cursor cursor = database.query("observations", null, appendFilterToWhereClause(Columns.SIGNATURE + "=?", filter), new String[]{signature}, null, null, null);
            if (cursor.moveToFirst()) {
                entity = extractEntity(cursor);
            }
            cursor.close();
            return entity;
        }
    }

    /**
     * Returns only the local _id of the newest row, by created time, for the given server UID, or
     * -1 when no row matches.
     */
    public long findIDByServerOriginalUID(long serverUID, FilterCriteria filter, boolean exposeDeleted) {
        synchronized (mFactory) {
            long newID = -1;
            SQLiteDatabase database = mFactory.getReadableDatabase();
            String whereClause = Columns.SERVER_UID + "=" + String.valueOf(serverUID);
            whereClause = appendFilterToWhereClause(whereClause, filter);
            if (!exposeDeleted) {
                // SQLite column names ignore case, so "Deleted" refers to the deleted column;
                // values at or below 0 count as not deleted.
                whereClause = whereClause + " AND Deleted <= 0";
            }
            // The projection asks only for _id, so extractEntity cannot be used on this cursor and
            // the id is read directly.
            Cursor cursor = database.query("observations", new String[]{Columns.ID}, whereClause, null, null, null, Columns.CREATED + " DESC");
            if (cursor.moveToFirst()) {

                newID = cursor.getLong(cursor.getColumnIndex(Columns.ID));
            }
            cursor.close();
            return newID;
        }

    }

    /**
     * Same WHERE clause as findIDByServerOriginalUID but returns the full entity, or null when
     * nothing matches.
     */
    public Entity findByServerOriginalUID(long serverUID, FilterCriteria filter, boolean exposeDeleted) {
        synchronized (mFactory) {
            Entity entity = null;
            SQLiteDatabase database = mFactory.getReadableDatabase();
            String whereClause = Columns.SERVER_UID + "=" + String.valueOf(serverUID);
            whereClause = appendFilterToWhereClause(whereClause, filter);
            if (!exposeDeleted) {
                whereClause = whereClause + " AND Deleted <= 0";
            }

            Cursor cursor = database.query("observations", null, whereClause, null, null, null, Columns.CREATED + " DESC");

            if (cursor.moveToFirst()) {
                //do an extract entity here
                entity = extractEntity(cursor);
            }
            cursor.close();
            return entity;
        }

    }

    public List<Entity> findByTypeWhere(Entity.Type type, String whereClause, FilterCriteria filter, boolean exposeDeleted) {
        synchronized (mFactory) {
            List<Entity> entities = new ArrayList<Entity>();
            SQLiteDatabase database = mFactory.getReadableDatabase();
            // The type is stored as its enum ordinal; for example ordinal 1 with caller clause
            // "filesize > 0" gives "type=1 AND filesize > 0", and a null or empty clause gives
            // just "type=1". The caller's text goes into the SQL unescaped.
            whereClause = Columns.TYPE + "=" + String.valueOf(type.ordinal()) + (whereClause != null && whereClause.length() > 0 ? " AND " + whereClause : "");
            whereClause = appendFilterToWhereClause(whereClause, filter);
            if (!exposeDeleted) {
                whereClause = whereClause + " AND Deleted <= 0";
            }
            // Newest additions first, by the added date rather than the created time.
            Cursor cursor = database.query("observations", null, whereClause, null, null, null, Columns.ADDED_TO_ASIGN_DATE + " DESC");
            while (cursor.moveToNext()) {
                // extractEntity returns null for a type it cannot build, and that null is added to
                // the list as is.
                entities.add(extractEntity(cursor));
            }
            cursor.close();
            return entities;
        }
    }

    public List<Entity> findByDateRange(long from, long to, FilterCriteria filter, boolean exposeDeleted) {
        synchronized (mFactory) {
            List<Entity> entities = new ArrayList<Entity>();
            SQLiteDatabase database = mFactory.getReadableDatabase();
            // BETWEEN includes both ends, so from=100 and to=200 matches created values 100
            // through 200; when from is greater than to no row matches.
            String whereClause = Columns.CREATED + " BETWEEN " + String.valueOf(from) + " and " + String.valueOf(to);
            whereClause = appendFilterToWhereClause(whereClause, filter);
            if (!exposeDeleted) {
                whereClause = whereClause + " AND Deleted <= 0";
            }

            Cursor cursor = database.query("observations", null, whereClause, null, null, null, Columns.CREATED + " DESC");
            while (cursor.moveToNext()) {
                entities.add(extractEntity(cursor));
            }
            cursor.close();
            return entities;
        }
    }

    public List<Entity> findAll(FilterCriteria filter, boolean exposeDeleted) {
        synchronized (mFactory) {
            List<Entity> entities = new ArrayList<Entity>();
            SQLiteDatabase database = mFactory.getReadableDatabase();
            // With deleted rows exposed the base clause stays empty, and the filter alone decides
            // the WHERE; no ORDER BY is given, so row order is whatever SQLite returns.
            String whereClause = "";
            if (!exposeDeleted) {
                whereClause = "Deleted <= 0";
            }
            whereClause = appendFilterToWhereClause(whereClause, filter);
            Cursor cursor = database.query("observations", null, whereClause, null, null, null, null);
            while (cursor.moveToNext()) {
                entities.add(extractEntity(cursor));
            }
            cursor.close();
            return entities;
        }
    }
    
    /**
     * Reads every hash matching the filter; deleted rows are included, since no deleted condition
     * is added.
     */
    public List<String> findAllHashValues(FilterCriteria filter) {
	    synchronized (mFactory) {
	        List<String> hashes = new ArrayList<String>();
	        SQLiteDatabase database = mFactory.getReadableDatabase();
	        String whereClause = "";
	        whereClause = appendFilterToWhereClause(whereClause, filter);

	        Cursor cursor = database.query("observations", null, whereClause, null, null, null, null);
	        while (cursor.moveToNext()) {
	            // Index 1 is the hash column only because the null projection returns columns in
	            // CREATE_SQL order, the same position as Columns.INDEX_HASH.
	            hashes.add(cursor.getString(1));
	        }
	        cursor.close();
	        return hashes;
	    }
    }
    
    
    public List<Entity> findAllObservationsToUpload( FilterCriteria filter, boolean exposeDeleted) {
        // The raw queries below build their full SQL before taking the lock, since string building
        // touches no shared state.
        String sql = "SELECT * FROM observations ";

        // Ready means a stored value of exactly 1, and not yet uploaded means an uploaded time of
        // 0 or less; column names match regardless of case.
        String whereClause = "WHERE readytoupload = 1 AND Uploaded <= 0";
        if (!exposeDeleted) {
            whereClause = whereClause + " AND Deleted <= 0";
        }
        
        sql = sql + appendFilterToWhereClause(whereClause, filter);
        
        synchronized (mFactory) {
            List<Entity> entities = new ArrayList<Entity>();
            SQLiteDatabase database = mFactory.getReadableDatabase();

            Cursor cursor = database.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                entities.add(extractEntity(cursor));
            }
            cursor.close();
            return entities;
        }
    }
    
public List<Entity> findAllObservationsToDelete(FilterCriteria filter) {
        
        String sql = "SELECT * FROM observations ";
        // Any non-zero deleted value counts; there is no exposeDeleted flag because this query
        // exists to return deleted rows.
        String whereClause = "WHERE " + Columns.DELETED + " != 0";
        sql = sql + appendFilterToWhereClause(whereClause, filter);
        
        synchronized (mFactory) {
            List<Entity> entities = new ArrayList<Entity>();
            SQLiteDatabase database = mFactory.getReadableDatabase();
            Cursor cursor = database.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                entities.add(extractEntity(cursor));
            }
            cursor.close();
            return entities;
        }
    }
    public List<Entity> findAllUnsentObservations(FilterCriteria filter, boolean exposeDeleted) {
        
        String sql = "SELECT * FROM observations ";

        // Unlike findAllObservationsToUpload, this ignores the ready flag and returns every row
        // not yet uploaded.
        String whereClause = "WHERE Uploaded <= 0";
        if (!exposeDeleted) {
            whereClause = whereClause + " AND Deleted <= 0";
        }
        
        sql = sql + appendFilterToWhereClause(whereClause, filter);
        
        synchronized (mFactory) {
            List<Entity> entities = new ArrayList<Entity>();
            SQLiteDatabase database = mFactory.getReadableDatabase();
            Cursor cursor = database.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                entities.add(extractEntity(cursor));
            }
            cursor.close();
            return entities;
        }
    }
    
    /**
     * The result mirrors CREATE_SQL so store can pass it to insert or update; the entity's
     * location must not be null, since its fields are read without a check.
     */
    public static ContentValues toContentValues(Entity entity) {
        ContentValues values = new ContentValues();
        // The id is included only when the entity has one, so an insert without it lets the
        // autoincrement key assign a new value.
        if (entity.hasId()) {
            values.put("_id", entity.getId());
        }
        values.put(Columns.HASH, entity.getHash());
        values.put(Columns.TYPE, entity.getType().ordinal());
        values.put(Columns.CREATED, entity.getCreated());
        values.put(Columns.FILE_NAME, entity.getFileName());
        values.put(Columns.FILE_SIZE, entity.getFileSize());
        // Properties are stored as one encoded text value and split again by
        // Property.decodeProperties in extractEntity.
        values.put(Columns.PROPERTIES, Property.encodeProperties(entity.properties()));
        values.put(Columns.READY_TO_UPLOAD, entity.readyForUpload());
        values.put(Columns.UPLOADED, entity.getUploadedTime());
        values.put(Columns.ADDED_TO_ASIGN_DATE, entity.addedToAsignTime);
        values.put(Columns.SENT_TO_SERVER_DATE, entity.beginSendToServerTime);
        values.put(Columns.GEO_LOCATION_DATE, entity.geoLocationTime);


        Location location = entity.getLocation();
        values.put(Columns.LATITUDE, location.getLatitude());
        values.put(Columns.LONGITUDE, location.getLongitude());
        values.put(Columns.ACCURACY, location.getAccuracy());
        values.put(Columns.ALTITUDE, location.getAltitude());
        values.put(Columns.PROVIDER, location.getProvider());
        values.put(Columns.SIGNATURE, entity.getSignature());
        // Null username and server URI become empty strings, which the NOT NULL columns require.
        values.put(Columns.USERNAME, entity.username == null ? "" : entity.username);
        values.put(Columns.SERVERURI, entity.serverURI == null ? "" : entity.serverURI);
        values.put(Columns.DELETED, entity.isDeleted());
        values.put(Columns.SERVER_UID, entity.serverOriginalUID);
        values.put(Columns.IS_UPLOADING_NOW, entity.isUploadingNow());
        return values;
    }

    /**
     * Builds an entity from the cursor's current row; the cursor must already be positioned on a
     * row, and it is neither moved nor closed here.
     */
    public static Entity extractEntity(Cursor cursor) {
        // These first columns are read without a presence check, so any cursor given here must
        // include _id, hash, type, created, filename, filesize, readyToUpload and uploaded.
        long id          = cursor.getLong(cursor.getColumnIndex(Columns.ID));
        String hash      = cursor.getString(cursor.getColumnIndex(Columns.HASH));
        Entity.Type type = Entity.Type.fromInt(cursor.getInt(cursor.getColumnIndex(Columns.TYPE)));
        long created     = cursor.getLong(cursor.getColumnIndex(Columns.CREATED));
        Entity entity    = null;
        // Only these four types map to a concrete class; any other type leaves entity null and the
        // method returns null after logging.
        switch(type) {
            case PHOTO: entity = new PhotoEntity(id, hash, created); break;
            case AUDIO: entity = new AudioEntity(id, hash, created); break;
            case VIDEO: entity = new VideoEntity(id, hash, created); break;
            case TEXT:  entity = new TextEntity(id, hash, created);  break;
        }
        if (entity == null) {
            Log.e(TAG, "Couldnt create entity of type " + type);
            return null;
        }
        entity.setFileName(cursor.getString(cursor.getColumnIndex(Columns.FILE_NAME)));
        entity.setFileSize(cursor.getLong(cursor.getColumnIndex(Columns.FILE_SIZE)));
        // Only a stored 1 counts as ready, matching the "readytoupload = 1" condition in
        // findAllObservationsToUpload.
        entity.setReadyForUpload(cursor.getInt(cursor.getColumnIndex(Columns.READY_TO_UPLOAD)) == 1);
        entity.setUploadedTime(cursor.getLong(cursor.getColumnIndex(Columns.UPLOADED)));
        // getColumnIndex returns -1 for a column the cursor lacks, so each optional field below
        // keeps the entity's own value when its column is absent.
        if (cursor.getColumnIndex(Columns.ADDED_TO_ASIGN_DATE) > -1) {
            entity.addedToAsignTime = cursor.getLong(cursor.getColumnIndex(Columns.ADDED_TO_ASIGN_DATE));
        }
        if (cursor.getColumnIndex(Columns.SENT_TO_SERVER_DATE) > -1) {
            entity.beginSendToServerTime = cursor.getLong(cursor.getColumnIndex(Columns.SENT_TO_SERVER_DATE));
        }
        if (cursor.getColumnIndex(Columns.GEO_LOCATION_DATE) > -1) {
            entity.geoLocationTime = cursor.getLong(cursor.getColumnIndex(Columns.GEO_LOCATION_DATE));
        }

        if (cursor.getColumnIndex(Columns.PROVIDER) > -1) {
            // The location is rebuilt only when the provider column is present, and the other four
            // location columns are then read without their own checks.
            Location location = new Location(cursor.getString(cursor.getColumnIndex(Columns.PROVIDER)));
            location.setLatitude(cursor.getDouble(cursor.getColumnIndex(Columns.LATITUDE)));
            location.setLongitude(cursor.getDouble(cursor.getColumnIndex(Columns.LONGITUDE)));
            location.setAccuracy(cursor.getFloat(cursor.getColumnIndex(Columns.ACCURACY)));
            location.setAltitude(cursor.getDouble(cursor.getColumnIndex(Columns.ALTITUDE)));
            entity.setLocation(location);
        }
        if (cursor.getColumnIndex(Columns.PROPERTIES) > -1) {
            // Each decoded property is added to the entity one at a time through put.
            for (Property property : Property.decodeProperties(cursor.getString(cursor.getColumnIndex(Columns.PROPERTIES)))) {
                entity.put(property);
            }
        }
        if (cursor.getColumnIndex(Columns.SIGNATURE) > -1) {
            entity.setSignature(cursor.getString(cursor.getColumnIndex(Columns.SIGNATURE)));
        }
        if (cursor.getColumnIndex(Columns.USERNAME) > -1) {
            entity.username = cursor.getString(cursor.getColumnIndex(Columns.USERNAME));
        }
        if (cursor.getColumnIndex(Columns.SERVERURI) > -1) {
            entity.serverURI = cursor.getString(cursor.getColumnIndex(Columns.SERVERURI));
        }
        if (cursor.getColumnIndex(Columns.DELETED) > -1) {
            // The raw long is passed on as is, so any non-zero value reaches setDeleted, matching
            // the "!= 0" test in findAllObservationsToDelete.
            entity.setDeleted(cursor.getLong(cursor.getColumnIndex(Columns.DELETED)));
        }
        if(cursor.getColumnIndex(Columns.SERVER_UID) > -1) {
            entity.serverOriginalUID = cursor.getLong(cursor.getColumnIndex(Columns.SERVER_UID));
        }
        if(cursor.getColumnIndex(Columns.IS_UPLOADING_NOW) > -1){
        	// Only a stored 1 marks the entity as uploading now.
        	entity.setIsUploadingNow(cursor.getLong(cursor.getColumnIndex(Columns.IS_UPLOADING_NOW)) == 1);
        }
        return entity;
    }

    /**
     * Gives BaseDatabase the name of this table's server URI column; usernameColumnName below does
     * the same for the username column.
     */
    @Override
    protected String serverURIColumnName() {
        return Columns.SERVERURI;
    }

    @Override
    protected String usernameColumnName() {
        return Columns.USERNAME;
    }
}
