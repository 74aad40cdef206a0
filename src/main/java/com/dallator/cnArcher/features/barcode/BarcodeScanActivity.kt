package com.dallator.cnArcher.features.barcode

import android.Manifest

/**
 * Request code that identifies the camera permission request's result.
 */
private const val REQUEST_CODE_PERMISSIONS = 10
internal val REQUIRED_PERMISSIONS = arrayOf(Manifest.permission.CAMERA)
