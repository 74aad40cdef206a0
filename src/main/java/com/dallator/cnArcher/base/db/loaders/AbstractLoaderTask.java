package com.dallator.cnArcher.base.db.loaders;

import android.net.Uri;

import com.dallator.cnArcher.base.db.sqlHelper.QueryBuilder;

/**
 * <h1>AbstractLoaderTask basic handling for database retrieval of cursor from the database on background thread.</h1>
 */
public abstract class AbstractLoaderTask implements Runnable {

    /**
     * @see android.content.ContentResolver
     */
    Uri mUri;
    /**
     * BaseCursorLoader reads the query parts from this builder after run(), so a subclass may
     * change it in run() before the query is made.
     */
    protected QueryBuilder mQueryBuilder;

    /**
     * @param uri          is URI to uri that you want to perform query operation to
     * @param queryBuilder object containing all SQL query components
     */
    public AbstractLoaderTask(Uri uri, QueryBuilder queryBuilder) {

        /**
         *  Check validity of method parameters.
         */
        if (uri == null) {

            // Both arguments are checked here because BaseCursorLoader uses them straight away in
            // its constructor.
            throw new IllegalArgumentException("Uri Should not be null.!");
        }

        if (queryBuilder == null) {

            throw new IllegalArgumentException("QueryBuilder Should not be null. Kindly check this argument again!.");
        }

        this.mUri = uri;
        this.mQueryBuilder = queryBuilder;

    }

    /**
     * @param uri                is URI  uri that you want to perform query operation to
     * @param selectColumns      is list of column name table to retrive.
     * @param selection          is a filter declaring which values to  retrieve (SQL statement)
     * @param whereFilterColumns are the arguments that replace each ? in the selection.
     * @param orderBy            parameter is string describing sort order in sql format, example date,title...
     */

    public AbstractLoaderTask(Uri uri, String[] selectColumns, String selection, String[] whereFilterColumns, String orderBy) {

        this.mUri = uri;
        // The cast passes the String array as the varargs array itself instead of as one single
        // argument.
        mQueryBuilder = new QueryBuilder()
                .addSelection(selection, (Object[]) whereFilterColumns)
                .setSearchColumns(selectColumns)
                .orderBy(orderBy);
    }


}
