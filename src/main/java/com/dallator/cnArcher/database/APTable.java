/*
 * Persists access-point records in the APTable SQLite table, with at most one row per MAC address.
 * registerColumns declares the schema, and toContentValues and toModelItem convert between an
 * APModel and a row. The query helpers pass their cursor and this table to DbUtil, which builds
 * the result list or single item and closes the cursor. Column names are repeated as literals in
 * the conversions and the query strings, so renaming a column means changing every occurrence.
 * onUpgrade adds the columns that older schema versions lack.
 */
package com.dallator.cnArcher.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.dallator.cnArcher.CambiumApplication;
import com.dallator.cnArcher.base.db.sqlHelper.SQLColumn;
import com.dallator.cnArcher.base.db.sqlHelper.SqlType;
import com.dallator.cnArcher.base.db.table.DbTable;
import com.dallator.cnArcher.base.db.util.DbUtil;
import com.dallator.cnArcher.features.scan.APModel;
import com.dallator.cnArcher.model.SMType;

import java.util.ArrayList;
import java.util.List;

public class APTable extends DbTable<APModel> {

    public APTable() {
        super("APTable");
    }

    @Override
    protected void registerColumns() {
        addColumn(SQLColumn.newColumnBuilder("_id", SqlType.INTEGER).setPrimaryKey(true).setAutoIncrement(true).build());
        // MAC is unique and not null, so the table holds at most one row per address;
        // getAllRangerBBU relies on this to return a single model.
        addColumn(SQLColumn.newColumnBuilder("MAC", SqlType.TEXT).setUnique(true).setNotNull(true).build());
        addColumn(SQLColumn.newColumnBuilder("DeviceName", SqlType.TEXT).build());
        addColumn(SQLColumn.newColumnBuilder("DeviceType", SqlType.TEXT).build());
        addColumn(SQLColumn.newColumnBuilder("TowerName", SqlType.TEXT).build());
        addColumn(SQLColumn.newColumnBuilder("Latitude", SqlType.REAL).build());
        addColumn(SQLColumn.newColumnBuilder("Longitude", SqlType.REAL).build());
        addColumn(SQLColumn.newColumnBuilder("Height", SqlType.REAL).build());
        addColumn(SQLColumn.newColumnBuilder("Elevation", SqlType.REAL).build());
        addColumn(SQLColumn.newColumnBuilder("Azimuth", SqlType.INTEGER).build());
        addColumn(SQLColumn.newColumnBuilder("BeamWidth", SqlType.INTEGER).build());
        addColumn(SQLColumn.newColumnBuilder("TXPower", SqlType.REAL).build());
        addColumn(SQLColumn.newColumnBuilder("AntennaGain", SqlType.REAL).build());
        addColumn(SQLColumn.newColumnBuilder("Frequency", SqlType.TEXT).build());
        addColumn(SQLColumn.newColumnBuilder("Bandwidth", SqlType.TEXT).build());
        addColumn(SQLColumn.newColumnBuilder("MaxRange", SqlType.REAL).build());
        addColumn(SQLColumn.newColumnBuilder("color_code", SqlType.TEXT).build());
        addColumn(SQLColumn.newColumnBuilder("auth_type", SqlType.INTEGER).build());
        addColumn(SQLColumn.newColumnBuilder("pmac", SqlType.TEXT).build());
    }

    @Override
    public ContentValues toContentValues(APModel apModel) {
        ContentValues contentValues = new ContentValues();
        // _id is written only for a positive dbID. An unsaved model with 0 leaves it out, so
        // SQLite assigns the next autoincrement key, while a stored model keeps its key on update.
        if (apModel.getDbID() > 0) {
            contentValues.put("_id", apModel.getDbID());
        }

        contentValues.put("MAC", apModel.getMac());
        contentValues.put("DeviceName", apModel.getDeviceName());
        // The device type must be non-null, and its toString text is what the DeviceType filters
        // in the queries below compare against.
        contentValues.put("DeviceType", apModel.getDeviceType().toString());
        contentValues.put("TowerName", apModel.getTowerName());
        contentValues.put("Latitude", apModel.getLatitude());
        contentValues.put("Longitude", apModel.getLongitude());
        contentValues.put("Height", apModel.getHeight());
        contentValues.put("Elevation", apModel.getElevation());
        contentValues.put("Azimuth", apModel.getAzimuth());
        contentValues.put("BeamWidth", apModel.getBeamWidth());
        contentValues.put("TXPower", apModel.getTxPower());
        contentValues.put("AntennaGain", apModel.getAntennaGain());
        contentValues.put("Frequency", apModel.getFrequency());
        contentValues.put("Bandwidth", apModel.getBandwidth());
        contentValues.put("MaxRange", apModel.getMaxRange());
        contentValues.put("color_code", apModel.getColorCode());
        contentValues.put("auth_type", apModel.getAuthType());
        contentValues.put("pmac", apModel.getPmac());

        return contentValues;
    }

