/*
 * Wraps a site list under data; sites may be null, so callers must check it.
 */
package com.dallator.cnArcher.features.cnPilot

data class MSPSitesResp(val data: Data) {
    data class Data(val sites: List<Site>?)
}
