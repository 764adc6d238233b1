package galdeto.asign.client.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.DateFormat;
import android.util.Log;

import galdeto.asign.client.entity.tracking.Track;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Keeps tracks in table "tracks". Their points live in "trackpoints", keyed by trackid, and are
 * removed together with the track in removeById and clearTrackDatabaseTables.
 */
public class TrackDatabase extends BaseDatabase {
	
	private static final String TAG = "TrackDatabase";
	
	private static TrackDatabase mInstance;
	
    /**
     * The start timestamp is TEXT in the fixed 14-digit form yyyyMMddkkmmss, year first, so ORDER
     * BY on the text sorts by time. username is NOT NULL, which is why toContentValues writes ""
     * for a missing username.
     */
    protected static final String CREATE_SQL = "CREATE TABLE " + Columns.TABLE
            + " (" + Columns.ID + " INTEGER PRIMARY KEY,"
            + Columns.TRACK_NAME + " TEXT,"
            + Columns.START_TIMESTAMP + " TEXT,"
            + Columns.DURATION_MILLIS + " INTEGER," 
            + Columns.DISTANCE_METERS + " REAL,"
            + Columns.MAX_SPEED + " REAL,"
            + Columns.AVG_SPEED + " REAL,"
            + Columns.ASCENT + " INTEGER,"
            + Columns.DESCENT + " INTEGER,"
            + Columns.MAX_ALTITUDE + " INTEGER," 
            + Columns.MIN_ALTITUDE + " INTEGER," 
            + Columns.COMMENTS + " TEXT,"
            + Columns.USERNAME+ " TEXT NOT NULL DEFAULT '',"
            + Columns.SERVER_OBSERVATION_ID+ " INTEGER,"
            + Columns.SIGNATURE+ " TEXT,"
            + Columns.SERVER_URI + " TEXT,"
            + Columns.IS_FINISHED + " INTEGER,"
            + Columns.UPLOADED + " INTEGER"
            + ");";
    
    /**
     * Creates only the columns through comments. Username, server, signature, finished and upload
     * columns are not part of this statement.
     */
    protected static final String CREATE_IN_UPDATE_SQL =
			"CREATE TABLE " + Columns.TABLE + " ("
					+ Columns.ID + " INTEGER PRIMARY KEY,"
		            + Columns.TRACK_NAME + " TEXT,"
		            + Columns.START_TIMESTAMP + " TEXT,"
		            + Columns.DURATION_MILLIS + " INTEGER," 
		            + Columns.DISTANCE_METERS + " REAL,"
		            + Columns.MAX_SPEED + " REAL,"
		            + Columns.AVG_SPEED + " REAL,"
		            + Columns.ASCENT + " INTEGER,"
		            + Columns.DESCENT + " INTEGER,"
		            + Columns.MAX_ALTITUDE + " INTEGER," 
		            + Columns.MIN_ALTITUDE + " INTEGER," 
		            + Columns.COMMENTS + " TEXT"
		            + ");";


    private TrackDatabase(Context context)
    {
    	mFactory = DatabaseFactory.getInstance(context);
    	mContext = context;
    }
    
    /**
     * The first call with a non-null context creates the single instance, and later contexts are
     * ignored. A null context before that returns null.
     */
    public static TrackDatabase getInstance(Context context)
    {
    	if (null == mInstance && context != null)
    	{
    		mInstance = new TrackDatabase(context);
    	}

    	return mInstance;
    }

    
    /**
     * An update keeps the existing ID even when no row matched, because the affected-row count is
     * not checked. An insert adopts the new row ID, or -1 on failure.
     */
    public long store(Track track) {
		
		synchronized (mFactory) {

            SQLiteDatabase db = mFactory.getWritableDatabase();

            ContentValues cv = toContentValues(track);

            // if ID set, update, otherwise insert
            if (track.hasId()) {
                String whereClause = Columns.ID + "=" + String.valueOf(track.getId());
                String[] whereArgs = null;

                db.update(Columns.TABLE, cv, whereClause, whereArgs);
            } else {
                long id = db.insert(Columns.TABLE, null, cv);
                track.setId(id);
            }

            return track.getId();
        }
    }


