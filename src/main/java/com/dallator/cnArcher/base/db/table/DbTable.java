/*
 * Base class for one SQLite table served through the app's content provider. Subclasses declare
 * columns and constraints in registerColumns(), which builds the DDL for onCreate, and convert
 * model objects to and from ContentValues. App-side helpers (insert, update, delete, query, bulk)
 * go through the ContentResolver, or through an AsyncQueryHandler when one is given. The provider
 * then calls the SQLiteDatabase overloads, which check the URI against the matcher, run the SQL,
 * log it with SqlLogger and send change notifications. URIs are either the whole table, a single
 * row as table/<id>, or a DISTINCT query as table/distinct/<columns>.
 */
package com.dallator.cnArcher.base.db.table;

import android.content.AsyncQueryHandler;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;

import com.dallator.cnArcher.CambiumApplication;
import com.dallator.cnArcher.base.db.contract.IContentValueConverter;
import com.dallator.cnArcher.base.db.contract.IModelConverter;
import com.dallator.cnArcher.base.db.provider.DBContentProvider;
import com.dallator.cnArcher.base.db.sqlHelper.SQLColumn;
import com.dallator.cnArcher.base.db.sqlHelper.SQLiteHelper;
import com.dallator.cnArcher.base.db.sqlHelper.SqlLogger;
import com.dallator.cnArcher.utils.InstallerLog;

import java.util.ArrayList;
import java.util.List;

/**
 * T is the model type that subclasses convert through toContentValues and the converter
 * interfaces.
 */
