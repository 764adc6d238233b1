/*
 * Maps FormModel entities to the FORM_MODEL SQLite table for greenDAO. It creates and drops the
 * table, binds an entity's six values into insert and update statements, and rebuilds entities
 * from cursor rows. Column order is the shared contract that ties these together: the Properties
 * ordinals, the CREATE TABLE column order, the 1-based bind indexes (ordinal + 1) and the cursor
 * offsets (offset + ordinal) must all agree, so adding a column means changing each of these
 * places. Only the stored strings are persisted; the decoded in-memory field list of a FormModel
 * is neither written nor rebuilt here.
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
 * DAO for table "FORM_MODEL".
*/
public class FormModelDao extends AbstractDao<FormModel, Long> {

    public static final String TABLENAME = "FORM_MODEL";

    /**
     * Properties of entity FormModel.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The ordinal is the column's position. For example, Id is ordinal 0, so it is read at
         * cursor offset + 0 and bound at index 1, and the true argument marks it as the primary
         * key.
         */
        public final static Property Id = new Property(0, Long.class, "Id", true, "_id");
        public final static Property FormID = new Property(1, String.class, "formID", false, "FORM_ID");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        public final static Property FormDescription = new Property(3, String.class, "formDescription", false, "FORM_DESCRIPTION");
        public final static Property Metadata = new Property(4, String.class, "metadata", false, "METADATA");
        public final static Property AnswerData = new Property(5, String.class, "answerData", false, "ANSWER_DATA");
    }


    public FormModelDao(DaoConfig config) {
        super(config);
    }
    
    public FormModelDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, the statement becomes CREATE TABLE IF NOT EXISTS "FORM_MODEL"
        // (...), so it can run against a database that already has the table.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"FORM_MODEL\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: Id
                "\"FORM_ID\" TEXT," + // 1: formID
                "\"NAME\" TEXT," + // 2: name
                "\"FORM_DESCRIPTION\" TEXT," + // 3: formDescription
                "\"METADATA\" TEXT," + // 4: metadata
                "\"ANSWER_DATA\" TEXT);"); // 5: answerData
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"FORM_MODEL\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, FormModel entity) {
        // Bindings are cleared first so a reused statement keeps no value from the previous
        // entity; a property that is null is then left unbound, which SQLite stores as NULL.
        stmt.clearBindings();
 
        Long Id = entity.getId();
        // A null Id is left unbound so SQLite assigns the AUTOINCREMENT key on insert;
        // updateKeyAfterInsert then copies that row id back into the entity.
        if (Id != null) {
            stmt.bindLong(1, Id);
        }
 
        String formID = entity.getFormID();
        if (formID != null) {
            stmt.bindString(2, formID);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }
 
        String formDescription = entity.getFormDescription();
        if (formDescription != null) {
            stmt.bindString(4, formDescription);
        }
 
        String metadata = entity.getMetadata();
        if (metadata != null) {
            stmt.bindString(5, metadata);
        }
 
        String answerData = entity.getAnswerData();
        if (answerData != null) {
            stmt.bindString(6, answerData);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, FormModel entity) {
        // This binds the same six values as the DatabaseStatement overload and has to stay in step
        // with it for the plain Android SQLiteStatement path.
        stmt.clearBindings();
 
        Long Id = entity.getId();
        if (Id != null) {
            stmt.bindLong(1, Id);
        }
 
        String formID = entity.getFormID();
        if (formID != null) {
            stmt.bindString(2, formID);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }
 
        String formDescription = entity.getFormDescription();
        if (formDescription != null) {
            stmt.bindString(4, formDescription);
        }
 
        String metadata = entity.getMetadata();
        if (metadata != null) {
            stmt.bindString(5, metadata);
        }
 
        String answerData = entity.getAnswerData();
        if (answerData != null) {
            stmt.bindString(6, answerData);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public FormModel readEntity(Cursor cursor, int offset) {
        // Builds the entity through the six-argument constructor, which only assigns the columns;
        // its fields list stays empty until reinflateFields is called on the loaded metadata and
        // answer data.
        FormModel entity = new FormModel( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // Id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // formID
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // name
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // formDescription
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // metadata
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5) // answerData
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, FormModel entity, int offset) {
        // Refreshes an existing entity in place; like the constructor path, it leaves the decoded
        // fields list as it was, so that list can lag behind the new metadata until
        // reinflateFields runs again.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setFormID(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setFormDescription(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setMetadata(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setAnswerData(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(FormModel entity, long rowId) {
        // rowId is the SQLite row id of the new row, which is the same value as its INTEGER
        // PRIMARY KEY _id column.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(FormModel entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    public boolean hasKey(FormModel entity) {
        // A null Id means the entity has not been inserted yet.
        return entity.getId() != null;
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true lets greenDAO run UPDATE statements for entities that already have a key.
        return true;
    }
    
}
