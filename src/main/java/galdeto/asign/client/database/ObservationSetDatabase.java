package galdeto.asign.client.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import galdeto.asign.client.UserPreferences;
import galdeto.asign.client.entity.ObservationSet;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The ObservationSetDatabase contains all methods to manipulate the observation_sets table
 * 
 * One has to get an instance of the database to interact with it. To create one,
 * call @link getInstance(Context context).
 * 
 */
public class ObservationSetDatabase extends BaseDatabase {
	
	public static class Columns {
		public final static String ID = "_id";
		public final static String DESCRIPTION = "description";
		public final static String CREATED = "created";
		public final static String READY_TO_UPLOAD = "readytoupload";
		public final static String USERNAME = "username";
	}
	
	/**
	 * created and readytoupload are NOT NULL, and username defaults to an empty string, which is
	 * also what toContentValues writes for a null username.
	 */
	protected static final String CREATE_SQL = "create table observation_sets" +
			"(_id integer primary key autoincrement," + Columns.DESCRIPTION + " text," + Columns.CREATED +
			" integer not null," +
			Columns.READY_TO_UPLOAD + " integer not null," +
			Columns.USERNAME + " TEXT NOT NULL DEFAULT '');";
	
	/**
	 * One instance per process, created by getInstance and also used by the static
	 * createObservationSet.
	 */
	private static ObservationSetDatabase mInstance;
	private static final String TAG = "ObservationSetDB";

	private ObservationSetDatabase(Context context) {
		super();
		mFactory = DatabaseFactory.getInstance(context);
		mContext = context;
	}
	
	/**
	 * Gets an instance of the ObservationSetDatabase object.
	 * 
	 * @param context - the context, use the ApplicationContext to avoid leaks
	 */
	public static ObservationSetDatabase getInstance(Context context) {
		// A null context never creates the instance, so the first call must pass one. Later calls
		// may pass null and still get the existing instance; before that they get null.
		if (mInstance == null && context != null) {
			mInstance = new ObservationSetDatabase(context);
		}
		
		return mInstance;
	}
	
	/**
	 * Static method to create a new observation set and make it the current one.
	 * 
	 * This method deletes the current set if no image has been taken from it
	 * 
	 * @param description - set name
	 * @return Id of new set, -1 if failed
	 */
	public static long createObservationSet(String description) {
		// The static path needs getInstance to have been called first; otherwise it returns -1
		// without touching the database.
		if (mInstance == null) {
			Log.e(TAG, "Can't call static createObservationSet method before initialising ObservationSetDatabase");
			return -1;
		}
		
		//First delete current set if empty
		mInstance.deleteCurrentSetIfEmpty();
		
		// The new set becomes current, replacing the id that deleteCurrentSetIfEmpty may just have
		// reset to -1.
		return mInstance.createNewObservationSet(description, UserPreferences.sharedPrefs().isAutomaticUploadOn(), true);
	}

	/**
	 * The date pattern starts with a space, so "Trip" becomes "Trip" plus a space and a
	 * minute-precision timestamp in the default locale.
	 */
	public long createNewObservationSet(String description, boolean isReadyToUpload, boolean becomeCurrentSet) {
		//Build description
		SimpleDateFormat format = new SimpleDateFormat(" yyyy-MM-dd HH:mm", Locale.getDefault());
		
		// A null description becomes the text "null" followed by the timestamp, through Java
		// string concatenation.
		description = description + format.format(new Date());
		
		//Create set and store in Database
		ObservationSet newSet = new ObservationSet();
		
		newSet.setDescription(description);
		newSet.setReadyToUpload(isReadyToUpload);
				
		// The id is read only after store, because store sets it on the entity when it inserts.
		store(newSet);

		if (becomeCurrentSet == true) {
			UserPreferences.sharedPrefs().setCurrentObservationSetId(newSet.getId());
		}
		Log.d(TAG, "Created new observation set with id " + newSet.getId() + (becomeCurrentSet ? ", set as current" : "did NOT set as current set"));
		return newSet.getId();
	}

	/**
	 * Returns true only when a current set exists and has no observation links. In that case its
	 * row is removed and the current-set preference goes back to -1, meaning no current set.
	 */
	public boolean deleteCurrentSetIfEmpty() {
		 long currentSetId;
		 UserPreferences prefs = UserPreferences.sharedPrefs();
		 currentSetId = prefs.getCurrentObservationSetId();
		 boolean setIsDeleted = false;
		 
		if (currentSetId != -1) {
			//If current set contains no images, delete it!
			int numberOfImages = ObservationSetObservationDatabase.getInstance(mContext).findById(currentSetId, FilterCriteria.None).size();
			
			if (numberOfImages == 0) {
				Log.i(TAG, "Clearing empty observation set!");
				ObservationSet setToDelete = findById(currentSetId, FilterCriteria.None);
				if (setToDelete != null) {
					remove(setToDelete);
				}
				prefs.setCurrentObservationSetId(-1);
				setIsDeleted = true;
			}
		}
		return setIsDeleted;
	}

	/**
	 * Stores the entity in the database.
	 * @param entity The entity to save.
	 * @return the unique identifier of the entity.
	 */
	public long store(ObservationSet entity) {
		// Every method here locks on mFactory, so its reads and writes do not interleave with each
		// other.
		synchronized(mFactory) {
			long result = -1;

			ContentValues vals = toContentValues(entity);
			SQLiteDatabase db = mFactory.getWritableDatabase();

			// An entity with an id updates its row in place. Otherwise a row is inserted and the
			// new row id is copied into the entity; insert gives -1 on failure. The method returns
			// the entity id, not the update count.
			if (entity.hasId()) {
				result = db.update("observation_sets", vals, "_id=" + entity.getId(), null);
			} else {
				result = db.insert("observation_sets", null, vals);
				entity.setId(result);
			}

			return entity.getId();
		}
		
	}
	
