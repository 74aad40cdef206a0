/*
 * Runs a timed spectrum analysis on a device over SNMP and stores its results locally. start asks
 * the base class for write access; once it is granted, the duration is written, that reply sends
 * the start command and begins a fixed-rate poll of the action OID, and a polled state of 3, 4 or
 * 7 ends the poll. State 4 fetches results through SpectrumAnalysisHelper and replaces the
 * SpectrumTable contents, while each failure is logged and reported to the attached activity.
 */
package com.dallator.cnArcher.features.spectrum

import android.content.Context
import android.os.Bundle

import com.dallator.cnArcher.R
import com.dallator.cnArcher.base.snmp.SNMPResponseListener
import com.dallator.cnArcher.base.snmp.SnmpConstants
import com.dallator.cnArcher.base.ui.CambiumBaseActivity
import com.dallator.cnArcher.base.ui.CambiumBaseFragment
import com.dallator.cnArcher.database.SpectrumTable
import com.dallator.cnArcher.utils.InstallerLog

import java.lang.ref.WeakReference
import java.util.Vector
import java.util.concurrent.Future

import org.snmp4j.smi.VariableBinding

class PMPSpectrumFragment : CambiumBaseFragment(), SNMPResponseListener {

    /**
     * Handle of the running status poll; cancel leaves it set, so it refers to the latest poll
     * started.
     */
    private var future: Future<*>? = null
    /**
     * Held weakly and cleared on detach, so a retained fragment does not keep a dead activity;
     * reports made while detached are dropped.
     */
    private var mActivity: WeakReference<CambiumBaseActivity> = WeakReference(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps this instance, with its running poll, across activity recreation; onAttach then
        // points mActivity at the new activity.
        retainInstance = true
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must be a CambiumBaseActivity, or this cast throws.
        mActivity = WeakReference(context as CambiumBaseActivity)
    }

    override fun onDetach() {
        mActivity = WeakReference(null)
        super.onDetach()
    }

    fun start() {
        changeSNMPPermissionOnSM(true)
    }

    override fun onSNMPPermissionChanged(write: Boolean) {

        // Only a granted write starts the sequence; read-permission changes go to the base class.
        if (write) {
            // First step: write the duration value 10; its reply in onSNMPResponseReceived
            // triggers the start command.
            snmpManager.setInt(SnmpConstants.timedSpectrumAnalysisDurationBox, 10, this)
        } else {
            super.onSNMPPermissionChanged(write)
        }
    }

    override fun onSNMPPermissionError(write: Boolean, error: String?) {
        if (write) {
            publishError(R.string.snmp_read_write_request_failed_err)
        } else {
            super.onSNMPPermissionError(write, error)
        }
    }

    private fun startStatusCalls() {
        // Each polled read of the action OID comes back through onSNMPResponseReceived until a
        // final state cancels this future.
        future = snmpManager.getAtFixedRate(SnmpConstants.spectrumAnalysisActionBox, this, INTERVAL)
    }

    private fun stopStatusCalls() {
        // cancel(true) also interrupts a read in flight; nothing happens if no poll was started.
        future?.cancel(true)
    }

    private fun publishError(resId: Int) {
        publishError(getStringValue(resId))
    }

    private fun publishError(err: String) {
        InstallerLog.e(TAG, err)
        // With no attached activity the error is only logged.
        mActivity.get()?.stopProgressWithError(err)
    }

    override fun onSNMPResponseReceived(variableBinding: Vector<out VariableBinding>) {

        // The reply is routed by the OID of its first binding.
        val value = variableBinding[0].toValueString()
        val id = variableBinding[0].oid

        if (SnmpConstants.timedSpectrumAnalysisDurationBox == id) {
            InstallerLog.d(TAG, "timedSpectrumAnalysisDurationBox: $value")
            // Polling begins at once without waiting for this write's reply; any polled value
            // other than 3, 4 or 7, such as 1, keeps the poll running.
            snmpManager.setInt(SnmpConstants.spectrumAnalysisActionBox, 1, this)
            startStatusCalls()

        } else if (SnmpConstants.spectrumAnalysisActionBox == id) {
            InstallerLog.d(TAG, "spectrumAnalysisActionBox: $value")

            // Polled analysis state: 3 idle, 4 results ready, 7 not ready
            when (value) {
                "3" -> {
                    stopStatusCalls()
                    publishError(R.string.err_idle)
                }
                "4" -> {
                    stopStatusCalls()
                    handleSpectrumResults()
                }
                "7" -> {
                    stopStatusCalls()
                    publishError(R.string.err_spectrum_not_ready)
                }
            }
        }
    }

    override fun onSNMPErrorReceived(variableBinding: Vector<out VariableBinding>, err: String) {

        val id = variableBinding[0].oid

        // No poll runs at this stage, since polling starts only after the duration reply, so
        // nothing needs cancelling.
        if (id == SnmpConstants.timedSpectrumAnalysisDurationBox) {
            publishError(getStringValue(R.string.err_spectrum_duration, err))
        } else if (id == SnmpConstants.spectrumAnalysisActionBox) {
            stopStatusCalls()
            publishError(getStringValue(R.string.err_spectrum_status, err))
        } else {
            publishError(err)
        }
    }

    private fun handleSpectrumResults() {

        SpectrumAnalysisHelper.getInstance().getSpectrumAnalysis(
            object : SpectrumAnalysisHelper.SpectrumAnalysisCallback {
                override fun onResultReceived(data: MutableList<SpectrumData>) {
                    val spectrumTable = SpectrumTable()
                    // Clearing before inserting leaves only the latest scan in the table.
                    spectrumTable.deleteAll()
                    spectrumTable.bulkInsert(data)
                    mActivity.get()?.stopProgress(true)
                }

                override fun onResultError(err: String) {
                    mActivity.get()?.stopProgressWithError(err)
                }
            })
    }

    companion object {

        private const val INTERVAL = 5L

        /**
         * The arguments Bundle is empty; nothing here reads from it.
         */
        fun newInstance(): PMPSpectrumFragment {
            val args = Bundle()
            val fragment = PMPSpectrumFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
