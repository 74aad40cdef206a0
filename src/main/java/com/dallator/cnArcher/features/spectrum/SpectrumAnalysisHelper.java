/*
 * Fetches SpectrumAnalysis.xml from the device at Utility.readSMIP and Utility.getPortNumber using
 * Retrofit with a Simple XML converter, and turns its Freq entries into SpectrumData rows. One
 * shared instance holds the Retrofit service, and getInstance replaces it whenever the address or
 * port text changes. getSpectrumAnalysis runs asynchronously and reports through
 * SpectrumAnalysisCallback, with either the converted list or an error message.
 * getSpectrumAnalysis reads the service from the static instance rather than from this, so
 * getInstance must have run first.
 */
package com.dallator.cnArcher.features.spectrum;

import com.dallator.cnArcher.CambiumApplication;
import com.dallator.cnArcher.utils.InstallerLog;
import com.dallator.cnArcher.utils.Utility;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.simplexml.SimpleXmlConverterFactory;
import retrofit2.http.GET;

public class SpectrumAnalysisHelper {

    /**
     * Retrofit endpoint; the path is resolved against the base URL given to the builder.
     */
    interface SpectrumAnalysis {

        @GET("SpectrumAnalysis.xml")
        Call<SpectrumResult> getSpectrumAnalysis();

    }

    /**
     * Receives either the converted rows or a text message describing the HTTP status or the
     * exception.
     */
    public interface SpectrumAnalysisCallback {
        void onResultReceived(final List<SpectrumData> data);

        void onResultError(final String message);
    }

    private static SpectrumAnalysisHelper instance;
    private static final String TAG = SpectrumAnalysisHelper.class.getSimpleName();
    private SpectrumAnalysis service;
    /**
     * Kept so getInstance can tell whether the current address and port still match this instance.
     */
    private String baseUrl;

    private SpectrumAnalysisHelper() {

        // The base URL is read when the singleton is built. getInstance rebuilds it when the
        // address or port changes.
        final String base_url = "http://" + Utility.readSMIP() + ":" + Utility.getPortNumber();
        baseUrl = base_url;

        final HttpLoggingInterceptor logging = new HttpLoggingInterceptor(CambiumApplication.getAppLogger());
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);

        final OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(logging)
                .build();

        final Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(base_url)
                .client(client)
                .addConverterFactory(SimpleXmlConverterFactory.create())
                .build();

        service = retrofit.create(SpectrumAnalysis.class);
    }

    /**
     * Created lazily on first use and rebuilt when the address or port changes.
     */
    public static SpectrumAnalysisHelper getInstance() {
        final String url = "http://" + Utility.readSMIP() + ":" + Utility.getPortNumber();
        // Builds the URL the same way as the constructor, so any change in the IP or port string
        // gives a fresh client.
        if (instance == null || !url.equals(instance.baseUrl)) {
            instance = new SpectrumAnalysisHelper();
        }
        return instance;
    }

    void getSpectrumAnalysis(final SpectrumAnalysisCallback callback) {
        try {
            // enqueue returns at once; the catch below covers only errors raised while setting up
            // the call, not those thrown later inside onResponse or onFailure.
            instance.service.getSpectrumAnalysis().enqueue(new Callback<SpectrumResult>() {
                @Override
                public void onResponse(Call<SpectrumResult> call, Response<SpectrumResult> response) {
                    SpectrumResult spectrumResult = response.body();
                    // The body is null when the response was not successful, so the status code
                    // and message are passed on instead.
                    if (spectrumResult == null) {
                        callback.onResultError("HTTP " + response.code() + ": " + response.message());
                        return;
                    }
                    InstallerLog.d(TAG, "Size: " + spectrumResult.getList().size());

                    List<Freq> _list = spectrumResult.getList();

                    List<SpectrumData> listData = new ArrayList<>();
                    // Entries are read in pairs and each pair gives one row, so six Freq entries
                    // give three SpectrumData rows; the frequency label comes from the first entry
                    // of each pair.
                    for(int i=0;i<_list.size();i+=2) {

                        Freq entry1 = _list.get(i);
                        Freq entry2 =_list.get(i + 1);

                        // Only the text before the first space is parsed as a float, and it is
                        // then formatted with Utility.decimalFormat.
                        String[] freqStr = entry1.getF().split(" ");
                        String mhz = Utility.decimalFormat.format(Float.valueOf(freqStr[0]));
                        // Each value is the mean of the two readings shifted by +100. For example,
                        // averages of -80 and -90 give (20 + 10) / 2 = 15.
                        float avg = ((Float.parseFloat(entry1.getAvg()) + 100) + (Float.parseFloat(entry2.getAvg()) + 100)) / 2;
                        // Max uses the same +100 shift and mean as avg; maxima of -70 and -60 give
                        // (30 + 40) / 2 = 35.
                        float max = ((Float.parseFloat(entry1.getMax()) + 100) + (Float.parseFloat(entry2.getMax()) + 100)) / 2;

                        listData.add(new SpectrumData(mhz, avg, max));
                    }

                    callback.onResultReceived(listData);
                }

                @Override
                public void onFailure(Call<SpectrumResult> call, Throwable t) {
                    // Called for network errors and for failures to convert the XML.
                    t.printStackTrace();
                    callback.onResultError(t.toString());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            callback.onResultError(e.toString());
        }
    }
}
