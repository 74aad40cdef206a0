package com.dallator.cnArcher.base.db.contract;

/**
 * API Interface to update the record in local database sqlite
 */
public interface AsyncUpdateCallback {
    /**
     * Update operation callback.
     *
     * @param token        int flag identifying the update operation
     * @param cookie       the optional data bundle object associated with this update request.
     * @param updatedCount number of records updated
     */
    void onUpdateComplete(int token, Object cookie, int updatedCount);
}
