package com.dallator.cnArcher.features.cnPilot

/**
 * callback for claiming a device
 */
interface ClaimMSN : ErrorCallback {
    /**
     * Success carries no data. Failures arrive through ErrorCallback.
     */
    fun onSuccess()
}
