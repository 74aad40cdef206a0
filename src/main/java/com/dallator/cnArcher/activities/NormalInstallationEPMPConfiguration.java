/*
 * Drives a device installation through a chain of headless step fragments: SM security settings
 * are written first, then the SM is optionally registered to a preferred AP, then IP settings are
 * written, and the connected AP's details are gathered before the alignment screen opens.
 * Fragments report back through publishProgress, stopProgress and stopProgressWithError, which add
 * or update rows in a progress list and, on success, choose the next step from the runtime type of
 * the fragment held in mFragment. AP details come from intent extras, from the registration
 * fragment, from a chained SNMP get sequence in epmpListener, or from an SNMP GETBULK table walk
 * on a background thread. When a step finishes while the activity is not visible, the transition
 * is held in isTransactionPending and re-run on resume. Onboarding success fills the install
 * summary and hands over to the installer notes screen, while defer and skip links record the
 * choice and go to alignment.
 */
package com.dallator.cnArcher.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallator.cnArcher.R;
import com.dallator.cnArcher.base.concurrent.ScheduledExecutor;
import com.dallator.cnArcher.base.logger.Log;
import com.dallator.cnArcher.base.snmp.EPMPConstants;
import com.dallator.cnArcher.base.snmp.SNMPResponseListener;
import com.dallator.cnArcher.base.snmp.SnmpManager;
import com.dallator.cnArcher.base.ui.CambiumBaseFragment;
import com.dallator.cnArcher.base.ui.ProgressAdapter;
import com.dallator.cnArcher.database.PSKTable;
import com.dallator.cnArcher.features.alignment.AlignmentActivity;
import com.dallator.cnArcher.features.antenna.Antenna;
import com.dallator.cnArcher.features.home.EPMPConfigFragment;
import com.dallator.cnArcher.features.ipconfig.IPConfigurationFragmentEPMP;
import com.dallator.cnArcher.features.ipconfig.TurnOnWifiWithDHCPFragment;
import com.dallator.cnArcher.features.login.CloudLoginFragment;
import com.dallator.cnArcher.features.notes.InstallerNotesScreen;
import com.dallator.cnArcher.features.onboard.OnBoardFragment;
import com.dallator.cnArcher.features.registersm.RegisterSMePMPFragment;
import com.dallator.cnArcher.features.security.WriteSettingsFragment;
import com.dallator.cnArcher.model.APePMPScanModel;
import com.dallator.cnArcher.model.Config;
import com.dallator.cnArcher.model.PSKConfig;
import com.dallator.cnArcher.model.ProgressStatus;
import com.dallator.cnArcher.model.SMType;
import com.dallator.cnArcher.utils.CNMaestroUtils;
import com.dallator.cnArcher.utils.EPMPUtils;
import com.dallator.cnArcher.utils.InstallerLog;

import java.util.List;
import java.util.Vector;

import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.util.DefaultPDUFactory;
import org.snmp4j.util.TableEvent;
import org.snmp4j.util.TableUtils;

/**
 * This activity handles the new installation flow
 */
