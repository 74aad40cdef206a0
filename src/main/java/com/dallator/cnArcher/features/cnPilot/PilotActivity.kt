/*
 * Runs the onboarding screen for one claimed device. It rebuilds the device's model, serial and
 * MAC from the launching intent, then fills three chained spinners (account, network, site) from
 * the local account and site tables. A progress dialog waits for a GPS fix. That fix stores the
 * device's coordinates, gives each site a distance, and rebuilds the site list. Pressing the
 * onboard button copies the chosen spinner values onto the device and passes it to a fragment.
 * stopProgress later saves the device to the summary table and opens the summary screen for the
 * new row.
 */
package com.dallator.cnArcher.features.cnPilot

import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import com.dallator.cnArcher.R
import com.dallator.cnArcher.activities.LocationActivity
import com.dallator.cnArcher.base.logger.Log
import com.dallator.cnArcher.base.ui.PilotView
import com.dallator.cnArcher.database.AccountTable
import com.dallator.cnArcher.database.PilotSummaryTable
import com.dallator.cnArcher.database.SiteTable
import com.dallator.cnArcher.extensions.getStringOrThrow
import com.dallator.cnArcher.extensions.showToast
import com.dallator.cnArcher.utils.InstallerLog
import com.dallator.cnArcher.utils.NetworkUtil
import com.dallator.cnArcher.utils.Utility
import com.google.android.material.textfield.TextInputEditText
import com.satsuware.usefulviews.LabelledSpinner

class PilotActivity : LocationActivity(), LabelledSpinner.OnItemChosenListener {

    /**
     * Built on first use from the extras that newIntent writes. This one instance then collects
     * the chosen msp, network, site, coordinates and outcome, and it is the object that gets
     * saved.
     */
    private val device :ClaimedDevice by lazy {
        val model = intent.getStringOrThrow(KEY_MODEL)
        val msn = intent.getStringOrThrow(KEY_MSN)
        val mac = intent.getStringOrThrow(KEY_MAC)

        ClaimedDevice(msn, mac, model)
    }

    /**
     * False when the extra is absent. It decides whether the account spinner is used and whether
     * site lists are also filtered by the account's mcid.
     */
    private val isMSP: Boolean by lazy {
        intent.getBooleanExtra(KEY_MSP, false)
    }

    private val accounts: List<Account> by lazy {
        AccountTable().getAll()
    }

    /**
     * Loaded once. Its elements are changed in place by onLocationUpdate, so any later rebuild of
     * the site list sees the computed distances.
     */
    private val siteData: List<Site> by lazy {
        SiteTable().getAll()
    }

    /**
     * Sits at the top of a network list as the "no network" choice, and onClick turns it back into
     * an empty nid.
     */
    private val defaultNetwork by lazy {
        getString(R.string.default_network)
    }

