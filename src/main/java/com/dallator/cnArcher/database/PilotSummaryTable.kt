/*
 * Maps ClaimedDevice objects to rows of the PilotTable SQLite table and back. registerColumns
 * declares the schema. toContentValues flattens a device into column values for writes, and
 * toModelItem rebuilds a device from the current cursor row. get and getAll run a query and pass
 * the cursor, together with this table, to DbUtil. onUpgrade alters the existing table in place
 * for databases coming from version 19 or 20 and leaves every other version to the inherited
 * upgrade.
 */
package com.dallator.cnArcher.database

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.provider.BaseColumns

import com.dallator.cnArcher.base.db.sqlHelper.SQLColumn
import com.dallator.cnArcher.base.db.sqlHelper.SqlType
import com.dallator.cnArcher.base.db.table.DbTable
import com.dallator.cnArcher.base.db.util.DbUtil
import com.dallator.cnArcher.features.cnPilot.ClaimedDevice
import com.dallator.cnArcher.features.cnPilot.Status
import com.dallator.cnArcher.utils.InstallerLog

/**
 * The table name "PilotTable" given to DbTable is the same literal that onUpgrade hard-codes in
 * its sqlite_master lookup and its ALTER statement, so renaming one means renaming the others.
 */
class PilotSummaryTable : DbTable<ClaimedDevice>("PilotTable") {

    @Override
    override fun registerColumns() {
        // _ID is an autoincrement integer primary key; toContentValues writes it only for a
        // positive dbID, so the database assigns ids to new devices.
        addColumn(
            SQLColumn.newColumnBuilder(BaseColumns._ID, SqlType.INTEGER)
                .setPrimaryKey(true)
                .setAutoIncrement(true).build()
        )
        // MSN, MAC and MODEL are NOT NULL and are the three values ClaimedDevice takes in its
        // constructor; the other columns may be null.
        addColumn(SQLColumn.newColumnBuilder(MSN, SqlType.TEXT).setNotNull(true).build())
        addColumn(SQLColumn.newColumnBuilder(MAC, SqlType.TEXT).setNotNull(true).build())
        addColumn(SQLColumn.newColumnBuilder(MODEL, SqlType.TEXT).setNotNull(true).build())
        addColumn(SQLColumn.newColumnBuilder(STATUS, SqlType.TEXT).build())
        addColumn(SQLColumn.newColumnBuilder(NAME, SqlType.TEXT).build())
        addColumn(SQLColumn.newColumnBuilder(MSP, SqlType.TEXT).build())
        addColumn(SQLColumn.newColumnBuilder(NETWORK, SqlType.TEXT).build())
        addColumn(SQLColumn.newColumnBuilder(SITE, SqlType.TEXT).build())
        addColumn(SQLColumn.newColumnBuilder(LATITUDE, SqlType.REAL).build())
        addColumn(SQLColumn.newColumnBuilder(LONGITUDE, SqlType.REAL).build())
        addColumn(SQLColumn.newColumnBuilder(COMMENT, SqlType.TEXT).build())
        addColumn(SQLColumn.newColumnBuilder(START_TS, SqlType.REAL).build())
        addColumn(SQLColumn.newColumnBuilder(END_TS, SqlType.REAL).build())
    }

    @Override
    override fun toModelItem(mCursor: Cursor): ClaimedDevice {
        // Every column is looked up by name, so the cursor must carry all registered columns;
        // getColumnIndex returns -1 for a name it lacks.
        val msn = mCursor.getString(mCursor.getColumnIndex(MSN))
        val mac = mCursor.getString(mCursor.getColumnIndex(MAC))
        val model = mCursor.getString(mCursor.getColumnIndex(MODEL))
        return ClaimedDevice(
            msn = msn,
            mac = mac,
            model = model
        ).apply {
            dbID = mCursor.getInt(mCursor.getColumnIndex(BaseColumns._ID))
            // toContentValues stores status as the enum constant's name, so valueOf needs that
            // exact text; any other string makes valueOf throw IllegalArgumentException.
            status = Status.valueOf(mCursor.getString(mCursor.getColumnIndex(STATUS)))
            name = mCursor.getString(mCursor.getColumnIndex(NAME))
            this.msp = mCursor.getString(mCursor.getColumnIndex(MSP))
            network = mCursor.getString(mCursor.getColumnIndex(NETWORK))
            site = mCursor.getString(mCursor.getColumnIndex(SITE))
            latitude = mCursor.getDouble(mCursor.getColumnIndex(LATITUDE))
            longitude = mCursor.getDouble(mCursor.getColumnIndex(LONGITUDE))
            comment = mCursor.getString(mCursor.getColumnIndex(COMMENT))
            startTS = mCursor.getLong(mCursor.getColumnIndex(START_TS))
            endTS = mCursor.getLong(mCursor.getColumnIndex(END_TS))
        }
    }


