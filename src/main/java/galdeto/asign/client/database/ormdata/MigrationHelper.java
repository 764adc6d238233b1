/*
 * Runs in one transaction over the given DAO classes. It copies each existing table into a
 * temporary table, and each DAO's static dropTable and createTable are then called by reflection.
 * Columns whose names appear in both the old and the new table are copied back, and the temporary
 * table is dropped. If any step throws, the transaction ends without success and everything rolls
 * back. Columns only in the old table are lost; columns only in the new table get their defaults.
 * The optional scripter runs after the commit.
 */
package galdeto.asign.client.database.ormdata;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * Upgrades the greenDAO tables to the current schema without losing their rows: each table is
 * copied aside, dropped and created anew by its DAO, and the columns the old and new tables share
 * are copied back.
 */
public class MigrationHelper {

    private static final String TAG = "MigrationHelper";
    private static final String TEMP_SUFFIX = "_MIGRATION_TEMP";

    /**
     * Work that must run once the tables have their new structure and their rows back.
     */
    public interface MigrationScripter {
        void doPostStructureUpdateScript();
    }

    @SafeVarargs
    public static void migrate(SQLiteDatabase sqliteDatabase, MigrationScripter scripter,
                               Class<? extends AbstractDao<?, ?>>... daoClasses) {
        Database db = new StandardDatabase(sqliteDatabase);
        List<String> tables = new ArrayList<>();
        for (Class<? extends AbstractDao<?, ?>> daoClass : daoClasses) {
            // DaoConfig reads each DAO's table name, so the tables follow the order of daoClasses.
            tables.add(new DaoConfig(db, daoClass).tablename);
        }

        db.beginTransaction();
        try {
            // Copy the rows of the tables that exist aside
            for (String table : tables) {
                // Clears a copy left by an earlier run, so CREATE TABLE AS does not fail.
                db.execSQL("DROP TABLE IF EXISTS \"" + table + TEMP_SUFFIX + "\"");
                // A table new to the schema gets no copy and is simply created empty below.
                if (tableExists(db, table)) {
                    // CREATE TABLE AS copies the rows and column names, but not keys or
                    // constraints.
                    db.execSQL("CREATE TABLE \"" + table + TEMP_SUFFIX + "\" AS SELECT * FROM \"" + table + "\"");
                }
            }

            // Recreate the tables with the current structure
            for (Class<? extends AbstractDao<?, ?>> daoClass : daoClasses) {
                // Dropping tolerates a missing table; creating without IF NOT EXISTS would fail if
                // the drop left one behind.
                invokeTableMethod(daoClass, "dropTable", db, true);
                invokeTableMethod(daoClass, "createTable", db, false);
            }

            // Copy back the columns both versions have
            for (String table : tables) {
                String temp = table + TEMP_SUFFIX;
                if (!tableExists(db, temp)) {
                    continue;
                }
                List<String> shared = columns(db, table);
                // Columns are matched by exact name. For example, old (_id, USER_NAME, PORT) and
                // new (_id, USER_NAME, SERVER_HOST) copy _id and USER_NAME, in the new table's
                // order.
                shared.retainAll(columns(db, temp));
                if (!shared.isEmpty()) {
                    // Each name is quoted, giving "a","b" for two columns.
                    String columnList = "\"" + TextUtils.join("\",\"", shared) + "\"";
                    db.execSQL("INSERT INTO \"" + table + "\" (" + columnList + ") SELECT " + columnList
                            + " FROM \"" + temp + "\"");
                }
                // The copy is dropped even when no column is shared, so no temporary table
                // outlives the transaction.
                db.execSQL("DROP TABLE \"" + temp + "\"");
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        if (scripter != null) {
            // Runs outside the transaction, so an exception here leaves the migration committed.
            scripter.doPostStructureUpdateScript();
        }
    }

    private static boolean tableExists(Database db, String table) {
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = ?",
                new String[]{table});
        try {
            // True when sqlite_master lists a table of exactly this name.
            return cursor.moveToFirst() && cursor.getInt(0) > 0;
        } finally {
            cursor.close();
        }
    }

    private static List<String> columns(Database db, String table) {
        List<String> names = new ArrayList<>();
        Cursor cursor = db.rawQuery("PRAGMA table_info(\"" + table + "\")", null);
        try {
            int nameIndex = cursor.getColumnIndex("name");
            while (cursor.moveToNext()) {
                names.add(cursor.getString(nameIndex));
            }
        } finally {
            cursor.close();
        }
        return names;
    }

    /**
     * Calls the DAO's generated static createTable or dropTable(Database, boolean).
     */
    private static void invokeTableMethod(Class<? extends AbstractDao<?, ?>> daoClass, String method,
                                          Database db, boolean flag) {
        try {
            // The receiver is null because the generated methods are static.
            daoClass.getMethod(method, Database.class, boolean.class).invoke(null, db, flag);
        } catch (NoSuchMethodException | IllegalAccessException e) {
            throw new IllegalStateException(daoClass.getSimpleName() + " has no static " + method, e);
        } catch (InvocationTargetException e) {
            Log.e(TAG, method + " failed for " + daoClass.getSimpleName());
            // The cause is unwrapped so the SQL error surfaces; thrown inside the transaction, it
            // rolls back every step.
            throw new IllegalStateException(e.getCause());
        }
    }
}