	/**
	 * Removes an entity from the database.
	 * @param entity the entity to remove
	 */
	public void remove(ObservationSet entity) {
		synchronized(mFactory) {
			SQLiteDatabase db = mFactory.getWritableDatabase();
			db.delete("observation_sets", Columns.ID + "=" + entity.getId(), null);
		}
	}
	
	/**
	 * Removes all the observation sets that contain no actual observations
	 */
	public void removeEmptyObservationSets() {
		synchronized (mFactory) {
			SQLiteDatabase db = mFactory.getWritableDatabase();
			
			// Deletes every set whose id appears in no link row. observationSetId is NOT NULL in
			// that table, so the NOT IN subquery never sees a null that would make it match
			// nothing.
			db.delete(
					"observation_sets",
					String.format(" %s NOT IN (SELECT DISTINCT %s FROM %s )",
							Columns.ID,
							ObservationSetObservationDatabase.Columns.OBSERVATION_SET_ID,
							"observation_sets_observations"), null);
		}
	}
	
	/**
	 * Finds all the empty observation sets
	 */
	public List<ObservationSet> findEmptyObservationSets(FilterCriteria filter) {
		List<ObservationSet> observationSets = new ArrayList<ObservationSet>();
		
		synchronized (mFactory) {
			SQLiteDatabase db = mFactory.getReadableDatabase();
			
			// Same subquery as removeEmptyObservationSets, narrowed further by the filter.
			Cursor cursor = db.query(
					"observation_sets",
					null,
					appendFilterToWhereClause(String.format(" %s NOT IN (SELECT DISTINCT %s FROM %s )",
									Columns.ID,
									ObservationSetObservationDatabase.Columns.OBSERVATION_SET_ID,
									"observation_sets_observations"), filter),
					null,
					null,
					null,
					null);
			
			while (cursor.moveToNext()) {
				ObservationSet mySet = extractObservationSet(cursor);
				observationSets.add(mySet);
			}
			
			cursor.close();
		}
		return observationSets;
	}
	
	/**
	 * Clears all collections from the database.
	 */
	public void clearAllCollections() {
		synchronized (mFactory) {
			SQLiteDatabase db = mFactory.getWritableDatabase();
			// Both tables are cleared, so no link rows are left pointing at removed sets.
			db.delete("observation_sets", null, null);
			
			db.delete("observation_sets_observations",null,null);
		}
	}
	
	/**
	 * Finds an observation set by its identifier
	 * @param id of the observation set
	 * @param filter the filter to apply to the entity
	 * @return An observation set if found, otherwise null
	 */
	public ObservationSet findById(long id, FilterCriteria filter) {
		synchronized (mFactory) {
			ObservationSet entity = null;

			SQLiteDatabase db = mFactory.getReadableDatabase();

			Cursor cursor = db.query(
					"observation_sets",
					null,
					appendFilterToWhereClause(Columns.ID + "=" + id, filter),
					null,
					null,
					null,
					null);
			// _id is the primary key, so at most one row matches.
			if (cursor.moveToFirst()) {
				entity = extractObservationSet(cursor);
			}

			cursor.close();

			return entity;
		}
	}

	
	/**
	 * Returns all the observation sets available
	 * @param filter - the filter to apply to the entities
	 * @return A list of all observation sets
	 */
	public List<ObservationSet> findAll(FilterCriteria filter) {
		synchronized (mFactory) {
			List<ObservationSet> sets = new ArrayList<ObservationSet>();
	
			SQLiteDatabase db = mFactory.getReadableDatabase();
			// An empty base clause leaves the filter alone to form the where clause. Results come
			// newest first by created.
			Cursor cursor = db.query("observation_sets", null, appendFilterToWhereClause("",filter), null, null, null, Columns.CREATED + " DESC");
			
			while (cursor.moveToNext()) {
				ObservationSet set = extractObservationSet(cursor);
				sets.add(set);
			}
	
			cursor.close();
			return sets;
		}
	}

	private ContentValues toContentValues(ObservationSet entity) {
		ContentValues cv = new ContentValues();

		if (entity.hasId()) { cv.put(Columns.ID, entity.getId()); }

		cv.put(Columns.DESCRIPTION, entity.getDescription());
		cv.put(Columns.CREATED, entity.getCreated());
		cv.put(Columns.READY_TO_UPLOAD, entity.isReadyToUpload() ? 1 : 0);
		// A null username is stored as an empty string to satisfy the NOT NULL column.
		cv.put(Columns.USERNAME, (entity.username == null ? "" : entity.username));

		return cv;
	}
	
	/**
	 * Columns are looked up by name, so their order in the query result does not matter.
	 */
	private ObservationSet extractObservationSet(Cursor cursor) {
		long id = cursor.getLong(cursor.getColumnIndex(Columns.ID));
		String description = cursor.getString(cursor.getColumnIndex(Columns.DESCRIPTION));
		long created = cursor.getLong(cursor.getColumnIndex(Columns.CREATED));
		
		ObservationSet entity = new ObservationSet();
		entity.setId(id);
		entity.setDescription(description);
		entity.setCreated(created);
		entity.setReadyToUpload(cursor.getInt(cursor.getColumnIndex(Columns.READY_TO_UPLOAD)) == 1);
		entity.username = cursor.getString(cursor.getColumnIndex(Columns.USERNAME));
		return entity;		
	}


	/**
	 * Names the column that holds the owning user's name.
	 */
	@Override
	protected String usernameColumnName() {
		return Columns.USERNAME;
	}
}
