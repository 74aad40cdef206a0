/*
 * Talks to a device's web interface over HTTP through a Retrofit service. It logs in to obtain a
 * session ID and ESN, then uses them to toggle SNMP permission, upload and apply a JSON
 * configuration file, poll the apply status, and log out. A single shared instance holds the
 * service built from the stored IP and port, together with the parsed session and ESN. Each
 * request method first rechecks the stored address, which may replace that instance, and then
 * sends through instance.service. Results arrive asynchronously through the nested callback
 * interfaces, with failures passed as message strings. Upload and apply send the session and ESN
 * that login fills in.
 */
package com.dallator.cnArcher.utils;

import android.text.TextUtils;

import com.dallator.cnArcher.CambiumApplication;
import com.dallator.cnArcher.R;
import com.dallator.cnArcher.base.snmp.SNMPPermissionCallback;
import com.dallator.cnArcher.features.upgrade.ExtractHelper;
import com.dallator.cnArcher.services.PMPService;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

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

public class PMPHttpHelper {
    private static final String TAG = PMPHttpHelper.class.getSimpleName();

    private static final String MAC_ESN = "mac_esn";
    private static final String SESSION = "Session";
    private static final String USER_ID = "<div id=\"userid\">";
    private static final String NONE_USER = "Logged in as none";
    private static final String INSTALLER = "INSTALLER";
    private static final String HTTP_ERR = "HTTP Error: ";
    private static final String UNEXPECTED_RESPONSE = "unexpected response";
    private static final String INVALID_IP_PORT = "Invalid IP or port";

    public static final String ERR_AUTH_FAILED = "Invalid user, authentication failed.";
    public static final String SUCCESS_MSG = "Configuration file \"pmp\",  triggered from Web GUI, successfully imported.";

    /**
     * Lazily created shared helper. checkIPPortChange() replaces it whenever the stored address
     * changes, so callers should not keep a reference across calls.
     */
    private static PMPHttpHelper instance;
    private PMPService service;
    /**
     * Session ID parsed from the login page. changeSNMPPermission() overwrites it from
     * preferences, and it is sent by upload, apply and status requests.
     */
    private String session;
    /**
     * ESN parsed from the login page. It is filled only while empty, so it keeps the first value
     * seen by this instance.
     */
    private String esn;

    /**
     * Address captured once at construction. It builds the base URL and is compared against the
     * stored values to detect a change.
     */
    private final String ip = Utility.readSMIP();
    private final String port = Utility.getPortNumber();

    public static PMPHttpHelper getInstance() {
        if (instance == null) {
            instance = new PMPHttpHelper();
        }
        return instance;
    }

    private PMPHttpHelper() {
        String url = "http://" + ip + ":" + port;

        HttpLoggingInterceptor logging = new HttpLoggingInterceptor(CambiumApplication.getAppLogger());
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);

        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(logging).build();

