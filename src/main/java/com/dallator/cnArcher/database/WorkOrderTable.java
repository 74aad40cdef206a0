/*
 * Persists WorkOrder objects in the WorkOrders table: toContentValues flattens a work order into
 * column values, toModelItem rebuilds it from a cursor row, and registerColumns declares the
 * schema both rely on. Template variables travel as JSON text, and booleans are stored as 0 or 1.
 * Queries fetch by _id, list all or pending orders with an address, and search customer ids by
 * substring. onUpgrade adds the columns introduced in later schema versions to existing tables so
 * their rows survive.
 */
package com.dallator.cnArcher.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dallator.cnArcher.base.db.sqlHelper.SQLColumn;
import com.dallator.cnArcher.base.db.sqlHelper.SqlType;
import com.dallator.cnArcher.base.db.table.DbTable;
import com.dallator.cnArcher.base.db.util.DbUtil;
import com.dallator.cnArcher.features.workorder.WorkOrder;
import com.dallator.cnArcher.utils.InstallerLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class WorkOrderTable extends DbTable<WorkOrder> {
    public static final int DEFAULT_WORK_ORDER_ID = 0;
    /**
     * Hides the inherited TAG so log lines from this table carry its own simple class name.
     */
    public static final String TAG = WorkOrderTable.class.getSimpleName();

    public WorkOrderTable() {
        super("WorkOrders");
    }

    @Override
    public ContentValues toContentValues(WorkOrder workOrder) {
        ContentValues values = new ContentValues();
        // Unsaved work orders (id 0 or less) omit _id so SQLite assigns one; saved ones write back
        // their own id.
        if (workOrder.getDbID() > 0)
            values.put("_id", workOrder.getDbID());
        values.put("CustomerId", workOrder.getCustomerId());
        values.put("CustomerName", workOrder.getCustomerName());
        values.put("Phone", workOrder.getPhone());
        values.put("Address", workOrder.getAddress());
        values.put("Product", workOrder.getProduct());
        values.put("Mode", workOrder.getMode());
        values.put("SmName", workOrder.getSmName());
        values.put("SmHeight", workOrder.getSmHeight());
        // Booleans are stored as 1 or 0, which toModelItem turns back into true by comparing with
        // 1.
        values.put("NatEnabled", workOrder.isNatEnabled());
        values.put("IPSetting", workOrder.getIpSetting());
        values.put("ManagementVLAN", workOrder.getManagementVLAN());
        values.put("DataVLAN", workOrder.getDataVLAN());
        values.put("Security", workOrder.getSecurity());
        values.put("Latitude", workOrder.getLatitude());
        values.put("Longitude", workOrder.getLongitude());
        values.put("Completed", workOrder.isCompleted());
        values.put("StartTS", workOrder.getStartTimeStamp());
        values.put("CompletedTS", workOrder.getCompletedTimeStamp());
        values.put("Comments", workOrder.getComments());
        values.put("Firmware", workOrder.getFirmware());
        values.put("Template", workOrder.getTemplate());
        // If the template variables cannot be turned into text, for example when they are null, an
        // empty string is stored instead of aborting the whole write.
        try {
            values.put("TemplateVars", workOrder.getTemplateVariables().toString());
        } catch (Exception e) {
            values.put("TemplateVars", "");
        }
        values.put("color_code", workOrder.getColorCode());
        values.put("epmp_ap_ssid", workOrder.getEpmpApSsid());
        values.put("staging_config", workOrder.getStagingConfig());
        return values;
    }

    @Override
    public WorkOrder toModelItem(Cursor cursor) {
        WorkOrder item = new WorkOrder();
        item.setDbID(cursor.getInt(cursor.getColumnIndex("_id")));
        item.setCustomerId(cursor.getString(cursor.getColumnIndex("CustomerId")));
        item.setCustomerName(cursor.getString(cursor.getColumnIndex("CustomerName")));
        item.setPhone(cursor.getString(cursor.getColumnIndex("Phone")));
        item.setAddress(cursor.getString(cursor.getColumnIndex("Address")));
        item.setProduct(cursor.getString(cursor.getColumnIndex("Product")));
        item.setMode(cursor.getString(cursor.getColumnIndex("Mode")));
        item.setSmName(cursor.getString(cursor.getColumnIndex("SmName")));
        item.setSmHeight(cursor.getInt(cursor.getColumnIndex("SmHeight")));
        // Only exactly 1 reads as true; 0 or NULL read as false.
        item.setNatEnabled(cursor.getInt(cursor.getColumnIndex("NatEnabled")) == 1);
        item.setIpSetting(cursor.getString(cursor.getColumnIndex("IPSetting")));
        item.setManagementVLAN(cursor.getInt(cursor.getColumnIndex("ManagementVLAN")));
        item.setDataVLAN(cursor.getInt(cursor.getColumnIndex("DataVLAN")));
        item.setSecurity(cursor.getString(cursor.getColumnIndex("Security")));
        item.setLatitude(cursor.getDouble(cursor.getColumnIndex("Latitude")));
        item.setLongitude(cursor.getDouble(cursor.getColumnIndex("Longitude")));
        item.setCompleted(cursor.getInt(cursor.getColumnIndex("Completed")) == 1);
        item.setStartTimeStamp(cursor.getLong(cursor.getColumnIndex("StartTS")));
        item.setCompletedTimeStamp(cursor.getLong(cursor.getColumnIndex("CompletedTS")));
        item.setComments(cursor.getString(cursor.getColumnIndex("Comments")));
        item.setFirmware(cursor.getString(cursor.getColumnIndex("Firmware")));
        item.setTemplate(cursor.getString(cursor.getColumnIndex("Template")));
        item.setColorCode(cursor.getInt(cursor.getColumnIndex("color_code")));
        item.setEpmpApSsid(cursor.getString(cursor.getColumnIndex("epmp_ap_ssid")));
        String templateVars = cursor.getString(cursor.getColumnIndex("TemplateVars"));
        // An empty or unparsable string, as written when serialization failed, becomes an empty
        // JSONObject, so callers always get an object back rather than null.
        try {
            item.setTemplateVariables(new JSONObject(templateVars));
        } catch (Exception e) {
            item.setTemplateVariables(new JSONObject());
        }
        item.setStagingConfig(cursor.getString(cursor.getColumnIndex("staging_config")));
        return item;
    }

    @Override
    protected void registerColumns() {
        addColumn(SQLColumn.newColumnBuilder("_id", SqlType.INTEGER).setPrimaryKey(true).setAutoIncrement(true).build());
        addColumn(SQLColumn.newColumnBuilder("CustomerId", SqlType.TEXT).setNotNull(true).build());
        addColumn(SQLColumn.newColumnBuilder("CustomerName", SqlType.TEXT).build());
        addColumn(SQLColumn.newColumnBuilder("Phone", SqlType.TEXT).build());
        addColumn(SQLColumn.newColumnBuilder("Address", SqlType.TEXT).build());
        addColumn(SQLColumn.newColumnBuilder("Product", SqlType.TEXT).build());
        addColumn(SQLColumn.newColumnBuilder("Mode", SqlType.TEXT).setNotNull(true).build());
        addColumn(SQLColumn.newColumnBuilder("SmName", SqlType.TEXT).setNotNull(true).build());
        addColumn(SQLColumn.newColumnBuilder("SmHeight", SqlType.INTEGER).setDefaultValue(0).build());
        // New rows default to NAT off, DHCP addressing, VLAN 1 for both management and data, and
        // security "0" whenever the caller leaves those columns unset.
        addColumn(SQLColumn.newColumnBuilder("NatEnabled", SqlType.BOOLEAN).setNotNull(true)
                .setDefaultValue(0).build());
        addColumn(SQLColumn.newColumnBuilder("IPSetting", SqlType.TEXT).setNotNull(true).setDefaultValue("DHCP").build());
        addColumn(SQLColumn.newColumnBuilder("ManagementVLAN", SqlType.INTEGER).setNotNull(true)
                .setDefaultValue(1).build());
        addColumn(SQLColumn.newColumnBuilder("DataVLAN", SqlType.INTEGER).setNotNull(true)
                .setDefaultValue(1).build());
        addColumn(SQLColumn.newColumnBuilder("Security", SqlType.TEXT).setNotNull(true)
                .setDefaultValue("0").build());
        // toContentValues never writes this column and toModelItem never reads it, so every row
        // holds the default "DES".
        addColumn(SQLColumn.newColumnBuilder("Encryption", SqlType.TEXT).setNotNull(true)
                .setDefaultValue("DES").build());
        addColumn(SQLColumn.newColumnBuilder("Latitude", SqlType.REAL).build());
        addColumn(SQLColumn.newColumnBuilder("Longitude", SqlType.REAL).build());
        addColumn(SQLColumn.newColumnBuilder("Completed", SqlType.BOOLEAN).setDefaultValue(0).build());
        addColumn(SQLColumn.newColumnBuilder("StartTS", SqlType.REAL).build());
        addColumn(SQLColumn.newColumnBuilder("CompletedTS", SqlType.REAL).build());
        addColumn(SQLColumn.newColumnBuilder("Comments", SqlType.TEXT).build());
        addColumn(SQLColumn.newColumnBuilder("Firmware", SqlType.TEXT).build());
        addColumn(SQLColumn.newColumnBuilder("Template", SqlType.TEXT).build());
        addColumn(SQLColumn.newColumnBuilder("TemplateVars", SqlType.TEXT).build());
        addColumn(SQLColumn.newColumnBuilder("color_code", SqlType.INTEGER).build());
        addColumn(SQLColumn.newColumnBuilder("epmp_ap_ssid", SqlType.TEXT).build());
        addColumn(SQLColumn.newColumnBuilder("staging_config", SqlType.TEXT).build());
    }

    public WorkOrder get(int dbId) {
        // Returns the single row with this _id, handed to DbUtil together with this table so that
        // toModelItem can build the result.
        Cursor c = query("_id = ? ", new String[]{String.valueOf(dbId)});
        return DbUtil.getAndCloseCursor(c, this);
    }


    public List<WorkOrder> getAll() {
        // A null selection lists every work order, completed or not.
        Cursor c = query(null, null);
        return DbUtil.getListAndCloseCursor(c, this);
    }

    /**
     * Collects the CustomerId of each row whose id contains s anywhere; for s = "12", ids "A123"
     * and "120" both match. % and _ inside s act as LIKE wildcards, and a null s searches for the
     * text "null".
     */
    public List<String> getAllTitleCopies(String s) {
        List<String> list = new ArrayList<>();
        // search text is bound as an argument, not spliced into the SQL
        Cursor c = query("CustomerId LIKE ?", new String[]{"%" + s + "%"});
        while (c.moveToNext()) {
            list.add(c.getString(c.getColumnIndex("CustomerId")));
        }
        c.close();
        return list;
    }

    public List<WorkOrder> getAllPendingWithAddress() {
        // Pending means Completed is 0 and Address is present and not empty; a NULL Completed
        // value does not match.
        Cursor cursor = query("Completed = 0 AND Address NOTNULL AND Address!=''", null);
        return DbUtil.getListAndCloseCursor(cursor, this);
    }

    public int update(WorkOrder workOrder) {
        // Targets the row by the work order's own _id, so it must have been saved or read from the
        // database first.
        return update(workOrder, "_id = ? ", new String[]{String.valueOf(workOrder.getDbID())});
    }

    public int delete(WorkOrder workOrder) {
        // Deletes by _id only; the other fields of the passed work order are ignored.
        return delete("_id=?", new String[]{String.valueOf(workOrder.getDbID())});
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        InstallerLog.i(TAG, "onUpgrade: " + oldVersion + "  to " + newVersion);
        // Versions before 10 are upgraded by the base class; later versions keep their rows and
        // only gain the missing columns.
        if (oldVersion < 10) {
            super.onUpgrade(db, oldVersion, newVersion);
        } else {
            // The checks are cumulative rather than exclusive: from version 20 all three columns
            // are added, from 25 only staging_config, and from 26 on nothing.
            if(oldVersion < 24) {
                db.execSQL("ALTER TABLE WorkOrders ADD COLUMN color_code INTEGER ;");
                db.execSQL("ALTER TABLE WorkOrders ADD COLUMN epmp_ap_ssid TEXT ;");
            }
            if(oldVersion < 26) {
                db.execSQL("ALTER TABLE WorkOrders ADD COLUMN staging_config TEXT ;");
            }
            // Reached on every upgrade from version 10 upward, whether or not any column was
            // added.
            InstallerLog.i(TAG, "onUpgrade: not dropping existing table");
        }
    }

}
