/*
 * Groups several variant files under one family and version and treats them as a single
 * downloadable image. Status comes from checking that each variant's file exists on disk, overall
 * progress is the integer mean of the per-file progress values, and size is the sum of the files
 * present. SoftwareAdapter changes individual Img progress through getDataSet and reads the
 * combined values back through these overrides. Parcelling writes the base fields first and then
 * the typed Img list.
 */
package com.dallator.cnArcher.features.download;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.dallator.cnArcher.AppConfig;
import com.dallator.cnArcher.features.upgrade.ExtractHelper;
import com.dallator.cnArcher.utils.InstallerLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MultiSoftImage extends BaseSoftwareImage {

    public static final String TAG = MultiSoftImage.class.getSimpleName();

    /**
     * Returned as the live list by getDataSet, so callers such as SoftwareAdapter change Img
     * progress in place.
     */
    private List<Img> dataSet = new ArrayList<>();

    public MultiSoftImage(String family, String version) {
        super(family, version);
        setDownloadStatus(DownloadStatus.UNKNOWN);
    }

    public void addImage(String variant, String url) {
        dataSet.add(new Img(variant, url));
    }

    public List<String> getAllURLs() {
        List<String> urls = new ArrayList<>();
        for (Img entry : dataSet) {
            urls.add(entry.url);
        }
        return urls;
    }

    /**
     * Returns the URL of the first entry whose variant matches, or null when none does.
     */
    public String getUrl(String variant) {
        for (Img entry : dataSet) {
            if (entry.variant.equals(variant)) {
                return entry.url;
            }
        }
        return null;
    }

    public Img getImgByUrl(String url) {
        for (Img entry : dataSet) {
            if (TextUtils.equals(entry.url, url)) {
                return entry;
            }
        }
        return null;
    }

    public Img getImgByVariant(String variant) {
        for (Img entry : dataSet) {
            if (TextUtils.equals(entry.variant, variant)) {
                return entry;
            }
        }
        return null;
    }

    public List<Img> getDataSet() {
        return dataSet;
    }

    @Override
    public String getDisplayName() {
        return getFamily() + " " + getVersion();
    }

    /**
     * Size above zero means at least one file is present. Each present file is set to 100 in list
     * order, and the first missing file sets its own progress to 0 and stops the loop, so later
     * entries keep their old progress. For example, with files A present, B missing and C present,
     * A becomes 100, B becomes 0, C is unchanged, and the status is NOT_DOWNLOADED.
     */
    @Override
    public void initDownloadStatus() {
        if (getSizeMB() > 0) {
            for (Img img : getDataSet()) {
                File file = new File(img.getFilePath());
                if (!file.exists()) {
                    img.progress = 0;
                    setDownloadStatus(DownloadStatus.NOT_DOWNLOADED);
                    return;
                } else {
                    img.progress = 100;
                }
            }
            setDownloadStatus(DownloadStatus.DOWNLOADED);
        } else {
            setDownloadStatus(DownloadStatus.NOT_DOWNLOADED);
        }
    }

    /**
     * The constructor starts at UNKNOWN, so callers see NOT_DOWNLOADED until a real status is set.
     */
    @Override
    public DownloadStatus getDownloadStatus() {
        if (super.getDownloadStatus() == DownloadStatus.UNKNOWN) {
            return DownloadStatus.NOT_DOWNLOADED;
        }
        return super.getDownloadStatus();
    }

    /**
     * Integer mean rounded down: progress values of 100 and 50 give 75, and 100 and 99 give 99. A
     * DOWNLOADED state in onComplete therefore needs every entry at 100.
     */
    @Override
    public int getDownloadProgress() {
        int progress = 0;
        int count = dataSet.size();
        for (Img entry : dataSet) {
            progress += entry.progress;
        }
        return progress / count;
    }

    /**
     * Writes the same value to every entry, so a reset to 0 clears all per-file progress.
     */
    @Override
    public void setDownloadProgress(int progress) {
        super.setDownloadProgress(progress);
        for (Img entry : dataSet) {
            entry.progress = progress;
        }
    }

    /**
     * Deletes only the files that ExtractHelper.fileExists reports by bare name, and returns how
     * many were removed. Progress and status are reset even when nothing was deleted.
     */
    @Override
    public int deleteImage() {
        int del = 0;
        List<String> images = getAllURLs();
        for (String img : images) {
            String[] arr = img.split("/");
            String fileName = arr[arr.length - 1];
            if (ExtractHelper.fileExists(fileName)) {
                File file = new File(AppConfig.APP_FOLDER_PATH, fileName);
                if (file.delete()) {
                    del++;
                } else {
                    InstallerLog.e(TAG, "Unable to delete file: " + fileName);
                }
            }
        }
        setDownloadProgress(0);
        setDownloadStatus(DownloadStatus.NOT_DOWNLOADED);
        return del;
    }

    /**
     * Adds the byte lengths of the files that exist and converts to MiB; files of 1,048,576 and
     * 2,097,152 bytes give 3.0.
     */
    @Override
    public float getSizeMB() {
        float size = 0;
        for (Img img : dataSet) {
            File file = new File(img.getFilePath());
            if (file.exists()) {
                size += file.length();
            }
        }
        return (size / 1024 / 1024);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeTypedList(dataSet);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Must read the base fields first and then the list, matching the order in writeToParcel.
     */
    protected MultiSoftImage(Parcel in) {
        super(in);
        this.dataSet = in.createTypedArrayList(Img.CREATOR);
    }

    public static final Parcelable.Creator<MultiSoftImage> CREATOR = new Parcelable.Creator<MultiSoftImage>() {
        @Override
        public MultiSoftImage createFromParcel(Parcel source) {
            return new MultiSoftImage(source);
        }

        @Override
        public MultiSoftImage[] newArray(int size) {
            return new MultiSoftImage[size];
        }
    };
}
