/*
 * Stores APScanResultModel rows in the APScanResults SQLite table, each linked to an
 * InstallationSummary row by SummaryID. toContentValues and toModelItem convert between models and
 * rows under the column names declared at the bottom, and registerColumns declares the schema and
 * foreign key for the DbTable base class. Reads are by summary: getScansBySummary returns a
 * summary's scans in a caller-chosen order, and getTagCount counts the distinct tower names among
 * them. onUpgrade uses the old schema version to decide whether the base upgrade runs.
 */
package com.dallator.cnArcher.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dallator.cnArcher.base.db.sqlHelper.SQLColumn;
import com.dallator.cnArcher.base.db.sqlHelper.SqlType;
import com.dallator.cnArcher.base.db.table.DbTable;
import com.dallator.cnArcher.base.db.util.DbUtil;
import com.dallator.cnArcher.utils.InstallerLog;

import java.util.HashSet;
import java.util.List;

public class APScanResultTable extends DbTable<APScanResultModel> {

    public APScanResultTable() {
        super(TABLE_NAME);
    }

    /**
     * Every data column is NOT NULL. A model must therefore have its MAC address, tower name,
     * bandwidth and frequency set before insert, or SQLite rejects the row.
     */
    @Override
    protected void registerColumns() {

        addColumn(SQLColumn.newColumnBuilder(_ID, SqlType.INTEGER)
                .setPrimaryKey(true)
                .setAutoIncrement(true)
                .build());

        addColumn(SQLColumn.newColumnBuilder(SUMMARY_ID, SqlType.INTEGER)
                .setNotNull(true)
                .build());

        addColumn(SQLColumn.newColumnBuilder(AP_MAC_ADDRESS, SqlType.TEXT)
                .setNotNull(true)
                .build());

        addColumn(SQLColumn.newColumnBuilder(TOWER_NAME, SqlType.TEXT)
                .setNotNull(true)
                .build());

        addColumn(SQLColumn.newColumnBuilder(AP_BANDWIDTH, SqlType.TEXT)
                .setNotNull(true)
                .build());

        addColumn(SQLColumn.newColumnBuilder(AP_FREQUENCY, SqlType.TEXT)
                .setNotNull(true)
                .build());

        // RSSI is REAL so that the model's float survives storage; toModelItem reads it back with
        // getFloat.
        addColumn(SQLColumn.newColumnBuilder(DOWNLINK_RSSI, SqlType.REAL)
                .setNotNull(true)
                .build());

        addColumn(SQLColumn.newColumnBuilder(AP_COLOR_CODE, SqlType.INTEGER)
                .setNotNull(true)
                .build());

        addColumn(SQLColumn.newColumnBuilder(REGISTERED_SMS_COUNT, SqlType.INTEGER)
                .setNotNull(true)
                .build());

        // The auth flag is an INTEGER column holding 1 or 0, and both conversion methods translate
        // it explicitly.
        addColumn(SQLColumn.newColumnBuilder(AP_AUTH_ENABLED, SqlType.INTEGER)
                .setNotNull(true)
                .build());

        addColumn(SQLColumn.newColumnBuilder(AP_AUTH_FAIL_COUNT, SqlType.INTEGER)
                .setNotNull(true)
                .build());

        // Links each scan to an InstallationSummary row through that table's _id. Whether SQLite
        // enforces the link depends on foreign keys being enabled on the connection.
        addForeignKey(SUMMARY_ID, "InstallationSummary", "_id");
    }

    @Override
    public ContentValues toContentValues(APScanResultModel apScan) {
        // _id is never put, so each insert creates a new row with an autoincrement id. With no
        // unique constraint, repeated scans of the same AP under one summary become separate rows.
        ContentValues contentValues = new ContentValues();

        contentValues.put(SUMMARY_ID, apScan.getSummaryID());
        contentValues.put(AP_MAC_ADDRESS,apScan.getApMacAddress());
        contentValues.put(TOWER_NAME,apScan.getTowerName());
        contentValues.put(DOWNLINK_RSSI,apScan.getDlRSSI());
        contentValues.put(AP_COLOR_CODE,apScan.getColorCode());
        contentValues.put(AP_FREQUENCY,apScan.getApFrequency());
        contentValues.put(AP_BANDWIDTH,apScan.getApBandwidth());
        contentValues.put(REGISTERED_SMS_COUNT,apScan.getRegisteredSMCount());
        contentValues.put(AP_AUTH_ENABLED,(apScan.isApAuthEnabled())?1:0);
        contentValues.put(AP_AUTH_FAIL_COUNT,apScan.getApAuthFailCount());

        return contentValues;
    }

