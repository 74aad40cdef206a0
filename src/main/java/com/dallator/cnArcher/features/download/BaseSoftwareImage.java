/*
 * Holds the shared state of a downloadable image (family, version, models, download status and
 * progress) and parcels it so images can be passed inside intents. Subclasses supply the size,
 * display name, status setup and deletion. The parcel constructor must read the fields in exactly
 * the order writeToParcel writes them, or every later field is misread.
 */
package com.dallator.cnArcher.features.download;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.dallator.cnArcher.utils.ComparableVersion;

import java.util.List;

public abstract class BaseSoftwareImage implements Parcelable {

	private String family;
	private String version;
	private List<String> models;
	/**
	 * New images start as NOT_DOWNLOADED, but the parcel constructor sets this to null when the
	 * writer stored -1.
	 */
	private DownloadStatus downloadStatus = DownloadStatus.NOT_DOWNLOADED;
	private int downloadProgress;

	protected BaseSoftwareImage(Parcel in) {
		family = in.readString();
		version = in.readString();
		models = in.createStringArrayList();
		int tmpDownloadStatus = in.readInt();
		// -1 stands for a null status, and any other value is used as an ordinal, so the writer
		// and the reader must share the same DownloadStatus constant order.
		downloadStatus = tmpDownloadStatus == -1 ? null : DownloadStatus.values()[tmpDownloadStatus];
		downloadProgress = in.readInt();
	}

	BaseSoftwareImage(String family, String version){
		this.family = family;
		this.version = version;
	}

	String getFamily() {
		return family;
	}

	public void setFamily(String family) {
		this.family = family;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public List<String> getModels() {
		return models;
	}

	public void setModels(List<String> models) {
		this.models = models;
	}

	public DownloadStatus getDownloadStatus() {
		return downloadStatus;
	}

	public void setDownloadStatus(DownloadStatus downloadStatus) {
		this.downloadStatus = downloadStatus;
	}

	public int getDownloadProgress() {
		return downloadProgress;
	}

	public void setDownloadProgress(int downloadProgress) {
		this.downloadProgress = downloadProgress;
	}

	public abstract float getSizeMB();
	public abstract void initDownloadStatus();
	public abstract int deleteImage();
	public abstract String getDisplayName();

	/**
	 * Returns null for a null or empty version, so callers that compare versions must handle null.
	 */
	public ComparableVersion getComparableVersion() {
		if(!TextUtils.isEmpty(version)){
			return new ComparableVersion(version);
		}else{
			return null;
		}
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(family);
		dest.writeString(version);
		dest.writeStringList(models);
		// Writes -1 for a null status, which is the marker the parcel constructor checks for.
		dest.writeInt(downloadStatus == null ? -1 : downloadStatus.ordinal());
		dest.writeInt(downloadProgress);
	}

	@Override
	public int describeContents() {
		return 0;
	}
}
