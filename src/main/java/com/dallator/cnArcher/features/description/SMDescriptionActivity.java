/*
 * Displays an SM's details, which a companion fragment with no view of its own reads, and lets the
 * user open the SM's web page, reboot it or factory reset it. The fragment sends each block of
 * results back through the show methods and sends progress or errors through publishProgress and
 * the stopProgress methods. Each of these posts its work to the UI thread, where a ViewFlipper
 * switches between the detail cards (child 0) and a progress text (child 1). The SM type from the
 * launching intent decides which radio card is visible and which fragment class is created. Reboot
 * and reset first go through a confirmation dialog. For types other than ePMP and cnRanger they
 * then request an SNMP permission change, and the stored request code decides which action runs
 * when that change is reported.
 */
package com.dallator.cnArcher.features.description;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;

import com.dallator.cnArcher.R;
import com.dallator.cnArcher.base.ui.CambiumBaseActivity;
import com.dallator.cnArcher.model.SMType;
import com.dallator.cnArcher.utils.DialogUtil;
import com.dallator.cnArcher.utils.InstallerLog;
import com.dallator.cnArcher.utils.PMPHttpHelper;
import com.dallator.cnArcher.utils.PMPUtils;
import com.dallator.cnArcher.utils.Utility;

public class SMDescriptionActivity extends CambiumBaseActivity{

    public static final String TAG = SMDescriptionActivity.class.getSimpleName();

    /**
     * Child 1 shows the progress text; publishProgress switches to it, while showSMDetails,
     * showCamDetails, stopProgress and stopProgressWithError switch back to child 0.
     */
    private ViewFlipper flipper;
    private TextView txtProgress;
    /**
     * Either an SMDescFragment or, for cnRanger, a RangerDescriptionFragment; onClick casts it for
     * cnRanger, so the class created in onCreate must match smType.
     */
    private SMDescFragment descFragment;
    private Button btnLaunchGUI;
    private Button btnReboot;
    private Button btnReset;
    /**
     * Read from the "SM_TYPE" extra on every onCreate; a missing extra leaves it null, which takes
     * the branches for types other than ePMP and cnRanger everywhere.
     */
    private SMType smType;
    private CardView cardRadioEPMP;
    private CardView cardRadio;
    private CardView cardNAT;
    private CardView cardPPPoE;

    private TextView txtProduct;
    private TextView txtMSN;
    private TextView txtESN;
    private TextView txtSoftware;
    private TextView txtUptime;
    private TextView txtDFS;
    private TextView txtFrame;
    private TextView txtTemperature;
    private TextView txtImei;
    private TextView txtImsi;

    private TextView txtSessionStatus;
    private TextView txtSessionUptime;
    private TextView txtRegAP;
    private TextView txtColorCode;
    private TextView txtChannel;
    private TextView txtBandwidth;
    private TextView txtAirDelay;
    private TextView txtReceivePower;
    private TextView txtSSRatio;
    private TextView txtS2NRatio;
    private TextView txtBeacons;
    private TextView txtTransPower;
    private TextView txtAntennaGain;

    private TextView txtPci;
    private TextView txtSpeed;
    private TextView txtIP;
    private TextView txtSubnetMask;
    private TextView txtGateway;
    private TextView txtDNS;

    private TextView txtSession;
    private TextView txtSessionUptimeEPMP;
    private TextView txtRegisteredAP;
    private TextView txtSSID;
    private TextView txtAPChannel;
    private TextView txtAPBandwidth;
    private TextView txtDistance;
    private TextView txtPowerR;
    private TextView txtSSR;
    private TextView txtDownlinkSNR;
    private TextView txtPowerT;
    private TextView txtAntennaGainEPMP;
    private TextView txtConnStatus;
    private TextView txtAccountId;

    private TextView txtNatIp;
    private TextView txtNatSubnet;
    private TextView txtNatGateway;
    private TextView txtNatDns;
    private TextView txtNatDhcp;