        Retrofit retrofit = new Retrofit.Builder().baseUrl(url).client(client).build();
        service = retrofit.create(PMPService.class);
    }

    /**
     * Rereads the stored IP and port and returns whether they pass the ValidationUtils checks.
     * Every public request method returns its INVALID_IP_PORT error on false.
     */
    private boolean checkIPPortChange() {
        String wac_ip = Utility.readSMIP();
        String wac_port = Utility.getPortNumber();
        if (ValidationUtils.isValidIP(wac_ip) && !ValidationUtils.isValidPort(wac_port)) {
            // A changed address creates a fresh helper with its own service and empty session and
            // ESN. This object stays alive, but later sends go through the new instance.
            if (!ip.equals(wac_ip) || !port.equals(wac_port)) {
                InstallerLog.i(TAG, "Changing IP/Port..");
                instance =  new PMPHttpHelper();
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Logs in with the stored credentials and scans the returned page for the ESN and Session
     * values. The session is saved in preferences so that changeSNMPPermission() can reuse it.
     * Outcomes are reported as onLogin, onAuthFailed or onLoginFail.
     */
    public void login(LoginCallback callback) {
        if (!checkIPPortChange()) {
            callback.onLoginFail(INVALID_IP_PORT);
            return;
        }
        // After an address change, the new instance does the login so that its own session and ESN
        // fields get filled.
        if (instance != this) {
            instance.login(callback);
            return;
        }
        String user = PMPUtils.getPMPUsername();
        String pass = PMPUtils.getPMPPassword();
        instance.service.login(user, pass).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Any non-200 code or a missing body counts as an authentication failure rather
                // than a login error.
                if (response != null && response.code() == 200 && response.body() != null) {
                    try {
                        // Cleared first so that a page without a Session line reports "No Session
                        // ID" instead of keeping an old value.
                        session = null;
                        Scanner scanner = new Scanner(response.body().string());
                        while (scanner.hasNext()) {
                            String line = scanner.nextLine();
                            // Takes exactly 12 characters after "mac_esn=". A shorter remainder
                            // throws, and the catch below turns that into onLoginFail.
                            if (TextUtils.isEmpty(esn) && line.contains(MAC_ESN + "=")) {
                                // Extract ESN, should be 12 chars long
                                int start = line.indexOf(MAC_ESN + "=") + (MAC_ESN + "=").length();
                                esn = line.substring(start, start + 12);
                            }
                            // Session runs from just after "Session=" to the last double quote on
                            // the line. For example, the line value="Session=ab12" gives "ab12".
                            if (line.contains(SESSION + "=")) {
                                // Extract Session ID
                                session = line.substring(line.indexOf(SESSION + "=") + (SESSION + "=").length(), line.lastIndexOf("\""));
                                InstallerLog.d(TAG, "Session Id received");
                                PMPUtils.setSession(session);
                                // The ESN must appear on or before the session line, because
                                // scanning stops here.
                                break;
                            }
                        }
                        if (!TextUtils.isEmpty(session)) {
                            callback.onLogin();
                        } else {
                            callback.onLoginFail("No Session ID");
                        }
                    } catch (Exception e) {
                        String msg = "Login failed: " + e.getMessage();
                        InstallerLog.e(TAG, e);
                        callback.onLoginFail(msg);
                    }
                } else {
                    // A network failure arrives instead through onFailure, reported as
                    // onLoginFail.
                    callback.onAuthFailed();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                String msg = "Login failed: " + t.getMessage();
                InstallerLog.e(TAG, t);
                callback.onLoginFail(msg);
            }
        });
    }

    /**
     * Ends the device session using the ESN. The callback is optional.
     */
    public void logout(final LogoutCallback callback) {
        InstallerLog.i(TAG, "Attempting logout");
        if (!checkIPPortChange()) {
            if (callback != null) {
                callback.onLogoutFailed(INVALID_IP_PORT);
            }
            return;
        }
        // An empty session or the value "0" is treated as already logged out, so no request is
        // made.
        if (TextUtils.isEmpty(session) || session.equals("0")) {
            InstallerLog.d(TAG, "No session");
            if (callback != null) {
                callback.onLogout();
            }
        } else {
            // Any HTTP response, including error codes, counts as a successful logout and clears
            // the stored session. Only a transport failure reports onLogoutFailed.
            instance.service.logout(esn).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    InstallerLog.i(TAG, "Logout successful!");
                    if (callback != null) {
                        callback.onLogout();
                    }
                    PMPUtils.removeSession();
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    String msg = "Logout failed: " + t.getMessage();
                    InstallerLog.e(TAG, msg);
                    if (callback != null) {
                        callback.onLogoutFailed(msg);
                    }
                }
            });
        }
    }

    /**
     * Sets SNMP to read-only or writable using the stored session, logging in first when there is
     * none. The flag is inverted for the service call, so setReadOnly=true sends false.
     */
    public void changeSNMPPermission(boolean setReadOnly, SNMPPermissionCallback callback) {
        if (!checkIPPortChange()) {
            callback.onSNMPPermissionError(setReadOnly, INVALID_IP_PORT);
            return;
        }
        // After a successful login, the whole method runs again, picking up the session that login
        // just saved. Auth and login failures drop the stored session before reporting.
        LoginCallback loginCallback = new LoginCallback() {
            @Override
            public void onLogin() {
                changeSNMPPermission(setReadOnly, callback);
            }

            @Override
            public void onAuthFailed() {
                PMPUtils.removeSession();
                callback.onSNMPPermissionError(setReadOnly, ERR_AUTH_FAILED);

            }

            @Override
            public void onLoginFail(String info) {
                PMPUtils.removeSession();
                callback.onSNMPPermissionError(setReadOnly, info);

            }
        };

        // The preference value is used instead of this.session, so a session saved by another
        // helper instance still applies.
        session = PMPUtils.getSession();
        InstallerLog.d(TAG, "changeSNMPPermission: session present: " + !TextUtils.isEmpty(session));
        if (TextUtils.isEmpty(session)) {
            login(loginCallback);
        } else {
            instance.service.changeSNMP(session, !setReadOnly).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    // A 401 means the session has expired, so it triggers a fresh login followed
                    // by a retry through loginCallback.
                    if (response.code() == 401) {
                        login(loginCallback);
                    } else if (response.code() == 200) {
                        // Success requires a line containing "Changes Updated". A 200 page without
                        // it is reported as an authentication failure.
                        try (Scanner scanner = new Scanner(response.body().string()).useDelimiter("\n")) {
                            boolean updated = false;
                            while (scanner.hasNext()) {
                                String line = scanner.nextLine();
                                if (line.contains("Changes Updated")) {
                                    updated = true;
                                    break;
                                }
                            }
                            if (updated) {
                                callback.onSNMPPermissionChanged(setReadOnly);
                            } else {
                                callback.onSNMPPermissionError(setReadOnly, ERR_AUTH_FAILED);
                            }
                        } catch (IOException e) {
                            callback.onSNMPPermissionError(setReadOnly, e.getMessage());
                        }
                    } else {
                        callback.onSNMPPermissionError(setReadOnly, "Error Code: " + response.code());
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    callback.onSNMPPermissionError(setReadOnly, t.getMessage());
                }
            });
        }
    }

    /**
     * Uploads the default configuration file "pmp.cfg" from the app's files directory.
     */
    public void uploadConfig(ConfigCallback callback) {
        File file = new File(CambiumApplication.getAppContext().getFilesDir(), "pmp.cfg");
        uploadConfig(callback, file);
    }

    /**
     * Writes the given configuration text to "pmp_wo.cfg", overwriting any earlier copy, then
     * uploads it. A write failure goes to onConfigError and no upload is attempted.
     */
    public void uploadWorkOrderConfig(String wowConfig, ConfigCallback callback) {
        File tempFile = null;
        try {
            tempFile = new File(CambiumApplication.getAppContext().getFilesDir(), "pmp_wo.cfg");
            FileUtils.writeStringToFile(tempFile, wowConfig, "UTF-8");
            uploadConfig(callback, tempFile);
        } catch (IOException e) {
            e.printStackTrace();
            String msg = "Unable to write work order staging config to file";
            InstallerLog.e(TAG, msg + e.getMessage());
            callback.onConfigError(msg + ", " + e.getMessage());
        }
    }

    /**
     * Makes sure the JSON file carries the cfgFileString and cfgFileVersion keys, then posts it as
     * multipart form data with the session and ESN. Unparsable JSON or an IO error stops the call
     * before any request is sent.
     */
    private void uploadConfig(ConfigCallback callback, File file) {
        if (!checkIPPortChange()) {
            callback.onConfigError(INVALID_IP_PORT);
            return;
        }
        try {
            // Check config file content
            InstallerLog.i(TAG, "uploadConfig: Checking Config file contents");
            JSONObject json = ExtractHelper.getJsonFromFile(file);
            boolean update = false;
            // Missing keys get fixed default values, and the file is rewritten only when at least
            // one key was added.
            if (!json.has("cfgFileString")) {
                json.put("cfgFileString", "Canopy configuration file");
                update = true;
            }
            if (!json.has("cfgFileVersion")) {
                json.put("cfgFileVersion", "1.0");
                update = true;
            }
            // Rewrite the file with the added required contents
            if (update) {
                InstallerLog.i(TAG, "uploadConfig: added required content");
                FileUtils.writeStringToFile(file, json.toString(), "UTF-8");
                // Points at the same file name under the app files directory, which is where both
                // callers keep their files.
                file = new File(CambiumApplication.getAppContext().getFilesDir(), file.getName());
            }
        } catch (JSONException e) {
            callback.onConfigError("Invalid Content. Contact cnMaestro admin.");
            return;
        } catch (IOException e) {
            callback.onConfigError(e.getMessage());
            return;
        }

        // The file part is named "fileUpload" and carries the upload file name "pmp", whatever the
        // local file is called.
        MultipartBody.Part body = MultipartBody.Part.createFormData("fileUpload", "pmp", RequestBody.create(MediaType.parse("multipart/form-data"), file));
        MultipartBody.Part sess = MultipartBody.Part.createFormData(SESSION, session);
        MultipartBody.Part espn = MultipartBody.Part.createFormData(MAC_ESN, esn);
        // Cookie name combines the session prefix with the ESN. For example, ESN "X1" and session
        // "42" give "Session_X1=42".
        String sessionCookie = SESSION + "_" + esn + "=" + session;

        MultipartBody multipart = new MultipartBody.Builder().setType(MultipartBody.FORM).addPart(sess).addPart(espn).addPart(body).build();

        instance.service.uploadConfig(multipart, sessionCookie).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String msg;
                    // A 200 page is checked for the auth-failure text before the success text, so
                    // a page containing both reports an error. Any exception, such as a null body,
                    // goes to onConfigError.
                    if (response.code() == 200) {
                        msg = response.body().string();
                        if (msg.contains(ERR_AUTH_FAILED)) {
                            InstallerLog.e(TAG, ERR_AUTH_FAILED);
                            callback.onConfigError(ERR_AUTH_FAILED);
                        } else if (msg.contains("Done receiving file.")) {
                            callback.onConfigSuccess();
                        } else {
                            callback.onConfigError(UNEXPECTED_RESPONSE);
                        }
                    } else if (response.code() == 401) {
                        InstallerLog.e(TAG, "Unauthorized Error: " + response.toString());
                        callback.onConfigError(HTTP_ERR + response.toString());
                    } else {
                        // Other codes read the error body and apply the same text checks, so a
                        // non-200 page that reports "Done receiving file." still counts as
                        // success.
                        ResponseBody errBody = response.isSuccessful() ? response.body() : response.errorBody();
                        msg = errBody != null ? errBody.string() : "";
                        if (msg.contains(ERR_AUTH_FAILED)) {
                            InstallerLog.e(TAG, ERR_AUTH_FAILED);
                            callback.onConfigError(ERR_AUTH_FAILED);
                        } else if (msg.contains("Done receiving file.")) {
                            callback.onConfigSuccess();
                        } else {
                            callback.onConfigError(UNEXPECTED_RESPONSE);
                        }
                    }
                } catch (Exception e) {
                    callback.onConfigError(e.getMessage());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                callback.onConfigError(t.getMessage());
            }
        });
    }

    /**
     * Submits the apply-configuration form with the session and ESN, then interprets the returned
     * page.
     */
    public void applyConfig(ApplyConfigCallback callback) {
        if (!checkIPPortChange()) {
            callback.onConfigNotApplied(INVALID_IP_PORT);
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("OK", "Save Changes");
        params.put("webguisubmit", "submit");
        params.put("ApplyConfigFile", "Apply Configuration File");
        params.put(MAC_ESN, esn);
        params.put(SESSION, session);
        // Check order matters: a page mentioning INSTALLER is reported as insufficient privilege
        // even if it also says "Changes Updated".
        instance.service.applyConfig(params).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.code() == 200) {
                    try {
                        String resp = response.body().string();
                        InstallerLog.d(TAG, "Apply Config Res: " + resp);
                        if (resp.contains(INSTALLER)) {
                            callback.onConfigNotApplied(ResourceUtil.getString(R.string.config_insufficient_priv));
                        } else if (resp.contains("Changes Updated")) {
                            callback.onConfigApplied();
                        } else if (resp.contains(NONE_USER)) {
                            callback.onConfigNotApplied(NONE_USER);
                        } else if (resp.contains(USER_ID)) {
                            // Pass on the message shown in the userid block
                            resp = resp.substring(resp.indexOf(USER_ID) + USER_ID.length());
                            // Cuts out the userid block and turns each " <br /> " into a newline.
                            // For example, "A <br /> B</div><br/>" becomes "A\nB".
                            resp = resp.substring(0, resp.indexOf("</div><br/>"));
                            resp = resp.replaceAll(" <br /> ", "\n");
                            callback.onConfigNotApplied(resp);
                        } else {
                            callback.onConfigNotApplied(UNEXPECTED_RESPONSE);
                        }
                    } catch (IOException e) {
                        callback.onConfigNotApplied(HTTP_ERR + e.getMessage());
                    }
                } else {
                    if (response.code() == 401) {
                        InstallerLog.e(TAG, "Unauthorized access" + response.toString());
                        callback.onConfigNotApplied(ResourceUtil.getString(R.string.config_insufficient_priv));
                    } else {
                        callback.onConfigNotApplied(HTTP_ERR + response.code());
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                callback.onConfigNotApplied(t.getMessage());
            }
        });
    }

    /**
     * Fetches the configuration status page, passing the session parameter and percentage through
     * alongside this helper's own session field. It reports applied only when the last status line
     * contains SUCCESS_MSG.
     */
    public void getConfigStatusConfig(String session, int percentage, ApplyConfigCallback callback) {
        if (!checkIPPortChange()) {
            callback.onConfigNotApplied(INVALID_IP_PORT);
            return;
        }
        instance.service.getConfigStatus(session, percentage, this.session).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.code() != 200) {
                    callback.onConfigNotApplied(HTTP_ERR + response.code());
                } else {
                    try {
                        String content = response.body().string();
                        // Status text lies between these tags. Without the start tag, the reply is
                        // reported as a manifest error.
                        String startTag = "<span class='var log' id='ConfigFileStatus'><pre>";
                        String endTag = "</pre></span>";
                        int start = content.indexOf(startTag);
                        if (start == -1) {
                            callback.onConfigNotApplied("The manifest file has an error");
                            return;
                        }
                        int end = content.indexOf(endTag);
                        // Trims the text and collapses "\n \n" to a single newline, so blank
                        // separator lines do not end up as the last line.
                        String nucmStatus = content.substring(start + startTag.length(), end).trim().replaceAll("\n \n", "\n");
                        InstallerLog.d(TAG, nucmStatus);
                        String[] statusLines = nucmStatus.split("\n");
                        // nucmStatus is never empty after trimming in a way that leaves no
                        // elements, because split always returns at least one element; so lastLine
                        // always exists.
                        String lastLine = statusLines[statusLines.length - 1];
                        if (!lastLine.contains(SUCCESS_MSG)) {
                            // Collect the trailing lines that share the last line's 28-char timestamp prefix
                            if (lastLine.length() < 28) {
                                // A line too short to hold the 28-character prefix is passed on
                                // unchanged.
                                callback.onConfigNotApplied(lastLine);
                                return;
                            }
                            // The first 28 characters are treated as the prefix, and the rest is
                            // the message.
                            String dateStr = lastLine.substring(0, 28);
                            String nucmMsg = lastLine.substring(28);
                            // Walks upward while lines start with the same prefix, putting each
                            // message ahead of the ones already collected. For example, lines
                            // "P+a" and "P+b" give "a\nb". The first line with a different prefix
                            // stops the walk.
                            for (int i = statusLines.length - 2; i >= 0; i--) {
                                String line = statusLines[i];
                                if (!line.startsWith(dateStr)) {
                                    break;
                                }
                                nucmMsg = line.substring(28) + "\n" + nucmMsg;
                            }
                            callback.onConfigNotApplied(nucmMsg);
                        } else {
                            callback.onConfigApplied();
                        }
                    } catch (IOException e) {
                        callback.onConfigNotApplied("Unable to read config status");
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                callback.onConfigNotApplied(t.getMessage());
            }
        });
    }

    /**
     * Runs the ping on a new thread, so the callback fires on that background thread, not the UI
     * thread.
     */
    public static void isInternetAvailableAsync(PingTestCallback callback) {
        new Thread(() -> {
            boolean result = pingTest();
            callback.onInternetTestDone(result);
        }).start();
    }
    /**
     * Sends a single ping to a fixed address and blocks until the process exits. Exit code 0 means
     * reachable, and any exception yields false.
     */
    private static boolean pingTest() {
        InstallerLog.d(TAG, "executeCommand");
        Runtime runtime = Runtime.getRuntime();
        try {
            Process ping_process = runtime.exec("/system/bin/ping -c 1 " + "169.254.1.1");
            int exitValue = ping_process.waitFor();
            InstallerLog.d(TAG,"exitValue:" + exitValue);
            return (exitValue == 0);
        } catch (InterruptedException | IOException e) {
            e.printStackTrace();
            InstallerLog.d(TAG,"Exception:" + e);
        }
        return false;
    }

    /**
     * onAuthFailed covers a non-200 or bodiless login reply, and onLoginFail carries a message for
     * everything else.
     */
    public interface LoginCallback {
        void onLogin();

        void onAuthFailed();

        void onLoginFail(String msg);
    }

    public interface LogoutCallback {
        void onLogout();

        void onLogoutFailed(String msg);
    }

    /**
     * onConfigSuccess is called only when the reply contains "Done receiving file." and not the
     * auth-failure text.
     */
    public interface ConfigCallback {
        void onConfigSuccess();

        void onConfigError(String msg);
    }

    /**
     * Shared by applyConfig and getConfigStatusConfig, and onConfigNotApplied receives a
     * user-facing reason.
     */
    public interface ApplyConfigCallback {
        void onConfigApplied();

        void onConfigNotApplied(String msg);
    }

    public interface PingTestCallback {
        void onInternetTestDone(boolean isInternetOn);
    }
}
