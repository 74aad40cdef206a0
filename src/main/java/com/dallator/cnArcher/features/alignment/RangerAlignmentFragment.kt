/*
 * Polls a device through RangerHttpHelper while the screen is resumed, reading average RSRP, then
 * rsrp.0, then rsrp.1, and handing each completed set to an alignment callback. onResume starts a
 * single-thread timer that fires every 400 ms but starts a new cycle only when the inherited
 * inProgress flag is clear. Each cycle sets that flag, and the last reply or any failure clears it
 * again. Every reply goes through cnRangerListener, which dispatches on the request path and sends
 * the next request. A separate chain started by isCBRSEnabled stops polling, checks the CBRS state
 * and may write the install latitude and then the longitude, reporting the outcome to
 * ILocationUpdateCallback.
 */
package com.dallator.cnArcher.features.alignment

import android.content.Context
import android.os.Bundle
import com.dallator.cnArcher.base.ui.CambiumBaseActivity
import com.dallator.cnArcher.base.ui.CambiumBaseFragment
import com.dallator.cnArcher.features.cnRanger.EndPoints
import com.dallator.cnArcher.features.cnRanger.ILocationUpdateCallback
import com.dallator.cnArcher.features.installsummary.InstallSummary
import com.dallator.cnArcher.utils.InstallerLog
import com.dallator.cnArcher.utils.RangerHttpHelper
import java.lang.ref.WeakReference
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RangerAlignmentFragment : CambiumBaseFragment() {

    companion object {
        const val tag = "CnRangerAlignmentFragment"
        /**
         * Only InstallSummary goes into the arguments Bundle; the callbacks are held in plain
         * fields, and onAttach rebinds them when the host activity implements those interfaces.
         */
        fun newInstance(
            callbackArg: AlignmentFragment.AlignmentCallback,
            callbackArg2: ILocationUpdateCallback,
            installSummaryArg: InstallSummary
        ): RangerAlignmentFragment {
            val args = Bundle()
            args.putParcelable("InstallSummary", installSummaryArg)
            val fragment = RangerAlignmentFragment()
            fragment.callback = callbackArg
            fragment.locationUpdateCallback = callbackArg2
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Retaining the instance keeps the callbacks, the executor and alignmentData on this
        // object when the activity is recreated.
        retainInstance = true
        val args = arguments
        // Stays null when no arguments were given; setLatitude, setLongitude and the CBRS branch
        // dereference it with !!, so they would throw in that case.
        installSummary = args?.getParcelable("InstallSummary")
    }

    private var callback: AlignmentFragment.AlignmentCallback? = null
    private var locationUpdateCallback: ILocationUpdateCallback? = null
    private var mActivity = WeakReference<CambiumBaseActivity>(null)
    private var installSummary: InstallSummary? = null
    /**
     * Handles of the current polling timer; stopExecutor cancels and shuts them down, and each
     * call to getRadioStatistics replaces them.
     */
    private var future: Future<*>? = null
    private var executor: ScheduledExecutorService? = null

    /**
     * Only ever compared with == true; it is cleared on pause and by isCBRSEnabled, so statistics
     * replies stop requesting the next step.
     */
    private var isRunning: Boolean? = false
    private var isProcessInitiated: Boolean? = false
    private var BEST_RSRP = "bestrsrp.0"
    private var AVG_RSRP = "avgrsrp.0"
    private var RSRP_0 = "rsrp.0"
    private var RSRP_1 = "rsrp.1"
    private var LATITUDE = "latitude.0"
    private var LONGITUDE = "longitude.0"
    /**
     * Holds the readings of the cycle in progress; it is replaced at the start of every cycle and
     * filled in by the replies.
     */
    private var alignmentData: AlignUnits? = null

    /**
     * A tick does nothing while a cycle is still waiting for replies, so a slow device lowers the
     * update rate instead of stacking requests.
     */
    fun getRadioStatistics() {
        isRunning = true
        val timer = Executors.newSingleThreadScheduledExecutor()
        executor = timer
        future = timer.scheduleAtFixedRate(object : Runnable {
            override fun run() {
                // If inProgress is null, no cycle ever starts.
                if (inProgress != null && !inProgress!!.get()) {
                    if (inProgress != null) {
                        inProgress!!.set(true)
                    }
                    // A fresh object is created before the first request, so no value from the
                    // previous cycle ends up in this update.
                    alignmentData = AlignUnits()
                    getAvgRsrp()
                }
            }
        },0,400,TimeUnit.MILLISECONDS)}


    /**
     * The cast throws ClassCastException if the host is not a CambiumBaseActivity.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        mActivity = WeakReference(context as CambiumBaseActivity)
        // A retained instance found again after the activity is recreated reports to the new one.
        if (context is AlignmentFragment.AlignmentCallback) callback = context
        if (context is ILocationUpdateCallback) locationUpdateCallback = context
    }

    override fun onDetach() {
        // Clearing the reference makes showError skip stopProgressWithError while no activity is
        // attached.
        mActivity = WeakReference(null)
        super.onDetach()
    }

    /**
     * Last step of a cycle: it hands over alignmentData and clears inProgress, so the next timer
     * tick can start the following cycle.
     */
    fun sendAlignmentUpdate() {
        if (callback != null) {
            callback!!.onAlignUpdate(alignmentData)
        }
        if (inProgress != null) {
            inProgress!!.set(false)
        }
    }

    /**
     * Clears inProgress before notifying the activity, so after an error the next tick can still
     * start a new cycle.
     */
    override fun showError(msg: String) {
        super.showError(msg)
        if (inProgress != null) {
            inProgress!!.set(false)
        }
        if (mActivity.get() != null) {
            val activity = mActivity.get()
            activity?.stopProgressWithError(msg)
        }

    }

    override fun onResume() {
        super.onResume()
        getRadioStatistics()
    }

    override fun onPause() {
        // Replies that were already sent may still arrive; with isRunning false, the avgrsrp and
        // rsrp.0 handlers do not request the next step.
        isRunning = false
        stopExecutor()
        super.onPause()
    }

    private fun stopExecutor() {
        if (future != null) {
            if (!future!!.isCancelled) {
                isRunning = false
                if (inProgress != null) {
                    inProgress!!.set(false)
                }
                // cancel(true) may interrupt a tick that is running; inProgress was cleared just
                // before, so the interrupted cycle does not block the timer started on the next
                // resume.
                future!!.cancel(true)
            }
        }
        // A shut-down executor accepts no new tasks, which is why getRadioStatistics builds a new
        // one each time.
        executor?.shutdownNow()

    }

    /**
     * Its reply stores bestDbm and then, while polling, starts an average RSRP read.
     */
    fun getBestRsrp() {
        RangerHttpHelper.getInstance().getEndpoint("tyndallradio/statistics.0/bestrsrp.0", cnRangerListener)
    }

    fun getAvgRsrp() {
        RangerHttpHelper.getInstance().getEndpoint("tyndallradio/statistics.0/avgrsrp.0", cnRangerListener)
    }

    /**
     * Sends the latitude as text; a successful reply triggers setLongitude, and a failed one
     * reports onRangerLocationNotUpdated.
     */
    fun setLatitude() {
        RangerHttpHelper.getInstance().putEndPoint("tyndallgeneral/general.0/coordinates.0/latitude.0",
            installSummary!!.latitude.toString(), cnRangerListener)
    }

    /**
     * Stops polling first, so statistics replies no longer chain onward; the CBRS reply then
     * continues in cnRangerListener.
     */
    fun isCBRSEnabled() {
        isRunning = false
        stopExecutor()
        RangerHttpHelper.getInstance().getEndpoint("tyndallcbrs/status.0/cbsdStateStr.0", cnRangerListener)
    }

    fun setLongitude() {
        RangerHttpHelper.getInstance().putEndPoint("tyndallgeneral/general.0/coordinates.0/longitude.0",
            installSummary!!.longitude.toString(), cnRangerListener)
    }

    fun getRsrp0() {
        RangerHttpHelper.getInstance().getEndpoint("tyndallradio/statistics.0/rsrp.0", cnRangerListener)
    }

    fun getRsrp1() {
        RangerHttpHelper.getInstance().getEndpoint("tyndallradio/statistics.0/rsrp.1", cnRangerListener)
    }


    val cnRangerListener: Callback<String> = object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                InstallerLog.d(TAG,"onResponse")
                // Rebuilds the endpoint path from the request URL and turns encoded %2F back into
                // '/', so the path matches the literal endpoint strings below.
                var path = call.request().url().toString()
                path = EndPoints.getEndpointFromUrl(path).replace("%2F", "/")
                // Only status 200 runs these handlers; any other code goes to the else branch
                // below.
                if (response.code() == 200) {
                    when(path){
                        "tyndallradio/statistics.0/avgrsrp.0" -> {
                            val snr: String = response.body()!!
                            val snrPosition: Int = snr.indexOf(".", 0, false)
                            if (snrPosition > -1) {
                                // keep at most two decimals
                                if (alignmentData != null) {
                                    // For "-85.4567" the point is at index 3, so the first min(6,
                                    // 8) = 6 characters give -85.45; for "-85.4", min(6, 5) = 5
                                    // keeps -85.4. The value is truncated, not rounded.
                                    alignmentData!!.currentDbm = response.body()!!
                                        .subSequence(0, minOf(snrPosition + 3, snr.length))
                                        .toString()
                                        .toFloat()
                                }
                                // Without polling, the chain ends here and no update is sent for
                                // this cycle.
                                if (isRunning == true) {
                                    getRsrp0()
                                }
                            } else{
                                // A value without a decimal point is used as it is.
                                if (alignmentData != null) {
                                    // toFloat throws NumberFormatException if the body is not a
                                    // number.
                                    alignmentData!!.currentDbm = snr.toFloat()
                                }
                                if (isRunning == true) {
                                    getRsrp0()
                                }
                            }

                        }
                        "tyndallradio/statistics.0/bestrsrp.0" -> {
                            if (alignmentData != null) {
                                alignmentData!!.bestDbm = response.body()!!.toFloat()
                            }
                            if (isRunning == true) {
                                getAvgRsrp()
                            }

                        }
                        "tyndallgeneral/general.0/coordinates.0/latitude.0" -> {
                            setLongitude()
                        }
                        "tyndallgeneral/general.0/coordinates.0/longitude.0" -> {
                            // Reached only after both coordinate writes succeed, so the location
                            // is reported as updated.
                            locationUpdateCallback!!.onRangerLocationUpdated()
                        }
                        "tyndallradio/statistics.0/rsrp.0" -> {
                            if (alignmentData != null)
                                alignmentData!!.snrV = response.body()
                            if (isRunning == true) {
                                getRsrp1()
                            }
                        }
                        "tyndallradio/statistics.0/rsrp.1" -> {
                            if (alignmentData != null) {
                                alignmentData!!.snrH = response.body()
                            }
                            // rsrp.1 ends the cycle whether or not polling is still running.
                            sendAlignmentUpdate()
                        }
                        "tyndallcbrs/status.0/cbsdStateStr.0" -> {
                            // The check is a substring test, and a null body becomes the text
                            // "null", which contains no '1' and so falls to the else branch.
                            if (response.body().toString().contains("1", ignoreCase = false)) {
                                //cbrs is enabled
                                locationUpdateCallback!!.onCBRSEnabled()
                            } else {
                                // A latitude of exactly 0.0 is treated as no location, so nothing
                                // is written.
                                if (installSummary!!.latitude == 0.0) {
                                    locationUpdateCallback!!.onRangerLocationNotUpdated()
                                } else {
                                    setLatitude()
                                }
                            }
                        }
                    }

                } else {
                    // A non-200 reply to the CBRS status still goes on to write the coordinates
                    // when there is a location; any other non-200 reply is handled as a failure.
                    if (path.equals("tyndallcbrs/status.0/cbsdStateStr.0")) {
                        if (installSummary!!.latitude == 0.0) {
                            locationUpdateCallback!!.onRangerLocationNotUpdated()
                        } else {
                            setLatitude()
                        }
                    } else {
                        // Hands the status code to onFailure. For example, a 500 on rsrp.0 is only
                        // logged and clears inProgress, while a 500 on a coordinate write also
                        // shows an error and reports the location as not updated.
                        onFailure(call, Throwable("error code" + response.code()))
                    }
                }
            }

            override fun onFailure(call: Call<String>, t: Throwable) {
                InstallerLog.d(TAG,"onFailure")
                var path = call.request().url().toString()
                // Same path rebuild as in onResponse; the comparisons below ignore case, unlike
                // the when block in onResponse.
                path = Regex("%2F").replace(EndPoints.getEndpointFromUrl(path),"/")
                // Failures of the four statistics reads are logged and clear inProgress, so the
                // next tick starts a new cycle. Every other failure also shows an error.
                if (path != null && path.equals("tyndallradio/statistics.0/bestrsrp.0", ignoreCase = true)) {
                    InstallerLog.d(TAG,"onFailure : BEST_RSRP "+t.message)
                } else if (path != null && path.equals("tyndallradio/statistics.0/avgrsrp.0", ignoreCase = true)){
                    InstallerLog.d(TAG,"onFailure : AVERAGE_RSRP "+t.message)
                } else if (path != null && path.equals("tyndallradio/statistics.0/rsrp.0", ignoreCase = true)){
                    InstallerLog.d(TAG,"onFailure : RSRP_0 "+t.message)
                } else if (path != null && path.equals("tyndallradio/statistics.0/rsrp.1", ignoreCase = true)){
                    InstallerLog.d(TAG,"onFailure : RSRP_1 "+t.message)
                } else{
                    // Reached for the CBRS and coordinate paths too, so a failed location step
                    // shows this message and is also reported below.
                    showError("Unable to fetch the SM signal statistics "+t.message)
                }
                if (inProgress != null) {
                    inProgress!!.set(false)
                }

                // A failed CBRS status read counts as a failed location update; unlike a non-200
                // status reply, it never goes on to write coordinates.
                if (path != null && path.equals("tyndallcbrs/status.0/cbsdStateStr.0", ignoreCase = true)) {
                    InstallerLog.d(TAG,"latitude update failed")
                    locationUpdateCallback!!.onRangerLocationNotUpdated()
                } else if (path != null && path.equals("tyndallgeneral/general.0/coordinates.0/latitude.0", ignoreCase = true)) {
                    InstallerLog.d(TAG,"latitude update failed")
                    locationUpdateCallback!!.onRangerLocationNotUpdated()
                } else if (path != null && path.equals("tyndallgeneral/general.0/coordinates.0/longitude.0", ignoreCase = true)) {
                    InstallerLog.d(TAG,"longitude update failed")
                    locationUpdateCallback!!.onRangerLocationNotUpdated()
                }
            }
        }

}
