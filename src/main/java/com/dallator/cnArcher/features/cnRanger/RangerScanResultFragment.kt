/*
 * Reads AP scan results from a Ranger device one HTTP GET at a time. It collects them into a list
 * for the host activity. It first asks for the number of detected APs. For each index from 0 it
 * then reads six fields in a fixed order: bandwidth, carrier frequency, PCI, PLMN, RSRP and RSRQ.
 * Each request is sent only after the previous response arrives in cnRangerListener. All requests
 * share apIndex, and the lateinit field values are held across responses. If the count is
 * requested before the fragment is added, the request waits until onAttach.
 */
package com.dallator.cnArcher.features.cnRanger

import android.content.Context
import android.os.Bundle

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

class RangerScanResultFragment : CambiumBaseFragment() {

    /**
     * Holds the host weakly so pending network callbacks do not keep it alive. It is cleared on
     * detach so the progress helpers skip the UI once detached.
     */
    private var mActivity: WeakReference<CambiumBaseActivity?> = WeakReference(null)
    private var installSummary: InstallSummary? = null
    /**
     * Set when the count request arrives before the fragment is added, so that onAttach can retry
     * it.
     */
    private var isAPDetectedCountApiPending :Boolean? = false
    /**
     * Once true, getApDetectedCount no longer sends the count request for this instance.
     */
    private var isAPCountFetched: Boolean? = false
    /**
     * Receives one model per AP in index order and is passed to the callback unchanged.
     */
    private val apScanResultList : ArrayList<APcnRangerScanModel> = ArrayList()
    private var apScanCallback: APScanCallback? = null
    private var apScanResult: APcnRangerScanModel? = null

    var tagValue: String? = null
    /**
     * The number of APs reported by the device; getBandwidth finishes the scan when apIndex
     * reaches it.
     */
    var apDetectCount: Int? = 0
    /**
     * Starts at -1 so that the first increment in getBandwidth gives index 0. Every field request
     * for one AP uses the same value.
     */
    var apIndex: Int? = -1
    /**
     * These hold the current AP's fields between responses. They are overwritten for each AP and
     * read together only once RSRQ arrives.
     */
    lateinit var plmn:String
    lateinit var frequency:String
    lateinit var bandwidth:String
    lateinit var RSRP:String
    lateinit var RSRQ:String
    lateinit var tower :String
    lateinit var pci:String
    /**
     * The install summary id stored on every scan record.
     */
    var summaryID: Int? = 0

