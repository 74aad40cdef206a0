/*
 * Download states of an image; their ordinals are written into parcels.
 */
package com.dallator.cnArcher.features.download;

public enum DownloadStatus{UNKNOWN, NOT_DOWNLOADED, DOWNLOADED, DOWNLOADING}
