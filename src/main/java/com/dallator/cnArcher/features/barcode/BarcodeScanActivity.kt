/*
 * Runs the android.hardware.Camera preview on a SurfaceView and feeds each preview frame to
 * BarcodeProcessor while WorkflowModel.isCameraLive is true. startCamera opens the camera and is
 * called from onResume, surfaceCreated and the permission callback. stopCamera releases it and is
 * called from onPause, surfaceDestroyed and a failed start. WorkflowModel holds the shared state.
 * When the detected barcode list changes while the state is DETECTED, live scanning stops and
 * BarcodeResultFragment is shown. The sheet's dismissal sets DETECTING, and the observer on
 * workflowStateLiveData re-enables frames on DETECTING whenever a camera is open.
 */
package com.dallator.cnArcher.features.barcode

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Camera
import android.os.Bundle
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.dallator.cnArcher.R
import com.dallator.cnArcher.extensions.showToast
import com.dallator.cnArcher.features.barcode.camera.GraphicOverlay
import com.dallator.cnArcher.features.barcode.detection.BarcodeProcessor
import com.dallator.cnArcher.features.barcode.models.BarcodeField
import com.dallator.cnArcher.features.barcode.models.WorkflowModel
import com.dallator.cnArcher.features.barcode.models.WorkflowState
import com.dallator.cnArcher.utils.Constants

/**
 * Request code that onRequestPermissionsResult matches to tell this camera request apart from
 * others.
 */
private const val REQUEST_CODE_PERMISSIONS = 10
internal val REQUIRED_PERMISSIONS = arrayOf(Manifest.permission.CAMERA)

/**
 * Scans barcodes with the back camera: preview frames go to BarcodeProcessor, and the expected
 * codes it finds are offered in BarcodeResultFragment, which hands the picked one on. Modes: 1
 * claim code, 2 configuration, 3 work order, 0 (also the implicit ACTION_SCAN_QR) any of them,
 * handled inside the app. Backing out leaves the result cancelled.
 */
class BarcodeScanActivity : AppCompatActivity(), SurfaceHolder.Callback, Camera.PreviewCallback {

