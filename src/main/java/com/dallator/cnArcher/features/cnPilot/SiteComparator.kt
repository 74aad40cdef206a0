/*
 * Orders sites by distance, nearest first. A distance of 0 is treated as unknown, and those sites
 * go after every site that has a distance.
 */
package com.dallator.cnArcher.features.cnPilot

import java.util.Comparator

class SiteComparator : Comparator<Site> {

    // Sites with a known (non-zero) distance come first, nearest first
    override fun compare(s1: Site?, s2: Site?): Int {
        // A null site counts as distance 0, so it sorts with the unknown ones. For example, 5
        // against 0 gives -1, and 0 against 5 gives 1.
        val site1Distance = s1?.distance ?: 0f
        val site2Distance = s2?.distance ?: 0f
        return when {
            site1Distance != 0f && site2Distance != 0f -> site1Distance.compareTo(site2Distance)
            site1Distance == site2Distance -> 0
            site1Distance == 0f -> 1
            else -> -1
        }
    }
}
