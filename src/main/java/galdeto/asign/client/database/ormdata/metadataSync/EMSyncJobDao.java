/*
 * Maps EMSyncJob objects to rows of the EMSYNC_JOB table for greenDAO, which calls these methods
 * to save, load and delete jobs. Writing goes through bindValues, which fills statement parameters
 * 1 to 4 from the four fields. Reading goes through readKey and readEntity, which take the same
 * four columns starting at a cursor offset. Each column is addressed by position, so the order in
 * Properties, createTable, the bind positions and the cursor offsets must stay the same.
 * ORMModel.init stores this DAO under its class name, and myDAO looks it up as the model class
 * name plus "Dao".
 */
package galdeto.asign.client.database.ormdata.metadataSync;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import galdeto.asign.client.database.ormdata.DaoSession;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
* DAO for table "EMSYNC_JOB". Synchronization job data entered by application client(s).
*/
public class EMSyncJobDao extends AbstractDao<EMSyncJob, Long> {

public static final String TABLENAME = "EMSYNC_JOB";

/**
* Properties of entity EMSyncJob.<br/>
* Can be used for QueryBuilder and for referencing column names.
*/
public static class Properties{
    /**
     * The first argument is the column's ordinal: it equals the cursor offset and is one less than
     * the bind position. The true flag marks _id as the primary key.
     */
    public final static Property Id = new Property(0, Long.class, "Id", true, "_id");
    public final static Property EntityID = new Property(1, Long.class, "entityID", false, "ENTITY_ID");
    public final static Property SyncDataType = new Property(2, Integer.class, "syncDataType", false, "SYNC_DATA_TYPE");
    public final static Property NotifyUser = new Property(3, Boolean.class, "notifyUser", false, "NOTIFY_USER");
};


public EMSyncJobDao(DaoConfig config) {
    super(config);
}

public EMSyncJobDao(DaoConfig config, DaoSession daoSession) {
    super(config, daoSession);
}

/** Creates the underlying database table. */
public static void createTable(Database db, boolean ifNotExists) {
    // With ifNotExists true, an existing table is kept and the statement does nothing instead of
    // failing.
    String constraint = ifNotExists? "IF NOT EXISTS ": "";
    // An Id left null on insert gets a new row id from AUTOINCREMENT. NOTIFY_USER holds the
    // boolean as an integer, 0 or 1.
    db.execSQL("CREATE TABLE " + constraint + "\"EMSYNC_JOB\" (" + //
            "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: Id
            "\"ENTITY_ID\" INTEGER," + // 1: entityID
            "\"SYNC_DATA_TYPE\" INTEGER," + // 2: syncDataType
            "\"NOTIFY_USER\" INTEGER);"); // 3: notifyUser
}

/** Drops the underlying database table. */
public static void dropTable(Database db, boolean ifExists) {
    String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"EMSYNC_JOB\"";
    db.execSQL(sql);
}

@Override
protected final void bindValues(DatabaseStatement stmt, EMSyncJob entity) {
    // Bindings are cleared first because the statement is reused. A null field is then simply left
    // unbound and goes in as SQL NULL.
    stmt.clearBindings();

    Long Id = entity.getId();
    if (Id != null) {
        stmt.bindLong(1, Id);
    }

    Long entityID = entity.getEntityID();
    if (entityID != null) {
        stmt.bindLong(2, entityID);
    }

    Integer syncDataType = entity.getSyncDataType();
    if (syncDataType != null) {
        stmt.bindLong(3, syncDataType);
    }

    Boolean notifyUser = entity.getNotifyUser();
    if (notifyUser != null) {
        stmt.bindLong(4, notifyUser ? 1L: 0L);
    }
}

@Override
protected final void bindValues(SQLiteStatement stmt, EMSyncJob entity) {
    // Same binding rules as above, for the Android statement type.
    stmt.clearBindings();

    Long Id = entity.getId();
    if (Id != null) {
        stmt.bindLong(1, Id);
    }

    Long entityID = entity.getEntityID();
    if (entityID != null) {
        stmt.bindLong(2, entityID);
    }

    Integer syncDataType = entity.getSyncDataType();
    if (syncDataType != null) {
        stmt.bindLong(3, syncDataType);
    }

    Boolean notifyUser = entity.getNotifyUser();
    if (notifyUser != null) {
        stmt.bindLong(4, notifyUser ? 1L: 0L);
    }
}

@Override
public Long readKey(Cursor cursor, int offset) {
    return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
}

/** @inheritdoc */
@Override
public EMSyncJob readEntity(Cursor cursor, int offset) {
    // Any nonzero NOTIFY_USER value reads as true. A NULL column gives a null field rather than
    // false or 0.
    EMSyncJob entity = new EMSyncJob( //
        cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // Id
        cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // entityID
        cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // syncDataType
        cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0 // notifyUser
    );
    return entity;
}

@Override
public void readEntity(Cursor cursor, EMSyncJob entity, int offset) {
    // Refills an existing object in place, using the same column rules as the constructor path
    // above.
    entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
    entity.setEntityID(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
    entity.setSyncDataType(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
    entity.setNotifyUser(cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0);
}

@Override
protected final Long updateKeyAfterInsert(EMSyncJob entity, long rowId) {
    // The generated row id is written back into the entity, so a later save of the same object
    // updates this row instead of inserting another.
    entity.setId(rowId);
    return rowId;
}

@Override
public Long getKey(EMSyncJob entity) {
    // A null entity gives a null key instead of an exception.
    if(entity != null) {
        return entity.getId();
    } else {
        return null;
    }
}

@Override
public boolean hasKey(EMSyncJob entity) {
    // greenDAO's save uses this to choose between insert when Id is null and update when it is
    // set.
    return entity.getId() != null;
}

@Override
protected final boolean isEntityUpdateable() {
    return true;
}

}
