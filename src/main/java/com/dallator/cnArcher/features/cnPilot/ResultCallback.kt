/*
 * Callback for operations that succeed without a value; errors come through ErrorCallback.
 */
package com.dallator.cnArcher.features.cnPilot

interface ResultCallback : ErrorCallback {

    fun onSuccess()

}
