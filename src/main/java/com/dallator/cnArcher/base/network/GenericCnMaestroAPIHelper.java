/*
 * Sends cnMaestro account requests through Retrofit and reports their outcomes through two
 * callback interfaces. Logout follows up to three 302 redirects by rebuilding the service Retrofit
 * at the redirect location and calling itself again. Onboarding-key checks map the response onto
 * Result.success or Result.error. Version lookups store the server version in PrefManager under a
 * cloud or on-premises key and then call HttpCompletedListener.onCompleted. All calls are
 * enqueued, so results arrive only in the callbacks.
 */
package com.dallator.cnArcher.base.network;

import android.text.TextUtils;

import com.dallator.cnArcher.base.pref.PrefManager;
import com.dallator.cnArcher.model.OnPremisesVersionResponse;
import com.dallator.cnArcher.model.ServerVersionResponse;
import com.dallator.cnArcher.model.ValidateOnboardingKeyResponse;
import com.dallator.cnArcher.utils.CNMaestroUtils;
import com.dallator.cnArcher.utils.CommonUtility;
import com.dallator.cnArcher.utils.InstallerLog;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GenericCnMaestroAPIHelper {

    public static final String TAG = "GenericCnMaestroAPIHelper";
    private static final String GET_CN_MAESTRO_VERSION_ERROR = "getCnMaestroVersion error : ";
    /**
     * This error type is passed to Result.error when the key neither exists nor is valid; other
     * errors here use -1, 0 or the HTTP status.
     */
    public static final int RESULT_CAMBIUM_ID_DOESNT_EXIST = 1;
    /**
     * Counts logout responses for the life of this helper instance and is never reset, so a reused
     * instance has fewer redirects left.
     */
    private int logoutCounter = 0;

    /*
    * logs out current user from cnMaestro
    * */
    public void logout(final RetrofitConfig retrofitConfig, final Result result, final boolean isPremises) {

        retrofitConfig.getServiceRetrofit().create(LoginServices.class).logout().enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                logoutCounter++;
                // The counter is incremented before the check, so responses 1 to 3 may be followed
                // and the fourth ends with success. On-premises logouts never follow redirects.
                if (!isPremises && response.code() == 302 && logoutCounter <= 3) {
                    String url = response.headers().get("Location");
                    int index = url.lastIndexOf('/');
                    url = url.substring(0, index+1);
                    if (!TextUtils.isEmpty(url)) {
                        // The redirected base replaces the service Retrofit on the same config
                        // object before the recursive call, so the retry goes to the new location.
                        retrofitConfig.setServiceRetrofit(retrofitConfig.getRetrofit(url));
                        logout(retrofitConfig, result, isPremises);
                    } else {
                        result.success();
                    }
                } else {
                    // Any status other than a followed redirect, error codes included, is reported
                    // as success; only a transport failure reaches Result.error.
                    result.success();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                result.error("Failure during logout", -1, t);
            }
        });
    }

    /*
    * validates onboarding key
    * */
    public void validateOnboardingKey(final Result result, final String onboardingKey) {
        CNMaestroUtils.getRetrofitConfig().getServiceRetrofit().create(LoginServices.class).
                validateOnboardingKey(onboardingKey).enqueue(new Callback<ValidateOnboardingKeyResponse>() {
            @Override
            public void onResponse(Call<ValidateOnboardingKeyResponse> call, Response<ValidateOnboardingKeyResponse> response) {
                if (response.body() != null) {
                    boolean isExists = response.body().getData().isExists();
                    boolean isKeyValid = response.body().getData().isStatus();
                    // Either flag being true is enough to accept the key.
                    if (isExists || isKeyValid) {
                        result.success();
                    } else {
                        result.error("Onboarding key doesn't exist", RESULT_CAMBIUM_ID_DOESNT_EXIST, null);
                    }

                } else if (response.errorBody() != null) {
                    // The HTTP status is passed through as the error type.
                    String errorMsg = CommonUtility.getErrorMsg(response);
                    result.error(errorMsg, response.code(), null);

                }
            }

            @Override
            public void onFailure(Call<ValidateOnboardingKeyResponse> call, Throwable t) {
                result.error(t.getMessage(), 0, t);
            }
        });
    }

    /*
    * this interface helps to notify result
    * */
    public interface Result {
        /**
         * Called when logout ends without a transport failure, or when the onboarding key is
         * accepted.
         */
        void success();
        /**
         * errorType carries -1, 0, RESULT_CAMBIUM_ID_DOESNT_EXIST or an HTTP status, and error
         * carries the Throwable or null.
         */
        void error(String errorMessage, int errorType, Object error);
    }

    /*
    * Gets cnMaestro version of cloud server
    * */
    public void getCnMaestroVersion(final String serverType, final HttpCompletedListener result) {
        InstallerLog.d(TAG, "getCnMaestroVersion called");
        CNMaestroUtils.getRetrofitConfig().getServiceRetrofit().create(LoginServices.class).
                getCnMaestroVersion().enqueue(new Callback<ServerVersionResponse>() {
            @Override
            public void onResponse(Call<ServerVersionResponse> call, Response<ServerVersionResponse> response) {
                if (response.body() != null) {
                    String serverVersion = response.body().getData().getServer().getVersion();
                    // Server type "2" stores the version under the on-premises key; any other
                    // value stores it under the cloud key.
                    if (serverType.equals("2")) {
                        PrefManager.getInstance().putString("on_premises_server_version", serverVersion);
                    } else {
                        PrefManager.getInstance().putString("cloud_server_version", serverVersion);
                    }
                } else if (response.errorBody() != null) {
                    String errorMsg = CommonUtility.getErrorMsg(response);
                    InstallerLog.e(TAG, GET_CN_MAESTRO_VERSION_ERROR + errorMsg);
                    // On the error-body path, publishMessage runs before onCompleted. A transport
                    // failure below skips publishMessage and only logs.
                    result.publishMessage(response.code(), "Unable to fetch cnMaestro version " + errorMsg);
                }
                if (result != null) {
                    result.onCompleted();
                }
            }

            @Override
            public void onFailure(Call<ServerVersionResponse> call, Throwable t) {
                InstallerLog.e(TAG, GET_CN_MAESTRO_VERSION_ERROR + t.getMessage());
                // on failure call the completed listener
                if (result != null) {
                    result.onCompleted();
                }
            }
        });
    }

    /*
    * Gets cnMaestro version of onPremises server
    * */
    public void getOnPremisesVersion(final HttpCompletedListener result) {
        final RetrofitConfig retrofitConfig = CNMaestroUtils.getRetrofitConfig();
        // Points the config at the stored "onPremisesURL" for this one request; both callbacks
        // undo this through resetRetrofitConfig.
        retrofitConfig.setServiceRetrofit(retrofitConfig.getRetrofit(PrefManager.getInstance().getString("onPremisesURL")));
        retrofitConfig.getServiceRetrofit().create(LoginServices.class).
                getOnPremisesCnMaestroVersion().enqueue(new Callback<OnPremisesVersionResponse>() {
            @Override
            public void onResponse(Call<OnPremisesVersionResponse> call, Response<OnPremisesVersionResponse> response) {
                String serverVersion = "";
                if (response.body() != null) {
                    OnPremisesVersionResponse versionResponse = response.body();
                    // The active slot picks which pair to read, and a non-empty patch version wins
                    // over the base one. With active "os2" and an empty os2_patch, the os2 value
                    // is stored. Any active value other than "os1" reads the os2 pair.
                    if (versionResponse.getData().getActive().equals("os1")) {
                        if (!TextUtils.isEmpty(versionResponse.getData().getOs1_patch())) {
                            serverVersion = versionResponse.getData().getOs1_patch();
                        } else {
                            serverVersion = versionResponse.getData().getOs1();
                        }
                    } else {
                        if (!TextUtils.isEmpty(versionResponse.getData().getOs2_patch())) {
                            serverVersion = versionResponse.getData().getOs2_patch();
                        } else {
                            serverVersion = versionResponse.getData().getOs2();
                        }
                    }
                    PrefManager.getInstance().putString("on_premises_server_version", serverVersion);
                } else if (response.errorBody() != null) {
                    String errorMsg = CommonUtility.getErrorMsg(response);
                    InstallerLog.e(TAG, GET_CN_MAESTRO_VERSION_ERROR + errorMsg);
                    result.publishMessage(response.code(), "Unable to fetch cnMaestro version " + errorMsg);
                }
                // The reset happens before onCompleted, so the listener already sees the config
                // aimed at the final URL.
                resetRetrofitConfig(retrofitConfig);
                if (result != null) {
                    result.onCompleted();
                }
            }

            @Override
            public void onFailure(Call<OnPremisesVersionResponse> call, Throwable t) {
                InstallerLog.e(TAG, GET_CN_MAESTRO_VERSION_ERROR + t.getMessage());
                resetRetrofitConfig(retrofitConfig);
                if (result != null) {
                    result.onCompleted();
                }
            }
        });
    }

    /*
    * resets retrofit config back to the final url
    * */
    private void resetRetrofitConfig(final RetrofitConfig retrofitConfig) {
        // The base URL is read when the reset runs, not when the request started.
        String baseUrl = CNMaestroUtils.getFinalUrl();
        retrofitConfig.setServiceRetrofit(retrofitConfig.getRetrofit(baseUrl));
    }

    /*
    * helper termination listener
    * */
    public interface HttpCompletedListener {
        /**
         * Called at the end of every version lookup, on success or failure, whenever the listener
         * is non-null.
         */
        void onCompleted();
        void publishMessage(int errorCode, String msg);
    }
}
