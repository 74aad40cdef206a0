/*
 * Drives an AP scan on the device from a headless fragment and polls its status until it finishes.
 * startScanning sends the start command, and its 200 reply triggers checkScanStatus, which polls
 * the status endpoint on ScheduledExecutor. Every reply goes to the shared cnRangerListener.
 * Completion or error cancels the poll and is reported to the host activity through a weak
 * reference, so reports made while detached are dropped. A start requested before attach is held
 * by a pending flag and replayed in onAttach.
 */
package com.dallator.cnArcher.features.scan

import android.content.Context
import android.os.Bundle

import com.dallator.cnArcher.base.concurrent.ScheduledExecutor
import com.dallator.cnArcher.base.ui.CambiumBaseActivity
import com.dallator.cnArcher.base.ui.CambiumBaseFragment
import com.dallator.cnArcher.features.cnRanger.EndPoints
import com.dallator.cnArcher.features.security.WriteSettingsFragment
import com.dallator.cnArcher.utils.InstallerLog
import com.dallator.cnArcher.utils.RangerHttpHelper

import java.lang.ref.WeakReference
import java.util.concurrent.Future

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ScanApRangerFragment : CambiumBaseFragment() {

    /**
     * Holds the handle of the periodic status poll. It is cancelled on stop, on restart and in
     * onDestroy, so polling does not outlive the fragment.
     */
    private var futureScanStatus: Future<*>? = null
    private var isAPScanninngApiPending: Boolean = false
    /**
     * Set by stopAPScanning and cleared when a new poll starts, so status replies still in flight
     * after completion are ignored.
     */
    private var isApScanningStopped: Boolean = false

    private var mActivity: WeakReference<CambiumBaseActivity> = WeakReference(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }



    override fun onAttach(context: Context) {
        super.onAttach(context)
        mActivity = WeakReference(context as CambiumBaseActivity?)
        // Replays a startScanning call that arrived before the fragment was added.
        if (isAPScanninngApiPending) {
            startScanning()
        }
    }

    override fun onDetach() {
        mActivity = WeakReference(null)
        super.onDetach()
    }

    override fun onDestroy() {
        futureScanStatus?.cancel(true)
        super.onDestroy()
    }

    fun startScanning() {
        if (isAdded) {
            isAPScanninngApiPending = false
            publishState("AP Scanning inn progress...")
            RangerHttpHelper.getInstance().putEndPoint("tyndallradio/smRadio.0/scanCmd.0/start.0", "4", cnRangerListener)
        } else {
            this.isAPScanninngApiPending = true
        }
    }

    /**
     * One callback serves both the start command and the status polls. The endpoint path is
     * recovered from the request URL, with "%2F" turned back into "/", so it can be compared with
     * the literal paths.
     */
    val cnRangerListener: Callback<String> = object : Callback<String> {


        override fun onResponse(call: Call<String>, response: Response<String>) {
            InstallerLog.d(TAG, "onResponse")
            val endPointsReceived = call.request().url().toString()
            val endpoint = EndPoints.getEndpointFromUrl(endPointsReceived).replace("%2F", "/")
            // Any non-200 reply, from either endpoint, is reported as an error with its code and
            // error body.
            if (response.code() == 200) {
                // Status bodies other than "1", "2" or "3" change nothing, and polling continues.
                val body = response.body().toString()
                // Status "1" completes only once, guarded by isApScanningStopped, because poll
                // responses already in flight can arrive after cancellation. "3" also completes
                // but without that guard. "2" reports an error once and stops polling.
                when (endpoint) {
                    "tyndallradio/smRadio.0/scanCmd.0/start.0" -> checkScanStatus()
                    "tyndallradio/smRadio.0/scanStatus.0" -> when (body) {
                        "1" -> // Scanning Complete Successfully
                            if (!isApScanningStopped) {
                                stopAPScanning()
                                stopProgressWithSuccess()
                            }
                        "2" -> // Error while scanning
                            if (!isApScanningStopped) {
                                stopAPScanning()
                                publishError("Error occured while AP scanning")
                            }
                        "3" ->
                        {
                            stopAPScanning()
                            stopProgressWithSuccess()
                        }
                    }
                }
            } else {
                val body = response.errorBody()?.string()
                InstallerLog.d(TAG, "Error while fetching $endpoint ${response.code()} details " + body)
                publishError("Error while ap scanning ${response.code()} details " + body)
            }
        }

        override fun onFailure(call: Call<String>, t: Throwable) {
            InstallerLog.d(TAG, "onResponse")
            val endPointsReceived = call.request().url().toString()
            val endpoint = EndPoints.getEndpointFromUrl(endPointsReceived).replace("%2F", "/")
            // Failed status polls are dropped silently so the next scheduled poll can retry. Only
            // a failed start command is reported.
            if (endpoint != "tyndallradio/smRadio.0/scanStatus.0") {
                InstallerLog.d(TAG, " Error while ap scaning for api $endpoint" + "error messgae" + t.message)
                publishError("Error while ap scanning, " + t.message)
            }
        }
    }

    fun checkScanStatus() {
        // Cancelling any earlier poll keeps a repeated start reply from leaving two pollers
        // running.
        futureScanStatus?.cancel(true)
        isApScanningStopped = false
        futureScanStatus = ScheduledExecutor.getInstance().scheduleAtFixedRate({
            InstallerLog.d(TAG, "checking scan status")
            RangerHttpHelper.getInstance().getEndpoint("tyndallradio/smRadio.0/scanStatus.0", cnRangerListener)
        }, 2L, 10L)
    }


    private fun publishState(state: String) {
        mActivity.get()?.publishProgress(state)
    }

    private fun publishError(error: String) {
        InstallerLog.e(WriteSettingsFragment.TAG, error)
        turnOffInProgressFlag()
        mActivity.get()?.stopProgressWithError(error)
    }

    private fun stopProgressWithSuccess() {
        InstallerLog.d(WriteSettingsFragment.TAG, "stopProgressWithSuccess")
        turnOffInProgressFlag()
        mActivity.get()?.stopProgress(true)
    }

    private fun stopAPScanning() {
        isApScanningStopped = true
        if (futureScanStatus != null && !futureScanStatus!!.isCancelled) {
            futureScanStatus!!.cancel(true)
        }
    }

    companion object {
        private const val INTERVAL = 5

        /**
         * The tag is stored in the fragment arguments under "TowerTag".
         */
        fun newInstance(installSummaryId: Int, tag: String): ScanApRangerFragment {
            val args = Bundle()
            args.putString("TowerTag", tag)
            val fragment = ScanApRangerFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
