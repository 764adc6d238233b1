/*
 * Maintains the observation_sets_observations link table, where each row pairs an observation set
 * id with an observation id under a composite primary key. One instance per process is created
 * lazily by getInstance, and every read and write is synchronized on the shared mFactory, the same
 * lock the observation set table uses. store and remove add or delete a single pair. The finders
 * read pairs by set or by observation, and findEntitiesForSetId joins to the observations table to
 * return full entities.
 */
package galdeto.asign.client.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import galdeto.asign.client.UserPreferences;
import galdeto.asign.client.entity.Entity;
import galdeto.asign.client.entity.ObservationSetObservation;

import java.util.ArrayList;
import java.util.List;

public class ObservationSetObservationDatabase extends BaseDatabase {
	
	public static class Columns {
		//primary keys
		public final static String OBSERVATION_SET_ID = "observationSetId";
		public final static String OBSERVATION_ID = "observationId";
	}
	
	/**
	 * Because of the composite primary key, inserting a (set, observation) pair that already
	 * exists fails, and store reports that as -1.
	 */
	protected static final String CREATE_SQL = "CREATE TABLE observation_sets_observations" +
			"(" + Columns.OBSERVATION_SET_ID + " INTEGER NOT NULL," + 
				  Columns.OBSERVATION_ID     + " INTEGER NOT NULL, " +
			    "PRIMARY KEY ("+Columns.OBSERVATION_SET_ID+","+Columns.OBSERVATION_ID+")"+
			");"; 
	
	private static ObservationSetObservationDatabase mInstance;
	private static final String TAG = "OSODatabase";

	private ObservationSetObservationDatabase(Context context) {
		super();
		mFactory = DatabaseFactory.getInstance(context);
		mContext = context;
	}
	
	/**
	 * Gets an instance of the ObservationSetObservationDatabase object.
	 * 
	 * @param context - the context, use the ApplicationContext to avoid leaks
	 */
	public static ObservationSetObservationDatabase getInstance(Context context) {
		// The instance is only built when context is non-null, so a first call with null returns
		// null.
		if (mInstance == null && context != null) {
			mInstance = new ObservationSetObservationDatabase(context);
		}
		
		return mInstance;
	}
	
	/**
	 * Returns the row id from insert, or -1 when the pair could not be inserted, for example
	 * because it is already in the set.
	 */
	public long store(ObservationSetObservation entity) {
		synchronized(mFactory) {
			long result = -1;

			ContentValues vals = toContentValues(entity);
			SQLiteDatabase db = mFactory.getWritableDatabase();
			try{
				result = db.insert("observation_sets_observations", null, vals);
			} catch (SQLiteConstraintException e) {
				//Ignore the exception and set return value to -1
				Log.w(TAG, "Couldn't insert image into set - it's probably already there!");
				result = -1;
			}
			return result;
		}
	}
	
	public void remove(ObservationSetObservation entity) {
		synchronized(mFactory) {
			SQLiteDatabase db = mFactory.getWritableDatabase();
			
			// Deletes only the row that matches both ids; the ids go into the where clause as
			// plain numbers.
			db.delete("observation_sets_observations", 
					Columns.OBSERVATION_SET_ID + "=" 
					+ entity.getObservationSetId() 
					+ " and " 
					+ Columns.OBSERVATION_ID
					+ "="
					+ entity.getObservationId(), 
					null);
		}
	}
	
	public List<Entity> findEntitiesForSetId(long observationSetId, List<Entity.Type> typeFilters, FilterCriteria filter) {
		synchronized (mFactory) {
			List<Entity> entities = new ArrayList<Entity>();

			SQLiteDatabase db = mFactory.getReadableDatabase();
			String query = "SELECT * FROM observations,observation_sets_observations";
			
			// Keeps only link rows for the given set whose observation belongs to the current user
			// or has an empty username, so observations without an owner appear for every user.
			query += " WHERE observation_sets_observations.observationId = observations._id" + " AND observation_sets_observations."+Columns.OBSERVATION_SET_ID + " = " + Long.toString(observationSetId) + 
					" AND (" +
					"observations.username = ?" 
					+ " OR " 
					+ "observations.username = \"\" " + 
					")";
			// The user name is bound as the only ? argument; String.valueOf turns a null name into
			// the text "null".
			Cursor cursor = db.rawQuery(query, new String[] { String.valueOf(UserPreferences.sharedPrefs().userName()) });
			// The result is discarded; the call only makes sure the ObservationDatabase instance
			// exists with mContext before its static extractEntity reads each row.
			ObservationDatabase.getInstance(mContext);
			
			while (cursor.moveToNext()) {
				Entity entity = ObservationDatabase.extractEntity(cursor);
				// A null or empty typeFilters keeps every entity; otherwise an entity is kept only
				// if its type is in the list.
				if(typeFilters == null || typeFilters.size() <= 0)
					entities.add(entity);
				else if(typeFilters.contains(entity.getType()))
					entities.add(entity);
			}

			cursor.close();

			return entities;
		}
	}
	
	public ArrayList<ObservationSetObservation> findById(long setId, FilterCriteria filter) {
		synchronized (mFactory) {
			ArrayList<ObservationSetObservation> entities = new ArrayList<ObservationSetObservation>();

			SQLiteDatabase db = mFactory.getReadableDatabase();
			// Returns every link row for the set, so the list size is the number of observations
			// in it; ObservationSetDatabase uses this count to decide whether the current set is
			// empty.
			Cursor cursor = db.query(
					"observation_sets_observations",
					null,
					Columns.OBSERVATION_SET_ID + "=" + setId,
					null,
					null,
					null,
					null);
			while (cursor.moveToNext()) {
				ObservationSetObservation entity = extractEntity(cursor);
				entities.add(entity);
			}

			cursor.close();

			return entities;
		}
	}

	public ArrayList<ObservationSetObservation> findByObservationID(long observationId, FilterCriteria filter) {
		synchronized (mFactory) {
			ArrayList<ObservationSetObservation> entities = new ArrayList<ObservationSetObservation>();

			SQLiteDatabase db = mFactory.getReadableDatabase();
			// Returns one pair for each set that contains the given observation.
			Cursor cursor = db.query(
					"observation_sets_observations",
					null,
					Columns.OBSERVATION_ID + "=" + observationId,
					null,
					null,
					null,
					null);
			while (cursor.moveToNext()) {
				ObservationSetObservation entity = extractEntity(cursor);
				entities.add(entity);
			}

			cursor.close();

			return entities;
		}
	}
	
	private ContentValues toContentValues(ObservationSetObservation entity) {
		ContentValues cv = new ContentValues();

		cv.put(Columns.OBSERVATION_SET_ID, entity.getObservationSetId());
		cv.put(Columns.OBSERVATION_ID, entity.getObservationId());

		return cv;
	}
	
	/**
	 * Reads both key columns by name, so any cursor over this table yields a pair.
	 */
	private ObservationSetObservation extractEntity(Cursor cursor) {
		long setId = cursor.getLong(cursor.getColumnIndex(Columns.OBSERVATION_SET_ID));
		
		long imgId = cursor.getLong(cursor.getColumnIndex(Columns.OBSERVATION_ID));
		
		return new ObservationSetObservation(setId, imgId);
	}
}
