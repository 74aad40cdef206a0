/*
 * Maps AAAConfig models to and from rows of the AAAConfig SQLite table, and defines that table's
 * columns and constraint for the DbTable base class. toContentValues and toModelItem convert in
 * each direction, and registerColumns supplies the schema. get, delete and updateById select rows
 * either by the (_ForType, _ForId) pair or by _id. The unique constraint on that pair allows at
 * most one config per pair, which is why get returns a single model. onUpgrade uses the old schema
 * version to decide whether the base upgrade runs.
 */
package com.dallator.cnArcher.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dallator.cnArcher.base.db.sqlHelper.SQLColumn;
import com.dallator.cnArcher.base.db.sqlHelper.SqlType;
import com.dallator.cnArcher.base.db.table.DbTable;
import com.dallator.cnArcher.base.db.util.DbUtil;
import com.dallator.cnArcher.model.AAAConfig;
import com.dallator.cnArcher.utils.Constants;
import com.dallator.cnArcher.utils.InstallerLog;

public class AAATable extends DbTable<AAAConfig> {

    public AAATable() {
        super(TABLE_NAME);
    }

    @Override
    public ContentValues toContentValues(AAAConfig AAAConfig) {

        ContentValues contentValues = new ContentValues();

        // _id is put only when the model already has a positive id. A new config with id 0 leaves
        // the column out, so SQLite's autoincrement assigns one; on the update path the values
        // carry the same id that updateById matches on.
        if (AAAConfig.getDbID() > 0) {
            contentValues.put(_ID, AAAConfig.getDbID());
        }

        contentValues.put(_FOR_TYPE, AAAConfig.getForType());
        contentValues.put(_FOR_ID, AAAConfig.getForId());
        contentValues.put(AAA_TYPE, AAAConfig.getAaaSecurityType());
        contentValues.put(USER_NAME, AAAConfig.getUsername());
        contentValues.put(PASSWORD, AAAConfig.getPassword());

        contentValues.put(PHASE1, AAAConfig.getPhase1());
        contentValues.put(PHASE2, AAAConfig.getPhase2());

        contentValues.put(IDENTITY, AAAConfig.getIdentity());
        // The Boolean goes into ContentValues, and SQLite stores it as 1 or 0. toModelItem reads
        // it back by comparing the integer with 1.
        contentValues.put(REALM_ENABLED, AAAConfig.isRealmEnabled());
        contentValues.put(REALM, AAAConfig.getRealm());

        return contentValues;
    }

    @Override
    public AAAConfig toModelItem(Cursor cursor) {

        AAAConfig aaaConfig = new AAAConfig();
        // Columns are read by name, so the cursor must come from a query that selects all of them.
        // getColumnIndex returns -1 for a missing column, and the read then fails.
        aaaConfig.setDbID(cursor.getInt(cursor.getColumnIndex(_ID)));
        aaaConfig.setForType(cursor.getString(cursor.getColumnIndex(_FOR_TYPE)));
        aaaConfig.setForId(cursor.getInt(cursor.getColumnIndex(_FOR_ID)));
        aaaConfig.setAaaSecurityType(cursor.getInt(cursor.getColumnIndex(AAA_TYPE)));
        aaaConfig.setUsername(cursor.getString(cursor.getColumnIndex(USER_NAME)));
        aaaConfig.setPassword(cursor.getString(cursor.getColumnIndex(PASSWORD)));

        aaaConfig.setPhase1(cursor.getInt(cursor.getColumnIndex(PHASE1)));
        aaaConfig.setPhase2(cursor.getInt(cursor.getColumnIndex(PHASE2)));

        aaaConfig.setIdentity(cursor.getString(cursor.getColumnIndex(IDENTITY)));
        aaaConfig.setRealmEnabled(cursor.getInt(cursor.getColumnIndex(REALM_ENABLED)) == 1);
        aaaConfig.setRealm(cursor.getString(cursor.getColumnIndex(REALM)));

        return aaaConfig;
    }

