package com.dallator.cnArcher.base.db.loaders;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.loader.content.CursorLoader;

import com.dallator.cnArcher.R;
import com.dallator.cnArcher.base.db.provider.DBContentProvider;
import com.dallator.cnArcher.base.db.sqlHelper.QueryBuilder;

/**
 * <h1>Wrapper for Cursor loader on database records</h1>
 */
public class BaseCursorLoader extends CursorLoader {

    private Context mContext;
    private ProgressDialog mProgressDialog;
    private AbstractLoaderTask mTask;

    /**
     * @param context the host class context
     * @param task    the object
     */
    public BaseCursorLoader(Context context, AbstractLoaderTask task) {
        // The query parts are read now and read again in loadInBackground after the task has run.
        super(context, task.mUri, task.mQueryBuilder.getProjection(), task.mQueryBuilder.getSelection(), task.mQueryBuilder.getSelectionArgs(), task.mQueryBuilder.getSortOrder());
        this.mContext = context;
        this.mTask = task;
    }

    /**
     * @param context the host class context
     * @param uri     the URI type for the resolver
     */

    public BaseCursorLoader(Context context, Uri uri) {
        // All null means every column, no filter and the provider's default order.
        this(context, uri, null, null, null, null);
    }

    /**
     * use it if you to want to run  sqlite raw query
     *
     * @param context      the host class context
     * @param rawSqlFormat sql query sql format
     */
    public BaseCursorLoader(Context context, String rawSqlFormat) {
        // The raw SQL goes in the selection slot with no arguments, and RAW_QUERY_URI tells the
        // provider to treat it as a full statement.
        this(context, DBContentProvider.RAW_QUERY_URI, null, rawSqlFormat, null, null);
    }

    /**
     * @param context           the host class context
     * @param uri               the URI type for the resolver
     * @param whereColumn       Columns need to select for the database resolver
     * @param whereColumnValues Corresponding values for the search Where column  need to match child parameters with columns.
     */
    public BaseCursorLoader(Context context, Uri uri, String whereColumn, String[] whereColumnValues) {
        this(context, uri, null, whereColumn, whereColumnValues, null);
        this.mContext = context;
    }

    /**
     * @param context       the host class context
     * @param uri           the URI type for the resolver
     * @param projection    need to query to selects
     * @param selection     need to main WHERE clause remaining after ? is replaced with the elements from selectionArgs.
     * @param selectionArgs is An array of  child parameters that's substituted into main WHERE  in to replace each ?
     * @param sortOrder     DB sorting arrangement
     */

    public BaseCursorLoader(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs,
                            String sortOrder) {

        super(context, uri, projection, selection, selectionArgs, sortOrder);
        this.mContext = context;
    }

    /**
     * @param context      the host class context
     * @param uri          the dabase Uri
     * @param queryBuilder needs to CURD operation
     * @see QueryBuilder
     */
    public BaseCursorLoader(Context context, Uri uri, QueryBuilder queryBuilder) {

        super(context, uri, queryBuilder.getProjection(), queryBuilder.getSelection(), queryBuilder.getSelectionArgs(), queryBuilder.getSortOrder());

        this.mContext = context;
    }

    @Override
    public Cursor loadInBackground() {

        if (mTask != null) {

            // The task runs on the loader's background thread, before the query, so its work and
            // any builder changes are done by the time the query runs.
            mTask.run();

            setProjection(mTask.mQueryBuilder.getProjection());
            setSelection(mTask.mQueryBuilder.getSelection());
            setSelectionArgs(mTask.mQueryBuilder.getSelectionArgs());
            setSortOrder(mTask.mQueryBuilder.getSortOrder());
        }

        return super.loadInBackground();
    }

    @Override
    protected void onStartLoading() {

        // A new indeterminate, cancelable dialog is shown on each start. ProgressDialog needs a
        // window, so the context must be an Activity.
        mProgressDialog = ProgressDialog.show(mContext, null, mContext.getString(R.string.loading_message), true, true);
        super.onStartLoading();
    }

    @Override
    protected void onStopLoading() {
        // The dialog is closed both on stop and on delivery, so stopping before a result arrives
        // leaves no dialog on screen.
        if (mProgressDialog != null && mProgressDialog.isShowing())
            mProgressDialog.dismiss();
        super.onStopLoading();

    }

    @Override
    public void deliverResult(Cursor data) {
        if (mProgressDialog != null && mProgressDialog.isShowing())
            mProgressDialog.dismiss();

        super.deliverResult(data);

    }
}
