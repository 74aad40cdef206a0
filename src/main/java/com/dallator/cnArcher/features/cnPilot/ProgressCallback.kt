/*
 * Extends ResponseCallback with onProgress for status messages before the final result.
 */
package com.dallator.cnArcher.features.cnPilot

interface ProgressCallback<T> : ResponseCallback<T> {
    fun onProgress(progress: String?)
}
