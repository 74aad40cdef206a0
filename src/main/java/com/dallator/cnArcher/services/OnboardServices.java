/*
 * Declares Retrofit calls to a remote service for these tasks: onboarding devices by MAC, claiming
 * and checking SIM serials, reading device and tower statistics, fetching software packages, and
 * running configuration templates and jobs. Paged listings take an offset and a limit, or a fixed
 * limit of 100 with only the offset supplied. Several fixed filters are written into the path as
 * JSON search strings. Results come back as raw bodies for the caller to parse, or as model types
 * built by the registered converter.
 */
package com.dallator.cnArcher.services;

import com.dallator.cnArcher.model.ClaimResult;
import com.dallator.cnArcher.model.Config;
import com.dallator.cnArcher.model.ConfigurationUpdateRequest;
import com.dallator.cnArcher.model.CreateJobResponse;
import com.dallator.cnArcher.model.DeviceStatusResponse;
import com.dallator.cnArcher.model.GenericStatusResponse;
import com.dallator.cnArcher.model.JobStatusResponse;
import com.dallator.cnArcher.model.OnBoardSucess;
import com.dallator.cnArcher.model.TemplateData;
import com.google.gson.JsonObject;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface OnboardServices {

    @POST("lte/sim")
    Call<ResponseBody> claimMSN(@Body JsonObject msn);

    @GET("lte/sim/{msn}")
    Call<ResponseBody> validateMSN(@Path("msn") String msn);

    @PUT("onboarding/devices/mac/{mac}")
    Call<ResponseBody> approve(@Path("mac") String mac, @Body RequestBody lastTS);

    /**
     * Two overloads share this endpoint. One sends a prebuilt body and returns the raw reply; the
     * other lets the converter serialize a Config and parse the reply as OnBoardSucess.
     */
    @PUT("onboarding/devices/mac/{mac}/config")
    Call<ResponseBody> config(@Path("mac") String mac, @Body RequestBody config);

    @PUT("onboarding/devices/mac/{mac}/config")
    Call<OnBoardSucess> config(@Path("mac") String mac, @Body Config config);

    @POST("onboarding/devices")
    Call<ResponseBody> claim(@Body RequestBody claim);

    /**
     * The field list and sort order are fixed, and the caller pages with offset and limit. For
     * example, offset 20 with limit 10 fetches the third page of ten.
     */
    @GET("onboarding/devices?fields=info,isMgd,loc,mac,mode,model,nid,pmac,tid,eType,cfg,sys,onboarding&sortedBy=info.onboarding.state+-info.onboarding.lastTS")
    Call<ClaimResult> getData(@Query("offset") int offset, @Query("limit") int limit);

    @GET("upgrade/packages/{type}")
    Call<ResponseBody> getSoftwarePackages(@Path("type") String type);


    @GET("stats/devices/{mac}")
    Call<DeviceStatusResponse> deviceStatus(@Path("mac") String mac);

    /**
     * The leading slash makes Retrofit resolve this path from the host root, dropping any path in
     * the base URL.
     */
    @PUT("/0/{mcid}/cn-srv/stats/devices/{mac}")
    Call<ResponseBody> getStatsMSP(@Path("mcid") String mcid, @Path("mac") String mac);

    @PUT("stats/devices/{mac}")
    Call<ResponseBody> getStats(@Path("mac") String mac);

    @GET("onboarding/devices?fields=info,isMgd,loc,mac,mode,model,nid,pmac,tid,eType,cfg,sys,onboarding&limit=10&offset=0&sortedBy=info.onboarding.state+-info.onboarding.lastTS")
    Call<DeviceStatusResponse> getStatus();

    @GET("onboarding/devices/{mac}?fields=$inventory,isMgd,sys.online")
    Call<ResponseBody> getStatus(@Path("mac") String mac);

    /**
     * The filter keeps entries whose mode is ap, bbu or rrh and whose eType is cnranger, ePMP or
     * PMP. Pages hold up to 100 entries, so offsets go 0, 100, 200.
     */
    @GET("stats/devices?fields=tid,mac,mode,pmac,eType,loc,cfg,sys,radio&limit=100&search={\"inventory\":{\"AND\":[{\"OR\":[{\"mode\":\"ap\"},{\"mode\":\"bbu\"},{\"mode\":\"rrh\"}]},{\"OR\":[{\"eType\":\"cnranger\"},{\"eType\":\"ePMP\"},{\"eType\":\"PMP\"}]}]}}")
    Call<ResponseBody> fetchNearbyAPs(@Query("offset") int offset);

    @GET("stats/towers?fields=nid,tid,loc&limit=100")
    Call<ResponseBody> getTowers(@Query("offset") int offset);

    // Template
    @GET("config/templates?sortedBy=name")
    Call<TemplateData> getTemplates(@Query("search") String type);

    // Initial config
    @GET("config/templates?search={\"template\":{\"AND\":[{\"mode\":\"sm\"},{\"desc\":\"cnArcher_Initial_Configuration\"},{\"type\":{\"IN\":[\"PMP\",\"ePMP\"]}},{\"OR\":[{\"default\":null},{\"default\":false}]}]}}")
    Call<TemplateData> getInitialConfigTemplates();

    @PUT("config/devices/{mac}/vars")
    Call<GenericStatusResponse> updateVars(@Path("mac") String macString, @Body JsonObject vars);

    @POST("config/jobs")
    Call<CreateJobResponse> applyConfiguration(@Body ConfigurationUpdateRequest configurationUpdateRequest);

    /**
     * The numeric job id fills the path, and the reply is requested in detailed form.
     */
    @GET("config/jobs/{job_id}/status?detailed=true")
    Call<JobStatusResponse> getJobStatus(@Path("job_id") long jobId);

}
