/*
 * Maps StaticIpConfig objects to rows of the StaticIPConfig table, where each row holds the static
 * IP, subnet, gateway and DNS for one work order. Every lookup, update and delete is keyed by
 * WorkOrderId rather than _id, which works because that column is unique and references
 * WorkOrders._id.
 */
package com.dallator.cnArcher.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dallator.cnArcher.base.db.sqlHelper.SQLColumn;
import com.dallator.cnArcher.base.db.sqlHelper.SqlType;
import com.dallator.cnArcher.base.db.table.DbTable;
import com.dallator.cnArcher.base.db.util.DbUtil;
import com.dallator.cnArcher.features.workorder.StaticIpConfig;
import com.dallator.cnArcher.utils.InstallerLog;

public class StaticConfigTable extends DbTable<StaticIpConfig> {

    /**
     * Appended to a column name to form a single bound-parameter condition, e.g. "WorkOrderId = ?
     * ".
     */
    private static final String ARG = " = ? ";

    public StaticConfigTable() {
        super("StaticIPConfig");
    }

    @Override
    public ContentValues toContentValues(StaticIpConfig item) {
        ContentValues values = new ContentValues();
        if (item.getDbID() > 0)
            values.put("_id", item.getDbID());

        values.put("WorkOrderId", item.getWorkOrderId());
        values.put("IP", item.getIp());
        values.put("Subnet", item.getSubnet());
        values.put("Gateway", item.getGateway());
        // The model's preferred DNS is the only DNS value stored, in the DNS column.
        values.put("DNS", item.getPrefDns());
        return values;
    }

    @Override
    public StaticIpConfig toModelItem(Cursor cursor) {
        StaticIpConfig item = new StaticIpConfig();
        item.setDbID(cursor.getInt(cursor.getColumnIndex("_id")));
        item.setWorkOrderId(cursor.getInt(cursor.getColumnIndex("WorkOrderId")));
        item.setIp(cursor.getString(cursor.getColumnIndex("IP")));
        item.setSubnet(cursor.getString(cursor.getColumnIndex("Subnet")));
        item.setGateway(cursor.getString(cursor.getColumnIndex("Gateway")));
        item.setPrefDns(cursor.getString(cursor.getColumnIndex("DNS")));
        return item;
    }

    @Override
    protected void registerColumns() {
        addColumn(SQLColumn.newColumnBuilder("_id", SqlType.INTEGER).setPrimaryKey(true).setAutoIncrement(true).build());
        // Unique, so each work order has at most one static configuration and the WorkOrderId
        // lookups below return a single row.
        addColumn(SQLColumn.newColumnBuilder("WorkOrderId", SqlType.INTEGER).setNotNull(true).setUnique(true).build());
        // IP, subnet, gateway and DNS are all NOT NULL with no default, so a config missing any of
        // them cannot be written.
        addColumn(SQLColumn.newColumnBuilder("IP", SqlType.TEXT).setNotNull(true).build());
        addColumn(SQLColumn.newColumnBuilder("Subnet", SqlType.TEXT).setNotNull(true).build());
        addColumn(SQLColumn.newColumnBuilder("Gateway", SqlType.TEXT).setNotNull(true).build());
        addColumn(SQLColumn.newColumnBuilder("DNS", SqlType.TEXT).setNotNull(true).build());
        addForeignKey("WorkOrderId", "WorkOrders", "_id");
    }


    public StaticIpConfig get(int workOrderId) {
        Cursor cursor = query("WorkOrderId" + ARG, new String[]{String.valueOf(workOrderId)});
        return DbUtil.getAndCloseCursor(cursor, this);
    }

    public int update(StaticIpConfig config) {
        // Finds the row by the config's WorkOrderId, not its _id, so an item read from another
        // work order's row would overwrite that work order's settings.
        return update(config, "WorkOrderId" + ARG, new String[]{String.valueOf(config.getWorkOrderId())});
    }

    public int delete(int workOrderId) {
        return delete("WorkOrderId" + ARG, new String[]{String.valueOf(workOrderId)});
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        InstallerLog.i(TAG, "onUpgrade: " + oldVersion + "  to " + newVersion);
        // Below version 10 the base class handles the upgrade; every newer version keeps the table
        // unchanged and only logs.
        if (oldVersion < 10) {
            super.onUpgrade(db, oldVersion, newVersion);
        } else {
            switch (oldVersion) {
                case 10:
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
