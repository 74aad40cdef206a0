/*
 * Lets a caller receive an error reported as a plain message string.
 */
package com.dallator.cnArcher.features.cnPilot

interface ErrorCallback {
    fun onError(error: String)
}
