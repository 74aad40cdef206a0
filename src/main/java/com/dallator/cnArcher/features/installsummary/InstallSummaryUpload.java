/*
 * Uploads one install summary and its photos to the cloud in four stages. syncWithCloud writes the
 * summary as JSON to external storage and gathers the work order's image files. uploadContent asks
 * the service for one upload URL per file, upload sends each file to its URL, and confirmUpload
 * reports the uploaded file names and marks the summary synced in the database. All stages share
 * static state (the caller's callback, the success flag, the confirm model and the pending-upload
 * counter), and syncWithCloud clears that state, so a sync must finish before the next one starts.
 */
package com.dallator.cnArcher.features.installsummary;

import android.net.Uri;
import android.os.Environment;

import com.dallator.cnArcher.CambiumApplication;
import com.dallator.cnArcher.database.InstallSummaryTable;
import com.dallator.cnArcher.services.InstallSummaryService;
import com.dallator.cnArcher.utils.CNMaestroUtils;
import com.dallator.cnArcher.utils.InstallerLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class InstallSummaryUpload {

    private static String TAG = InstallSummaryUpload.class.getSimpleName();

    private static SummaryUploadCallback uploadCallback;
    /**
     * Starts true for each sync; a failed file creation, write error or file upload clears it, and
     * a confirmed upload reports it as the final result.
     */
    private static boolean success = true;
    /**
     * Taken from the upload-URL reply and sent back unchanged in the confirm request once every
     * file upload has finished.
     */
    private static InstallSummaryConfirmModel confirmModel;
    /**
     * Counts file uploads still in flight: the number of image URLs plus one for the JSON,
     * decremented by each upload callback.
     */
    private static int pendingUploads;
    private static String syncFailedMessage = "Sync Failed, Please try again.";
    private static String syncSuccessMessage = "Successfully Synced";

    /**
     * pendingUploads is left alone here because uploadContent sets it before any file upload is
     * started.
     */
    private static void resetService() {
        uploadCallback = null;
        confirmModel = null;
        success = true;
    }

    /**
     * The callback is stored before any check so that every early exit, including a null summary,
     * can report through it.
     */
    public static void syncWithCloud(final InstallSummary installSummary, SummaryUploadCallback callback) {

        resetService();

        uploadCallback = callback;

        if (installSummary == null) {
            uploadCallback.callback(false, "InstallSummary provided is NULL");
            return;
        }

        File json = storeSummaryToFile(installSummary);

        // storeSummaryToFile returns null only after creating or writing the file failed, so
        // success is false here.
        if (json == null) {
            uploadCallback.callback(success, syncFailedMessage);
            return;
        }

        // Only URIs whose file still exists are kept, so the array can be shorter than the URI
        // list or empty; for example, three URIs with one missing file give two files.
        final Uri[] uris = InstallImagesLayout.getUris(installSummary.getWorkOrderID());
        List<File> validImages = new ArrayList<>();

        for (final Uri uri : uris) {
            File file = new File(uri.getPath());
            if (file.exists()) {
                validImages.add(file);
            }
        }

        File[] files = validImages.toArray(new File[validImages.size()]);
        InstallSummaryUploadRequestModels requestModel = createRequestBody(json, files);
        uploadContent(requestModel, installSummary, json, files);
    }

    /**
     * Fills image1 to image4 in order from the start of the array, and index moves only when a
     * slot is filled. If an entry no longer exists, later checks keep testing that same entry, so
     * no later slot is filled. Files past the fourth are never described; three files set image1
     * to image3 and leave image4 null.
     */
    private static InstallSummaryUploadRequestModels createRequestBody(final File json, final File[] files) {
        final InstallSummaryUploadRequestModels requestModel = new InstallSummaryUploadRequestModels();
        requestModel.setJson(new InstallSummaryUploadRequestModels.UploadModel("application/json", json.getName()));

        int index = 0, length = files.length;

        if (index < length && files[index].exists()) {
            requestModel.setImage1(new InstallSummaryUploadRequestModels.UploadModel("image/png", files[index++].getName()));
        }

        if (index < length && files[index].exists()) {
            requestModel.setImage2(new InstallSummaryUploadRequestModels.UploadModel("image/png", files[index++].getName()));
        }

        if (index < length && files[index].exists()) {
            requestModel.setImage3(new InstallSummaryUploadRequestModels.UploadModel("image/png", files[index++].getName()));
        }

        if (index < length && files[index].exists()) {
            requestModel.setImage4(new InstallSummaryUploadRequestModels.UploadModel("image/png", files[index].getName()));
        }

        return requestModel;
    }

    /**
     * Asks the service, keyed by the device MAC, for upload URLs matching requestModel. A missing
     * service Retrofit, a non-200 reply or a network failure ends the sync with the failure
     * message and starts no uploads.
     */
    private static void uploadContent(InstallSummaryUploadRequestModels requestModel, final InstallSummary installSummary, final File json, final File[] files) {
        Retrofit retrofit = CNMaestroUtils.getRetrofitConfig().getServiceRetrofit();
        if (retrofit != null) {
            InstallSummaryService service = retrofit.create(InstallSummaryService.class);
            service.getUploadUrls(installSummary.getMac(), requestModel).enqueue(new Callback<InstallSummaryUploadResponseModels>() {
                @Override
                public void onResponse(Call<InstallSummaryUploadResponseModels> call, Response<InstallSummaryUploadResponseModels> response) {
                    if (response.code() != 200) {
                        InstallerLog.e(TAG, "Upload Failed: Couldn't get Upload Urls for install summary");
                        uploadCallback.callback(false, syncFailedMessage);
                        return;
                    }

                    InstallSummaryUploadResponseModels responseModel = response.body();
                    // Kept in a static field because the confirm step runs later, from whichever
                    // upload callback finishes last.
                    confirmModel = responseModel.getConfirmModel();

                    String jsonURL = responseModel.getJsonUrl();

                    String[] imageURL = responseModel.getImageUrls();

                    // The JSON URL's host becomes the base of the client used for every file
                    // upload, and each call passes its own full URL.
                    Retrofit jsonRetroFit = getRetrofit(jsonURL);
                    InstallSummaryService jsonService = jsonRetroFit.create(InstallSummaryService.class);
                    RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), json);

                    // Set before any request is enqueued so that every callback counts down from
                    // the full total; for example, two image URLs give 3.
                    pendingUploads = imageURL.length + 1;
                    InstallerLog.i(TAG, "Uploading Summary JSON");
                    // The confirm step runs once the last of these requests finishes, whichever
                    // request that is.
                    if (imageURL.length == 0) {
                        upload(jsonService, jsonURL, requestBody, installSummary, true);
                    } else {
                        upload(jsonService, jsonURL, requestBody, installSummary, false);
                    }

                    InstallerLog.i(TAG, "Uploading Summary Images");
                    for (int i = 0; i < imageURL.length; i++) {

                        // The i-th image URL is paired with the i-th file, so the reply's image
                        // URLs must come in the same order as the files described in the request.
                        requestBody = RequestBody.create(MediaType.parse("image/png"), files[i]);

                        String URL = imageURL[i];
                        InstallerLog.i(TAG, "Uploading Summary Image#" + i);
                        if (i == imageURL.length - 1) {
                            upload(jsonService, URL, requestBody, installSummary, true);
                        } else {
                            upload(jsonService, URL, requestBody, installSummary, false);
                        }
                    }
                }

                @Override
                public void onFailure(Call<InstallSummaryUploadResponseModels> call, Throwable t) {
                    InstallerLog.e(TAG, "Upload Failed: Couldn't get Upload Urls for install summary");
                    uploadCallback.callback(false, syncFailedMessage);
                }
            });
        } else {
            uploadCallback.callback(false, syncFailedMessage);
        }
    }

    /**
     * Failures from any upload are recorded in the shared success flag rather than reported at
     * once. The call that finishes last goes on to confirm, whether or not it succeeded
     * itself.
     */
    private static void upload(InstallSummaryService service, String url, RequestBody requestBody, final InstallSummary installSummary, boolean isSuccess) {
        service.uploadSummary(url, requestBody).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.code() != 200) {
                    InstallerLog.e(TAG, "Couldn't upload Content, Something went wrong.");
                    success = false;
                } else {
                    InstallerLog.i(TAG, "Successfully Uploaded Content");
                }

                // Pre-decrement means only the callback that takes the count from 1 to 0 confirms.
                // With 3 pending, the first two responses leave 2 and then 1, and the third
                // confirms.
                if (--pendingUploads == 0) {
                    confirmUpload(installSummary);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                InstallerLog.e(TAG, "Couldn't upload Content, Something went wrong.");
                success = false;
                if (--pendingUploads == 0) {
                    confirmUpload(installSummary);
                }
            }
        });
    }

    /**
     * The MAC is sent with dashes turned into colons, so 00-11-22 becomes 00:11:22. A non-200
     * reply or a network error reports failure and leaves the database untouched.
     */
    private static void confirmUpload(final InstallSummary installSummary) {
        Retrofit retrofit = CNMaestroUtils.getRetrofitConfig().getServiceRetrofit();
        InstallSummaryService service = retrofit.create(InstallSummaryService.class);

        service.confirmUpload(installSummary.getMac().replace("-", ":"), confirmModel).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.code() != 200) {
                    uploadCallback.callback(false, syncFailedMessage);
                } else {
                    // A confirmed upload marks the summary synced even if some file upload failed;
                    // the reported result and message then follow the shared success flag.
                    updateInstallSummaryStatusInDb(installSummary);
                    uploadCallback.callback(success, success ? syncSuccessMessage : syncFailedMessage);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                uploadCallback.callback(false, syncFailedMessage);
            }

            private void updateInstallSummaryStatusInDb(final InstallSummary installSummary) {
                InstallSummaryTable installSummaryTable = new InstallSummaryTable();
                installSummary.setInstallSummarySyncStatus(1);
                installSummaryTable.updateByDbId(installSummary);
            }
        });
    }

    /**
     * The base URL keeps only https and the host of the given URL, and drops its path, query and
     * port. Requests are logged at BASIC level through the app logger.
     */
    private static Retrofit getRetrofit(String url) {

        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor(CambiumApplication.getAppLogger());
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);

        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .addInterceptor(httpLoggingInterceptor).build();

        Uri uri = Uri.parse(url);
        url = "https://" + uri.getHost();

        Retrofit.Builder builder = new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .client(okHttpClient)
                .baseUrl(url);

        return builder.build();
    }

    /**
     * Every sync uses the same summary.json at the root of external storage. success is assigned
     * from createNewFile only when the file is new, so an existing file leaves it true. A JSON or
     * I/O error clears success and returns null.
     */
    private static File storeSummaryToFile(InstallSummary installSummary) {
        File file;
        String jsonFileName = "summary.json";

        file = new File(Environment.getExternalStorageDirectory() + File.separator + jsonFileName);

        try {

            JSONObject jsonObject = installSummary.toJSONFormat();

            if (!file.exists()) {
                success = file.createNewFile();
            }

            if (!success) {
                return null;
            }

            // FileOutputStream truncates an existing file, so bytes left over from a longer
            // earlier summary do not remain after the new content.
            FileOutputStream fOut = new FileOutputStream(file);
            try {
                fOut.write(jsonObject.toString().getBytes());
                fOut.flush();
            } finally {
                fOut.close();
            }
        } catch (JSONException | IOException e) {
            e.printStackTrace();
            success = false;
            return null;
        }

        return file;
    }

    /**
     * reason is always one of the two fixed messages above or the null-summary message, and
     * success says whether the whole sync completed.
     */
    public abstract static class SummaryUploadCallback {
        public abstract void callback(boolean success, String reason);
    }
}
