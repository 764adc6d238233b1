package galdeto.asign.client.database.ormdata;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.Nullable;
import android.util.Log;

import galdeto.asign.client.database.ormdata.metadataSync.EMSyncJob;
import galdeto.asign.client.database.ormdata.metadataSync.EMSyncJobDao;

import java.util.Collection;
import java.util.HashMap;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.database.Database;

/**
 * Base class for greenDAO-backed models.
 *
 * WARNING: Single global entry point for all DAO queries!!!
 * All models share the one static {@link #daoSession}, set up by {@link #init(Context)}.
 */
public abstract class ORMModel {


    /**
     * DAOs are keyed by their DAO class name, e.g.
     * "galdeto.asign.client.database.ormdata.metadataSync.EMSyncJobDao". myDAO() finds one only if
     * the DAO is named after the model class plus "Dao" and is in the same package.
     */
    private static HashMap<String, AbstractDao> allDAOs                 = new HashMap<>();
    private static DaoSession                   daoSession;

    /**
     * For an EMSyncJob this looks up "...metadataSync.EMSyncJob" + "Dao". It returns null before
     * init() has run or for a model with no registered DAO.
     */
    protected AbstractDao myDAO() { return allDAOs.get(getClass().getName() + "Dao"); }

    protected final String TAG = makeTAG();

    // Log tags are cut to at most 23 characters.
    private String makeTAG() {
        String name = getClass().getSimpleName();
        if (name.length() > 23) {
            name = name.substring(0, 23);
        }
        return name;
    }

    public static void init(Context c) {
        // Only the first call builds the session; later calls return without doing anything.
        if (daoSession == null) {

            //create scripter for use inside the migration helper
            MigrationHelper.MigrationScripter scripter = new MigrationHelper.MigrationScripter() {
                @Override
                public void doPostStructureUpdateScript() {
                    EMSyncJob.updateScript(c);
                }
            };

            // onUpgrade is overridden so that a schema version change runs MigrationHelper.migrate
            // on the DAO classes listed here. It also runs the scripter's post-structure script.
            DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(c, "ASIGN_ORM_DB") {
                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                    MigrationHelper.migrate(db, scripter,
                        EMSyncJobDao.class,
                        LoginEntryDao.class,
                        NotificationDao.class);
                }
            };

            // Opening the writable database is what triggers onUpgrade, so any migration finishes
            // before the session is created.
            Database db = helper.getWritableDb();
            daoSession = new DaoMaster(db).newSession();

            Collection<AbstractDao<?,?>> allDaos = daoSession.getAllDaos();

            Log.d("ORMModel init:", "Make sure all your ORMModel subclasses are listed here!");
            for (AbstractDao dao : allDaos) {
                Log.d("ORMModel init:", "Found DAO: " + dao.getTablename() + " - " + dao.getClass().getName());
                // The key is the same DAO class name that myDAO() builds from the model's class
                // name.
                allDAOs.put(dao.getClass().getName(), dao);
            }
        }
    }

    @Nullable
    public static DaoSession Session() {
        return daoSession;
    }

    /**
     * We want to call this method once an object's values have been finalized for the final save
     * operation.
     *
     * @return true for successful saves, false for a SQL exception.
     */
    public boolean save() {
        try {
            // greenDAO's save updates when the entity already has a key and inserts otherwise.
            // Only android.database.SQLException is caught; any other exception reaches the
            // caller.
            myDAO().save(this);
            return true;
        } catch(SQLException ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Inverse method of 'save'. Effectively removes this object from the database.
     */
    public void remove()  {
        myDAO().delete(this);
    }

    /**
     * Begin a new transaction with our greenDAO data.
     */
    public static void beginTransaction() {
        // init() must have run first. Every call must be paired with endTransaction on the same
        // thread.
        daoSession.getDatabase().beginTransaction();
    }

    /**
     * End the currently started transaction with our greenDAO data.
     * @param completed true if the transaction completed successfully
     */
    public static void endTransaction(boolean completed) {
        if (completed) {
            daoSession.getDatabase().setTransactionSuccessful();
        }
        // If setTransactionSuccessful was not called, SQLite rolls back every change made since
        // beginTransaction.
        daoSession.getDatabase().endTransaction();
    }

}
