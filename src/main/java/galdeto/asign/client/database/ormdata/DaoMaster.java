/*
 * Defines the greenDAO schema at version 4 for four entity DAOs. Static helpers create or drop
 * their tables, OpenHelper creates them when the database file is first made, and DevOpenHelper
 * upgrades by dropping and recreating everything. A DaoMaster wraps an open database, registers
 * each DAO class so the base class builds their configs, and hands out DaoSession objects built
 * from those configs.
 */
package galdeto.asign.client.database.ormdata;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import galdeto.asign.client.database.ormdata.metadataSync.EMSyncJobDao;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

public class DaoMaster extends AbstractDaoMaster {
    /**
     * Passed to the open helpers; opening a stored database with a lower version triggers
     * onUpgrade.
     */
    public static final int SCHEMA_VERSION = 4;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(Database db, boolean ifNotExists) {
        NotificationDao.createTable(db, ifNotExists);
        FormModelDao.createTable(db, ifNotExists);
        LoginEntryDao.createTable(db, ifNotExists);
        EMSyncJobDao.createTable(db, ifNotExists);
    }
    
    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(Database db, boolean ifExists) {
        NotificationDao.dropTable(db, ifExists);
        FormModelDao.dropTable(db, ifExists);
        LoginEntryDao.dropTable(db, ifExists);
        EMSyncJobDao.dropTable(db, ifExists);
    }
    
    public static abstract class OpenHelper extends DatabaseOpenHelper {
        public OpenHelper(Context context, String name) {
            super(context, name, SCHEMA_VERSION);
        }

        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // false gives plain CREATE TABLE, since onCreate runs only when the database file is
            // new.
            createAllTables(db, false);
        }
    }
    
    /** WARNING: Drops all tables on upgrade! */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name) {
            super(context, name);
        }

        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            // Every row in the four tables is lost on any version change; tables absent from the
            // old schema are skipped because ifExists is true.
            dropAllTables(db, true);
            onCreate(db);
        }
    }

    public DaoMaster(SQLiteDatabase db) {
        this(new StandardDatabase(db));
    }

    /**
     * The DAOs registered here must match those DaoSession reads from daoConfigMap, or its
     * constructor gets null for one.
     */
    public DaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(NotificationDao.class);
        registerDaoClass(FormModelDao.class);
        registerDaoClass(LoginEntryDao.class);
        registerDaoClass(EMSyncJobDao.class);
    }

    public DaoSession newSession() {
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }
    
    /**
     * Opens or creates the database with the dropping helper and returns a session with
     * session-wide identity scope.
     */
    public static DaoSession newDevSession(Context context, String name) {
        Database db = new DevOpenHelper(context, name).getWritableDb();
        DaoMaster daoMaster = new DaoMaster(db);
        return daoMaster.newSession();
    }
}