public class NormalInstallationEPMPConfiguration extends BaseDrawerActivity
        implements CloudLoginFragment.DeferOnBoardListener,
        RegisterSMePMPFragment.APConnectedCallback,
        RegisterSMePMPFragment.InstallationDetailsCallback {

    private static final String TAG = NormalInstallationEPMPConfiguration.class.getSimpleName();
    /**
     * Shared tag under which each step fragment is added; later steps remove mFragment before
     * adding the next one under this tag.
     */
    private static final String FRAGMENT_TAG = "CurrentRetainedFragment";
    /**
     * Details of the AP the SM connects to; null means unknown, which makes checkAlignment fall
     * back to reading the SM's connected AP table.
     */
    protected APePMPScanModel apObject;
    /**
     * Set when a step completes while the activity is not visible; onResume clears it and replays
     * the success so the next step starts in the foreground.
     */
    protected boolean isTransactionPending = false;
    /**
     * Last SM state given to onSMStateChanged; toggleDeferOnBoarding offers the defer panel only
     * when it equals "REGISTERED".
     */
    protected String currentSMState;
    /**
     * Taken from the IP configuration fragment when it completes and passed to the alignment
     * screen as ClaimedSMMacAddress.
     */
    protected String smMACAddress;
    protected String screenTag = "";
    /**
     * The step fragment currently running; publishProgress and stopProgress branch on its type to
     * pick labels and the next step.
     */
    protected CambiumBaseFragment mFragment;
    protected ProgressAdapter adapter;
    protected RecyclerView recyclerView;
    protected TextView txtError;
    private LinearLayout llDeferOnboard;
    private Antenna selectedAntenna;
    /**
     * Latches to true once the IP step shows a verbatim message, so later IP messages are shown as
     * they are instead of the generic label.
     */
    private boolean isIpConfigurationCompleted;
    /**
     * Keeps onBaseDataLoaded from starting the security write more than once when base data is
     * reported again.
     */
    private boolean isBaseDataLoadedOnce;
    /**
     * Reads the connected AP's MAC, then frequency, then bandwidth, with each response issuing the
     * next get through this same listener; the bandwidth response ends the chain and either
     * registers the SM to the AP or goes to alignment.
     */
    private SNMPResponseListener epmpListener = new SNMPResponseListener() {
        @Override
        public void onSNMPResponseReceived(Vector<? extends VariableBinding> responseVBs) {
            // Only the first variable binding of a response is examined; its OID tells which read
            // of the chain answered.
            String response = responseVBs.get(0).toValueString();
            OID responseOID = responseVBs.get(0).getOid();

            if (EPMPConstants.cambiumConnectedAPMACAddress
                    .equals(responseOID)) {
                InstallerLog.d(TAG, "cambiumConnectedAPMACAddress: " + response);
                // A fresh model is created at the start of the chain, replacing any earlier
                // apObject, so the frequency and bandwidth that follow fill this new object.
                apObject = new APePMPScanModel();
                apObject.setBSSID(response);
                getSnmpManager().get(
                        EPMPConstants.cambiumSTAConnectedRFFrequency,
                        epmpListener);
            } else if (EPMPConstants.cambiumSTAConnectedRFFrequency
                    .equals(responseOID)) {
                InstallerLog.d(TAG, "cambiumSTAConnectedRFFrequency: "
                        + response);
                // Relies on the MAC step having created apObject earlier in the same chain.
                apObject.setFrequency(response);
                getSnmpManager().get(
                        EPMPConstants.cambiumSTAConnectedRFBandwidth,
                        epmpListener);
            } else if (!EPMPConstants.connectedAPSSID.equals(responseOID)) {
                if (!EPMPConstants.connectedAPSSID.equals(responseOID)) {
                    if (!EPMPConstants.connectedAPSSID.equals(responseOID)) {
                        // The bandwidth response is the last link; responses with other OIDs, such
                        // as the connected AP SSID, fall through with no action.
                        if (EPMPConstants.cambiumSTAConnectedRFBandwidth
                                .equals(responseOID)) {
                            InstallerLog.d(TAG,
                                    "cambiumSTAConnectedRFBandwidth: "
                                            + response);
                            apObject.setBandwidth(response);
                            boolean isAPToBeRegisteredAsPrefferedAP = getIntent()
                                    .getBooleanExtra(
                                            "set_as_preferred_ap",
                                            false);
                            // The "set_as_preferred_ap" extra decides whether the SM is registered
                            // to this AP first or goes straight to alignment.
                            if (isAPToBeRegisteredAsPrefferedAP) {
                                registerSMtoAP(apObject);
                            } else {
                                // checkAlignment changes views and starts an activity, so it is
                                // posted to the UI thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        checkAlignment();
                                    }
                                });
                            }
                        }
                    }
                }
            }
        }

        // An error on any of the three chained reads stops the chain and marks the last progress
        // row with a labelled message; errors for other OIDs are ignored.
        @Override
        public void onSNMPErrorReceived(Vector<? extends VariableBinding> responseVBs, String response) {

            OID responseOID = responseVBs.get(0).getOid();

            if (EPMPConstants.cambiumConnectedAPMACAddress
                    .equals(responseOID)) {
                stopProgressWithError("AP MAC read error: " + response);
            } else if (EPMPConstants.cambiumSTAConnectedRFFrequency
                    .equals(responseOID)) {
                stopProgressWithError("AP frequency read error: " + response);
            } else if (EPMPConstants.cambiumSTAConnectedRFBandwidth
                    .equals(responseOID)) {
                stopProgressWithError("AP bandwidth read error: " + response);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.auto_install_activity);
        // The antenna chosen earlier may be null; writeSecuritySettings checks it before using its
        // external gain.
        selectedAntenna = getIntent().getParcelableExtra("Antenna");

        llDeferOnboard = findViewById(R.id.llDeferOnboard);

        recyclerView = findViewById(com.dallator.cnMaestro.installer.R.id.recyclerView);
        txtError = findViewById(R.id.txtError);
        recyclerView.setLayoutManager(new LinearLayoutManager(NormalInstallationEPMPConfiguration.this));
        adapter = new ProgressAdapter();
        recyclerView.setAdapter(adapter);

        // With no AP parcel but an "ap_name" extra, a model is built from the name and given the
        // security method from the install summary.
        apObject = getIntent().getParcelableExtra("AP");
        if (apObject == null && getIntent().hasExtra("ap_name")) {
            apObject = new APePMPScanModel(getIntent().getStringExtra("ap_name"));
            apObject.setAuthMethod(installSummary.getSecurity());
        }

        // Without a work order id the security write starts at once; otherwise it waits for
        // onBaseDataLoaded.
        if (workOrderId == 0) {
            writeSecuritySettings();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        InstallerLog.d(TAG, "lifecycle onresume");
        // Replays a step that completed in the background: stopProgress(true) re-checks the
        // current fragment's type and starts the step that follows it.
        if (isTransactionPending) {
            isTransactionPending = false;
            stopProgress(true);
        }
    }

    @Override
    protected void onBaseDataLoaded() {
        // Only non-automated work orders start the security write here, and only on the first
        // call.
        if (workOrder != null && !workOrder.isAutomated(getApplicationContext())) {
            if (!isBaseDataLoadedOnce) {
                InstallerLog.d(TAG, "onBaseDataLoaded");
                isBaseDataLoadedOnce = true;
                writeSecuritySettings();
            }
        }
    }

    @Override
    public void onSMStateChanged(String scannedState, SMType smType) {
        super.onSMStateChanged(scannedState, smType);
        currentSMState = scannedState;
        this.smType = smType;
    }

    @Override
    public void publishWarning(final String msg) {
        runOnUiThread(() -> {
            // Callbacks can arrive before the views are bound; the adapter is created lazily if it
            // is still missing.
            if (recyclerView == null) return;
            if (adapter == null) {
                adapter = new ProgressAdapter();
                recyclerView.setAdapter(adapter);
            }
            adapter.publishWaring(msg);
        });
    }

    /**
     * This will be called from fragments & Add new progress to recycler view
     *
     * @param msg progress msg
     */
    @Override
    public void publishProgress(final String msg) {
        // Fragment messages are replaced by a fixed label per step type; only the IP step and
        // unmatched fragments can show the raw text.
        runOnUiThread(() -> {
            if (recyclerView == null) return;
            if (adapter == null) {
                adapter = new ProgressAdapter();
                recyclerView.setAdapter(adapter);
            }

            if (mFragment instanceof EPMPConfigFragment) {
                adapter.publishProgress("Applying initial configuration.");
            } else if (mFragment instanceof ConfigureRadioScanFragment) {
                adapter.publishProgress("Configuring Scan List.");
            } else if (mFragment instanceof WriteSettingsFragment) {
                adapter.publishProgress("Configuring SM Security.");
            } else if (mFragment instanceof RegisterSMePMPFragment) {
                adapter.publishProgress("Setting Preferred AP");
            } else if (mFragment instanceof IPConfigurationFragmentEPMP) {
                InstallerLog.d(TAG, msg);
                // For example, "Configuring DNS" before any reboot shows as "Configuring IP
                // settings.", but once a message containing "Rebooting SM." arrives the flag
                // latches and this and every later IP message is shown verbatim.
                if (msg.contains("fetching cnMaestro Status") ||
                        msg.contains("Rebooting SM.") || isIpConfigurationCompleted) {
                    isIpConfigurationCompleted = true;
                    adapter.publishProgress(msg);
                } else {
                    adapter.publishProgress("Configuring IP settings.");
                }

            } else if (mFragment instanceof TurnOnWifiWithDHCPFragment) {
                adapter.publishProgress("Connecting to cnMaestro.");
            } else if (mFragment instanceof CloudLoginFragment) {
                adapter.publishProgress("Checking onboarding status.");
            } else if (mFragment instanceof OnBoardFragment) {
                adapter.publishProgress("On-Boarding Device.");
            } else {
                adapter.publishProgress(msg);
            }
            // Posted so the scroll runs after the new row has been laid out, keeping the latest
            // row in view.
            parentScroll.post(() -> parentScroll.fullScroll(View.FOCUS_DOWN));
        });
    }

    /**
     * This will be called from fragments on failure or success and moves on to the next step
     *
     * @param isSuccess whether the current step succeeded
     */
    @Override
    public void stopProgress(final boolean isSuccess) {
        runOnUiThread(() -> {
            if (recyclerView == null) return;
            if (adapter == null) {
                adapter = new ProgressAdapter();
                recyclerView.setAdapter(adapter);
            }
            // Success moves to the next step only when the current fragment reports it is no
            // longer in progress; a failure just marks the last row as an error.
            if (isSuccess) {
                if (mFragment instanceof WriteSettingsFragment &&
                        !mFragment.inProgress()) {
                    InstallerLog.d(TAG, "security config completed");
                    if (isVisible()) {
                        // With a known AP the SM is registered to it first, and registration then
                        // leads to IP configuration; with no AP, IP configuration starts directly.
                        if (apObject == null) {
                            writeIPConfig();
                        } else {
                            registerSMtoAP(apObject);
                        }
                    } else {
                        // The activity is in the background, so the step is deferred until
                        // onResume replays this success.
                        isTransactionPending = true;
                    }
                } else if (mFragment instanceof RegisterSMePMPFragment &&
                        !mFragment.inProgress()) {
                    InstallerLog.d(TAG, "SM Registered to AP");
                    if (isVisible())
                        writeIPConfig();
                    else
                        isTransactionPending = true;
                } else if (mFragment instanceof IPConfigurationFragmentEPMP &&
                        !mFragment.inProgress()) {
                    InstallerLog.d(TAG, "IP Config completed");
                    adapter.publishSuccess();
                    // The MAC is captured before alignment so it can be passed along as the
                    // claimed SM address.
                    smMACAddress = ((IPConfigurationFragmentEPMP) mFragment).getSmMacAddress();
                    if (isVisible()) {
                        // A missing AP or frequency triggers the SNMP table read, which calls
                        // checkAlignment itself once the AP is known.
                        if (apObject == null || apObject.getFrequency() == null) {
                            readConnectedAPTable();
                        } else {
                            checkAlignment();
                        }
                    } else {
                        isTransactionPending = true;
                    }
                } else if (mFragment instanceof OnBoardFragment) {
                    // This branch has no inProgress check and dereferences workOrder, so it
                    // assumes a work order has been loaded.
                    adapter.publishSuccess();
                    installSummary.setInstallerComment(workOrder.getComments());

                    if (TextUtils.isEmpty(workOrder.getFirmware())) {
                        installSummary.setSoftwareUpgrade("Not Configured");
                    } else {
                        installSummary.setSoftwareUpgrade("Applied software version : " +
                                workOrder.getFirmware());
                    }

                    // With a template set, the applied config text comes from the onboarding
                    // fragment; a missing config falls back to "Not Configured".
                    if (TextUtils.isEmpty(workOrder.getTemplate())) {
                        installSummary.setConfigurationUpgrade("Not Configured");
                    } else {
                        Config config = ((OnBoardFragment) mFragment).getConfig();
                        if (config != null && config.getConfig() != null) {
                            installSummary.setConfigurationUpgrade(config.getConfig().toString());
                        } else {
                            installSummary.setConfigurationUpgrade("Not Configured");
                        }
                    }

                    // Ends this activity and opens the installer notes screen with the filled
                    // summary.
                    proceedToInstallerNotesScreen();
                }
            } else {
                adapter.publishError();
            }
            parentScroll.post(() -> parentScroll.fullScroll(View.FOCUS_DOWN));
        });
    }

    @Override
    public void stopProgressWithError(final String errMsg) {
        runOnUiThread(() -> {
            if (recyclerView == null) return;
            if (adapter == null) {
                adapter = new ProgressAdapter();
                recyclerView.setAdapter(adapter);
            }
            // Rewrites the last progress row as an error instead of adding a new row.
            adapter.updateLastItem(ProgressStatus.ERROR, errMsg);

            // For a reboot error during IP configuration, RETRY adds a fresh progress row, which
            // shows "Configuring IP settings." while the IP fragment is current unless the IP
            // label has latched, and resumes the fragment's post-reboot work.
            if (!TextUtils.isEmpty(errMsg) && errMsg.contains("reboot") && mFragment instanceof IPConfigurationFragmentEPMP) {
                showSnackbar(errMsg, "RETRY", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        publishProgress("");
                        ((IPConfigurationFragmentEPMP) mFragment).onPostReboot();
                    }
                });
            } else if (!TextUtils.isEmpty(errMsg) && errMsg.contains("Error in applying config: Bad value")) {
                showSnackbar("Error in applying config. Please verify your security configuration.");
            } else if (!TextUtils.isEmpty(errMsg) && errMsg.contains("Unable to read connected AP data.")) {
                showSnackbar(errMsg, "RETRY", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        readConnectedAPTable();
                    }
                });
            } else if (!TextUtils.isEmpty(errMsg)) {
                showSnackbar(errMsg);

            }
        });
    }

    /**
     * Initialize WriteSettingsFragment for write the security settings of SM
     */
    protected void writeSecuritySettings() {
        InstallerLog.d(TAG, "Writing security settings");
        // Adds the security fragment without removing an earlier one, so this is the first step of
        // the chain.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        final WriteSettingsFragment mWriteSettingsFragment = WriteSettingsFragment.createInstance(installSummary, smType, selectedAntenna);
        ft.add(mWriteSettingsFragment, FRAGMENT_TAG)
                .commit();
        mFragment = mWriteSettingsFragment;
        // Deferred to a later main-thread pass instead of running inline right after commit()
        // queues the add.
        parentScroll.post(() -> {
            // A non-zero external antenna gain is folded into the summary and pushed to the
            // fragment before the settings are written.
            if (selectedAntenna != null && selectedAntenna.getExternalGain() != 0) {
                installSummary.updateInstallSummary(selectedAntenna);
                mWriteSettingsFragment.updateInstallSummary(installSummary);
            }
            mWriteSettingsFragment.writeSettings();
        });
    }

    /**
     * Register SM to AP using the scan data
     *
     * @param apObject selected APObject
     */
    private void registerSMtoAP(APePMPScanModel apObject) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // The previous step fragment is removed in the same transaction that adds the registration
        // fragment.
        ft.remove(mFragment);

        if (workOrderId > 0) {
            mFragment = RegisterSMePMPFragment.newInstance(apObject);
        } else {
            mFragment = RegisterSMePMPFragment.newInstance(apObject);
        }

        ft.add(mFragment, FRAGMENT_TAG)
                .commit();
    }

    /**
     * Check if AP details are found then call alignment activity
     */
    protected void checkAlignment() {
        // With no AP known, the table read runs instead; on success it calls back here with
        // apObject set.
        if (apObject == null) {
            readConnectedAPTable();
        } else {
            // The Next button becomes usable so the alignment screen can be opened again from here
            // later.
            this.btnNext.setEnabled(true);
            this.btnNext.setVisibility(View.VISIBLE);
            getSupportFragmentManager().beginTransaction().remove(mFragment)
                    .commit();

            Intent intent = new Intent(NormalInstallationEPMPConfiguration.this, AlignmentActivity.class);
            intent.putExtra("AP", apObject);
            // The summary takes the AP details before it is attached, so the alignment screen
            // receives them.
            installSummary.updateInstallSummary(apObject);
            intent.putExtra("ClaimedSMMacAddress", smMACAddress);
            intent.putExtra("WorkOrderID", workOrderId);
            intent.putExtra("InstallSummary", installSummary);
            intent.putExtra("SM_TYPE", smType);
            startActivity(intent);
        }
    }

    /**
     * Call IPConfigurationFragmentEPMP to write IP settings to SM
     */
    protected void writeIPConfig() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Replaces the current step with IP configuration, giving it the summary plus the server
        // URL, id and onboarding key from CNMaestroUtils.
        ft.remove(mFragment);
        mFragment = IPConfigurationFragmentEPMP.newInstance(installSummary, CNMaestroUtils.getCnMaestroServerURL(), CNMaestroUtils.getCambiumId(), CNMaestroUtils.getOnBoardingKey());
        ft.add(mFragment, FRAGMENT_TAG)
                .commit();
    }

    /**
     * Proceed to installer notes screen
     */
    private void proceedToInstallerNotesScreen() {
        // This activity finishes before the notes screen starts, so going back does not return to
        // it.
        finish();
        Intent intent = new Intent(NormalInstallationEPMPConfiguration.this, InstallerNotesScreen.class);
        intent.putExtra("WorkOrderID", workOrderId);
        intent.putExtra("InstallSummary", installSummary);
        intent.putExtra("SM_TYPE", smType);
        startActivity(intent);
    }

    @Override
    public void onAPConnected(APePMPScanModel apObject) {
        // Stores the AP reported by the registration fragment so later steps and alignment use it.
        this.apObject = apObject;
    }

    @Override
    protected void onNextButtonInflated(Button btnNext) {
        // Next stays hidden until checkAlignment makes it visible.
        btnNext.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onNextButtonClicked(View view) {
        checkAlignment();
    }

    /**
     * Read the connected AP details from the SM's connected AP table over SNMP
     */
    protected void readConnectedAPTable() {
        // Runs an SNMP4J GETBULK walk of the SM's connected AP table on the shared executor and
        // fills apObject from the result, then continues to alignment on the UI thread.
        InstallerLog.i(TAG, "Reading AP details...");
        publishProgress("Reading AP detail");
        ScheduledExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                Snmp snmp = null;
                try {
                    snmp = new Snmp(new DefaultUdpTransportMapping());
                    snmp.listen();
                    // The order of these five columns fixes the indexes 0 to 4 read from each row
                    // below.
                    OID[] columns = new OID[5];
                    int i = 0;
                    columns[i++] = EPMPConstants.connectedAPFrequency;
                    columns[i++] = EPMPConstants.connectedAPBandwidth;
                    columns[i++] = EPMPConstants.connectedAPBSSID;
                    columns[i++] = EPMPConstants.connectedAPSSID;
                    columns[i++] = EPMPConstants.connectedAPAuthenticationMethod;

                    // GETBULK request
                    TableUtils tableUtils = new TableUtils(snmp,
                            new DefaultPDUFactory(PDU.GETBULK));
                    // Null lower and upper bounds walk the whole table for the given columns
                    // against the community target from SnmpManager.
                    List<TableEvent> events = tableUtils.getTable(
                            SnmpManager.getCommunityTarget(), columns, null, null);

                    // The session is closed before the rows are processed, since no further
                    // requests are made.
                    snmp.close();
                    InstallerLog.i(TAG, "Pref AP Table Events: " + events.size());

                    // One model is reused across rows, so with several rows it holds the values of
                    // the last row.
                    apObject = new APePMPScanModel();
                    if (events.size() > 0) {
                        for (TableEvent event : events) {
                            Log.v(TAG, event.toString());
                            String frequency = event.getColumns()[0].getVariable()
                                    .toString();
                            String bandwidth = event.getColumns()[1].getVariable()
                                    .toString();
                            String BSSID = event.getColumns()[2].getVariable()
                                    .toString();
                            String SSID = event.getColumns()[3].getVariable()
                                    .toString();
                            String authMethod = event.getColumns()[4]
                                    .getVariable().toString();
                            // Bandwidth is converted with EPMPUtils.getBandwidthCodeHT; the other
                            // fields are stored as returned.
                            apObject.setBandwidth(EPMPUtils.getBandwidthCodeHT(bandwidth));
                            apObject.setFrequency(frequency);
                            apObject.setBSSID(BSSID);
                            apObject.setSSID(SSID);
                            apObject.setAuthMethod(authMethod);
                            InstallerLog.i(TAG, "Bandwidth: " + bandwidth);
                            InstallerLog.i(TAG, "Frequency: " + frequency);
                            InstallerLog.i(TAG, "MAC: " + BSSID);
                        }
                        // apObject is now set, so checkAlignment goes straight to the alignment
                        // screen.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                checkAlignment();
                            }
                        });
                    } else {
                        // An empty table gives the error text that stopProgressWithError pairs
                        // with a RETRY action.
                        stopProgressWithError("Unable to read connected AP data.");
                    }

                } catch (Exception e) {
                    // On failure the session is closed if it was created, ignoring errors from the
                    // close itself, and the same retryable error is shown.
                    if (snmp != null) {
                        try {
                            snmp.close();
                        } catch (Exception ignored) {
                        }
                    }
                    stopProgressWithError("Unable to read connected AP data.");
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Records the deferral in the summary, hides the defer panel and goes on to alignment.
     */
    protected void deferOnBoarding() {
        installSummary.setOnBoardingStatus("Deferred OnBoarding");
        installSummary.setOnBoardingDetails("Not onboarded yet!");
        toggleDeferOnBoarding(false, "");
        checkAlignment();
    }

    /**
     * Like deferOnBoarding, but records that onboarding was skipped.
     */
    protected void skipOnBoarding() {
        installSummary.setOnBoardingStatus("Skipped OnBoarding");
        installSummary.setOnBoardingDetails("Installer choose to skip SM OnBoarding!");
        toggleDeferOnBoarding(false, "");
        checkAlignment();
    }

    @Override
    public String getSecurityType() {
        return installSummary.getSecurity();
    }

    @Override
    public String getPSKKValue() {
        PSKTable table = new PSKTable();
        // Looks up the PSK stored for this install summary; an empty key falls back to the default
        // key resource.
        PSKConfig config = table.get("INSTALL_SUMMARY", installSummary.getDbID());
        if (!TextUtils.isEmpty(config.getKey())) {
            return config.getKey();
        }
        return getString(R.string.default_psk_ePMP);
    }

    @Override
    public void toggleDeferOnBoarding(boolean status, String currentState) {
        super.toggleDeferOnBoarding(status, currentState);

        // The panel is shown only while onboarding has not been deferred and the SM is registered;
        // click handlers are wired each time the panel turns visible from hidden.
        runOnUiThread(() -> {
            // Only offer deferred onboarding when it wasn't deferred yet and the SM is registered
            if (!installSummary.hasDeferredOnBoarding() && "REGISTERED".equals(currentSMState)) {
                InstallerLog.d(TAG, "Toggling Defer Onboarding. Status :: " + status);
                if (status) {
                    if (llDeferOnboard.getVisibility() != View.VISIBLE) {
                        setupDeferOnboardingClicks();
                        llDeferOnboard.setVisibility(View.VISIBLE);
                    }
                } else {
                    llDeferOnboard.setVisibility(View.GONE);
                }
            }
            // A false status hides the panel even when the condition above was not met.
            if (!status) {
                llDeferOnboard.setVisibility(View.GONE);
            }
            parentScroll.fullScroll(View.FOCUS_DOWN);
        });
    }

    /**
     * Turns the tail of two help messages into links that defer or skip onboarding.
     */
    private void setupDeferOnboardingClicks() {
        TextView txtMsg4 = findViewById(R.id.txtMsg4);
        TextView txtMsg5 = findViewById(R.id.txtMsg5);
        SpannableString s4 = new SpannableString(getString(R.string.wifi_dhcp_error_solution_4));
        SpannableString s5 = new SpannableString(getString(R.string.wifi_dhcp_error_solution_5));
        ClickableSpan CSDeferOnBoarding = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                deferOnBoarding();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Both links share the base activity's link colours.
                setupLinkTextColors(ds);
            }
        };

        ClickableSpan CSSkipOnBoarding = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                skipOnBoarding();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                setupLinkTextColors(ds);
            }
        };

        // Each span starts at the first "on-board" or "finish" in its string and runs to the end,
        // so only that trailing phrase is clickable.
        s4.setSpan(CSDeferOnBoarding, s4.toString().indexOf("on-board"), s4.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        s5.setSpan(CSSkipOnBoarding, s5.toString().indexOf("finish"), s5.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        txtMsg4.setText(s4);
        txtMsg5.setText(s5);

        // LinkMovementMethod is needed for the clickable spans to receive taps.
        txtMsg4.setMovementMethod(LinkMovementMethod.getInstance());
        txtMsg5.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onDeferOnBoardClick() {
        // Defer and skip from the login fragment take the same path as the inline links.
        deferOnBoarding();
    }

    @Override
    public void onSkipOnBoardClick() {
        skipOnBoarding();
    }
}
