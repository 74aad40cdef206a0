/*
 * Declares the Retrofit endpoints for cnMaestro login, single sign-on, user data, features,
 * logout, version and onboarding-key checks. Each path is relative and resolves against the base
 * URL the service Retrofit was built with, so one interface can serve different hosts.
 */
package com.dallator.cnArcher.base.network;

import com.dallator.cnArcher.model.FeaturesModel;
import com.dallator.cnArcher.model.OnPremisesVersionResponse;
import com.dallator.cnArcher.model.ServerVersionResponse;
import com.dallator.cnArcher.model.ValidateOnboardingKeyResponse;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface LoginServices {

    @GET("login")
    Call<ResponseBody> login();

    /**
     * doSSO and cnsLogin build the same GET to "login" with the same sso and sig query parameters.
     */
    @GET("login")
    Call<ResponseBody> doSSO(@Query("sso") String s, @Query("sig") String sig);

    /**
     * The id value is inserted as a path segment, and Retrofit URL-encodes it.
     */
    @GET("cn-rtr/organizations/{id}/sso-url")
    Call<ResponseBody> authenticate(@Path("id") String id);

    @GET("cn-rtr/sso")
    Call<ResponseBody> initSSOAuthenticate();

    @GET("login")
    Call<ResponseBody> cnsLogin(@Query("sso") String sso,
                                             @Query("sig") String sig);

    /**
     * Sends email, password and camefrom as URL-encoded form fields; the overload below also
     * carries a csrf_token field and a Referer header.
     */
    @FormUrlEncoded
    @POST("login")
    Call<ResponseBody> login(@Field("email") String email, @Field("password") String password,
                             @Field("camefrom") String action);

    @FormUrlEncoded
    @POST("login")
    Call<ResponseBody> login(@Header("Referer") String referer, @Field("csrf_token") String csrfToken,
                             @Field("camefrom") String action, @Field("email") String email, 
                             @Field("password") String password);

    @GET("cn-rtr/user/me")
    Call<ResponseBody> me();

    @GET("cn-rtr/users/me/memberships")
    Call<ResponseBody> memberships();

    @GET("features")
    Call<FeaturesModel> getFeaturesOfMyUser();

    /*
    * api to logout user
    * */
    @GET("logout")
    Call<ResponseBody> logout();

    /*
     * api to get cn-maestro version
     * */
    @GET("version")
    Call<ServerVersionResponse> getCnMaestroVersion();

    /**
     * GenericCnMaestroAPIHelper reads the active os1 or os2 version from this package listing.
     */
    @GET("cn-srv/system/upgrade/packages")
    Call<OnPremisesVersionResponse> getOnPremisesCnMaestroVersion();

    /*
     * api to login user using username/password on premises
     * */
    @POST("cn-srv/login")
    Call<ResponseBody> onPremisesLogin(@Body OnPremisesUser onPremisesUser);

    /*
* api to check onboarding key
* */
    @GET("account/tokens/{onboarding_key}")
    Call<ValidateOnboardingKeyResponse> validateOnboardingKey(@Path("onboarding_key") String id);

}
