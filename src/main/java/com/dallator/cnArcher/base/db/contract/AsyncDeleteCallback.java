package com.dallator.cnArcher.base.db.contract;

/**
 * API callback class to Delete record in local database sqlite
 */
public interface AsyncDeleteCallback {

    /**
     * Delete operation callback.
     *
     * @param token        is the int flag identifying the delete operation
     * @param cookie       is the optional data bundle object associated with this delete request.
     * @param deletedCount are the number of deleted rows in the database
     */
    void onDeleteComplete(int token, Object cookie, int deletedCount);

}
