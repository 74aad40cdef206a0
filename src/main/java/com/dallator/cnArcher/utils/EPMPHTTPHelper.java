/*
 * Drives a network radio's HTTP management interface through Retrofit and OkHttp. A session is
 * opened with login, which stores the returned cookie and stok in PrefManager. The alignment,
 * config, firmware upload and upgrade status calls then read those two preferences back and pass
 * them to the device. Every request is enqueued asynchronously, and its result goes to one of the
 * nested callback interfaces. logout clears the stored pair only when the device confirms success.
 * A successful or failed config upload also ends in logout. The helper is a singleton, rebuilt
 * whenever the configured IP or port changes.
 */
package com.dallator.cnArcher.utils;

import android.content.Context;
import android.text.TextUtils;

import com.dallator.cnArcher.CambiumApplication;
import com.dallator.cnArcher.base.logger.Log;
import com.dallator.cnArcher.base.pref.PrefManager;
import com.dallator.cnArcher.features.alignment.AlignUnits;
import com.dallator.cnArcher.services.EPMPService;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 *
 * This helper Class is used for epmp Related Operation
 * Login, logout, Align, config upoload, Software upload and SW upgrade status
 */
public class EPMPHTTPHelper {
    /**
     * Progress text sent to SWUpgradeCallback for upgrade status 9.
     */
    public static final String FLASH_REBOOT = "Uploading firmware to flash & Reboot";
    // http request login username
    static final String USERNAME = "installer";
    /**
     * Sentinel passed to error callbacks in two cases: no stored session exists, or the device
     * answers with auth_failed. Callers can compare against it to decide to log in again.
     */
    public static final String ERR_LOGIN = "ERR_LOGIN";
    /**
     * Value of the device's msg field when a password or session is rejected.
     */
    private static final String ERR_AUTH_FAILED = "auth_failed";
    private static final String ERROR = "Error: ";
    private static final String TAG = EPMPHTTPHelper.class.getSimpleName();
    /**
     * Placed between cookie and stok to form the Cookie header for logout, upload and status
     * calls. For example, cookie "sid=abc" and stok "t1" give "sid=abc; usernameType_80=admin;
     * stok_80=t1".
     */
    private static final String USR_NAME_TYPE = "; usernameType_80=admin; stok_80=";
    private static final String CONFIG_UPLOAD_ERROR = "Config Upload Error: ";
    private static final String MSG = "msg";

    /**
     * Captured at construction; getInstance compares it with the current setting to decide whether
     * to rebuild.
     */
    private final String port;
    private final String ip;

    /**
     * Replaced rather than updated when the IP or port setting changes, so a held reference keeps
     * pointing at the old address.
     */
    private static EPMPHTTPHelper instance;

    private EPMPService service;


    private EPMPHTTPHelper() {
        port = Utility.getPortNumber();
        ip = Utility.readSMIP();
        String url = "http://" + ip + ":" + port;

        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(CambiumApplication.getAppLogger());
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);

        OkHttpClient httpClient = new OkHttpClient.Builder()
                .addInterceptor(loggingInterceptor).build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(url)
                .client(httpClient)
                .build();

