/*
 * Six named states; ordinal and compareTo follow the declared order.
 */
package com.dallator.cnArcher.features.cnPilot

enum class Status {
    ALREADY_CLAIMED,
    NEWLY_CLAIMED,
    FAILED,
    NOT_CLAIMED,
    ON_BOARDED,
    OFFLINE
}
