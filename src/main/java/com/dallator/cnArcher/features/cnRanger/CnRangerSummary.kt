/*
 * Shows a read-only summary of one claimed ranger record and an image strip for it, both found by
 * the integer id in the launching intent. newIntent writes the id and the launch-home flag, and
 * lazy properties read them back. The done button, the up arrow and back all go through complete,
 * which either restarts the claim screen in a fresh task or just finishes. Image results come back
 * through onActivityResult to the image layout, which is refreshed on every resume.
 */
package com.dallator.cnArcher.features.cnRanger

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Button
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dallator.cnArcher.R
import com.dallator.cnArcher.activities.PermissionActivity
import com.dallator.cnArcher.database.CnRangerSummaryTable
import com.dallator.cnArcher.features.cnPilot.ClaimActivity
import com.dallator.cnArcher.features.installsummary.DetailedSummaryModel
import com.dallator.cnArcher.features.installsummary.DetailedSummeryAdapter
import com.dallator.cnArcher.features.installsummary.InstallImagesLayout

class CnRangerSummary : PermissionActivity() {

    /**
     * If the extra is missing this defaults to true, so callers that leave it out return to the
     * claim screen on completion.
     */
    private val launchHome by lazy { intent.getBooleanExtra(LAUNCH_HOME, true) }
    private val id by lazy { intent.getIntExtra("_id", 0) }
    /**
     * Lazy, so the table is first queried when the adapter is built in onCreate, after the zero-id
     * check.
     */
    private val device by lazy { CnRangerSummaryTable().get(id) }

    companion object {

        private const val LAUNCH_HOME = "LAUNCH_HOME"

        /**
         * The keys written here must match the ones the lazy properties read, and launchHome
         * defaults to true.
         */
        fun newIntent(context: Context, id: Int,launchHome: Boolean = true): Intent {
            return Intent(context, CnRangerSummary::class.java)
                    .putExtra("_id", id)
                .putExtra(LAUNCH_HOME, launchHome)
        }


    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.cn_ranger_summary)
        setupToolbar()

        findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = LinearLayoutManager(this@CnRangerSummary)
        }

        // getIntExtra returns zero when the extra is absent, so a missing id fails here before
        // device is ever read.
        if (id == 0) throw IllegalStateException("Claimed Device data not found")

        findViewById<RecyclerView>(R.id.recyclerView)
            .apply {
                adapter = DetailedSummeryAdapter(getData(device), null)
            }

        // Negative id keeps ranger images apart from other device images
        findViewById<InstallImagesLayout>(R.id.imagesLayout)
            .apply {
                // For example, a dbID of 7 is passed as -7.
                setActivity(this@CnRangerSummary, device.dbID * -1)
            }


        findViewById<Button>(R.id.btnDone).setOnClickListener {
            complete()
        }
    }

    override fun onResume() {
        super.onResume()
        findViewById<InstallImagesLayout>(R.id.imagesLayout).refresh()

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Adds a share item that always shows on the action bar, and returning true makes the menu
        // display.
        val item = menu.add(Menu.NONE, 1234, 1, R.string.share)
        item.setIcon(R.drawable.ic_action_share)
        item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item?.itemId == android.R.id.home) {
            complete()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        complete()
    }

    /**
     * Results for requests that the image layout started go to it, and all others go to the
     * default handling.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (findViewById<InstallImagesLayout>(R.id.imagesLayout).isInstallImageRequest(requestCode))
            findViewById<InstallImagesLayout>(R.id.imagesLayout).onActivityResult(requestCode, resultCode, data)
        else
            super.onActivityResult(requestCode, resultCode, data)
    }

    private fun getData(data: CnRangerSimData): ArrayList<DetailedSummaryModel> {
        return arrayListOf(
                DetailedSummaryModel(1, getString(R.string.claimed_sim_summary), ""),
                DetailedSummaryModel(getString(R.string.serial_msn), data.msn),
                DetailedSummaryModel(getString(R.string.total_count), data.simCount)
        )
    }

    /**
     * The flags clear the existing task so the claim screen becomes its only activity, and finish
     * runs in either case.
     */
    private fun complete() {

        if (launchHome) {
            val intent = Intent(this, ClaimActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
        }

        finish()
    }
}
