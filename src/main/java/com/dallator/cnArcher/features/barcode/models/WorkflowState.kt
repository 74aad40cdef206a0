package com.dallator.cnArcher.features.barcode.models

/**
 * Where a scan stands: looking for a barcode, or holding one the user has to pick up.
 */
enum class WorkflowState {
    NOT_STARTED,
    DETECTING,
    DETECTED
}
