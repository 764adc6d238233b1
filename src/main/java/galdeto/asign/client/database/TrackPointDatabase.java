/*
 * Stores GPS track points in a SQLite table named trackpoints and reads them back. Points can be
 * fetched singly, per track, as not-yet-uploaded points, or joined with the tracks table to pick
 * the current user's unsent points. Each public method locks on the shared database factory, gets
 * a database from it, and turns rows into TrackPoint objects through extractTrackPoint, while
 * store goes the other way through toContentValues. Timestamps are saved as fourteen-digit
 * yyyyMMddkkmmss text, so sorting that column ascending orders points by time.
 */
package galdeto.asign.client.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.DateFormat;

import galdeto.asign.client.UserPreferences;
import galdeto.asign.client.entity.tracking.TrackPoint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TrackPointDatabase extends BaseDatabase
{
	/**
	 * Selects whether countTrackPoints counts every point of a track or only those whose uploaded
	 * flag is still 0.
	 */
	public enum CountType
	{
		Unsent,
		Total
	}

	/**
	 * Column names shared by the SQL built below and by extractTrackPoint, which looks each column
	 * up by these names.
	 */
	public static class Columns
	{
		public final static String ID = "_id";
		public final static String TRACK_ID = "trackid";
		public final static String TIMESTAMP = "timestamp";
		public final static String LATITUDE = "latitude";
		public final static String LONGITUDE = "longitude";
		public final static String ACCURACY = "accuracy";
		public final static String ALTITUDE = "altitude";
		public final static String SPEED = "speed";
		public final static String UPLOADED = "uploaded";
		public final static String PROVIDER = "provider";
	}

	/**
	 * Same table as CREATE_SQL without the uploaded and provider columns, which toContentValues
	 * writes and extractTrackPoint reads.
	 */
	protected static final String CREATE__IN_UPDATE_SQL = "CREATE TABLE trackpoints (_id INTEGER PRIMARY KEY," + "trackid INTEGER,"
			+ "timestamp TEXT," + "latitude REAL," + "longitude REAL," + "accuracy INTEGER," + "altitude REAL," + "speed REAL);";

	/**
	 * uploaded defaults to 0, so rows inserted without the flag count as unsent in every query
	 * filtering on uploaded = 0.
	 */
	protected static final String CREATE_SQL = "CREATE TABLE trackpoints (_id INTEGER PRIMARY KEY," + "trackid INTEGER,"
			+ "timestamp TEXT," + "latitude REAL," + "longitude REAL," + "accuracy INTEGER," + "altitude REAL," + "speed REAL,"
			+ "uploaded INTEGER DEFAULT 0," + "provider TEXT DEFAULT \"GPS/NET\");";

	private static TrackPointDatabase mInstance;

	private TrackPointDatabase(Context pContext)
	{
		mFactory = DatabaseFactory.getInstance(pContext);
		mContext = pContext;
	}

	/**
	 * The first call with a non-null context builds the instance and later calls ignore their
	 * argument; a null context before that returns null.
	 */
	public static TrackPointDatabase getInstance(Context pContext)
	{
		if ((mInstance == null) && (pContext != null))
		{
			mInstance = new TrackPointDatabase(pContext);
		}
		return mInstance;
	}

	/**
	 * A point with an id overwrites the row with that _id, and one without is inserted and takes
	 * the new row id, which SQLiteDatabase.insert gives as -1 on failure.
	 */
	public long store(TrackPoint pPoint)
	{
		// All methods lock the same factory object, so reads and writes from different threads run
		// one at a time.
		synchronized (mFactory)
		{
			ContentValues values = this.toContentValues(pPoint);
			SQLiteDatabase db = mFactory.getWritableDatabase();
			if (pPoint.hasId())
			{
				db.update("trackpoints", values, Columns.ID + "=" + String.valueOf(pPoint.getId()), null);
			}
			else
			{
				pPoint.setId(db.insert("trackpoints", null, values));
			}
			return pPoint.getId();
		}
	}

	private ContentValues toContentValues(TrackPoint pPoint)
	{
		ContentValues tmp = new ContentValues();
		if (pPoint.hasId())
		{
			tmp.put(Columns.ID, pPoint.getId());
		}
		tmp.put(Columns.TRACK_ID, pPoint.getTrackID());
		tmp.put(Columns.ACCURACY, pPoint.getAccuracy());
		tmp.put(Columns.ALTITUDE, pPoint.getAltitude());
		tmp.put(Columns.LATITUDE, pPoint.getLatitude());
		tmp.put(Columns.LONGITUDE, pPoint.getLongitude());
		tmp.put(Columns.SPEED, pPoint.getSpeed());
		// Fixed-width digits make text order match time order, which the ORDER BY on timestamp
		// relies on; extractTrackPoint parses the same pattern back.
		tmp.put(Columns.TIMESTAMP, DateFormat.format("yyyyMMddkkmmss", new Date(pPoint.getTimestamp())).toString());
		tmp.put(Columns.UPLOADED, (pPoint.isUploaded) ? 1 : 0);
		tmp.put(Columns.PROVIDER, pPoint.getProvider());
		return tmp;
	}

	public TrackPoint findByID(long pID)
	{
		synchronized (mFactory)
		{
			TrackPoint tmp = null;
			// _id is the primary key, so at most one row comes back; null is returned when none
			// matches.
			Cursor cur = mFactory.getReadableDatabase().query("trackpoints", null, Columns.ID + "=" + String.valueOf(pID), null, null, null,
					Columns.TIMESTAMP + " ASC");
			if (cur.moveToFirst())
			{
				tmp = this.extractTrackPoint(cur);
			}
			cur.close();
			return tmp;
		}
	}

	public List<TrackPoint> findByTrackID(long pID)
	{
		List<TrackPoint> trackpoint = new ArrayList<TrackPoint>();
		synchronized (mFactory)
		{
			Cursor cur = mFactory.getReadableDatabase().query("trackpoints", null, Columns.TRACK_ID + "=" + String.valueOf(pID), null, null, null,
					Columns.TIMESTAMP + " ASC");
			while (cur.moveToNext())
			{
				trackpoint.add(extractTrackPoint(cur));
			}
			cur.close();
			return trackpoint;
		}
	}

	public List<TrackPoint> findAllTrackPointsUnsent(long filterID)
	{
		List<TrackPoint> unsentPoints = new ArrayList<TrackPoint>();
		synchronized (mFactory)
		{
			// A filterID of -1 drops the track condition and returns unsent points of all tracks.
			Cursor cur = mFactory.getReadableDatabase().query("trackpoints", null,
					(filterID != -1) ? Columns.UPLOADED + " = 0 AND " + Columns.TRACK_ID + "=" + String.valueOf(filterID) : Columns.UPLOADED + " = 0",
					null, null, null, Columns.TIMESTAMP + " ASC");

			while (cur.moveToNext())
			{
				unsentPoints.add(extractTrackPoint(cur));
			}

			cur.close();
			return unsentPoints;
		}
	}

	public int countTrackPoints(long pTrackID, CountType pType)
	{
		synchronized (mFactory)
		{
			SQLiteDatabase db = mFactory.getReadableDatabase();
			String filter = Columns.TRACK_ID + "=" + String.valueOf(pTrackID);
			if (pType == CountType.Unsent)
			{
				filter = filter + " AND " + Columns.UPLOADED + " = 0";
			}
			Cursor cur = db.query("trackpoints", null, filter, null, null, null, Columns.TIMESTAMP + " ASC");
			int tmp = cur.getCount();
			cur.close();
			return tmp;
		}
	}

	public List<TrackPoint> findUnsentTrackPointsForCurrentServerUser(long pOmmitID)
	{
		List<TrackPoint> trackpoint = new ArrayList<TrackPoint>();
		// Without a host name nothing can be matched to a server, so an empty list is returned
		// before the database is touched.
		if ((UserPreferences.sharedPrefs().hostName() == null) || (UserPreferences.sharedPrefs().hostName().length() == 0))
		{
			return trackpoint;
		}
		synchronized (mFactory)
		{
			SQLiteDatabase db = mFactory.getReadableDatabase();
			// Keeps unsent points of tracks other than pOmmitID whose username matches or is empty
			// and whose serverUri equals the host, is the host plus a colon and port (host:8080
			// matches host:%), or is empty.
			String filter = " WHERE trackpoints.trackid = tracks._id AND tracks._id != " + Long.toString(pOmmitID) + " AND trackpoints.uploaded = 0"
					+ " AND (tracks.username = ? OR tracks.username = \"\")"
					+ " AND (tracks.serverUri = ? OR tracks.serverUri LIKE ? OR tracks.serverUri = \"\")";
			// user name and host are bound as arguments instead of being concatenated into the SQL
			String[] filterArgs = { String.valueOf(UserPreferences.sharedPrefs().userName()), UserPreferences.sharedPrefs().hostName(),
					UserPreferences.sharedPrefs().hostName() + ":%" };

			// Only trackpoints columns are selected, so _id refers to the point rather than the
			// track when extractTrackPoint looks it up.
			String select = "SELECT trackpoints._id,trackpoints.trackid\n" + ",trackpoints.timestamp\n" + ",trackpoints.latitude\n"
					+ ",trackpoints.longitude\n" + ",trackpoints.accuracy\n" + ",trackpoints.altitude\n" + ",trackpoints.speed\n"
					+ ",trackpoints.uploaded\n" + ",trackpoints.provider FROM " + "trackpoints,tracks";
			// String.valueOf passes a null user name as the text "null", so then only tracks with
			// that username or an empty one match.
			Cursor cur = db.rawQuery(select + filter, filterArgs);

			while (cur.moveToNext())
			{
				trackpoint.add(extractTrackPoint(cur));
			}
			cur.close();
			return trackpoint;
		}
	}

	// ################# PRIVATE FUNCTIONS ########################

	private TrackPoint extractTrackPoint(Cursor pCursor)
	{
		// Columns are found by name, so the column order of the query does not matter.
		TrackPoint tmp = new TrackPoint();
		tmp.setId(pCursor.getLong(pCursor.getColumnIndex(Columns.ID)));
		tmp.setTrackID(pCursor.getLong(pCursor.getColumnIndex(Columns.TRACK_ID)));
		Date d = new Date();
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddkkmmss");
		try
		{
			// If the text does not parse, d keeps the current time set above instead of failing.
			d = format.parse(pCursor.getString(pCursor.getColumnIndex(Columns.TIMESTAMP)));
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}
		tmp.setTimestamp(d.getTime());
		tmp.setLatitude(pCursor.getDouble(pCursor.getColumnIndex(Columns.LATITUDE)));
		tmp.setLongitude(pCursor.getDouble(pCursor.getColumnIndex(Columns.LONGITUDE)));
		tmp.setAltitude(pCursor.getFloat(pCursor.getColumnIndex(Columns.ALTITUDE)));
		tmp.setAccuracy(pCursor.getInt(pCursor.getColumnIndex(Columns.ACCURACY)));
		tmp.setSpeed(pCursor.getFloat(pCursor.getColumnIndex(Columns.SPEED)));
		// Only the value 1 counts as uploaded; any other stored value reads as false.
		tmp.isUploaded = (pCursor.getInt(pCursor.getColumnIndex(Columns.UPLOADED)) == 1) ? true : false;
		tmp.setProvider(pCursor.getString(pCursor.getColumnIndex(Columns.PROVIDER)));
		return tmp;
	}
}
