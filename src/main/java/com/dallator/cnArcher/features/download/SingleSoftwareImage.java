/*
 * Represents a firmware image that is a single file. Its local path comes from the last URL
 * segment inside the app folder, and both status and size come from whether that file exists.
 * Parcelling writes the base fields and then the URL.
 */
package com.dallator.cnArcher.features.download;

import android.os.Parcel;
import android.os.Parcelable;

import com.dallator.cnArcher.AppConfig;

import java.io.File;

public class SingleSoftwareImage extends BaseSoftwareImage {

    public static final String TAG = SingleSoftwareImage.class.getSimpleName();

    private String url;

    public SingleSoftwareImage(String family, String version, String url) {
        super(family, version);
        this.url = url;
    }

    @Override
    public String getDisplayName() {
        // Uses the file name up to its first underscore, so a file named "abc_1.2.img" gives
        // family + " abc " + version; a name with no underscore is used whole.
        return getFamily() + " " + getFileName().split("_")[0] + " " + getVersion();
    }

    @Override
    public void initDownloadStatus() {
        // Any file with nonzero length counts as downloaded; a missing or empty file counts as not
        // downloaded.
        if (getSizeMB() > 0) {
            setDownloadStatus(DownloadStatus.DOWNLOADED);
        } else {
            setDownloadStatus(DownloadStatus.NOT_DOWNLOADED);
        }
    }

    /**
     * Status and progress are reset before the delete is tried, so they read NOT_DOWNLOADED even
     * if the delete fails; the return value is 1 on success and 0 otherwise.
     */
    @Override
    public int deleteImage() {
        File file = new File(getFilePath());
        setDownloadStatus(DownloadStatus.NOT_DOWNLOADED);
        setDownloadProgress(0);
        return file.delete() ? 1 : 0;
    }

    @Override
    public float getSizeMB() {
        File file = new File(getFilePath());
        if (!file.exists()) {
            return 0;
        }
        // Float division, so 5,242,880 bytes gives 5.0 and smaller files give fractions instead of
        // 0.
        return file.length() / 1024f / 1024f;
    }

    public String getFileName() {
        String arr[] = url.split(File.separator);
        return arr[arr.length - 1];
    }

    public String getFilePath() {
        return AppConfig.APP_FOLDER_PATH + File.separator + getFileName();
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.url);
    }

    /**
     * Reads the base fields first and then the URL, matching writeToParcel.
     */
    protected SingleSoftwareImage(Parcel in) {
        super(in);
        this.url = in.readString();
    }

    public static final Parcelable.Creator<SingleSoftwareImage> CREATOR = new Parcelable.Creator<SingleSoftwareImage>() {
        @Override
        public SingleSoftwareImage createFromParcel(Parcel source) {
            return new SingleSoftwareImage(source);
        }

        @Override
        public SingleSoftwareImage[] newArray(int size) {
            return new SingleSoftwareImage[size];
        }
    };
}
