/*
 * Maps a PPPoEConfig to and from one row of the InstallationSummaryPPPoEConfig table, which is
 * tied to an installation summary. toContentValues, toModelItem and registerColumns all repeat the
 * same column names, so renaming a column means changing all three. Get, update and delete find
 * the row by InstallSummaryId, which the schema makes unique, so each summary has at most one
 * PPPoE row.
 */
package com.dallator.cnArcher.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import androidx.annotation.NonNull;

import com.dallator.cnArcher.base.db.sqlHelper.SQLColumn;
import com.dallator.cnArcher.base.db.sqlHelper.SqlType;
import com.dallator.cnArcher.base.db.table.DbTable;
import com.dallator.cnArcher.base.db.util.DbUtil;
import com.dallator.cnArcher.features.workorder.PPPoEConfig;
import com.dallator.cnArcher.utils.InstallerLog;

/**
 * Table used to store PPPoE Config in the InstallSummary
 */
public class InstallSummaryPPPoEConfigTable
        extends DbTable<PPPoEConfig>
{
    public InstallSummaryPPPoEConfigTable()
    {
        super("InstallationSummaryPPPoEConfig");
    }

    @Override
    public ContentValues toContentValues(@NonNull PPPoEConfig pppoeConfig)
    {
        ContentValues cv = new ContentValues();

        //TODO: should the id be here?
        if(pppoeConfig.getDbID() > 0)
        {
            cv.put(BaseColumns._ID, pppoeConfig.getDbID());
        }
        cv.put("InstallSummaryId", pppoeConfig.getSummaryId());
        cv.put("AccessConcentrator", pppoeConfig.getAccessConcentrator());
        cv.put("ServiceName", pppoeConfig.getServiceName());
        cv.put("AuthType", pppoeConfig.getAuthType());
        cv.put("Username", pppoeConfig.getUsername());
        cv.put("Password", pppoeConfig.getPassword());

        return cv;
    }

    @NonNull
    @Override
    public PPPoEConfig toModelItem(@NonNull Cursor cursor)
    {
        PPPoEConfig pppoeConfig = new PPPoEConfig();
        // Columns are found by name, not by position, so the order set in registerColumns does not
        // matter here. Username and Password can come back null, since only those two columns
        // allow NULL.
        pppoeConfig.setDbID(cursor.getInt(cursor.getColumnIndex(BaseColumns._ID)));
        pppoeConfig.setSummaryId(cursor.getInt(cursor.getColumnIndex("InstallSummaryId")));
        pppoeConfig.setAccessConcentrator(cursor.getString(cursor.getColumnIndex("AccessConcentrator")));
        pppoeConfig.setServiceName(cursor.getString(cursor.getColumnIndex("ServiceName")));
        pppoeConfig.setAuthType(cursor.getString(cursor.getColumnIndex("AuthType")));
        pppoeConfig.setUsername(cursor.getString(cursor.getColumnIndex("Username")));
        pppoeConfig.setPassword(cursor.getString(cursor.getColumnIndex("Password")));
        return pppoeConfig;
    }

    @Override
    protected void registerColumns()
    {
        addColumn(SQLColumn.newColumnBuilder(BaseColumns._ID, SqlType.INTEGER).setPrimaryKey(true).setAutoIncrement(true).build());
        // NOT NULL and UNIQUE tie each row to exactly one summary. The foreign key below points it
        // at an InstallationSummary _ID.
        addColumn(SQLColumn.newColumnBuilder("InstallSummaryId", SqlType.INTEGER).setNotNull(true).setUnique(true).build());
        addColumn(SQLColumn.newColumnBuilder("AccessConcentrator", SqlType.TEXT).setNotNull(true).build());
        addColumn(SQLColumn.newColumnBuilder("ServiceName", SqlType.TEXT).setNotNull(true).build());
        addColumn(SQLColumn.newColumnBuilder("AuthType", SqlType.TEXT).setNotNull(true).build());
        addColumn(SQLColumn.newColumnBuilder("Username", SqlType.TEXT).build());
        addColumn(SQLColumn.newColumnBuilder("Password", SqlType.TEXT).build());

        addForeignKey("InstallSummaryId", "InstallationSummary", BaseColumns._ID);
    }

    public PPPoEConfig get(int summaryId)
    {
        // The summary id is bound as a string, so 42 becomes "42". Because the column is unique,
        // at most one row can match.
        return DbUtil.getAndCloseCursor(query("InstallSummaryId = ? ", new String[]{String.valueOf(summaryId)}), this);
    }

    public int update(@NonNull PPPoEConfig item)
    {
        // The row is matched by the item's summary id rather than its DbID, so the summary id must
        // already be set.
        return update(item, "InstallSummaryId = ?", new String[]{String.valueOf(item.getSummaryId())});
    }

    public int delete(int summaryId)
    {
        return delete("InstallSummaryId = ? ", new String[]{String.valueOf(summaryId)});
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        InstallerLog.i(TAG, "onUpgrade: " + oldVersion + "  to " + newVersion);
        // Only upgrades from a version below 10 run the base-class upgrade. From 10 up, this class
        // leaves the table as it is, as the log line says.
        if(oldVersion < 10)
        {
            super.onUpgrade(db, oldVersion, newVersion);
        }
        else
        {
            InstallerLog.i(TAG, "onUpgrade: not dropping existing table");
        }
    }

}