	/**
	 * Deletes the track row and all its points. Both counts are logged and are 0 when the ID does
	 * not exist.
	 */
	public void removeById(long id) {
		synchronized (mFactory) {
			SQLiteDatabase db=mFactory.getReadableDatabase();
			
			String whereClause = Columns.ID + "=" + String.valueOf(id);
			String pointWhereClause =  "trackid=" +String.valueOf(id);

			int res_TrackRows=db.delete(Columns.TABLE, whereClause, null);
			int res_TrackPointsRows=db.delete("trackpoints", pointWhereClause, null);
			
			Log.i(TAG, "Deleted "+res_TrackRows+" tracks for ID "+id+", and corresponding "+res_TrackPointsRows+" track points from database");

		}
	}
	
	/**
	 * <p>Clears all the tables used in the database - all trackdata.</p>
	 */
	public void clearTrackDatabaseTables() {
		synchronized (mFactory) {
			SQLiteDatabase db=mFactory.getWritableDatabase();
			
			db.delete(Columns.TABLE, null, null);
			db.delete("trackpoints", null, null);
		}
	}
	
	
	/**
	 * Finds a track.
	 * 
	 * @param id the row ID of the track.
	 * @param filterCriteria the criteria to use in doing the search.
	 * @return the track, including its points, or null if none was found
	 */
	public Track findById(long id, FilterCriteria filterCriteria) {
		Track track=null;
		
		synchronized (mFactory) {
			SQLiteDatabase db=mFactory.getReadableDatabase();
			
			String whereClause = Columns.ID + "=" + String.valueOf(id);
			whereClause = appendFilterToWhereClause(whereClause, filterCriteria);
			
			Cursor cursor = db.query(Columns.TABLE, null,
					whereClause, null, null, null, Columns.START_TIMESTAMP+" DESC");
			
			if (cursor.moveToFirst()) {
				track = extractTrack(cursor, true);
			}
			
			cursor.close();
		}
		
		return track;
	}
	
	/**
	 * Gets all the tracks as a list.
	 * 
	 * @param filterCriteria Criteria to filter for
	 * @return The list of tracks. Note the point lists for these tracks will NOT be filled.
	 */
	public List<Track> findAll(FilterCriteria filterCriteria) {
		synchronized (mFactory) 
		{	
			List<Track> result=new ArrayList<Track>();
			
			String whereClause = "";
			String[] whereArgs = new String[] { };
			
			// When the filter helper returns null, the query runs with no WHERE clause.
			whereClause = appendFilterToWhereClause(whereClause, filterCriteria);
			
			if (whereClause!=null) whereClause = "SELECT * FROM " + Columns.TABLE + " WHERE " + whereClause;
			else whereClause = "SELECT * FROM " + Columns.TABLE;
			
		    whereClause+=" ORDER BY "+Columns.START_TIMESTAMP+" DESC";
		    
		    Cursor cursor=mFactory.getReadableDatabase().rawQuery(whereClause, whereArgs);

			// The count check is needed because the do-while reads the first row unconditionally.
			// On an empty cursor there is no row to read.
			if (cursor.getCount()>0)
			{
				cursor.moveToFirst();
				
				do {
					result.add(extractTrack(cursor,false));
				} while (cursor.moveToNext());
			}
			
			cursor.close();
			
			return result;
		}
	}
 
	
	/**
	 * Gets the tracks that have a signature but no server URI yet.
	 * 
	 * @param filterCriteria Criteria to filter for
	 * @return The list of tracks. Note the point lists for these tracks will NOT be filled.
	 */
	public List<Track> findUncreatedTracks(FilterCriteria filterCriteria) {
		synchronized (mFactory) 
		{	
			List<Track> result=new ArrayList<Track>();
			
			// Matches tracks the server has signed but that have no server URI stored yet.
			String essentialWhereClause = Columns.SERVER_URI + " IS NULL AND "+ Columns.SIGNATURE + " IS NOT NULL";
			String[] whereArgs = new String[] { };
			
			essentialWhereClause = appendFilterToWhereClause(essentialWhereClause, filterCriteria);
			
			if (essentialWhereClause!=null) essentialWhereClause = "SELECT * FROM " + Columns.TABLE + " WHERE " + essentialWhereClause;
			else essentialWhereClause = "SELECT * FROM " + Columns.TABLE;
			
		    essentialWhereClause+=" ORDER BY "+Columns.START_TIMESTAMP+" DESC";
		    
		    Cursor cursor=mFactory.getReadableDatabase().rawQuery(essentialWhereClause, whereArgs);

			if (cursor.getCount()>0)
			{
				cursor.moveToFirst();
				
				do {
					result.add(extractTrack(cursor,false));
				} while (cursor.moveToNext());
			}
			
			cursor.close();
			
			return result;
		}
	}
	
