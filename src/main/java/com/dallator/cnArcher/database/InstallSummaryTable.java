/*
 * Maps InstallSummary objects to and from rows of the InstallationSummary SQLite table, and
 * declares that table's columns and the steps that bring older copies of it up to date.
 * registerColumns defines the schema. toContentValues and toModelItem are the two directions of
 * the row mapping. The lookup, update and delete helpers build where clauses for the inherited
 * query, update and delete calls, and pass this class to DbUtil as the converter that turns cursor
 * rows into models. A column name is repeated as a literal in registerColumns, both mappers, the
 * queries and onUpgrade, so renaming or adding a column means changing every one of those places
 * together.
 */
package com.dallator.cnArcher.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.dallator.cnArcher.base.db.contract.IModelConverter;
import com.dallator.cnArcher.base.db.sqlHelper.SQLColumn;
import com.dallator.cnArcher.base.db.sqlHelper.SqlType;
import com.dallator.cnArcher.base.db.table.DbTable;
import com.dallator.cnArcher.base.db.util.DbUtil;
import com.dallator.cnArcher.features.installsummary.InstallSummary;
import com.dallator.cnArcher.model.ConfigStatus;
import com.dallator.cnArcher.model.NATStatus;
import com.dallator.cnArcher.model.SMType;
import com.dallator.cnArcher.utils.InstallerLog;

import java.util.List;

public class InstallSummaryTable extends DbTable<InstallSummary> {
    public static final String TAG = InstallSummaryTable.class.getSimpleName();

    /**
     * Appended after a column name it gives a clause such as "_id = ? ", whose placeholder is
     * bound from the selection-argument array rather than spliced into the SQL text.
     */
    private static final String ARG = " = ? ";

    public InstallSummaryTable() {
        super("InstallationSummary");
    }