    companion object {


        private val INTERVAL = 5

        /**
         * Get a new instance of the fragment.
         *
         * @param towertag The tower tag to store with the scan results
         * @param wizardInstallSummaryId The table id for corresponding wizard installSummary
         * @return the new instance of RangerScanResultFragment
         */
        fun newInstance(towertag :String,wizardInstallSummaryId: Int): RangerScanResultFragment {
            // Stores the tag and the id under the keys that onCreate reads back.
            val args = Bundle()
            args.putString("TowerTag",towertag)
            args.putInt("install_summary_id", wizardInstallSummaryId)
            val fragment = RangerScanResultFragment()
            fragment.arguments = args
            return fragment
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val bundle = arguments

        // The template keeps tower non-null even without a tag, because Kotlin renders null as the
        // text "null".
        tower = "${bundle?.getString("TowerTag")}"
        // Bundle.getInt gives 0 for a missing key; the result is null only when there are no
        // arguments.
        summaryID = bundle?.getInt("install_summary_id")
        installSummary = arguments?.getParcelable("InstallSummary")



    }

    fun setInstallSummary(installSummary: InstallSummary) {
        this.installSummary = installSummary
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException if the host is not a CambiumBaseActivity.
        mActivity = WeakReference(context as CambiumBaseActivity)
        // The safe cast leaves the callback null for hosts that don't implement it. Results are
        // then never delivered, because every call uses ?.
        apScanCallback = activity as? APScanCallback?

        if(isAPDetectedCountApiPending == true) {
            // Resumes a count request that was deferred before attach.
            getApDetectedCount()
        }
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }



    override fun onDetach() {
        // Cleared before super so that responses arriving later find no activity.
        mActivity = WeakReference(null)
        super.onDetach()
    }

    private fun publishState(state: String) {
        if (mActivity.get() != null) {
            mActivity.get()!!.publishProgress(state)
        }
    }

    /**
     * Both failure paths end here. The scan stops because no further request is issued, and the
     * partial list is not delivered.
     */
    private fun publishError(message: String) {
        InstallerLog.e(WriteSettingsFragment.TAG, message)
        turnOffInProgressFlag()
        if (mActivity.get() != null) {
            mActivity.get()!!.stopProgressWithError(message)
        }
    }

    private fun stopProgressWithSuccess() {
        InstallerLog.d(WriteSettingsFragment.TAG, "stopProgressWithSuccess")
        turnOffInProgressFlag()
        if (mActivity.get() != null) {
            mActivity.get()!!.stopProgress(true)
        }
    }

    // Each successful response triggers the request for the next value of the current AP
    val cnRangerListener = object :Callback<String>{
        // A network failure at any step ends the whole scan.
        override fun onFailure(call: Call<String>, t: Throwable) {
            InstallerLog.d(TAG,"onResponse")
            val url = call.request().url().toString()

            // Recovers the path from the request URL and decodes %2F so it reads as the path was
            // passed in.
            var endPoint = EndPoints.getEndpointFromUrl(url)
            endPoint = endPoint.replace("%2F","/")
            InstallerLog.d(TAG,"Index: " + apIndex+" Error while ap scaning for api " + endPoint+ "error messgae"+t.message)
            publishError("Error while ap scanning, "+ t.message)
        }

        override fun onResponse(call: Call<String>, response: Response<String>) {
            InstallerLog.d(TAG,"onResponse")
            val url = call.request().url().toString()
            var endPoint = EndPoints.getEndpointFromUrl(url)
            endPoint = endPoint.replace("%2F","/")

            var code = response.code()
            var data = response.body().toString()

            // Only status 200 advances the chain; any other status ends it through publishError.
            if(code == 200) {
                // Strips quotes so that a JSON string body such as "3" becomes 3 before it is
                // compared or parsed.
                data = data.replace("\"", "")
                // One listener serves every request, so the response is routed by the path it
                // answered. The field paths are built with the current apIndex, so they match only
                // the AP now being read.
                if (endPoint == "tyndallradio/apScanResults.0/numberApDetected.0")
                {

                    // A zero or empty count finishes with success and hands over the empty list.
                    if(data.equals("0") || data.length == 0) {
                        stopProgressWithSuccess()
                        apScanCallback?.onApScanCompleted(apScanResultList)

                    } else {
                        InstallerLog.d(TAG,"Ranger ap detected count " + data)
                        // A non-numeric body makes toInt throw NumberFormatException.
                        apDetectCount = data.toInt()
                        // Starts the per-AP loop; getBandwidth moves apIndex from -1 to 0.
                        getBandwidth()
                    }

                } else if( endPoint == EndPoints.SCAN_BANDWIDTH(apIndex!!)){
                    InstallerLog.d(TAG,"Index: " + apIndex+" ranger ap SCAN_BANDWIDTH " + data)
                    bandwidth = data
                    getCarrierFreequency()
                }else if( endPoint == EndPoints.SCAN_CARRIER_FREEQUENCY(apIndex!!)){
                    InstallerLog.d(TAG,"Index: " + apIndex+" ranger ap SCAN_CARRIER_FREEQUENCY " + data)
                    frequency = data
                    getPci()
                }else if( endPoint == EndPoints.SCAN_PCI(apIndex!!)){
                    InstallerLog.d(TAG,"Index: " + apIndex+" ranger ap SCAN_PCI " + data)
                    pci = data
                    getPlmn()

                }else if( endPoint == EndPoints.SCAN_PLMN(apIndex!!)){
                    InstallerLog.d(TAG,"Index: " + apIndex+" ranger ap SCAN_PLMN " + data)
                    plmn = data
                    getRsrp()

                }else if( endPoint == EndPoints.SCAN_RSRP(apIndex!!)){
                    InstallerLog.d(TAG,"Index: " + apIndex+" ranger ap SCAN_RSRP " + data)
                    RSRP = data
                    getRsrq()

                }else if( endPoint == EndPoints.SCAN_RSRQ(apIndex!!)){
                    InstallerLog.d(TAG,"Index: " + apIndex+" ranger ap SCAN_RSRQ " + data)
                    RSRQ =data
                    // All six fields are now set for this AP. summaryID!! requires the id to be
                    // present.
                    apScanResult = APcnRangerScanModel(plmn,frequency,bandwidth,RSRP,RSRQ,summaryID!!,tower,pci)
                    apScanResultList?.add(apScanResult!!)
                    // Moves on to the next AP or finishes. For a count of 2, indices 0 and 1 are
                    // read, and the third call sees 2 >= 2 and completes.
                    getBandwidth()
                }

            }else {
                InstallerLog.d(TAG,"Error while fetching $endPoint ${response.code()} details ${response.body().toString()}")
                publishError("Error while ap scanning ${response.code()} details ${response.body().toString()}")
            }
        }
    }

    fun getApDetectedCount()
    {
        // Sends the request only while added and only once; otherwise it marks the request as
        // pending.
        if(isAdded && isAPCountFetched == false) {
            isAPCountFetched = true
            isAPDetectedCountApiPending = false
            publishState("fetching ap count")
            RangerHttpHelper.getInstance()
                    .getEndpoint("tyndallradio/apScanResults.0/numberApDetected.0", cnRangerListener)
        } else{
            isAPDetectedCountApiPending = true
        }

    }

    fun getBandwidth()
    {
        // The only place apIndex advances; the field getters below reuse it unchanged.
        apIndex =apIndex?.plus(1)
        // Example: with apDetectCount 3, indices 0, 1 and 2 are fetched, and index 3 delivers the
        // list and stops progress.
        if (apIndex!! >= apDetectCount!!)
        {
            InstallerLog.d(TAG,"ap scanning completed")
            stopProgressWithSuccess()
            apScanCallback?.onApScanCompleted(apScanResultList)
        } else {
            InstallerLog.d(TAG,"Fetching ap details at index "+ apIndex)
            RangerHttpHelper.getInstance().getEndpoint(EndPoints.SCAN_BANDWIDTH(apIndex!!),cnRangerListener)
        }
    }

    fun getCarrierFreequency()
    {
        // The next field is requested for the same AP. The order of these getters is set only by
        // the listener's routing.
        RangerHttpHelper.getInstance().getEndpoint(EndPoints.SCAN_CARRIER_FREEQUENCY(apIndex!!),cnRangerListener)
    }

    fun getPci()
    {
        RangerHttpHelper.getInstance().getEndpoint(EndPoints.SCAN_PCI(apIndex!!),cnRangerListener)
    }

    fun getPlmn()
    {
        RangerHttpHelper.getInstance().getEndpoint(EndPoints.SCAN_PLMN(apIndex!!),cnRangerListener)
    }

    fun getRsrp()
    {
        RangerHttpHelper.getInstance().getEndpoint(EndPoints.SCAN_RSRP(apIndex!!),cnRangerListener)
    }

    fun getRsrq()
    {
        RangerHttpHelper.getInstance().getEndpoint(EndPoints.SCAN_RSRQ(apIndex!!),cnRangerListener)
    }

    /**
     * The host activity implements this. It receives the list once when the scan succeeds, and the
     * list is empty when the count is 0.
     */
    interface APScanCallback {
        fun onApScanCompleted( list : ArrayList<APcnRangerScanModel>)
    }
}
