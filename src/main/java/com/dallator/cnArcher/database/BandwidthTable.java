package com.dallator.cnArcher.database;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.dallator.cnArcher.base.db.provider.DBContentProvider;
import com.dallator.cnArcher.base.db.sqlHelper.SQLColumn;
import com.dallator.cnArcher.base.db.sqlHelper.SqlType;
import com.dallator.cnArcher.base.db.table.DbTable;
import com.dallator.cnArcher.base.db.util.DbUtil;
import com.dallator.cnArcher.model.SMType;
import com.dallator.cnArcher.utils.InstallerLog;
import com.dallator.cnArcher.utils.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Lists bandwidths per band and device type. Status 1 marks a bandwidth as selected and 0 as not
 * selected.
 */
public class BandwidthTable extends DbTable<BandwidthModel> {

    public BandwidthTable() {
        super("bandwidths");
    }

    @Override
    protected void registerColumns() {
        addColumn(SQLColumn.newColumnBuilder("_id", SqlType.INTEGER).setPrimaryKey(true)
                .setAutoIncrement(true).build());
        addColumn(SQLColumn.newColumnBuilder("bands", SqlType.TEXT).setNotNull(true).build());
        addColumn(SQLColumn.newColumnBuilder("bandwidths", SqlType.TEXT).setNotNull(true).build());
        // Rows inserted without a device type get PMP, the same value toModelItem falls back to.
        addColumn(SQLColumn.newColumnBuilder("deviceType", SqlType.TEXT)
                .setDefaultValue(SMType.PMP.toString()).setNotNull(true).build());
        addColumn(SQLColumn.newColumnBuilder("status", SqlType.INTEGER).setNotNull(true).build());
    }

    @Override
    public ContentValues toContentValues(BandwidthModel bandwidthModel) {
        ContentValues contentValues = new ContentValues();

        contentValues.put("bands", bandwidthModel.getBand());
        contentValues.put("bandwidths", bandwidthModel.getBandwidths());
        contentValues.put("deviceType", bandwidthModel.getDeviceType());
        contentValues.put("status", bandwidthModel.getStatus());

        return contentValues;
    }

    @Override
    public BandwidthModel toModelItem(Cursor cursor) {
        BandwidthModel bandwidthModel = new BandwidthModel();
        bandwidthModel.setId(cursor.getInt(cursor.getColumnIndex("_id")));
        bandwidthModel.setBand(cursor.getString(cursor.getColumnIndex("bands")));
        bandwidthModel.setBandwidths(cursor.getString(cursor.getColumnIndex("bandwidths")));
        try {
            // getColumnIndex gives -1 when a table predates the deviceType column, and reading
            // index -1 throws, which lands in the fallback.
            bandwidthModel.setDeviceType(cursor.getString(cursor.getColumnIndex("deviceType")));
        } catch (Exception e) {
            // Implies that database has not updated for device type addition
            bandwidthModel.setDeviceType(SMType.PMP.toString());
        }
        bandwidthModel.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
        return bandwidthModel;
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        InstallerLog.i(TAG, "onUpgrade: " + oldVersion + " to " + newVersion);
        if (oldVersion < 15) {
            // The selected rows are read before the base upgrade runs. The rows are inserted again
            // afterwards, and their old status would otherwise be lost.
            List<BandwidthModel> bandwidthModels = DbUtil.getListAndCloseCursor(sqLiteDatabase.query("bandwidths",
                    null, "status=1", null, null, null, null), this);
            super.onUpgrade(sqLiteDatabase, oldVersion, newVersion);
            Utility.insertBandwidthsPMP(sqLiteDatabase);
            Utility.insertBandwidthsEPMP(sqLiteDatabase);
            // All restoring updates commit together; if one throws, none are kept.
            sqLiteDatabase.beginTransaction();
            try {
                // Restores the previous selection onto the freshly inserted rows
                for (BandwidthModel bandwidthModel : bandwidthModels) {
                    // Rows are matched by band, bandwidths and device type rather than _id,
                    // because the re-inserted rows can get new ids. A saved row with no matching
                    // new row updates nothing and is skipped. Each saved model has status 1, so
                    // every match comes back selected.
                    int totalRowsUpdated = sqLiteDatabase.update("bandwidths",
                            BandwidthTable.this.toContentValues(bandwidthModel),
                            "bands=? AND bandwidths=? AND deviceType=?",
                            new String[]{bandwidthModel.getBand(), bandwidthModel.getBandwidths(), bandwidthModel.getDeviceType()});

                    if (totalRowsUpdated > 0) {
                        InstallerLog.i(TAG, "Bandwidth" + bandwidthModel.getBandwidths() + "Band" + bandwidthModel.getBand()
                                + "deviceType" + bandwidthModel.getDeviceType());
                    }
                }

                sqLiteDatabase.setTransactionSuccessful();
            } finally {
                sqLiteDatabase.endTransaction();
            }
        }
    }

    /**
     * Return a list of all {@link BandwidthModel}s.
     *
     * @return A list of {@link BandwidthModel}s
     */
    public List<BandwidthModel> getAll() {
        return DbUtil.getListAndCloseCursor(query(null, null), this);
    }