    private TextView txtPPPoEIP;
    private TextView txtPPPSession;
    private TextView txtACName;
    private TextView txtServiceName;
    private TextView txtSessionId;

    /**
     * Stored in requestCode by changePermission and compared in onSNMPPermissionChanged, so the
     * two values must stay distinct.
     */
    private int REQUEST_REBOOT = 1;
    private int REQUEST_RESET = 2;
    /**
     * Starts at 0, which matches neither request, so a permission report that arrives before any
     * request runs no action.
     */
    private int requestCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sm_description);
        setupToolbar();

        txtProduct = (TextView) findViewById(R.id.txtProduct);
        txtMSN = (TextView) findViewById(R.id.txtMSN);
        txtESN = (TextView) findViewById(R.id.txtESN);
        txtSoftware = (TextView) findViewById(R.id.txtSoftware);
        txtUptime = (TextView) findViewById(R.id.txtUptime);
        txtDFS = (TextView) findViewById(R.id.txtDFS);
        txtFrame = (TextView) findViewById(R.id.txtFrame);
        txtTemperature = (TextView) findViewById(R.id.txtTemperature);
        txtImei = (TextView) findViewById(R.id.txtIMEI);
        txtImsi = (TextView) findViewById(R.id.txtIMSI);

        cardRadio = (CardView) findViewById(R.id.cardRadio);
        txtSessionStatus = (TextView) findViewById(R.id.txtSessionStatus);
        txtSessionUptime = (TextView) findViewById(R.id.txtSessionUptime);
        txtRegAP = (TextView) findViewById(R.id.txtRegAP);
        txtColorCode = (TextView) findViewById(R.id.txtColorCode);
        txtChannel = (TextView) findViewById(R.id.txtChannel);
        txtBandwidth = (TextView) findViewById(R.id.txtBandwidth);
        txtAirDelay = (TextView) findViewById(R.id.txtAirDelay);
        txtReceivePower = (TextView) findViewById(R.id.txtReceivePower);
        txtSSRatio = (TextView) findViewById(R.id.txtSSRatio);
        txtS2NRatio = (TextView) findViewById(R.id.txtS2NRatio);
        txtBeacons = (TextView) findViewById(R.id.txtBeacons);
        txtTransPower = (TextView) findViewById(R.id.txtTransPower);
        txtAntennaGain = (TextView) findViewById(R.id.txtAntennaGain);
        txtPci = (TextView) findViewById(R.id.txtPci);
        txtSpeed = (TextView) findViewById(R.id.txtSpeed);
        txtIP = (TextView) findViewById(R.id.txtIP);
        txtSubnetMask = (TextView) findViewById(R.id.txtSubnetMask);
        txtGateway = (TextView) findViewById(R.id.txtGateway);
        txtDNS = (TextView) findViewById(R.id.txtDNS);

        cardRadioEPMP = (CardView) findViewById(R.id.cardRadioEPMP);
        txtSession = (TextView) findViewById(R.id.txtSession);
        txtSessionUptimeEPMP = (TextView) findViewById(R.id.txtSessionUptimeEPMP);
        txtRegisteredAP = (TextView) findViewById(R.id.txtRegisteredAP);
        txtSSID = (TextView) findViewById(R.id.txtSSID);
        txtAPChannel = (TextView) findViewById(R.id.txtAPChannel);
        txtAPBandwidth = (TextView) findViewById(R.id.txtAPBandwidth);
        txtDistance = (TextView) findViewById(R.id.txtDistance);
        txtPowerR = (TextView) findViewById(R.id.txtPowerR);
        txtPowerT = (TextView) findViewById(R.id.txtPowerT);
        txtSSR = (TextView) findViewById(R.id.txtSSR);
        txtDownlinkSNR = (TextView) findViewById(R.id.txtDownlinkSNR);
        txtAntennaGainEPMP = (TextView) findViewById(R.id.txtAntennaGainEPMP);

        cardNAT = (CardView) findViewById(R.id.cardNAT);
        txtNatIp = (TextView) findViewById(R.id.txtNatIp);
        txtNatSubnet = (TextView) findViewById(R.id.txtNatSubnet);
        txtNatGateway = (TextView) findViewById(R.id.txtNatGateway);
        txtNatDns = (TextView) findViewById(R.id.txtNatDns);
        txtNatDhcp = (TextView) findViewById(R.id.txtNatDhcp);

        cardPPPoE = (CardView) findViewById(R.id.cardPPPoE);
        txtPPPoEIP = (TextView) findViewById(R.id.txtPppIP);
        txtPPPSession = (TextView) findViewById(R.id.txtPppSession);
        txtACName = (TextView) findViewById(R.id.txtACName);
        txtServiceName = (TextView) findViewById(R.id.txtServiceName);
        txtSessionId = (TextView) findViewById(R.id.txtSessionId);

        txtConnStatus = (TextView) findViewById(R.id.txtConnStatus);
        txtAccountId = (TextView) findViewById(R.id.txtAccountId);

        btnLaunchGUI = (Button) findViewById(R.id.btnLaunchGui);
        btnReboot = (Button) findViewById(R.id.btnReboot);
        btnReset = (Button) findViewById(R.id.btnReset);

        flipper = (ViewFlipper) findViewById(com.dallator.cnMaestro.installer.R.id.flipper);
        txtProgress = (TextView) findViewById(R.id.txtProgress);

        // The activity handles these three buttons itself; onClick passes any other id to the base
        // class.
        btnLaunchGUI.setOnClickListener(this);
        btnReboot.setOnClickListener(this);
        btnReset.setOnClickListener(this);

        FragmentManager fm = getSupportFragmentManager();
        // The fragment is found again by tag after the activity is recreated. A new one is built
        // only on first launch; the SM type and its radio card are read each time.
        descFragment = (SMDescFragment) fm.findFragmentByTag(SMDescFragment.TAG);
        smType = (SMType) getIntent().getSerializableExtra("SM_TYPE");
        // For ePMP the generic radio card is hidden and the ePMP card shown; for other types both
        // cards keep the visibility set in the layout.
        if(smType == SMType.ePMP) {
            cardRadio.setVisibility(View.GONE);
            cardRadioEPMP.setVisibility(View.VISIBLE);
        }

        if(descFragment == null) {
            // The SNMP flag goes only to the generic fragment; the cnRanger fragment is built from
            // the type alone.
            boolean isSNMP = getIntent().getBooleanExtra("EXTRA_RESET_SNMP",false);
            if(smType == SMType.cnRanger){
                descFragment = RangerDescriptionFragment.newInstance(smType);
            }else{
                descFragment = SMDescFragment.newInstance(isSNMP, smType);
            }
            // Added by tag without a container, so it has no view, and findFragmentByTag finds it
            // again when the activity is recreated.
            fm.beginTransaction().add(descFragment, SMDescFragment.TAG).commit();
        } else {
            // On recreation the screen is repainted from values the fragment already holds, and
            // only when SM details exist. Which showRadioDetails overload runs is fixed at compile
            // time by the declared return type of getRadioDetails.
            if(descFragment.getSMDetails() != null) {
                showSMDetails(descFragment.getSMDetails());
                if(descFragment.getRadioDetails() != null)
                    showRadioDetails(descFragment.getRadioDetails());
                if(descFragment.getEthDetails() != null)
                    showEthernetDetails(descFragment.getEthDetails());
                // Called even when the status or account id is empty; showCamDetails then keeps
                // the text already shown.
                showCamDetails(descFragment.getCmStatus(),descFragment.getCmAccountId());
                // Without NAT details the NAT card is hidden rather than left in its layout state.
                if(descFragment.getNatDetails() != null) {
                    showNATDetails(descFragment.getNatDetails());
                }else{
                    cardNAT.setVisibility(View.GONE);
                }
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        if(descFragment != null) {
            // The fragment's state selects one action, in this order: a non-empty progress text is
            // shown again, else a stored error shows the error snackbar, else reading restarts. A
            // pending progress text therefore keeps the progress view up instead of restarting the
            // executor.
            if(!TextUtils.isEmpty(descFragment.getProgress()))
                publishProgress(descFragment.getProgress());
            else if(descFragment.hasError())
                stopProgressWithError("Error reading SM details.");
            else
                descFragment.startExecutor();
        }
    }

    @Override
    protected void onPause() {
        // The executor is stopped only when the fragment reports a null progress text, so an
        // operation that is publishing progress keeps running while the screen is paused.
        if(descFragment != null && descFragment.getProgress() == null)
            descFragment.stopExecutor();

        super.onPause();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow acts like the back key.
        if(item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Safe to call from the fragment's threads because the update is posted to the UI thread, like
     * every show method here.
     */
    public void showSMDetails(final SMDetails details) {
        runOnUiThread(() -> {
            if(txtProduct == null)  //This Activity is already finished
                return;

            // Leaves the progress view before the fields are filled.
            flipper.setDisplayedChild(0);
            txtProduct.setText(details.getProduct());
            txtMSN.setText(details.getMsn());
            txtESN.setText(details.getEsn());
            txtSoftware.setText(details.getSoftware());
            txtUptime.setText(details.getUptime());
            txtDFS.setText(details.getDfs());
            txtFrame.setText(details.getFramePeriod());
            txtTemperature.setText(details.getTemperature());

            // IMEI and IMSI rows are shown and filled only for cnRanger; for other types they keep
            // their layout visibility and stay unset.
            if(smType == SMType.cnRanger){
                txtImei.setText(details.getImei());
                txtImsi.setText(details.getImsi());
                findViewById(R.id.imsiLayout).setVisibility(View.VISIBLE);
                findViewById(R.id.imeiLayout).setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Fills the generic radio card; the ePMP overload below fills the separate ePMP card.
     */
    public void showRadioDetails(final RadioDetails details) {
        runOnUiThread(() -> {
            if(txtProduct == null)  //This Activity is already finished
                return;

            txtSessionStatus.setText(details.getSessionStatus());
            txtSessionUptime.setText(details.getUptime());
            // cnRanger replaces the color code row with a PCI row, and other types hide the PCI
            // row; the remaining fields, including the color code text, are set for every type.
            if(smType == SMType.cnRanger){
                findViewById(R.id.colorcodeLayout).setVisibility(View.GONE);
                findViewById(R.id.colorcodeLayout).setVisibility(View.GONE);
                findViewById(R.id.pciLayout).setVisibility(View.VISIBLE);
                txtPci.setText(details.getPci());
            }else{
                findViewById(R.id.pciLayout).setVisibility(View.GONE);
            }

            txtRegAP.setText(details.getRegisteredAP());
            txtColorCode.setText(details.getColorCode());
            txtChannel.setText(details.getChannel());
            txtBandwidth.setText(details.getBandwidth());
            txtAirDelay.setText(details.getAirDelay());
            txtReceivePower.setText(details.getReceivePower());
            txtSSRatio.setText(details.getSignalStrengthRatio());
            txtS2NRatio.setText(details.getSignal2NoiseRatio());
            txtBeacons.setText(details.getBeacons());
            txtTransPower.setText(details.getTransmitPower());
            txtAntennaGain.setText(details.getAntennaGain());
        });
    }

    public void showRadioDetails(final RadioDetailsEPMP epmpDetails){
        runOnUiThread(() -> {
            if(txtProduct == null)  //This Activity is already finished
                return;

            txtSession.setText(epmpDetails.getSessionStatus());
            // The session uptime is always shown as "-" for this type; no value from the details
            // is used.
            txtSessionUptimeEPMP.setText("-");
            txtRegisteredAP.setText(epmpDetails.getConnectedAP());
            txtSSID.setText(epmpDetails.getSSID());
            txtAPChannel.setText(epmpDetails.getFrequency());
            txtAPBandwidth.setText(epmpDetails.getBandwidth());
            txtDistance.setText(epmpDetails.getDistance());
            txtPowerR.setText(epmpDetails.getRSSI());
            txtSSR.setText(epmpDetails.getSSR());
            txtDownlinkSNR.setText(epmpDetails.getSNR());
            txtPowerT.setText(epmpDetails.getTransPower());
            txtAntennaGainEPMP.setText(epmpDetails.getAntennaGain());
        });
    }

    public void showEthernetDetails(final EthernetDetails details) {
        runOnUiThread(() -> {
            if(txtProduct == null)  //This Activity is already finished
                return;

            txtSpeed.setText(details.getSpeed());
            txtIP.setText(details.getIp());
            txtSubnetMask.setText(details.getSubnetMask());
            txtGateway.setText(details.getGateway());
            // A null or empty DNS is shown as "-".
            if(TextUtils.isEmpty(details.getDns()))
                txtDNS.setText("-");
            else
                txtDNS.setText(details.getDns());
        });
    }

    public void showCamDetails(final String connStatus, final String accountId) {
        runOnUiThread(() -> {
            if(txtProduct == null)  //This Activity is already finished
                return;

            flipper.setDisplayedChild(0);
            // Empty or null values leave the previous text in place rather than blanking it.
            if(!TextUtils.isEmpty(connStatus))
                txtConnStatus.setText(connStatus);
            if(!TextUtils.isEmpty(accountId))
                txtAccountId.setText(accountId);
        });
    }

    public void showNATDetails(final NATDetails details){
        runOnUiThread(() -> {
            if(txtProduct == null)  //This Activity is already finished
                return;

            // The NAT card is visible only while NAT is enabled; otherwise it is hidden and its
            // fields keep whatever text they had.
            if(details.isNatEnabled()){
                cardNAT.setVisibility(View.VISIBLE);
                txtNatIp.setText(details.getIp());
                txtNatSubnet.setText(details.getSubnet());
                txtNatGateway.setText(details.getGateway());
                txtNatDns.setText(details.getDns());
                txtNatDhcp.setText(details.getDhcpStatus());
            }else
                cardNAT.setVisibility(View.GONE);
        });
    }

    public void showPPPoEDetails(PPPoEDetails details){
        runOnUiThread(() -> {
            if(txtProduct == null)  //This Activity is already finished
                return;

            // Same rule as NAT: the card shows only while PPPoE is enabled.
            if(details.isPPPoEEnabled()){
                cardPPPoE.setVisibility(View.VISIBLE);
                txtPPPoEIP.setText(details.getIp());
                txtPPPSession.setText(details.getSessionStatus());
                txtACName.setText(details.getAcName());
                txtServiceName.setText(details.getServiceName());
                txtSessionId.setText(details.getSessionId());
            }else
                cardPPPoE.setVisibility(View.GONE);
        });
    }

    @Override
    public void publishProgress(String progress) {
        // Each call replaces the progress text and shows child 1.
        runOnUiThread(()->{
            flipper.setDisplayedChild(1);
            txtProgress.setText(progress);
        });
    }

    @Override
    public void stopProgress(boolean hasData) {
        runOnUiThread(()->{
            // Returns to the details and restarts the fragment's executor.
            flipper.setDisplayedChild(0);
            descFragment.startExecutor();
        });
    }

    @Override
    public void stopProgressWithError(String error) {
        runOnUiThread(()->{
            flipper.setDisplayedChild(0);
            // The error text is matched against the reboot and factory reset title strings so that
            // Retry reruns that operation; a match needs the exact resource text. Any other text
            // gets a Retry that restarts the executor.
            if(error.equals(getString(R.string.factory_reset)))
                showSnackbar(R.string.err_reset, R.string.retry, view -> descFragment.factoryResetSM() );
            else if(error.equals(getString(R.string.reboot)))
                showSnackbar(R.string.err_reboot, R.string.retry, view -> descFragment.rebootSM(true) );
            else
                showSnackbar(error, getString(R.string.retry), view -> descFragment.startExecutor() );
        });
    }

    public void enableButtons(boolean enable) {
        runOnUiThread(()->{
            // The GUI button is enabled whatever the flag is; only reboot and reset follow it.
            btnLaunchGUI.setEnabled(true);
            btnReboot.setEnabled(enable);
            btnReset.setEnabled(enable);
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnLaunchGui:

                // The executor is stopped before handing off to a browser and is not restarted
                // here, so onResume restarts it when the user returns.
                descFragment.stopExecutor();
                try {
                    String enableStr = "http://" + Utility.readSMIP() + ":" + Utility.getPortNumber();
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(enableStr));
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    showSnackbar("No Web Browser Client Found to open SM GUI..");
                } catch (Exception e) {
                    showSnackbar("Error in opening SM GUI.");
                }

                break;

            case R.id.btnReboot:
                // Reading stays stopped while the dialog is open, and choosing no restarts it. Yes
                // reboots ePMP directly, cnRanger through the RangerDescriptionFragment cast, and
                // any other type only after the SNMP permission change.
                descFragment.stopExecutor();
                DialogUtil.alert(this, R.string.reboot, R.string.alert_reboot, android.R.string.yes, android.R.string.no,
                        (dialog, which) ->{
                            if (smType == SMType.ePMP) {
                                descFragment.rebootSM(true);
                            } else if(smType == SMType.cnRanger){
                                ((RangerDescriptionFragment)descFragment).rebootSM(true);
                            }else {
                                changePermission(REQUEST_REBOOT);
                            }
                        },
                        (dialog, which) -> descFragment.startExecutor());
                break;

            case R.id.btnReset:
                // Same flow as reboot, with factory reset as the action.
                descFragment.stopExecutor();
                DialogUtil.alert(this, R.string.factory_reset, R.string.alert_reset,
                        android.R.string.yes, android.R.string.no,
                        (dialog, which) -> {
                            if (smType == SMType.ePMP) {
                                descFragment.factoryResetSM();
                            } else if(smType == SMType.cnRanger) {
                                ((RangerDescriptionFragment)descFragment).factoryResetSM();
                            }else {
                                changePermission(REQUEST_RESET);
                            }
                        },
                        (dialog, which) -> descFragment.startExecutor());
                break;

            default:
                super.onClick(v);
                break;

        }
    }

    public void changePermission(int requestCode) {
        // Stored before the permission request so that onSNMPPermissionChanged knows which action
        // to run.
        this.requestCode = requestCode;
        changeSNMPPermissionOnSM(true);
    }

    @Override
    public void onSNMPPermissionChanged(boolean isEnable) {
        // Base handling runs first; a report of false runs neither action here.
        super.onSNMPPermissionChanged(isEnable);
        if(isEnable) {
            if (REQUEST_REBOOT == requestCode) {
                InstallerLog.i(TAG, "Reboot initiated");
                descFragment.rebootSM(true);
            }else if(REQUEST_RESET == requestCode) {
                InstallerLog.i(TAG, "Factory Reset initiated");
                descFragment.factoryResetSM();
            }
        }

    }

    @Override
    public void onSNMPPermissionError(boolean isReset, String error) {
        // Only an authentication failure during reset, matched on this exact message, opens the
        // password prompt; every other error goes to stopProgressWithError.
        if(isReset && "Invalid user, authentication failed.".equals(error)) {
            PMPUtils.showPMPPasswordErrorDialog(this, new PMPHttpHelper.LoginCallback() {

                @Override
                public void onLogin() {
                    // After a successful login the permission change is requested again with the
                    // same flag.
                    SMDescriptionActivity.this.changeSNMPPermissionOnSM(true);
                }

                @Override
                public void onAuthFailed() {
                    // Reopens the dialog with this same callback, so the prompt repeats until
                    // login succeeds or fails outright.
                    PMPUtils.showPMPPasswordErrorDialog(SMDescriptionActivity.this, this);
                }

                @Override
                public void onLoginFail(String loginError) {
                    // Reports the original permission error, not loginError.
                    SMDescriptionActivity.this.stopProgressWithError(error);
                }
            });
        }else
            stopProgressWithError(error);

    }
}
