/*
 * An AsyncTask form of the download. doInBackground streams the URL passed as the first parameter
 * into the app folder and returns whether it succeeded. The callback hears progress, completion,
 * error or cancellation on the main thread. Failures store a message in error, which onPostExecute
 * passes on after deleting the partial file. Cancellation is checked once per buffer, and
 * AsyncTask then calls onCancelled instead of onPostExecute.
 */
package com.dallator.cnArcher.features.download;

import android.os.AsyncTask;

import com.dallator.cnArcher.AppConfig;
import com.dallator.cnArcher.utils.InstallerLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class FileDownloaderTask extends AsyncTask<String, Integer, Boolean> {
    private static final String TAG = FileDownloaderTask.class.getSimpleName();
    private static final int TIME_THRESHOLD = 1000;
    private String url;
    private FileDownloadCallback callback;
    /**
     * Set just before doInBackground returns false, and read by onPostExecute.
     */
    private String error;
    private String filePath;

    public FileDownloaderTask(FileDownloadCallback callback) {
        this.callback = callback;
    }

    public String getUrl() {
        return url;
    }

    @Override protected Boolean doInBackground(String... params) {
        // Only the first parameter is used, so execute must be given at least one URL.
        url = params[0];

        String[] temp = url.split(File.separator);
        String fileName = temp[temp.length-1];

        filePath = AppConfig.APP_FOLDER_PATH + File.separator + fileName;

        URL imageUrl;
        URLConnection urlConnection;
        try {
            imageUrl = new URL(url);
            urlConnection = imageUrl.openConnection();
            urlConnection.connect();
        } catch (Exception e) {
            // A connect failure leaves filePath set but no file created; the later delete simply
            // finds nothing.
            error = "Download error: " + e.getMessage();
            InstallerLog.e(TAG, e);
            return false;
        }

        try (InputStream inputStream = new BufferedInputStream(imageUrl.openStream());
                OutputStream outputStream = new FileOutputStream(new File(filePath), false)) {
            byte data[] = new byte[4096];
            long total = 0;
            long lastPublishTime = System.currentTimeMillis();
            int count;
            publishProgress(0);
            while ((count = inputStream.read(data)) != -1) {
                // A cancelled task returns false here, and AsyncTask routes that to onCancelled
                // rather than onPostExecute.
                if (isCancelled()) {
                    return false;
                }
                total += count;
                long currentTime = System.currentTimeMillis();
                // Example: with a length of 1,000,000 and 250,000 bytes read after more than a
                // second, it publishes 25; nothing is sent if the length is unknown.
                if ((currentTime - lastPublishTime) > TIME_THRESHOLD && urlConnection.getContentLength() > 0) {
                    publishProgress((int) (total * 100 / urlConnection.getContentLength()));
                    lastPublishTime = currentTime;
                }
                outputStream.write(data, 0, count);
            }
        } catch (Exception e) {
            error = "Download error: " + e.getMessage();
            InstallerLog.e(TAG, e);
            return false;
        }

        return true;
    }

    /**
     * Runs on the main thread when doInBackground finished without being cancelled.
     */
    @Override protected void onPostExecute(Boolean result) {
        if(result){
            callback.onComplete(url, filePath);
        }else{
            InstallerLog.e(TAG, "Download was unsuccessful. cleaning up...");
            File file = new File(filePath);
            if(file.exists()) {
                if(file.delete()) {
                    InstallerLog.d(TAG, "File deleted successfully");
                } else {
                    InstallerLog.e(TAG, "File exists but was not deleted successfully");
                }
            }

            callback.onError(url, error);
        }
    }

    /**
     * values[0] is the percentage passed to publishProgress.
     */
    @Override protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        callback.onProgress(url, values[0]);
    }

    @Override protected void onCancelled(Boolean aBoolean) {
        InstallerLog.d(TAG, "Download cancelled. cleaning up...");
        // filePath is still null if the task was cancelled before doInBackground set it, hence the
        // null check.
        File file = filePath != null ? new File(filePath) : null;
        if(file != null && file.exists()) {
            if(file.delete()) {
                InstallerLog.d(TAG, "File deleted successfully");
            } else {
                InstallerLog.e(TAG, "File exists but was not deleted successfully");
            }
        }

        callback.onCancelled(url);
    }
}
