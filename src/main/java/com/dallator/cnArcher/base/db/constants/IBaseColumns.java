package com.dallator.cnArcher.base.db.constants;

import android.provider.BaseColumns;

/**
 * <h1>IBaseColumns extends from BaseColumns Standard columns </h1>
 */
public interface IBaseColumns extends BaseColumns {

    /**
     * creation date
     */
    final String CREATED_DATE = "CreatedDate";
    /**
     * Last update date
     */
    final String MODIFIED_DATE = "ModifiedDate";
    /**
     * Record synchronization status
     */
    final String SYNC_STATUS = "SyncStatus";

}
