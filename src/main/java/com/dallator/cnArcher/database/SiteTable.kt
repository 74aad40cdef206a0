/*
 * Maps Site objects to rows of SiteTable and back. registerColumns declares an autoincrement _ID
 * and five nullable columns. toContentValues flattens a Site for writes, and toModelItem rebuilds
 * a Site from the current cursor row. getAll queries the whole table and hands the cursor, with
 * this table, to DbUtil to get the list.
 */
package com.dallator.cnArcher.database

import android.content.ContentValues
import android.database.Cursor
import android.provider.BaseColumns

import com.dallator.cnArcher.base.db.sqlHelper.SQLColumn
import com.dallator.cnArcher.base.db.sqlHelper.SqlType
import com.dallator.cnArcher.base.db.table.DbTable
import com.dallator.cnArcher.base.db.util.DbUtil
import com.dallator.cnArcher.features.cnPilot.Site

class SiteTable : DbTable<Site>("SiteTable") {

    @Override
    override fun registerColumns() {
        addColumn(
            SQLColumn.newColumnBuilder(BaseColumns._ID, SqlType.INTEGER)
                .setPrimaryKey(true)
                .setAutoIncrement(true).build()
        )
        // Apart from _ID, no column is NOT NULL, so any of these fields may be stored as null.
        addColumn(SQLColumn.newColumnBuilder(NID, SqlType.TEXT).build())
        addColumn(SQLColumn.newColumnBuilder(TID, SqlType.TEXT).build())
        addColumn(SQLColumn.newColumnBuilder(MCID, SqlType.TEXT).build())
        addColumn(SQLColumn.newColumnBuilder(LATITUDE, SqlType.REAL).build())
        addColumn(SQLColumn.newColumnBuilder(LONGITUDE, SqlType.REAL).build())
    }

    @Override
    override fun toModelItem(mCursor: Cursor): Site {
        // Columns are looked up by name, so the cursor must include each of them; getColumnIndex
        // returns -1 for a missing name.
        val nid = mCursor.getString(mCursor.getColumnIndex(NID))
        val tid = mCursor.getString(mCursor.getColumnIndex(TID))
        val mcid = mCursor.getString(mCursor.getColumnIndex(MCID))
        val latitude = mCursor.getDouble(mCursor.getColumnIndex(LATITUDE))
        val longitude = mCursor.getDouble(mCursor.getColumnIndex(LONGITUDE))
        // The values are passed positionally as mcid, nid, tid, latitude, longitude, which is not
        // the order they are read in above, so this order must match Site's constructor
        // parameters.
        return Site(
            mcid, nid, tid, latitude, longitude
        )
    }


    @Override
    override fun toContentValues(item: Site): ContentValues {
        return ContentValues().apply {
            // _ID is written only for a positive dbID; otherwise the autoincrement key assigns it.
            if (item.dbID > 0) put(BaseColumns._ID, item.dbID)
            put(NID, item.nid)
            put(TID, item.tid)
            put(MCID, item.mcid)
            put(LATITUDE, item.latitude)
            put(LONGITUDE, item.longitude)
        }
    }

    fun getAll(): List<Site> {
        return DbUtil.getListAndCloseCursor(query(null, null), this)
    }

    /**
     * Column names used both in the schema and as cursor and ContentValues keys.
     */
    companion object {
        const val NID = "NID"
        const val TID = "TID"
        const val MCID = "MCID"
        const val LATITUDE = "Latitude"
        const val LONGITUDE = "Longitude"
    }

}
