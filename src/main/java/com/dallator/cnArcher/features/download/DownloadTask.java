/*
 * Downloads one URL into the app folder on a pool thread, naming the file after the last path
 * segment. Progress, completion, error and cancellation go out as local broadcasts keyed by the
 * URL under ImageURI. Error and cancellation also delete the partial file. Cancellation is
 * cooperative: cancel() sets a flag that run() checks after connecting and before writing each
 * buffer.
 */
package com.dallator.cnArcher.features.download;

import android.content.Intent;
import android.os.Process;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dallator.cnArcher.AppConfig;
import com.dallator.cnArcher.CambiumApplication;
import com.dallator.cnArcher.utils.InstallerLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.atomic.AtomicBoolean;

public class DownloadTask implements Runnable {
	private static final String TAG = DownloadTask.class.getSimpleName();
	private static final int TIME_THRESHOLD = 1000;
	private String url;
	private String fileName;
	/**
	 * Atomic, so a flag set from the service's thread is seen by the download thread.
	 */
	private AtomicBoolean isCancelled = new AtomicBoolean(false);

	DownloadTask(String url) {
		this.url = url;
	}

	@Override public void run() {
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

		String[] temp = url.split(File.separator);
		fileName = temp[temp.length - 1];
		String filePath = AppConfig.APP_FOLDER_PATH + File.separator + fileName;

		URL imageUrl;
		URLConnection urlConnection;
		try {
			imageUrl = new URL(url);
			urlConnection = imageUrl.openConnection();
			urlConnection.connect();
		} catch (Exception e) {
			InstallerLog.e(TAG, e);
			publishError(e.getMessage());
			return;
		}

		// Checked once between connecting and reading, so a cancel that arrives during connect
		// ends the task before the file is created.
		if (Thread.currentThread().isInterrupted() || isCancelled.get()) {
			publishCancelled();
			return;
		}

		try (InputStream inputStream = new BufferedInputStream(imageUrl.openStream());
				OutputStream outputStream = new FileOutputStream(new File(filePath), false)) {
			byte data[] = new byte[4096];
			long total = 0;
			long lastPublishTime = System.currentTimeMillis();
			int count;
			publishProgress(0);
			while ((count = inputStream.read(data)) != -1) {
				if(Thread.currentThread().isInterrupted() || isCancelled.get()){
					publishCancelled();
					return;
				}
				total += count;
				long currentTime = System.currentTimeMillis();
				// Publishes at most about once per second, and only when the server reports a
				// length. Example: with a length of 2,000,000 and 500,000 bytes read, it publishes
				// 25. The long arithmetic keeps total*100 from overflowing.
				if ((currentTime - lastPublishTime) > TIME_THRESHOLD && urlConnection.getContentLength() > 0) {
					publishProgress((int) (total * 100 / urlConnection.getContentLength()));
					lastPublishTime = currentTime;
				}
				outputStream.write(data, 0, count);
			}
			// No 100% progress is sent; listeners learn of the end from DOWNLOAD_COMPLETE.
			publishCompletion();
		} catch (Exception e) {
			InstallerLog.e(TAG, e);
			publishError(e.getMessage());
		}
	}

	public void cancel() {
		isCancelled.set(true);
	}

	public String getUrl() {
		return url;
	}

	private void publishProgress(int progress) {
		InstallerLog.i(TAG, fileName + ": " + progress + "%");
		Intent intent = new Intent("DOWNLOAD_PROGRESS");
		intent.putExtra("ImageURI", url);
		intent.putExtra("Progress", progress);
		LocalBroadcastManager.getInstance(CambiumApplication.getAppContext()).sendBroadcast(intent);
	}

	private void publishError(String message) {
		InstallerLog.e(TAG, "File Download Error: " + fileName + " : " + message);
		// The file is deleted before the broadcast goes out, so listeners are not told of the
		// error while a partial file still exists.
		deleteImage();
		Intent intent = new Intent("DOWNLOAD_ERROR");
		intent.putExtra("ImageURI", url);
		intent.putExtra("errorMessage", message);
		LocalBroadcastManager.getInstance(CambiumApplication.getAppContext()).sendBroadcast(intent);
	}

	private void publishCancelled() {
		InstallerLog.e(TAG, "File Download cancelled: " + fileName );
		deleteImage();
		Intent intent = new Intent("CANCEL_SUCCESS");
		intent.putExtra("ImageURI", url);
		LocalBroadcastManager.getInstance(CambiumApplication.getAppContext()).sendBroadcast(intent);
	}

	private void publishCompletion() {
		InstallerLog.i(TAG, "File Downloaded: " + fileName);
		Intent intent = new Intent("DOWNLOAD_COMPLETE");
		intent.putExtra("ImageURI", url);
		LocalBroadcastManager.getInstance(CambiumApplication.getAppContext()).sendBroadcast(intent);
	}

	/**
	 * Derives the same path as run(), directly from url.
	 */
	private void deleteImage() {
		String[] temp = url.split(File.separator);
		String fileName = temp[temp.length - 1];
		String filePath = AppConfig.APP_FOLDER_PATH + File.separator + fileName;
		File file = new File(filePath);
		if(file.exists()) {
			if(file.delete()) {
				InstallerLog.d(TAG, "File deleted successfully");
			} else {
				InstallerLog.e(TAG, "File exists but was not deleted");
			}
		}
	}

}
