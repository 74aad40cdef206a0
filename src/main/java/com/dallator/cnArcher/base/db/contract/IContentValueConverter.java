package com.dallator.cnArcher.base.db.contract;

import android.content.ContentValues;

/**
 * <h1>IContentValueConverter<T> representing contract wrapper for  ContentValues </h1>
 */
public interface IContentValueConverter<T> {

    /**
     * content contentValues from the generic model <T></T>
     * @param t item with some data saved in it
     * @return ContentValues built from the given item
     */
    ContentValues toContentValues(T t);
}
