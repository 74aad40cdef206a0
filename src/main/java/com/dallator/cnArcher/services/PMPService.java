/*
 * Declares Retrofit calls to a device's CGI pages. Login posts form credentials. Later calls pass
 * a session or mac_esn value as a query parameter or as a Cookie header, and logout takes the
 * mac_esn value.
 */
package com.dallator.cnArcher.services;

import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface PMPService {

    /**
     * Query parameter names used by several calls below, so each name is spelled in only one
     * place.
     */
    String SESSION = "Session";
    String MAC_ESN = "mac_esn";

    /**
     * Login to Canopy
     * POST /login.cgi
     */
    @FormUrlEncoded
    @POST("login.cgi")
    Call<ResponseBody> login(@Field("CanopyUsername") String userName,
                             @Field("CanopyPassword") String password);


    /**
     * Apply config to device
     * POST /himom.cgi
     */
    @FormUrlEncoded
    @POST("himom.cgi")
    Call<ResponseBody> applyConfig(@FieldMap Map<String, String> params);


    /**
     * Logout of Canopy
     * GET /logoff.cgi
     */
    @GET("logoff.cgi")
    Call<ResponseBody> logout(@Query(MAC_ESN) String mac_esn);

    /**
     * /main.cgi?catindex=1&ConfigFileStatus
     **/
    @GET("main.cgi?catindex=1&ConfigFileStatus")
    Call<ResponseBody> getConfigStatus(@Query(MAC_ESN) String mac_esn,
                                       @Query("pageindex") int index,
                                       @Query(SESSION) String session);

    /**
     * Sends the fixed ok=Save+Changes query along with the session and the flag, which Retrofit
     * writes as true or false.
     */
    @GET("himom.cgi?ok=Save+Changes")
    Call<ResponseBody> changeSNMP(@Query(SESSION) String session,
                                  @Query("SNMPReadOnly") boolean isAllow);

    /**
     * Sends the config file as the raw request body, with authentication carried only in the
     * Cookie header.
     */
    @POST("upload.cgi")
    Call<ResponseBody> uploadConfig(@Body RequestBody fileBody, @Header("Cookie") String cookie);

}
