/*
 * Turns database cursors into lists or single model objects through an IModelConverter, and model
 * objects into ContentValues through an IContentValueConverter. Methods whose names end in
 * AndCloseCursor close the cursor in a finally block, so it is released whether conversion
 * succeeds or throws; the others leave the cursor open for the caller. executeQuery sends raw SQL
 * through DBContentProvider, and the close helpers accept null or already closed resources.
 */
package com.dallator.cnArcher.base.db.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dallator.cnArcher.base.db.contract.IContentValueConverter;
import com.dallator.cnArcher.base.db.contract.IModelConverter;
import com.dallator.cnArcher.base.db.contract.InLoopTask;
import com.dallator.cnArcher.base.db.provider.DBContentProvider;
import com.dallator.cnArcher.utils.InstallerLog;

import java.util.ArrayList;
import java.util.List;

public class DbUtil {

    public static final String TAG = DbUtil.class.getSimpleName();

    /**
     * Protected, so only subclasses and same-package code can construct it; every member is
     * static.
     */
    protected DbUtil() {
    }

    /**
     * Reads every row from the first onward; a null or empty cursor gives an empty list, never
     * null. The cursor stays open, positioned after the last row.
     */
    public final static <E> List<E> getList(Cursor cursor, IModelConverter<E> iModelConverter) {
        List<E> result = new ArrayList<E>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                result.add(iModelConverter.toModelItem(cursor));
            } while (cursor.moveToNext());
        }
        return result;
    }

    public final static <E> List<E> getListAndCloseCursor(Cursor cursor, IModelConverter<E> iModelConverter) {
        return getListAndCloseCursor(cursor, iModelConverter, null);
    }

    /**
     * inLoopTask, when given, is called after each item is added, with the zero-based row
     * position, so a three-row cursor reports 0, 1 and 2. If the converter throws, the cursor is
     * still closed and no list is returned.
     */
    public final static <E> List<E> getListAndCloseCursor(Cursor cursor, IModelConverter<E> iModelConverter, InLoopTask<E> inLoopTask) {
        List<E> result = new ArrayList<E>();
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    E modelItem = iModelConverter.toModelItem(cursor);
                    result.add(modelItem);
                    if(inLoopTask != null)
                    {
                        inLoopTask.onLoopItem(cursor.getPosition(), modelItem);
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            closeCursor(cursor);
        }
        return result;
    }

    /**
     * Converts only the first row and ignores any others; a null or empty cursor yields null.
     */
    public final static <E> E get(Cursor cursor, IModelConverter<E> iModelConverter) {
        if (cursor != null && cursor.moveToFirst()) {
            return iModelConverter.toModelItem(cursor);
        }
        return null;
    }

    public final static <E> E getAndCloseCursor(Cursor cursor, IModelConverter<E> iModelConverter) {
        try {
            if (cursor != null && cursor.moveToFirst()) {
                return iModelConverter.toModelItem(cursor);
            }
            return null;
        } finally {
            closeCursor(cursor);
        }
    }

    public final static <E> ContentValues getContentValues(E modelItem, IContentValueConverter<E> iContentValueConverter) {
        return iContentValueConverter.toContentValues(modelItem);
    }

    /**
     * The SQL text is passed as the selection argument to DBContentProvider.RAW_QUERY_URI. Any
     * exception is logged and turned into null, so callers must check for null and close the
     * returned cursor themselves.
     */
    public final static Cursor executeQuery(Context context, String query) {
        try {
            Cursor cursor = context.getContentResolver().query(DBContentProvider.RAW_QUERY_URI, null, query, null, null);
            return cursor;
        } catch (Exception e) {
            InstallerLog.e(TAG, "Error in executer Query :: " + query , e);
        }
        return null;
    }

    /**
     * Closes the cursor before the database it was read from.
     */
    public final static void close(Cursor cursor, SQLiteDatabase sqLiteDatabase) {
        closeCursor(cursor);
        close(sqLiteDatabase);
    }

    public final static void closeCursor(Cursor cursor) {
        close(cursor);
    }

    public final static void close(Cursor cursor) {
        // The isClosed check makes repeated calls harmless.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    public final static void close(SQLiteDatabase sqLiteDatabase) {
        if (sqLiteDatabase != null && sqLiteDatabase.isOpen()) {
            sqLiteDatabase.close();
        }
    }

}
