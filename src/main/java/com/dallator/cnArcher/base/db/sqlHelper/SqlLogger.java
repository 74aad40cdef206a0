/*
 * Turns database operations into readable SQL-like text and writes it to the Android debug log
 * under the class's simple name. The insert, update, delete and query builders copy the shape of
 * the statement SQLiteDatabase would build from the same arguments. They then add the bound values
 * in parentheses after a period, so each placeholder can be read against its value. Nothing is
 * executed, and every logging method ends in logQuery(String). The insert, update and cursor-dump
 * methods return without logging anything when OSUtil.hasHoneycomb() is false.
 */
package com.dallator.cnArcher.base.db.sqlHelper;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.dallator.cnArcher.utils.OSUtil;

public class SqlLogger {

    private static final String TAG = SqlLogger.class.getSimpleName();

    private static final String WHERE = " WHERE ";

    /**
     * Indexed directly by the conflictAlgorithm argument, so it lines up with SQLiteDatabase's
     * CONFLICT_NONE (0) through CONFLICT_REPLACE (5); any value outside 0..5 throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final String[] CONFLICT_VALUES = new String[]{"", " OR ROLLBACK ", " OR ABORT ", " OR FAIL ",
            " OR IGNORE ", " OR REPLACE "};

    /**
     * A null uri is skipped, so callers without a content URI can pass null.
     */
    public static void logUri(Uri uri) {
        if (uri == null)
            return;
        logQuery("Uri : " + uri.toString());
    }

    public void logInsert(Uri uri, String table, String nullColumnHack, ContentValues values) {
        logInsertWithOnConflict(uri, table, nullColumnHack, values, 0);
    }

    /**
     * Example: a table t, values {name="a", age=3} and algorithm 5 give "INSERT OR REPLACE  INTO
     * t(name,age) VALUES (?,?). (a,3)". The column order follows the ContentValues key iteration.
     */
    public static void logInsertWithOnConflict(Uri uri, String table, String nullColumnHack, ContentValues values, int conflictAlgorithm) {
        if (!OSUtil.hasHoneycomb())
            return;
        logUri(uri);
        StringBuilder sql = new StringBuilder();
        sql.append("INSERT");
        sql.append(CONFLICT_VALUES[conflictAlgorithm]);
        sql.append(" INTO ");
        sql.append(table);
        // Build the statement key list
        sql.append('(');

        // Null and empty values both give zero, which selects the nullColumnHack branch below.
        int size = (values != null && values.size() > 0) ? values.size() : 0;

        Object[] bindArgs = null;
        if (size > 0) {
            bindArgs = new Object[size];
            int i = 0;
            // Column names and bind values are filled in the same keySet pass, so the i-th "?"
            // always matches the i-th logged value.
            for (String colName : values.keySet()) {
                sql.append((i > 0) ? "," : "");
                sql.append(colName);
                bindArgs[i++] = values.get(colName);
            }
            sql.append(')');
            // Append the statement value list
            sql.append(" VALUES (");
            for (i = 0; i < size; i++) {
                sql.append((i > 0) ? ",?" : "?");
            }
        } else {
            // Mirrors inserting an all-NULL row through the hack column; a null hack is
            // concatenated as the text "null".
            sql.append(nullColumnHack + ") VALUES (NULL");
        }

        sql.append(')');
        sql.append(". (");
        if (bindArgs != null) {
            for (Object bindArg : bindArgs) {
                sql.append(String.valueOf(bindArg));
                sql.append(",");
            }
            // Drops the trailing comma left by the loop before closing the parenthesis.
            sql.deleteCharAt(sql.length() - 1).append(')');
        }
        logQuery(sql.toString());
    }

    public static void logUpdate(Uri uri, String table, ContentValues values, String whereClause, String[] whereArgs) {
        logUpdateWithOnConflict(uri, table, values, whereClause, whereArgs, 0);
    }

    /**
     * Unlike logInsertWithOnConflict, values must be non-null, because values.size() is called
     * unconditionally.
     */
    public static void logUpdateWithOnConflict(Uri uri, String table, ContentValues values, String whereClause, String[] whereArgs,
                                               int conflictAlgorithm) {
        if (!OSUtil.hasHoneycomb())
            return;
        logUri(uri);
        StringBuilder sql = new StringBuilder(120);
        sql.append("UPDATE ");
        sql.append(CONFLICT_VALUES[conflictAlgorithm]);
        sql.append(table);
        sql.append(" SET ");

        // move all bind args to one array
        int setValuesSize = values.size();
        // SET values come first and WHERE args follow, the same order in which their placeholders
        // appear in the statement.
        int bindArgsSize = (whereArgs == null) ? setValuesSize : (setValuesSize + whereArgs.length);
        Object[] bindArgs = new Object[bindArgsSize];
        int i = 0;
        for (String colName : values.keySet()) {
            sql.append((i > 0) ? "," : "");
            sql.append(colName);
            bindArgs[i++] = values.get(colName);
            sql.append("=?");

        }
        if (whereArgs != null) {
            // Shifts each whereArgs index by setValuesSize. Example: 2 SET columns and whereArgs
            // {"7"} put "7" at bindArgs[2].
            for (i = setValuesSize; i < bindArgsSize; i++) {
                bindArgs[i] = whereArgs[i - setValuesSize];
            }
        }
        // Example: whereClause "_id = ?" with the above gives "UPDATE t SET a=?,b=? WHERE _id = ?.
        // (x,y,7)".
        if (!TextUtils.isEmpty(whereClause)) {
            sql.append(WHERE);
            sql.append(whereClause);
        }

        sql.append(". (");
        for (i = 0; i < bindArgsSize; i++) {
            sql.append(String.valueOf(bindArgs[i]));
            sql.append(",");
        }
        sql.deleteCharAt(sql.length() - 1).append(')');
        logQuery(sql.toString());
    }

