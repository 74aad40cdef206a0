package com.dallator.cnArcher.features.barcode.models

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcode

/**
 * The scan's state, shared by the scan activity, the barcode processor and the result sheet. Its
 * setters are called on the main thread.
 */
class WorkflowModel : ViewModel() {

    val workflowStateLiveData = MutableLiveData<WorkflowState>()
    val detectedBarcodeList = MutableLiveData<List<FirebaseVisionBarcode>>()

    /**
     * False while no camera runs or while a result is shown: frames are then not looked at.
     */
    var isCameraLive = false

    var workflowState: WorkflowState
        get() = workflowStateLiveData.value ?: WorkflowState.NOT_STARTED
        set(value) {
            // Unchanged states are not published again, so observers see each change once.
            if (value != workflowStateLiveData.value) workflowStateLiveData.value = value
        }
}
