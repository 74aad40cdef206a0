/*
 * Defines the LinkTestResults table and converts its rows to and from LinkTestResultModel.
 * toContentValues and toModelItem map the same model fields to the same columns, so a change to
 * one must be matched in the other and in registerColumns. From version 10 on, onUpgrade keeps
 * existing rows and adds columns with ALTER TABLE according to the old version, while older
 * databases go to the inherited upgrade. The work-order overloads of query and delete filter on
 * WorkOrderID.
 */
package com.dallator.cnArcher.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.dallator.cnArcher.base.db.sqlHelper.SQLColumn;
import com.dallator.cnArcher.base.db.sqlHelper.SqlType;
import com.dallator.cnArcher.base.db.table.DbTable;
import com.dallator.cnArcher.utils.InstallerLog;

public class LinkTestResultTable extends DbTable<LinkTestResultModel>
{
    /*table name*/
    private static final String TABLE_LINK_TEST_RESULT = "LinkTestResults";

    /*link test table column*/
    private static final String COL_ISC_RESULT_ID = "_id";
    /**
     * Column names are shared by registerColumns, both converters and the ALTER statements in
     * onUpgrade, so renaming a constant changes all of them together.
     */
    private static final String COL_WORK_ORDER_ID = "WorkOrderID";
    private static final String COL_TEST_TIME = "TestTime";
    private static final String COL_TEST_MODE = "TestMode";
    private static final String COL_DOWNLINK_THROUGHPUT = "DownlinkThroughput";
    private static final String COL_UPLINK_THROUGHPUT = "UplinkThroughput";
    private static final String COL_DOWNLINK_MODULATION = "DownlinkModulation";
    private static final String COL_UPLINK_MODULATION = "UplinkModulation";
    private static final String COL_SNR_V_UP = "SNR_V_UP";
    private static final String COL_SNR_V_DOWN = "SNR_V_DOWN";
    private static final String COL_SNR_H_UP = "SNR_H_UP";
    private static final String COL_SNR_H_DOWN = "SNR_H_DOWN";
    private static final String COL_DOWNLINK_EFFICIENCY = "DOWN_LINK_EFFICIENCY";
    private static final String COL_UPLINK_EFFICIENCY = "UP_LINK_EFFICIENCY";

    public LinkTestResultTable()
    {
        super(TABLE_LINK_TEST_RESULT);
    }

    @Override
    protected void registerColumns()
    {
        addColumn(SQLColumn.newColumnBuilder(COL_ISC_RESULT_ID, SqlType.INTEGER).setPrimaryKey(true).setAutoIncrement(true).build());
        // WorkOrderID defaults to 0 and TestTime to CURRENT_TIMESTAMP, and toContentValues relies
        // on these defaults by leaving the columns out when the model has no value.
        addColumn(SQLColumn.newColumnBuilder(COL_WORK_ORDER_ID, SqlType.INTEGER).setDefaultValue(0).build());
        addColumn(SQLColumn.newColumnBuilder(COL_TEST_TIME, SqlType.DATETIME).setDefaultValue("CURRENT_TIMESTAMP").build());
        addColumn(SQLColumn.newColumnBuilder(COL_TEST_MODE, SqlType.INTEGER).setNotNull(true).build());
        addColumn(SQLColumn.newColumnBuilder(COL_DOWNLINK_THROUGHPUT, SqlType.TEXT).setNotNull(true).build());
        addColumn(SQLColumn.newColumnBuilder(COL_UPLINK_THROUGHPUT, SqlType.TEXT).setNotNull(true).build());
        addColumn(SQLColumn.newColumnBuilder(COL_DOWNLINK_MODULATION, SqlType.TEXT).setNotNull(true).build());
        addColumn(SQLColumn.newColumnBuilder(COL_UPLINK_MODULATION, SqlType.TEXT).setNotNull(true).build());
        // The SNR and efficiency columns allow NULL, which also suits onUpgrade, where they are
        // added to tables whose older rows have no value for them.
        addColumn(SQLColumn.newColumnBuilder(COL_SNR_V_UP, SqlType.TEXT).build());
        addColumn(SQLColumn.newColumnBuilder(COL_SNR_V_DOWN, SqlType.TEXT).build());
        addColumn(SQLColumn.newColumnBuilder(COL_SNR_H_UP, SqlType.TEXT).build());
        addColumn(SQLColumn.newColumnBuilder(COL_SNR_H_DOWN, SqlType.TEXT).build());

        addColumn(SQLColumn.newColumnBuilder(COL_DOWNLINK_EFFICIENCY, SqlType.TEXT).build());
        addColumn(SQLColumn.newColumnBuilder(COL_UPLINK_EFFICIENCY, SqlType.TEXT).build());
    }

