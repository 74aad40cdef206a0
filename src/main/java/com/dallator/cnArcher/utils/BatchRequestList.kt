/*
 * Wraps a list of batch requests; individual entries may be null.
 */
package com.dallator.cnArcher.utils

class BatchRequestList(val requests: List<BatchRequest?>)
