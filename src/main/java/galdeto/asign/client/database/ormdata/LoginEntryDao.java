/*
 * Maps LoginEntry objects to rows of one SQLite table for greenDAO. Each column has a Property
 * whose ordinal gives both its cursor offset and, plus one, its bind index. bindValues writes an
 * entity into an insert or update statement, and readEntity builds or refills an entity from a
 * cursor. Booleans are stored as 0/1 integers, dates as epoch milliseconds, and null fields as SQL
 * NULL. The row id serves as the entity's Long key.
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
 * DAO for table "LOGIN_ENTRY".
*/
public class LoginEntryDao extends AbstractDao<LoginEntry, Long> {

    public static final String TABLENAME = "LOGIN_ENTRY";

    /**
     * Properties of entity LoginEntry.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The ordinals must follow the column order in createTable and in the readers below. The
         * true flag marks _id as the primary key.
         */
        public final static Property Id = new Property(0, Long.class, "Id", true, "_id");
        public final static Property UserName = new Property(1, String.class, "userName", false, "USER_NAME");
        public final static Property ServerHost = new Property(2, String.class, "serverHost", false, "SERVER_HOST");
        public final static Property Port = new Property(3, Integer.class, "port", false, "PORT");
        /**
         * Stored as an INTEGER, 1 for true and 0 for false.
         */
        public final static Property IsSSLEnabled = new Property(4, Boolean.class, "isSSLEnabled", false, "IS_SSLENABLED");
        /**
         * Stored as milliseconds since the epoch.
         */
        public final static Property LastLogin = new Property(5, java.util.Date.class, "lastLogin", false, "LAST_LOGIN");
    }


    public LoginEntryDao(DaoConfig config) {
        super(config);
    }
    
    public LoginEntryDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With IF NOT EXISTS, creating over an existing table does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Under AUTOINCREMENT, SQLite does not hand out again the ids of deleted rows.
        db.execSQL("CREATE TABLE " + constraint + "\"LOGIN_ENTRY\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: Id
                "\"USER_NAME\" TEXT," + // 1: userName
                "\"SERVER_HOST\" TEXT," + // 2: serverHost
                "\"PORT\" INTEGER," + // 3: port
                "\"IS_SSLENABLED\" INTEGER," + // 4: isSSLEnabled
                "\"LAST_LOGIN\" INTEGER);"); // 5: lastLogin
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // Without IF EXISTS, dropping a missing table fails.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"LOGIN_ENTRY\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, LoginEntry entity) {
        // Null fields are skipped below, so the bindings are cleared first to leave them NULL
        // rather than holding a previous entity's values.
        stmt.clearBindings();
 
        Long Id = entity.getId();
        if (Id != null) {
            // A null id leaves parameter 1 NULL, so SQLite assigns the next row id on insert.
            stmt.bindLong(1, Id);
        }
 
        String userName = entity.getUserName();
        if (userName != null) {
            stmt.bindString(2, userName);
        }
 
        String serverHost = entity.getServerHost();
        if (serverHost != null) {
            stmt.bindString(3, serverHost);
        }
 
        Integer port = entity.getPort();
        if (port != null) {
            stmt.bindLong(4, port);
        }
 
        Boolean isSSLEnabled = entity.getIsSSLEnabled();
        if (isSSLEnabled != null) {
            stmt.bindLong(5, isSSLEnabled ? 1L: 0L);
        }
 
        java.util.Date lastLogin = entity.getLastLogin();
        if (lastLogin != null) {
            stmt.bindLong(6, lastLogin.getTime());
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, LoginEntry entity) {
        // Same mapping as the DatabaseStatement version above; both must change together when a
        // column changes.
        stmt.clearBindings();
 
        Long Id = entity.getId();
        if (Id != null) {
            stmt.bindLong(1, Id);
        }
 
        String userName = entity.getUserName();
        if (userName != null) {
            stmt.bindString(2, userName);
        }
 
        String serverHost = entity.getServerHost();
        if (serverHost != null) {
            stmt.bindString(3, serverHost);
        }
 
        Integer port = entity.getPort();
        if (port != null) {
            stmt.bindLong(4, port);
        }
 
        Boolean isSSLEnabled = entity.getIsSSLEnabled();
        if (isSSLEnabled != null) {
            stmt.bindLong(5, isSSLEnabled ? 1L: 0L);
        }
 
        java.util.Date lastLogin = entity.getLastLogin();
        if (lastLogin != null) {
            stmt.bindLong(6, lastLogin.getTime());
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first column of the entity's slice; NULL gives a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public LoginEntry readEntity(Cursor cursor, int offset) {
        // Arguments follow the Property ordinals. offset lets the entity start partway into a
        // wider row.
        LoginEntry entity = new LoginEntry( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // Id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // userName
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // serverHost
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // port
            cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0, // isSSLEnabled
            cursor.isNull(offset + 5) ? null : new java.util.Date(cursor.getLong(offset + 5)) // lastLogin
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, LoginEntry entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUserName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setServerHost(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setPort(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        // Any nonzero stored value reads as true.
        entity.setIsSSLEnabled(cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0);
        entity.setLastLogin(cursor.isNull(offset + 5) ? null : new java.util.Date(cursor.getLong(offset + 5)));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(LoginEntry entity, long rowId) {
        // The new row id becomes the entity's id, so later updates and deletes find the row.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(LoginEntry entity) {
        // A null entity gives a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override    
    public boolean hasKey(LoginEntry entity) {
        // An entity counts as keyed once its id is set, either by the caller or by
        // updateKeyAfterInsert.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
