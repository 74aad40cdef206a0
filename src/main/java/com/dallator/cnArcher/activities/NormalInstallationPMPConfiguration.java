/*
 * Runs an SM setup wizard by hosting one headless step fragment at a time under a shared tag and
 * moving to the next step when that fragment calls stopProgress(true). mFragment holds the current
 * step, and its runtime type decides both the progress label shown and the step that follows. The
 * main path runs security settings, then IP configuration, then an SNMP read of the scanned-AP
 * table if no AP was passed in, and then AlignmentActivity. The onboarding branch fills in the
 * install summary and opens the notes screen. Steps that finish while the activity is hidden are
 * held until onResume.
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
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallator.cnArcher.R;
import com.dallator.cnArcher.base.concurrent.ScheduledExecutor;
import com.dallator.cnArcher.base.pref.PrefManager;
import com.dallator.cnArcher.base.snmp.SNMPTableResponseListener;
import com.dallator.cnArcher.base.snmp.SnmpConstants;
import com.dallator.cnArcher.base.ui.CambiumBaseFragment;
import com.dallator.cnArcher.base.ui.ProgressAdapter;
import com.dallator.cnArcher.database.APScanResultModel;
import com.dallator.cnArcher.features.alignment.AlignmentActivity;
import com.dallator.cnArcher.features.antenna.Antenna;
import com.dallator.cnArcher.features.home.PMPConfigFragment;
import com.dallator.cnArcher.features.ipconfig.IPConfigurationFragment;
import com.dallator.cnArcher.features.ipconfig.TurnOnWifiWithDHCPFragment;
import com.dallator.cnArcher.features.login.CloudLoginFragment;
import com.dallator.cnArcher.features.notes.InstallerNotesScreen;
import com.dallator.cnArcher.features.onboard.OnBoardFragment;
import com.dallator.cnArcher.features.registersm.RegisterSMFragment;
import com.dallator.cnArcher.features.security.WriteSettingsFragment;
import com.dallator.cnArcher.model.Config;
import com.dallator.cnArcher.model.ProgressStatus;
import com.dallator.cnArcher.model.SMType;
import com.dallator.cnArcher.utils.CNMaestroUtils;
import com.dallator.cnArcher.utils.DialogUtil;
import com.dallator.cnArcher.utils.InstallerLog;
import com.dallator.cnArcher.utils.NetworkBinding;
import com.dallator.cnArcher.utils.NetworkUtil;
import com.dallator.cnArcher.utils.Utility;
import com.google.android.material.snackbar.Snackbar;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.snmp4j.smi.OID;

public class NormalInstallationPMPConfiguration extends BaseDrawerActivity implements SNMPTableResponseListener, CloudLoginFragment.DeferOnBoardListener {

    /**
     * Tag given to every step fragment; each step is added without a container view, so the tag is
     * the only handle on it.
     */
    private static final String FRAGMENT_TAG = "CurrentRetainedFragment";
    protected RecyclerView recyclerView;
    protected ProgressAdapter adapter;
    /**
     * Current step fragment; publishProgress and stopProgress branch on its type, so it must be
     * assigned before that step starts reporting progress.
     */
    protected CambiumBaseFragment mFragment;
    /**
     * Set when a step succeeds while the activity is not visible; onResume clears it and replays
     * stopProgress(true) so the wizard advances then.
     */
    protected boolean isTransactionPending = false;
    /**
     * AP to align against, taken from the "AP" intent extra or built by onRowReceived; while it is
     * null, checkAlignment reads the SNMP scan table instead of launching alignment.
     */
    protected APScanResultModel apObject;
    protected String smMACAddress;
    /**
     * Compared with "REGISTERED" in toggleDeferOnBoarding through equals, so onSMStateChanged must
     * have run before that callback arrives.
     */
    protected String currentSMState;
    /**
     * Start of the current checkInternet polling window, used for its two-minute limit.
     */
    private long startTimeInMillis;
    /**
     * Handle for the repeating internet check, kept so the task can cancel itself.
     */
    private Future<?> future;
    private String screenTag;
    /**
     * Read from the "color_code" extra, defaulting to 0 when the extra is absent.
     */
    private int colorCode;
    /**
     * Stops writeSecuritySettings from running a second time if base data is loaded more than
     * once.
     */
    private boolean isBaseDataLoadedOnce;
    /**
     * Latches once IP configuration reaches its final phase, so every later IP message is shown
     * word for word instead of the generic label.
     */
    private boolean isIpConfigurationCompleted;
    /**
     * When set with a nonzero external gain, its values are merged into the install summary before
     * security settings are written.
     */
    protected Antenna selectedAntenna;

    private LinearLayout llDeferOnboard;
    private TextView txtError;

    /**
     * The security step starts at once only when workOrderId is 0; otherwise onBaseDataLoaded
     * starts it after the work order is known.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.auto_install_activity, true);
        initViews();
        colorCode = getIntent().getIntExtra("color_code", 0);
        if (getIntent().hasExtra("AP")) {
            this.apObject = getIntent().getParcelableExtra("AP");
        }
        if (workOrderId == 0) {
            writeSecuritySettings();
        }
    }

    @Override
    protected void onBaseDataLoaded() {
        super.onBaseDataLoaded();
        if (workOrder != null && !workOrder.isAutomated(getApplicationContext()) && !isBaseDataLoadedOnce) {
            isBaseDataLoadedOnce = true;
            writeSecuritySettings();
        }
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public int getColorCode() {
        return this.colorCode;
    }

    public void setColorCode(int colorCode) {
        this.colorCode = colorCode;
    }

    @Override
    public void onBackPressed() {
        DialogUtil.alert(this, R.string.alert, R.string.warning_exit_wo, R.string.discard, android.R.string.cancel,
                (dialog, which) -> finish());
    }

    /**
     * Binds the progress list to a vertical LinearLayoutManager and a fresh ProgressAdapter, which
     * holds one row per published step.
     */
    private void initViews() {
        llDeferOnboard = findViewById(R.id.llDeferOnboard);
        recyclerView = findViewById(com.dallator.cnMaestro.installer.R.id.recyclerView);
        txtError = findViewById(R.id.txtError);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ProgressAdapter();
        recyclerView.setAdapter(adapter);


    }

    @Override
    protected void onNextButtonInflated(Button btnNext) {
        btnNext.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onNextButtonClicked(View view) {
        checkAlignment();
    }

    @Override
    protected void onResume() {
        super.onResume();
        InstallerLog.d(TAG, "lifecycle onresume");
        if (isTransactionPending) {
            isTransactionPending = false;
            stopProgress(true);
        }
    }

    @Override
    public void publishWarning(String message) {
        runOnUiThread(() -> {
            if (recyclerView == null) return;
            if (adapter == null) {
                adapter = new ProgressAdapter();
                recyclerView.setAdapter(adapter);
            }
            if (adapter != null) {
                adapter.publishWaring(message);
            }

        });
    }

    @Override
    public void publishProgress(String message) {
        runOnUiThread(() -> {
            if (recyclerView == null) return;
            if (adapter == null) {
                adapter = new ProgressAdapter();
                recyclerView.setAdapter(adapter);
            }
            if (mFragment instanceof PMPConfigFragment) {
                adapter.publishProgress("Applying initial configuration.");
            } else if (mFragment instanceof ConfigureRadioScanFragment) {
                adapter.publishProgress("Configuring Scan List.");
            } else if (mFragment instanceof WriteSettingsFragment) {
                adapter.publishProgress("Configuring SM Security.");
            } else if (mFragment instanceof RegisterSMFragment) {
                adapter.publishProgress("Connecting to AP.");
            } else if (mFragment instanceof IPConfigurationFragment) {
                InstallerLog.d(TAG, message);
                if (message.contains("fetching cnMaestro Status") || message.contains("Rebooting SM.") || isIpConfigurationCompleted) {
                    isIpConfigurationCompleted = true;
                    adapter.publishProgress(message);
                } else if (message.contains("Reading AP details")) {
                    adapter.publishProgress(message);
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
                adapter.publishProgress(message);
            }
            // Posted so that the scroll runs after the new row has been laid out and the list ends
            // at the newest step.
            parentScroll.post(() -> parentScroll.fullScroll(View.FOCUS_DOWN));
        });
    }

    @Override
    public void onSMStateChanged(String currentSMState, SMType smType) {
        super.onSMStateChanged(currentSMState, smType);
        this.currentSMState = currentSMState;
        this.smType = smType;
    }

    @Override
    public void stopProgressWithError(String errorMessage) {
        runOnUiThread(() -> {
            if (recyclerView == null) return;
            if (adapter == null) {
                adapter = new ProgressAdapter();
                recyclerView.setAdapter(adapter);
            }
            if (adapter != null) {
                adapter.publishError();
                // The reboot branch also needs mFragment to be an IPConfigurationFragment, because
                // its click handler casts mFragment to that type.
                if (!TextUtils.isEmpty(errorMessage) &&
                        errorMessage.contains("reboot") &&
                        mFragment instanceof IPConfigurationFragment) {

                    showSnackbar(errorMessage, "RETRY", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((IPConfigurationFragment) mFragment).onPostReboot();
                        }
                    });
                } else if (!TextUtils.isEmpty(errorMessage) && errorMessage.contains("Unable to read AP details")) {
                    showSnackbar(errorMessage, "RETRY", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            readScanAPResultFromSM();
                        }
                    });
                } else if (!TextUtils.isEmpty(errorMessage))
                    showSnackbar(errorMessage);
            }
        });

    }


    /**
     * First wizard step. The fragment is set as mFragment before writeSettings runs, so its
     * progress is labelled "Configuring SM Security." and its completion leads to writeIPConfig.
     */
    protected void writeSecuritySettings() {
        InstallerLog.d(TAG, "Writing security settings");
        WriteSettingsFragment fragment;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        fragment = WriteSettingsFragment.createInstance(installSummary, smType,selectedAntenna);
        transaction.add(fragment, FRAGMENT_TAG).commit();
        mFragment = fragment;

        // The summary is refreshed after the fragment was created with it, so the updated summary
        // is passed to the fragment explicitly.
        if (selectedAntenna != null && selectedAntenna.getExternalGain() != 0) {
            installSummary.updateInstallSummary(selectedAntenna);
            fragment.updateInstallSummary(installSummary);
        }

        fragment.writeSettings();
    }

    @Override
    public void stopProgress(boolean result) {
        runOnUiThread(() -> {
            if (recyclerView == null) return;
            if (adapter == null) {
                adapter = new ProgressAdapter();
                recyclerView.setAdapter(adapter);
            }
            if (adapter != null) {
                if (result) {

                    if (mFragment instanceof WriteSettingsFragment) {
                        InstallerLog.d(TAG, "security config completed");
                        // isVisible decides whether to advance now or to defer until onResume
                        // through isTransactionPending.
                        if (isVisible()) writeIPConfig();
                        else isTransactionPending = true;
                    } else if (mFragment instanceof RegisterSMFragment) {
                        InstallerLog.d(TAG, "SM Registered to AP");
                        if (isVisible()) writeIPConfig();
                        else isTransactionPending = true;
                    } else if (mFragment instanceof IPConfigurationFragment) {
                        InstallerLog.d(TAG, "IP Config completed");
                        adapter.publishSuccess();
                        InstallerLog.d(TAG, "SM Registered to AP");
                        if (isVisible()) {
                            // The SM MAC is taken from the IP step only for PMP; for other types
                            // smMACAddress keeps its earlier value.
                            if (smType == SMType.PMP) {
                                smMACAddress = ((IPConfigurationFragment) mFragment).getSmMacAddress();
                            }
                            if (apObject == null) {
                                readScanAPResultFromSM();
                            } else {
                                checkAlignment();
                            }

                        } else isTransactionPending = true;
                    } else if (mFragment instanceof OnBoardFragment) {
                        adapter.publishSuccess();
                        // Relies on workOrder being loaded by the time onboarding completes.
                        installSummary.setInstallerComment(workOrder.getComments());
                        if (TextUtils.isEmpty(workOrder.getFirmware())) {
                            installSummary.setSoftwareUpgrade("Not Configured");
                        } else {
                            installSummary.setSoftwareUpgrade("Applied software version : " + workOrder.getFirmware());
                        }
                        if (TextUtils.isEmpty(workOrder.getTemplate())) {
                            installSummary.setConfigurationUpgrade("Not Configured");
                        } else {
                            // The configuration summary uses the fragment's Config only when a
                            // template was set and the fetched config is present; otherwise it
                            // records "Not Configured".
                            Config config = ((OnBoardFragment) mFragment).getConfig();
                            if (config != null && config.getConfig() != null) {
                                installSummary.setConfigurationUpgrade(config.getConfig().toString());
                            } else {
                                installSummary.setConfigurationUpgrade("Not Configured");
                            }

                        }
                        showNotesScreen();
                    }

                } else {
                    adapter.publishError();
                }
                parentScroll.post(() -> parentScroll.fullScroll(View.FOCUS_DOWN));
            }
        });
    }


    /**
     * With no AP known, this reads the scan table; that read ends in stopProgress(true), which
     * calls this method again. With an AP known, it removes the current step fragment and reveals
     * Next. It then launches AlignmentActivity with the AP, the claimed SM MAC, the summary, the
     * work-order id and the SM type. This activity stays open, so returning from alignment lands
     * back here.
     */
    protected void checkAlignment() {
        if (this.apObject == null) {
            readScanAPResultFromSM();
        } else {
            btnNext.setEnabled(true);
            btnNext.setVisibility(View.VISIBLE);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.remove(mFragment).commit();
            Intent intent = new Intent(NormalInstallationPMPConfiguration.this, AlignmentActivity.class);

            intent.putExtra("AP", apObject);
            // The AP details are merged into the summary before it is put into the intent, so
            // alignment receives them.
            installSummary.updateInstallSummary(apObject);
            intent.putExtra("ClaimedSMMacAddress", smMACAddress);
            intent.putExtra("InstallSummary", installSummary);
            intent.putExtra("WorkOrderID", workOrderId);
            intent.putExtra("SM_TYPE", smType);
            startActivity(intent);
        }


    }


    protected void writeIPConfig() {
        // mFragment is replaced before the commit, so progress from the IP step gets the
        // IP-specific labels. The onboarding key comes from CNMaestroUtils.
        mFragment = IPConfigurationFragment.newInstance(installSummary, CNMaestroUtils.getOnBoardingKey());
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(mFragment, FRAGMENT_TAG).commit();
    }


    /**
     * Removes the current step and adds the Wi-Fi DHCP fragment in one transaction, with its row
     * labelled "Connecting to cnMaestro.".
     */
    private void enableWifiDHCP() {
        adapter.publishProgress("Connecting to cnMaestro.");
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.remove(mFragment);
        mFragment = new TurnOnWifiWithDHCPFragment();
        transaction.add(mFragment, FRAGMENT_TAG);
        transaction.commit();
    }


    /**
     * Turns off Wi-Fi network binding using the auto-binding-off preference value, then starts
     * CloudLoginFragment with the SM MAC. That fragment reports back through the
     * DeferOnBoardListener callbacks. checkInternet runs this on the UI thread once connectivity
     * is detected.
     */
    private void cloudLogin() {
        NetworkBinding.disableWifiBinding(PrefManager.VALUE_AUTO_BINDING_WIFI_OFF);
        adapter.publishProgress("Checking onboarding status.");
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        mFragment = CloudLoginFragment.newInstance(smMACAddress, installSummary);
        transaction.add(mFragment, FRAGMENT_TAG).commit();
    }


    @Override
    public void toggleDeferOnBoarding(boolean isDeferOnBoardingAllowed, String errorMessage) {
        runOnUiThread(() -> {
            if (!installSummary.hasDeferredOnBoarding() && currentSMState.equals("REGISTERED")) {
                InstallerLog.d(TAG, "Toggling Defer Onboarding. Status :: " + isDeferOnBoardingAllowed);
                if (isDeferOnBoardingAllowed) {
                    if (llDeferOnboard.getVisibility() != View.VISIBLE) {
                        setupDeferOnboardingClicks();
                        llDeferOnboard.setVisibility(View.VISIBLE);
                    }
                } else {
                    llDeferOnboard.setVisibility(View.GONE);
                }
            }
            if (!isDeferOnBoardingAllowed) {
                llDeferOnboard.setVisibility(View.GONE);
            }
            parentScroll.fullScroll(View.FOCUS_DOWN);
        });
    }

    private void setupDeferOnboardingClicks() {
        // Makes the tail of two help messages clickable, from "on-board" to the end for defer and
        // from "finish" to the end for skip. Both string resources must contain those words,
        // because indexOf would return -1 and setSpan rejects a negative start.
        TextView txtMsg4 = findViewById(R.id.txtMsg4);
        TextView txtMsg5 = findViewById(R.id.txtMsg5);
        SpannableString ssMessage4 = new SpannableString(getString(R.string.wifi_dhcp_error_solution_4));
        SpannableString ssMessage5 = new SpannableString(getString(R.string.wifi_dhcp_error_solution_5));
        ClickableSpan clickableSpanDeferOnBoard = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                deferOnBoarding();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                setupLinkTextColors(ds);
            }
        };
        ClickableSpan clickableSpanSkipOnBoard = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                skipOnBoarding();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                setupLinkTextColors(ds);
            }
        };

        ssMessage4.setSpan(clickableSpanDeferOnBoard, ssMessage4.toString().indexOf("on-board"), ssMessage4.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssMessage5.setSpan(clickableSpanSkipOnBoard, ssMessage5.toString().indexOf("finish"), ssMessage5.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        txtMsg4.setText(ssMessage4);
        txtMsg5.setText(ssMessage5);
        // LinkMovementMethod is what delivers taps to the ClickableSpans; without it the links
        // would not react.
        txtMsg4.setMovementMethod(LinkMovementMethod.getInstance());
        txtMsg5.setMovementMethod(LinkMovementMethod.getInstance());
    }


    /**
     * Defer and skip both hide the panel and move on to alignment; they differ only in the status
     * text recorded in the install summary.
     */
    protected void deferOnBoarding() {
        installSummary.setOnBoardingStatus("Deferred OnBoarding");
        installSummary.setOnBoardingDetails("Not onboarded yet!");
        toggleDeferOnBoarding(false, "");
        checkAlignment();
    }

    protected void skipOnBoarding() {
        installSummary.setOnBoardingStatus("Skipped OnBoarding");
        installSummary.setOnBoardingDetails("Installer choose to skip SM OnBoarding!");
        toggleDeferOnBoarding(false, "");
        checkAlignment();
    }

    /**
     * Final screen of the onboarding path; it receives the summary completed in stopProgress.
     */
    private void showNotesScreen() {
        final Intent intent = new Intent(this, InstallerNotesScreen.class);
        intent.putExtra("WorkOrderID", workOrderId);
        intent.putExtra("InstallSummary", installSummary);
        intent.putExtra("SM_TYPE", smType);
        startActivity(intent);
    }


    private void checkInternet() {
        // Polls connectivity every 30 seconds, starting after 2 seconds. On success it cancels
        // itself and hops to the UI thread for cloudLogin. The checks run at about 2, 32, 62, 92
        // and 122 seconds, and the one at 122 seconds is the first past the 120000 ms limit. At
        // that point polling stops and a snackbar offers Retry, which sets the last row back to in
        // progress and restarts with a fresh start time.
        startTimeInMillis = System.currentTimeMillis();
        adapter.publishProgress("Trying to connect to cnMaestro");
        future = ScheduledExecutor.getInstance().scheduleAtFixedRate(() -> {
            boolean isInternetAvailable = NetworkUtil.isInternetAvailable();

            InstallerLog.d(TAG, "isInternetAvailable : " + isInternetAvailable);
            if (isInternetAvailable) {
                if (future != null && !future.isCancelled()) {
                    future.cancel(true);
                }
                runOnUiThread(NormalInstallationPMPConfiguration.this::cloudLogin);
            } else {
                if (System.currentTimeMillis() - startTimeInMillis > 2 * 60 * 1000) {
                    if (future != null && !future.isCancelled()) {
                        future.cancel(true);
                    }
                    Snackbar snackbar = createSnackbar("Not able to connect to cnMaestro.Check you network and retry.");
                    snackbar.setAction("Retry", view1 -> {
                        adapter.updateLastItem(ProgressStatus.IN_PROGRESS);
                        checkInternet();
                        snackbar.dismiss();
                    }).show();
                }
            }
        }, 2, 30, TimeUnit.SECONDS);
    }


    @Override
    public void onDeferOnBoardClick() {
        deferOnBoarding();
    }

    @Override
    public void onSkipOnBoardClick() {
        skipOnBoarding();
    }

    /**
     * Counts AP-table read attempts over the activity's whole life. The first call makes it 1, and
     * errors retry at 1 and 2, so the third failure is the first one reported to the user.
     */
    int readApDetailsCount = 0;

    /**
     * The order of the column OIDs matters, because onRowReceived reads the values back by index.
     */
    protected void readScanAPResultFromSM() {
        this.readApDetailsCount++;
        InstallerLog.e(TAG, "Reading for AP details " + readApDetailsCount);
        publishProgress("Reading AP details");

        OID[] columns = new OID[]{SnmpConstants.evalFrequency, SnmpConstants.evalESN, SnmpConstants.evalBeaconReceivePowerCombined,
                SnmpConstants.evalColorCode, SnmpConstants.evalSectorUserCount, SnmpConstants.evalAuthentication,
                SnmpConstants.evalAuthFail, SnmpConstants.evalChannelBandwidth};
        getSnmpManager().getTable(SnmpConstants.SCAN_AP_RESULT_TABLE_ID, columns, this);
    }

    @Override
    public void onRowReceived(int row, Object[] columns) {

        InstallerLog.d(TAG, "onRowReceived with columns count " + columns.length);
        // Refer column array to identify the columns received.
        if (columns.length > 0) {
            APScanResultModel apScanResultModel = new APScanResultModel();
            apScanResultModel.setApFrequencyInFloat(columns[0] + "");
            apScanResultModel.setApMacAddress(columns[1] + "");
            apScanResultModel.setDlRSSI(Utility.parseStringToFloat(columns[2] + ""));
            apScanResultModel.setColorCode(Utility.parseStringToInt(columns[3] + ""));
            apScanResultModel.setRegisteredSMCount(Utility.parseStringToInt(columns[4] + ""));
            apScanResultModel.setApAuthEnabled(Utility.parseStringToInt(columns[5] + "") == 1);
            apScanResultModel.setApAuthFailCount(Utility.parseStringToInt(columns[6] + ""));
            apScanResultModel.setApBandwidthByBand(Utility.parseStringToInt(columns[7] + ""));
            // The tower name is fixed to "eval1", since the scan table supplies none.
            apScanResultModel.setTowerName("eval1");
            InstallerLog.d(TAG, "AP Objects details --- " + apScanResultModel.toString());
            this.apObject = apScanResultModel;
        }

    }

    @Override
    public void onTableRetrieveError(int errorCode, String message) {

        InstallerLog.e(TAG, "onTableRetrieveError :: Scan AP Result." + message);
        if (readApDetailsCount < 3) {
            readScanAPResultFromSM();
        } else {
            stopProgressWithError("Unable to read AP details " + message);
        }
    }

    @Override
    public void onTableFinished(int requestType) {
        if (apObject == null) {
            if (readApDetailsCount < 3) {
                readScanAPResultFromSM();
            } else {
                stopProgressWithError("Unable to read AP details");
            }
            return;
        }
        stopProgress(true);
        InstallerLog.d(TAG, "onTableFinished :: Scan AP Result.");
    }


    protected int nearByApAuthType = -1;
}
