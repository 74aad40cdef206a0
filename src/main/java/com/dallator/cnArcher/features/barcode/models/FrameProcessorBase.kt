package com.dallator.cnArcher.features.barcode.models

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.YuvImage

import com.dallator.cnArcher.features.barcode.camera.GraphicOverlay
import com.google.android.gms.tasks.Task
import com.google.firebase.ml.vision.common.FirebaseVisionImage

import java.io.ByteArrayOutputStream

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

    private fun toBitmap(data: ByteArray, width: Int, height: Int, degrees: Int): Bitmap {
        val jpeg = ByteArrayOutputStream()
        YuvImage(data, ImageFormat.NV21, width, height, null).compressToJpeg(Rect(0, 0, width, height), 90, jpeg)
        val bitmap = BitmapFactory.decodeByteArray(jpeg.toByteArray(), 0, jpeg.size())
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
