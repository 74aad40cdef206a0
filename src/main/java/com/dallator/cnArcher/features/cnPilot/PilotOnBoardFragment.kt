/*
 * Runs the onboarding sequence for a claimed device and reports each step to the host activity.
 * The steps are configure, then approve, then poll the device status repeatedly until it reports a
 * result. Each step starts from the previous step's success callback, and any error ends the
 * progress with a message. The fragment keeps its instance across activity recreation, and it
 * reaches the activity only through a weak reference, so updates sent while it is detached are
 * dropped. `config` must run first because it sets `device`, which the poll reads.
 */
package com.dallator.cnArcher.features.cnPilot

import android.content.Context
import android.os.Bundle

import com.dallator.cnArcher.R
import com.dallator.cnArcher.base.concurrent.ScheduledExecutor
import com.dallator.cnArcher.base.ui.CambiumBaseActivity
import com.dallator.cnArcher.base.ui.CambiumBaseFragment
import com.dallator.cnArcher.features.onboard.OnboardHelper
import com.dallator.cnArcher.utils.InstallerLog

import java.lang.ref.WeakReference
import java.util.concurrent.ScheduledFuture

import org.json.JSONObject

class PilotOnBoardFragment : CambiumBaseFragment() {

    /**
     * Set in onAttach and cleared in onDetach, so every publish call does nothing while no
     * activity is attached.
     */
    internal var mActivity = WeakReference<CambiumBaseActivity?>(null)

    /**
     * Null until startStatusCalls runs; onSuccess, onError and onDestroy each cancel it.
     */
    private var future: ScheduledFuture<*>? = null

    /**
     * Assigned in config before approval starts; the status poll reads device.mac from it.
     */
    internal lateinit var device: ClaimedDevice

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Keeps this instance when the activity is recreated, so pending callbacks and the poll
        // keep running.
        setRetainInstance(true)

    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Throws ClassCastException if the host is not a CambiumBaseActivity.
        mActivity = WeakReference(context as CambiumBaseActivity)
    }

    override fun onDetach() {
        mActivity = WeakReference(null)

        super.onDetach()
    }

    override fun onDestroy() {
        stopStatusCalls()

        super.onDestroy()
    }

    /**
     * Second link of the chain: approval success switches the message to status checking and
     * starts polling.
     */
    private val approveCallback = object : ResultCallback {
        override fun onSuccess() {
            publishProgress(getStringValue(R.string.checking_status))
            startStatusCalls()
        }

        override fun onError(error: String) {
            publishError(error)
        }

    }

    fun claimDevice(msn: String, callback: ClaimCallback) {
        // Sends the serial number under the "serialnumbers" key.
        val payload = JSONObject().put("serialnumbers", msn).toString()
        val onboardHelper = OnboardHelper()
        onboardHelper.claimDevice(payload, callback)
    }

    fun config(device: ClaimedDevice) {
        publishProgress(getStringValue(R.string.configuring_device))
        // isSite is true only for a non-blank site; name and desc are added only when non-blank.
        val payload = JSONObject()
                .put("targetMcid", device.mcid)
                .put("nid", device.network)
                .put("tid", device.site)
                .put("isSite", !device.site.isBlank())
                .put("latitude", device.latitude)
                .put("longitude", device.longitude)

        if (device.name.isNotBlank()) {
            payload.put("name", device.name)
        }

        if (device.comment.isNotBlank()) {
            payload.put("desc", device.comment)
        }

        this.device = device

        // On config success, approves by MAC, which hands off to approveCallback.
        val configCallback = object : ResultCallback {
            override fun onSuccess() {
                publishProgress(getStringValue(R.string.approving_device))
                val onboardHelper = OnboardHelper()
                onboardHelper.approve(device.mac, approveCallback)
            }

            override fun onError(error: String) {
                publishError(error)
            }

        }

        val onboardHelper = OnboardHelper()
        onboardHelper.config(device.mcid, device.mac, payload.toString(), configCallback)

    }

    /**
     * Uses initial delay 0 and period 5 as passed to ScheduledExecutor, with a fresh checkStatus
     * request on each tick. onProgress only reports waiting, while onSuccess or onError cancels
     * polling. stopProgress gets true only for ON_BOARDED.
     */
    private fun startStatusCalls() {
        future = ScheduledExecutor.getInstance()
                .scheduleAtFixedRate(
                        {
                            val onboardHelper = OnboardHelper()
                            onboardHelper.checkStatus(device.mac, object : ProgressCallback<Status> {
                                override fun onProgress(progress: String?) {
                                    publishProgress(getStringValue(R.string.waiting_for_onboard))
                                }

                                override fun onSuccess(t: Status) {
                                    stopStatusCalls()
                                    mActivity.get()?.stopProgress(t == Status.ON_BOARDED)
                                }

                                override fun onError(error: String) {
                                    stopStatusCalls()
                                    publishError(error)
                                }

                            })
                        }, 0, 5
                )
    }

    internal fun stopStatusCalls() {
        // Does nothing when polling never started; true interrupts a tick already running.
        future?.cancel(true)
    }

    internal fun publishProgress(msg: String) {
        mActivity.get()?.publishProgress(msg)
    }

    internal fun publishError(err: String) {
        // Logs first, then ends the activity's progress with the message.
        InstallerLog.e(TAG, err)
        mActivity.get()?.stopProgressWithError(err)
    }

    companion object {
        const val tag = "PilotOnBoardFragment"

        fun newInstance(): PilotOnBoardFragment {
            val args = Bundle()

            val fragment = PilotOnBoardFragment()
            fragment.arguments = args
            return fragment
        }
    }

}