    @Override
    protected void registerColumns() {
        // Auto-incremented key; toContentValues leaves it out for models whose id is not positive,
        // so SQLite assigns one on insert.
        addColumn(SQLColumn.newColumnBuilder("_id", SqlType.INTEGER)
                .setPrimaryKey(true)
                .setAutoIncrement(true)
                .build());
        // Nullable link to a work order, constrained by the foreign key declared at the end of
        // this method.
        addColumn(SQLColumn.newColumnBuilder("WorkOrderId", SqlType.INTEGER)
                .build());
        addColumn(SQLColumn.newColumnBuilder("MSN", SqlType.TEXT)
                .setNotNull(true)
                .build());
        addColumn(SQLColumn.newColumnBuilder("MAC", SqlType.TEXT)
                .setNotNull(true)
                .build());
        addColumn(SQLColumn.newColumnBuilder("SoftwareVersion", SqlType.TEXT)
                .setNotNull(true)
                .build());
        addColumn(SQLColumn.newColumnBuilder("AntennaName", SqlType.TEXT)
                .build());
        addColumn(SQLColumn.newColumnBuilder("AntennaGain", SqlType.INTEGER)
                .build());
        addColumn(SQLColumn.newColumnBuilder("RegisteredAPMac", SqlType.TEXT)
                .setNotNull(true)
                .build());
        addColumn(SQLColumn.newColumnBuilder("RegisteredAPBandwidth", SqlType.TEXT)
                .setNotNull(true)
                .build());
        addColumn(SQLColumn.newColumnBuilder("RegisteredAPFrequency", SqlType.TEXT)
                .setNotNull(true)
                .build());
        addColumn(SQLColumn.newColumnBuilder("CurrentDbm", SqlType.REAL)
                .setNotNull(true)
                .build());
        addColumn(SQLColumn.newColumnBuilder("BestDbm", SqlType.REAL)
                .build());
        addColumn(SQLColumn.newColumnBuilder("SSR", SqlType.REAL)
                .setNotNull(true)
                .build());
        addColumn(SQLColumn.newColumnBuilder("OnBoardingStatus", SqlType.TEXT)
                .build());
        addColumn(SQLColumn.newColumnBuilder("OnBoardingDetails", SqlType.TEXT)
                .build());
        addColumn(SQLColumn.newColumnBuilder("InstallerComment", SqlType.TEXT)
                .build());
        addColumn(SQLColumn.newColumnBuilder("SoftwareUpgrade", SqlType.TEXT)
                .build());
        addColumn(SQLColumn.newColumnBuilder("ConfigurationUpgrade", SqlType.TEXT)
                .build());
        addColumn(SQLColumn.newColumnBuilder("CustomerId", SqlType.TEXT)
                .build());
        addColumn(SQLColumn.newColumnBuilder("CustomerName", SqlType.TEXT)
                .build());
        addColumn(SQLColumn.newColumnBuilder("Phone", SqlType.TEXT)
                .build());
        addColumn(SQLColumn.newColumnBuilder("Address", SqlType.TEXT)
                .build());
        addColumn(SQLColumn.newColumnBuilder("Product", SqlType.TEXT)
                .build());
        addColumn(SQLColumn.newColumnBuilder("Mode", SqlType.TEXT)
                .build());
        addColumn(SQLColumn.newColumnBuilder("SmName", SqlType.TEXT)
                .setNotNull(true)
                .build());
        addColumn(SQLColumn.newColumnBuilder("SmHeight", SqlType.INTEGER)
                .setDefaultValue(0)
                .build());
        // Holds the ordinal of a NATStatus constant, so the default 0 means the first declared
        // constant.
        addColumn(SQLColumn.newColumnBuilder("NatEnabled", SqlType.INTEGER)
                .setNotNull(true)
                .setDefaultValue(0)
                .build());
        addColumn(SQLColumn.newColumnBuilder("IPSetting", SqlType.TEXT)
                .setNotNull(true)
                .setDefaultValue("DHCP")
                .build());
        addColumn(SQLColumn.newColumnBuilder("ManagementVLAN", SqlType.INTEGER)
                .setNotNull(true)
                .setDefaultValue(1)
                .build());
        addColumn(SQLColumn.newColumnBuilder("DataVLAN", SqlType.INTEGER)
                .setNotNull(true)
                .setDefaultValue(1)
                .build());
        addColumn(SQLColumn.newColumnBuilder("Security", SqlType.TEXT)
                .setNotNull(true)
                .setDefaultValue("0")
                .build());
        // Neither mapper writes or reads this column, so every inserted row gets the "DES"
        // default.
        addColumn(SQLColumn.newColumnBuilder("Encryption", SqlType.TEXT)
                .setNotNull(true)
                .setDefaultValue("DES")
                .build());
        addColumn(SQLColumn.newColumnBuilder("Latitude", SqlType.REAL)
                .build());
        addColumn(SQLColumn.newColumnBuilder("Longitude", SqlType.REAL)
                .build());
        // Written from a Java boolean and read back as true only when the stored integer is 1.
        addColumn(SQLColumn.newColumnBuilder("Completed", SqlType.BOOLEAN)
                .setDefaultValue(0)
                .build());
        // Declared REAL, but toModelItem reads both timestamp columns with getLong.
        addColumn(SQLColumn.newColumnBuilder("StartTS", SqlType.REAL)
                .build());
        addColumn(SQLColumn.newColumnBuilder("CompletedTS", SqlType.REAL)
                .build());
        addColumn(SQLColumn.newColumnBuilder("ServerURL", SqlType.TEXT)
                .build());
        addColumn(SQLColumn.newColumnBuilder("UserID", SqlType.TEXT)
                .build());
        addColumn(SQLColumn.newColumnBuilder("CambiumID", SqlType.TEXT)
                .build());
        // The stored text must be accepted by SMType.valueOf in toModelItem, so the default comes
        // from the enum itself rather than a free string.
        addColumn(SQLColumn.newColumnBuilder("SMType", SqlType.TEXT)
                .setDefaultValue(SMType.PMP.toString())
                .build());
        addColumn(SQLColumn.newColumnBuilder("ConfigStatus", SqlType.TEXT)
                .setDefaultValue(ConfigStatus.NO_CONFIG.toString())
                .build());
        addColumn(SQLColumn.newColumnBuilder("ConfigName", SqlType.TEXT)
                .build());
        addColumn(SQLColumn.newColumnBuilder("InstallerNotes", SqlType.TEXT)
                .build());
        addColumn(SQLColumn.newColumnBuilder("CbrsEnabled", SqlType.INTEGER)
                .setNotNull(true)
                .setDefaultValue(0)
                .build());
        addColumn(SQLColumn.newColumnBuilder("InstallSummarySyncStatus", SqlType.INTEGER)
                .setDefaultValue(0)
                .build());
        addColumn(SQLColumn.newColumnBuilder("imei", SqlType.TEXT)
                .build());
        addColumn(SQLColumn.newColumnBuilder("imsi", SqlType.TEXT)
                .build());
        addColumn(SQLColumn.newColumnBuilder("pci", SqlType.TEXT)
                .build());
        addColumn(SQLColumn.newColumnBuilder("hostname", SqlType.TEXT)
                .build());

        // Ties WorkOrderId to the _id column of the WorkOrders table.
        addForeignKey("WorkOrderId",
                "WorkOrders",
                "_id");
    }

