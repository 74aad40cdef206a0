/*
 * Callback that delivers a typed result on success; errors come through ErrorCallback.
 */
package com.dallator.cnArcher.features.cnPilot

interface ResponseCallback<T> : ErrorCallback {

    fun onSuccess(t: T)

}
