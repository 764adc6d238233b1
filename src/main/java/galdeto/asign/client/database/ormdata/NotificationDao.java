/*
 * Maps Notification entities to rows of the NOTIFICATION table for greenDAO. Each Properties
 * ordinal (0 to 7) is at once the column position in createTable, the cursor offset in readEntity
 * and, plus one, the bind index in bindValues. A change to the columns must therefore be made in
 * all of these together. Dates are stored as INTEGER epoch milliseconds and are rebuilt as Date on
 * read.
 */
package galdeto.asign.client.database.ormdata;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** 
 * DAO for table "NOTIFICATION".
*/
public class NotificationDao extends AbstractDao<Notification, Long> {

    public static final String TABLENAME = "NOTIFICATION";

    /**
     * Properties of entity Notification.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Arguments are the ordinal, Java type, entity field name, primary-key flag and column
         * name. Query builders use these, such as the DateSeen.isNull() filter in Notification.
         */
        public final static Property Id = new Property(0, Long.class, "Id", true, "_id");
        public final static Property Title = new Property(1, String.class, "title", false, "TITLE");
        public final static Property Body = new Property(2, String.class, "body", false, "BODY");
        public final static Property OriginalJson = new Property(3, String.class, "originalJson", false, "ORIGINAL_JSON");
        public final static Property DateReceived = new Property(4, java.util.Date.class, "dateReceived", false, "DATE_RECEIVED");
        public final static Property DateSeen = new Property(5, java.util.Date.class, "dateSeen", false, "DATE_SEEN");
        public final static Property PushNotificationType = new Property(6, int.class, "pushNotificationType", false, "PUSH_NOTIFICATION_TYPE");
        public final static Property UserName = new Property(7, String.class, "userName", false, "USER_NAME");
    }


    public NotificationDao(DaoConfig config) {
        super(config);
    }
    
    public NotificationDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists set, calling this against an existing table does not fail.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // The _id column is INTEGER PRIMARY KEY AUTOINCREMENT, so SQLite assigns ids and does not
        // reuse ids of deleted rows. PUSH_NOTIFICATION_TYPE is NOT NULL to match the primitive int
        // field.
        db.execSQL("CREATE TABLE " + constraint + "\"NOTIFICATION\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: Id
                "\"TITLE\" TEXT," + // 1: title
                "\"BODY\" TEXT," + // 2: body
                "\"ORIGINAL_JSON\" TEXT," + // 3: originalJson
                "\"DATE_RECEIVED\" INTEGER," + // 4: dateReceived
                "\"DATE_SEEN\" INTEGER," + // 5: dateSeen
                "\"PUSH_NOTIFICATION_TYPE\" INTEGER NOT NULL," + // 6: pushNotificationType
                "\"USER_NAME\" TEXT);"); // 7: userName
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"NOTIFICATION\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Notification entity) {
        // The statement is reused between entities, and each null field skips its bind. Clearing
        // first leaves such a slot as SQL NULL instead of the previous entity's value.
        stmt.clearBindings();
 
        // Left unbound when null, so the inserted _id is NULL and SQLite picks the new row id.
        Long Id = entity.getId();
        if (Id != null) {
            stmt.bindLong(1, Id);
        }
 
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(2, title);
        }
 
        String body = entity.getBody();
        if (body != null) {
            stmt.bindString(3, body);
        }
 
        String originalJson = entity.getOriginalJson();
        if (originalJson != null) {
            stmt.bindString(4, originalJson);
        }
 
        java.util.Date dateReceived = entity.getDateReceived();
        if (dateReceived != null) {
            // Stored as milliseconds since the epoch; a Date 1500 ms after the epoch becomes 1500.
            stmt.bindLong(5, dateReceived.getTime());
        }
 
        java.util.Date dateSeen = entity.getDateSeen();
        if (dateSeen != null) {
            stmt.bindLong(6, dateSeen.getTime());
        }
 
        // Bound unconditionally, because an int cannot be null.
        stmt.bindLong(7, entity.getPushNotificationType());
 
        String userName = entity.getUserName();
        if (userName != null) {
            stmt.bindString(8, userName);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Notification entity) {
        // Same binding as the DatabaseStatement version, for a plain Android statement. The two
        // must stay identical.
        stmt.clearBindings();
 
        Long Id = entity.getId();
        if (Id != null) {
            stmt.bindLong(1, Id);
        }
 
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(2, title);
        }
 
        String body = entity.getBody();
        if (body != null) {
            stmt.bindString(3, body);
        }
 
        String originalJson = entity.getOriginalJson();
        if (originalJson != null) {
            stmt.bindString(4, originalJson);
        }
 
        java.util.Date dateReceived = entity.getDateReceived();
        if (dateReceived != null) {
            stmt.bindLong(5, dateReceived.getTime());
        }
 
        java.util.Date dateSeen = entity.getDateSeen();
        if (dateSeen != null) {
            stmt.bindLong(6, dateSeen.getTime());
        }
 
        stmt.bindLong(7, entity.getPushNotificationType());
 
        String userName = entity.getUserName();
        if (userName != null) {
            stmt.bindString(8, userName);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the entity's first column. offset lets the entity start later in a wider
        // cursor, for example at column 3.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public Notification readEntity(Cursor cursor, int offset) {
        // Each nullable column is checked with isNull first. Reading a NULL with getLong or
        // getString would not give null. With offset 3, title comes from column 4.
        Notification entity = new Notification( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // Id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // title
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // body
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // originalJson
            cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)), // dateReceived
            cursor.isNull(offset + 5) ? null : new java.util.Date(cursor.getLong(offset + 5)), // dateSeen
            cursor.getInt(offset + 6), // pushNotificationType
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7) // userName
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, Notification entity, int offset) {
        // Overwrites an existing instance in place from the same columns as the constructor-based
        // readEntity.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTitle(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setBody(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setOriginalJson(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setDateReceived(cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)));
        entity.setDateSeen(cursor.isNull(offset + 5) ? null : new java.util.Date(cursor.getLong(offset + 5)));
        entity.setPushNotificationType(cursor.getInt(offset + 6));
        entity.setUserName(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(Notification entity, long rowId) {
        // Copies the new row id into the entity, so hasKey becomes true and later updates or
        // deletes find the row.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(Notification entity) {
        // Unlike hasKey, this accepts a null entity and returns null.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override    
    public boolean hasKey(Notification entity) {
        // The entity must be non-null here.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Allows greenDAO to write back into existing entity instances, as updateKeyAfterInsert
        // and the in-place readEntity do.
        return true;
    }
    
}
