/*
 * Serves as the launch screen. It reads any file handed over by a VIEW intent, then sets up the
 * bandwidth and frequency database on a background coroutine. After a fixed delay, launchNext
 * picks the legal, welcome, home, slide or import screen from NewUserHelper flags, and import text
 * goes to handleImportFile. The coroutine job is stored so onDestroy can stop navigation once the
 * activity is gone.
 */
package com.dallator.cnArcher.features.initialsetup

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.dallator.cnArcher.CambiumApplication
import com.dallator.cnArcher.R
import com.dallator.cnArcher.activities.HomeActivity
import com.dallator.cnArcher.base.logger.Log
import com.dallator.cnArcher.base.pref.PrefManager
import com.dallator.cnArcher.database.BandwidthTable
import com.dallator.cnArcher.features.legal.LegalContentActivity
import com.dallator.cnArcher.features.settings.CnArcherSettings
import com.dallator.cnArcher.features.welcome.NewUserHelper
import com.dallator.cnArcher.features.welcome.WelcomeActivity
import com.dallator.cnArcher.features.workorder.WorkOrdersActivity
import com.dallator.cnArcher.model.SMType
import com.dallator.cnArcher.utils.Utility

import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import org.json.JSONException
import org.json.JSONObject

class SplashActivity : AppCompatActivity() {

    /**
     * Held so onDestroy can cancel the pending initialisation and navigation.
     */
    private var splashJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        val action = intent.action
        // An empty string means nothing to import and null means the file was rejected as too
        // large; launchNext skips the import path for both.
        var importData: String? = ""
        if (Intent.ACTION_VIEW == action) {
            val uri = intent.data
            Log.v(TAG, "URI: $uri")
            try {
                val inputData = contentResolver.openInputStream(uri!!)
                val buffer = ByteArray(1024)
                val bytes = ByteArrayOutputStream()
                var total: Long = 0
                // The first chunk is written here; the loop below counts it, then reads and writes
                // each further chunk until read returns -1.
                var result = inputData?.read(buffer)
                if (result != null && result >= 0) {
                    bytes.write(buffer, 0, result)
                }
                while (result!! >= 0) {
                    //Imports of 20 KB or more are rejected.
                    total += result
                    // With full 1024-byte reads the total reaches 20480 after the twentieth chunk,
                    // so a file of exactly 20 KB is rejected and its bytes are dropped.
                    if (total >= 20 * 1024) {
                        importData = null
                        break
                    }
                    result = inputData!!.read(buffer)
                    if (result > 0) {
                        bytes.write(buffer, 0, result)
                    }
                }
                inputData?.close()
                if (importData != null) {
                    // Decoded only when the limit was not hit; an empty file decodes to an empty
                    // string.
                    importData = bytes.toString("UTF-8")
                }
                if (importData == null) {
                    Toast.makeText(this,"No data found in import file",Toast.LENGTH_LONG).show()
                }
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            }
        }

