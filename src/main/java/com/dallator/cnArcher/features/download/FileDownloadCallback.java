/*
 * Receives FileDownloaderTask results, each keyed by the URL passed to it.
 */
package com.dallator.cnArcher.features.download;

public interface FileDownloadCallback {
	void onProgress(String filename, int progress);
	void onError(String filename, String error);
	void onCancelled(String filename);
	void onComplete(String filename, String filepath);
}
