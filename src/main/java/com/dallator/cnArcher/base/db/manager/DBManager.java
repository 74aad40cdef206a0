/*
 * Keeps one SQLite helper for the whole process, with its schema built from DbTable objects that a
 * DBTableRegisterListener supplies. The two-argument getInstance creates the instance once; after
 * that, the no-argument getInstance and the IDBManager getters hand out the helper's database
 * handles. Creating or upgrading the database is passed to each registered table in list order.
 * Creation then adds two cleanup triggers, and upgrade then drops the APList and Sites tables.
 */
package com.dallator.cnArcher.base.db.manager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dallator.cnArcher.AppConfig;
import com.dallator.cnArcher.base.db.sqlHelper.SqlLogger;
import com.dallator.cnArcher.base.db.table.DbTable;

import java.util.ArrayList;
import java.util.List;

public class DBManager implements IDBManager {

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built instance
     * to other threads.
     */
    private static volatile DBManager instance;

    private DatabaseHelper dbHelper;

    private static final String OLD = "=OLD.";
    private static final String DELETE_FROM = " DELETE FROM ";
    private static final String WHERE = " WHERE ";
    private static final String AND = "' AND ";

    /**
     * After each WorkOrders row is deleted, removes the PSKConfig and AAAConfig rows whose
     * _ForType is 'WORK_ORDER' and whose _ForId equals the deleted row's _id.
     */
    private static final String CREATE_TRIG_DEL_WORK_ORDER = "CREATE TRIGGER IF NOT EXISTS TRIG_DEL_WORK_ORDER AFTER DELETE ON WorkOrders FOR EACH ROW" + " " + "BEGIN" + DELETE_FROM + "PSKConfig" + WHERE + "_ForType" + "='" + "WORK_ORDER" + AND + "_ForId" + OLD + "_id" + ";" + DELETE_FROM + "AAAConfig" + WHERE + "_ForType" + "='" + "WORK_ORDER" + AND + "_ForId" + OLD + "_id" + ";" + " " + "END";

    /**
     * Same cleanup as the work-order trigger, but for InstallationSummary rows, matching _ForType
     * 'INSTALL_SUMMARY'.
     */
    private static final String CREATE_TRIG_DEL_INSTALL_SUMMARY = "CREATE TRIGGER IF NOT EXISTS TRIG_DEL_INSTALL_SUMMARY AFTER DELETE ON InstallationSummary FOR EACH ROW" + " " + "BEGIN" + DELETE_FROM + "PSKConfig" + WHERE + "_ForType" + "='" + "INSTALL_SUMMARY" + AND + "_ForId" + OLD + "_id" + ";" + DELETE_FROM + "AAAConfig" + WHERE + "_ForType" + "='" + "INSTALL_SUMMARY" + AND + "_ForId" + OLD + "_id" + ";" + " END";

    private static final String TRIG_DEL_WORK_ORDER = "TRIG_DEL_WORK_ORDER";
    private static final String TRIG_DEL_INSTALL_SUMMARY = "TRIG_DEL_INSTALL_SUMMARY";

    private static final String DROP_OLD_SITE_TABLE = "DROP TABLE IF EXISTS " + "Sites";
    private static final String DROP_AP_LIST_TABLE = "DROP TABLE IF EXISTS " + "APList";

    /**
     * Only the first call's context and listener are used; later calls return the existing
     * instance and ignore both arguments.
     */
    public static DBManager getInstance(Context context, DBTableRegisterListener iDbTableRegisterListener) {
        if (instance == null) {
            synchronized (DBManager.class) {
                if (instance == null) {
                    instance = new DBManager(context, iDbTableRegisterListener);
                }
            }
        }
        return instance;
    }

    /**
     * Returns null until the two-argument overload has run once.
     */
    public static DBManager getInstance() {
        return instance;
    }

    private DBManager(Context context, DBTableRegisterListener iDbTableRegisterListener) {
        dbHelper = new DatabaseHelper(context, iDbTableRegisterListener);
    }

    @Override
    public List<DbTable> getTables() {
        return dbHelper.getTables();
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        return dbHelper.getWritableDatabase();
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        return dbHelper.getReadableDatabase();
    }


    private static class DatabaseHelper extends SQLiteOpenHelper {
        public final String TAG = "DataBaseHelper";

        private List<DbTable> mTables = new ArrayList<>();

        /**
         * The listener fills mTables here, before SQLiteOpenHelper runs onCreate or onUpgrade on
         * the first database request, so every table is known by then; a null listener leaves the
         * list empty.
         */
        DatabaseHelper(Context context, DBTableRegisterListener iDbTableRegisterListener) {
            super(context, AppConfig.DATABASE_NAME, null, AppConfig.DATABASE_VERSION);

            if (iDbTableRegisterListener != null) {
                iDbTableRegisterListener.registerTables(context, mTables);
            }
        }

        public List<DbTable> getTables() {
            return mTables;
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            super.onOpen(db);
            // SQLite enforces foreign keys per connection and leaves them off by default, so this
            // runs on every writable open.
            if (!db.isReadOnly()) {
                db.execSQL("PRAGMA foreign_keys=ON;");
            }
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Triggers are created only after all tables because they attach to WorkOrders and
            // InstallationSummary, which the registered tables have to create.
            for (DbTable table : mTables) {
                table.onCreate(db);
            }

            //Create Triggers
            SqlLogger.logQuery(CREATE_TRIG_DEL_WORK_ORDER);
            db.execSQL(CREATE_TRIG_DEL_WORK_ORDER);
            SqlLogger.logQuery(CREATE_TRIG_DEL_INSTALL_SUMMARY);
            db.execSQL(CREATE_TRIG_DEL_INSTALL_SUMMARY);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            for (DbTable table : mTables) {
                table.onUpgrade(db, oldVersion, newVersion);
            }

            // Runs after the per-table upgrades; IF EXISTS lets the statement pass when the table
            // is already gone.
            db.execSQL(DROP_AP_LIST_TABLE);
            db.execSQL(DROP_OLD_SITE_TABLE);
        }
    }
}
