/*
 * Stores Tower records (name plus optional latitude and longitude) in the Towers table and reads
 * them all back. registerColumns defines the columns that toContentValues writes and toModelItem
 * reads, so the three must stay in step.
 */
package com.dallator.cnArcher.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.dallator.cnArcher.base.db.sqlHelper.SQLColumn;
import com.dallator.cnArcher.base.db.sqlHelper.SqlType;
import com.dallator.cnArcher.base.db.table.DbTable;
import com.dallator.cnArcher.base.db.util.DbUtil;
import com.dallator.cnArcher.model.Tower;

import java.util.List;

public class TowerTable extends DbTable<Tower> {

    public TowerTable() {
        super("Towers");
    }

    @Override
    protected void registerColumns() {
        addColumn(SQLColumn.newColumnBuilder("_id", SqlType.INTEGER).setPrimaryKey(true).setAutoIncrement(true).build());
        addColumn(SQLColumn.newColumnBuilder("Name", SqlType.TEXT).setNotNull(true).build());
        addColumn(SQLColumn.newColumnBuilder("Latitude", SqlType.REAL).build());
        addColumn(SQLColumn.newColumnBuilder("Longitude", SqlType.REAL).build());
    }

    @Override
    public ContentValues toContentValues(Tower item) {
        ContentValues values = new ContentValues();
        // Leaving _id out for unsaved towers (id 0 or less) lets SQLite pick the autoincrement
        // value.
        if (item.getDbID() > 0)
            values.put("_id", item.getDbID());

        values.put("Name", item.getName());
        values.put("Latitude", item.getLatitude());
        values.put("Longitude", item.getLongitude());
        return values;
    }

    @Override
    public Tower toModelItem(Cursor cursor) {
        Tower item = new Tower();
        item.setDbID(cursor.getInt(cursor.getColumnIndex("_id")));
        item.setName(cursor.getString(cursor.getColumnIndex("Name")));
        item.setLatitude(cursor.getDouble(cursor.getColumnIndex("Latitude")));
        item.setLongitude(cursor.getDouble(cursor.getColumnIndex("Longitude")));
        return item;
    }

    public List<Tower> getAll() {
        // A null selection and null arguments match every row in the table.
        Cursor cursor = query(null, null);
        return DbUtil.getListAndCloseCursor(cursor, this);
    }
}
