/*
 * Builds a device configuration request on an IO coroutine and reports through LiveData of
 * ResultState<Boolean>. A progress state is set synchronously before the launch. A failure while
 * getting the Retrofit config or building the body is posted as Error from the background thread.
 * Every call returns the same LiveData, so observers of an earlier call also see later states.
 */
package com.dallator.cnArcher.features.cnPilot

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.dallator.cnArcher.R
import com.dallator.cnArcher.extensions.getString
import com.dallator.cnArcher.model.ResultState
import com.dallator.cnArcher.services.MSPService
import com.dallator.cnArcher.utils.CNMaestroUtils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import okhttp3.MediaType
import okhttp3.RequestBody

import org.json.JSONObject

class PilotViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * One instance shared by every configDevice call.
     */
    private val state = MutableLiveData<ResultState<Boolean>>()

    fun configDevice(device: ClaimedDevice): LiveData<ResultState<Boolean>> {
        // Uses setValue, so configDevice must be called on the main thread.
        state.value = ResultState.Progress(getString(R.string.configuring_device))

        // launch returns at once; the caller gets state while the coroutine is still running.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val retrofitConfig = CNMaestroUtils.getRetrofitConfig()
                val mspService = retrofitConfig.serviceRetrofit.create(MSPService::class.java)
                // isSite is true only for a non-blank site; name and desc are added only when
                // non-blank.
                val json = JSONObject()
                        .put("targetMcid", device.mcid)
                        .put("nid", device.network)
                        .put("tid", device.site)
                        .put("isSite", !device.site.isBlank())
                        .put("latitude", device.latitude)
                        .put("longitude", device.longitude)

                if (device.name.isNotBlank()) {
                    json.put("name", device.name)
                }

                if (device.comment.isNotBlank()) {
                    json.put("desc", device.comment)
                }

                RequestBody.create(MediaType.parse("application/json"), json.toString())
            } catch (e: Exception) {
                e.printStackTrace()
                // postValue is used because this runs on an IO thread.
                state.postValue(ResultState.Error(e))
            }
        }

        return state
    }

}
