/*
 * Common contract for DBManager and DBManagerConcurrent: the registered tables plus readable and
 * writable database handles.
 */
package com.dallator.cnArcher.base.db.manager;

import android.database.sqlite.SQLiteDatabase;

import com.dallator.cnArcher.base.db.table.DbTable;

import java.util.List;

public interface IDBManager {

    List<DbTable> getTables();

    SQLiteDatabase getReadableDatabase();

    SQLiteDatabase getWritableDatabase();
}
