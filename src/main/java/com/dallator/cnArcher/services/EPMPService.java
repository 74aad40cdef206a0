/*
 * Declares Retrofit calls to a device's web interface. Login is a form post of username and
 * password. Every other call needs a Cookie header and a token placed in the ;stok= path segment;
 * these cover upload status, configuration import, image upload, alignment data and logout.
 */
package com.dallator.cnArcher.services;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;

public interface EPMPService {

    @FormUrlEncoded
    @POST("cgi-bin/luci/")
    Call<ResponseBody> login(@Field("username") String username, @Field("password") String password);

    @POST("cgi-bin/luci/;stok={token}/admin/get_upload_status")
    Call<ResponseBody> getUploadStatus(@Header("Cookie") String stok, @Path("token") String token);

    /**
     * Both upload calls send the file as a single multipart part built by the caller. That part
     * carries its own form field name and headers.
     */
    @Multipart
    @POST("cgi-bin/luci/;stok={token}/admin/config_import")
    Call<ResponseBody> config(@Header("Cookie") String stok, @Path("token") String token,
                              @Part MultipartBody.Part file);

    @POST("cgi-bin/luci/;stok={token}/admin/logout")
    Call<ResponseBody> logout(@Header("Cookie") String stok, @Path("token") String token);

    @Multipart
    @POST("cgi-bin/luci/;stok={token}/admin/local_upload_image")
    Call<ResponseBody> uploadSWImage(@Header("Cookie") String stok, @Path("token") String token,
                                     @Part MultipartBody.Part file);

    @POST("cgi-bin/luci/;stok={token}/admin/get_ealign")
    Call<ResponseBody> getAlignmentData(@Header("Cookie") String stok, @Path("token") String token);


}
