/*
 * Maps APcnRangerScanModel objects to rows of the RangerAPScanResults table through the DbTable
 * base class. registerColumns declares the schema, toContentValues turns a model into a row for
 * writing, and toModelItem builds a model from the current cursor row. The two query methods read
 * through the inherited query and hand the cursor to DbUtil, which closes it after building the
 * list.
 */
package com.dallator.cnArcher.database

import android.content.ContentValues
import android.database.Cursor

import com.dallator.cnArcher.base.db.sqlHelper.SQLColumn
import com.dallator.cnArcher.base.db.sqlHelper.SqlType
import com.dallator.cnArcher.base.db.table.DbTable
import com.dallator.cnArcher.base.db.util.DbUtil
import com.dallator.cnArcher.model.APcnRangerScanModel

class APcnRangerScanResultTable : DbTable<APcnRangerScanModel>("RangerAPScanResults") {

    override fun registerColumns() {
        // toContentValues never writes _id, so SQLite assigns it. toModelItem also never reads it,
        // so models carry no row id.
        addColumn(SQLColumn.newColumnBuilder("_id", SqlType.INTEGER)
            .setPrimaryKey(true)
            .setAutoIncrement(true)
            .build())
        // Every data column is NOT NULL, so SQLite rejects a row whose model has a null field for
        // any of them.
        addColumn(SQLColumn.newColumnBuilder("PLMN", SqlType.TEXT).setNotNull(true).build())
        addColumn(SQLColumn.newColumnBuilder("SummaryID", SqlType.INTEGER).setNotNull(true).build())
        addColumn(SQLColumn.newColumnBuilder("Frequency", SqlType.TEXT).setNotNull(true).build())
        addColumn(SQLColumn.newColumnBuilder("Bandwidth", SqlType.TEXT).setNotNull(true).build())
        addColumn(SQLColumn.newColumnBuilder("RSRP", SqlType.TEXT).setNotNull(true).build())
        addColumn(SQLColumn.newColumnBuilder("RSRQ", SqlType.TEXT).setNotNull(true).build())
        addColumn(SQLColumn.newColumnBuilder("Tower", SqlType.TEXT).setNotNull(true).build())
        addColumn(SQLColumn.newColumnBuilder("pci", SqlType.TEXT).setNotNull(true).build())
    }

    override fun toContentValues(item: APcnRangerScanModel): ContentValues {

        val cv = ContentValues()

        cv.put("PLMN", item.plmn)
        cv.put("Frequency", item.frequency)
        cv.put("Bandwidth", item.bandwidth)
        cv.put("RSRP", item.rsrp)
        cv.put("RSRQ", item.rsrq)
        // SummaryID links each scan row to one summary, and getScansBySummary filters on it.
        cv.put("SummaryID", item.summaryID)
        cv.put("Tower", item.tower)
        cv.put("pci", item.pci)

        return cv
    }

    override fun toModelItem(mCursor: Cursor): APcnRangerScanModel {

        val plmn = mCursor.getString(mCursor.getColumnIndex("PLMN"))
        val frequency = mCursor.getString(mCursor.getColumnIndex("Frequency"))
        val bandwidth = mCursor.getString(mCursor.getColumnIndex("Bandwidth"))
        val rsrp = mCursor.getString(mCursor.getColumnIndex("RSRP"))
        val rsrq = mCursor.getString(mCursor.getColumnIndex("RSRQ"))
        // SummaryID is an INTEGER column, so it is read with getInt, while the other values are
        // read back as the strings they were stored as.
        val summaryID = mCursor.getInt(mCursor.getColumnIndex("SummaryID"))
        val tower = mCursor.getString(mCursor.getColumnIndex("Tower"))
        val pci = mCursor.getString(mCursor.getColumnIndex("pci"))

        return APcnRangerScanModel(plmn, frequency, bandwidth, rsrp, rsrq, summaryID, tower, pci)
    }

    fun getAll(): List<APcnRangerScanModel> {
        return DbUtil.getListAndCloseCursor(query(null, null), this)
    }

    /**
     * The id is bound through the ? placeholder rather than pasted into the SQL. For example, 7
     * becomes the argument "7". orderBy is passed on to query unchanged.
     */
    fun getScansBySummary(installSummaryID: Int, orderBy: String?): List<APcnRangerScanModel> {
        val selection = "SummaryID = ? "
        val c = query(selection, arrayOf(installSummaryID.toString()), orderBy)
        return DbUtil.getListAndCloseCursor(c, this)
    }
}