        /**
         * Initialises the app in the background and moves on to the next
         * screen after the splash delay.
         */
        splashJob = CoroutineScope(Dispatchers.Default).launch {
            initApp()
            delay(SPLASH_DISPLAY_LENGTH)
            // Cancelling in onDestroy ends the coroutine inside delay; this check also skips
            // navigation if cancellation comes after delay returns.
            if(this@launch.isActive) {
                launchNext(importData)
            }
        }
    }

    override fun onDestroy() {
        splashJob?.cancel()
        super.onDestroy()
    }

    /**
     * Without accepted terms, the legal screen gets the import text to carry forward. With them, a
     * non-blank import wins, then the welcome screen for an unseen version, then home or the slide
     * screen depending on configuration. The splash finishes afterwards on every path.
     */
    private fun launchNext(importData: String?) {
        val isTNCAccepted = NewUserHelper.isTNCAccepted()
        val isAppConfigured = NewUserHelper.isAppConfigured()
        val version = NewUserHelper.isNewVersionSeen()
        if (isTNCAccepted) {
            if (importData != null && importData.isNotBlank()) {
                handleImportFile(importData)
            } else if (!version) {
                val welcomeScreen = Intent(this, WelcomeActivity::class.java)
                startActivity(welcomeScreen)
            } else {
                if (isAppConfigured) {
                    val welcomeScreen =
                        Intent(this, HomeActivity::class.java)
                    startActivity(welcomeScreen)
                } else {
                    val slideScreen =
                        Intent(this, SlideScreen::class.java)
                    startActivity(slideScreen)
                }
            }
        } else {
            val mIntent = Intent(this, LegalContentActivity::class.java)
            mIntent.putExtra("Message", 1)
            mIntent.putExtra("ACCEPT_TNC", true)
            // Forwarded only when non-empty, so a rejected or empty import adds no extra.
            if (!TextUtils.isEmpty(importData)) {
                mIntent.putExtra("EXTRA_DATA", importData)
            }
            startActivity(mIntent)
        }
        finish()
    }

    private fun handleImportFile(importData: String) {
        try {
            // A missing "type" key throws JSONException here, as does an unknown value below, and
            // both end in the toast. For example, {"type":"cnArcherWO"} opens work orders with the
            // whole text as ScanResult.
            val jsonData = JSONObject(importData).getString("type")
            when (jsonData) {
                "cnArcherConf" -> {
                    val intent = Intent(this, CnArcherSettings::class.java)
                    intent.action = "com.dallator.cnArcher.actions.IMPORT_CONFIG"
                    intent.putExtra("ScanResult", importData)
                    startActivity(intent)
                }
                "cnArcherWO" -> {
                    val intent = Intent(this, WorkOrdersActivity::class.java)
                    intent.action = "com.dallator.cnArcher.actions.CREATE_WORK_ORDER_FROM_FILE"
                    intent.putExtra("ScanResult", importData)
                    startActivity(intent)
                }
                else -> throw JSONException("Not a valid JSON for cnArcher")
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            // This runs on the Default dispatcher coroutine, so the toast is posted to the main
            // thread.
            runOnUiThread {
                Toast.makeText(
                    this@SplashActivity,
                    "cnArcher cannot handle the contents of the file.",
                    Toast.LENGTH_LONG
                ).show()
            }
            finish()
        }
    }

    private fun initApp() {
        val dbPopulated = PrefManager.getInstance().getBoolean("IsDbPopulated")
        // Population needs the application context; when it is null the table is queried instead,
        // as on later launches.
        if (!dbPopulated && CambiumApplication.getAppContext() != null) {
            populateDB(CambiumApplication.getAppContext()!!)
        } else {
            val bandwidthTable = BandwidthTable()
            bandwidthTable.query(null, null)
        }
        Utility.initLivePref()
        Utility.deleteLogFileIfSizeExceed()
    }

    /**
     * Prefilled Database with available bandwidth and frequency exists in
     * string array resources. we are retrieving them from resources and a
     * inserting to table.
     */
    private fun populateDB(ctx: Context) {
        // The same two arrays feed both the bandwidth and the frequency inserts for each SM type.
        val bandWidthArr = ctx.resources.getStringArray(R.array.bands)
        val eBandWidthArr = ctx.resources.getStringArray(R.array.bands_epmp)
        Utility.insertBandWidthData(bandWidthArr, SMType.PMP)
        Utility.insertBandWidthData(eBandWidthArr, SMType.ePMP)
        Utility.insertFrequencyData(bandWidthArr, SMType.PMP)
        Utility.insertFrequencyData(eBandWidthArr, SMType.ePMP)
        // Set last, so if an insert throws first the flag stays false and population is retried on
        // the next launch.
        PrefManager.getInstance().putBoolean("IsDbPopulated", true)
    }

    /**
     * SPLASH_DISPLAY_LENGTH is in milliseconds and is waited after initApp finishes, so the splash
     * lasts the init time plus one second.
     */
    companion object {
        // Splash screen timer
        private const val SPLASH_DISPLAY_LENGTH = 1000L
        private const val TAG = "SplashActivity"
    }
}
