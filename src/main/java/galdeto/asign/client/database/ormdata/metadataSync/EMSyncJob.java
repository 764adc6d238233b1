package galdeto.asign.client.database.ormdata.metadataSync;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import galdeto.asign.client.database.ormdata.ORMModel;

import java.util.Locale;

import org.greenrobot.greendao.query.LazyList;

/**
 * One queued sync job, meaning one server update for one entity and one data type. EMSyncManager
 * removes the row once the update succeeds.
 */
public class EMSyncJob extends ORMModel {

    /* Constant sync data type identifiers */
    public  static final int    SDTypeNullTest      = -1;
    /**
     * These values are stored in SYNC_DATA_TYPE, so changing one makes existing rows read as a
     * different type.
     */
    public  static final int    SDTypeVoiceCaption  = 0;
    public  static final int    SDTypeEntityPriority= 1;
    public  static final int    SDTypeEntityCaption = 2;
    public  static final int    SDTypeEntityLocation= 3;

    private Long    Id;
    private Long    entityID;
    private Integer syncDataType;
    private Boolean notifyUser;

    /**
     * Creates a job with no entity and the null test sync data type.
     * Prefer the constructor #EMSyncJob(Long, int).
     */
    public EMSyncJob() {
        super();
        entityID = 0L;
        syncDataType = SDTypeNullTest;
        notifyUser = false;
    }

    public EMSyncJob(Long _entityID, int _syncDataType) {
        super();
        entityID = _entityID;
        syncDataType = _syncDataType;
        notifyUser = false;
    }

    /**
     * EMSyncJobDao.readEntity uses this constructor. A field is null wherever its column is NULL.
     */
    public EMSyncJob(Long Id, Long entityID, Integer syncDataType, Boolean notifyUser) {
        this.Id = Id;
        this.entityID = entityID;
        this.syncDataType = syncDataType;
        this.notifyUser = notifyUser;
    }

    /**
     * Remove all already existing {@link EMSyncJob} objects with the same entity and sync data type.
     * @return Always true :(
     */
    public boolean removeDuplicates() {
        // The match uses both entityID and syncDataType. If this job is already stored, its own
        // row matches too.
        LazyList<EMSyncJob> dupList = Session().getEMSyncJobDao()
                .queryBuilder()
                .where(EMSyncJobDao.Properties.EntityID.eq(entityID))
                .where(EMSyncJobDao.Properties.SyncDataType.eq(syncDataType))
                .listLazy();
        // The deletes run in one transaction, so they commit together.
        beginTransaction();
        for  (EMSyncJob dup : dupList) {
            dup.remove();
            Log.w("EMSyncJob", "Found duplicate to remove: " + dup.entityID + " (" + dup.Id + ")");
        }
        endTransaction(true);
        // A LazyList holds an open cursor until it is closed.
        dupList.close();
        return true;
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(), "EMSyncJob: entityID (%d), syncDataType (%d), notifyUser (%b)", entityID, syncDataType, notifyUser);
    }

    @Override
    public void remove() {
        super.remove();
    }

    /**
     * Provide an external method for running any needed post update scripts for domain
     * model migration.
     * @param c Context to be used for any preferences or export methods needed.
     */
    public static void updateScript(Context c){
       SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);

       // Run update script #1 only once, then mark it as completed.
       if (!prefs.getBoolean("__EMSyncJob.DBUpdateCompleted__1", false)) {
           Log.d("EMSyncJob", "Performing update script #1");

           prefs.edit().putBoolean("__EMSyncJob.DBUpdateCompleted__1", true).apply();
       }
    }

    public Long getId() {
        return this.Id;
    }

    public void setId(Long id) {
        this.Id = id;
    }

    public Long getEntityID() {
        return this.entityID;
    }

    public void setEntityID(Long _id) {
        this.entityID = _id;
    }

    public Integer getSyncDataType() {
        return this.syncDataType;
    }

    public void setSyncDataType(Integer value) {
        this.syncDataType = value;
    }

    public Boolean getNotifyUser() {
        return this.notifyUser;
    }

    public void setNotifyUser(Boolean value) {
        this.notifyUser = value;
    }

    /**
     * Convert type numbers to String.
     * @param type The SDTypeXXX constant.
     * @return The string representation.
     */
    public static String SDTypeName(int type) {
        // Only these two types have names. Every other value, including -1, 2 and 3, returns
        // "Unknown Type!".
        switch(type) {
            case SDTypeVoiceCaption: return "SDTypeVoiceCaption";
            case SDTypeEntityPriority: return "SDTypePriority";
            default: return "Unknown Type!";
        }
    }
}
