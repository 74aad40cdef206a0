/*
 * Declares one Retrofit GET for a geocoding lookup, which sends the text as the address query
 * parameter.
 */
package com.dallator.cnArcher.services;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface GeocodeService {

    @GET("maps/api/geocode/json?key=YOUR_API_KEY")
    Call<ResponseBody> geocode(@Query("address") String address);

}
