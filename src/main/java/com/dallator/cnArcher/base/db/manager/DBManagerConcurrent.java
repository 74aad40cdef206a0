/*
 * Serves SQLite access through one shared writable connection that is reference-counted:
 * openDatabase opens it only for the first concurrent user, and closeDatabase closes it only when
 * the last user leaves. Each CRUD and query helper wraps one SQLiteDatabase call between these two
 * steps and turns any exception into a logged default result. Transactions span calls:
 * startTranscation keeps its open count until endTranscation releases it, and insertInTranscation
 * works on the connection in between. The schema comes from the helper's DbTable list.
 */
package com.dallator.cnArcher.base.db.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dallator.cnArcher.AppConfig;
import com.dallator.cnArcher.base.db.contract.IModelConverter;
import com.dallator.cnArcher.base.db.table.DbTable;
import com.dallator.cnArcher.base.db.util.DbUtil;
import com.dallator.cnArcher.utils.InstallerLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class DBManagerConcurrent implements IDBManager {

    private static volatile DBManagerConcurrent instance;
    private final String TAG = getClass().getName();
    /**
     * Number of callers currently holding the shared connection; the connection is open only while
     * this is above zero.
     */
    private AtomicInteger mOpenCounter = new AtomicInteger();
    private DatabaseHelper dbHelper;
    /**
     * Shared connection set by the first opener and reused by every later caller while the count
     * stays above zero.
     */
    private SQLiteDatabase db;

    private DBManagerConcurrent(Context context) {
        dbHelper = new DatabaseHelper(context);
    }

    public static DBManagerConcurrent getInstance(Context context) {
        if (instance == null) {
            synchronized (DBManagerConcurrent.class) {
                if (instance == null) {
                    instance = new DBManagerConcurrent(context);
                }
            }
        }
        return instance;
    }

    @Override
    public List<DbTable> getTables() {
        return dbHelper.getTables();
    }

    /**
     * Both getters count an open and return the same writable connection; the count is lowered
     * only by the private closeDatabase.
     */
    @Override
    public SQLiteDatabase getReadableDatabase() {
        openDatabase();
        return db;
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        openDatabase();
        return db;
    }

    /**
     * Open the database connection.
     *
     * @return true if operation succeed, false if error
     */
    private synchronized boolean openDatabase() throws SQLException {
        // Synchronized together with closeDatabase, so each count change and the open or close it
        // triggers happen as one step. Example: the first caller moves the count from 0 to 1 and
        // opens the connection; a second caller moves it to 2 and reuses db.
        boolean result = true;
        try {
            // Opening new database
            if (mOpenCounter.incrementAndGet() == 1) {
                db = dbHelper.getWritableDatabase();
            }

        } catch (Exception e) {
            InstallerLog.e(TAG, "Error in openDatabase() ", e);
            // Undoes this call's increment, so a failed open leaves the count unchanged and the
            // next caller retries the open.
            mOpenCounter.decrementAndGet();
            result = false;
        }
        return result;
    }

    /**
     * Close the database connection.
     *
     * @return true if operation succeed, false if error
     */
    private synchronized boolean closeDatabase() {
        // Example: with two holders, the first close takes the count from 2 to 1 and keeps db
        // open; the second takes it to 0 and closes it.
        boolean result = true;
        try {
            // Closing database
            if (mOpenCounter.decrementAndGet() == 0) {
                // Closing database
                if (db != null && db.isOpen()) {
                    db.close();
                }
            }
        } catch (Exception e) {
            InstallerLog.e(TAG, "Error in closeDatabase() ", e);
            result = false;
        }
        return result;
    }

    /**
     * Returns id of last inserted row in table Return -1 if failed
     */
    public long insert(String tableName, ContentValues mCV) {
        // The open happens inside the try, so the finally closes only when this call's open
        // succeeded; -1 is returned on any exception, the same value SQLiteDatabase.insert returns
        // on failure.
        long ID = -1;
        boolean isDatabaseOpen = false;
        try {
            isDatabaseOpen = openDatabase();
            ID = db.insert(tableName, null, mCV);
        } catch (Exception e) {
            String msg = "Error in insert() for Table : " + tableName + " and ContentValues : " + mCV.toString();
            InstallerLog.e(TAG, msg, e);
            ID = -1;
        } finally {
            if (isDatabaseOpen) {
                closeDatabase();
            }
        }
        return ID;
    }

    /**
     * Returns number of affected rows by update
     */
    public int update(String tableName, ContentValues mCV, String where, String[] whereArgs) {
        // Stays 0 when the update throws, which is the same value as a where clause that matches
        // no rows.
        int rowCount = 0;
        boolean isDatabaseOpen = false;
        try {
            isDatabaseOpen = openDatabase();
            rowCount = db.update(tableName, mCV, where, whereArgs);
        } catch (Exception e) {
            String msg = "Error in updateRow() for Table : " + tableName + " and ContentValues : " + mCV.toString();
            InstallerLog.e(TAG, msg, e);
        } finally {
            if (isDatabaseOpen) {
                closeDatabase();
            }
        }
        return rowCount;
    }

    /**
     * Returns true if any row was deleted
     */
    public boolean deleteAll(String tableName) {
        // False both when the table was already empty and when the delete threw.
        boolean operationStatus = false;
        boolean isDatabaseOpen = false;
        try {
            isDatabaseOpen = openDatabase();
            int rowCount = db.delete(tableName, null, null);
            if (rowCount > 0) {
                operationStatus = true;
            }
        } catch (Exception e) {
            String msg = "Error in deleteAll() for Table : " + tableName;
            InstallerLog.e(TAG, msg, e);
            operationStatus = false;
        } finally {
            if (isDatabaseOpen) {
                closeDatabase();
            }
        }
        return operationStatus;
    }

    /**
     * Returns true if any row was deleted
     */
    public boolean deleteSingle(String tableName, String where, String[] whereArgs) {
        // A null where deletes every row, as in deleteAll; whereArgs fill the ? placeholders in
        // where.
        boolean operationStatus = false;
        boolean isDatabaseOpen = false;
        try {
            isDatabaseOpen = openDatabase();
            int rowCount = db.delete(tableName, where, whereArgs);
            if (rowCount > 0) {
                operationStatus = true;
            }
        } catch (Exception e) {
            String msg = "Error in deleteSingle() for Table : " + tableName;
            InstallerLog.e(TAG, msg, e);
            operationStatus = false;
        } finally {
            if (isDatabaseOpen) {
                closeDatabase();
            }
        }
        return operationStatus;
    }

    public <E> E getSingle(String query, IModelConverter<E> converter) {
        // Null is returned when the query or the conversion throws; otherwise the result is
        // whatever DbUtil builds from the cursor with the converter.
        E object = null;
        boolean isDatabaseOpen = false;
        try {
            isDatabaseOpen = openDatabase();
            // The query string is run as given, with no bind arguments.
            Cursor c = db.rawQuery(query, null);
            object = DbUtil.getAndCloseCursor(c, converter);
        } catch (Exception e) {
            String msg = "Error in getSingle() for Query : " + query;
            InstallerLog.e(TAG, msg, e);
        } finally {
            if (isDatabaseOpen) {
                closeDatabase();
            }
        }
        return object;
    }

    public <T> List<T> getAll(String query, IModelConverter<T> converter) {
        // Starts empty so that a failed query yields an empty list rather than null.
        List<T> list = new ArrayList<T>();
        boolean isDatabaseOpen = false;
        try {

            isDatabaseOpen = openDatabase();
            Cursor c = db.rawQuery(query, null);
            list = DbUtil.getListAndCloseCursor(c, converter);

        } catch (Exception e) {
            String msg = "Error in getAll() for Query : " + query;
            InstallerLog.e(TAG, msg, e);
        } finally {
            if (isDatabaseOpen) {
                closeDatabase();
            }
        }
        return list;
    }

    public <T> List<T> getAllFromTable(String tableName, IModelConverter<T> converter) {
        List<T> list = new ArrayList<T>();
        boolean isDatabaseOpen = false;
        try {
            isDatabaseOpen = openDatabase();
            // All-null arguments select every column of every row, with no filter or ordering.
            Cursor c = db.query(tableName, null, null, null, null, null, null);
            list = DbUtil.getListAndCloseCursor(c, converter);
        } catch (Exception e) {
            String msg = "Error in getAllFromTable() from Table : " + tableName;
            InstallerLog.e(TAG, msg, e);
        } finally {
            if (isDatabaseOpen) {
                closeDatabase();
            }
        }
        return list;
    }

    /**
     * On success the open count stays raised, so the connection remains open across later calls
     * until endTranscation; if beginTransaction throws after a successful open, that open is
     * released here.
     */
    public boolean startTranscation() {
        boolean operationStatus = false;
        boolean isDatabaseOpen = false;
        try {
            isDatabaseOpen = openDatabase();
            db.beginTransaction();
            operationStatus = true;

        } catch (Exception e) {
            if (isDatabaseOpen) {
                closeDatabase();
            }
        }
        return operationStatus;
    }

    /**
     * Marks the transaction successful before ending it, so the statements since startTranscation
     * are committed, then releases the open count taken by startTranscation.
     */
    public void endTranscation() {
        try {
            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (Exception e) {
            InstallerLog.e(TAG, "Error in endTranscation() ", e);

        } finally {
            closeDatabase();
        }
    }

    /**
     * Neither opens nor closes the connection; it relies on the one held between startTranscation
     * and endTranscation.
     */
    public long insertInTranscation(String tableName, ContentValues mCV) {
        long ID = -1;
        try {
            ID = db.insert(tableName, null, mCV);
        } catch (Exception e) {
            ID = -1;
            InstallerLog.e(TAG, "Error in insertInTranscation()", e);
        }
        return ID;
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        private List<DbTable> mTables = new ArrayList<>();

        DatabaseHelper(Context context) {
            super(context, AppConfig.DATABASE_NAME, null, AppConfig.DATABASE_VERSION);
            registerTables();
        }

        public List<DbTable> getTables() {
            return mTables;
        }

        @Override
        public void onOpen(SQLiteDatabase sqLiteDatabase) {
            super.onOpen(sqLiteDatabase);
            if (!sqLiteDatabase.isReadOnly()) {
                // Turns on foreign key enforcement, which SQLite applies per connection, on each
                // writable open.
                sqLiteDatabase.execSQL("PRAGMA foreign_keys=ON;");
            }
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            for (DbTable table : mTables) {
                table.onCreate(db);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Runs onCreate for every table before any table's onUpgrade, passing both versions to
            // each upgrade.
            onCreate(db);
            for (DbTable table : mTables) {
                table.onUpgrade(db, oldVersion, newVersion);
            }
        }

        private void registerTables() {

        }
    }
}
