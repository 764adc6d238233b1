/*
 * Shared base for the photo and video importers. It supplies a lookup of an already stored entity
 * by content hash and a local broadcast announcing a finished import.
 */
package galdeto.asign.client.importer;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import galdeto.asign.client.database.BaseDatabase;
import galdeto.asign.client.database.ObservationDatabase;
import galdeto.asign.client.entity.Entity;

public class ObservationImporter {

	public static final String kNewObservationImportedNotification = "kNewObservationImportedNotification";
	
	/**
	 * Returns the stored entity with a matching hash, searched with the Username filter, or null
	 * when there is none. The callers cast the result to their own entity type.
	 */
	Entity findDoubleUp(String hash) {
		Entity theReal;
		ObservationDatabase repository = ObservationDatabase.getInstance();
		if (repository.findAllHashValues(BaseDatabase.FilterCriteria.Username).contains(hash)) {
			theReal = repository.findByHash(hash, BaseDatabase.FilterCriteria.Username);
			Log.i("Importer", "Checking for double-up hash - found one!" ); 
		} else {
			Log.i("Importer", "Checked for double-up hash - it's original!" );
			theReal = null;
		}
		return theReal;
	}
	
	// Notifies local listeners that a new import has completed
	void broadcastImportComplete(Context context) {
		// Sent through LocalBroadcastManager with the kNewObservationImportedNotification action
		// and no extras.
		Intent intent = new Intent(kNewObservationImportedNotification);	
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
}
