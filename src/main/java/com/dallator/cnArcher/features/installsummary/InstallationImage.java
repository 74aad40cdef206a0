/*
 * Describes one stored install photo through its work order, an image code and a file name.
 * Implementing Parcelable lets it pass between Android components.
 */
package com.dallator.cnArcher.features.installsummary;

import android.os.Parcel;
import android.os.Parcelable;

import com.dallator.cnArcher.base.db.model.BaseModel;

public class InstallationImage extends BaseModel implements Parcelable {

    int workOrderID;
    int imageCode;
    String imageName;

    /**
     * The Android framework uses this to rebuild instances from a parcel and to allocate typed
     * arrays of them.
     */
    public static final Creator<InstallationImage> CREATOR = new Creator<InstallationImage>() {
        @Override
        public InstallationImage createFromParcel(Parcel in) {
            return new InstallationImage(in);
        }

        @Override
        public InstallationImage[] newArray(int size) {
            return new InstallationImage[size];
        }
    };

    public InstallationImage() {
    }

    /**
     * Fields are read in the same order writeToParcel writes them, after the BaseModel part.
     * Changing one order without the other would misread every later field.
     */
    protected InstallationImage(Parcel in) {
        super(in);
        workOrderID = in.readInt();
        imageCode = in.readInt();
        imageName = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The superclass writes first so that super(in) in the parcel constructor reads its own
        // fields before this class reads its three.
        super.writeToParcel(dest, flags);
        dest.writeInt(workOrderID);
        dest.writeInt(imageCode);
        dest.writeString(imageName);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written into the parcel, so no special content flags are
        // reported.
        return 0;
    }

    public int getWorkOrderID() {
        return workOrderID;
    }

    public void setWorkOrderID(int workOrderID) {
        this.workOrderID = workOrderID;
    }

    public int getImageCode() {
        return imageCode;
    }

    public void setImageCode(int imageCode) {
        this.imageCode = imageCode;
    }

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    @Override
    public String toString() {
        return "WorkOrder ID :: " + workOrderID + " Image Code :: " + imageCode + " Image Name :: " + imageName;
    }
}
