/*
 * Runs an AP scan and collects its results in two stages, each driven by a headless fragment that
 * reports back through stopProgress, stopProgressWithError or onApScanCompleted. Next starts
 * ScanApRangerFragment, and on success it is replaced by RangerScanResultFragment. Those results
 * are bulk-inserted and returned with the tower tag as RESULT_OK. mFragment always points at the
 * active stage.
 */
package com.dallator.cnArcher.features.scan

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText

import androidx.fragment.app.Fragment

import com.dallator.cnArcher.R
import com.dallator.cnArcher.activities.BaseDrawerActivity
import com.dallator.cnArcher.database.APcnRangerScanResultTable
import com.dallator.cnArcher.features.cnRanger.RangerScanResultFragment
import com.dallator.cnArcher.model.APcnRangerScanModel

class ScanApRanger : BaseDrawerActivity(), RangerScanResultFragment.APScanCallback {
    private var mFragment: Fragment? = null
    var tagValue: Int? = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan_ap_ranger)

        // The default tag advances the stored TAG_VALUE counter by one, so a stored 4 shows "Eval
        // 5". The counter is written back only in getTagValueText.
        tagValue = prefManager.getInt("TAG_VALUE", 0) + 1
        findViewById<EditText>(R.id.etTagValue).setText("Eval $tagValue")
    }

    override fun onNextButtonInflated(button: Button) {
    }

    override fun onNextButtonClicked(v: View) {
        startProgressDialog()
        startAPScan()
    }

    private fun startAPScan() {
        val scanApFragmentTag = "ScanApRangerFragment"
        // An existing fragment under this tag is reused, so pressing Next again restarts the scan
        // without adding a second fragment. startScanning defers itself until the fragment is
        // attached.
        var fragment = supportFragmentManager.findFragmentByTag(scanApFragmentTag) as ScanApRangerFragment?
        if (fragment == null) {
            fragment = ScanApRangerFragment.newInstance(installSummary.dbID, scanApFragmentTag)
            mFragment = fragment
            supportFragmentManager.beginTransaction().add(fragment, scanApFragmentTag).commitAllowingStateLoss()
            fragment.startScanning()
        } else {
            mFragment = fragment
            fragment.startScanning()
        }
    }

    override fun stopProgressWithError(error: String?) {
        // Posting to the UI thread lets the fragment report from its network callbacks.
        this.runOnUiThread {
            stopProgressDialog()
            showSnackbar(error)
        }
    }

    override fun stopProgress(isSuccess: Boolean) {
        super.stopProgress(isSuccess)
        if (isSuccess) {
            // Only the scan stage leads on to reading results. Once mFragment is the result
            // fragment, a later success does not start another read.
            if (mFragment is ScanApRangerFragment)
                readScanAPResultFromSM()
        } else
            stopProgressWithError("AP scanning failed")
    }

    /**
     * method to call rangerscanresultFragment for result
     */
    private fun readScanAPResultFromSM() {
        startProgressDialog("Fetching AP result from SM")
        val tagValue: String = getTagValueText()
        val fragment = RangerScanResultFragment.newInstance(tagValue, installSummary.dbID)
        // The tag is read first so the counter gets saved. The scan fragment is then removed
        // before the result fragment is added.
        supportFragmentManager.beginTransaction().remove(mFragment!!).commit()
        mFragment = fragment
        supportFragmentManager.beginTransaction().add(fragment, "RangerScanResultFragment").commit()
        fragment.getApDetectedCount()
    }

    fun getTagValueText(): String {
        prefManager.putInt("TAG_VALUE", tagValue!!)
        val tagValueText = findViewById<EditText>(R.id.etTagValue).text.toString()
        return if (tagValueText.isEmpty())
            "Eval " + tagValue
        else
            tagValueText
    }

    override fun onApScanCompleted(apScanResultList: ArrayList<APcnRangerScanModel>) {
        stopProgressDialog()

        val work = APcnRangerScanResultTable()
        work.bulkInsert(apScanResultList)

        setResult(Activity.RESULT_OK, Intent().putExtra("TowerTag", findViewById<EditText>(R.id.etTagValue).text.toString()))
        finish()
    }
}
