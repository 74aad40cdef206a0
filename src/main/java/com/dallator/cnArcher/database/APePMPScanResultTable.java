package com.dallator.cnArcher.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dallator.cnArcher.base.db.sqlHelper.SQLColumn;
import com.dallator.cnArcher.base.db.sqlHelper.SqlType;
import com.dallator.cnArcher.base.db.table.DbTable;
import com.dallator.cnArcher.base.db.util.DbUtil;
import com.dallator.cnArcher.model.APePMPScanModel;
import com.dallator.cnArcher.utils.InstallerLog;

import java.util.List;

/**
 * Database Table class for persisting {@link APePMPScanModel}
 *
 * @see com.dallator.cnArcher.base.db.table.DbTable
 * @see APePMPScanModel
 */
public class APePMPScanResultTable extends DbTable<APePMPScanModel> {

    /**
     * Constructs table name
     */
    public APePMPScanResultTable() {
        super("APePMPScanResults");
    }

    @Override
    protected void registerColumns() {
        addColumn(SQLColumn.newColumnBuilder("_id", SqlType.INTEGER).setPrimaryKey(true)
                .setAutoIncrement(true).build());

        // Every column besides _id is NOT NULL, so a model with any null field cannot be inserted.
        addColumn(SQLColumn.newColumnBuilder("SummaryID", SqlType.INTEGER).setNotNull(true).build());
        addColumn(SQLColumn.newColumnBuilder("SSID", SqlType.TEXT).setNotNull(true).build());
        addColumn(SQLColumn.newColumnBuilder("BSSID", SqlType.TEXT).setNotNull(true).build());
        addColumn(SQLColumn.newColumnBuilder("Bandwidth", SqlType.TEXT).setNotNull(true).build());
        addColumn(SQLColumn.newColumnBuilder("Frequency", SqlType.TEXT).setNotNull(true).build());
        addColumn(SQLColumn.newColumnBuilder("RSSI", SqlType.TEXT).setNotNull(true).build());
        addColumn(SQLColumn.newColumnBuilder("AuthMethod", SqlType.TEXT).setNotNull(true).build());
        addColumn(SQLColumn.newColumnBuilder("Criteria", SqlType.TEXT).setNotNull(true).build());
        addColumn(SQLColumn.newColumnBuilder("Tower", SqlType.TEXT).setNotNull(true).build());

    }

    @Override
    public ContentValues toContentValues(APePMPScanModel apePMPScanModel) {
        // _id is never put, so an insert always gets a new autoincrement key, even for a model
        // that already has one.
        ContentValues contentValues = new ContentValues();

        contentValues.put("SSID", apePMPScanModel.getSSID());
        contentValues.put("BSSID", apePMPScanModel.getBSSID());
        contentValues.put("Bandwidth", apePMPScanModel.getBandwidth());
        contentValues.put("Frequency", apePMPScanModel.getFrequency());
        contentValues.put("RSSI", apePMPScanModel.getRSSI());
        contentValues.put("AuthMethod", apePMPScanModel.getAuthMethod());
        contentValues.put("Criteria", apePMPScanModel.getCriteria());
        contentValues.put("SummaryID", apePMPScanModel.getSummaryID());
        contentValues.put("Tower", apePMPScanModel.getTower());
        return contentValues;
    }

    @Override
    public APePMPScanModel toModelItem(Cursor cursor) {
        APePMPScanModel apePMPScanModel = new APePMPScanModel();

        apePMPScanModel.setDbID(cursor.getInt(cursor.getColumnIndex("_id")));
        apePMPScanModel.setSSID(cursor.getString(cursor.getColumnIndex("SSID")));
        apePMPScanModel.setBSSID(cursor.getString(cursor.getColumnIndex("BSSID")));
        apePMPScanModel.setBandwidth(cursor.getString(cursor.getColumnIndex("Bandwidth")));
        apePMPScanModel.setFrequency(cursor.getString(cursor.getColumnIndex("Frequency")));
        apePMPScanModel.setRSSI(cursor.getString(cursor.getColumnIndex("RSSI")));
        apePMPScanModel.setAuthMethod(cursor.getString(cursor.getColumnIndex("AuthMethod")));
        apePMPScanModel.setCriteria(cursor.getString(cursor.getColumnIndex("Criteria")));
        apePMPScanModel.setSummaryID(cursor.getInt(cursor.getColumnIndex("SummaryID")));
        apePMPScanModel.setTower(cursor.getString(cursor.getColumnIndex("Tower")));

        return apePMPScanModel;
    }

    /**
     * Called when a table upgrade is necessary.
     *
     * @param sqLiteDatabase The database.
     * @param oldVersion     The old database version.
     * @param newVersion     The new database version.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        InstallerLog.i(TAG, "onUpgrade: " + oldVersion + "  to " + newVersion);
        // Databases at version 13 or older are handed to the base upgrade. Only versions 14 and 15
        // get the bandwidth rewrite below, and version 16 or later is left unchanged.
        if (oldVersion <= 13) {
            InstallerLog.i(TAG, "DROPPING OLD TABLE");
            super.onUpgrade(sqLiteDatabase, oldVersion, newVersion);
        } else if (oldVersion < 16) {
            // Strips the leading "HT" from stored bandwidth values
            String upgrade4ScanResult = String.format(
                    "UPDATE %1$s SET %2$s=substr(%2$s, 3) " +
                            "WHERE %2$s like '%3$s'", "APePMPScanResults", "Bandwidth", "HT%");
            InstallerLog.d(TAG, upgrade4ScanResult);
            sqLiteDatabase.execSQL(upgrade4ScanResult);
        }
    }

    /**
     * Return a list of all {@link APePMPScanModel}s.
     *
     * @return A list of {@link APePMPScanModel}s
     */
    public List<APePMPScanModel> getAll() {
        return DbUtil.getListAndCloseCursor(query(null, null), this);
    }

    /**
     * Return a list of {@link APePMPScanModel}s by Summary ID.
     *
     * @param summaryID The summary id
     * @param orderBy   The sort order
     * @return A list of {@link APePMPScanModel}s
     */
    public List<APePMPScanModel> getScansBySummary(int summaryID, String orderBy) {
        // orderBy is passed on as the ORDER BY clause without checks.
        return DbUtil.getListAndCloseCursor(query("SummaryID = ? ",
                new String[] {String.valueOf(summaryID)}, orderBy), this);
    }

    /**
     * Return a {@link APePMPScanModel}s by ID.
     *
     * @param scanResultID The scan result id
     * @return A {@link APePMPScanModel}
     */
    public APePMPScanModel getScanResultById(int scanResultID) {
        Cursor cursor = query("_id = ? ",
                new String[] {String.valueOf(scanResultID)});
        try {
            return DbUtil.get(cursor, this);
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns APePMPScanModel by bssid and frequency
     *
     * @param bssid     bssid of AP to get
     * @param frequency frequency of AP to get
     * @return {@link APePMPScanModel} if found, otherwise null
     */
    public APePMPScanModel getAP(String bssid, String frequency) {
        // If several rows share the BSSID and frequency, only the first one is returned. The
        // cursor is closed on every path, including when toModelItem throws.
        Cursor cursor = query("BSSID=? AND Frequency=? ",
                new String[]{bssid, frequency});
        try {
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                return toModelItem(cursor);
            }
        } finally {
            cursor.close();
        }

        return null;
    }
}
