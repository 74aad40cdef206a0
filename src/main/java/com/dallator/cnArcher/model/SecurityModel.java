/*
 * Adds an owner reference, made of a type string and an id, to the shared base model. It carries
 * both after the base fields when parceled, and orders instances by that reference.
 */
package com.dallator.cnArcher.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.dallator.cnArcher.base.db.model.BaseModel;
import com.dallator.cnArcher.base.gson.Skip;

public class SecurityModel extends BaseModel implements Comparable<SecurityModel> {

    public static final Creator<SecurityModel> CREATOR = new Creator<SecurityModel>() {
        @Override
        public SecurityModel createFromParcel(Parcel in) {
            return new SecurityModel(in);
        }

        @Override
        public SecurityModel[] newArray(int size) {
            return new SecurityModel[size];
        }
    };
    @Skip
    private String forType;
    @Skip
    private int forId;

    public SecurityModel() {
        super();
    }

    /**
     * The base class reads its own fields first, so these two must follow in the same order
     * writeToParcel uses.
     */
    protected SecurityModel(Parcel in) {
        super(in);
        forType = in.readString();
        forId = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(forType);
        dest.writeInt(forId);
    }

    public String getForType() {
        return forType;
    }

    public void setForType(String forType) {
        this.forType = forType;
    }

    public int getForId() {
        return forId;
    }

    public void setForId(int forId) {
        this.forId = forId;
    }

    @Override
    public int compareTo(SecurityModel o) {
        // A null type sorts before any non-null type, and two null types are equal. Non-null types
        // compare as strings. Only on a tie does forId decide, ascending, so ("a",5) comes before
        // ("a",7), which comes before ("b",1).
        int c = forType == null ? (o.forType == null ? 0 : -1)
                : (o.forType == null ? 1 : forType.compareTo(o.forType));
        if (c != 0) {
            return c;
        }
        return forId < o.forId ? -1 : (forId == o.forId ? 0 : 1);
    }
}
