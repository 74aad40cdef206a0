package com.dallator.cnArcher.base.db.contract;

import android.database.Cursor;

/**
 * <h1>AsyncQueryCallback interface API for asynchronous operation</h1>
 */
public  interface  AsyncQueryCallback {

    /**
     * Queries operation callback.
     *
     * @param token  int flag identifying the query operation
     * @param cookie optional data bundle object associated with this query request.
     * @param cursor database query result
     */
    void onQueryComplete(int token, Object cookie, Cursor cursor);
}