    @Override
    public ContentValues toContentValues(InstallSummary model) {
        ContentValues values = new ContentValues();
        // A non-positive id marks a model that has not been stored yet. For example, a new summary
        // with dbID 0 produces no "_id" key, and the insert gets a fresh key.
        if (model.getDbID() > 0) {
            values.put("_id", model.getDbID());
        }
        // A work order id of 0 is left out, so an inserted row keeps WorkOrderId NULL rather than
        // pointing at a WorkOrders row that does not exist.
        if (model.getWorkOrderID() > 0) {
            values.put("WorkOrderId", model.getWorkOrderID());
        }
        values.put("MSN", model.getMsn());
        values.put("MAC", model.getMac());
        values.put("SoftwareVersion", model.getSoftwareVersion());
        values.put("AntennaName", model.getAntennaName());
        values.put("AntennaGain", model.getAntennaGain());
        values.put("RegisteredAPMac", model.getRegisteredAPMac());
        values.put("RegisteredAPBandwidth", model.getRegisteredAPBandwidth());
        values.put("RegisteredAPFrequency", model.getRegisteredAPFrequency());
        values.put("CurrentDbm", model.getCurrentDbm());
        values.put("BestDbm", model.getBestDbm());
        values.put("SSR", model.getSsr());
        values.put("OnBoardingStatus", model.getOnBoardingStatus());
        values.put("OnBoardingDetails", model.getOnBoardingDetails());
        // Null or empty text is skipped for these three columns. On insert they stay NULL; an
        // UPDATE built from these values leaves their stored text untouched, because a key missing
        // from ContentValues is not part of the SET list.
        if (!TextUtils.isEmpty(model.getInstallerComment())) {
            values.put("InstallerComment", model.getInstallerComment());
        }
        if (!TextUtils.isEmpty(model.getSoftwareUpgrade())) {
            values.put("SoftwareUpgrade", model.getSoftwareUpgrade());
        }
        if (!TextUtils.isEmpty(model.getConfigurationUpgrade())) {
            values.put("ConfigurationUpgrade", model.getConfigurationUpgrade());
        }
        values.put("CustomerId", model.getCustomerId());
        values.put("CustomerName", model.getCustomerName());
        values.put("Phone", model.getPhone());
        values.put("Address", model.getAddress());
        values.put("Product", model.getProduct());
        values.put("Mode", model.getMode());
        values.put("SmName", model.getSmName());
        values.put("SmHeight", model.getSmHeight());

        // Stores the enum position, so reordering or inserting NATStatus constants changes the
        // meaning of rows already saved. A null NATStatus makes the ordinal call throw.
        values.put("NatEnabled",
                model.getNatEnabled().ordinal());
        values.put("IPSetting", model.getIpSetting());
        values.put("ManagementVLAN", model.getManagementVLAN());
        values.put("DataVLAN", model.getDataVLAN());
        values.put("Security", model.getSecurity());
        values.put("Latitude", model.getLatitude());
        values.put("Longitude", model.getLongitude());
        // SQLite has no boolean type, so this is stored as 1 or 0, which matches the == 1 test in
        // toModelItem.
        values.put("Completed", model.isCompleted());
        values.put("StartTS", model.getStartTimeStamp());
        values.put("CompletedTS", model.getCompletedTimeStamp());

        values.put("ServerURL", model.getServerURL());
        values.put("UserID", model.getUserID());
        values.put("CambiumID", model.getCambiumID());
        // Both enums are stored as their toString text and restored with valueOf, so reading only
        // works while toString returns the constant name. A null type or status throws here.
        values.put("SMType", model.getSmType().toString());
        values.put("ConfigStatus", model.getConfigStatus().toString());
        values.put("ConfigName", model.getConfigName());
        values.put("InstallerNotes", model.getInstallerNotes());
        values.put("CbrsEnabled", model.getCbrsEnabled());
        values.put("InstallSummarySyncStatus", model.getInstallSummarySyncStatus());

        values.put("imei",model.getImei());
        values.put("imsi",model.getImsi());
        values.put("pci",model.getPci());
        values.put("hostname",model.getHostName());


        return values;
    }

