package com.dallator.cnArcher.features.barcode.camera

import android.animation.ValueAnimator
import android.view.animation.LinearInterpolator

/**
 * Drives the pulsing ring that the overlay draws while the camera searches for a barcode.
 */
class CameraReticleAnimator(private val graphicOverlay: GraphicOverlay) {

    private val animator = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = 1500
        repeatCount = ValueAnimator.INFINITE
        interpolator = LinearInterpolator()
        addUpdateListener { graphicOverlay.invalidate() }
    }

    init {
        graphicOverlay.reticleAnimator = this
    }

    val isRunning: Boolean
        get() = animator.isRunning

    /**
     * How far the ring has grown, 0 to 1.
     */
    val progress: Float
        get() = animator.animatedValue as Float

    fun start() {
        if (!animator.isRunning) animator.start()
    }

    fun cancel() {
        animator.cancel()
        graphicOverlay.invalidate()
    }
}