    @Override
    public ContentValues toContentValues(LinkTestResultModel model)
    {
        ContentValues values = new ContentValues();
        // A null or empty time is left out rather than stored, so an insert of these values falls
        // back to the column default.
        if (!TextUtils.isEmpty(model.getTime()))
        {
            values.put(COL_TEST_TIME, model.getTime());
        }
        // A work order id of 0 or below is left out, so a result not tied to a work order keeps
        // the default 0.
        if (model.getWorkOrderId() > 0)
        {
            values.put(COL_WORK_ORDER_ID, model.getWorkOrderId());
        }
        // No _id is put, so an insert from this map takes an autoincrement key even when the model
        // already has a dbID.
        values.put(COL_TEST_MODE, model.getTestMode());
        values.put(COL_DOWNLINK_THROUGHPUT, model.getDownlinkThroughput());
        values.put(COL_UPLINK_THROUGHPUT, model.getUplinkThroughput());
        values.put(COL_DOWNLINK_MODULATION, model.getDownlinkModulation());
        values.put(COL_UPLINK_MODULATION, model.getUplinkModulation());
        values.put(COL_SNR_V_UP, model.getUplinkSNRV());
        values.put(COL_SNR_H_UP, model.getUplinkSNRH());
        values.put(COL_SNR_V_DOWN, model.getDownlinkSNRV());
        values.put(COL_SNR_H_DOWN, model.getDownlinkSNRH());
        values.put(COL_DOWNLINK_EFFICIENCY, model.getDownlinkEfficiency());
        values.put(COL_UPLINK_EFFICIENCY, model.getUplinkEfficiency());
        return values;
    }