    @Override
    public InstallSummary toModelItem(Cursor cursor) {
        InstallSummary summary = new InstallSummary();
        // getColumnIndex returns -1 for a column the cursor lacks, so every column read below must
        // be present in the queried projection.
        summary.setDbID(cursor.getInt(cursor.getColumnIndex("_id")));
        summary.setWorkOrderID(cursor.getInt(cursor.getColumnIndex("WorkOrderId")));
        summary.setMsn(cursor.getString(cursor.getColumnIndex("MSN")));
        summary.setMac(cursor.getString(cursor.getColumnIndex("MAC")));
        summary.setSoftwareVersion(cursor.getString(cursor.getColumnIndex("SoftwareVersion")));
        summary.setAntennaName(cursor.getString(cursor.getColumnIndex("AntennaName")));
        summary.setAntennaGain(cursor.getInt(cursor.getColumnIndex("AntennaGain")));
        summary.setRegisteredAPMac(cursor.getString(cursor.getColumnIndex("RegisteredAPMac")));
        summary.setRegisteredAPBandwidth(cursor.getString(cursor.getColumnIndex("RegisteredAPBandwidth")));
        summary.setRegisteredAPFrequency(cursor.getString(cursor.getColumnIndex("RegisteredAPFrequency")));
        summary.setCurrentDbm(cursor.getFloat(cursor.getColumnIndex("CurrentDbm")));
        summary.setBestDbm(cursor.getFloat(cursor.getColumnIndex("BestDbm")));
        summary.setSsr(cursor.getFloat(cursor.getColumnIndex("SSR")));
        summary.setOnBoardingStatus(cursor.getString(cursor.getColumnIndex("OnBoardingStatus")));
        summary.setOnBoardingDetails(cursor.getString(cursor.getColumnIndex("OnBoardingDetails")));
        summary.setInstallerComment(cursor.getString(cursor.getColumnIndex("InstallerComment")));
        summary.setSoftwareUpgrade(cursor.getString(cursor.getColumnIndex("SoftwareUpgrade")));
        summary.setConfigurationUpgrade(cursor.getString(cursor.getColumnIndex("ConfigurationUpgrade")));
        summary.setCustomerId(cursor.getString(cursor.getColumnIndex("CustomerId")));
        summary.setCustomerName(cursor.getString(cursor.getColumnIndex("CustomerName")));
        summary.setPhone(cursor.getString(cursor.getColumnIndex("Phone")));
        summary.setAddress(cursor.getString(cursor.getColumnIndex("Address")));
        summary.setProduct(cursor.getString(cursor.getColumnIndex("Product")));
        summary.setMode(cursor.getString(cursor.getColumnIndex("Mode")));
        summary.setSmName(cursor.getString(cursor.getColumnIndex("SmName")));
        summary.setSmHeight(cursor.getInt(cursor.getColumnIndex("SmHeight")));

        // Reverses the ordinal mapping from toContentValues. A stored number outside the range of
        // NATStatus.values() throws ArrayIndexOutOfBoundsException.
        summary.setNatEnabled(NATStatus.values()[cursor.getInt(cursor.getColumnIndex("NatEnabled"))]);
        summary.setIpSetting(cursor.getString(cursor.getColumnIndex("IPSetting")));
        summary.setManagementVLAN(cursor.getInt(cursor.getColumnIndex("ManagementVLAN")));
        summary.setDataVLAN(cursor.getInt(cursor.getColumnIndex("DataVLAN")));
        summary.setSecurity(cursor.getString(cursor.getColumnIndex("Security")));
        summary.setLatitude(cursor.getDouble(cursor.getColumnIndex("Latitude")));
        summary.setLongitude(cursor.getDouble(cursor.getColumnIndex("Longitude")));
        // Any stored value other than 1, including 0 and NULL, is read back as not completed.
        summary.setCompleted(cursor.getInt(cursor.getColumnIndex("Completed")) == 1);
        summary.setStartTimeStamp(cursor.getLong(cursor.getColumnIndex("StartTS")));
        summary.setCompletedTimeStamp(cursor.getLong(cursor.getColumnIndex("CompletedTS")));

        summary.setServerURL(cursor.getString(cursor.getColumnIndex("ServerURL")));
        summary.setUserID(cursor.getString(cursor.getColumnIndex("UserID")));
        summary.setCambiumID(cursor.getString(cursor.getColumnIndex("CambiumID")));
        // valueOf throws IllegalArgumentException for text that names no constant, which is why
        // onUpgrade gives both enum columns a default when it adds them to existing rows.
        summary.setSmType(SMType.valueOf(cursor.getString(cursor.getColumnIndex("SMType"))));
        summary.setConfigStatus(ConfigStatus.valueOf(cursor.getString(cursor.getColumnIndex("ConfigStatus"))));
        summary.setConfigName(cursor.getString(cursor.getColumnIndex("ConfigName")));
        summary.setInstallerNotes(cursor.getString(cursor.getColumnIndex("InstallerNotes")));
        summary.setCbrsEnabled(cursor.getInt(cursor.getColumnIndex("CbrsEnabled")));
        summary.setInstallSummarySyncStatus(cursor.getInt(cursor.getColumnIndex("InstallSummarySyncStatus")));
        summary.setImsi( cursor.getString(cursor.getColumnIndex("imsi")));
        summary.setImei( cursor.getString(cursor.getColumnIndex("imei")));
        summary.setPci( cursor.getString(cursor.getColumnIndex("pci")));
        summary.setHostName( cursor.getString(cursor.getColumnIndex("hostname")));

        return summary;
    }