    @Override
    protected void registerColumns() {

        // _id is the autoincrement key. The (_ForType, _ForId) pair below is what get and delete
        // look rows up by, and both parts are NOT NULL.
        addColumn(SQLColumn.newColumnBuilder(_ID, SqlType.INTEGER)
                .setPrimaryKey(true)
                .setAutoIncrement(true)
                .build());
        addColumn(SQLColumn.newColumnBuilder(_FOR_TYPE, SqlType.TEXT)
                .setNotNull(true)
                .build());
        addColumn(SQLColumn.newColumnBuilder(_FOR_ID, SqlType.INTEGER)
                .setNotNull(true)
                .build());
        addColumn(SQLColumn.newColumnBuilder(AAA_TYPE, SqlType.INTEGER)
                .setNotNull(true)
                .build());
        addColumn(SQLColumn.newColumnBuilder(USER_NAME, SqlType.TEXT)
                .build());
        addColumn(SQLColumn.newColumnBuilder(PASSWORD, SqlType.TEXT)
                .build());

        // The phase columns are NOT NULL with defaults of 0 and 2, so a row inserted without them
        // still meets the constraint. toContentValues always supplies both.
        addColumn(SQLColumn.newColumnBuilder(PHASE1, SqlType.INTEGER)
                .setNotNull(true)
                .setDefaultValue(0)
                .build());

        addColumn(SQLColumn.newColumnBuilder(PHASE2, SqlType.INTEGER)
                .setNotNull(true)
                .setDefaultValue(2)
                .build());

        // When omitted on insert, identity and realm fall back to the Constants.DefaultAAAValues
        // entries, and realmEnabled defaults to 1, which reads back as true.
        addColumn(SQLColumn.newColumnBuilder(IDENTITY, SqlType.TEXT)
                .setDefaultValue(Constants.DefaultAAAValues.DEFAULT_IDENTITY)
                .build());

        addColumn(SQLColumn.newColumnBuilder(REALM_ENABLED, SqlType.BOOLEAN)
                .setDefaultValue(1)
                .build());

        addColumn(SQLColumn.newColumnBuilder(REALM, SqlType.TEXT)
                .setDefaultValue(Constants.DefaultAAAValues.DEFAULT_REALM)
                .build());

        // ON CONFLICT REPLACE means a second insert for the same _ForType/_ForId pair deletes the
        // earlier row and keeps the new one. Each pair therefore has at most one config.
        addConstraint(String.format(" UNIQUE(%1$s,%2$s) ON CONFLICT REPLACE", _FOR_TYPE, _FOR_ID));
    }

    /**
     * The int id is bound as a string argument, and SQLite compares it against the INTEGER column
     * by type affinity. The cursor is passed to DbUtil.getAndCloseCursor with this table as the
     * row converter, and that call closes the cursor.
     */
    public AAAConfig get(String forType, int id) {
        Cursor cursor = query(_FOR_TYPE + " = ? AND " + _FOR_ID + " = ?", new String[]{forType, String.valueOf(id)});
        return DbUtil.getAndCloseCursor(cursor, this);
    }

    /**
     * Returns the number of rows removed, which is 0 when the pair has no config.
     */
    public int delete(String forType, int id) {
        return delete(_FOR_TYPE + " = ? AND " + _FOR_ID + " = ?", new String[]{forType, String.valueOf(id)});
    }

    /**
     * Matches on _id alone, so the model must carry the id it was read with. A model with id 0
     * matches no row, because autoincrement ids start at 1, and the method then returns 0.
     */
    public int updateById(AAAConfig aaaConfig) {
        String whereClause = "_id=?";
        String[] whereArgs = new String[]{String.valueOf(aaaConfig.getDbID())};
        return update(aaaConfig, whereClause, whereArgs);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        InstallerLog.i(TAG, "onUpgrade: " + oldVersion + "  to " + newVersion);

        // Old versions below 10 go to the base class upgrade; from 10 on, this method only logs.
        // For example, 9→12 runs super.onUpgrade, while 10→12 does not.
        if (oldVersion < 10) {

            super.onUpgrade(db, oldVersion, newVersion);
        } else {
            InstallerLog.i(TAG, "onUpgrade: not dropping existing table");
        }

    }

    public static final String TABLE_NAME = "AAAConfig";

    private static final String _ID = "_id";
    private static final String _FOR_TYPE = "_ForType";
    private static final String _FOR_ID = "_ForId";
    private static final String AAA_TYPE = "AAAType";
    private static final String USER_NAME = "username";
    private static final String PASSWORD = "password";

    private static final String PHASE1 = "phase1";
    private static final String PHASE2 = "phase2";

    private static final String IDENTITY = "identity";
    private static final String REALM_ENABLED = "realmEnabled";
    private static final String REALM = "realm";
}
