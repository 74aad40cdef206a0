/*
 * Stores the scan list of frequencies per band and device type in SQLite, where a status of 1
 * marks a frequency as selected and 0 as not. registerColumns gives the base DbTable its schema,
 * and rows are mapped through toContentValues and toModelItem, which the query helpers reach via
 * DbUtil.getListAndCloseCursor. Readers count or list the selected rows per band, and writers flip
 * the status with updateAllRowsDeselected and selectAllFrequencies. onUpgrade rebuilds the list
 * while carrying the selected rows across.
 */
package com.dallator.cnArcher.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.dallator.cnArcher.CambiumApplication;
import com.dallator.cnArcher.R;
import com.dallator.cnArcher.base.db.sqlHelper.SQLColumn;
import com.dallator.cnArcher.base.db.sqlHelper.SqlType;
import com.dallator.cnArcher.base.db.table.DbTable;
import com.dallator.cnArcher.base.db.util.DbUtil;
import com.dallator.cnArcher.model.SMType;
import com.dallator.cnArcher.utils.InstallerLog;
import com.dallator.cnArcher.utils.Utility;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class FrequencyTable extends DbTable<FrequencyModel> {
	
	/**
	 * Inclusive bounds, applied only to the band matching R.string.five_dot_seven_ghz when the
	 * country id is 2. For example, a stored frequency of 5840 counts, while 5800 does not.
	 */
	public final double INDIA_RANGE_MIN = 5825.5, INDIA_RANGE_MAX = 5872.5;

	public FrequencyTable() {
		super(DBTables.FREQUENCY_TABLE_NAME);
	}

	@Override
	protected void registerColumns() {
		addColumn(SQLColumn.newColumnBuilder(BaseColumns._ID, SqlType.INTEGER)
				.setPrimaryKey(true)
				.setAutoIncrement(true)
				.build());

		addColumn(SQLColumn.newColumnBuilder(DBTableColumns.FrequencyTableColumns.BANDS, SqlType.TEXT).
				setNotNull(true)
				.build());

		addColumn(SQLColumn.newColumnBuilder(DBTableColumns.FrequencyTableColumns.FREQUENCIES, SqlType.TEXT).
				setNotNull(true)
				.build());

		// Rows inserted without a device type get the PMP string. Status has no default, so every
		// insert must supply it.
		addColumn(SQLColumn.newColumnBuilder(DBTableColumns.FrequencyTableColumns.DEVICE_TYPE, SqlType.TEXT).
				setDefaultValue(SMType.PMP.toString())
				.setNotNull(true)
				.build());

		addColumn(SQLColumn.newColumnBuilder(DBTableColumns.FrequencyTableColumns.STATUS, SqlType.INTEGER)
				.setNotNull(true)
				.build());

	}

	@Override
	public ContentValues toContentValues(FrequencyModel model) {
		ContentValues contentValues = new ContentValues();
		contentValues.put(DBTableColumns.FrequencyTableColumns.BANDS, model.getBand());
		contentValues.put(DBTableColumns.FrequencyTableColumns.FREQUENCIES, model.getFrequency());
		contentValues.put(DBTableColumns.FrequencyTableColumns.DEVICE_TYPE, model.getDeviceType());
		contentValues.put(DBTableColumns.FrequencyTableColumns.STATUS, model.getStatus());
		return contentValues;
	}

	@Override
	public FrequencyModel toModelItem(Cursor cursor) {

		FrequencyModel frequencyModel = new FrequencyModel();

		int id = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
		String band = cursor.getString(cursor.getColumnIndex(DBTableColumns.FrequencyTableColumns.BANDS));
		String frequency = cursor.getString(cursor.getColumnIndex(DBTableColumns.FrequencyTableColumns.FREQUENCIES));
		int status = cursor.getInt(cursor.getColumnIndex(DBTableColumns.FrequencyTableColumns.STATUS));

		frequencyModel.setId(id);
		frequencyModel.setBand(band);
		frequencyModel.setFrequency(frequency);
		frequencyModel.setStatus(status);

		// Only the device type read is guarded. If it throws, for instance when the cursor lacks
		// that column, the model falls back to PMP.
		try {
			String deviceType = cursor.getString(cursor.getColumnIndex(DBTableColumns.FrequencyTableColumns.DEVICE_TYPE));
			frequencyModel.setDeviceType(deviceType);
		} catch (Exception e) {
			frequencyModel.setDeviceType(SMType.PMP.toString());
		}

		return frequencyModel;
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		InstallerLog.i(TAG, "onUpgrade: " + oldVersion + " to " + newVersion);
		
		// Reads the selected rows into memory before super.onUpgrade, which the log line describes
		// as deleting and recreating the list; reading them afterwards would find no selections to
		// restore.
		if(oldVersion < 16) {
			InstallerLog.i(TAG, "onUpgrade: Backing up selected Scan List");
			Cursor selectedScanList = db.query(DBTables.FREQUENCY_TABLE_NAME, null, DBTableColumns.FrequencyTableColumns.STATUS + "=1", null, null, null, null);
			List<FrequencyModel> oldRecords = DbUtil.getListAndCloseCursor(selectedScanList, this);
			InstallerLog.i(TAG, "onUpgrade: oldRecords: " + oldRecords.size());
			
			InstallerLog.i(TAG, "onUpgrade: Deleting & Recreating Scan List");
			super.onUpgrade(db, oldVersion, newVersion);
			// Repopulates the list for both device families so the restore below has rows to match
			// against.
			Utility.insertFrequenciesPMP(db);
			Utility.insertFrequenciesEPMP(db);
			
			InstallerLog.i(TAG, "onUpgrade: Restoring selected Scan List");
			int records = 0;
			// Each saved row is matched on band, frequency and device type and rewritten with its
			// saved values, status 1 included. Rows whose triple no longer exists update nothing
			// and are not counted, so a log of 12/15 means three selections were dropped. All
			// updates share one transaction, so an exception partway through rolls every restore
			// back.
			db.beginTransaction();
			try {
				for (FrequencyModel record : oldRecords) {
					String selection = DBTableColumns.FrequencyTableColumns.BANDS + "=? AND " + DBTableColumns.FrequencyTableColumns.FREQUENCIES + "=? AND " + DBTableColumns.FrequencyTableColumns.DEVICE_TYPE + "=?";
					String[] selectionArgs = new String[] {record.getBand(), record.getFrequency(), record.getDeviceType()};
					int result = db.update(DBTables.FREQUENCY_TABLE_NAME, toContentValues(record), selection, selectionArgs);
					if(result > 0) {
						records++;
						InstallerLog.i(TAG, record.getDeviceType()+":"+record.getBand()+":"+record.getFrequency());
					}
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			InstallerLog.i(TAG, "onUpgrade: Restore completed! "+records+"/"+oldRecords.size());
		}
		
	}
	
	/**
	 * Every requested band starts at 0, so bands with no selected rows still appear. The grouped
	 * query then overwrites the count for each band that has selected rows of this device type;
	 * for example, bands {A, B} with three selected A rows give {A=3, B=0}. Bands found in the
	 * table but not in the array are added as well, and a null cursor leaves all zeros.
	 */
	public HashMap<String, Integer> getSelectedFrequenciesPerBand(String[] bands, SMType deviceType) {
		HashMap<String, Integer> selectedCountPerBand = new HashMap<>();
		for(String band: bands) {
			selectedCountPerBand.put(band, 0);
		}
		// Locale.US keeps the status digit ASCII in %d. The device type is inserted through its
		// toString.
		String sqlQuery = String.format(Locale.US, "SELECT %2$s, COUNT(%2$s) FROM %1$s WHERE %3$s=%4$d AND %5$s='%6$s' GROUP BY %2$s;",
				DBTables.FREQUENCY_TABLE_NAME, DBTableColumns.FrequencyTableColumns.BANDS, 
				DBTableColumns.FrequencyTableColumns.STATUS, 1, 
				DBTableColumns.FrequencyTableColumns.DEVICE_TYPE, deviceType);
		Cursor cursor = DbUtil.executeQuery(CambiumApplication.getAppContext(), sqlQuery);
		if (cursor != null && cursor.moveToFirst()) {
			do {
				String band = cursor.getString(0);
				int selectedCount = cursor.getInt(1);
				selectedCountPerBand.put(band, selectedCount);
			} while (cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
		}
		return selectedCountPerBand;
	}
	public List<FrequencyModel> getAll() {
		return DbUtil.getListAndCloseCursor(this.query(null, null), this);
	}

	/**
	 * Walks the selected PMP rows one by one instead of grouping, because one band must test each
	 * frequency. Only country id 2 has a case, so any other id leaves every band at 0. Under id 2,
	 * other bands count every selected row, while the five_dot_seven_ghz band counts only
	 * frequencies within INDIA_RANGE_MIN..INDIA_RANGE_MAX.
	 */
	public HashMap<String, Integer> getSelectedFrequenciesPerBandPerCountry(String[] bands, String countryId){
		int selectedFrequenciesPerBand = 0;
		HashMap<String, Integer> selectedCountPerBand = new HashMap<>();
		for (String band: bands) {
			Cursor cursor = getSelectedFreqCursor(band);
			if(cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						do {
							switch (countryId) {
							case "2": //India
								if(band.equals(mContext.getString(R.string.five_dot_seven_ghz))) {
									FrequencyModel frequencyModel = toModelItem(cursor);
									// Double.valueOf throws on a non-numeric frequency; the
									// finally block still closes the cursor before the exception
									// leaves the method.
									double freq = Double.valueOf(frequencyModel.getFrequency());
									if(freq >= INDIA_RANGE_MIN && freq <= INDIA_RANGE_MAX) selectedFrequenciesPerBand++;
								} else selectedFrequenciesPerBand++;
								break;
							}
						} while (cursor.moveToNext());
					}
				} finally {
					DbUtil.closeCursor(cursor);
				}
			}
			selectedCountPerBand.put(band, selectedFrequenciesPerBand);
			// Reset so that each band's count starts from zero.
			selectedFrequenciesPerBand = 0;
		}
		return selectedCountPerBand;
	}

	public Cursor getSelectedFreqCursor(String filter) {
		// Column names are written literally and must match FrequencyTableColumns. The device type
		// is always PMP here. The status argument is the string 1, which SQLite converts to match
		// the INTEGER column.
		return this.query("bands = ? and status = ? AND deviceType= ?", new String[]{filter, "1", SMType.PMP.toString()});
	}

	public List<FrequencyModel> getSelectedFrequencies(List<String> bands, SMType deviceType) {
		// Joining with ',' and wrapping the result in quotes turns [X, Y] into bands IN ('X','Y').
		// The values are placed in the SQL text rather than bound as arguments.
		String selection = String.format(Locale.getDefault(), "bands IN ('%1$s') AND status=1 AND deviceType='%2$s'", TextUtils.join("','", bands), deviceType.toString());
		return DbUtil.getListAndCloseCursor(this.query(selection, null), this);
	}

	/**
	 * Clears the selection for all device types at once. Returns the number of rows changed, or -1
	 * on any exception, so a caller can tell a failure from zero rows.
	 */
	public int updateAllRowsDeselected() {
		try {
			ContentValues deselectAll = new ContentValues();

			deselectAll.put(DBTableColumns.FrequencyTableColumns.STATUS, 0);
			int rowsDeselected = this.update(deselectAll, DBTableColumns.FrequencyTableColumns.STATUS + " = ? ", new String[]{"1"});
			InstallerLog.d(TAG, "Rows deselected for Frequency table :: " + rowsDeselected);
			return rowsDeselected;
		} catch (Exception e) {
			InstallerLog.e(TAG, "Error while deselecting all Frequency table rows", e);
			return -1;
		}
	}

	/**
	 * Only sets status to 1, so rows outside the list keep their status. To replace a selection
	 * rather than add to it, deselect first with updateAllRowsDeselected.
	 */
	public int selectAllFrequencies(List<String> frequencies, SMType deviceType) {
		String selection = String.format(Locale.getDefault(), "frequencies IN ('%s') AND deviceType='%s'", TextUtils.join("','", frequencies), deviceType.toString());
		ContentValues selectAllFreqValues = new ContentValues();
		selectAllFreqValues.put(DBTableColumns.FrequencyTableColumns.STATUS, 1);
		return this.update(selectAllFreqValues, selection, null);
	}

	/**
	 * Same as the overload above but without the device type condition, so a frequency string
	 * present for several device types is selected for each of them.
	 */
	public int selectAllFrequencies(List<String> frequencies) {
		String selection = String.format("frequencies IN ('%s')", TextUtils.join("','", frequencies));
		ContentValues selectAllFreqValues = new ContentValues();
		selectAllFreqValues.put(DBTableColumns.FrequencyTableColumns.STATUS, 1);
		return this.update(selectAllFreqValues, selection, null);
	}

	/**
	 * Returns the matching rows whatever their status.
	 */
	public List<FrequencyModel> getFrequencyModels(List<String> frequencies, SMType deviceType) {
		String selection = String.format("frequencies IN ('%s') AND deviceType='%s'", TextUtils.join("','", frequencies), deviceType.toString());
		return DbUtil.getListAndCloseCursor(this.query(selection, null), this);
	}
	
	/**
	 * Returns the band of the first row matching the frequency and device type, or null when none
	 * matches or the query throws. try-with-resources closes the cursor on every path.
	 */
	public String getBandForFrequency(String frequency, SMType deviceType) {
		try (Cursor cursor = this.query(DBTableColumns.FrequencyTableColumns.FREQUENCIES + "=? AND " + DBTableColumns.FrequencyTableColumns.DEVICE_TYPE + "=?", new String[] {frequency, deviceType.toString()})){
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getString(cursor.getColumnIndex(DBTableColumns.FrequencyTableColumns.BANDS));
			}
		} catch (Exception e) {e.printStackTrace();}
		return null;
	}

}
