/*
 * Pushes a cnRanger configuration to the device as a chain of PUT requests through
 * RangerHttpHelper. The shared callback starts each request only after the previous one answers
 * 200. The host activity starts the chain by calling setHostName. The fragment reports each step,
 * the final success and any failure to that activity through a weak reference, set in onAttach and
 * cleared in onDetach. A setHostName call made before the fragment is added is kept as a pending
 * flag and replayed on attach.
 */
package com.dallator.cnArcher.features.cnRanger

import android.content.Context
import android.os.Bundle
import android.text.TextUtils

import com.dallator.cnArcher.base.ui.CambiumBaseActivity
import com.dallator.cnArcher.base.ui.CambiumBaseFragment
import com.dallator.cnArcher.features.installsummary.InstallSummary
import com.dallator.cnArcher.features.security.WriteSettingsFragment
import com.dallator.cnArcher.model.APcnRangerScanModel
import com.dallator.cnArcher.utils.InstallerLog
import com.dallator.cnArcher.utils.RangerHttpHelper

import java.lang.ref.WeakReference

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RangerConfigFragment : CambiumBaseFragment() {
    /**
     * Holds the host name and NAT setting that the chain reads. It is set from the arguments in
     * onCreate and can be replaced by setInstallSummary.
     */
    private var installSummary: InstallSummary? = null
    /**
     * PCI for the priority list. It is null unless the arguments carry a non-empty value, and it
     * decides whether the chain goes past the bridging step.
     */
    private var pci: String? = null
    private var rangerApScanModel: APcnRangerScanModel? = null
    /**
     * Weak so the fragment does not keep a detached activity alive. Every report checks it for
     * null and is dropped when the activity is gone.
     */
    private var mActivity = WeakReference<CambiumBaseActivity>(null)
    /**
     * Set when setHostName is called before the fragment is added, so that onAttach can start the
     * chain then.
     */
    private var isHostNameSetPending: Boolean? = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bundle = arguments
        installSummary = arguments?.getParcelable("InstallSummary")
        // Arguments are required here. newInstance always sets them and stores pci only when it is
        // non-empty.
        if (bundle!!.containsKey("pci")) {
            pci = bundle.getString("pci")
        }
    }

    fun setInstallSummary(summary: InstallSummary) {
        this.installSummary = summary
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must be a CambiumBaseActivity, because any other context fails this cast.
        mActivity = WeakReference(context as CambiumBaseActivity)

        // Replays a setHostName call that arrived before attachment, for example when the activity
        // starts configuring right after committing the fragment.
        if (isHostNameSetPending == true) {
            setHostName()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    override fun onDetach() {
        mActivity = WeakReference(null)
        super.onDetach()
    }

    private fun publishState(state: String) {
        if (mActivity.get() != null) mActivity.get()!!.publishProgress(state)
    }

    private fun publishError(error: String) {
        // Ends the run: it logs the message, clears the in-progress flag and hands the message to
        // the activity to show.
        InstallerLog.e(WriteSettingsFragment.TAG, error)
        turnOffInProgressFlag()
        if (mActivity.get() != null) mActivity.get()!!.stopProgressWithError(error)
    }

    private fun stopProgressWithSuccess() {
        InstallerLog.d(WriteSettingsFragment.TAG, "stopProgressWithSuccess")
        turnOffInProgressFlag()
        if (mActivity.get() != null) mActivity.get()!!.stopProgress(true)
    }

    fun setHostName() {
        if (isAdded) {
            publishState("Configuring Host name")
            // installSummary must already be set, from the arguments or from setInstallSummary, or
            // this line throws.
            val hostName = installSummary!!.hostName
            RangerHttpHelper.getInstance()
                    .putEndPoint("platform/host.0/hostName.0", hostName, cnRangerListener)
        } else
            isHostNameSetPending = true
    }

    fun setBridging() {
        // NAT enabled sends "1" with the "Disabling bridging" step, and NAT disabled sends "0"
        // with the "Enabling bridging" step.
        var bridging = 0
        if (installSummary!!.isNatEnabled) {
            publishState("Disabling bridging")
            bridging = 1
        } else {
            publishState("Enabling bridging")
        }
        RangerHttpHelper.getInstance()
                .putEndPoint("tyndallnetwork/sm.0/mode.0", "" + bridging, cnRangerListener)
    }

    fun clearPCI() {
        // A 200 answer to this request continues with addToApPriorityList, the same as after the
        // bridging step when a PCI is present.
        RangerHttpHelper.getInstance()
                .putEndPoint("tyndallradio/apPriorityElement.0/clearPrioCellList.0", "4", cnRangerListener)
    }

    fun addToApPriorityList() {
        publishState("Setting priority list")
        RangerHttpHelper.getInstance()
                .putEndPoint("tyndallradio/apPriorityList.0/pci.0", pci!!, cnRangerListener)
    }

    fun setPci() {
        // A 200 answer to this request ends the chain with success.
        RangerHttpHelper.getInstance()
                .putEndPoint("tyndallradio/apPriorityElement.0/addCell.0", "4", cnRangerListener)
    }

    // Chains the configuration steps: host name, bridging mode, then the priority list when a PCI is given.
    val cnRangerListener: Callback<String> = object : Callback<String> {
        override fun onResponse(call: Call<String>, response: Response<String>) {
            InstallerLog.d(TAG, "onResponse")
            // The endpoint path is taken back out of the request URL, with encoded slashes
            // restored, so it can be matched against the same strings passed to putEndPoint.
            val endPoint = call.request().url().toString()
            val finalEndPoint = EndPoints.getEndpointFromUrl(endPoint).replace("%2F", "/")
            // Only 200 advances the chain. Any other code, for example 500, is reported through
            // handleErrorScenario as "Error while configuring hostname, 500" for the first step.
            if (response.code() == 200) {
                // The order is host name, then bridging, then pci.0 and addCell only when a PCI
                // exists. A path that matches no branch stops with no success or error report.
                when (finalEndPoint) {
                    "platform/host.0/hostName.0" -> {
                        setBridging()
                    }
                    "tyndallnetwork/sm.0/mode.0" -> {
                        if (pci != null) {
                            addToApPriorityList()
                        } else {
                            stopProgressWithSuccess()
                        }
                    }
                    "tyndallradio/apPriorityElement.0/clearPrioCellList.0" -> {
                        addToApPriorityList()
                    }
                    "tyndallradio/apPriorityList.0/pci.0" -> {
                        setPci()
                    }
                    "tyndallradio/apPriorityElement.0/addCell.0" -> {
                        stopProgressWithSuccess()
                    }
                }
            } else {
                handleErrorScenario(finalEndPoint, response.code().toString() + "")
            }


        }

        override fun onFailure(call: Call<String>, t: Throwable) {
            InstallerLog.d(TAG, "onResponse")
            val endPoint = call.request().url().toString()
            val finalEndPoint = EndPoints.getEndpointFromUrl(endPoint).replace("%2F", "/")
            // Network and conversion failures reuse the per-step messages. The throwable's message
            // stands in for the status code, and it appears as the text "null" when the message is
            // absent.
            handleErrorScenario(finalEndPoint, t.message.toString())

        }

    }

    fun handleErrorScenario(endPoint: String, msg: String) {
        // Maps the failing step to its message. An unknown path reports nothing.
        when (endPoint) {
            "platform/host.0/hostName.0" -> {
                publishError("Error while configuring hostname, $msg")
            }
            "tyndallnetwork/sm.0/mode.0" -> {
                publishError("Error whhile enabling bridging, $msg")
            }
            "tyndallradio/apPriorityElement.0/clearPrioCellList.0" -> {
                publishError("Error while clearing priority cell, $msg")
            }
            "tyndallradio/apPriorityList.0/pci.0" -> {
                publishError("Error while adding pci to priority list, $msg")
            }
            "tyndallradio/apPriorityElement.0/addCell.0" -> {
                publishError("Error while setting priority list, $msg")
            }
        }
    }

    companion object {
        private const val INTERVAL = 5
        fun newInstance(installSummary: InstallSummary, pci: String?): RangerConfigFragment {
            val args = Bundle()
            args.putParcelable("InstallSummary", installSummary)
            // A null or empty PCI is left out, so the fragment reads it as null and finishes after
            // the bridging step.
            if (!TextUtils.isEmpty(pci)) {
                args.putString("pci", pci)
            }
            val fragment = RangerConfigFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
