/*
 * Screen that shows a device's MSN and SIM count, read from the intent, and claims the MSN when
 * the claim button is pressed. It is started through newIntent, whose extra keys must match the
 * keys the device property reads. A successful claim stores the device in CnRangerSummaryTable and
 * opens CnRangerSummary with the new row id. Claim errors and a missing connection close the
 * progress dialog and show a snackbar.
 */
package com.dallator.cnArcher.features.cnRanger

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button

import com.dallator.cnArcher.R
import com.dallator.cnArcher.base.ui.CambiumBaseActivity
import com.dallator.cnArcher.database.CnRangerSummaryTable
import com.dallator.cnArcher.extensions.getStringOrThrow
import com.dallator.cnArcher.extensions.showToast
import com.dallator.cnArcher.features.cnPilot.ClaimMSN
import com.dallator.cnArcher.features.onboard.OnboardHelper
import com.dallator.cnArcher.utils.InstallerLog
import com.dallator.cnArcher.utils.NetworkUtil
import com.google.android.material.textfield.TextInputEditText

class CnRangerActivity : CambiumBaseActivity() {
    /**
     * Built on first use in onCreate from the two extras that newIntent writes.
     */
    private val device: CnRangerSimData by lazy {
        CnRangerSimData(intent.getStringOrThrow("MSN"), intent.getStringOrThrow("totalSimCount"))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.cn_ranger_onboard)
        setupToolbar()
        findViewById<TextInputEditText>(R.id.etMSN).setText(device.msn)
        findViewById<TextInputEditText>(R.id.etSimCount).setText(device.simCount)
        // The activity itself is the click listener, and onClick routes each click by view id.
        findViewById<Button>(R.id.btnClaim).setOnClickListener(this)
    }

    companion object {
        fun newIntent(context: Context, data: CnRangerSimData): Intent {
            return Intent(context, CnRangerActivity::class.java)
                    .putExtra("MSN", data.msn)
                    .putExtra("totalSimCount", data.simCount)
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            com.dallator.cnMaestro.installer.R.id.btnClaim -> {
                // The dialog opens before the connectivity check, so every branch below must close
                // it.
                startProgressDialog(getString(R.string.claim_sim))
                if (NetworkUtil.isInternetAvailable()) {
                    // Only exceptions thrown while starting the claim reach this catch. Failures
                    // reported later by the request arrive in onError instead.
                    try {
                        claimSIM(device.msn)
                    } catch (e: Exception) {
                        InstallerLog.e(TAG, e)
                        stopProgressDialog()
                        showToast("Error: ${e.message}")
                    }
                } else {
                    stopProgressDialog()
                    showSnackbar(R.string.no_internet)
                }
            }
            else -> super.onClick(v)
        }
    }

    fun claimSIM(msn: String) {
        // Results come back through the ClaimMSN callbacks. onSuccess leads to stopProgress(true),
        // which saves the device and navigates to the summary. onError reports through
        // stopProgressWithError and then shows the error again as a snackbar.
        OnboardHelper().claimMSN(object : ClaimMSN {
            override fun onSuccess() {
                stopProgressDialog()
                InstallerLog.d(TAG, "SIM claimed successfully")
                stopProgress(true)
            }

            override fun onError(error: String) {
                stopProgressWithError(getString(R.string.claim_sim_err, error))
                InstallerLog.e(TAG, "claimMSN error: $error")
                showSnackbar(error)
            }
        }, device.msn)
    }


    /**
     * Progress updates reuse the same dialog, showing the new state text.
     */
    override fun publishProgress(state: String) {
        startProgressDialog(state)
    }

    override fun stopProgress(isSuccess: Boolean) {
        stopProgressDialog()
        // The last path segment of the returned Uri is parsed as the row id, so a path ending in
        // /12 opens the summary for row 12. A missing or non-numeric segment throws here.
        val uri = CnRangerSummaryTable().insert(device)
        startActivity(CnRangerSummary.newIntent(this, uri.lastPathSegment!!.toInt()))
    }

    override fun stopProgressWithError(errorMsg: String) {
        stopProgressDialog()
        showSnackbar(errorMsg)
    }

}