public abstract class DbTable<T> implements IContentValueConverter<T>,
        IModelConverter<T> {
    /**
     * Uses the runtime subclass name, so log lines show the concrete table class.
     */
    protected final String TAG = getClass().getSimpleName();

    public static final String UNKNOWN_URI = "Unknown URI ";

    protected Context mContext;

    protected String table;

    private static final String AND = " AND (";

    /**
     * Codes returned by mUriMatcher for the three URI shapes registered in the constructor.
     */
    private final int TYPE_TABLE = 1;
    private final int TYPE_ID = 2;
    private final int TYPE_DISTINCT = 3;

    private UriMatcher mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Column definitions collected by addColumn during registerColumns and turned into CREATE
     * TABLE DDL in onCreate.
     */
    private List<SQLColumn> mList = new ArrayList<SQLColumn>();
    private List<String> mConstraints = new ArrayList<String>();

    /**
     * registerColumns runs inside this super constructor, before the subclass's own field
     * initializers have run. Implementations must therefore not depend on subclass instance
     * fields.
     */
    public DbTable(String table) {
        this.table = table;
        this.mContext = CambiumApplication.getAppContext();
        registerColumns();

        mUriMatcher.addURI("com.dallator.cnArcher.database.InstallerAppContentProvider", table, TYPE_TABLE);
        mUriMatcher.addURI("com.dallator.cnArcher.database.InstallerAppContentProvider", table + "/*", TYPE_ID);
        mUriMatcher.addURI("com.dallator.cnArcher.database.InstallerAppContentProvider", table + "/distinct",
                TYPE_DISTINCT);
    }

    /**
     * Only single-row and whole-table URIs have MIME types; a distinct match or an unknown URI
     * throws IllegalArgumentException.
     */
    public String getType(Uri uri) {

        int uriType = mUriMatcher.match(uri);

        switch (uriType) {

            case TYPE_ID:
                return "vnd.android.cursor.item/vnd.cnArcher." + table;

            case TYPE_TABLE:
                return "vnd.android.cursor.dir/vnd.cnArcher." + table;

            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    /**
     * Falls back to a prefix check, so distinct URIs with column lists still count as belonging to
     * this table.
     */
    public boolean isUriMatch(Uri uri) {
        switch (mUriMatcher.match(uri)) {
            case TYPE_DISTINCT:
                return true;

            case TYPE_ID:
                return true;
            case TYPE_TABLE:
                return true;
        }

        return isDistinct(uri);
    }

    /**
     * getDistinctUri() with no arguments ends in "distinct/", so this matches any URI that starts
     * with that prefix.
     */
    private boolean isDistinct(Uri uri) {
        return uri.toString().startsWith(getDistinctUri().toString());
    }

    public Uri getUri() {
        return DBContentProvider.toUri(table);
    }

    public Uri getUri(String id) {
        return DBContentProvider.toUri(table, id);
    }

    public Uri getUri(int id) {
        return getUri("" + id);
    }

    /**
     * Example: getDistinctUri("name","age") gives ".../table/distinct/name,age". With no
     * arguments, varargs passes an empty array rather than null, so the URI ends in "distinct/".
     */
    public Uri getDistinctUri(String... columns) {
        String strUri = "content://com.dallator.cnArcher.database.InstallerAppContentProvider/"
                + table + "/distinct";

        if (columns != null) {
            strUri += "/";
            for (int i = 0; i < columns.length; i++) {
                strUri += columns[i];
                if (i < columns.length - 1) {
                    strUri += ",";
                }
            }
        }

        return Uri.parse(strUri);
    }

    protected abstract void registerColumns();

    public void onCreate(SQLiteDatabase db) {
        String ddl = SQLiteHelper.getTableCreateDDL(table, mList, mConstraints);
        SqlLogger.logQuery(ddl);
        db.execSQL(ddl);
    }

    /**
     * Drops and then recreates the table, so every existing row is lost on any version change.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        InstallerLog.i(TAG, "onUpgrade: " + oldVersion + " to " + newVersion);
        onDrop(db);
        onCreate(db);
    }

    protected void onDrop(SQLiteDatabase db) {
        String ddl = SQLiteHelper.getTableDropDDL(table);
        SqlLogger.logQuery(ddl);
        db.execSQL(ddl);
    }

    protected void addColumn(SQLColumn column) {
        mList.add(column);
    }

    public String getTable() {
        return table;
    }

    protected void addConstraint(String constraint) {
        mConstraints.add(constraint);
    }

    /**
     * Example: addForeignKey("groupId","groups","_id") adds a constraint so that deleting or
     * updating the referenced row cascades into this table.
     */
    protected void addForeignKey(String foreignKey, String refTable,
                                 String refKey) {
        String foreach = " FOREIGN KEY(" + foreignKey + ") REFERENCES "
                + refTable + "(" + refKey + ") ON DELETE CASCADE ON UPDATE CASCADE ";
        addConstraint(foreach);
    }

    /*
     * ========================= INSERT OPERATION ========================
     */

    public Uri insert(T t) {
        return insert(toContentValues(t));
    }

    public Uri insert(ContentValues values) {
        return insert(values, null);
    }

    /**
     * With a handler the insert runs asynchronously with token 0 and a null cookie, and the result
     * goes to the handler's callback, so null is returned here.
     */
    public Uri insert(ContentValues values, AsyncQueryHandler handler) {

        if (handler == null) {
            return mContext.getContentResolver().insert(getUri(), values);
        }

        handler.startInsert(0, null, getUri(), values);
        return null;

    }

    /**
     * Called by the provider, and logs before the URI is checked. Only the whole-table URI
     * inserts, and db.insert returns -1 on failure. Both a non-table URI and a non-positive row id
     * end in SQLException. On success, observers of the new row URI are notified.
     */
    public Uri insert(SQLiteDatabase db, Uri uri, ContentValues initialValues) {
        SqlLogger.logInsertWithOnConflict(uri, table, null, initialValues, 0);
        if (mUriMatcher.match(uri) == TYPE_TABLE) {
            long rowId = db.insert(table, null, initialValues);
            if (rowId > 0) {
                Uri rowUri = ContentUris.withAppendedId(getUri(), rowId);
                mContext.getContentResolver().notifyChange(rowUri, null);
                return rowUri;
            }
        }
        throw new SQLException("Failed to add a record into " + uri);
    }

    /*
     * ========================= UPDATE OPERATION ========================
     */

    public int update(T t, String where, String[] whereArgs) {
        // A null model returns -1 without touching the database.
        if (t != null) {
            return update(toContentValues(t), where, whereArgs);
        }

        return -1;
    }

    /**
     * @param values     Contains the update keys and its values
     * @return the no of rows affected
     */
    public int update(ContentValues values, String where, String[] whereArgs) {
        return update(values, where, whereArgs, null);
    }

    public int update(ContentValues values, String where, String[] whereArgs,
                      AsyncQueryHandler handler) {
        return update(getUri(), values, where, whereArgs, handler);
    }

    /**
     * The handler path returns -1 because the real count only arrives in the handler's
     * onUpdateComplete.
     */
    public int update(Uri uri, ContentValues values, String where,
                      String[] whereArgs, AsyncQueryHandler handler) {
        if (handler == null) {
            return mContext.getContentResolver().update(uri, values, where,
                    whereArgs);
        }

        handler.startUpdate(0, null, uri, values, where, whereArgs);
        return -1;

    }

    /**
     * Called by the provider. A TYPE_ID URI merges the id with the caller's filter, for example
     * ".../t/7" with where "SyncStatus = ?" and args {"3"} becomes "_id = ? AND (SyncStatus = ?)"
     * with {"7","3"}.
     */
    public int update(SQLiteDatabase db, Uri uri, ContentValues values,
                      String where, String[] whereArgs) {
        int count;
        switch (mUriMatcher.match(uri)) {

            case TYPE_TABLE:
                SqlLogger.logUpdate(uri, table, values, where, whereArgs);
                count = db.update(table, values, where, whereArgs);
                break;

            case TYPE_ID:

                // Segment 0 is the table name and segment 1 is the row id.
                String id = uri.getPathSegments().get(1);
                String idWhere = "_id = ?"
                        + (!TextUtils.isEmpty(where) ? AND + where + ")" : "");
                String[] idWhereArgs = withIdArg(id, whereArgs);
                SqlLogger.logUpdate(uri, table, values, idWhere, idWhereArgs);
                count = db.update(table, values, idWhere, idWhereArgs);

                break;
            default:
                throw new IllegalArgumentException(UNKNOWN_URI + uri);
        }

        // Observers are notified only when at least one row changed, unlike delete, which notifies
        // every time.
        if (count > 0) {
            mContext.getContentResolver().notifyChange(uri, null);
        }

        return count;
    }

    /*
     * ========================= DELETE OPERATION ========================
     */

    public int delete(Uri uri, String where, String[] whereArgs,
                      AsyncQueryHandler handler) {
        // The handler path returns -1 because the count is delivered to the handler callback.
        if (handler == null) {
            return mContext.getContentResolver().delete(uri, where, whereArgs);
        }
        handler.startDelete(0, null, uri, where, whereArgs);
        return -1;
    }

    public int delete(Uri uri, String where, String[] whereArgs) {
        return delete(uri, where, whereArgs, null);
    }

    public int delete(String where, String[] whereArgs) {
        return delete(getUri(), where, whereArgs);
    }

    /**
     * Removes every row whose SyncStatus column equals "3", going through the resolver so
     * observers are notified.
     */
    public void deleteSyncedData() {
        mContext.getContentResolver().delete(getUri(),
                "SyncStatus = ?",
                new String[]{"3"});
    }

    /**
     * A null where clause deletes every row of the table; the return value is the number of rows
     * deleted.
     */
    public int deleteAll() {
        return delete(null, null);
    }

    /**
     * Same id merging as update: the row id becomes the first bound argument, ahead of any caller
     * arguments.
     */
    public int delete(SQLiteDatabase db, Uri uri, String where,
                      String[] whereArgs) {
        int count;
        switch (mUriMatcher.match(uri)) {
            case TYPE_TABLE:
                SqlLogger.logDelete(uri, table, where, whereArgs);
                count = db.delete(table, where, whereArgs);
                break;

            case TYPE_ID:
                String id = uri.getPathSegments().get(1);
                String idWhere = "_id = ?"
                        + (!TextUtils.isEmpty(where) ? AND + where + ")" : "");
                String[] idWhereArgs = withIdArg(id, whereArgs);
                SqlLogger.logDelete(uri, table, idWhere, idWhereArgs);
                count = db.delete(table, idWhere, idWhereArgs);
                break;

            default:
                throw new IllegalArgumentException(UNKNOWN_URI + uri);
        }

        // Notifies even when count is 0.
        mContext.getContentResolver().notifyChange(uri, null);
        return count;

    }

    /*
     * ========================= QUERY OPERATION ========================
     */

    public Cursor query(String where, String[] whereArgs) {
        return query(null, where, whereArgs);
    }

    public Cursor query(String where, String[] whereArgs, String orderBy) {
        return query(null, where, whereArgs, orderBy);
    }

    public Cursor query(String[] projection, String where, String[] whereArgs) {
        return query(projection, where, whereArgs, null);

    }

    public Cursor query(String[] projection, String where, String[] whereArgs,
                        String sortOrder) {

        return query(getUri(), projection, where, whereArgs, sortOrder);
    }

    public Cursor query(Uri uri, String[] projection, String where,
                        String[] whereArgs, String sortOrder) {
        return query(uri, projection, where, whereArgs, sortOrder, null);
    }

    public Cursor query(Uri uri, String[] projection, String where,
                        String[] whereArgs, String sortOrder,
                        AsyncQueryHandler handler) {
        if (handler == null) {
            return mContext.getContentResolver().query(uri, projection, where,
                    whereArgs, sortOrder);
        }
        handler.startQuery(0, null, uri, projection, where, whereArgs,
                sortOrder);
        return null;

    }

    public Cursor query(SQLiteDatabase mDb, Uri uri, String[] projection,
                        String where, String[] whereArgs, String sortOrder) {

        // This text is built only for the debug log; the query that runs is built separately
        // below.
        String query = SqlLogger.getQuery(table, projection, where, whereArgs,
                sortOrder);
        InstallerLog.d(TAG, "DB Query :: " + query);
        // Checked before the matcher, so any URI with the distinct prefix takes the DISTINCT path
        // whatever it would otherwise match.
        if (isDistinct(uri)) {
            SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
            builder.setTables(table);
            builder.setDistinct(true);
            // The last path segment names the group-by column, unless it is "distinct" itself
            String column = uri.getLastPathSegment();
            // A URI ending in the bare "distinct" segment has no column list, so no GROUP BY is
            // applied. Otherwise the comma-separated list, for example "name,age", is passed as
            // the group-by clause.
            if (column.equals("distinct")) {
                column = null;
            }

            Cursor c = builder.query(mDb, projection, where, whereArgs, column,
                    null, sortOrder);
            SqlLogger.logUri(uri);
            registerUriToCursor(c, uri);
            return c;
        }
        Cursor c;
        switch (mUriMatcher.match(uri)) {

            case TYPE_TABLE:
                // no filter
                c = mDb.query(table, projection, where, whereArgs, null,
                        null, sortOrder);
                registerUriToCursor(c, uri);
                break;

            case TYPE_ID:
                SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
                qb.setTables(table);
                // SQLiteQueryBuilder places this appended clause before the caller's where, so the
                // id must be the first bound argument, which withIdArg supplies.
                qb.appendWhere("_id=?");
                c = qb.query(mDb, projection, where,
                        withIdArg(uri.getPathSegments().get(1), whereArgs), null, null,
                        TextUtils.isEmpty(sortOrder) ? "_id" : sortOrder);
                registerUriToCursor(c, uri);
                break;

            default:
                throw new IllegalArgumentException(UNKNOWN_URI + uri);
        }
        return c;
    }

    /**
     * Example: id "7" and whereArgs {"a","b"} give {"7","a","b"}; null whereArgs give {"7"}.
     */
    private static String[] withIdArg(String id, String[] whereArgs) {
        if (whereArgs == null) {
            return new String[]{id};
        }
        String[] args = new String[whereArgs.length + 1];
        args[0] = id;
        System.arraycopy(whereArgs, 0, args, 1, whereArgs.length);
        return args;
    }

    // Let the cursor watch the uri for changes
    private void registerUriToCursor(Cursor c, Uri uri) {
        // Makes the cursor observe this URI, so notifyChange calls from insert, update and delete
        // tell open cursors to refresh.
        c.setNotificationUri(mContext.getContentResolver(), uri);
    }

    /*
     * ================ BULK CALLS
     */

    public void bulkInsert(List<T> list) {
        // Null elements are skipped. An empty list still calls bulkInsert, but with an empty
        // array.
        List<ContentValues> valueList = new ArrayList<ContentValues>();

        for (T t : list) {
            if (t != null) {
                valueList.add(toContentValues(t));
            }
        }

        ContentValues[] valueArr = new ContentValues[valueList.size()];
        valueList.toArray(valueArr);
        mContext.getContentResolver().bulkInsert(getUri(), valueArr);
    }

    /**
     * Runs the operations as one batch against the app's provider authority. RemoteException and
     * OperationApplicationException are passed on to the caller.
     */
    public ContentProviderResult[] bulkOperation(
            ArrayList<ContentProviderOperation> operations)
            throws RemoteException, OperationApplicationException {
        return mContext.getContentResolver().applyBatch(
                "com.dallator.cnArcher.database.InstallerAppContentProvider", operations);
    }

}
