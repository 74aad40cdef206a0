/*
 * Three callbacks a listener implements to hear of location-update success, failure, or CBRS
 * enabling.
 */
package com.dallator.cnArcher.features.cnRanger

interface ILocationUpdateCallback {
    fun onRangerLocationUpdated()
    fun onRangerLocationNotUpdated()
    fun onCBRSEnabled()
}