    // Stays 0 unless a mode extra is passed and the action is not ACTION_SCAN_QR. It is handed to
    // both BarcodeProcessor and the result sheet.
    private var mode = 0
    private lateinit var graphicOverlay: GraphicOverlay
    private lateinit var workflowModel: WorkflowModel
    private lateinit var processor: BarcodeProcessor
    private var surfaceHolder: SurfaceHolder? = null
    private var camera: Camera? = null
    // The preview size and rotation are captured when the camera opens and passed along with every
    // frame.
    private var previewWidth = 0
    private var previewHeight = 0
    private var rotation = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_barcode_scan)
        mode = if (intent.action == Constants.Actions.ACTION_SCAN_QR) 0 else intent.getIntExtra(KEY_MODE, 0)

        graphicOverlay = findViewById(R.id.graphicOverlay)
        findViewById<SurfaceView>(R.id.previewSurface).holder.addCallback(this)

        workflowModel = ViewModelProviders.of(this)[WorkflowModel::class.java]
        processor = BarcodeProcessor(graphicOverlay, workflowModel, mode)
        workflowModel.workflowStateLiveData.observe(this, Observer { state ->
            // The result sheet sets DETECTING again when it is dismissed: frames are looked at
            // again from then on.
            if (state == WorkflowState.DETECTING) workflowModel.isCameraLive = camera != null
        })
        // Only a list that arrives while the state is DETECTED opens the sheet. Live scanning
        // stops first, so no further frames are processed while the sheet is up.
        workflowModel.detectedBarcodeList.observe(this, Observer { barcodes ->
            if (workflowModel.workflowState != WorkflowState.DETECTED || barcodes.isNullOrEmpty()) return@Observer
            workflowModel.isCameraLive = false
            val fields = ArrayList<BarcodeField>()
            // Rows are numbered from 1, so the first barcode is "Barcode 1", and a null raw value
            // becomes an empty string.
            barcodes.forEachIndexed { index, barcode ->
                fields.add(BarcodeField("Barcode ${index + 1}", barcode.rawValue ?: ""))
            }
            BarcodeResultFragment.show(supportFragmentManager, fields, mode)
        })

        // While the permission is missing, startCamera returns early until
        // onRequestPermissionsResult calls it again.
        if (!allPermissionsGranted()) {
            ActivityCompat.requestPermissions(this, REQUIRED_PERMISSIONS, REQUEST_CODE_PERMISSIONS)
        }
    }

    override fun onResume() {
        super.onResume()
        // If a sheet is already showing, DETECTED is kept across pause and resume, so startCamera
        // leaves isCameraLive false.
        if (workflowModel.workflowState != WorkflowState.DETECTED) workflowModel.workflowState = WorkflowState.DETECTING
        startCamera()
    }

    override fun onPause() {
        super.onPause()
        stopCamera()
    }

    override fun onDestroy() {
        super.onDestroy()
        processor.stop()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            // Once granted, the camera still waits for the surface before opening. A denial shows
            // the rationale and closes the activity.
            if (allPermissionsGranted()) {
                startCamera()
            } else {
                showToast(R.string.camera_permission_rationale)
                finish()
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    private fun allPermissionsGranted() = REQUIRED_PERMISSIONS.all {
        ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        surfaceHolder = holder
        startCamera()
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        surfaceHolder = null
        stopCamera()
    }

    /**
     * Opens the back camera once the preview surface exists and the permission is granted; the
     * last of the three to arrive starts it.
     */
    private fun startCamera() {
        val holder = surfaceHolder ?: return
        // Prevents a second open, since onResume and surfaceCreated can both arrive while the
        // camera is already running.
        if (camera != null || !allPermissionsGranted()) return
        try {
            val info = Camera.CameraInfo()
            Camera.getCameraInfo(0, info)
            val opened = Camera.open()
            camera = opened
            val size = opened.parameters.previewSize
            previewWidth = size.width
            previewHeight = size.height
            // The rotation the preview needs. A sensor at 90 with the display at 0 gives (90 - 0 +
            // 360) % 360 = 90. The +360 keeps the result non-negative when the display angle is
            // larger: 90 - 270 gives 180.
            val degrees = (info.orientation - displayDegrees() + 360) % 360
            opened.setDisplayOrientation(degrees)
            rotation = degrees
            opened.setPreviewDisplay(holder)
            opened.setPreviewCallback(this)
            opened.startPreview()
            // Frames reach the processor right away unless a result sheet is up.
            workflowModel.isCameraLive = workflowModel.workflowState != WorkflowState.DETECTED
        } catch (e: Exception) {
            // Releases whatever was opened before the failure, and the activity then closes.
            stopCamera()
            showToast("Camera not available")
            finish()
        }
    }

    private fun stopCamera() {
        // This flag is cleared first, and the preview callback is removed before release, so no
        // frame reaches the processor for a released camera.
        workflowModel.isCameraLive = false
        camera?.apply {
            setPreviewCallback(null)
            stopPreview()
            release()
        }
        camera = null
    }

    private fun displayDegrees() = when (windowManager.defaultDisplay.rotation) {
        Surface.ROTATION_90 -> 90
        Surface.ROTATION_180 -> 180
        Surface.ROTATION_270 -> 270
        else -> 0
    }

    // Frames arriving while a sheet is up, or before scanning goes live, are dropped.
    override fun onPreviewFrame(data: ByteArray?, camera: Camera?) {
        if (data != null && workflowModel.isCameraLive) {
            processor.process(data, previewWidth, previewHeight, rotation, graphicOverlay)
        }
    }

    companion object {
        private const val KEY_MODE = "Mode"

        /**
         * The mode is read from this extra only when the launching intent's action is not
         * ACTION_SCAN_QR.
         */
        fun newIntent(context: Context, mode: Int): Intent {
            return Intent(context, BarcodeScanActivity::class.java).putExtra(KEY_MODE, mode)
        }
    }
}