    @Override
    public APModel toModelItem(Cursor cursor) {
        APModel apModel = new APModel();

        apModel.setDbID(cursor.getInt(cursor.getColumnIndex("_id")));
        apModel.setMac(cursor.getString(cursor.getColumnIndex("MAC")));
        apModel.setDeviceName(cursor.getString(cursor.getColumnIndex("DeviceName")));
        // SMType.valueOf throws IllegalArgumentException when the stored text is not exactly a
        // constant name, so DeviceType must only ever hold text written by toContentValues.
        apModel.setDeviceType(SMType.valueOf(cursor.getString(cursor.getColumnIndex("DeviceType"))));
        apModel.setTowerName(cursor.getString(cursor.getColumnIndex("TowerName")));
        apModel.setLatitude(cursor.getDouble(cursor.getColumnIndex("Latitude")));
        apModel.setLongitude(cursor.getDouble(cursor.getColumnIndex("Longitude")));
        // Height, Elevation, TXPower, AntennaGain and MaxRange are REAL columns but are read as
        // float, so they lose precision compared with the double-read coordinates.
        apModel.setHeight(cursor.getFloat(cursor.getColumnIndex("Height")));
        apModel.setElevation(cursor.getFloat(cursor.getColumnIndex("Elevation")));
        apModel.setAzimuth(cursor.getInt(cursor.getColumnIndex("Azimuth")));
        apModel.setBeamWidth(cursor.getInt(cursor.getColumnIndex("BeamWidth")));
        apModel.setTxPower(cursor.getFloat(cursor.getColumnIndex("TXPower")));
        apModel.setAntennaGain(cursor.getFloat(cursor.getColumnIndex("AntennaGain")));
        apModel.setBandwidth(cursor.getString(cursor.getColumnIndex("Bandwidth")));
        apModel.setFrequency(cursor.getString(cursor.getColumnIndex("Frequency")));
        apModel.setMaxRange(cursor.getFloat(cursor.getColumnIndex("MaxRange")));
        apModel.setColorCode(cursor.getString(cursor.getColumnIndex("color_code")));
        apModel.setAuthType(cursor.getInt(cursor.getColumnIndex("auth_type")));
        apModel.setPmac(cursor.getString(cursor.getColumnIndex("pmac")));
        return apModel;
    }

    public List<APModel> getAll() {
        return DbUtil.getListAndCloseCursor(query(null, null), this);
    }

    /**
     * Keeps only rows of the given type that have a positive BeamWidth and a latitude and
     * longitude other than 0.0.
     */
    public List<APModel> getAll(SMType deviceType) {
        return DbUtil.getListAndCloseCursor(query("DeviceType=? AND BeamWidth>0 AND ("
                + "Latitude IS NOT 0.0 AND Longitude IS NOT 0.0)",
                new String[]{deviceType.toString()}), this);
    }

    /**
     * "0.0" is bound as text, but the REAL affinity of Latitude converts it to a number before
     * comparing. This returns the rows of the type with latitude 0.0, which getAll(SMType) leaves
     * out.
     */
    public List<APModel> getAllRangerRRH(SMType deviceType) {
        return DbUtil.getListAndCloseCursor(query("DeviceType=? AND Latitude=? ",
                new String[]{deviceType.toString(), "0.0"}), this);
    }

    public APModel getAllRangerBBU(SMType sMType, String macAddress) {
        // Because MAC is unique, this matches at most one row; DbUtil.getAndCloseCursor turns that
        // row into the returned model.
        return DbUtil.getAndCloseCursor(query("DeviceType=? AND MAC=? ",
                new String[]{sMType.toString(), macAddress}), this);
    }

    public List<String> getUniqueFrequencies(SMType deviceType) {
        // The type text is placed in the SQL literal, so it must match what toContentValues
        // stored. DISTINCT yields one entry per Frequency value, and the lambda reads column 0 of
        // each row.
        String sqlQuery = "SELECT DISTINCT Frequency FROM APTable WHERE "
                + "DeviceType='" + deviceType.toString() + "'";
        Cursor cursor = DbUtil.executeQuery(CambiumApplication.getAppContext(), sqlQuery);
        return DbUtil.getListAndCloseCursor(cursor, row -> row.getString(0));
    }

    public List<String> getUniqueFrequencies() {
        // Same as above, but across every device type.
        String sqlQuery = "SELECT DISTINCT Frequency FROM APTable";
        Cursor cursor = DbUtil.executeQuery(CambiumApplication.getAppContext(), sqlQuery);
        return DbUtil.getListAndCloseCursor(cursor, row -> row.getString(0));
    }

    public List<APModel> getAllNames(List<String> macs) {
        // Quotes are doubled so a value can't break out of its SQL literal
        List<String> escapedMacs = new ArrayList<>();
        for (String mac : macs) {
            escapedMacs.add(String.valueOf(mac).replace("'", "''"));
        }
        // For macs ["AA", "B'C"], the selection becomes MAC IN ('AA','B''C'), so each value is
        // matched as a single literal.
        return DbUtil.getListAndCloseCursor(query(String.format(
                "MAC IN ('%1$s')", TextUtils.join("','", escapedMacs)), null), this);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // The checks are independent. Starting from version 20, both run: pmac is added first,
        // then color_code and auth_type. Starting from 25, only pmac is added, and the else branch
        // then calls super.onUpgrade.
        if (oldVersion < 26) {
            sqLiteDatabase.execSQL("ALTER TABLE APTable ADD COLUMN pmac TEXT ;");
        }
        if (oldVersion < 24) {
            sqLiteDatabase.execSQL("ALTER TABLE APTable ADD COLUMN color_code INTEGER ;");
            sqLiteDatabase.execSQL("ALTER TABLE APTable ADD COLUMN auth_type INTEGER ;");
        } else {
            // Reached only when oldVersion is 24 or higher, so a database upgraded from below 24
            // never runs the base upgrade.
            super.onUpgrade(sqLiteDatabase, oldVersion, newVersion);
        }
    }
}
