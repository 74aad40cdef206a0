/*
 * Exposes the app's SQLite tables through Android's content provider interface by routing each
 * request to a table. For get type, insert, update, delete and query, the provider walks the
 * tables from the database manager and hands the request to the first whose isUriMatch accepts the
 * URI, passing it a writable or readable database. Unmatched URIs raise IllegalArgumentException,
 * except in delete, which returns 0. The static toUri helpers build the content URIs of the form
 * scheme, authority, table and optional row id, and one reserved URI runs caller-supplied SQL
 * directly.
 */
package com.dallator.cnArcher.base.db.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.dallator.cnArcher.base.db.manager.DBManager;
import com.dallator.cnArcher.base.db.manager.IDBManager;
import com.dallator.cnArcher.base.db.table.DbTable;
import com.dallator.cnArcher.database.RegisterTables;

public class DBContentProvider extends ContentProvider {

    public static final String SCHEME = "content://";
    private static final String UNKNOWN_URI = "Unknown URI ";
    private static final String RAW_QUERY = "RAWQUERY";
    public static final String AUTHORITY = "com.dallator.cnArcher.database.InstallerAppContentProvider";

     /**
      * Queries sent to this URI skip table matching and run the selection argument as a complete
      * SQL statement with selectionArgs bound to it.
      */
     public static final Uri RAW_QUERY_URI = Uri.parse(SCHEME + AUTHORITY + "/" + RAW_QUERY);

    /**
     * Fetched afresh on every operation with a new table registry, so the provider keeps no
     * database reference of its own.
     */
    private IDBManager getDbManager() {
        return DBManager.getInstance(getContext(), new RegisterTables());
    }

     @Override
     public boolean onCreate() {
        // No database is opened here; each operation obtains one through getDbManager when it
        // runs.
        return true;
    }


    public static Uri toUri(String tableName) {
        if (TextUtils.isEmpty(tableName)) {
            throw new IllegalArgumentException(" table name should not be null");
        }

        return Uri.parse(SCHEME + AUTHORITY + "/" + tableName);
    }

    /**
     * Both parts must be non-empty; for table "users" and id "7" the result is SCHEME + AUTHORITY
     * + "/users/7".
     */
    public static Uri toUri(String tableName, String dbID) {
        if (TextUtils.isEmpty(tableName))
            throw new IllegalArgumentException(" table name should not be null");

        if (TextUtils.isEmpty(dbID))
            throw new IllegalArgumentException(" row dbID should not be null");

        return Uri.parse(SCHEME + AUTHORITY + "/" + tableName + "/" + dbID);
    }

    @Override
    public String getType(Uri uri) {
        for (DbTable table : getDbManager().getTables()) {
            if (table.isUriMatch(uri))
                return table.getType(uri);
        }
        throw new IllegalArgumentException(UNKNOWN_URI + uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        for (DbTable table : getDbManager().getTables()) {
            if (table.isUriMatch(uri)) {
                return table.insert(getDbManager().getWritableDatabase(), uri, values);
            }
        }
        throw new IllegalArgumentException(UNKNOWN_URI + uri);
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        int lRes = 0;
        SQLiteDatabase db = getDbManager().getWritableDatabase();
        try {
            db.beginTransaction();
            for (ContentValues value : values) {
                // The last path segment is taken as the table name, so bulk inserts bypass DbTable
                // routing; a URI ending in "/users" inserts into "users".
                db.insertWithOnConflict(uri.getLastPathSegment(), null, value, 5);
                // Counts every value handed to the loop, and that count is what the caller
                // receives.
                lRes++;
            }
            db.setTransactionSuccessful();

        } finally {
            // Runs even when an insert throws; without setTransactionSuccessful having been
            // reached, the inserts in this transaction are rolled back.
            db.endTransaction();

        }
        // Observers are notified only after the transaction has ended and only if no exception
        // escaped the loop.
        getContext().getContentResolver().notifyChange(uri, null);

        return lRes;
    }


    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        for (DbTable table : getDbManager().getTables()) {
            if (table.isUriMatch(uri))
                return table.update(getDbManager().getWritableDatabase(), uri, values, selection, selectionArgs);
        }
        throw new IllegalArgumentException(UNKNOWN_URI + uri);
    }


    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        for (DbTable table : getDbManager().getTables()) {
            if (table.isUriMatch(uri)) {
                return table.delete(getDbManager().getWritableDatabase(), uri, selection, selectionArgs);
            }
        }
        // Unlike the other operations, an unmatched URI deletes nothing and reports zero rows
        // instead of throwing.
        return 0;
    }


    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        // Compared as whole strings, so any extra path segment or query parameter sends the
        // request on to table matching instead.
        if (uri.toString().equals(RAW_QUERY_URI.toString()))
            return getDbManager().getReadableDatabase().rawQuery(selection, selectionArgs);

        for (DbTable table : getDbManager().getTables()) {
            if (table.isUriMatch(uri)) {
                return table.query(getDbManager().getReadableDatabase(),
                        uri, projection, selection, selectionArgs, sortOrder);
            }
        }
        throw new IllegalArgumentException(UNKNOWN_URI + uri);

    }
}
