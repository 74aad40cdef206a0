/*
 * Geocodes a batch of addresses off the main thread through HttpHelper, then hands the list to the
 * callback on the main thread. The list has one entry per input address in the same order, so
 * entry i belongs to address i.
 */
package com.dallator.cnArcher.features.workorder;

import android.os.AsyncTask;

import com.dallator.cnArcher.base.http.HttpHelper;
import com.dallator.cnArcher.model.GeocodeResult;
import com.dallator.cnArcher.utils.InstallerLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Task to geocode given addresses. The geocode operation is performed by the {@link HttpHelper} utility.
 * Any null value in the results array indicates that geocoding has failed
 */
public class GeocodeTask extends AsyncTask<String, Void, List<GeocodeResult>> {
    private static final String TAG = GeocodeTask.class.getSimpleName();

    public interface ICallback {
        void onComplete(List<GeocodeResult> results);
    }

    private ICallback callback;

    GeocodeTask(ICallback callback) {
        super();
        this.callback = callback;
    }

    @Override
    protected List<GeocodeResult> doInBackground(String... addresses) {
        List<GeocodeResult> results = new ArrayList<>();
        // Each address is tried on its own, and a failure is logged and adds null to keep
        // positions aligned. For example, three addresses with the second failing yield [r0, null,
        // r2].
        for (String address : addresses) {
            try {
                results.add(HttpHelper.geocode(address));
            } catch (Exception e) {
                InstallerLog.e(TAG, "Geocode failed. Address: " + address);
                InstallerLog.e(TAG, "Error: " + e.getMessage());
                results.add(null);
            }
        }

        return results;
    }

    @Override
    protected void onPostExecute(List<GeocodeResult> results) {
        callback.onComplete(results);
    }
}