    /**
     * Assigned in onCreate, before the onboard button can reach onClick.
     */
    private lateinit var fragment: PilotOnBoardFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pilot_onboard)
        setupToolbar()

        val pilotView = findViewById(R.id.pilotView) as PilotView
        pilotView.showDevice(true)
        pilotView.setModel(device.model)
        pilotView.setMAC(device.mac)
        (findViewById(R.id.etMSN) as TextInputEditText).setText(device.msn)
        (findViewById(R.id.btnOnBoard) as Button).setOnClickListener(this)

        (findViewById(R.id.spinMSP) as LabelledSpinner).setOnItemChosenListener(this)
        (findViewById(R.id.spinNetwork) as LabelledSpinner).setOnItemChosenListener(this)
        (findViewById(R.id.spinSite) as LabelledSpinner).setOnItemChosenListener(this)

        for (site in siteData) {
            InstallerLog.i(TAG, "${site.mcid} > ${site.nid} > ${site.tid}")
        }

        // In MSP mode the network list is only filled once an account is chosen, through
        // onItemChosen. Otherwise it lists the networks of all sites.
        if (isMSP) {
            (findViewById(R.id.spinMSP) as LabelledSpinner).visibility = View.VISIBLE

            val names = accounts.map {
                Log.v(TAG, "$it")
                it.name
            }
            (findViewById(R.id.spinMSP) as LabelledSpinner).setItemsArray(names)
        } else {
            (findViewById(R.id.spinMSP) as LabelledSpinner).visibility = View.GONE

            val networks = siteData.map {
                it.nid
            }.distinct()
            // For example, sites with nids A, B, A give [A, B], which then becomes [default, A,
            // B]. The default is added only when no nid already equals its label.
            val displayed = networks.toMutableList()
            if (!displayed.contains(defaultNetwork)) {
                displayed.add(0, defaultNetwork)
            }
            (findViewById(R.id.spinNetwork) as LabelledSpinner).setItemsArray(displayed)
        }

        val tag = "PilotOnBoardFragment"
        // Reuses a fragment already registered under the tag, such as after the activity is
        // recreated, so that a second one is never added. A new one is added without a view
        // container.
        fragment = supportFragmentManager.findFragmentByTag(tag) as PilotOnBoardFragment? ?: let {
            val f = PilotOnBoardFragment.newInstance()
            supportFragmentManager.beginTransaction()
                    .add(f, tag)
                    .commit()
            return@let f
        }

        // Stays open until onLocationUpdate closes it.
        startProgressDialog(getString(R.string.waiting_for_gps))
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btnOnBoard -> {
                if (NetworkUtil.isInternetAvailable()) {
                    try {
                        // An empty string means "not chosen". In non-MSP mode msp and mcid stay
                        // empty.
                        var msp = ""
                        var mcid = ""
                        if (isMSP) {
                            msp = (findViewById(R.id.spinMSP) as LabelledSpinner).spinner.selectedItem.toString()
                            mcid = getMCIDForName(msp)
                        }
                        var nid = (findViewById(R.id.spinNetwork) as LabelledSpinner).spinner.selectedItem.toString()
                        if (nid == defaultNetwork) {
                            nid = ""
                        }
                        var tid = ""
                        // Position 0 is the no_site entry, so choosing it leaves tid empty.
                        if ((findViewById(R.id.spinSite) as LabelledSpinner).spinner.selectedItemPosition > 0) {
                            tid = (findViewById(R.id.spinSite) as LabelledSpinner).spinner.selectedItem.toString()
                            try {
                                // Keeps the text before the last " (", so any distance text added
                                // by the site list is dropped. With no " (" present, lastIndexOf
                                // gives -1, substring throws, and the catch below takes over.
                                tid = tid.substring(0, tid.lastIndexOf(" ("))
                            } catch (e: Exception) {
                                // no distance suffix, keep the whole item
                            }
                        }
                        device.msp = msp
                        device.mcid = mcid
                        device.network = nid
                        device.site = tid
                        InstallerLog.i(TAG, "Target:: mcid:$mcid > nid:$nid > tid:$tid")
                        fragment.config(device)
                    } catch (e: Exception) {
                        InstallerLog.e(TAG, e)
                        showToast("Error: ${e.message}")
                    }

                } else {
                    showSnackbar(R.string.no_internet)
                }
            }
            else -> {
                super.onClick(v)
            }
        }
    }

    override fun onLocationUpdate(location: Location?) {
        // Only the first fix is used. A null location skips the site update and just closes the
        // dialog.
        stopLocationUpdates()
        location?.let {
            device.latitude = it.latitude
            device.longitude = it.longitude
            for (site in siteData) {
                // A latitude of 0.0 is treated as a site with no coordinates, so that site keeps
                // its previous distance.
                if (site.latitude != 0.0) {
                    val dist = it.distanceTo(site.location)
                    site.distance = dist
                }
            }
            // Rebuilds the site list by simulating a network-spinner choice. The handler reads the
            // current selection itself, so the zero position and id are not used.
            onItemChosen(findViewById(R.id.spinNetwork), null, null, 0, 0)
        }

        stopProgressDialog()
    }

    override fun publishProgress(state: String) {
        startProgressDialog(state)
    }

    override fun stopProgress(isSuccess: Boolean) {
        stopProgressDialog()
        // Status and end time are set before insert, so the saved row includes them.
        device.status = if (isSuccess) Status.ON_BOARDED else Status.OFFLINE
        device.endTS = System.currentTimeMillis()
        val uri = PilotSummaryTable().insert(device)
        // The returned URI's last path segment is used as the integer row id for the summary
        // screen.
        startActivity(PilotSummaryActivity.newIntent(this, uri.lastPathSegment!!.toInt()))
    }

    override fun stopProgressWithError(errorMsg: String) {
        stopProgressDialog()
        // Nothing is saved to the summary table on this path.
        showSnackbar(errorMsg)
    }

    /**
     * Every branch reads the spinners' current selections rather than the position argument.
     */
    override fun onItemChosen(labelledSpinner: View?, adapterView: AdapterView<*>?, itemView: View?, position: Int, id: Long) {
        labelledSpinner ?: return

        when (labelledSpinner.id) {
            R.id.spinMSP -> {
                val mspName = (findViewById(R.id.spinMSP) as LabelledSpinner).spinner.selectedItem.toString()
                val mcid = getMCIDForName(mspName)
                // This local list shadows the field, keeping only the sites of the chosen account.
                val siteData = siteData.filter {
                    it.mcid == mcid
                }
                val networks = siteData.map {
                    it.nid
                }.distinct()
                val displayed = networks.toMutableList()
                if (!displayed.contains(defaultNetwork)) {
                    displayed.add(0, defaultNetwork)
                }
                (findViewById(R.id.spinNetwork) as LabelledSpinner).setItemsArray(displayed)
            }

            R.id.spinNetwork -> {
                val network = (findViewById(R.id.spinNetwork) as LabelledSpinner).spinner.selectedItem.toString()
                // Keeps the sites on the chosen network. In MSP mode it also requires the selected
                // account's mcid, which is looked up again for each site.
                val networks = siteData.filter {
                    if (isMSP) {
                        val mcid = getMCIDForName((findViewById(R.id.spinMSP) as LabelledSpinner).spinner.selectedItem.toString())
                        it.nid == network && it.mcid == mcid
                    } else {
                        it.nid == network
                    }
                }.sortedWith(SiteComparator())
                .map {
                    // Distance is above zero only after a fix, and only for sites with
                    // coordinates. Other sites show their tid alone.
                    if (it.distance > 0) getString(R.string.site_item, it.tid, Utility.getMilesFromMeters(it.distance)) else it.tid
                }
                .toMutableList()
                // Index 0 is always no_site, which matches the position > 0 check in onClick.
                networks.add(0, getString(R.string.no_site))

                (findViewById(R.id.spinSite) as LabelledSpinner).setItemsArray(networks)
                // Preselects the first real site whenever the list has one.
                if (networks.size > 1) {
                    (findViewById(R.id.spinSite) as LabelledSpinner).spinner.setSelection(1)
                }
            }
        }
    }

    override fun onNothingChosen(labelledSpinner: View?, adapterView: AdapterView<*>?) {
    }


    /**
     * Returns the mcid of the first account whose name matches. With no match, account[0] throws
     * IndexOutOfBoundsException.
     */
    private fun getMCIDForName(name: String): String {
        val account = accounts.filter {
            it.name == name
        }
        return account[0].mcid
    }

    companion object {
        /**
         * These keys link newIntent to the lazy readers of the intent, so both sides must use the
         * same values.
         */
        private val KEY_MODEL = "MODEL"
        private val KEY_MSN = "MSN"
        private val KEY_MAC = "MAC"
        private val KEY_MSP = "MSP"

        /**
         * Only the model, serial, MAC and the MSP flag are passed. The activity builds a fresh
         * ClaimedDevice from them.
         */
        fun newIntent(context: Context, device: ClaimedDevice, isMSP: Boolean): Intent {
            return Intent(context, PilotActivity::class.java)
                    .putExtra(KEY_MODEL, device.model)
                    .putExtra(KEY_MSN, device.msn)
                    .putExtra(KEY_MAC, device.mac)
                    .putExtra(KEY_MSP, isMSP)

        }
    }
}
