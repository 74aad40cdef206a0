/*
 * Describes an antenna model by an image int, model number, name, description and internal and
 * external gain, and can be passed between Android components as a Parcelable. writeToParcel and
 * the Parcel constructor must use the same field order: image, modelNumber, name, desc,
 * internalGain, externalGain. The fields have no setters.
 */
package com.dallator.cnArcher.features.antenna;

import android.os.Parcel;
import android.os.Parcelable;

public class Antenna implements Parcelable {
    private int image;
    private String modelNumber;
    private String desc;
    private String name;
    private int internalGain;
    private int externalGain;


    /**
     * In the parameter list, name comes before desc, which differs from the field declaration
     * order.
     */
    public Antenna(int image, String modelNumber, String name, String desc, int internalGain, int externalGain) {
        this.image = image;
        this.modelNumber = modelNumber;
        this.name = name;
        this.desc = desc;
        this.internalGain = internalGain;
        this.externalGain = externalGain;
    }

    /**
     * The read order must match writeToParcel exactly, or the values land in the wrong fields.
     */
    protected Antenna(Parcel in) {
        image = in.readInt();
        modelNumber = in.readString();
        name = in.readString();
        desc = in.readString();
        internalGain = in.readInt();
        externalGain = in.readInt();
    }

    public static final Creator<Antenna> CREATOR = new Creator<Antenna>() {
        @Override
        public Antenna createFromParcel(Parcel in) {
            return new Antenna(in);
        }

        @Override
        public Antenna[] newArray(int size) {
            return new Antenna[size];
        }
    };

    public int getImage() {
        return image;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }

    public int getInternalGain() {
        return internalGain;
    }

    public int getExternalGain() {
        return externalGain;
    }

    @Override
    public String toString() {
        // For example, name "A", modelNumber "M1", desc "d" and gains 5 and 10 give "A:M1:d:5:10";
        // image is left out.
        return name + ":" + modelNumber + ":" + desc + ":" + internalGain + ":" + externalGain;
    }

    @Override
    public int describeContents() {
        // Zero means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(image);
        dest.writeString(modelNumber);
        dest.writeString(name);
        dest.writeString(desc);
        dest.writeInt(internalGain);
        dest.writeInt(externalGain);
    }
}
