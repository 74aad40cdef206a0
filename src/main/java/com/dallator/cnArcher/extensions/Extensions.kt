/*
 * Helpers for reading a required Intent string extra, showing toasts from text or a string
 * resource, and reading string resources through the application inside an AndroidViewModel.
 */
package com.dallator.cnArcher.extensions

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import com.dallator.cnArcher.CambiumApplication

/**
 * Throws IllegalStateException naming the missing key, so callers never receive a null extra.
 */
fun Intent.getStringOrThrow(key: String): String {
    return getStringExtra(key) ?: throw IllegalStateException("Extra $key is missing in Intent")
}

fun Context.showToast(msg: String, length: Int = Toast.LENGTH_LONG) =
    Toast.makeText(this, msg, length).show()

fun Context.showToast(strRes: Int, length: Int = Toast.LENGTH_LONG) =
    Toast.makeText(this, strRes, length).show()

fun AndroidViewModel.getString(res: Int): String = getApplication<CambiumApplication>().getString(res)
