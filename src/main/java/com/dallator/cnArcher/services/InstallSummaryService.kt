/*
 * Declares Retrofit PUT calls for a device's installation summary. Two calls go to fixed paths
 * keyed by the device MAC, and one sends a raw body to whatever URL the caller passes.
 */
package com.dallator.cnArcher.services

import com.dallator.cnArcher.features.installsummary.InstallSummaryConfirmModel
import com.dallator.cnArcher.features.installsummary.InstallSummaryUploadRequestModels
import com.dallator.cnArcher.features.installsummary.InstallSummaryUploadResponseModels

import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Url

interface InstallSummaryService {
    /**
     * The leading slash makes Retrofit resolve this path from the host root, dropping any path
     * segments in the base URL.
     */
    @PUT("/0/cn-srv/actions/devices/{mac}/installation/summary")
    fun getUploadUrls(
        @Path("mac") mac: String,
        @Body requestModel: InstallSummaryUploadRequestModels
    ): Call<InstallSummaryUploadResponseModels>

    @PUT()
    fun uploadSummary(
        @Url path: String?,
        @Body requestBody: RequestBody?
    ): Call<ResponseBody>

    @PUT("/0/cn-srv/actions/devices/{mac}/installation/update")
    fun confirmUpload(
        @Path("mac") mac: String?,
        @Body confirmModel: InstallSummaryConfirmModel?
    ): Call<ResponseBody?>?
}