    @Override
    public LinkTestResultModel toModelItem(Cursor cursor)
    {
        // The key goes into the inherited dbID, not the model's own id field.
        LinkTestResultModel model = new LinkTestResultModel();

        model.setDbID(cursor.getInt(cursor.getColumnIndex(COL_ISC_RESULT_ID)));
        model.setWorkOrderId(cursor.getInt(cursor.getColumnIndex(COL_WORK_ORDER_ID)));
        model.setTime(cursor.getString(cursor.getColumnIndex(COL_TEST_TIME)));
        model.setTestMode(cursor.getInt(cursor.getColumnIndex(COL_TEST_MODE)));
        model.setDownlinkThroughput(cursor.getString(cursor.getColumnIndex(COL_DOWNLINK_THROUGHPUT)));
        model.setUplinkThroughput(cursor.getString(cursor.getColumnIndex(COL_UPLINK_THROUGHPUT)));
        model.setDownlinkModulation(cursor.getString(cursor.getColumnIndex(COL_DOWNLINK_MODULATION)));
        model.setUplinkModulation(cursor.getString(cursor.getColumnIndex(COL_UPLINK_MODULATION)));
        model.setUplinkSNRV(cursor.getString(cursor.getColumnIndex(COL_SNR_V_UP)));
        model.setDownlinkSNRV(cursor.getString(cursor.getColumnIndex(COL_SNR_V_DOWN)));
        model.setUplinkSNRH(cursor.getString(cursor.getColumnIndex(COL_SNR_H_UP)));
        model.setDownlinkSNRH(cursor.getString(cursor.getColumnIndex(COL_SNR_H_DOWN)));

        model.setDownlinkEfficiency(cursor.getString(cursor.getColumnIndex(COL_DOWNLINK_EFFICIENCY)));
        model.setUplinkEfficiency(cursor.getString(cursor.getColumnIndex(COL_UPLINK_EFFICIENCY)));

        return model;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        InstallerLog.i(TAG, "onUpgrade: " + oldVersion + "  to " + newVersion);
        // Databases older than version 10 never reach the ALTER statements below; the inherited
        // upgrade handles them and the method returns.
        if (oldVersion < 10)
        {
            super.onUpgrade(db, oldVersion, newVersion);
            return;
        }
        // Only old versions 10 to 13 add the four SNR columns here; any other version skips this
        // block.
        switch (oldVersion)
        {
            case 10:
            case 11:
            case 12:
            case 13:

                // Each statement adds one nullable TEXT column, so existing rows read NULL for the
                // new SNR values.
                String SQL_ALTER_SNR_V_UP = "ALTER TABLE " + TABLE_LINK_TEST_RESULT + " ADD COLUMN " + COL_SNR_V_UP + " TEXT;";
                String SQL_ALTER_SNR_H_UP = "ALTER TABLE " + TABLE_LINK_TEST_RESULT + " ADD COLUMN " + COL_SNR_H_UP + " TEXT;";
                String SQL_ALTER_SNR_V_DOWN = "ALTER TABLE " + TABLE_LINK_TEST_RESULT + " ADD COLUMN " + COL_SNR_V_DOWN + " TEXT;";
                String SQL_ALTER_SNR_H_DOWN = "ALTER TABLE " + TABLE_LINK_TEST_RESULT + " ADD COLUMN " + COL_SNR_H_DOWN + " TEXT;";
                db.execSQL(SQL_ALTER_SNR_V_UP);
                db.execSQL(SQL_ALTER_SNR_H_UP);
                db.execSQL(SQL_ALTER_SNR_V_DOWN);
                db.execSQL(SQL_ALTER_SNR_H_DOWN);
                // The break ends only the switch, and control still continues to the efficiency
                // check below.
                break;
        }
        InstallerLog.i(TAG, "onUpgrade: not dropping existing table");
        // Runs after the switch for every old version from 10 to 21, so 10 to 13 get both the SNR
        // and the efficiency columns. ADD COLUMN fails if the column already exists, so each
        // column must be added once per upgrade path.
        if (oldVersion < 22)
        {
            // For old version 15 only these two columns are added, and from 22 on neither block
            // runs, so the table is left unchanged.
            String SQL_ALTER_DOWN_LINK_EFFICIENCY = "ALTER TABLE " + TABLE_LINK_TEST_RESULT + " ADD COLUMN " + COL_DOWNLINK_EFFICIENCY + " TEXT;";
            String SQL_ALTER_UP_LINK_EFFICIENCY = "ALTER TABLE " + TABLE_LINK_TEST_RESULT + " ADD COLUMN " + COL_UPLINK_EFFICIENCY + " TEXT;";
            db.execSQL(SQL_ALTER_DOWN_LINK_EFFICIENCY);
            db.execSQL(SQL_ALTER_UP_LINK_EFFICIENCY);
            InstallerLog.i(TAG, "onUpgrade: added " + COL_DOWNLINK_EFFICIENCY + " " + COL_UPLINK_EFFICIENCY + " columns");
        }
    }

    /**
     * Work-order overload that builds the WorkOrderID selection and leaves ordering to the caller,
     * for example "TestTime desc"; the returned cursor is not closed here.
     */
    public Cursor query(int workOrderId, String orderBy)
    {
        return super.query(COL_WORK_ORDER_ID + "= ? ", new String[]{String.valueOf(workOrderId)}, orderBy);
    }

    public int delete(int workOrderId)
    {
        // Removes every result for one work order and returns what the inherited delete returns.
        return delete(COL_WORK_ORDER_ID + " = ? ", new String[]{String.valueOf(workOrderId)});
    }
}
