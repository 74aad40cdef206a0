/*
 * Signs a user in through a chain of asynchronous Retrofit calls, where each callback starts the
 * next step and any failure ends in reportError. The on-premises path is one login POST. The cloud
 * path scrapes a CSRF token from the login page, then runs a form login, two SSO redirect hops,
 * the user and membership loads, an account choice (automatic or through a dialog) and finally an
 * account session. The fields isProcess, opening, result and user carry state across these
 * callbacks. login must be called first, and the caller's Result receives either success(user)
 * once the version check completes or one error call.
 */
package com.dallator.cnArcher.base.network;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.UrlQuerySanitizer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.dallator.cnArcher.R;
import com.dallator.cnArcher.base.pref.PrefManager;
import com.dallator.cnArcher.model.FeaturesModel;
import com.dallator.cnArcher.model.GenericErrorResponse;
import com.dallator.cnArcher.model.LoginErrorResponse;
import com.dallator.cnArcher.utils.CNMaestroUtils;
import com.dallator.cnArcher.utils.CommonUtility;
import com.dallator.cnArcher.utils.InstallerLog;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

import okhttp3.Headers;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginHelper {
    private static final String TAG = LoginHelper.class.getSimpleName();

    private static final String UTF_8 = "UTF-8";
    private static final String LOCATION = "Location";
    private static final String LOGIN = "/login";
    private static final String ERR_MSG_URL_UNREACHABLE = "cnMaestro url not accessible. Please check your network.";
    private static final String ERR_MSG_INVALID_CREDENTIALS = "Login Failed. Please check your login credentials..";
    /**
     * Holds the base Retrofit clients; a login step stores the per-account service client here,
     * and getFeaturesOfMyUser then reads it.
     */
    private RetrofitConfig retrofitConfig;
    /**
     * Index of the row checked in the account dialog; -1 means nothing is preselected when the
     * dialog opens.
     */
    private int lastCompanySelected = -1;
    private AlertDialog accountAlert;

    private Gson gson;
    private User user;
    /**
     * True from the moment login accepts a request until reportError or the success listener
     * clears it, so only one login chain runs at a time.
     */
    private boolean isProcess;
    /**
     * The callback of the login that is currently running; errors and success from every step are
     * routed to it.
     */
    private Result result;
    private Context context;
    /**
     * Set while an account chosen in the dialog is being opened, so repeated taps do not start a
     * second authentication.
     */
    private boolean opening = false;
    private boolean isAutoSignIn;
    private String email;
    /**
     * When set, an automatic cloud login reuses the saved account only if that account's
     * getCambiumId equals this value.
     */
    private String defOnBoardingId;

    public LoginHelper(Context context, RetrofitConfig retrofitConfig) {
        this.retrofitConfig = retrofitConfig;
        this.context = context;
        gson = new Gson();
    }

    /**
     * Posts the credentials to the on-premises endpoint and, on a body, parses it straight into
     * User; the cloud SSO steps are not used on this path.
     */
    private void authenticateOnPremisesUser(final String email, String pwd) {
        Call<ResponseBody> loginCall = retrofitConfig.getRetrofitSupportCenter().create(LoginServices.class).onPremisesLogin(new OnPremisesUser(email, pwd));
        InstallerLog.d(TAG, "authenticateOnPremisesUser :: onPremisesLogin");
        loginCall.enqueue(new Callback<ResponseBody>() {

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                InstallerLog.i(TAG, "authenticateOnPremisesUser::onResponse: ");
                if (response.body() != null) {
                    try {
                        // The service base is the support-center base plus "0/cn-srv/"; it is
                        // saved as the last login and becomes the service client before the
                        // features call, which depends on it.
                        String baseUrl = retrofitConfig.getRetrofitSupportCenter().baseUrl().toString() + "0/cn-srv/";
                        CNMaestroUtils.saveLastLogin("2", baseUrl, email, "cnmaestro_on_premises", isAutoSignIn);
                        retrofitConfig.setServiceRetrofit(retrofitConfig.getRetrofit(baseUrl));
                        user = gson.fromJson(response.body().string(), User.class);
                        // On-premises users get active index 0, matching the "0" segment in the
                        // service base above.
                        user.setActiveIndex(0);
                        opening = false;
                        InstallerLog.d(TAG, "Logged in onPremises user :: " + user.toString());
                        getFeaturesOfMyUser();
                        // Success is reported only from httpCompletedListener once the version
                        // request finishes; the features request runs alongside it and does not
                        // gate success.
                        new GenericCnMaestroAPIHelper().getOnPremisesVersion(httpCompletedListener);
                    } catch (Exception e) {
                        reportError("Error while parsing onpremises user response", e);
                    }
                } else if (response.errorBody() != null) {
                    try {
                        String errorBody = response.errorBody().string();
                        InstallerLog.e(TAG, "authenticateOnPremisesUser::onResponse: " + errorBody);
                        int statusCode = response.code();
                        try {
                            // The error body is tried first as GenericErrorResponse and, if that
                            // parse or its getters throw, as LoginErrorResponse; the string is
                            // read once so both attempts can use it.
                            GenericErrorResponse error = new Gson().fromJson(errorBody, GenericErrorResponse.class);
                            reportError(error.getError().getMessage(), statusCode);
                        } catch (Exception e) {
                            LoginErrorResponse error = new Gson().fromJson(errorBody, LoginErrorResponse.class);
                            reportError(error.getError().getMessage(), statusCode);
                        }
                    } catch (Exception e) {
                        InstallerLog.e(TAG, e);
                        // Reached when the error body cannot be read or neither shape fits, so the
                        // caller still gets the HTTP status with a generic message.
                        reportError("Login Error", response.code(), e);
                    }
                } else {
                    reportError(response.message(), response.code());
                }
            }


            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                reportError("Login Failed", t);
            }
        });
    }

    /**
     * Entry point. While a login is running, a new request is rejected with error code -1 and the
     * running login keeps its own result callback; otherwise the flags are set and the on-premises
     * or cloud chain starts.
     */
    public void login(String email, String pwd, boolean isAutoSignIn, Result result, boolean isOnPremises) {
        // The rejection is delivered straight to the caller that was turned away; result is
        // replaced only after the busy check.
        if (isProcess) {
            InstallerLog.e(TAG, "Previous login in already in process.Please wait..");
            if (result != null)
                result.error("Previous login in already in process.Please wait..", -1, null);
            return;
        }
        this.result = result;
        isProcess = true;
        this.isAutoSignIn = isAutoSignIn;
        this.email = email;
        if (isOnPremises) {
            authenticateOnPremisesUser(email, pwd);
        } else {
            getCSRFToken(email, pwd);
        }
    }

    /**
     * Must be set before login to affect the automatic account choice in membershipsLoaded;
     * nothing here clears it.
     */
    public void setDeferredOnBoardingId(String id) {
        defOnBoardingId = id;
    }

    /**
     * First cloud step: fetches the login page and extracts the hidden csrf_token field so the
     * form login can submit it.
     */
    private void getCSRFToken(final String email, final String pwd) {
        final Call<ResponseBody> call = retrofitConfig.getRetrofitSupportCenter().create(LoginServices.class).login();

        InstallerLog.d(TAG, "Initiating login for Cloud : getCSRFToken ");

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                if (response.code() == 200) {
                    String token = "";
                    try {
                        // Takes the text between the hidden-input prefix and the next closing
                        // quote-bracket; if the marker is missing, the exception is logged and the
                        // empty token is still sent on.
                        token = response.body().string().split("<input type=\"hidden\" name=\"csrf_token\" value=\"")[1].split("\">")[0];
                        InstallerLog.d(TAG, "getCSRFToken Success");
                    } catch (Exception e) {
                        InstallerLog.e(TAG, "csrf token parsing error.",e);
                    }
                    loginToSupportCentre(email, pwd, token);
                } else {
                    reportError("Error Code - " + 4 + ". Sub Error Code " + response.code() + " " + response.message(), response.code());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                reportError("Error Code - " + 5, t);
            }
        });
    }

    /**
     * Posts the login form to the support-center base plus "login", passing the base URL as well;
     * the code treats a 302 redirect as a successful login.
     */
    private void loginToSupportCentre(final String email, final String pwd, String cSRFToken) {

        String url = retrofitConfig.getRetrofitSupportCenter().baseUrl().toString();
        url += "login";
        Call<ResponseBody> call = retrofitConfig.getRetrofitSupportCenter().create(LoginServices.class).login(url, cSRFToken, retrofitConfig.getRetrofitSupportCenter().baseUrl().toString(), email, pwd);
        InstallerLog.d(TAG, "logging in to support center");
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                if (response.code() == 302) {
                    InstallerLog.d(TAG, "Support center login success.");
                    initSSOAuthenticate();
                } else if (response.code() == 200) {
                    //Invalid credentials.
                    reportError(ERR_MSG_INVALID_CREDENTIALS, response.code());
                } else {
                    reportError("Error Code - " + 6 + ". Sub Error Code " + response.code() + " " + response.message(), response.code());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                reportError("Error Code - " + 7, t);
            }
        });
    }

    /**
     * Starts the SSO handshake on the main service client; a 302 answer is required because its
     * Location header carries the sso and sig values used next.
     */
    private void initSSOAuthenticate() {
        Call<ResponseBody> call = retrofitConfig.getRetrofitCNMaestro().create(LoginServices.class).initSSOAuthenticate();
        InstallerLog.d(TAG, "Authenticating sso");
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                if (response.code() == 302) {
                    InstallerLog.d(TAG, "Authenticating SSO success.");
                    doSSO(response.headers());
                } else {
                    reportError("Error Code - " + 8 + ". Sub Error Code " + response.code() + " " + response.message(), response.code());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                reportError("Error Code - " + 9, t);
            }
        });
    }

    /**
     * Forwards the sso and sig from the redirect to the host named in it. The base is everything
     * before the first "/login", so host/path/login?sso=A&sig=B gives host/path/.
     */
    private void doSSO(Headers headers) {
        String url = headers.get(LOCATION);
        if (!TextUtils.isEmpty(url)) {
            String baseUrl = url.substring(0, url.indexOf(LOGIN)) + "/";
            UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(url);
            String sso = sanitizer.getValue("sso");
            String sig = sanitizer.getValue("sig");
            try {
                // Both values are URL-decoded before Retrofit sends them again; on a decoding
                // exception the stack trace is printed and the values from the sanitizer are used.
                sso = URLDecoder.decode(sso, UTF_8);
                sig = URLDecoder.decode(sig, UTF_8);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            Call<ResponseBody> call = retrofitConfig.getRetrofit(baseUrl).create(LoginServices.class).doSSO(sso, sig);
            InstallerLog.d(TAG, "Doing sso");
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                    if (response.code() == 302) {
                        InstallerLog.d(TAG, "Doing sso success");
                        cnsLogin(response.headers());
                    } else {
                        reportError("Error Code - " + 10 + ". Sub Error Code " + response.code() + " " + response.message(), response.code());
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    reportError("Error Code - " + 11, t);
                }
            });
        } else {
            // A redirect without a Location header cannot continue the handshake, so the chain
            // ends here with no HTTP status (-1 via the Throwable overload).
            reportError("Error Code - " + 12, null);
        }
    }

    /**
     * Second SSO hop. It reads the sso and sig from the next redirect and posts them to cnsLogin
     * on that host; a 302 establishes the session and leads to loadMe.
     */
    private void cnsLogin(Headers headers) {
        String url = headers.get(LOCATION);
        if (!TextUtils.isEmpty(url)) {
            String baseUrl = url.substring(0, url.indexOf(LOGIN)) + "/";
            // Adds 7, the length of "/login?", so the query starts right after the question mark.
            String query = url.substring(url.indexOf("/login?") + 7, url.length());
            String[] param = query.split("&");
            String sso = "", sig = "";
            // Names are matched case-insensitively, a later duplicate overwrites an earlier one,
            // and a name that never appears stays as the empty string.
            for (String aParam : param) {
                String[] tmp = aParam.split("=");
                if (tmp[0].toLowerCase().equals("sso")) {
                    sso = tmp[1];
                } else if (tmp[0].toLowerCase().equals("sig")) {
                    sig = tmp[1];
                }
            }

            try {
                sso = URLDecoder.decode(sso, UTF_8);
                sig = URLDecoder.decode(sig, UTF_8);
            } catch (Exception e) {
                InstallerLog.e(TAG, "sso and sig decoding error in cnsLogin.",e);
            }
            Call<ResponseBody> call = retrofitConfig.getRetrofit(baseUrl).create(LoginServices.class).cnsLogin(sso, sig);
            InstallerLog.d(TAG, "cnsLogin");
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                    if (response.code() == 302) {
                        InstallerLog.d(TAG, "cnsLogin success.");
                        loadMe();
                    } else {
                        reportError("Error Code - " + 13 + ". Sub Error Code " + response.code() + " " + response.message(), response.code());
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    reportError("Error Code - " + 14, t);
                }
            });
        } else {
            reportError("Error Code - " + 15, null);
        }
    }

    /**
     * Loads the signed-in user from me() and replaces the user field with the nested user, then
     * continues to the membership list.
     */
    private void loadMe() {
        Call<ResponseBody> loginCall = retrofitConfig.getRetrofitCNMaestro().create(LoginServices.class).me();
        InstallerLog.d(TAG, "Loading user details.");
        loginCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                if (response.code() == 200) {
                    try {
                        String s = response.body().string();
                        LoginUser tmp = gson.fromJson(s, LoginUser.class);
                        user = tmp.getUser();
                        InstallerLog.d(TAG, "User details loaded successfully." + user.toString());
                        memberships();
                    } catch (IOException e) {
                        reportError("Error Code - " + 16, e);
                    }
                } else {
                    reportError("Error Code - " + 17 + ". Sub Error Code " + response.code() + " " + response.message(), response.code());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                reportError("Error Code - " + 18, t);
            }
        });
    }

    /**
     * Fetches the memberships and attaches them to the user loaded just before, so this step must
     * follow loadMe.
     */
    private void memberships() {
        Call<ResponseBody> loginCall = retrofitConfig.getRetrofitCNMaestro().create(LoginServices.class).memberships();
        InstallerLog.d(TAG, "Loading Memberships");
        loginCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                if (response.code() == 200) {
                    try {
                        String s = response.body().string();
                        InstallerLog.d(TAG, "Memberships loaded successfully.");
                        LoginUser tmp = gson.fromJson(s, LoginUser.class);
                        user.setMemberships(tmp.getData().getMemberships());
                        membershipsLoaded();
                    } catch (IOException e) {
                        reportError("Error Code - " + 19, e);
                    }
                } else {
                    reportError("Error Code - " + 20 + ". Sub Error Code " + response.code() + " " + response.message(), response.code());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                reportError("Error Code - " + 21, t);
            }
        });
    }

    /**
     * Picks the account to open. No memberships is an error. A single membership opens only if
     * active. With several memberships at least one must be active; then, if automatic cloud login
     * is on and a saved account ID matches, that account opens directly, and otherwise the
     * selector dialog is shown.
     */
    private void membershipsLoaded() {
        List<Memberships> data = user.getMemberships();
        if (data == null || data.size() == 0) {
            reportError("You don't have membership", null);
        } else if (data.size() == 1) {
            if (data.get(0).getOrganization().isActive()) {
                openAuthenticateAccount(data.get(0));
            } else {
                reportError("You don't have active membership", null);
            }
        } else {
            boolean activeAccount = false;
            for (int i = 0; i < data.size(); i++) {
                if (data.get(i).getOrganization().isActive()) {
                    activeAccount = true;
                    break;
                }
            }

            if (!activeAccount)
                reportError("You don't have active membership", null);
            else {
                boolean autoLogin = PrefManager.getInstance().getBoolean("AutoLoginCloud");
                if (autoLogin) {
                    String accountID = PrefManager.getInstance().getString("cloudLastSelectedAccountID");
                    if (!TextUtils.isEmpty(accountID)) {
                        boolean account = false;
                        for (int i = 0; i < data.size(); i++) {
                            if (data.get(i).getOrganization().getId().equals(accountID)) {
                                InstallerLog.d(TAG, "accountId matched with last logged in account");
                                account = true;
                                // Without a deferred onboarding ID the saved account opens at
                                // once; with one, the saved account must also have that
                                // getCambiumId.
                                if(TextUtils.isEmpty(defOnBoardingId))
                                    openAuthenticateAccount(user.getMemberships().get(i));
                                else{
                                    String currentId = data.get(i).getOrganization().getCambiumId();
                                    InstallerLog.d(TAG, "Deferred OnBoarding. last CambiumID: "+currentId+" Deferred OnBoardingID: "+defOnBoardingId);
                                    if(currentId.equals(defOnBoardingId))
                                        openAuthenticateAccount(user.getMemberships().get(i));
                                    else {
                                        InstallerLog.d(TAG, "Cambium IDs mismatch! Showing selector popup...");
                                        // Clearing the match flag sends a mismatched deferred
                                        // onboarding case to the selector dialog, just like a
                                        // missing saved account.
                                        account = false;
                                    }
                                }
                                break;
                            }
                        }
                        if (!account) {
                            accountSelectorPopup();
                        }
                    } else {
                        accountSelectorPopup();
                    }
                } else {
                    accountSelectorPopup();
                }
            }
        }
    }

    /**
     * Shows a non-cancelable single-choice list of all memberships, with inactive rows disabled by
     * the adapter, so the login stays pending until a row is chosen.
     */
    private void accountSelectorPopup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Please select account");
        builder.setSingleChoiceItems(
                new CompanySelectorAdapter(context, R.layout.account_selector_row, user.getMemberships()),
                lastCompanySelected, accountSelector);

        accountAlert = builder.create();
        accountAlert.setCancelable(false);
        accountAlert.show();
    }

    /**
     * Handles a row tap: it opens the chosen membership once, closes the dialog and resets the
     * selection to -1 so the next dialog starts unselected.
     */
    private DialogInterface.OnClickListener accountSelector = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
            lastCompanySelected = id;
            if (lastCompanySelected != -1) {
                if (!opening) {
                    opening = true;
                    openAuthenticateAccount(user.getMemberships().get(lastCompanySelected));
                    accountAlert.dismiss();
                    lastCompanySelected = -1;
                }
            }
        }
    };

    /**
     * Asks the service to authenticate the chosen organization ID; the reply's redirect URL
     * carries the sso and sig needed to open that account's session.
     */
    private void openAuthenticateAccount(final Memberships m) {
        Call<ResponseBody> call = retrofitConfig.getRetrofitCNMaestro().create(LoginServices.class).authenticate(m.getOrganization().getId());
        InstallerLog.d(TAG, "Authenticating Membership account.");
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                if (response.code() == 200) {
                    try {
                        String s = response.body().string();
                        InstallerLog.d(TAG, "Membership account loaded successfully.");
                        Account account = gson.fromJson(s, Account.class);
                        openAccountSession(account.getData().getRedirectUrl(), m);
                    } catch (IOException e) {
                        reportError("Error Code - " + 22, e);
                    }
                } else {
                    reportError("Error Code - " + 23 + ". Sub Error Code " + response.code() + " " + response.message(), response.code());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                reportError("Error Code - " + 24, t);
            }
        });
    }

    /**
     * Opens the chosen account's session. It parses sso and sig from the redirect URL the same way
     * cnsLogin does, posts them, and on a 302 records the account and builds the per-account
     * service URL from the answer's Location fragment.
     */
    private void openAccountSession(final String url, final Memberships m) {
        String baseUrl = url.substring(0, url.indexOf(LOGIN)) + "/";
        String query = url.substring(url.indexOf("/login?") + 7, url.length());
        String[] param = query.split("&");
        String sso = "", sig = "";
        for (String aParam : param) {
            String[] tmp = aParam.split("=");
            if (tmp[0].toLowerCase().equals("sso")) {
                sso = tmp[1];
            } else if (tmp[0].toLowerCase().equals("sig")) {
                sig = tmp[1];
            }
        }

        try {
            sso = URLDecoder.decode(sso, UTF_8);
            sig = URLDecoder.decode(sig, UTF_8);
        } catch (UnsupportedEncodingException e) {
            InstallerLog.e(TAG, "sso and sig decoding error",e);
        }

        final Call<ResponseBody> call = retrofitConfig.getRetrofit(baseUrl).create(LoginServices.class).cnsLogin(sso, sig);
        InstallerLog.d(TAG, "Opening account session with cnsLogin");
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                if (response.code() == 302) {
                    // Saves the organization ID so the next automatic cloud login in
                    // membershipsLoaded can pick this account without the dialog.
                    PrefManager.getInstance().putString("cloudLastSelectedAccountID", m.getOrganization().getId());
                    // Here the base is cut before "/login?sso=", which leaves the last path
                    // segment in place for getServiceURL to split.
                    String baseUrl = url.substring(0, url.indexOf("/login?sso="));
                    //update the user object for active Organization details which will be used across the application
                    user.setActiveMemberships(m);

                    String location = response.headers().get(LOCATION);
                    if (!TextUtils.isEmpty(location)) {
                        // The active index is the number between "#/" and the next slash; a
                        // Location ending in #/3/home gives retVal "3/home" and index 3.
                        String retVal = location.substring(location.indexOf("#/") + 2);
                        int activeIndex = Integer.parseInt(retVal.substring(0, retVal.indexOf('/')));
                        baseUrl = getServiceURL(baseUrl, activeIndex);

                        CNMaestroUtils.saveLastLogin("1", baseUrl, email, m.getOrganization().getCambiumId(), isAutoSignIn);
                        // The service client must be replaced before getFeaturesOfMyUser, which
                        // builds its call from getServiceRetrofit.
                        retrofitConfig.setServiceRetrofit(retrofitConfig.getRetrofit(baseUrl));
                        user.setActiveIndex(activeIndex);
                        opening = false;
                        InstallerLog.d(TAG, "Login successful and account session opened.");
                        getFeaturesOfMyUser();
                        new GenericCnMaestroAPIHelper().getCnMaestroVersion("1", httpCompletedListener);
                    } else {
                        reportError("Error Code - " + 25, response.code());
                    }
                } else {
                    reportError("Error Code - " + 26 + ". Sub Error Code " + response.code() + " " + response.message(), response.code());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                reportError("Error Code - " + 27, t);
            }
        });
    }

    /**
     * Reads the user's feature list from the current service client and sets the subscribed flag
     * when it contains "pro"; the flag is only ever set to true here, and failures are only
     * logged.
     */
    public void getFeaturesOfMyUser() {
        Call<FeaturesModel> call = retrofitConfig.getServiceRetrofit().create(LoginServices.class).getFeaturesOfMyUser();
        call.enqueue(new Callback<FeaturesModel>() {
            @Override
            public void onResponse(Call<FeaturesModel> call, Response<FeaturesModel> response) {
                if (response.body() != null) {
                 FeaturesModel model = response.body();
                    if (model != null) {
                        List<String> list = model.getData().getMon8zn().getFeatures();
                        if (list.contains("pro")) {
                            PrefManager.getInstance().putBoolean("is_cloud_subbscribed_user", true);
                        }
                    }
                } else if (response.errorBody() != null) {
                    String errorMsg = CommonUtility.getErrorMsg(response);

                    InstallerLog.e(TAG, errorMsg);
                }
            }

            @Override
            public void onFailure(Call<FeaturesModel> call, Throwable t) {
                if (t != null) {
                    InstallerLog.e(TAG, t.getMessage());
                }
            }
        });
    }

    /**
     * Callback for one login attempt: success or error ends it, while publishWarning may arrive
     * before success.
     */
    public interface Result {
        void success(User user);

        void error(String msg, int errorCode, Object errorDetails);

        void publishWarning(String msg);
    }

    /**
     * Puts the active index in front of the last path segment: host/a/b with index 3 becomes
     * host/a/3/b/.
     */
    private String getServiceURL(String baseURL, int activeIndex) {
        String endpointURL = baseURL.substring(0, baseURL.lastIndexOf('/'));
        String domainURL = baseURL.substring(baseURL.lastIndexOf('/') + 1);

        return endpointURL + "/" + activeIndex + "/" + domainURL + "/";
    }

    private void reportError(String msg, int errorCode) {
        reportError(msg, errorCode, null);
    }

    private void reportError(String msg, Throwable e) {
        reportError(msg, -1, e);
    }

    /**
     * Every failure path ends here. It logs the original message and cause, shows a network
     * message instead for an IOException, notifies the current result, and clears both flags so
     * another login or dialog choice can start.
     */
    private void reportError(String msg, int errorCode, Throwable e) {
        InstallerLog.e(TAG, msg, e);
        if (e instanceof IOException)
            msg = ERR_MSG_URL_UNREACHABLE;
        InstallerLog.e(TAG, msg);
        if (this.result != null)
            this.result.error(msg, errorCode, e);
        isProcess = false;
        opening = false;
    }

    /**
     * Completes a login once the version request finishes: it clears the busy flag, then delivers
     * the accumulated user.
     */
    private GenericCnMaestroAPIHelper.HttpCompletedListener httpCompletedListener = new GenericCnMaestroAPIHelper.HttpCompletedListener() {
        @Override
        public void onCompleted() {
            isProcess = false;
            result.success(user);
        }

        @Override
        public void publishMessage(int statusCode, String msg) {
            // Messages with status 400 are dropped; any other status goes to the caller as a
            // warning without ending the login.
            if (statusCode != 400)
                result.publishWarning(msg);
        }
    };

    /**
     * List adapter for the account dialog that shows each membership's getCambiumId and
     * organization name, and disables inactive organizations.
     */
    public class CompanySelectorAdapter extends ArrayAdapter<Memberships> {
        Context context;

        CompanySelectorAdapter(Context context, int resourceId, List<Memberships> items) {
            super(context, resourceId, items);
            this.context = context;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            // Rows are inflated once and reused through convertView, and the ViewHolder stored in
            // the tag avoids repeated view lookups.
            ViewHolder holder = null;
            Memberships companyTree = getItem(position);
            LayoutInflater mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.account_selector_row, parent, false);

                holder = new ViewHolder();
                holder.label = convertView.findViewById(R.id.label);
                holder.comanyName = convertView.findViewById(R.id.comanyName);
                convertView.setTag(holder);
            } else
                holder = (ViewHolder) convertView.getTag();

            holder.label.setText(companyTree.getOrganization().getCambiumId());
            // Inactive organizations get a " (Not Active)" suffix; isEnabled below also makes
            // those rows unselectable.
            if (companyTree.getOrganization().isActive())
                holder.comanyName.setText(companyTree.getOrganization().getName());
            else
                holder.comanyName.setText(companyTree.getOrganization().getName() + " (Not Active)");

            return convertView;
        }

        /**
         * Only active organizations can be tapped, so accountSelector never receives an inactive
         * membership.
         */
        @Override
        public boolean isEnabled(int position) {
            Memberships maestroAccount = getItem(position);
            return maestroAccount.getOrganization().isActive();
        }

        private class ViewHolder {
            View divider;
            ImageView icon;
            TextView label;
            TextView comanyName;
        }
    }

}
