package com.dallator.cnArcher.features.installsummary

/**
 * One row of DetailedSummeryAdapter. viewType: 1 = header, 2 = key/value pair (the default),
 * 4 = editable header, any other = the value alone.
 */
class DetailedSummaryModel(viewType: Int = 2, val key: String, val value: String?) {

    val itemType: Int = viewType

    constructor(key: String, value: String?) : this(2, key, value)
}
