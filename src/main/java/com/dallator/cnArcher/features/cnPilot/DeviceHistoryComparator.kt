/*
 * Sorts claimed devices by endTS, newest first.
 */
package com.dallator.cnArcher.features.cnPilot

import java.util.Comparator

class DeviceHistoryComparator :
        Comparator<ClaimedDevice> {
    override fun compare(d1: ClaimedDevice, d2: ClaimedDevice): Int {
        return when {
            // Larger endTS ranks earlier; ties return 0 and keep input order in stable sorts.
            d1.endTS < d2.endTS -> 1
            d1.endTS > d2.endTS -> -1
            else -> 0
        }
    }
}
