package com.dallator.cnArcher.base.db.contract;

import android.database.Cursor;

/**
 * <h1>IModelConverter inject cursor and convert to generic model<T></T></h1>
 */
public interface IModelConverter<T> {
    /**
     * inject cursor containing database result records
     *
     * @param cursor containing database result records
     * @return <T> generic model</T>
     */
    T toModelItem(Cursor cursor);
}
