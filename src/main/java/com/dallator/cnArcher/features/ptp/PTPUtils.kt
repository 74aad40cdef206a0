/*
 * Turns raw numeric codes into display text. Session codes become PTPState labels, and bandwidth
 * codes become string resources read through the application context. Any code outside the mapped
 * range throws IllegalStateException instead of returning a default.
 */
package com.dallator.cnArcher.features.ptp

import com.dallator.cnArcher.CambiumApplication
import com.dallator.cnArcher.R

object PTPUtils {

    fun getSessionStatus(rawCode: Int):String {
        return when(rawCode) {
            0 -> PTPState.IDLE
            1 -> PTPState.IN_SESSION
            2 -> PTPState.CLEARING
            3 -> PTPState.RE_REGISTRATION
            4 -> PTPState.AUTH_CHALLANGE
            5 -> PTPState.REGISTERING
            6 -> PTPState.NOT_IN_USE
            else -> throw java.lang.IllegalStateException("Invalid Code: $rawCode")
        }
    }

    /**
     * Valid codes run from 1 to 7, so 0 throws here even though it means IDLE for session status.
     * For example, code 3 yields R.string.ten_mhz.
     */
    fun getBandwidth(rawCode: Int):String {
        return when(rawCode) {
            1 -> getString(R.string.five_mhz)
            2 -> getString(R.string.seven_mhz)
            3 -> getString(R.string.ten_mhz)
            4 -> getString(R.string.fifteen_mhz)
            5 -> getString(R.string.twenty_mhz)
            6 -> getString(R.string.thirty_mhz)
            7 -> getString(R.string.forty_mhz)
            else -> throw java.lang.IllegalStateException("Invalid Code: $rawCode")
        }
    }

    fun getString(id:Int):String {
        return CambiumApplication.getAppContext().getString(id)
    }

}
