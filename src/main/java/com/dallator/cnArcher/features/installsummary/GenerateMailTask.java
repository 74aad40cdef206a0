/*
 * Builds the install summary's output formats on a background thread, then reports the outcome
 * through EmailCallback on the main thread. doInBackground returns null on success, or a message
 * prefixed with "JSON Error" or "HTML Error" for the two failure kinds. onPostExecute passes this
 * on unchanged, so null in onEmailReady means the formats are ready.
 */
package com.dallator.cnArcher.features.installsummary;

import android.os.AsyncTask;

import com.dallator.cnArcher.utils.InstallerLog;

import java.io.IOException;

import org.json.JSONException;

public class GenerateMailTask extends AsyncTask<Void, Void, String> {

    private InstallSummary summary;
    private EmailCallback callback;

    private static final String TAG = GenerateMailTask.class.getSimpleName();

    public interface EmailCallback {
        void onEmailReady(String error);
    }

    public GenerateMailTask(InstallSummary summary, EmailCallback callback) {
        this.summary = summary;
        this.callback = callback;
    }

    @Override
    protected String doInBackground(Void... voids) {
        try {
            summary.buildInstallSummaryFormats();
        } catch (JSONException e) {
            InstallerLog.e(TAG, e);
            return "JSON Error: " + e.getMessage();
        } catch (IOException e) {
            InstallerLog.e(TAG, e);
            return "HTML Error: " + e.getMessage();
        }
        return null;
    }

    @Override
    protected void onPostExecute(String error) {
        callback.onEmailReady(error);
    }

}
