/*
 * Holds one request's id, optional HTTP method and target URL.
 */
package com.dallator.cnArcher.utils

data class BatchRequest(
    var id: Int,
    val method: String?,
    val url: String
)