        // Retrofit generates the EPMPService implementation; all requests go through it.
        service = retrofit.create(EPMPService.class);
    }

    /**
     * Creates the instance lazily, and builds a new one when Utility's current port or IP differs
     * from the values the existing instance was built with.
     */
    public static EPMPHTTPHelper getInstance() {
        if (instance == null) {
            instance = new EPMPHTTPHelper();
        } else {
            if (!instance.port.equals(Utility.getPortNumber()) || !instance.ip.equals(Utility.readSMIP())) {
                InstallerLog.i(TAG, "Changing ePMP HTTP port");
                instance = new EPMPHTTPHelper();
            }
        }
        return instance;
    }

    /**
     * Only checks that both stored values are non-empty; it does not ask the device whether the
     * session is still valid.
     */
    public static boolean isLoggedIn() {
        PrefManager pm = PrefManager.getInstance();

        String cookie = pm.getString("cookie");
        String token = pm.getString("token");

        return !TextUtils.isEmpty(cookie) && !TextUtils.isEmpty(token);
    }

    /**
     * First attempt uses the default username as the key; on auth_failed the overload below falls
     * back to a stored custom key.
     */
    public void login(final LoginCallback callback) {
        login(callback, USERNAME);
    }

    /**
     * Posts the credentials. On HTTP 200 with a body, it parses the JSON. An empty msg means
     * success: the cookie and stok are stored and onLogin fires. Any other outcome reaches exactly
     * one of onLoginFail or onAuthFail, possibly after one retry.
     */
    public void login(final LoginCallback callback, final String key) {
        Call<ResponseBody> call = instance.service.login(USERNAME, key);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response != null && response.code() == 200 && response.body() != null) {
                    try {
                        String respBodyStr = response.body().string();
                        JSONObject json = new JSONObject(respBodyStr);
                        PrefManager pm = PrefManager.getInstance();

                        String error = json.optString(MSG);

                        // A non-empty msg field means the device refused the login.
                        if (!TextUtils.isEmpty(error)) {
                            if (ERR_AUTH_FAILED.equals(error)) {
                                // Only an attempt with the default key retries. The retry passes
                                // the custom key, so a second auth_failed falls through to
                                // onAuthFail below instead of looping.
                                if (USERNAME.equals(key)) {
                                    // If user is using default EPMP password
                                    InstallerLog.e(TAG, "default Installer login failed!");
                                    String installerKey = PrefManager.getInstance().getString("ePMP_HTTP_PASS");
                                    // Retrying with an empty key or the default key would repeat
                                    // the same rejected attempt, so it reports auth failure
                                    // directly.
                                    if (TextUtils.isEmpty(installerKey) || USERNAME.equals(installerKey)) {
                                        InstallerLog.e(TAG, "Custom installer key does not exist");
                                        callback.onAuthFail();
                                    } else {
                                        InstallerLog.i(TAG, "Attempting login with custom installer key..");
                                        login(callback, installerKey);
                                    }
                                    return;
                                }

                                callback.onAuthFail();
                                return;
                            }

                            // Other device errors wipe the stored session, so later calls report
                            // ERR_LOGIN until a new login succeeds.
                            error = "Login Error: " + error;
                            pm.putString("cookie", "");
                            pm.putString("token", "");
                            callback.onLoginFail(error);
                            return;
                        }

                        Headers headers = response.headers();
                        // Keeps only the name=value part of Set-Cookie, e.g. "sid=abc; Path=/"
                        // becomes "sid=abc". A missing header throws here and is reported through
                        // onLoginFail by the catch below.
                        String cookie = headers.get("Set-Cookie").split(";")[0];
                        // getString throws if stok is absent, which is also caught and reported as
                        // a login failure.
                        String stok = json.getString("stok");

                        InstallerLog.i(TAG, "Session Token received");
                        InstallerLog.i(TAG, "Cookie received");

                        // These two preferences are the session state every other method reads.
                        pm.putString("cookie", cookie);
                        pm.putString("token", stok);

                        callback.onLogin();
                    } catch (Exception e) {
                        String resp = "Login failed: " + e.getMessage();
                        InstallerLog.e(TAG, e);
                        callback.onLoginFail(resp);
                    }
                    return;
                }

                // Reached for non-200 codes or an empty body.
                callback.onLoginFail("Login failed: HTTP Error: " + response.code());
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                String error = "Login failed: " + t.getMessage();
                InstallerLog.e(TAG, t);
                callback.onLoginFail(error);
            }
        });
    }

    /**
     * Does nothing without a stored session. The stored pair is cleared only when the device
     * replies success 1, so a failed logout leaves it in place.
     */
    public void logout() {
        InstallerLog.i(TAG, "logout");

        final PrefManager pm = PrefManager.getInstance();

        String cookie = pm.getString("cookie");
        String stok = pm.getString("token");

        if (TextUtils.isEmpty(cookie) || TextUtils.isEmpty(stok)) {
            return;
        }

        // Logout sends the combined cookie string plus the bare stok.
        String cookies = cookie + USR_NAME_TYPE + stok;
        InstallerLog.i(TAG, "Sending logout with session cookies");

        Call<ResponseBody> call = service.logout(cookies, stok);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String respBodyStr = response.body().string();
                    JSONObject json = new JSONObject(respBodyStr);
                    // getInt throws if success is missing; the catch only logs, so the stored
                    // session survives.
                    if (1 == json.getInt("success")) {
                        pm.putString("cookie", "");
                        pm.putString("token", "");
                    }

                } catch (Exception e) {
                    InstallerLog.e(TAG, "Logout failed!!");
                    InstallerLog.e(TAG, e);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                InstallerLog.e(TAG, "Logout failed!!");
                InstallerLog.e(TAG, t);
            }
        });

    }

    /**
     * Returns ERR_LOGIN without sending a request when no session is stored.
     */
    public void getAlign(final AlignDataCallback callback) {
        PrefManager pm = PrefManager.getInstance();

        String cookie = pm.getString("cookie");
        String token = pm.getString("token");

        if (TextUtils.isEmpty(cookie) || TextUtils.isEmpty(token)) {
            callback.onAlignError(ERR_LOGIN);
            return;
        }

        // Unlike logout, this call passes the raw cookie and token rather than the combined
        // string.
        Call<ResponseBody> call = instance.service.getAlignmentData(cookie, token);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    Log.d(TAG, "ePMP Algnment receive");
                    String respBodyStr = response.body().string();
                    JSONObject json = new JSONObject(respBodyStr);

                    String error = json.optString(MSG);

                    // auth_failed is mapped to ERR_LOGIN so callers can trigger a new login; other
                    // messages are prefixed with "Error: ".
                    if (!TextUtils.isEmpty(error)) {
                        if (ERR_AUTH_FAILED.equals(error)) {
                            callback.onAlignError(ERR_LOGIN);
                        } else {
                            callback.onAlignError(ERROR + error);
                        }
                        return;
                    }

                    // Each field is read as an int and widened to float. getInt throws if a field
                    // is missing or not numeric, and the catch reports that through onAlignError.
                    float ch0 = json.getInt("eAlignRSSIch0");//ch0
                    float ch1 = json.getInt("eAlignRSSIch1");//ch1
                    float combine = json.getInt("eAlignRSSIcombine");//combine

                    AlignUnits alignUnits = new AlignUnits();

                    alignUnits.currentDbm = combine;
                    alignUnits.radioDbmVertical = ch0;
                    alignUnits.radioDbmHorizontal = ch1;
                    // ssr is the difference between the two channels, e.g. ch0 -50 and ch1 -53
                    // give 3.
                    alignUnits.ssr = ch0 - ch1;

                    callback.onAlignUpdate(alignUnits);
                } catch (Exception e) {
                    InstallerLog.e(TAG, e);
                    callback.onAlignError(ERROR + e.getMessage());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                InstallerLog.e(TAG, t);
                callback.onAlignError("Failed to get SM alignment: " + t.getMessage());
            }
        });

    }

    /**
     * Overwrites epmp.json in the app's files directory with the given text, then uploads that
     * file. configSM(callback) without a file therefore sends whatever was written here last.
     */
    public void uploadWorkOrderConfig(String config, ConfigCallback callback) {
        try {
            File cfgFileLoc = new File(CambiumApplication.getAppContext().getFilesDir(), "epmp.json");
            FileUtils.writeStringToFile(cfgFileLoc, config, "UTF-8");
            configSM(callback, cfgFileLoc);
        } catch (IOException e) {
            e.printStackTrace();
            InstallerLog.e(TAG, "Unable to write work order staging config to file" + e.getMessage());
            // A write failure is reported through onConfigError and no request is sent.
            callback.onConfigError("Unable to write work order staging config to file, " + e.getMessage());
        }
    }

    /**
     * Always uploads the fixed epmp.json file from the app's files directory.
     */
    public void configSM(final ConfigCallback callback) {
        Context ctx = CambiumApplication.getAppContext();
        File cfgFileLoc = new File(ctx.getFilesDir(), "epmp.json");
        configSM(callback, cfgFileLoc);
    }

    /**
     * Sends the file as a multipart part named "image" with JSON content type, authenticated by
     * the raw cookie and token.
     */
    public void configSM(final ConfigCallback callback, File cfgFileLoc) {
        PrefManager pm = PrefManager.getInstance();

        String cookie = pm.getString("cookie");
        String token = pm.getString("token");

        if (TextUtils.isEmpty(cookie) || TextUtils.isEmpty(token)) {
            callback.onConfigError(ERR_LOGIN);
            return;
        }

        RequestBody requestFile =
                RequestBody.create(MediaType.parse("application/json"), cfgFileLoc);

        MultipartBody.Part body =
                MultipartBody.Part.createFormData("image", cfgFileLoc.getName(), requestFile);

        Call<ResponseBody> call = instance.service.config(cookie, token, body);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // A non-200 code or empty body goes to the else branch, which reports "Invalid
                // Response" without logging out.
                if (response != null && response.code() == 200 && response.body() != null) {
                    try {
                        String respBodyStr = response.body().string();
                        JSONObject json = new JSONObject(respBodyStr);

                        int success = json.optInt("success");
                        // optInt yields 0 when success is absent, so a missing field is handled as
                        // a failure.
                        if (success == 1) {
                            callback.onConfigSuccess();
                            // The session is closed after reporting success, so a later call needs
                            // a new login.
                            logout();
                        } else {
                            InstallerLog.e(TAG, respBodyStr);
                            String error = json.optString(MSG);
                            // An auth failure returns ERR_LOGIN without calling logout.
                            if (ERR_AUTH_FAILED.equals(error)) {
                                callback.onConfigError(ERR_LOGIN);
                                return;
                            }

                            // A non-empty err field is reported directly. Otherwise the
                            // device_props entries are listed one per line; e.g. {"a":1} gives
                            // "Config Error: a: 1", with trim removing the final newline.
                            error = json.optString("err");
                            if (TextUtils.isEmpty(error)) {
                                StringBuilder sb = new StringBuilder("Config Error: ");
                                JSONObject props = json.optJSONObject("device_props");
                                if (props != null) {
                                    for (Iterator<String> iter = props.keys(); iter.hasNext(); ) {
                                        String key = iter.next();
                                        sb.append(key).append(": ").append(props.get(key)).append("\n");
                                    }
                                } else {
                                    sb.append("Please check template compatibility");
                                }
                                callback.onConfigError(sb.toString().trim());
                            } else {
                                callback.onConfigError(CONFIG_UPLOAD_ERROR + error);
                            }
                            logout();
                        }
                    } catch (Exception e) {
                        callback.onConfigError(CONFIG_UPLOAD_ERROR + e.getMessage());
                        logout();
                    }
                } else {
                    callback.onConfigError(CONFIG_UPLOAD_ERROR + "Invalid Response");
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                callback.onConfigError(CONFIG_UPLOAD_ERROR + t.getMessage());
                logout();
            }
        });
    }

    /**
     * Uploads a firmware image as multipart form data, using the combined cookie string and the
     * stok.
     */
    public void uploadSWImg(File imgFileLoc, final UploadCallback callback) {
        PrefManager pm = PrefManager.getInstance();

        String cookie = pm.getString("cookie");
        String token = pm.getString("token");

        if (TextUtils.isEmpty(cookie) || TextUtils.isEmpty(token)) {
            callback.onUploadError(ERR_LOGIN);
            return;
        }

        String cookies = cookie + USR_NAME_TYPE + token;

        RequestBody requestFile =
                RequestBody.create(MediaType.parse("multipart/form-data"), imgFileLoc);

        // MultipartBody.Part is used to send also the actual file name
        MultipartBody.Part body =
                MultipartBody.Part.createFormData("image", imgFileLoc.getName(), requestFile);

        Call<ResponseBody> call = instance.service.uploadSWImage(cookies, token, body);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String respBodyStr = response.body().string();
                    // An empty body is logged and still reported as a successful upload.
                    if ("".equals(respBodyStr)) {
                        InstallerLog.e(TAG, "Empty response!");
                        callback.onUploadSuccess();
                        return;
                    }

                    JSONObject json = new JSONObject(respBodyStr);
                    String error = json.optString(MSG);
                    // auth_failed maps to ERR_LOGIN. Success is recognised only by this exact msg
                    // text, and any other msg, including an empty one, is an upload error.
                    if (ERR_AUTH_FAILED.equals(error)) {
                        callback.onUploadError(ERR_LOGIN);
                    } else {
                        if ("File uploaded successfully".equals(error)) {
                            callback.onUploadSuccess();
                        } else {
                            callback.onUploadError("HTTP File Upload Error: " + error);
                        }
                    }
                } catch (JSONException e) {
                    callback.onUploadError("Upload Error: Invalid response from SM.");
                    InstallerLog.e(TAG, e);
                } catch (Exception e) {
                    callback.onUploadError("HTTP File Upload Error: " + e.getMessage());
                    InstallerLog.e(TAG, e);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Throwables without a message get a fixed text instead of "null".
                if (!TextUtils.isEmpty(t.getMessage())) {
                    callback.onUploadError("HTTP File upload failed: " + t.getMessage());
                } else {
                    callback.onUploadError("HTTP File upload failed!");
                }
                InstallerLog.e(TAG, t);
            }
        });
    }

    /**
     * Polls the device once for upgrade progress and reports a single stage per call, so callers
     * must repeat it until success or error. Unlike the other calls, it sends the request even
     * when no session is stored.
     */
    public void getSWUpgradeStatus(final SWUpgradeCallback callback) {
        PrefManager pm = PrefManager.getInstance();

        final String cookie = pm.getString("cookie");
        String token = pm.getString("token");

        String cookies = cookie + USR_NAME_TYPE + token;

        Call<ResponseBody> call = service.getUploadStatus(cookies, token);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {

                    String respBodyStr = response.body().string();
                    JSONObject json = new JSONObject(respBodyStr);

                    // optInt returns 0 for missing fields. A body with neither field therefore
                    // takes the status 0 error branch, and optString gives an empty error text if
                    // error is also absent.
                    int status = json.optInt("status");
                    int success = json.optInt("success");

                    // status 0 with success and status 1 both end up reporting the image upload
                    switch (status) {
                        case 0:
                            // The break leads to the progress call after the switch, so status 0
                            // with success 1 gives "Please wait" followed by "Uploading image to
                            // device".
                            if (success == 1) {
                                callback.onUpgradeProgress("Please wait");
                                break;
                            } else {
                                String error = json.optString("error");
                                callback.onUpgradeError(error);
                            }
                            return;
                        case 1:
                            break;
                        case 2:
                            callback.onUpgradeProgress("Verifying SHA2 signature");
                            return;
                        case 3:
                            callback.onUpgradeProgress("Executing pre-update script");
                            return;
                        case 4:
                            callback.onUpgradeProgress("Uploading image to flash");
                            return;
                        case 5:
                            callback.onUpgradeProgress("Uploading u-boot to flash");
                            return;
                        case 6:
                            callback.onUpgradeProgress("Executing post-update script");
                            return;
                        // Status 7 is the only value reported as completion.
                        case 7:
                            callback.onUpgradeSuccess();
                            return;
                        case 8:
                            callback.onUpgradeProgress("Executing config down-grade script");
                            return;
                        case 9:
                            callback.onUpgradeProgress(FLASH_REBOOT);
                            return;
                        case 10:
                            callback.onUpgradeProgress("Rebooting\u2026");
                            return;
                        // Unknown status values produce no callback at all.
                        default:
                            return;
                    }
                    callback.onUpgradeProgress("Uploading image to device");

                } catch (Exception e) {
                    callback.onUpgradeError(e.getMessage());
                    InstallerLog.e(TAG, e);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (!TextUtils.isEmpty(t.getMessage())) {
                    callback.onUpgradeError("status check failed: " + t.getMessage());
                } else {
                    callback.onUpgradeError("status check failed!");
                }
                InstallerLog.e(TAG, t);
            }
        });
    }

    /**
     * onAuthFail fires when the device rejects the credentials and no further retry applies.
     * onLoginFail carries every other failure as text.
     */
    public interface LoginCallback {
        void onLogin();

        void onLoginFail(String msg);

        void onAuthFail();
    }

    /**
     * onAlignError receives ERR_LOGIN for session problems, and descriptive text otherwise.
     */
    public interface AlignDataCallback {
        void onAlignError(String msg);

        void onAlignUpdate(AlignUnits alignUnits);
    }

    /**
     * Both outcomes are delivered after the device responds or the request fails; a successful
     * config also ends the session.
     */
    public interface ConfigCallback {
        void onConfigSuccess();

        void onConfigError(String msg);
    }

    /**
     * onUploadError receives ERR_LOGIN or a prefixed message; onUploadSuccess also covers an empty
     * response body.
     */
    public interface UploadCallback {
        void onUploadError(String msg);

        void onUploadSuccess();
    }

    /**
     * Each status poll produces at most one of these calls, except status 0 with success 1, which
     * gives two progress calls.
     */
    public interface SWUpgradeCallback {
        void onUpgradeError(String msg);

        void onUpgradeProgress(String msg);

        void onUpgradeSuccess();
    }
}
