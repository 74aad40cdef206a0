/*
 * Collects a device serial (MSN), typed, passed in the launching intent or scanned, and claims it
 * on the server. The Next button stays disabled until validateSerialMSN accepts the text. On Next,
 * the code requires server type "1", internet access and a stored login that matches the settings.
 * If the login check fails, CnMaestroSettings is opened and onActivityResult replays the flow.
 * Serials starting with 'W' go through onLoggedIn to a PilotOnBoardFragment, which reports back
 * through the ClaimCallback methods. Serials starting with "AG" are checked as a SIM and open
 * CnRangerActivity.
 */
package com.dallator.cnArcher.features.cnPilot

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.ImageView
import androidx.activity.viewModels
import com.dallator.cnArcher.R
import com.dallator.cnArcher.activities.BaseDrawerActivity
import com.dallator.cnArcher.base.pref.PrefManager
import com.dallator.cnArcher.base.ui.PilotView
import com.dallator.cnArcher.extensions.showToast
import com.dallator.cnArcher.features.barcode.BarcodeScanActivity
import com.dallator.cnArcher.features.cnRanger.CnRangerActivity
import com.dallator.cnArcher.features.cnRanger.CnRangerSimData
import com.dallator.cnArcher.features.onboard.OnboardHelper
import com.dallator.cnArcher.features.settings.CnArcherSettings
import com.dallator.cnArcher.features.settings.CnMaestroSettings
import com.dallator.cnArcher.model.ResultState
import com.dallator.cnArcher.utils.CNMaestroUtils
import com.dallator.cnArcher.utils.DialogUtil
import com.dallator.cnArcher.utils.InstallerLog
import com.dallator.cnArcher.utils.NetworkBinding
import com.dallator.cnArcher.utils.NetworkUtil
import kotlinx.android.synthetic.main.activity_serial.*
import retrofit2.HttpException
import java.net.HttpURLConnection

/**
 * Implements ClaimCallback so that PilotOnBoardFragment can report the claim outcome through
 * onSuccess, onError and onTokenExpired.
 */
class ClaimActivity : BaseDrawerActivity(), ClaimCallback {
    /**
     * Assigned only in onSuccess and then passed to PilotActivity.
     */
    private lateinit var device: ClaimedDevice
    /**
     * Assigned in onNextButtonClicked before any claim or SIM check starts, and onError reads it,
     * so that order must hold or reading it throws UninitializedPropertyAccessException.
     */
    private lateinit var msn: String
    /**
     * Filled only by a successful SIM validation before CnRangerActivity is started.
     */
    private lateinit var sim: CnRangerSimData

