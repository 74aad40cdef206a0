/*
 * Callbacks for starting, cancelling or selecting an image, each given that image.
 */
package com.dallator.cnArcher.features.download;

public interface DownloadInterface {
	void startDownload(BaseSoftwareImage baseSoftwareImage);
	void cancelDownload(BaseSoftwareImage baseSoftwareImage);
	void onImageSelected(BaseSoftwareImage baseSoftwareImage);
}
