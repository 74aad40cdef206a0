/*
 * Wraps paged account rows, plus a metadata total count, under data.
 */
package com.dallator.cnArcher.features.cnPilot

data class ManagedAccountsResp(val data: Data) {
    data class Data(val _metadata: Metadata, val rows: List<Account>) {
        data class Metadata(val totalCount: Int)
    }
}
