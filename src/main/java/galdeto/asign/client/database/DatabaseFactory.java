/*
 * Opens the app's SQLite database through one shared helper, which getInstance creates on first
 * use with the name and version from BaseDatabase. On a fresh file, onCreate builds all eight
 * tables directly in their latest layout. On an older file, onUpgrade walks a fall-through switch
 * from the stored version, applying each later step in turn, and then adds is_uploading_now. The
 * static updating flag is true while that migration runs, and isUpdating() exposes it. debugging()
 * prints the upload state of every stored observation.
 */
package galdeto.asign.client.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.util.Log;

import galdeto.asign.client.entity.Entity;
import galdeto.asign.client.entity.Property;
import galdeto.asign.client.entity.variants.PhotoEntity;
import galdeto.asign.client.entity.variants.TextEntity;

public class DatabaseFactory extends SQLiteOpenHelper 
{
	/**
	 * This flag is static so isUpdating() can be asked without the helper, and within this class
	 * only onUpgrade sets and clears it.
	 */
	private static boolean updating = false;
	static public boolean isUpdating() { return updating; }
	
	Context _context;
	private static DatabaseFactory theOnlyFactory;
    
	/**
	 * Creates the helper lazily once; later calls return it and ignore their context, so the first
	 * caller's context is the one kept.
	 */
	static public DatabaseFactory getInstance(Context context)
	{
		if (theOnlyFactory == null) {
           
			theOnlyFactory = new DatabaseFactory(context);	
		}

		return theOnlyFactory;
	}
	
	private DatabaseFactory(Context context) 
    {
		// Passing VERSION here makes SQLiteOpenHelper call onCreate for a new file, or onUpgrade
		// when the stored version is lower.
		super(context, BaseDatabase.DATABASE_NAME, null, BaseDatabase.VERSION);
		_context = context;
	}
	
