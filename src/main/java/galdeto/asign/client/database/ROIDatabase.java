/*
 * Stores and reads region-of-interest records in the SQLite table rois through a lazily created
 * singleton backed by a DatabaseFactory. Each public method takes the factory object's monitor,
 * opens a readable or writable database from it and runs one query, insert, update or delete. Rows
 * become objects through extractROI, which first looks up the parent row in observations to pick
 * the subclass, then fills the fields and optionally calls inflateData. Objects become rows
 * through toContentValues. getInstance(Context) must run once before the no-argument getInstance
 * returns anything but null.
 */
package galdeto.asign.client.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import galdeto.asign.client.entity.Entity;
import galdeto.asign.client.entity.rois.GenericROI;
import galdeto.asign.client.entity.rois.VideoROI;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ROIDatabase extends BaseDatabase {
	private static final String TAG = "ROIDatabase";
	
	/**
	 * Created once by getInstance(Context); later contexts passed in are ignored.
	 */
	private static ROIDatabase mInstance;
	
	protected static final String CREATE_SQL = "CREATE TABLE " + Columns.TABLE
	        + " (" + Columns.ID + " INTEGER PRIMARY KEY,"
	        
	        + Columns.OBSERVATION_ID + " INTEGER NOT NULL,"
	        + Columns.SERVER_ROI_ID + " INTEGER NOT NULL,"
	        + Columns.SERVER_HOST + " TEXT,"
	        
	        + Columns.HASH + " TEXT,"
	        + Columns.FILENAME + " TEXT,"
	        + Columns.FILESIZE + " INTEGER NOT NULL DEFAULT 0,"
	        
	        + Columns.ORIGINAL_REQUEST + " TEXT,"
	        + Columns.EXTRA_DATA_JSON + " TEXT,"
	        
	        + Columns.REQUEST_DATE + " INTEGER NOT NULL DEFAULT 0,"
	        + Columns.START_SEND_DATE + " INTEGER NOT NULL DEFAULT 0,"
	        + Columns.FINISH_SEND_DATE + " INTEGER NOT NULL DEFAULT 0"
	        + ");";
	
	/**
	 * Holds the same table definition as CREATE_SQL, as a separate constant.
	 */
	protected static final String CREATE_IN_UPDATE_SQL = 
																	"CREATE TABLE " + Columns.TABLE + " ("
																	        + Columns.ID + " INTEGER PRIMARY KEY,"
																	        
																	        + Columns.OBSERVATION_ID + " INTEGER NOT NULL,"
																	        + Columns.SERVER_ROI_ID + " INTEGER NOT NULL,"
																	        + Columns.SERVER_HOST + " TEXT,"
																	        
																	        + Columns.HASH + " TEXT,"
																	        + Columns.FILENAME + " TEXT,"
																	        + Columns.FILESIZE + " INTEGER NOT NULL DEFAULT 0,"
																	        
																	        + Columns.ORIGINAL_REQUEST + " TEXT,"
																	        + Columns.EXTRA_DATA_JSON + " TEXT,"
																	        
																	        + Columns.REQUEST_DATE + " INTEGER NOT NULL DEFAULT 0,"
																	        + Columns.START_SEND_DATE + " INTEGER NOT NULL DEFAULT 0,"
																	        + Columns.FINISH_SEND_DATE + " INTEGER NOT NULL DEFAULT 0"
																	        + ");"
																	        ;
				
	/**
	 * Exercises lockForID and unlockForID from a background thread: one unlock too many, a lock on
	 * a second ID, then a nested lock. It uses the no-argument getInstance, so the singleton must
	 * already hold a context when these calls run.
	 */
	public static final Runnable lockTestRunnable = new Runnable()
	{
		@Override
		public void run() {
			try {
				// The five-second wait gives the app time to create the singleton before the first
				// getInstance() call.
				Thread.sleep(5000);
				
				Log.e(Thread.currentThread().getName(), "1. Locking for ID 1");
				ROIDatabase.getInstance().lockForID(1);
				Log.e(Thread.currentThread().getName(), "Sleeping for 1");
				Thread.sleep(1000);
				Log.e(Thread.currentThread().getName(), "Unlocking for ID 1");
				ROIDatabase.getInstance().unlockForID(1);
				Log.e(Thread.currentThread().getName(), "Unlocking for ID 1 again - this should procure an error");
				ROIDatabase.getInstance().unlockForID(1);
				Log.e(Thread.currentThread().getName(), "2. Locking for ID 1 again");
				ROIDatabase.getInstance().lockForID(1);
				Log.e(Thread.currentThread().getName(), "Sleeping for 1");
				Thread.sleep(1000);
				Log.e(Thread.currentThread().getName(), "3. Locking for ID 2");
				ROIDatabase.getInstance().lockForID(2);
				Log.e(Thread.currentThread().getName(), "Sleeping for 1");
				Thread.sleep(1000);
				Log.e(Thread.currentThread().getName(), "Unlocking for ID 2");
				ROIDatabase.getInstance().unlockForID(2);
				Log.e(Thread.currentThread().getName(), "4. Locking for ID 1 - should be fine");
				ROIDatabase.getInstance().lockForID(1);
				Log.e(Thread.currentThread().getName(), "Sleeping for 1");
				Thread.sleep(1000);
				Log.e(Thread.currentThread().getName(), "Unlocking for ID 1 x2");
				ROIDatabase.getInstance().unlockForID(1);
				Log.e(Thread.currentThread().getName(), "Unlocking for ID 1 x1");
				ROIDatabase.getInstance().unlockForID(1);
				Log.e(Thread.currentThread().getName(), "Done");
			} 
			catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * The factory stored here is also the object that every database method in this class
	 * synchronizes on.
	 */
	private ROIDatabase(Context context)
	{
		this.mFactory = DatabaseFactory.getInstance(context);
		this.mContext = context;
	}
	
	public static ROIDatabase getInstance(Context context)
	{
		// With no instance yet and a null context this returns null rather than creating one.
		if (null == mInstance && context != null)
		{
			mInstance = new ROIDatabase(context);
		}
		 
		return mInstance;
	}
	
	public static ROIDatabase getInstance()
	{
		// Only logs; the possibly null instance is still returned, so callers must have primed it
		// with getInstance(Context).
		if (null == mInstance || null == mInstance.mContext)
		{
			Log.e("ROIDatabase", "can't use getInstance() yet as we haven't primed the ROIDatabase with a context. use getInstance(Context) first!");
		}
		
		return mInstance;
	}
	
	/**
	 * Log all rows in the table. Only for debugging!
	 */
	@SuppressWarnings("unused")
	public void debugLogRows()
	{
		// All rows are read and the cursor is closed before any logging, so the lock is held for
		// the whole dump.
		synchronized (mFactory) 
		{
			List<GenericROI> list = new ArrayList<GenericROI>();
			SQLiteDatabase db = mFactory.getReadableDatabase();
			
			String selection = null;
			String[] selectionArgs = null;
			String orderBy = null;
			String having = null;
			String groupBy = null;
			
			Cursor cursor = db.query(Columns.TABLE, null,
					selection, selectionArgs, groupBy, having, orderBy);
			
			while (cursor.moveToNext())
			{
				GenericROI roi = extractROI(cursor, true);
				if (roi != null)
				{
					list.add(roi);
				}
			}
			
			cursor.close();
			
			for (GenericROI roi : list)
			{
				Log.w(TAG, "Found ROI: " + roi.toString());
			}
		}
	}
	
	/**
	 * Returns the row ID. An update that matches no row resets the object's ID to -1 and returns
	 * -1. For an insert, the value is whatever SQLiteDatabase.insert returns, which is -1 on
	 * failure.
	 */
	public long store(GenericROI roi)
	{
		synchronized (mFactory) 
		{
			SQLiteDatabase db = mFactory.getWritableDatabase();
			ContentValues cv = toContentValues(roi);
			
			// if ID set, update, otherwise insert
			if (roi.hasID())
			{
				// The ID is a long, so building the clause by concatenation gives plain digits,
				// for example "_id=42".
				String whereClause = Columns.ID + "=" + String.valueOf(roi.getID());
				String[] whereArgs = null;
				
				int rowsAffected = db.update(Columns.TABLE, cv, whereClause, whereArgs);
				if (rowsAffected == 0)
				{
					Log.e(TAG, "ERROR: Tried to update a message (as it had an ID) but that ID not found in the database.");
					// Marks the object as unsaved so that a later store call inserts it as a new
					// row.
					roi.setID(-1);
				}
			}
			else
			{
				long id = db.insert(Columns.TABLE, null, cv);
				roi.setID(id);
			}
			
			return roi.getID();
		}
	}
	
	/**
	 * Deletes by local row ID only; the object keeps its ID afterwards.
	 */
	public void remove(GenericROI roi)
	{
		synchronized (mFactory) 
		{
			SQLiteDatabase db = mFactory.getWritableDatabase();
			
			String whereClause = Columns.ID + "=" + String.valueOf(roi.getID());
			String[] whereArgs = null;
			
			db.delete(Columns.TABLE, whereClause, whereArgs);
		}
	}
	
	public GenericROI findByServerID(String serverURI, long serverROIID)
	{
		synchronized (mFactory) 
		{
			GenericROI roi = null;
			
			SQLiteDatabase db = mFactory.getReadableDatabase();
			
			// The server ROI ID alone does not identify a row; it must be paired with the host,
			// and the host condition comes from safeSQLStringCondition.
			String whereClause = Columns.SERVER_ROI_ID + "=" + String.valueOf(serverROIID) + " AND " + safeSQLStringCondition(Columns.SERVER_HOST, serverURI);
			String[] whereArgs = null;
			String orderBy = null;
			String having = null;
			String groupBy = null;
			
			Cursor cursor = db.query(Columns.TABLE, null,
					whereClause, whereArgs, groupBy, having, orderBy);
			
			// Only the first matching row is returned; any further duplicates are ignored.
			if (cursor.moveToFirst())
			{
				roi = extractROI(cursor, true);
			}
			
			cursor.close();
			
			return roi;
		}
	}
	

	
	/**
	 * Returns null when no row has this local ID, or when extractROI gives no object for the row's
	 * type.
	 */
	public GenericROI findByID(long localROIID)
	{
		synchronized (mFactory) 
		{
			GenericROI roi = null;
			
			SQLiteDatabase db = mFactory.getReadableDatabase();
			
			String whereClause = Columns.ID + "=" + String.valueOf(localROIID);
			String[] whereArgs = null;
			String orderBy = null;
			String having = null;
			String groupBy = null;
			
			Cursor cursor = db.query(Columns.TABLE, null,
					whereClause, whereArgs, groupBy, having, orderBy);
			
			if (cursor.moveToFirst())
			{
				roi = extractROI(cursor, true);
			}
			
			cursor.close();
			
			return roi;
		}
	}

	/**
	 * A FINISH_SEND_DATE of 0, the column default, counts as not yet fully sent. With a null type
	 * every such row is returned; otherwise the rows are joined to their parent observation and
	 * filtered on its type.
	 */
	public List<GenericROI> findPendingROIsByType(Entity.Type type) {
		synchronized (mFactory) 
		{
			List<GenericROI> list = new ArrayList<GenericROI>();

			SQLiteDatabase db = mFactory.getReadableDatabase();
			
			String querystring;
			if (type==null){
				querystring= "SELECT * "+
					"FROM "+Columns.TABLE+" "+
					"WHERE "+Columns.FINISH_SEND_DATE+" = 0" 
					;
			} else {
				// Selects only the rois.* columns, so extractROI sees the same column names as in
				// a plain table query.
				querystring= "SELECT "+Columns.TABLE+".* "+
					"FROM "+Columns.TABLE+",observations "+
					"WHERE "+Columns.TABLE+"."+Columns.OBSERVATION_ID+" = observations._id "+
					"AND "+Columns.TABLE+"."+Columns.FINISH_SEND_DATE+" = 0 "+ 
					" AND observations.type = "+String.valueOf(type.ordinal())
					;
			}
				
			Cursor cursor = db.rawQuery(querystring, null);
			
			while (cursor.moveToNext())
			{
				GenericROI roi = extractROI(cursor, true);
				if (roi != null)
				{
					list.add(roi);
				}
				else {
					// Rows whose observation type maps to no ROI class are logged and left out of
					// the list.
					Log.e(TAG, "Got null roi? "+querystring );
				}
			}
			
			cursor.close();
			
			return list;
		}
	}
	
	/**
	 * Returns all ROIs associated with a given entity ID. Assuming there are any ... 
	 */
	public List<GenericROI> findROIsForEntityID(long entityID, boolean inflateData)
	{
		synchronized (mFactory) 
		{
			List<GenericROI> list = new ArrayList<GenericROI>();

			SQLiteDatabase db = mFactory.getReadableDatabase();
			
			// Matches on the observation row ID; an ID with no rows gives an empty list.
			String whereClause = Columns.OBSERVATION_ID + "=" + String.valueOf(entityID);
			String[] whereArgs = null;
			String orderBy = null;
			String having = null;
			String groupBy = null;
			
			Cursor cursor = db.query(Columns.TABLE, null,
					whereClause, whereArgs, groupBy, having, orderBy);
			
			while (cursor.moveToNext())
			{
				// Passing false skips inflateData, giving lighter objects when only the stored
				// fields are needed.
				GenericROI roi = extractROI(cursor, inflateData);
				if (roi != null)
				{
					list.add(roi);
				}
			}
			
			cursor.close();
			
			return list;
		}
	}
	
	/**
	 * Deletes all ROIs.
	 */
	public void clearAllROIs() {
		synchronized (mFactory) 
		{
			SQLiteDatabase db = mFactory.getWritableDatabase();
			
			// A null where clause makes SQLiteDatabase.delete remove every row of the table.
			String whereClause = null;
			String[] whereArgs = null;
			
			db.delete(Columns.TABLE, whereClause, whereArgs);
		}
	}

	/**
	 * Converts an ROI (Java) to a DB object.
	 */
	private ContentValues toContentValues(GenericROI roi)
	{
		// The local _id is never written here, so an update keeps the row's key and an insert lets
		// SQLite assign one.
		ContentValues cv = new ContentValues();
		
		cv.put(Columns.OBSERVATION_ID, roi.observationID);
		cv.put(Columns.SERVER_ROI_ID, roi.serverROIID);
		cv.put(Columns.SERVER_HOST, roi.serverHost);
		cv.put(Columns.HASH, roi.hashMD5);
		cv.put(Columns.FILENAME, roi.filename);
		cv.put(Columns.FILESIZE, roi.fileSize);
		cv.put(Columns.ORIGINAL_REQUEST, roi.originalRequest);
		// A null extraData is stored as SQL NULL, which extractROI then leaves unparsed.
		cv.put(Columns.EXTRA_DATA_JSON, roi.extraData == null ? null : roi.extraData.toString());
		cv.put(Columns.REQUEST_DATE, roi.requestReceivedDate);
		cv.put(Columns.START_SEND_DATE, roi.sendBeginDate);
		cv.put(Columns.FINISH_SEND_DATE, roi.sendFinishedDate);
		
		return cv;
	}
	
	/**
	 * Converts a DB object into a Java object
	 */
	private GenericROI extractROI(Cursor cursor, boolean inflateData)
	{
		GenericROI roi = null;
		
		// the ROI we extract is of the right class, according to
		// the parent observation
		long taskID = cursor.getLong(cursor.getColumnIndex(Columns.OBSERVATION_ID));
		// This runs a second query on observations while the caller's cursor is still open;
		// callers already hold the mFactory lock.
		Entity.Type type = extractType(taskID);
		switch (type)
		{
		// PHOTO and AUDIO give no object, so the method logs and returns null for those rows.
		case PHOTO:
			roi = null;
			break;
		case VIDEO:
			roi = new VideoROI();
			break;
		case AUDIO:
			roi = null;
			break;
		case UNKNOWN:
			// Rows whose observation is missing or untyped come back as an anonymous GenericROI
			// whose inflateData does nothing.
			roi = new GenericROI() {
				@Override
				public void inflateData() {
				}
			};
			break;
		}
		
		if (roi == null)
		{
			Log.e(TAG, "Couldn't extract ROI with type " + type + ", programming error?");
			return null;
		}
		
		roi.setID(cursor.getLong(cursor.getColumnIndex(Columns.ID)));
		roi.observationID = cursor.getLong(cursor.getColumnIndex(Columns.OBSERVATION_ID));
		roi.serverROIID = cursor.getLong(cursor.getColumnIndex(Columns.SERVER_ROI_ID));
		roi.serverHost = cursor.getString(cursor.getColumnIndex(Columns.SERVER_HOST));
		roi.hashMD5 = cursor.getString(cursor.getColumnIndex(Columns.HASH));
		roi.filename = cursor.getString(cursor.getColumnIndex(Columns.FILENAME));
		roi.fileSize = cursor.getLong(cursor.getColumnIndex(Columns.FILESIZE));
		roi.originalRequest = cursor.getString(cursor.getColumnIndex(Columns.ORIGINAL_REQUEST));
		
		// A JSON parse failure is only logged; the remaining fields are still filled and the
		// object is returned.
		String jsonData = cursor.getString(cursor.getColumnIndex(Columns.EXTRA_DATA_JSON));
		if (jsonData != null)
		{
			try {
				roi.extraData = new JSONObject(jsonData);
			}
			catch (JSONException e)
			{
				Log.e(TAG, "Couldn't create extra JSON data for ROI ID=" + roi.getID() + "! JSON exception.");
				e.printStackTrace();
			}
		}
		
		roi.requestReceivedDate = cursor.getLong(cursor.getColumnIndex(Columns.REQUEST_DATE));
		roi.sendBeginDate = cursor.getLong(cursor.getColumnIndex(Columns.START_SEND_DATE));
		roi.sendFinishedDate = cursor.getLong(cursor.getColumnIndex(Columns.FINISH_SEND_DATE));
		
		if (inflateData)
		{
			// Called last, so inflateData can rely on every stored field, such as filename,
			// already being set.
			roi.inflateData();
		}
		
		return roi;
	}
	
	/** This will find the linked Entity and return the type of it
	 * */
	private Entity.Type extractType(long taskID) {
		// Defaults to UNKNOWN, which is also returned when the observation row or its type column
		// is absent.
		Entity.Type temp_type = Entity.Type.UNKNOWN;
				
		// For example, taskID 7 builds the query "... WHERE _id = 7"; with no such observation,
		// moveToFirst fails and the error is logged.
		Cursor cursor = mFactory.getReadableDatabase().rawQuery("SELECT type FROM observations WHERE _id = " + taskID, null);
		
		boolean needsError=true;
		
		if (cursor.moveToFirst()) {
			int colInd=cursor.getColumnIndex("type");
			
			// getColumnIndex returns -1 for a column that is absent, so this guards the getInt
			// call.
			if (colInd>-1) {
				needsError=false;
				temp_type= Entity.Type.fromInt(cursor.getInt(colInd));
			}
		}
		cursor.close();
		if (needsError) {
			Log.e(TAG, "Couldn't extract type of ROI from Observation table, as roi.observationID doesn't correlate with any observations ("+taskID+")");
		}
		
		return temp_type;
	}
	
	/**
	 * Column names shared by the schema strings, the queries and the cursor reads; renaming one
	 * here changes all of them together.
	 */
	public static class Columns 
	{
		public static final String TABLE = "rois";
	
		public static final String ID = "_id";
		/**
		 * Its value is the _id of a row in observations; extractType reads that row's type.
		 */
		public static final String OBSERVATION_ID = "ObservationID"; // it's a pointer to a Observation database row
		public static final String SERVER_ROI_ID = "ServerROIID"; // the ROI database index on the server
		public static final String SERVER_HOST = "ServerHost"; // server host
		
		public static final String HASH = "Hash"; // md5
		public static final String FILENAME = "Filename"; // local filename
		public static final String FILESIZE = "FileSize"; // local filesize
		
		public static final String ORIGINAL_REQUEST = "OriginalRequest"; // the original request
		public static final String EXTRA_DATA_JSON = "ExtraDataJSON";
		
		public static final String REQUEST_DATE = "RequestDate";
		public static final String START_SEND_DATE = "StartSendDate"; // date sending actually started
		public static final String FINISH_SEND_DATE = "FinishSendDate";
		
	}

	/**
	 * Tells BaseDatabase which column in this table holds the server host.
	 */
	@Override
	protected String serverURIColumnName() {
		return Columns.SERVER_HOST;
	}
}