    /**
     * Set from the MSP view model result before the claim begins, and forwarded to PilotActivity
     * in onSuccess.
     */
    private var isMSP: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_serial, false)
        setupToolbar()
        // Taps on the barcode icon go to this activity's onClick, which handles imgBarcode before
        // delegating to the base class.
        findViewById<ImageView>(R.id.imgBarcode).setOnClickListener(this)
        etMSN.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Runs on every edit, so the tilMSN error and the button state change together.
                btnNext.isEnabled = validateSerialMSN(s.toString())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
        // Starts disabled; setText on an MSN from the intent fires the watcher, which re-enables
        // the button when the text is long enough.
        btnNext.isEnabled = false
        val msn = intent.getStringExtra(KEY_MSN)
        if (msn != null) {
            etMSN.setText(msn)
        }
    }

    override fun onResume() {
        super.onResume()
        // With server type "1" the rest of onResume is skipped; otherwise the cloud dialog is
        // shown and the network binding is checked.
        if (CNMaestroUtils.getServerType() == "1") {
            return
        }
        showCloudDialog()

        bindToMobileDataIfNeeded()
    }
    private fun bindToMobileDataIfNeeded() {
        val activeNetwork: NetworkInfo? = NetworkUtil.getBoundNetworkInfo()
        // A Wi-Fi-bound network has its binding turned off with the runtime flag, while a mobile
        // binding is only logged.
        if (activeNetwork != null && activeNetwork.type == ConnectivityManager.TYPE_WIFI) {
            // turn off bind data
            NetworkBinding.disableWifiBinding(PrefManager.VALUE_AUTO_BINDING_WIFI_DISABLED_AT_RUNTIME)
        }

        if (activeNetwork != null && activeNetwork.type == ConnectivityManager.TYPE_MOBILE) {
            InstallerLog.i(TAG, "Bound to Mobile Data")
        }
    }
    private fun showCloudDialog(){
        // The positive button's listener opens CnArcherSettings so that the server settings can be
        // changed.
        DialogUtil.alert(
            this,
            R.string.error,
            R.string.err_no_cn_maestro,
            R.string.fix,
            R.string.btn_cancel,
            DialogInterface.OnClickListener { _: DialogInterface?, _: Int ->
                val intent = Intent(this,CnArcherSettings::class.java)
                startActivity(intent)
            })
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.imgBarcode -> {
                val i: Intent =
                    BarcodeScanActivity.newIntent(this, 1)
                // The scanned text comes back through onActivityResult under REQ_SCAN.
                startActivityForResult(i, REQ_SCAN)
            }
        }
        // Called after the local branch so that the base drawer still handles its own view ids.
        super.onClick(v)
    }

    override fun onNextButtonInflated(btnNext: Button?) {
        btnNext?.text = getString(R.string.claim)
    }

    override fun onNextButtonClicked(v: View?) {
        // Checks the trimmed text while the watcher checks the raw text, so "  W1234567890  "
        // enables the button but trims to 11 characters and stops here.
        if (!validateSerialMSN(etMSN.text.toString().trim())) return

        msn = etMSN.text.toString().trim()

        // The stored msn stays set even if the dialog aborts, so a later onError can still read
        // it.
        if (CNMaestroUtils.getServerType() != "1"){
            showCloudDialog()
            return
        }

        // check if user is logged in first, if not login first
        if (NetworkUtil.isInternetAvailable()) {
            // Both a stored login and a match with the current settings are required; otherwise
            // the login screen is opened.
            if (CNMaestroUtils.hasLastLogin() && CNMaestroUtils.isLastLoginSameAsSetting()
            ) {
                // Routing is by prefix only; a serial starting with anything other than 'W' or
                // "AG" does nothing on Next.
                if (msn.startsWith('W')) {
                    onLoggedIn()
                } else if (msn.startsWith("AG")) {
                    startProgressDialog(getString(R.string.validate_sim))
                    validateSIM(msn, object : ValidateMSNCallback {
                        override fun onSuccess(simData: CnRangerSimData) {
                            sim = simData
                            // A SIM count of "0" is treated as already claimed, and the user stays
                            // on this screen.
                            if (sim.simCount == "0") {
                                stopProgressWithError(getString(R.string.sim_already_claim))
                            } else {
                                stopProgressDialog()
                                startActivity(
                                    CnRangerActivity.newIntent(
                                        this@ClaimActivity,
                                        sim
                                    )
                                )
                            }
                        }

                        override fun onError(errMsg: String) {
                            stopProgressWithError("validate msn err :$errMsg")
                            InstallerLog.e(TAG, "validate msn err :$errMsg")
                            showSnackbar(errMsg)
                        }

                        override fun onTokenExpired() {
                            loginErr()
                        }
                    })
                }
                }else {
                // relogin
                val i = Intent(this, CnMaestroSettings::class.java)
                // On return, the REQ_LOGIN branch repeats the login checks before replaying the
                // claim.
                startActivityForResult(i, REQ_LOGIN)
            }
        } else showSnackbar(R.string.no_internet)
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQ_LOGIN -> {
                // Repeats the Next-button conditions; on success onNextButtonClicked(null)
                // re-reads the current field text and runs the whole flow again.
                if (resultCode == RESULT_OK && CNMaestroUtils.getServerType() == "1" && CNMaestroUtils.hasLastLogin() && CNMaestroUtils.isLastLoginSameAsSetting()
                ) {
                    onNextButtonClicked(null)
                } else {
                    this.showDialog(getString(R.string.err_login))
                }
            }

            REQ_SCAN -> {
                if (resultCode == RESULT_OK) {
                    // A missing "ScanResult" extra leaves the field unchanged without a message.
                    val result = data?.getStringExtra("ScanResult")
                    if (result != null) etMSN.setText(result)

                } else {
                    showToast(R.string.err_scan_cancelled)
                }
            }

            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Checks length only: 11 characters fail and 12 pass, with no check on which characters are
     * used.
     */
    private fun validateSerialMSN(serial: String): Boolean {
        return if (serial.length >= 12) {
            tilMSN.isErrorEnabled = false
            true
        } else {
            tilMSN.error = getString(R.string.err_serial_msn)
            false
        }
    }

    private fun validateSIM(sim: String, callback: ValidateMSNCallback) {
        // Posting to btnNext defers the check to a later pass of the UI thread, after the progress
        // dialog above has been started.
        btnNext.post({
            val onboardHelper = OnboardHelper()
            onboardHelper.validateMSN(sim, callback)
        })
    }

    /**
     * Once logged in, observes whether MSP is enabled and then claims the
     * device through the PilotOnBoardFragment.
     */
    private fun onLoggedIn() {
        // Progress states from the view model keep the dialog updated until a Success or Error
        // arrives.
        runOnUiThread {
            mspViewModel.isMSPEnabled().observe(this@ClaimActivity) {
                when (it) {
                    is ResultState.Success -> {
                        isMSP = it.data
                        stopProgressDialog()
                        // Reuses a fragment already registered under the tag, or adds a new one
                        // with no container view.
                        var m = supportFragmentManager
                            .findFragmentByTag("PilotOnBoardFragment")

                        if (m == null) {
                            m = PilotOnBoardFragment.newInstance()
                            supportFragmentManager.beginTransaction()
                                .add(m, "PilotOnBoardFragment")
                                .commit()
                        }
                        (m as PilotOnBoardFragment).claimDevice(msn, this@ClaimActivity)
                        // Restarted after the earlier stop so that the dialog now shows the
                        // claiming message until a ClaimCallback method stops it.
                        startProgressDialog(getString(R.string.claiming_device))
                    }

                    is ResultState.Error -> {
                        val error = it
                        if (error.throwable is HttpException) {
                            // A 401 response counts as an expired token and leads to the login
                            // flow; any other error only shows its message.
                            if (error.throwable.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                                stopProgressDialog()
                                showToast(R.string.err_token_expired)
                                onTokenExpired()
                            } else
                                stopProgressWithError(error.throwable.message)
                        } else
                            stopProgressWithError(error.throwable.message)
                    }

                    is ResultState.Progress -> startProgressDialog(it.progress)
                }

            }
        }
    }

    override fun stopProgressWithError(errMsg: String?) {
        stopProgressDialog()
        showSnackbar(errMsg)
    }

    /**
     * The PilotView, when present, shows the returned MAC and model before any navigation.
     */
    override fun onSuccess(result: ClaimedDevice) {
        device = result
        stopProgressDialog()
        findViewById<PilotView>(R.id.pilotView)?.let {
            it.setMAC(result.mac)
            it.setModel(result.model)
            it.showDevice(true)
        }

        // An already-claimed device only shows a warning and stays here; any other status opens
        // PilotActivity with the device and the MSP flag.
        if (result.status == Status.ALREADY_CLAIMED) DialogUtil.alert(
            this,
            R.string.alert,
            R.string.warn_already_claimed
        )
        else
            startActivity(PilotActivity.newIntent(this, device,isMSP))

        // Re-enabled so that the user can claim another serial.
        btnNext.isEnabled = true
    }

    override fun onTokenExpired() {
        loginErr()
    }

    /**
     * Also called from the SIM validation's onTokenExpired, so both flows end in the same login
     * request.
     */
    fun loginErr() {
        showToast(R.string.err_token_expired)
        val i = Intent(this, CnMaestroSettings::class.java)
        startActivityForResult(i, REQ_LOGIN)
    }

    override fun onError(error: String) {
        // The message is followed directly by the serial, with no separator.
        stopProgressWithError("$error$msn")
    }

    override fun onDestroy() {
        // Onboard mode is set to false before the base class teardown runs.
        setOnBoardMode(false)
        super.onDestroy()
    }

    /**
     * viewModels() creates the model lazily on first use and scopes it to this activity, so it
     * survives configuration changes.
     */
    private val mspViewModel: MSPViewModel by viewModels()

    companion object {
        private const val KEY_MSN = "MSN"
        // These request codes tell the results of the login and scan screens apart in
        // onActivityResult.
        private const val REQ_LOGIN = 111
        private const val REQ_SCAN = 222

        // A null msn puts a null extra, so onCreate leaves the field empty and Next stays
        // disabled.
        fun newIntent(context: Context, msn: String? = null): Intent {
            val intent = Intent(context, ClaimActivity::class.java)
            intent.putExtra(KEY_MSN, msn)
            return intent
        }
    }
}
