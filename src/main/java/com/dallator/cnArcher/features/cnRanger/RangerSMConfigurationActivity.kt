/*
 * Hosts the cnRanger SM configuration screen. It adds a RangerConfigFragment built from the
 * install summary and an optional PCI, lists each step the fragment reports in a ProgressAdapter,
 * and opens AlignmentActivity on success. Configuration starts at once when workOrderId is 0.
 * Otherwise it waits for onBaseDataLoaded, which first fills the install summary from the work
 * order and stores it. The fragment calls back into publishProgress, stopProgressWithError and
 * stopProgress, and each of these posts its work to the UI thread.
 */
package com.dallator.cnArcher.features.cnRanger

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dallator.cnArcher.R
import com.dallator.cnArcher.activities.BaseDrawerActivity
import com.dallator.cnArcher.base.ui.ProgressAdapter
import com.dallator.cnArcher.database.InstallSummaryTable
import com.dallator.cnArcher.features.alignment.AlignmentActivity
import com.dallator.cnArcher.model.APcnRangerScanModel
import com.dallator.cnArcher.model.NATStatus
import com.dallator.cnArcher.utils.InstallerLog

class RangerSMConfigurationActivity : BaseDrawerActivity() {
    private var fragment: RangerConfigFragment? = null
    /**
     * Guards onBaseDataLoaded so the summary is built and configuration is started only once.
     */
    private var isBaseDataLoadedOnce: Boolean = false
    var adapter: ProgressAdapter? = null
    private var pci: String? = null
    private var rangerApScanModel: APcnRangerScanModel? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        TAG = RangerSMConfigurationActivity::class.java.simpleName
        setContentView(R.layout.auto_install_activity, true)
        if (intent.hasExtra("pci")) {
            pci = intent.getStringExtra("pci")
        }

        fragment = RangerConfigFragment.newInstance(installSummary, pci)
        // commit is asynchronous, so the fragment may not be added yet when startConfiguring runs
        // below. In that case setHostName waits for onAttach.
        supportFragmentManager.beginTransaction().add(fragment!!, "RangerConfigFragment").commit()
        initViews()


        if (workOrderId == 0) {
            startConfiguring()
        }
    }

    override fun onBaseDataLoaded() {
        super.onBaseDataLoaded()
        // Skipped when there is no work order, when onboarding is deferred, or after the first
        // run.
        if (workOrder != null && !installSummary.hasDeferredOnBoarding() && !isBaseDataLoadedOnce) {
            createInstallSummaryFromWorkOrder()
            installSummary.setSmType(smType)
            isBaseDataLoadedOnce = true
            startConfiguring()
        }
    }

    fun startConfiguring() {
        // Hands the possibly updated summary to the fragment before the chain reads its host name
        // and NAT setting.
        fragment!!.setInstallSummary(installSummary)
        fragment!!.setHostName()
    }

    private fun createInstallSummaryFromWorkOrder() {
        // A summary that already has a database id is left unchanged.
        if (installSummary.dbID > 0) {
            return
        }
        installSummary.hostName = workOrder.smName
        // Any value other than true selects DISABLED.
        if (workOrder.isNatEnabled == true) {
            installSummary.setNatEnabled(NATStatus.ENABLED)
        } else {
            installSummary.setNatEnabled(NATStatus.DISABLED)
        }
        if (installSummary.dbID > 0) {
            InstallerLog.d(TAG, "updating Summary for workOrderId:" + workOrderId)
            val table = InstallSummaryTable()
            table.updateByDbId(installSummary)
        } else {
            InstallerLog.d(TAG, "inserting new Summary for workOrderId:" + workOrderId)
            val table = InstallSummaryTable()
            val uri = table.insert(installSummary)
            // The new row id is read from the last path segment of the returned uri, so a uri
            // ending in /42 gives dbID 42.
            installSummary.dbID = uri.lastPathSegment!!.toInt()
        }
    }

    private fun initViews() {
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        adapter = ProgressAdapter()
        recyclerView.adapter = adapter
    }

    override fun onNextButtonClicked(v: View?) {
        // The next button stays hidden, and the screen advances only through stopProgress(true).
        v!!.visibility = View.GONE
    }

    override fun onNextButtonInflated(button: Button?) {
        button!!.visibility = View.GONE
    }

    private fun startAlignmentOfCnRanger() {
        val intent = Intent(this, AlignmentActivity::class.java)
        intent.putExtra("WorkOrderID", workOrderId)
        intent.putExtra("InstallSummary", installSummary)
        intent.putExtra("SM_TYPE", smType)
        startActivity(intent)
    }

    override fun publishProgress(state: String) {
        runOnUiThread {
            // Does nothing if the list view is not present. If the adapter was never created, it
            // is created here before the step is added.
            if (findViewById<RecyclerView>(R.id.recyclerView) == null) return@runOnUiThread
            if (adapter == null) {
                adapter = ProgressAdapter()
                findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
            }

            adapter?.publishProgress(state)

            // Posted to run after the current UI work, so the scroll reaches the newly added row.
            parentScroll.post { parentScroll.fullScroll(View.FOCUS_DOWN) }
        }
    }

    override fun stopProgressWithError(msg: String) {
        runOnUiThread {
            // Without an adapter the error is dropped, including the progress dialog stop and the
            // snackbar.
            if (adapter != null) {
                adapter!!.publishError()
                stopProgressDialog()
                showSnackbar(msg)
            }
        }
    }

    override fun stopProgress(isSuccess: Boolean) {
        runOnUiThread {
            if (isSuccess) {
                // Success opens alignment with the work order id, summary and SM type. Failure
                // goes through the error path with a generic message.
                startAlignmentOfCnRanger()
            } else {
                stopProgressWithError("Error while configuring")
            }
        }
    }
}