    @Override
    override fun toContentValues(item: ClaimedDevice): ContentValues {
        return ContentValues().apply {
            // A dbID of 0 or less marks an unsaved device, and _ID is left out so the
            // autoincrement key assigns one; a positive dbID such as 12 is written as _ID 12.
            if (item.dbID > 0) put(BaseColumns._ID, item.dbID)
            put(MSN, item.msn)
            put(MAC, item.mac)
            put(MODEL, item.model)
            put(STATUS, item.status.name)
            put(NAME, item.name)
            put(MSP, item.msp)
            put(NETWORK, item.network)
            put(SITE, item.site)
            put(LATITUDE, item.latitude)
            put(LONGITUDE, item.longitude)
            put(COMMENT, item.comment)
            put(START_TS, item.startTS)
            put(END_TS, item.endTS)
        }
    }


    fun get(id: Int): ClaimedDevice {
        // The selection is built as a string, e.g. id 7 gives "_id = 7", with no selection
        // arguments; DbUtil's result is cast to ClaimedDevice.
        return DbUtil.getAndCloseCursor(query("${BaseColumns._ID} = $id", null), this) as ClaimedDevice
    }

    fun getAll(): List<ClaimedDevice> {
        // A null selection and null arguments query the whole table.
        return DbUtil.getListAndCloseCursor(query(null, null), this)
    }

    fun delete(dbId: Int): Int {
        // For dbId 5 the where clause is "_id=5", with no arguments; the Int result comes from the
        // inherited delete.
        return delete(BaseColumns._ID + "=" + dbId, null)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Only upgrades that start from 19 or 20 take the in-place path; an upgrade from 18 to 21,
        // for example, goes straight to the inherited onUpgrade.
        if (oldVersion == 19 || oldVersion == 20) {
            // From these versions an existing table only needs the MSP column added
            InstallerLog.i(TAG, "onUpgrade: $oldVersion to $newVersion")
            var tableExists = false
            // Looks up the table by name in sqlite_master; use closes the cursor once the count is
            // read, and any row means the table is present.
            val cursor = db.rawQuery(
                "select DISTINCT tbl_name from sqlite_master where tbl_name='PilotTable'",
                null,
                null
            )
            cursor.use {
                tableExists = it.count > 0
            }
            InstallerLog.i(TAG, "onUpgrade: tableExists=$tableExists")

            if (tableExists) {
                // Adds the same MSP TEXT column that registerColumns declares, so an existing
                // table ends up with the same columns as a new one and keeps its rows.
                db.execSQL("ALTER TABLE PilotTable ADD COLUMN $MSP TEXT;")
            } else {
                // With no table to alter, the inherited upgrade runs instead.
                super.onUpgrade(db, oldVersion, newVersion)
            }

        } else {
            super.onUpgrade(db, oldVersion, newVersion)
        }
    }

    companion object {
        /**
         * Column names shared by registerColumns, the cursor lookups, the ContentValues keys and
         * the upgrade SQL.
         */
        const val MSN: String = "MSN"
        const val MAC: String = "MAC"
        const val MODEL: String = "MODEL"
        const val STATUS: String = "STATUS"
        const val NAME: String = "NAME"
        const val MSP: String = "MSP"
        const val NETWORK: String = "NETWORK"
        const val SITE: String = "SITE"
        const val LATITUDE: String = "LATITUDE"
        const val LONGITUDE: String = "LONGITUDE"
        const val COMMENT: String = "COMMENT"
        const val START_TS: String = "START_TS"
        const val END_TS: String = "END_TS"
    }

}