    /**
     * Update bandwidth status for given bandwidthModel
     *
     * @param toBeUpdatedRows list of {@link BandwidthModel}
     */
    public void updateAll(List<BandwidthModel> toBeUpdatedRows) {
        // One update per model, keyed by _id, so only status changes. Failures are logged and not
        // passed on, so the caller cannot tell whether the batch was applied.
        ArrayList<ContentProviderOperation> contentProviderOperations = new ArrayList<>();

        for (BandwidthModel toUpdateBandwidth : toBeUpdatedRows) {
            ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(DBContentProvider.toUri
                    ("bandwidths"));

            builder.withValue("status", toUpdateBandwidth.getStatus());
            builder.withSelection("_id = ?",
                    new String[]{String.valueOf(toUpdateBandwidth.getId())});
            contentProviderOperations.add(builder.build());
        }

        try {
            bulkOperation(contentProviderOperations);
        } catch (Exception je) {
            je.printStackTrace();
            InstallerLog.e(TAG, je);
        }
    }

    /**
     * Sets all selected bandwidths to 0
     *
     * @return count of updated rows, or -1 on error.
     */
    public int updateAllRowsDeselected() {
        try {
            int updatedRowIds;
            // Only rows currently at status 1 are touched, so the count equals the number
            // previously selected.
            ContentValues values = new ContentValues();
            values.put("status", 0);

            String selection = "status = ? ";

            String[] selectionArgs = new String[]{"1"};

            updatedRowIds = update(values, selection, selectionArgs);

            InstallerLog.d(TAG, "Rows deselected for bandwidth table :: " + updatedRowIds);
            return updatedRowIds;
        } catch (Exception e) {
            InstallerLog.e(TAG, "Error while deselecting all bandwidth table rows", e);
        }
        return -1;
    }

    /**
     * <p>
     * Marks the given bandwidth of the given band selected.
     *
     * @param band  The band of the bandwidth
     * @param rowID The bandwidth to be selected
     * @return The number of updated rows, or -1 on error.
     */
    public int updateRowStatusSelected(String band, String rowID) {
        return updateRowStatus(band, rowID, 1);
    }

    /**
     * <p>Sets band status for the given bandwidths to the given status(selected/not selected).</p>
     *
     * @param band   The band of given bandwidths
     * @param rowIDs The bandwidths of whether selection status
     * @param status The selection status(selected/not selected).
     * @return The number of updated rows, or -1 on error.
     */
    public int updateRowStatus(String band, String rowIDs, int status) {
        try {

            ContentValues values = new ContentValues();
            values.put("status", status);

            String selection = "bands = ? AND bandwidths = ? ";

            // Appending "" turns a null band or bandwidth into the text "null". There is no device
            // type filter, so the same band and bandwidth are changed for every device type.
            String[] selectionArgs = new String[]{band + "", rowIDs + ""};

            int updatedRowID = update(values, selection, selectionArgs);

            InstallerLog.d(TAG, "updatedRowID for bandwidth :: " + updatedRowID + " bandwidth :: " + rowIDs);
            return updatedRowID;
        } catch (Exception e) {
            InstallerLog.e(TAG, "Error while updating row status of the bandwidth " + rowIDs, e);
        }
        return -1;
    }

    /**
     * Query for selected {@link BandwidthModel}s of the given bands and device type
     *
     * @param band       list of bands
     * @param deviceType device type of bandwidth rows
     * @return {@link List<BandwidthModel>}
     */
    public List<BandwidthModel> getSelectedBandwidths(List<String> band, SMType deviceType) {
        // Quotes are doubled so a value can't break out of its SQL literal
        List<String> escapedBands = new ArrayList<>();
        // Example: ["a", "b'c"] gives bands IN ('a','b''c').
        for (String item : band) {
            escapedBands.add(String.valueOf(item).replace("'", "''"));
        }
        return DbUtil.getListAndCloseCursor(query(String.format(
                "bands IN ('%1$s') AND status=1 AND deviceType='%2$s'",
                TextUtils.join("','", escapedBands), deviceType.toString()), null), this);
    }

    /**
     * Query for selected {@link BandwidthModel}s whose device type equals the input param
     *
     * @param deviceType device type of bandwidth rows
     * @return {@link List<BandwidthModel>}
     */
    public List<BandwidthModel> getSelectedBandwidths(SMType deviceType) {
        // The enum's text is placed into the literal directly rather than bound.
        return DbUtil.getListAndCloseCursor(query(String.format(
                "status=1 AND deviceType='%1$s'",
                deviceType.toString()), null), this);
    }

    /**
     * <p>
     * Mark the given bandwidths selected.
     *
     * @param selectedBands mapping of bands and its selected bandwidths.
     * @param deviceType    device type of bandwidth rows
     * @return The number of updated rows.
     */
    public int selectBandwidths(HashMap<String, ArrayList<String>> selectedBands, SMType deviceType) {
        int modifiedBands = 0;
        ContentValues values = new ContentValues();
        values.put("status", 1);

        // Rows not listed keep their status, so earlier selections stay selected. The return value
        // sums the rows changed across all bands.
        for (String band : selectedBands.keySet()) {
            // Quotes are doubled so a value can't break out of its SQL literal
            List<String> escapedBandwidths = new ArrayList<>();
            for (String bandwidth : selectedBands.get(band)) {
                escapedBandwidths.add(String.valueOf(bandwidth).replace("'", "''"));
            }
            // Example: key "x" with ["20", "40"] gives bandwidths IN ('20','40') AND bands='x',
            // plus the device type test.
            modifiedBands += update(values,
                    String.format("bandwidths IN ('%s') AND bands='%s' AND deviceType='%s'",
                            TextUtils.join("','", escapedBandwidths), String.valueOf(band).replace("'", "''"),
                            deviceType.toString()), null);
        }
        return modifiedBands;
    }
}
