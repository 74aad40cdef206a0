/*
 * Models a claim response for Gson to deserialize: the data payload splits devices into successes,
 * grouped under the NEWLY_CLAIMED and ALREADY_CLAIMED JSON keys, and failures.
 */
package com.dallator.cnArcher.features.cnPilot

import com.google.gson.annotations.SerializedName

data class ClaimResp(val data: Data) {

    data class Data(val successDevices: SuccessDevices, val failedDevices: FailedDevices)

    data class SuccessDevices(
        @SerializedName("NEWLY_CLAIMED") val newlyClaimed: MutableList<Device>,
        @SerializedName("ALREADY_CLAIMED") val alreadyClaimed: MutableList<Device>
    )

    data class FailedDevices(val foo: String)

    data class Device(val serialNo: String, val type: String, val mac: String, val msnType: String)
}
