package com.dallator.cnArcher.features.cnPilot

/**
 * interface to report back onto ClaimActivity
 */
interface ClaimCallback : ErrorCallback {
    /**
     * Also called for a device whose status is ALREADY_CLAIMED, so implementers must check the
     * status.
     */
    fun onSuccess(result: ClaimedDevice)
    fun onTokenExpired()
}