    /**
     * Matches on the primary key and has DbUtil convert the result with this class's toModelItem.
     */
    public InstallSummary get(int id) {
        return DbUtil.getAndCloseCursor(query("_id"
                + ARG, new String[]{String.valueOf(id)}), this);
    }

    /**
     * Looks up the summary attached to one work order, using the same converter path as get.
     */
    public InstallSummary getByWorkOrderId(int workOrderId) {
        return DbUtil.getAndCloseCursor(query("WorkOrderId"
                + ARG, new String[]{String.valueOf(workOrderId)}), this);
    }

    /**
     * Null selection and arguments select every row in the table.
     */
    public List<InstallSummary> getAll() {
        return DbUtil.getListAndCloseCursor(query(null, null), this);
    }

    /**
     * The row to change is chosen by the model's own work order id, so that id must already match
     * a stored row. The return value is the updated row count from the inherited update.
     */
    public int updateByWorkOrderId(InstallSummary model) {
        return update(model, "WorkOrderId" + ARG,
                new String[]{String.valueOf(model.getWorkOrderID())});
    }

    /**
     * Like updateByWorkOrderId, but matched on the model's database id. A model with dbID 0
     * matches no row, because the key starts at 1.
     */
    public int updateByDbId(InstallSummary model) {
        return update(model, "_id" + ARG,
                new String[]{String.valueOf(model.getDbID())});
    }

    /**
     * The condition is a literal "Completed=0" with no arguments. A row whose Completed is NULL is
     * kept, because NULL = 0 is not true in SQL.
     */
    public int deleteAllIncomplete() {
        return delete("Completed" + "=" + 0, null);
    }

    public int deleteById(int id) {
        return delete("_id" + "=?", new String[]{String.valueOf(id)});
    }