	/**
	 * A fresh install skips onUpgrade, so each table here must already hold every column the
	 * upgrade steps add, with the same defaults. For example, tracks includes username, added by
	 * step 7, and observationID through serverKnowsFinished, added by step 12.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) 
    {
		//These queries have some formatting, please keep it updated with new additions
        String query = "";

        // username starts with a blank default, matching the column that step 7 adds to older
        // files.
        query = "create table "
				+ "observation_sets"
				+ "("
				+ "_id integer primary key autoincrement,"
                + "description text,"
                + "created integer not null,"
                + "readytoupload integer not null,"
                + "username TEXT NOT NULL DEFAULT '');";
		db.execSQL(query);

		// Includes the columns that steps 1, 3, 5, 7, 9 and 10 add, plus is_uploading_now, which
		// onUpgrade adds after its switch.
		query = "create table "
				+ "observations"
				+ "("
				+ "_id integer primary key autoincrement,"
				+ "hash text not null,"
				+ "type integer not null,"
				+ "created integer not null,"
				+ "filename text not null,"
				+ "filesize integer not null,"
				+ "properties text,"
				+ "readyToUpload INTEGER NOT NULL DEFAULT 0,"
				+ "uploaded INTEGER NOT NULL DEFAULT 0,"
				+ "addedToAsignDate INTEGER NOT NULL DEFAULT 0,"
				+ "sentToServerDate INTEGER NOT NULL DEFAULT 0,"
				+ "geoLocationDate INTEGER NOT NULL DEFAULT 0,"
				+ "latitude REAL,"
				+ "longitude REAL,"
				+ "accuracy REAL,"
				+ "altitude REAL,"
				+ "locationProvider TEXT,"
				+ "signature TEXT NOT NULL DEFAULT '',"
				+ "username TEXT NOT NULL DEFAULT '',"
				+ "serverURI TEXT NOT NULL DEFAULT '',"
				+ "deleted INTEGER NOT NULL DEFAULT 0 "
                + ","
                + "serverOriginalUID INTEGER NOT NULL DEFAULT -1 "
				+ ","
				+ "is_uploading_now INTEGER NOT NULL DEFAULT 0 "
				+ ");";
		db.execSQL(query);

		// Join table between sets and observations; the composite primary key stops one
		// observation being linked to the same set twice.
		query = "CREATE TABLE observation_sets_observations"
				+ "("
				+ "observationSetId INTEGER NOT NULL,"
				+ "observationId INTEGER NOT NULL, PRIMARY KEY (observationSetId,observationId)"
				+ ");";
		db.execSQL(query);

        query = "CREATE TABLE tracks "
                + "(_id INTEGER PRIMARY KEY,"
                + "trackname TEXT,"
                + "starttimestamp TEXT,"
                + "durationSeconds INTEGER,"
                + "distance REAL,"
                + "maxspeed REAL,"
                + "avgspeed REAL,"
                + "ascent INTEGER,"
                + "descent INTEGER,"
                + "maxaltitude INTEGER,"
                + "minaltitude INTEGER,"
                + "comments TEXT,"
				+ "username TEXT NOT NULL DEFAULT '',"
				+ "observationID INTEGER,"
				+ "signature TEXT,"
				+ "serverUri TEXT,"
				+ "finished INTEGER,"
				+ "serverKnowsFinished INTEGER"
                + ");";
        db.execSQL(query);

        // The uploaded and provider defaults are the ones step 4 uses, so fresh and migrated
        // trackpoints start alike.
        query = "CREATE TABLE trackpoints "
                + "(_id INTEGER PRIMARY KEY,"
                + "trackid INTEGER,"
                + "timestamp TEXT,"
                + "latitude REAL,"
                + "longitude REAL,"
				+ "accuracy INTEGER,"
				+ "altitude REAL,"
				+ "speed REAL,"
				+ "uploaded INTEGER DEFAULT 0,"
				+ "provider TEXT DEFAULT \"GPS/NET\""
                + ");";
        db.execSQL(query);

		// The three hash columns default to blank here, as they do when step 8 adds them.
		query = "CREATE TABLE messages "
                + "(_id INTEGER PRIMARY KEY,"
                + "senderName TEXT,"
                + "receiverName TEXT,"
                + "type INTEGER,"
                + "content TEXT,"
                + "coordinate TEXT,"
                + "dateSent INTEGER,"  
                + "dateReceived INTEGER,"
                + "dateSeen INTEGER,"
                + "dateResponded INTEGER,"
                + "responseID INTEGER,"
                + "messageHash TEXT NOT NULL DEFAULT \"\","
                + "prevMessageHash TEXT NOT NULL DEFAULT \"\","
                + "nextMessageHash TEXT NOT NULL DEFAULT \"\""
                + ");";
        db.execSQL(query);

        query = "CREATE TABLE rois "
                + "(_id INTEGER PRIMARY KEY,"
                + "ObservationID INTEGER NOT NULL,"
                + "ServerROIID INTEGER NOT NULL,"
                + "ServerHost TEXT,"
                + "Hash TEXT,"
                + "Filename TEXT,"
                + "FileSize INTEGER NOT NULL DEFAULT 0,"
                + "OriginalRequest TEXT,"
                + "ExtraDataJSON TEXT,"
                + "RequestDate INTEGER NOT NULL DEFAULT 0,"
                + "StartSendDate INTEGER NOT NULL DEFAULT 0,"
                + "FinishSendDate INTEGER NOT NULL DEFAULT 0"
                + ");";
        db.execSQL(query);


        // Uses the shared table-name constant; step 11 builds the same layout with IF NOT EXISTS.
        query = "CREATE TABLE " + BaseDatabase.TABLE_MISSION_STREAM + "("
                + "_id INTEGER PRIMARY KEY,"
                + "serverid INTEGER NOT NULL DEFAULT 0,"
                + "username TEXT,"
                + "createddate INTEGER NOT NULL DEFAULT 0,"
                + "downloadeddate INTEGER NOT NULL DEFAULT 0,"
                + "thumbnailurl TEXT,"
                + "previewurl TEXT,"
                + "firstseendate INTEGER NOT NULL DEFAULT 0,"
                + "wasupdated INTEGER NOT NULL DEFAULT 0"
                + ");";
        db.execSQL(query);
    }

	/**
	 * Wraps ALTER TABLE ADD COLUMN so that a failure, such as the column already existing, is
	 * logged and the migration carries on instead of aborting. column_sql goes after the name, so
	 * it carries the type and any constraints.
	 */
	private void addColumn(SQLiteDatabase db, String table_name, String column_name, String column_sql)
    {
		String add_query = String.format("ALTER TABLE %s ADD COLUMN %s %s", table_name, column_name, column_sql);
		try
		{
			db.execSQL(add_query);
		}
		catch(SQLiteException e)
		{
			Log.e("SQL DatabaseFactory", "addColumn failed, possibly a duplicate column being created?");
			e.printStackTrace();
		}
	}

