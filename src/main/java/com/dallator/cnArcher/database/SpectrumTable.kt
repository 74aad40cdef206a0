/*
 * Maps SpectrumData items, each a frequency with avg and max values, to rows of SpectrumTable and
 * back. registerColumns declares an autoincrement _ID and three NOT NULL columns. toContentValues
 * flattens an item for writes, and toModelItem rebuilds one from the current cursor row. getAll
 * reads the whole table through DbUtil.
 */
package com.dallator.cnArcher.database

import android.content.ContentValues
import android.database.Cursor
import android.provider.BaseColumns

import com.dallator.cnArcher.base.db.sqlHelper.SQLColumn
import com.dallator.cnArcher.base.db.sqlHelper.SqlType
import com.dallator.cnArcher.base.db.table.DbTable
import com.dallator.cnArcher.base.db.util.DbUtil
import com.dallator.cnArcher.features.spectrum.SpectrumData

class SpectrumTable : DbTable<SpectrumData>("SpectrumTable") {

    @Override
    override fun registerColumns() {
        addColumn(
            SQLColumn.newColumnBuilder(BaseColumns._ID, SqlType.INTEGER)
                .setPrimaryKey(true)
                .setAutoIncrement(true).build()
        )
        // All three data columns are NOT NULL, so every insert must supply a frequency, an avg and
        // a max.
        addColumn(SQLColumn.newColumnBuilder(FREQUENCY, SqlType.TEXT).setNotNull(true).build())
        addColumn(SQLColumn.newColumnBuilder(AVG, SqlType.TEXT).setNotNull(true).build())
        addColumn(SQLColumn.newColumnBuilder(MAX, SqlType.TEXT).setNotNull(true).build())
    }

    @Override
    override fun toModelItem(mCursor: Cursor): SpectrumData {
        val frequency = mCursor.getString(mCursor.getColumnIndex(FREQUENCY))
        // avg and max come back as Float values, while frequency stays a String.
        val avg = mCursor.getFloat(mCursor.getColumnIndex(AVG))
        val max = mCursor.getFloat(mCursor.getColumnIndex(MAX))
        return SpectrumData(
            frequency, avg, max
        )
    }


    @Override
    override fun toContentValues(item: SpectrumData?): ContentValues {
        return ContentValues().apply {
            // item is nullable in this signature, and the !! on dbID means a null item throws here
            // before any value is put. A positive dbID is written as _ID; otherwise the database
            // assigns the key.
            if (item?.dbID!! > 0) put(BaseColumns._ID, item.dbID)
            put(FREQUENCY, item.frequency)
            put(AVG, item.avg)
            put(MAX, item.max)
        }
    }

    /**
     * A null selection and null arguments return every row.
     */
    fun getAll(): List<SpectrumData> {
        return DbUtil.getListAndCloseCursor(query(null, null), this)
    }

    companion object {
        const val FREQUENCY = "FREQUENCY"
        const val AVG = "AVG"
        const val MAX = "MAX"
    }

}
