/*
 * Builds an intent that hands one email, with subject, body and optional attachment URIs, to
 * another app; the caller still has to start it.
 */
package com.dallator.cnArcher.utils

import android.content.Intent
import android.net.Uri

import java.util.ArrayList

object EmailUtil {
    fun buildIntent(email: String, subject: String, message: String, attachments: ArrayList<Uri>?): Intent {
        // The multiple-send action lets EXTRA_STREAM carry a list of URIs rather than a single
        // one.
        val intent = Intent(Intent.ACTION_SEND_MULTIPLE)
        intent.data = Uri.parse("mailto:$email")
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        // The recipient list carries the address; setting the type clears the mailto data.
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf<String>(email))
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments)
        intent.putExtra(Intent.EXTRA_TEXT, message)
        return intent
    }
}