	/** For tracks that are finished but have not been sent to the server (to tell the server about it),
	 * this will return this list.
	 * 
	 * @param filterCriteria Criteria to filter for
	 * @return The list of tracks. Note the point lists for these tracks will NOT be filled.
	 */
	public List<Track> findUnsentFinishedTracks(FilterCriteria filterCriteria) {
		synchronized (mFactory) 
		{	
			List<Track> result=new ArrayList<Track>();
			
			// An upload time of 0 or less means the server has not yet been told the track
			// finished.
			String essentialWhereClause = Columns.IS_FINISHED +" = 1 AND " + Columns.UPLOADED + " <= 0";
			String[] whereArgs = new String[] { };
			
			essentialWhereClause = appendFilterToWhereClause(essentialWhereClause, filterCriteria);
			
			if (essentialWhereClause!=null) essentialWhereClause = "SELECT * FROM " + Columns.TABLE + " WHERE " + essentialWhereClause;
			else essentialWhereClause = "SELECT * FROM " + Columns.TABLE;
			
		    essentialWhereClause+=" ORDER BY "+Columns.START_TIMESTAMP+" DESC";
		    
		    Cursor cursor=mFactory.getReadableDatabase().rawQuery(essentialWhereClause, whereArgs);

			if (cursor.getCount()>0)
			{
				cursor.moveToFirst();
				
				do {
					result.add(extractTrack(cursor,false));
				} while (cursor.moveToNext());
			}
			
			cursor.close();
			
			return result;
		}
	}
	
	/**
	 * <p>Gets the last track in the database by start date.</p>
	 * 
	 * @param includePoints If true, the point list will be filled in.
	 * @return The last track saved.
	 */
	public Track findLastTrack(boolean includePoints)
	{
		synchronized (mFactory) 
		{	
			Track track=null;

			String[] whereArgs = new String[] { };

			// In SQLite, NULL sorts lowest, so with DESC a track without a start timestamp is
			// returned only if no track has one.
			String essentialWhereClause = "SELECT * FROM " + Columns.TABLE;
			essentialWhereClause += " ORDER BY "+Columns.START_TIMESTAMP+" DESC";

			Cursor cursor=mFactory.getReadableDatabase().rawQuery(essentialWhereClause, whereArgs);

			if (cursor.getCount()>0)
			{
				cursor.moveToFirst();
				track=extractTrack(cursor, includePoints);
			}

			cursor.close();

			return track;
		}
	}
	
	/**
	 * <p>Converts a track to a container for a database</p>
	 * 
	 * @param track The track.
	 * @return The container.
	 */
	private ContentValues toContentValues(Track track)
	{
		ContentValues cv = new ContentValues();

        cv.put(Columns.TRACK_NAME, track.getName());

        // With no start date the column is left out. An insert then stores NULL, and an update
        // keeps the stored value.
        if (track.getStartDate() != null) {
            String date = DateFormat.format("yyyyMMddkkmmss", track.getStartDate()).toString();
            cv.put(Columns.START_TIMESTAMP, date);
        }

        cv.put(Columns.DURATION_MILLIS, track.getDuration());
        cv.put(Columns.DISTANCE_METERS, track.getDistance());
        cv.put(Columns.MAX_SPEED, track.getMaxSpeed());
        cv.put(Columns.AVG_SPEED, track.getAvgSpeed());
        cv.put(Columns.ASCENT, track.getAscent());
        cv.put(Columns.DESCENT, track.getDescent());
        cv.put(Columns.MAX_ALTITUDE, track.getMaxAltitude());
        cv.put(Columns.MIN_ALTITUDE, track.getMinAltitude());
        cv.put(Columns.COMMENTS, track.getComments());
        cv.put(Columns.USERNAME, track.username == null ? "" : track.username);
        
        // Stored as 1/0. extractTrack treats only 1 as finished.
        cv.put(Columns.IS_FINISHED, track.finished ? 1 : 0);
        cv.put(Columns.SERVER_OBSERVATION_ID, track.serverOriginalUID);
        cv.put(Columns.SERVER_URI, track.serverURI);
        cv.put(Columns.SIGNATURE, track.getSignature());
        cv.put(Columns.UPLOADED, track.getUploadedTime());
        
        return cv;
	}
	
