/*
 * A Retrofit interface that maps a device path onto GET or PUT requests. The path fills
 * {endpoint}, and the Authorization header defaults to Basic credentials built by OkHttp's
 * Credentials.basic. putDataEndpoint also sends a string body.
 */
package com.dallator.cnArcher.features.cnRanger

import okhttp3.Credentials

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.PUT
import retrofit2.http.Path

interface RangerService {


    /**
     * Without encoded = true, Retrofit percent-encodes slashes in the path as %2F.
     */
    @GET("{endpoint}")
    fun getEndPoint(
            @Path("endpoint") endpoint: String,
            @Header("Authorization") authorization: String = Credentials.basic("admin", "admin")
    ): Call<String>

    @PUT("{endpoint}")
    fun putEndpoint(
            @Path("endpoint") endpoint: String,
            @Header("Authorization") authorization: String = Credentials.basic("admin", "admin")
    ): Call<String>

    @PUT("{endpoint}")
    fun putDataEndpoint(
            @Path("endpoint") endpoint: String,
            @Body data: String,
            @Header("Authorization") authorization: String = Credentials.basic("admin", "admin")
    ): Call<String>

}
