/*
 * Stores Account objects in AccountTable through the DbTable base class. Each row has a text mcid
 * primary key and a required name, and the shared column constants keep the write path in
 * toContentValues and the read path in toModelItem in step.
 */
package com.dallator.cnArcher.database

import android.content.ContentValues
import android.database.Cursor

import com.dallator.cnArcher.base.db.sqlHelper.SQLColumn
import com.dallator.cnArcher.base.db.sqlHelper.SqlType
import com.dallator.cnArcher.base.db.table.DbTable
import com.dallator.cnArcher.base.db.util.DbUtil
import com.dallator.cnArcher.features.cnPilot.Account

class AccountTable : DbTable<Account>("AccountTable") {

    override fun registerColumns() {
        // mcid is the primary key, so two accounts with the same mcid cannot both be stored, and
        // no autoincrement id exists.
        addColumn(SQLColumn.newColumnBuilder(MCID, SqlType.TEXT)
            .setPrimaryKey(true)
            .build()
        )

        addColumn(SQLColumn.newColumnBuilder(NAME, SqlType.TEXT)
            .setNotNull(true)
            .build()
        )
    }

    override fun toContentValues(item: Account): ContentValues {
        val cv = ContentValues()

        cv.put(MCID, item.mcid)
        cv.put(NAME, item.name)

        return cv
    }

    override fun toModelItem(mCursor: Cursor): Account {
        val mcid = mCursor.getString(mCursor.getColumnIndex(MCID))
        val name = mCursor.getString(mCursor.getColumnIndex(NAME))
        return Account(mcid, name)
    }

    fun getAll(): List<Account> {
        return DbUtil.getListAndCloseCursor(query(null, null), this)
    }

    /**
     * The column names are private, so callers reach this table only through Account objects and
     * getAll.
     */
    companion object {
        private const val MCID = "mcid"
        private const val NAME = "name"
    }
}
