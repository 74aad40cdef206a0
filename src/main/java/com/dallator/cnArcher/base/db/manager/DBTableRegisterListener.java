/*
 * Callback through which the app supplies the DbTable list that DBManager's helper creates and
 * upgrades; it is filled once, while the helper is built.
 */
package com.dallator.cnArcher.base.db.manager;

import android.content.Context;

import com.dallator.cnArcher.base.db.table.DbTable;

import java.util.List;

public interface DBTableRegisterListener {

    /**
     * add or register tables list.
     */
    void registerTables(Context context, List<DbTable> tableList);

}
