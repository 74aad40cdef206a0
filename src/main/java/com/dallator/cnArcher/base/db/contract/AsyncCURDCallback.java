package com.dallator.cnArcher.base.db.contract;

/**
 * <h1>AsyncCURDCallback combines the insert, update, delete and query callbacks</h1>
 */
public interface AsyncCURDCallback extends AsyncInsertCallback, AsyncUpdateCallback, AsyncDeleteCallback,AsyncQueryCallback {

}
