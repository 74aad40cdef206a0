/*
 * Maps a StaticIpConfig to and from one row of the InstallationSummaryStaticIPConfig table, tied
 * to an installation summary in the same way as the PPPoE table. toContentValues, toModelItem and
 * registerColumns must agree on column names, and the model's preferred DNS is stored in the DNS
 * column. Get, update and delete find the row by the unique InstallSummaryId, so each summary has
 * at most one static IP row.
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
import com.dallator.cnArcher.features.workorder.StaticIpConfig;
import com.dallator.cnArcher.utils.InstallerLog;

public class InstallSummaryStaticIPConfigTable
        extends DbTable<StaticIpConfig>
{
    /**
     * Shared placeholder suffix for the where clauses. "InstallSummaryId" + ARG gives
     * "InstallSummaryId = ? ".
     */
    private static final String ARG = " = ? ";

    public InstallSummaryStaticIPConfigTable()
    {
        super("InstallationSummaryStaticIPConfig");
    }

    @Override
    public ContentValues toContentValues(@NonNull StaticIpConfig staticConfig)
    {
        ContentValues cv = new ContentValues();
        // A DbID of zero or less leaves _ID out, so the autoincrement key assigns the id on
        // insert.
        if(staticConfig.getDbID() > 0)
        {
            cv.put(BaseColumns._ID, staticConfig.getDbID());
        }
        cv.put("InstallSummaryId", staticConfig.getSummaryId());
        cv.put("IP", staticConfig.getIp());
        cv.put("Subnet", staticConfig.getSubnet());
        cv.put("Gateway", staticConfig.getGateway());
        cv.put("DNS", staticConfig.getPrefDns());
        return cv;
    }

    @NonNull
    @Override
    public StaticIpConfig toModelItem(@NonNull Cursor cursor)
    {
        StaticIpConfig staticIPConfig = new StaticIpConfig();
        staticIPConfig.setDbID(cursor.getInt(cursor.getColumnIndex(BaseColumns._ID)));
        // Columns are looked up by name. All four address columns are NOT NULL, so a stored row
        // has no null address field.
        staticIPConfig.setSummaryId(cursor.getInt(cursor.getColumnIndex("InstallSummaryId")));
        staticIPConfig.setIp(cursor.getString(cursor.getColumnIndex("IP")));
        staticIPConfig.setSubnet(cursor.getString(cursor.getColumnIndex("Subnet")));
        staticIPConfig.setGateway(cursor.getString(cursor.getColumnIndex("Gateway")));
        staticIPConfig.setPrefDns(cursor.getString(cursor.getColumnIndex("DNS")));
        return staticIPConfig;
    }

    @Override
    protected void registerColumns()
    {
        addColumn(SQLColumn.newColumnBuilder(BaseColumns._ID, SqlType.INTEGER).setPrimaryKey(true).setAutoIncrement(true).build());
        // A unique summary id means one static IP row per summary. The foreign key ties that row
        // to an InstallationSummary _ID.
        addColumn(SQLColumn.newColumnBuilder("InstallSummaryId", SqlType.INTEGER).setNotNull(true).setUnique(true).build());
        addColumn(SQLColumn.newColumnBuilder("IP", SqlType.TEXT).setNotNull(true).build());
        addColumn(SQLColumn.newColumnBuilder("Subnet", SqlType.TEXT).setNotNull(true).build());
        addColumn(SQLColumn.newColumnBuilder("Gateway", SqlType.TEXT).setNotNull(true).build());
        addColumn(SQLColumn.newColumnBuilder("DNS", SqlType.TEXT).setNotNull(true).build());
        addForeignKey("InstallSummaryId", "InstallationSummary", BaseColumns._ID);
    }

    public StaticIpConfig get(int summaryId)
    {
        // summaryId is bound as a string, so 5 becomes "5", and at most one row matches.
        return DbUtil.getAndCloseCursor(query("InstallSummaryId" + ARG, new String[]{String.valueOf(summaryId)}), this);
    }

    public int update(@NonNull StaticIpConfig item)
    {
        // The inline " = ? " is the same text as ARG. The row is matched by summary id, not by
        // DbID.
        return update(item, "InstallSummaryId" + " = ? ", new String[]{String.valueOf(item.getSummaryId())});
    }

    public int delete(int summaryId)
    {
        return delete("InstallSummaryId" + ARG, new String[]{String.valueOf(summaryId)});
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        InstallerLog.i(TAG, "onUpgrade: " + oldVersion + "  to " + newVersion);
        // Before version 10 the base-class upgrade runs. From 10 up, the existing table is kept,
        // as logged.
        if(oldVersion < 10)
        {
            super.onUpgrade(db, oldVersion, newVersion);
        } else{
            InstallerLog.i(TAG, "onUpgrade: not dropping existing table");
        }
    }
}
