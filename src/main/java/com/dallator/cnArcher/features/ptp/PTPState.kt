/*
 * Holds the display labels for the session states that PTPUtils.getSessionStatus maps from numeric
 * codes 0 to 6.
 */
package com.dallator.cnArcher.features.ptp

object PTPState {
    const val NOT_IN_USE = "NOT IN USE"
    const val IN_SESSION = "IN SESSION"
    const val IDLE = "IDLE"
    const val CLEARING = "CLEARING"
    const val RE_REGISTRATION = "RE-REGISTRATION"
    const val AUTH_CHALLANGE = "AUTH CHALLANGE"
    const val REGISTERING = "REGISTERING"
}