    public static void logDelete(Uri uri, String table, String whereClause, String[] whereArgs) {
        logUri(uri);
        if (!OSUtil.hasHoneycomb())
            return;
        // The table name is concatenated as is, so a null table logs "DELETE FROM null".
        StringBuilder sql = new StringBuilder("DELETE FROM " + table);
        if (!TextUtils.isEmpty(whereClause)) {
            sql.append(WHERE + whereClause);
            // Bound values are shown only when a where clause exists, because without one there
            // are no placeholders to match.
            if (whereArgs != null) {
                // append values for binding arguments
                sql.append(". (");
                for (String colName : whereArgs) {
                    sql.append(String.valueOf(colName));
                    sql.append(",");
                }
                sql.deleteCharAt(sql.length() - 1).append(')');
            }
        }
        logQuery(sql.toString());
    }

    /**
     * Builds only text for logging; DbTable runs the real query separately. Example: tables "t",
     * columns null, selection "a=?", args {"x"}, sortOrder "b" give "SELECT * From t WHERE a=?.
     * (x) ORDER BY b".
     */
    public static String getQuery(String tables, String[] columns, String selection, String[] selectionArgs, String sortOrder) {
        StringBuilder sql = new StringBuilder("SELECT ");
        // A null projection means every column, as with SQLiteDatabase.query, so it is shown as
        // '*'.
        if (columns == null) {
            sql.append('*');
        } else {
            for (String column : columns) {
                sql.append(column + " , ");
            }
        }
        sql.append(" From " + tables);
        if (!TextUtils.isEmpty(selection)) {
            sql.append(WHERE + selection);
            if (selectionArgs != null) {
                // append values for binding arguments
                sql.append(". (");
                for (String selectionArg : selectionArgs) {
                    sql.append(String.valueOf(selectionArg));
                    sql.append(",");
                }
                sql.deleteCharAt(sql.length() - 1).append(')');
            }
        }
        if (!TextUtils.isEmpty(sortOrder))
            sql.append(" ORDER BY " + sortOrder);
        return sql.toString();
    }

    public static void logQuery(Uri uri, String tables, String[] columns, String selection, String[] selectionArgs, String sortOrder) {
        logUri(uri);
        logQuery(getQuery(tables, columns, selection, selectionArgs, sortOrder));
    }

    public static void logQuery(String sql) {
        Log.d(TAG, sql);
    }

    /**
     * Logs one line per row in the form "col=value," for each column. This moves the cursor to the
     * first row and leaves it past the last row, so callers must reposition it before reading it
     * again. An empty cursor logs nothing.
     */
    public static void display(Cursor cursor) {
        if (!OSUtil.hasHoneycomb())
            return;
        final String[] columnNames = cursor.getColumnNames();
        if (cursor.moveToFirst()) {
            StringBuilder strBuilder = new StringBuilder();
            do {
                for (int i = 0; i < columnNames.length; ++i) {
                    strBuilder.append(columnNames[i]);
                    strBuilder.append("=");
                    // The index is looked up by name for each column, and the name comes from the
                    // cursor itself, so the lookup cannot miss.
                    int j = cursor.getColumnIndexOrThrow(columnNames[i]);
                    final int type = cursor.getType(j);
                    // FIELD_TYPE_NULL matches no case, so a null column appears as "name=," with
                    // an empty value.
                    switch (type) {
                        case Cursor.FIELD_TYPE_FLOAT:
                            strBuilder.append(cursor.getFloat(j));
                            break;
                        case Cursor.FIELD_TYPE_INTEGER:
                            strBuilder.append(cursor.getLong(j));
                            break;
                        case Cursor.FIELD_TYPE_STRING:
                            strBuilder.append(cursor.getString(j));
                            break;
                        case Cursor.FIELD_TYPE_BLOB:
                            // The blob bytes are decoded with the platform default charset, so
                            // binary data may log as unreadable characters.
                            strBuilder.append(new String(cursor.getBlob(j)));
                            break;
                    }
                    strBuilder.append(",");
                }
                logQuery(strBuilder.toString());
                // Clears the builder so each row is logged on its own line.
                strBuilder.setLength(0);
            } while (cursor.moveToNext());
        }
    }
}
