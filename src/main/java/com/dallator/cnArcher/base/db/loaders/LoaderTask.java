/*
 * Supplies a loader task whose run step calls an optional Runnable, while the parent class keeps
 * the URI and query that the loader uses.
 */
package com.dallator.cnArcher.base.db.loaders;

import android.net.Uri;

import com.dallator.cnArcher.base.db.sqlHelper.QueryBuilder;

/**
 * <h1>LoaderTask Allow to inject multiple operation assosiated with database operation </h1>
 */
public class LoaderTask extends AbstractLoaderTask {
    private Runnable mRunnable;

    public LoaderTask(Uri uri, QueryBuilder queryBuilder, Runnable runnable) {
        super(uri, queryBuilder);
        this.mRunnable = runnable;
    }

    public LoaderTask(Uri uri, String[] selectColumns, String selection, String[] whereFilterColumns, String orderBy, Runnable runnable) {
        super(uri, selectColumns, selection, whereFilterColumns, orderBy);
        this.mRunnable = runnable;
    }

    @Override
    public void run() {
        // With no runnable, run() does nothing and the task only provides its query.
        if (mRunnable != null)
            mRunnable.run();
    }
}
