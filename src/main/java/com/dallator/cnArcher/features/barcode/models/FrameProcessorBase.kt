package com.dallator.cnArcher.features.barcode.models

import android.graphics.Bitmap
import android.graphics.Matrix

import com.dallator.cnArcher.features.barcode.camera.GraphicOverlay
import com.google.android.gms.tasks.Task
import com.google.firebase.ml.vision.common.FirebaseVisionImage

/**
 * Runs a detector on camera preview frames, one frame at a time: frames that arrive while a
 * detection is still running are dropped.
 */
abstract class FrameProcessorBase<T> {

    private var isProcessing = false

    /**
     * Takes one NV21 preview frame of the given size, turned upright by rotating it clockwise by
     * the given degrees.
     */
    fun process(data: ByteArray, width: Int, height: Int, degrees: Int, graphicOverlay: GraphicOverlay) {
        if (isProcessing) return
        isProcessing = true
        val image = FirebaseVisionImage.fromBitmap(toBitmap(data, width, height, degrees))
        detectInImage(image)
            .addOnSuccessListener { results ->
                isProcessing = false
                onSuccess(image, results, graphicOverlay)
            }
            .addOnFailureListener { e ->
                isProcessing = false
                onFailure(e)
            }
    }

    /** Codes need only the brightness: the NV21 frame's first plane, drawn in grey. */
    private fun toBitmap(data: ByteArray, width: Int, height: Int, degrees: Int): Bitmap {
        val pixels = IntArray(width * height) { i ->
            val y = data[i].toInt() and 0xff
            (0xff shl 24) or (y shl 16) or (y shl 8) or y
        }
        val bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
        if (degrees == 0) return bitmap
        val matrix = Matrix().apply { postRotate(degrees.toFloat()) }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    /**
     * Frees the detector.
     */
    open fun stop() {}

    protected abstract fun detectInImage(image: FirebaseVisionImage): Task<T>

    protected abstract fun onSuccess(image: FirebaseVisionImage, results: T, graphicOverlay: GraphicOverlay)

    protected abstract fun onFailure(e: Exception)
}
