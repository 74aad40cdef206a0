package com.dallator.cnArcher.base.db.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.dallator.cnArcher.base.gson.Skip;

/**
 * Base of the models kept in the local store: holds the row id and parcels it first, so a
 * subclass reads its own fields after {@code super(in)}.
 */
public abstract class BaseModel implements Parcelable {

    @Skip
    protected int dbID;

    protected BaseModel() {
    }

    protected BaseModel(Parcel in) {
        dbID = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(dbID);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getDbID() {
        return dbID;
    }

    public void setDbID(int dbID) {
        this.dbID = dbID;
    }
}
