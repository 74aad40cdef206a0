/*
 * Holds one downloadable file of a multi-variant image: its variant code, source URL and a 0 to
 * 100 progress value, and maps that URL to a local path in the app folder. Parcel writing and
 * reading handle the three fields in the same order.
 */
package com.dallator.cnArcher.features.download;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.dallator.cnArcher.AppConfig;

import java.io.File;

public class Img implements Parcelable {

    public String variant;
    public String url;
    public int progress;

    Img(String variant, String url) {
        this.variant = variant;
        this.url = url;
    }

    public String getFileName() {
        String arr[] = url.split(File.separator);
        return arr[arr.length - 1];
    }

    public String getFilePath() {
        return AppConfig.APP_FOLDER_PATH + File.separator + getFileName();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.variant);
        dest.writeString(this.url);
        dest.writeInt(this.progress);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side alone
     * misreads the rest.
     */
    protected Img(Parcel in) {
        this.variant = in.readString();
        this.url = in.readString();
        this.progress = in.readInt();
    }

    @Override
    public boolean equals(Object obj) {

        if (!(obj instanceof Img)) {
            return false;
        }

        Img s = (Img) obj;
        // Progress is ignored, so the same file at different progress counts as equal;
        // TextUtils.equals treats two nulls as equal.
        return TextUtils.equals(url, s.url) && TextUtils.equals(variant, s.variant);
    }

    public static final Parcelable.Creator<Img> CREATOR = new Parcelable.Creator<Img>() {
        @Override
        public Img createFromParcel(Parcel source) {
            return new Img(source);
        }

        @Override
        public Img[] newArray(int size) {
            return new Img[size];
        }
    };
}
