/*
 * Forwards HTTP calls to a radio's local api.cgi through a lazily created singleton that wraps a
 * Retrofit RangerService. The base URL is built once in init from Utility.readSMIP(), so a changed
 * address needs resetInstance before calls reach it. Callers pass Retrofit callbacks that run when
 * each enqueued call completes. getAtFixedRate repeats a GET or PUT on the shared
 * ScheduledExecutor until the returned future is cancelled.
 */
package com.dallator.cnArcher.utils

import com.dallator.cnArcher.base.concurrent.ScheduledExecutor
import com.dallator.cnArcher.base.network.RetrofitConfig
import com.dallator.cnArcher.features.cnRanger.RangerService

import java.util.concurrent.ScheduledFuture

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RangerHttpHelper private constructor() {
    private val TAG: String = RangerHttpHelper::class.java.simpleName
    private val service: RangerService

    /**
     * The callback runs only when the body is non-null. On a null body or a network failure, the
     * outcome is only logged and the caller is never notified.
     */
    fun checkConnection(callback: (String) -> Unit) {
        this.service.getEndPoint("tyndallradio/smRadio.0/connectionStatusStr.0").enqueue(object :
            Callback<String?> {
            override fun onResponse(
                call: Call<String?>,
                response: Response<String?>
            ) {
                if (response.body() == null) {
                    InstallerLog.e(
                        TAG,
                        "Fetching Ranger Connection State Failed: No response"
                    )
                } else {
                    val connectionState = response.body()
                    InstallerLog.i(TAG, "Ranger Connection State: $connectionState")
                    if (connectionState != null) {
                        callback(connectionState)
                    }
                }
            }

            override fun onFailure(
                call: Call<String?>,
                t: Throwable
            ) {
                InstallerLog.e(
                    TAG,
                    "Fetching Ranger Connection State Failed: " + t.message
                )
            }
        })
    }

    fun getEndpoint(endPoint: String, callback: Callback<String>) {
        this.service.getEndPoint(endPoint).enqueue(callback)
    }

    fun putEndPoint(endPoint: String, callback: Callback<String>) {
        this.service.putEndpoint(endPoint).enqueue(callback)
    }

    fun putEndPoint(endPoint: String, payload: String, callback: Callback<String>) {
        this.service.putDataEndpoint(endPoint, payload).enqueue(callback)
    }

    /**
     * The first request is sent immediately because the delay is 0, then again every timeInterval
     * in the executor's time unit. Every response goes to the same callback. Cancel the returned
     * future to stop polling.
     */
    fun getAtFixedRate(
        endPoint: String,
        method: String,
        callback: Callback<String>,
        timeInterval: Long
    ): ScheduledFuture<*> {
        return ScheduledExecutor.getInstance().scheduleAtFixedRate(object : Runnable {
            override fun run() {
                // The match is exact, so any other value, for example "get" or "POST", sends a
                // bodiless PUT.
                val req = if ((method == "GET")) this@RangerHttpHelper.service.getEndPoint(endPoint) else this@RangerHttpHelper.service.putEndpoint(
                    endPoint
                )
                req.enqueue(callback)
            }
        }, 0, timeInterval)
    }

    init {
        // This assignment overwrites the shared companion value each time an instance is
        // constructed.
        baseUrl = "https://" + Utility.readSMIP() + "/cgi-bin/api.cgi/"
        this.service = RetrofitConfig(
            baseUrl
        ).getRetrofit(
            baseUrl
        ).create(RangerService::class.java)
    }

    /**
     * A new instance rereads the address and replaces the shared one. Code still holding the old
     * reference keeps using the old service.
     */
    fun resetInstance() {
        instance = RangerHttpHelper()
    }

    companion object {
        private var instance: RangerHttpHelper? = null
        var baseUrl: String? = null

        /**
         * Creation is lazy: the first call builds the instance, and later calls return the cached
         * one until resetInstance swaps it.
         */
        fun getInstance(): RangerHttpHelper {
            if (instance == null) {
                instance = RangerHttpHelper()
            }
            return instance as RangerHttpHelper
        }
    }
}
