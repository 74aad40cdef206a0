/*
 * Runs ML Vision barcode detection on camera frames, keeps only barcodes whose raw text fits the
 * rule chosen by mode, and reports the outcome through the shared WorkflowModel and a reticle
 * animation. FrameProcessorBase drives the calls: detectInImage starts detection, and onSuccess or
 * onFailure receives the result. On success, a frame with no accepted barcode restarts the reticle
 * animation and sets DETECTING, while any accepted barcode cancels it, sets DETECTED and publishes
 * the accepted list. stop closes the detector, so it must come after the last frame.
 */
package com.dallator.cnArcher.features.barcode.detection

import android.util.Log

import com.dallator.cnArcher.features.barcode.camera.CameraReticleAnimator
import com.dallator.cnArcher.features.barcode.camera.GraphicOverlay
import com.dallator.cnArcher.features.barcode.models.FrameProcessorBase
import com.dallator.cnArcher.features.barcode.models.WorkflowModel
import com.dallator.cnArcher.features.barcode.models.WorkflowState
import com.google.android.gms.tasks.Task
import com.google.firebase.ml.vision.FirebaseVision
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcode
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetector
import com.google.firebase.ml.vision.common.FirebaseVisionImage

import java.io.IOException

import org.json.JSONException
import org.json.JSONObject

class BarcodeProcessor(graphicOverlay: GraphicOverlay,
                       private val workflowModel: WorkflowModel,
                       private val mode: Int) :
    FrameProcessorBase<List<FirebaseVisionBarcode>>() {

    companion object {
        private const val TAG = "BarcodeProcessor"
    }

    /**
     * Closed in stop; detection calls made after that are not expected to work.
     */
    private val detector: FirebaseVisionBarcodeDetector =
        FirebaseVision.getInstance().visionBarcodeDetector
    private val cameraReticleAnimator: CameraReticleAnimator =
        CameraReticleAnimator(graphicOverlay)

    override fun stop() {
        try {
            detector.close()
        } catch (e: IOException) {
            Log.e(TAG, "Failed to close barcode detector!", e)
        }
    }

    override fun detectInImage(image: FirebaseVisionImage):
            Task<List<FirebaseVisionBarcode>> {

        return detector.detectInImage(image)
    }


    override fun onSuccess(
        image: FirebaseVisionImage,
        results: List<FirebaseVisionBarcode>,
        graphicOverlay: GraphicOverlay
    ) {
        // Results from frames that finish after the camera stopped are dropped, so they cannot
        // overwrite the workflow state or the overlay.
        if (!workflowModel.isCameraLive) return

        // Check against valid barcodes
        val expectedBarcodes = results.filter { isExpectedBarcode(it.rawValue) == true }

        // Display animation according to whether we have a known or unknown barcode
        graphicOverlay.clear()
        // Only barcodes accepted by isExpectedBarcode are published; rejected barcodes in the same
        // frame are dropped silently.
        if (expectedBarcodes.isEmpty()) {
            cameraReticleAnimator.start()
            workflowModel.workflowState = WorkflowState.DETECTING
        } else {
            cameraReticleAnimator.cancel()
            workflowModel.workflowState = WorkflowState.DETECTED
            workflowModel.detectedBarcodeList.value = expectedBarcodes
        }

        // Forces a redraw after the clear above, so stale graphics vanish even when nothing new is
        // drawn.
        graphicOverlay.invalidate()
    }

    /**
     * Failures are only logged; the workflow state and the reticle keep their previous values.
     */
    override fun onFailure(e: Exception) {
        Log.e(TAG, "Barcode detection failed!", e)
    }

    /**
     * Mode 1 takes 12-character IDs starting with W or AG, for example a W followed by 11 digits
     * is accepted but "AG123" is not. Mode 2 takes JSON objects of type cnArcherConf, and mode 3
     * takes JSON objects of type cnArcherWO. Any other mode accepts either the ID form or JSON of
     * either type.
     */
    private fun isExpectedBarcode(text: String?): Boolean {
        return when(mode) {
            1 -> {
                // isNullOrBlank smart-casts text to non-null in the else branch, so startsWith and
                // length need no null checks.
                if (text.isNullOrBlank()) { false }
                else ((text.startsWith('W') || text.startsWith("AG")) && text.length == 12)
            }
            2 -> {
                 try {
                    val json = JSONObject(text)
                    // getString throws JSONException when the key is absent, so JSON without a
                    // type is rejected by the catch below.
                    val tmp = json.getString("type")
                    tmp == "cnArcherConf"
                } catch (e: JSONException) {
                    false
                }
            }
            3 -> {
                 try {
                    val json = JSONObject(text)
                    val tmp = json.getString("type")
                    tmp == "cnArcherWO"
                } catch (e: JSONException) {
                    false
                }
            }
            else -> {
                // Blank input is rejected before either check, and an ID whose length is not 12 is
                // rejected without trying JSON.
                if (text.isNullOrBlank()) { false }
                else if (text.startsWith('W') || text.startsWith("AG")) {
                    (text.length == 12)
                } else if (text.startsWith('{')) {
                    // Only text beginning with '{' reaches the JSON parser; unparseable text or a
                    // missing type lands in the catch and yields false.
                    try {
                        val json = JSONObject(text)
                        when (json.getString("type")) {
                            "cnArcherWO" -> true
                            "cnArcherConf" -> true
                            else -> false
                        }
                    } catch (e: JSONException) {
                        false
                    }
                } else {
                    false
                }
            }
        }
    }
}