    @Override
    public APScanResultModel toModelItem(Cursor cursor) {
        APScanResultModel apScanResultModel = new APScanResultModel();
        apScanResultModel.setDbID(cursor.getInt(cursor.getColumnIndex(_ID)));
        apScanResultModel.setSummaryID(cursor.getInt(cursor.getColumnIndex(SUMMARY_ID)));
        // setApMacAddress upper-cases the address and swaps dashes for colons again. Values that
        // were stored through that setter are already in this form, so they come back unchanged.
        apScanResultModel.setApMacAddress(cursor.getString(cursor.getColumnIndex(AP_MAC_ADDRESS)));
        apScanResultModel.setTowerName(cursor.getString(cursor.getColumnIndex(TOWER_NAME)));
        apScanResultModel.setApBandwidth(cursor.getString(cursor.getColumnIndex(AP_BANDWIDTH)));
        apScanResultModel.setApFrequency(cursor.getString(cursor.getColumnIndex(AP_FREQUENCY)));
        apScanResultModel.setDlRSSI(cursor.getFloat(cursor.getColumnIndex(DOWNLINK_RSSI)));
        apScanResultModel.setColorCode(cursor.getInt(cursor.getColumnIndex(AP_COLOR_CODE)));
        apScanResultModel.setRegisteredSMCount(cursor.getInt(cursor.getColumnIndex(REGISTERED_SMS_COUNT)));

        boolean authEnabled = (cursor.getInt(cursor.getColumnIndex(AP_AUTH_ENABLED)) == 1);
        apScanResultModel.setApAuthEnabled(authEnabled);

        apScanResultModel.setApAuthFailCount(cursor.getInt(cursor.getColumnIndex(AP_AUTH_FAIL_COUNT)));

        return apScanResultModel;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        InstallerLog.i(TAG, "onUpgrade: " + oldVersion + "  to " + newVersion);

        // Unlike AAATable, the cut-off here is inclusive: old versions up to 13 go to the base
        // class upgrade. For example, 13→15 runs it, while 14→15 only logs.
        if (oldVersion <= 13) {
            InstallerLog.i(TAG, "DROPPING OLD TABLE");
            super.onUpgrade(db, oldVersion, newVersion);
        } else {
            InstallerLog.i(TAG, "not dropping existing table");
        }
    }

    /**
     * orderByCol is handed to query as the sort column and may be whatever the caller's query
     * accepts. The cursor goes to DbUtil.getListAndCloseCursor with this table as the row
     * converter, and that call closes the cursor.
     */
    public List<APScanResultModel> getScansBySummary(int summaryID, String orderByCol) {
        Cursor cursor = query(SUMMARY_ID + " = ? ", new String[]{String.valueOf(summaryID)},orderByCol);
        return DbUtil.getListAndCloseCursor(cursor, this);
    }

    /**
     * Counts distinct tower names among one summary's scans. The lambda reads only TOWER_NAME from
     * each row, and the HashSet drops repeats, so rows named A, A and B give 2.
     */
    public int getTagCount(int summaryID) {
        Cursor cursor = query(SUMMARY_ID + " = ? ", new String[]{String.valueOf(summaryID)});
        List<String> towerNames = DbUtil.getListAndCloseCursor(cursor, rowCursor -> {
            String towerName = rowCursor.getString(rowCursor.getColumnIndex(TOWER_NAME));
            return towerName;
        });
        InstallerLog.d(TAG, "All: "+ towerNames.toString());
        return new HashSet<>(towerNames).size();
    }

    public static final String TABLE_NAME = "APScanResults";

    private static final String _ID = "_id";
    private static final String SUMMARY_ID = "SummaryID";
    private static final String AP_MAC_ADDRESS = "APMacAddress";
    private static final String TOWER_NAME = "TowerName";
    private static final String DOWNLINK_RSSI = "RSSI";
    private static final String AP_COLOR_CODE = "ColorCode";
    private static final String AP_FREQUENCY = "ApFrequency";
    private static final String AP_BANDWIDTH = "ApBandwidth";
    private static final String REGISTERED_SMS_COUNT = "RegisteredSMCount";
    /**
     * Column names differ from the model's field names here; for example, the auth flag lives in
     * EvalAuthentication. toContentValues and toModelItem hold the mapping between the two.
     */
    private static final String AP_AUTH_ENABLED = "EvalAuthentication";
    private static final String AP_AUTH_FAIL_COUNT = "EvalAuthFailCount";


}