	/**
	 * <p>Extracts a track from a cursor's current row.</p>
	 * <p>The cursor is not closed here.</p>
	 * 
	 * @param cursor The cursor.
	 * @param includePoints If true, the track's point array will be filled.
	 * @return The track object.
	 */
	private Track extractTrack(Cursor cursor, boolean includePoints)
	{
		Track track = new Track();
		
        long trackId = cursor.getLong(cursor.getColumnIndex(Columns.ID));
        track.setId(trackId);
        track.setName(cursor.getString(cursor.getColumnIndex(Columns.TRACK_NAME)));

        // Locale.US makes the digits parse the same way whatever the device's default locale is.
        SimpleDateFormat parser = new SimpleDateFormat("yyyyMMddkkmmss", Locale.US);
        try {
            String datetext = cursor.getString(cursor.getColumnIndex(Columns.START_TIMESTAMP));

            if (datetext != null)
                track.setStartDate(parser.parse(datetext));

        } catch (ParseException e) {
            e.printStackTrace();
        }
        track.setDistance(cursor.getDouble(cursor.getColumnIndex(Columns.DISTANCE_METERS)));
        track.setDuration(cursor.getLong(cursor.getColumnIndex(Columns.DURATION_MILLIS)));
        track.setMaxAltitude(cursor.getLong(cursor.getColumnIndex(Columns.MAX_ALTITUDE)));
        track.setMinAltitude(cursor.getLong(cursor.getColumnIndex(Columns.MIN_ALTITUDE)));
        track.setMaxSpeed(cursor.getDouble(cursor.getColumnIndex(Columns.MAX_SPEED)));
        track.setAvgSpeed(cursor.getDouble(cursor.getColumnIndex(Columns.AVG_SPEED)));
        track.setAscent(cursor.getDouble(cursor.getColumnIndex(Columns.ASCENT)));
        track.setDescent(cursor.getDouble(cursor.getColumnIndex(Columns.DESCENT)));
        track.setComments(cursor.getString(cursor.getColumnIndex(Columns.COMMENTS)));
        
        track.username = cursor.getString(cursor.getColumnIndex(Columns.USERNAME));
        
        track.finished = cursor.getInt(cursor.getColumnIndex(Columns.IS_FINISHED)) == 1;
        track.serverOriginalUID = cursor.getLong(cursor.getColumnIndex(Columns.SERVER_OBSERVATION_ID));
        track.serverURI = cursor.getString(cursor.getColumnIndex(Columns.SERVER_URI));
        track.setSignature(cursor.getString(cursor.getColumnIndex(Columns.SIGNATURE)));
        track.setUploadedTime(cursor.getLong(cursor.getColumnIndex(Columns.UPLOADED)));
        // Points come from a separate query through TrackPointDatabase while the caller still
        // holds mFactory.
        if (includePoints)
        {
            track.setTrackPointList(TrackPointDatabase.getInstance(mContext).findByTrackID(trackId));
        }

        return track;
	}

	/**
	 * These strings are the SQL column names. DURATION_MILLIS is stored in the column
	 * "durationSeconds" and UPLOADED in "serverKnowsFinished".
	 */
	public static class Columns {
		
		public static final String TABLE="tracks";
		public static final String ID="_id";
		public static final String TRACK_NAME="trackname";
		public static final String START_TIMESTAMP="starttimestamp";
		public static final String DURATION_MILLIS="durationSeconds";
		public static final String DISTANCE_METERS="distance";
		public static final String MAX_SPEED="maxspeed";
		public static final String AVG_SPEED="avgspeed";
		public static final String ASCENT="ascent";
		public static final String DESCENT="descent";
		public static final String MAX_ALTITUDE="maxaltitude";
		public static final String MIN_ALTITUDE="minaltitude";
		public static final String COMMENTS="comments";
		public static final String USERNAME="username"; //!< The username (from the server) that this track is related to
		public static final String IS_FINISHED="finished"; //!< If this track has been finished. note this could still be incomplete, in terms of the points it may have missed!

		public static final String SERVER_OBSERVATION_ID="observationID"; //!< This is an indicator for if this track exists on the phone only or on the server.
		public static final String SERVER_URI="serverUri"; //!< Which server this track was meant for.
		public static final String SIGNATURE="signature"; //!< the signature that the server gives if it knows about this track.
		public static final String UPLOADED="serverKnowsFinished";
	}

	@Override
	protected String serverURIColumnName() {
		return Columns.SERVER_URI;
	}

	/**
	 * Reports username as this table's username column.
	 */
	@Override
	protected String usernameColumnName() {
		return Columns.USERNAME;
	}

}
