/*
 * Stores one PPPoE configuration per work order in the PPPoEConfig table and converts rows to and
 * from PPPoEConfig. WorkOrderId is unique and refers to WorkOrders._id, so get, update and delete
 * all find the row by work order rather than by _id, and each matches at most one row. onUpgrade
 * keeps the table for databases from version 10 on.
 */
package com.dallator.cnArcher.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dallator.cnArcher.base.db.sqlHelper.SQLColumn;
import com.dallator.cnArcher.base.db.sqlHelper.SqlType;
import com.dallator.cnArcher.base.db.table.DbTable;
import com.dallator.cnArcher.base.db.util.DbUtil;
import com.dallator.cnArcher.features.workorder.PPPoEConfig;
import com.dallator.cnArcher.utils.InstallerLog;

public class PPPoEConfigTable extends DbTable<PPPoEConfig>
{

    public PPPoEConfigTable()
    {
        super("PPPoEConfig");
    }

    @Override
    protected void registerColumns()
    {
        addColumn(SQLColumn.newColumnBuilder("_id", SqlType.INTEGER).setPrimaryKey(true).setAutoIncrement(true).build());
        // The unique constraint makes the database refuse a second config for the same work order,
        // so an existing one is changed through update(PPPoEConfig).
        addColumn(SQLColumn.newColumnBuilder("WorkOrderId", SqlType.INTEGER).setNotNull(true).setUnique(true).build());
        addColumn(SQLColumn.newColumnBuilder("AccessConcentrator", SqlType.TEXT).setNotNull(true).build());
        addColumn(SQLColumn.newColumnBuilder("ServiceName", SqlType.TEXT).setNotNull(true).build());
        addColumn(SQLColumn.newColumnBuilder("AuthType", SqlType.TEXT).setNotNull(true).build());
        // Username and Password may be NULL, unlike the access concentrator, service name and auth
        // type.
        addColumn(SQLColumn.newColumnBuilder("Username", SqlType.TEXT).build());
        addColumn(SQLColumn.newColumnBuilder("Password", SqlType.TEXT).build());
        addForeignKey("WorkOrderId", "WorkOrders", "_id");

    }

    @Override
    public PPPoEConfig toModelItem(Cursor cursor)
    {

        PPPoEConfig pppConfig = new PPPoEConfig();
        pppConfig.setDbID(cursor.getInt(cursor.getColumnIndex("_id")));
        pppConfig.setWorkOrderId(cursor.getInt(cursor.getColumnIndex("WorkOrderId")));
        pppConfig.setAccessConcentrator(cursor.getString(cursor.getColumnIndex("AccessConcentrator")));
        pppConfig.setServiceName(cursor.getString(cursor.getColumnIndex("ServiceName")));
        pppConfig.setAuthType(cursor.getString(cursor.getColumnIndex("AuthType")));
        pppConfig.setUsername(cursor.getString(cursor.getColumnIndex("Username")));
        pppConfig.setPassword(cursor.getString(cursor.getColumnIndex("Password")));
        return pppConfig;
    }

    @Override
    public ContentValues toContentValues(PPPoEConfig pppConfig)
    {
        ContentValues values = new ContentValues();
        // A dbID of 0 leaves _id out so that autoincrement assigns it.
        if (pppConfig.getDbID() > 0)
        {
            values.put("_id", pppConfig.getDbID());
        }
        values.put("WorkOrderId", pppConfig.getWorkOrderId());
        values.put("AccessConcentrator", pppConfig.getAccessConcentrator());
        values.put("ServiceName", pppConfig.getServiceName());
        values.put("AuthType", pppConfig.getAuthType());
        values.put("Username", pppConfig.getUsername());
        values.put("Password", pppConfig.getPassword());
        return values;
    }

    public PPPoEConfig get(int woId)
    {
        // Passes the cursor for the work order's row to DbUtil, with this table as converter, and
        // returns a single config.
        return DbUtil.getAndCloseCursor(query("WorkOrderId" + " = ? ", new String[]{String.valueOf(woId)})
                , this);
    }

    public int update(PPPoEConfig pppoEConfig)
    {
        // The row is found by the model's work order id, not its dbID, so the model must carry the
        // work order it belongs to.
        return super.update(pppoEConfig, "WorkOrderId" + " = ?", new String[]{String.valueOf(pppoEConfig.getWorkOrderId())});
    }

    public int delete(int workOrderId)
    {
        return super.delete("WorkOrderId" + " = ? ", new String[]{String.valueOf(workOrderId)});
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        InstallerLog.i(TAG, "onUpgrade: " + oldVersion + "  to " + newVersion);
        // Only databases older than version 10 go to the inherited upgrade; newer ones keep their
        // rows and columns unchanged.
        if (oldVersion < 10)
        {
            super.onUpgrade(db, oldVersion, newVersion);
            return;
        }
        InstallerLog.i(TAG, "onUpgrade: not dropping existing table");
    }
}