	/**
	 * Cases 1 to 11 have no break, so every case from oldVersion down to 12 runs. For example,
	 * oldVersion 9 runs steps 9, 10, 11 and 12 and then adds is_uploading_now. Version 13 needs
	 * only that last column, and any other oldVersion reaches default and throws.
	 */
	@Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
    {
		// Serialises upgrades on the helper while the updating flag is raised.
		synchronized (this)
        {
            updating = true;

            // newVersion comes from the VERSION given to the constructor, so a mismatch means this
            // switch does not describe the target schema.
            if (newVersion == BaseDatabase.VERSION) {
                String query = "";

                Log.i("ASIGN SQL", "Upgrading SQL database from version " + oldVersion + " to version " + newVersion);

                switch (oldVersion) {
                    case 1: {
                        //An observation containing an "uploaded" or "preview_uploaded" property counts as uploaded,
                        //otherwise it is marked ready for upload
                        Log.i("ASIGN SQL", "Performing update 1 -> 2, adding readyToUpload column and setting values");
                        addColumn(db, BaseDatabase.TABLE_OBSERVATIONS, "readyToUpload", "INTEGER NOT NULL DEFAULT 0");
                        addColumn(db, BaseDatabase.TABLE_OBSERVATIONS, "uploaded", "INTEGER NOT NULL DEFAULT 0");

                        // Column 0 is _id and column 6 is properties. These positions hold for old
                        // rows because ALTER TABLE appends new columns at the end.
                        Cursor cursor = db.query(BaseDatabase.TABLE_OBSERVATIONS, null, null, null, null, null, null);
                        while (cursor.moveToNext()) {
                            long id = cursor.getLong(0);
                            String propertiesSerialized = cursor.getString(6);

                            boolean uploaded = false;
                            for (Property property : Property.decodeProperties(propertiesSerialized)) {
                                if (property.getName().compareTo("uploaded") == 0
                                        || property.getName().compareTo("preview_uploaded") == 0) {
                                    uploaded = true;
                                    break;
                                }
                            }

                            ContentValues values = new ContentValues();
                            values.put("_id", id);
                            // The two flags are set as opposites: an uploaded row is not queued,
                            // and any other row is queued.
                            values.put("readyToUpload", uploaded ? 0 : 1);
                            values.put("uploaded", uploaded ? 1 : 0);

                            db.update(BaseDatabase.TABLE_OBSERVATIONS, values, "_id=" + String.valueOf(id), null);
                        }
                        cursor.close();

                        Log.i("ASIGN SQL", "Update 1 -> 2 complete!");
                    }


                    case 2: {
                        Log.i("ASIGN SQL", "Performing update 2 -> 3, adding tracking tables");
                        // These are the step-2 layouts of tracks and trackpoints; steps 4, 7 and
                        // 12 later extend them to match onCreate.
                        query = "CREATE TABLE tracks "
                                + "(_id INTEGER PRIMARY KEY,"
                                + "trackname TEXT,"
                                + "starttimestamp TEXT,"
                                + "durationSeconds INTEGER,"
                                + "distance REAL,"
                                + "maxspeed REAL,"
                                + "avgspeed REAL,"
                                + "ascent INTEGER,"
                                + "descent INTEGER,"
                                + "maxaltitude INTEGER,"
                                + "minaltitude INTEGER,"
                                + "comments TEXT"
                                + ");";
                        db.execSQL(query);

                        query = "CREATE TABLE trackpoints "
                                + "(_id INTEGER PRIMARY KEY,"
                                + "trackid INTEGER,"
                                + "timestamp TEXT,"
                                + "latitude REAL,"
                                + "longitude REAL,"
                                + "accuracy INTEGER,"
                                + "altitude REAL,"
                                + "speed REAL);";
                        db.execSQL(query);
                        Log.i("ASIGN SQL", "Update 2 -> 3 complete!");
                    }

                    case 3: {
                        Log.i("ASIGN SQL", "Performing update 3 -> 4, adding datestamps to observations, placing locations in own columns");
                        addColumn(db, BaseDatabase.TABLE_OBSERVATIONS, "addedToAsignDate", "INTEGER NOT NULL DEFAULT 0");
                        addColumn(db, BaseDatabase.TABLE_OBSERVATIONS, "sentToServerDate", "INTEGER NOT NULL DEFAULT 0");
                        addColumn(db, BaseDatabase.TABLE_OBSERVATIONS, "geoLocationDate", "INTEGER NOT NULL DEFAULT 0");
                        db.execSQL("UPDATE observations SET addedToAsignDate = created"); //Just make sure this column isn't now 0!

                        addColumn(db, BaseDatabase.TABLE_OBSERVATIONS, "latitude", "REAL");
                        addColumn(db, BaseDatabase.TABLE_OBSERVATIONS, "longitude", "REAL");
                        addColumn(db, BaseDatabase.TABLE_OBSERVATIONS, "accuracy", "REAL");
                        addColumn(db, BaseDatabase.TABLE_OBSERVATIONS, "altitude", "REAL");
                        addColumn(db, BaseDatabase.TABLE_OBSERVATIONS, "locationProvider", "TEXT");

                        //Copy each observation's legacy location into the new location columns
                        Cursor cursor2 = db.query(BaseDatabase.TABLE_OBSERVATIONS, null, null, null, null, null, null);
                        while (cursor2.moveToNext()) {
                            // Each row is rebuilt through ObservationDatabase's entity conversion
                            // and written back with location fields from the entity's legacy
                            // location, so the new columns are filled from data the row already
                            // carried.
                            Entity entity = ObservationDatabase.extractEntity(cursor2);

                            ContentValues values2 = ObservationDatabase.toContentValues(entity);
                            Location location = entity.getLegacyLocation();
                            values2.put("latitude", location.getLatitude());
                            values2.put("longitude", location.getLongitude());
                            values2.put("accuracy", location.getAccuracy());
                            values2.put("altitude", location.getAltitude());
                            values2.put("locationProvider", location.getProvider());

                            db.update(BaseDatabase.TABLE_OBSERVATIONS, values2, "_id=" + String.valueOf(entity.getId()), null);
                        }
                        cursor2.close();
                        Log.i("ASIGN SQL", "Update 3 -> 4 complete!");
                    }

                    // Adds the trackpoint columns that onCreate already has, with matching
                    // defaults.
                    case 4: {
                        addColumn(db, BaseDatabase.TABLE_TRACK_POINTS, "uploaded", "INTEGER DEFAULT 0");
                        addColumn(db, BaseDatabase.TABLE_TRACK_POINTS, "provider", "TEXT DEFAULT \"GPS/NET\"");
                        Log.i("ASIGN SQL", "Update 4 -> 5 complete!");
                    }

                    case 5: {
                        addColumn(db, BaseDatabase.TABLE_OBSERVATIONS, "signature", "TEXT NOT NULL DEFAULT \"\"");
                        // Existing rows take their hash as signature, so no migrated row keeps the
                        // blank default.
                        db.execSQL("UPDATE observations SET signature = hash");
                        Log.i("ASIGN SQL", "Update 5 -> 6 complete!");
                    }

                    case 6:
                    {
                        query = "CREATE TABLE messages "
                                + "(_id INTEGER PRIMARY KEY,"
                                + "senderName TEXT,"
                                + "receiverName TEXT,"
                                + "type INTEGER,"
                                + "content TEXT,"
                                + "coordinate TEXT,"
                                + "dateSent INTEGER,"
                                + "dateReceived INTEGER,"
                                + "dateSeen INTEGER,"
                                + "dateResponded INTEGER,"
                                + "responseID INTEGER"
                                + ");";
                        db.execSQL(query);
                        Log.i("ASIGN SQL", "Update 6 -> 7 complete!");
                    }

                    case 7:
                    {
                        // With a blank default, migrated rows fall into the empty-value branch of
                        // appendFilterToWhereClause's server condition, so they match for any
                        // host.
                        addColumn(db, BaseDatabase.TABLE_OBSERVATIONS, "username", "TEXT NOT NULL DEFAULT \"\"");
                        addColumn(db, BaseDatabase.TABLE_OBSERVATIONS, "serverURI", "TEXT NOT NULL DEFAULT \"\"");

                        //IMPORTANT: all files set to a blank server and a blank username will be considered valid and granted access within a logged in context
                        addColumn(db, BaseDatabase.TABLE_OBSERVATION_SETS, "username", "TEXT NOT NULL DEFAULT \"\"");
                        addColumn(db, BaseDatabase.TABLE_TRACKS, "username", "TEXT NOT NULL DEFAULT \"\"");

                        Log.i("ASIGN SQL", "Update 7 -> 8 complete!");
                    }

                    case 8:
                    {
                        addColumn(db, BaseDatabase.TABLE_MESSAGES, "messageHash", " TEXT NOT NULL DEFAULT \"\"");
                        addColumn(db, BaseDatabase.TABLE_MESSAGES, "prevMessageHash", " TEXT NOT NULL DEFAULT \"\"");
                        addColumn(db, BaseDatabase.TABLE_MESSAGES, "nextMessageHash", " TEXT NOT NULL DEFAULT \"\"");

                        Log.i("ASIGN SQL", "Update 8 -> 9 complete!");
                    }

                    case 9:
                    {
                        // Existing observations start with deleted set to 0.
                        addColumn(db, BaseDatabase.TABLE_OBSERVATIONS, "deleted", "INTEGER NOT NULL DEFAULT 0");
                        Log.i("ASIGN SQL", "Update 9 -> 10 complete!");
                    }

                    case 10:
                    {
                        Log.i("ASIGN SQL", "Performing update 10 -> 11, adding ROI table, observation table updates");
                        // Same layout as in onCreate, but without IF NOT EXISTS, so this step
                        // expects the table to be absent.
                        query = "CREATE TABLE rois "
                                    + "(_id INTEGER PRIMARY KEY,"
                                    + "ObservationID INTEGER NOT NULL,"
                                    + "ServerROIID INTEGER NOT NULL,"
                                    + "ServerHost TEXT,"
                                    + "Hash TEXT,"
                                    + "Filename TEXT,"
                                    + "FileSize INTEGER NOT NULL DEFAULT 0,"
                                    + "OriginalRequest TEXT,"
                                    + "ExtraDataJSON TEXT,"
                                    + "RequestDate INTEGER NOT NULL DEFAULT 0,"
                                    + "StartSendDate INTEGER NOT NULL DEFAULT 0,"
                                    + "FinishSendDate INTEGER NOT NULL DEFAULT 0"
                                + ");";
                        db.execSQL(query);

                        // Rows present before this step get -1 rather than 0.
                        addColumn(db, BaseDatabase.TABLE_OBSERVATIONS, "serverOriginalUID", "INTEGER NOT NULL DEFAULT -1");
                        Log.i("ASIGN SQL", "Update 10 -> 11 complete!");
                    }

                    case 11:
                    {
                        Log.i("ASIGN SQL", "Performing update 11 -> 12, creating mission stream table");
                        // IF NOT EXISTS lets this step pass even when the table already exists.
                        query = "CREATE TABLE IF NOT EXISTS " + BaseDatabase.TABLE_MISSION_STREAM + "("
                                    + "_id INTEGER PRIMARY KEY,"
                                    + "serverid INTEGER NOT NULL DEFAULT 0,"
                                    + "username TEXT,"
                                    + "createddate INTEGER NOT NULL DEFAULT 0,"
                                    + "downloadeddate INTEGER NOT NULL DEFAULT 0,"
                                    + "thumbnailurl TEXT,"
                                    + "previewurl TEXT,"
                                    + "firstseendate INTEGER NOT NULL DEFAULT 0,"
                                    + "wasupdated INTEGER NOT NULL DEFAULT 0"
                                + ");";
                        db.execSQL(query);
                    }

					case 12:
					{
						Log.i("ASIGN SQL", "Performing update 12 -> 13, upgrading tracking table");
						// Local name holding the same value as BaseDatabase.TABLE_TRACKS.
						String TABLE_TRACKS = "tracks";
						addColumn(db, TABLE_TRACKS, "observationID", " INTEGER");
						addColumn(db, TABLE_TRACKS, "signature", " TEXT");
						addColumn(db, TABLE_TRACKS, "serverUri", " TEXT");
						addColumn(db, TABLE_TRACKS, "finished", " INTEGER");
						addColumn(db, TABLE_TRACKS, "serverKnowsFinished", " INTEGER");
						// This is the only break in the chain; it stops lower versions from
						// falling into case 13 or default.
						break;
					}

					case 13:
					{
						//No extra work required
						break;
					}

                    default: {
                        throw new IllegalStateException("onUpgrade() with unknown newVersion " + newVersion + ", old version was " + oldVersion);
                    }
                }


				// Runs after the switch for every accepted oldVersion. If the column already
				// exists, the ALTER fails and addColumn only logs it.
				addColumn(db, BaseDatabase.TABLE_OBSERVATIONS, "is_uploading_now", "INTEGER NOT NULL DEFAULT 0");
            } else {
                throw new IllegalStateException("onUpgrade() with wrong newVersion" + newVersion);
            }
         
            updating = false;
        }
	}

	/**
	 * Walks every observation with FilterCriteria.None, so no user or server condition applies.
	 * For photo and text entities it prints the caption or body with the ready-to-upload and
	 * uploaded flags; any other type prints a fixed marker line. Output goes to standard output,
	 * not the Android log.
	 */
	public void debugging()
    {
		for (Entity ent : ObservationDatabase.getInstance(_context).findAll(BaseDatabase.FilterCriteria.None, false)) {
			Entity.Type type = ent.getType();
			if (type == Entity.Type.PHOTO) {
				PhotoEntity photoEntity = (PhotoEntity)ent;
				System.out.println("UPDATE: Setting photo entity '"+ photoEntity.getCaption() + "' readyToUpload " + photoEntity.readyForUpload() + " , uploaded  " + photoEntity.isUploaded());
			}
			else if (type == Entity.Type.TEXT) {
				TextEntity textEntity = (TextEntity)ent;
				System.out.println("UPDATE: Setting text entity '"+ textEntity.getBody() + "' readyToUpload " + textEntity.readyForUpload() + " , uploaded " + textEntity.isUploaded());
			}
			else {
				System.out.println("UPDATE: WAAAAAA!!");
			}
		}
	}
}
