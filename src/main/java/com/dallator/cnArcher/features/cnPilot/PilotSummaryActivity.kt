/*
 * Shows the saved summary of an onboarded device, loaded by row id from PilotSummaryTable. The
 * screen has a header view with model and MAC, a list of key/value rows, an images section, and a
 * share action. Done, toolbar Up and back all go through complete, which can restart ClaimActivity
 * as a fresh task before finishing. Callers build the launch intent with newIntent, which sets the
 * "_id" and LAUNCH_HOME extras.
 */
package com.dallator.cnArcher.features.cnPilot

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem

import androidx.recyclerview.widget.LinearLayoutManager

import com.dallator.cnArcher.R
import com.dallator.cnArcher.activities.PermissionActivity
import com.dallator.cnArcher.database.PilotSummaryTable
import com.dallator.cnArcher.features.installsummary.DetailedSummaryModel
import com.dallator.cnArcher.features.installsummary.DetailedSummeryAdapter

import kotlinx.android.synthetic.main.activity_pilot_summary.*

class PilotSummaryActivity : PermissionActivity() {

    // Defaults to true, so a caller that omits the extra returns to ClaimActivity.
    private val launchHome by lazy { intent.getBooleanExtra(LAUNCH_HOME, true) }
    // 0 means the extra is missing, and onCreate rejects it.
    private val id by lazy { intent.getIntExtra("_id", 0) }

    // Lazy, so the table lookup runs on first access, after the id check in onCreate.
    private val device by lazy { PilotSummaryTable().get(id) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pilot_summary)
        setupToolbar()

        recyclerView.layoutManager = LinearLayoutManager(this)

        // Fails before device is touched, so a missing id never reaches the table lookup.
        if (id == 0) throw IllegalStateException("Claimed Device data not found")

        pilotView.apply {
            showDevice(true)
            setModel(device.model)
            setMAC(device.mac)
        }

        recyclerView.adapter = DetailedSummeryAdapter(getData(device), null)
        // Ties images to the negated dbID, for example dbID 7 gives -7.
        imagesLayout.setActivity(this, device.dbID * -1)

        btnDone.setOnClickListener {
            complete()
        }

    }

    override fun onResume() {
        super.onResume()
        imagesLayout.refresh()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Item id 1234 must match the branch in onOptionsItemSelected.
        val shareMenu = menu.add(0, 1234, 1, R.string.share)
        shareMenu.setIcon(R.drawable.ic_action_share)
        shareMenu.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> {
                complete()
                return true
            }
            1234 -> {
                share()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onBackPressed() {
        complete()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only image requests go to imagesLayout; all other results fall through to the base
        // class.
        if (imagesLayout.isInstallImageRequest(requestCode))
            imagesLayout.onActivityResult(requestCode, resultCode, data)
        else
            super.onActivityResult(requestCode, resultCode, data)
    }

    private fun getData(device: ClaimedDevice): ArrayList<DetailedSummaryModel> {
        val model = ArrayList<DetailedSummaryModel>()

        // Header row, with viewType 1 and an empty value.
        model.add(DetailedSummaryModel(viewType = 1, key = getString(R.string.onboard_summary), value = ""))

        model.add(DetailedSummaryModel(key = getString(R.string.device_msn), value = device.msn))
        model.add(DetailedSummaryModel(key = getString(R.string.device_mac), value = device.mac))
        model.add(DetailedSummaryModel(key = getString(R.string.device_model), value = device.model))
        // A blank network shows the default-network label, and a blank site shows the no-site
        // label.
        model.add(DetailedSummaryModel(key = getString(R.string.network), value = device.network.ifBlank { getString(R.string.default_network) }))
        model.add(DetailedSummaryModel(key = getString(R.string.site), value = device.site.ifBlank { getString(R.string.no_site) }))
        model.add(DetailedSummaryModel(key = getString(R.string.location), value = "${device.latitude}, ${device.longitude}"))
        // Shows the raw enum name of the status.
        model.add(DetailedSummaryModel(key = getString(R.string.cnmaestro), value = device.status.name))

        if (device.msp.isNotBlank()) {
            // Index 4 places MSP after the header, MSN, MAC and model (indices 0–3) and before
            // network; the row is skipped when blank.
            model.add(4, DetailedSummaryModel(key = getString(R.string.msp), value = device.msp))
        }

        return model
    }

    private fun complete() {
        if (launchHome) {
            val intent = Intent(this, ClaimActivity::class.java)
            // Clears the current task so ClaimActivity becomes its only root; without launchHome,
            // only this screen finishes.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
        }
        finish()
    }

    private fun share() {
        startProgressDialog()
        try {
            // Any exception is printed and swallowed, so the dialog is always stopped.
            imagesLayout.sendEmail(device)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        stopProgressDialog()
    }

    companion object {

        private const val LAUNCH_HOME = "LAUNCH_HOME"

        /**
         * launchHome defaults to true, matching the default read in launchHome.
         */
        fun newIntent(context: Context, id: Int, launchHome: Boolean = true): Intent {
            return Intent(context, PilotSummaryActivity::class.java)
                    .putExtra("_id", id)
                    .putExtra(LAUNCH_HOME, launchHome)
        }

    }
}
