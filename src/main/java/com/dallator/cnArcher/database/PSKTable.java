/*
 * Maps PSKConfig objects to rows of the PSKConfig SQLite table and back, declares that table's
 * columns, and offers lookups, deletes and updates keyed either by the (_ForType, _ForId) owner
 * pair or by _id. registerColumns defines the schema that toContentValues fills and toModelItem
 * reads, so a new column needs matching changes in all three plus an ALTER step in onUpgrade for
 * databases that already exist.
 */
package com.dallator.cnArcher.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dallator.cnArcher.base.db.sqlHelper.SQLColumn;
import com.dallator.cnArcher.base.db.sqlHelper.SqlType;
import com.dallator.cnArcher.base.db.table.DbTable;
import com.dallator.cnArcher.base.db.util.DbUtil;
import com.dallator.cnArcher.model.PSKConfig;
import com.dallator.cnArcher.utils.InstallerLog;

public class PSKTable extends DbTable<PSKConfig> {


    public PSKTable() {
        super("PSKConfig");
    }

    @Override
    public ContentValues toContentValues(PSKConfig item) {
        ContentValues values = new ContentValues();
        // A zero or negative id marks an item that has not been stored yet, so _id is left out and
        // SQLite assigns the next autoincrement value; a stored item keeps its own id.
        if (item.getDbID() > 0)
            values.put("_id", item.getDbID());

        values.put("_ForType", item.getForType());
        values.put("_ForId", item.getForId());
        values.put("PskType", item.getPskType());
        values.put("Key", item.getKey());
        values.put("PskType256", item.getPskType256());
        values.put("Key256", item.getKey256());

        return values;
    }

    @Override
    public PSKConfig toModelItem(Cursor cursor) {
        PSKConfig item = new PSKConfig();
        item.setDbID(cursor.getInt(cursor.getColumnIndex("_id")));
        item.setForType(cursor.getString(cursor.getColumnIndex("_ForType")));
        item.setForId(cursor.getInt(cursor.getColumnIndex("_ForId")));
        item.setPskType(cursor.getInt(cursor.getColumnIndex("PskType")));
        item.setKey(cursor.getString(cursor.getColumnIndex("Key")));
        item.setPskType256(cursor.getInt(cursor.getColumnIndex("PskType256")));
        item.setKey256(cursor.getString(cursor.getColumnIndex("Key256")));
        return item;
    }

    @Override
    protected void registerColumns() {
        addColumn(SQLColumn.newColumnBuilder("_id", SqlType.INTEGER).setPrimaryKey(true).setAutoIncrement(true).build());
        addColumn(SQLColumn.newColumnBuilder("_ForType", SqlType.TEXT).setNotNull(true).build());
        addColumn(SQLColumn.newColumnBuilder("_ForId", SqlType.INTEGER).setNotNull(true).build());
        addColumn(SQLColumn.newColumnBuilder("PskType", SqlType.INTEGER).setNotNull(true).setDefaultValue(0).build());
        addColumn(SQLColumn.newColumnBuilder("Key", SqlType.TEXT).setDefaultValue("").build());
        addColumn(SQLColumn.newColumnBuilder("PskType256", SqlType.INTEGER).setNotNull(true).setDefaultValue(0).build());
        // Rows created from this schema default Key256 to an empty string, while rows that gained
        // the column through onUpgrade hold NULL there, because that ALTER gives no default.
        addColumn(SQLColumn.newColumnBuilder("Key256", SqlType.TEXT).setDefaultValue("").build());
        // With REPLACE as the conflict rule, saving a second key for the same owner deletes the
        // earlier row instead of failing: writing ("site", 5) twice leaves one row holding the
        // newer values.
        String uniqueConstraint = String.format(" UNIQUE(%1$s,%2$s) ON CONFLICT REPLACE", "_ForType", "_ForId");
        addConstraint(uniqueConstraint);

    }

    public PSKConfig get(String forType, int forId) {
        // forId is bound as text; the INTEGER affinity of _ForId makes "5" compare equal to the
        // stored 5.
        Cursor cursor = query("_ForType = ? AND _ForId = ?",
                new String[]{forType, String.valueOf(forId)});
        return DbUtil.getAndCloseCursor(cursor, this);

    }

    public int delete(String forType, int forId) {
        return delete("_ForType = ? AND _ForId = ?",
                new String[]{forType, String.valueOf(forId)});
    }

    public int updateById(PSKConfig pskConfig) {
        // Matches on the stored _id, so an item that was never saved (id 0) matches no row.
        return update(pskConfig, "_id=?", new String[]{String.valueOf(pskConfig.getDbID())});
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        InstallerLog.i(TAG, "onUpgrade: " + oldVersion + "  to " + newVersion);
        // Databases older than version 10 are handed to the base class; from 10 onward the
        // existing rows are kept and only missing columns are added.
        if (oldVersion < 10) {
            super.onUpgrade(db, oldVersion, newVersion);
        } else {
            switch (oldVersion) {
                // Only an old version of exactly 10 gets the two 256 columns; starting from 11 or
                // later, no ALTER runs, so those versions must already have them.
                case 10:
                    db.execSQL("ALTER TABLE PSKConfig ADD COLUMN PskType256 INTEGER NOT NULL DEFAULT 0");
                    db.execSQL("ALTER TABLE PSKConfig ADD COLUMN Key256 TEXT;");
                    break;
                case 11:
                case 12:
                    InstallerLog.i(TAG, "onUpgrade: not dropping existing table");
                    break;
                default:
                    InstallerLog.i(TAG, "onUpgrade: not dropping existing table");
                    break;
            }
        }
    }
}
