/*
 * Persists CnRangerSimData summaries in cnRangerTable, keyed by an autoincrement _id that is
 * copied into the model's dbID on read. toContentValues writes that id back only when it is
 * positive, so one model type serves both new and stored rows. get and delete select a single row
 * by that id.
 */
package com.dallator.cnArcher.database

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import com.dallator.cnArcher.base.db.sqlHelper.SQLColumn
import com.dallator.cnArcher.base.db.sqlHelper.SqlType
import com.dallator.cnArcher.base.db.table.DbTable
import com.dallator.cnArcher.base.db.util.DbUtil
import com.dallator.cnArcher.features.cnRanger.CnRangerSimData

class CnRangerSummaryTable : DbTable<CnRangerSimData>("cnRangerTable") {

    override fun registerColumns() {
        addColumn(SQLColumn.newColumnBuilder("_id", SqlType.INTEGER)
            .setPrimaryKey(true)
            .setAutoIncrement(true)
            .build())
        addColumn(SQLColumn.newColumnBuilder(MSN, SqlType.TEXT).setNotNull(true).build())
        // TOTAL_COUNT has no NOT NULL constraint, unlike MSN, so a summary with a null simCount
        // can still be stored.
        addColumn(SQLColumn.newColumnBuilder(TOTAL_COUNT, SqlType.TEXT).build())
    }


    override fun toModelItem(mCursor: Cursor): CnRangerSimData {

        val msn = mCursor.getString(mCursor.getColumnIndex(MSN))
        val totalCount = mCursor.getString(mCursor.getColumnIndex(TOTAL_COUNT))

        val simData = CnRangerSimData(msn, totalCount)
        // The row id is copied into dbID, so a later get, delete or write can address this same
        // row.
        simData.dbID = mCursor.getInt(mCursor.getColumnIndex("_id"))

        return simData
    }

    operator fun get(id: Int): CnRangerSimData {
        // The id is an Int, so the interpolated selection can contain only digits and an optional
        // minus sign.
        return DbUtil.getAndCloseCursor(query("_id = $id", null), this)
    }

    fun getAll(): List<CnRangerSimData> {
        return DbUtil.getListAndCloseCursor(query(null, null), this)
    }

    fun delete(dbId: Int): Int {
        val selection = "_id=$dbId"
        // Returns whatever the inherited delete reports for the _id selection.
        return delete(selection, null)
    }

    override fun toContentValues(item: CnRangerSimData): ContentValues {
        val cv = ContentValues()

        // A dbID of 0 or less marks an item that has not been stored yet. _id is left out so
        // SQLite assigns the next value, while a positive dbID keeps the existing key.
        if (item.dbID > 0) {
            cv.put("_id", item.dbID)
        }

        cv.put(MSN, item.msn)
        cv.put(TOTAL_COUNT, item.simCount)

        return cv
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    companion object {
        const val MSN = "MSN"
        const val TOTAL_COUNT = "TOTAL_COUNT"
    }
}
