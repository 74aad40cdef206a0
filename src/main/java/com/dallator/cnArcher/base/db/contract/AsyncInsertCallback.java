package com.dallator.cnArcher.base.db.contract;

import android.net.Uri;

/**
 * <h1>API callback to insert the record in local database sqlite </h1>
 *
 */
public interface AsyncInsertCallback  {

    /**
     * Insert operation callback.
     *
     * @param token  is the int flag identifying the insert operation.
     * @param cookie is the optional data bundle object associated with this insert request.
     * @param uri    is the newly created uri.
     */
    void onInsertComplete(int token, Object cookie, Uri uri);

}