    /**
     * Selects completed rows whose OnBoardingStatus equals the exact text "Deferred OnBoarding",
     * and returns their work order ids instead of full models.
     */
    public List<Integer> getDeferredWorkOrdersIDs() {
        String where = "Completed" + "=1"
                + " AND " + "OnBoardingStatus" + "=?";
        String[] args = new String[]{"Deferred OnBoarding"};
        // The anonymous converter reads only WorkOrderId from each row, so the list holds one
        // integer per matching summary.
        return DbUtil.getListAndCloseCursor(query(where, args), new IModelConverter<Integer>() {
            @Override
            public Integer toModelItem(Cursor cursor) {
                return cursor.getInt(cursor.getColumnIndex("WorkOrderId"));
            }
        });
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        InstallerLog.i(TAG, "onUpgrade: " + oldVersion + " to " + newVersion);
        // Databases older than version 10 are handed to the inherited upgrade. From version 10 on,
        // columns are added in place so that existing rows are kept.
        if (oldVersion < 10) {
            super.onUpgrade(db, oldVersion, newVersion);
        } else {
            // The version checks are cumulative rather than exclusive. An upgrade from version 11
            // runs every block below in order, while one from version 20 runs only the last three
            // blocks. Each threshold must match the version that first had the column, because
            // adding a column that already exists makes execSQL fail.
            if (oldVersion <= 11) {
                db.execSQL("ALTER TABLE InstallationSummary ADD COLUMN "
                        + "BestDbm"
                        + " REAL;");
            }

            if (oldVersion <= 12) {
                String sql2 = "ALTER TABLE InstallationSummary ADD COLUMN "
                        + "ServerURL" + " TEXT;";
                String sql3 = "ALTER TABLE InstallationSummary ADD COLUMN "
                        + "UserID" + " TEXT;";
                String sql4 = "ALTER TABLE InstallationSummary ADD COLUMN "
                        + "CambiumID" + " TEXT;";
                db.execSQL(sql2);
                db.execSQL(sql3);
                db.execSQL(sql4);
                // The DEFAULT fills existing rows with PMP, so toModelItem's SMType.valueOf can
                // parse them after the upgrade.
                db.execSQL("ALTER TABLE InstallationSummary ADD COLUMN "
                        + "SMType"
                        + " TEXT"
                        + " DEFAULT 'PMP';");
            }
            if (oldVersion <= 14) {
                // Existing rows receive the NO_CONFIG name as their default, which keeps
                // ConfigStatus.valueOf working for rows saved before this column existed.
                String sql6 = "ALTER TABLE InstallationSummary ADD COLUMN "
                        + "ConfigStatus" + " TEXT DEFAULT '" + ConfigStatus.NO_CONFIG + "';";
                String sql7 = "ALTER TABLE InstallationSummary ADD COLUMN "
                        + "ConfigName" + " TEXT;";
                db.execSQL(sql6);
                db.execSQL(sql7);

            }
            if (oldVersion <= 16) {
                db.execSQL("ALTER TABLE InstallationSummary ADD COLUMN "
                        + "InstallerNotes"
                        + " TEXT;");
            }
            if (oldVersion <= 19) {
                db.execSQL("ALTER TABLE InstallationSummary ADD COLUMN "
                        + "CbrsEnabled"
                        + " TEXT;");
            }
            // "< 22" is the same threshold as "<= 21". The different spelling does not change
            // which databases run this block.
            if (oldVersion < 22) {
                db.execSQL("ALTER TABLE InstallationSummary ADD COLUMN "
                        + "InstallSummarySyncStatus"
                        + " INTEGER ;");
            }
            // All three columns were introduced together, so they share one threshold.
            if (oldVersion < 23) {
                db.execSQL("ALTER TABLE InstallationSummary ADD COLUMN "
                        + "imei"
                        + " TEXT ;");
                db.execSQL("ALTER TABLE InstallationSummary ADD COLUMN "
                        + "imsi"
                        + " TEXT ;");
                db.execSQL("ALTER TABLE InstallationSummary ADD COLUMN "
                        + "pci"
                        + " TEXT ;");
            }
            // This is the newest step. A later column needs its own block here, keyed to the
            // version that introduces it, as well as a matching entry in registerColumns and in
            // both mappers.
            if (oldVersion < 25) {
                db.execSQL("ALTER TABLE InstallationSummary ADD COLUMN "
                        + "hostname"
                        + " TEXT;");
            }

        }
    }
}
