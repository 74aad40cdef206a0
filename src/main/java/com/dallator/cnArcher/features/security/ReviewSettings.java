/*
 * Shows the security settings (none, pre-shared key or AAA) that will be written to a subscriber
 * module, lets the user change them, and then saves them and hands the write to a retained
 * WriteSettingsFragment. The security setup comes from one of three places: a work order in
 * onBaseDataLoaded, shared preferences in onResume, or the edit screen's result in
 * onActivityResult. For PMP devices the preferences are only loaded after an SNMP software-version
 * read. Each of these loaders sets pskConfig or aaaConfig to match security code "1" or "2" and
 * clears the other. validateInstallSummary then builds the description text and decides whether
 * the write button is enabled. After a successful write, startNextActivity goes to AP registration
 * when an AP was passed in, or to an AP scan screen for the SM type otherwise.
 */
package com.dallator.cnArcher.features.security;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallator.cnArcher.R;
import com.dallator.cnArcher.activities.BaseDrawerActivity;
import com.dallator.cnArcher.base.snmp.EPMPConstants;
import com.dallator.cnArcher.base.snmp.SNMPResponseListener;
import com.dallator.cnArcher.base.snmp.SnmpConstants;
import com.dallator.cnArcher.base.ui.ProgressAdapter;
import com.dallator.cnArcher.database.AAATable;
import com.dallator.cnArcher.database.APScanResultModel;
import com.dallator.cnArcher.database.InstallSummaryTable;
import com.dallator.cnArcher.database.PSKTable;
import com.dallator.cnArcher.features.antenna.Antenna;
import com.dallator.cnArcher.features.installsummary.InstallSummary;
import com.dallator.cnArcher.features.registersm.RegisterAPePMP;
import com.dallator.cnArcher.features.registersm.RegisterSMToAP;
import com.dallator.cnArcher.features.scan.ScanAPePMP;
import com.dallator.cnArcher.features.scan.ScanPMPAPScreen;
import com.dallator.cnArcher.features.settings.CnArcherSettings;
import com.dallator.cnArcher.model.AAAConfig;
import com.dallator.cnArcher.model.APePMPScanModel;
import com.dallator.cnArcher.model.PSKConfig;
import com.dallator.cnArcher.model.SMType;
import com.dallator.cnArcher.utils.ComparableVersion;
import com.dallator.cnArcher.utils.Constants;
import com.dallator.cnArcher.utils.EPMPUtils;
import com.dallator.cnArcher.utils.InstallerLog;
import com.dallator.cnArcher.utils.ValidationUtils;

import java.util.Vector;

import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;

/**
 * This activity allows the user to edit important settings on the screen before writing them all
 * to the SM with a single button.
 * User can tap a field to edit it, then the returned value is used to update the text.
 * Once the user is happy with all the values, they can tap the button at the bottom to initiate
 * the write.
 */
public class ReviewSettings extends BaseDrawerActivity {
    /**
     * Request code that lets onActivityResult pick out the result coming back from
     * EditWorkOrderSecurity.
     */
    private static final int REQ_SECURITY = 8;

    private TextView txtSecurity, txtSecurityDesc;
    /**
     * Child 0 is the settings form, child 1 is the progress list used during a write, and child 2
     * is shown while the SM software version is being fetched.
     */
    private ViewFlipper viewFlipper;
    /**
     * Set from the "AP" extra when it holds this PMP type; startNextActivity uses it to register a
     * PMP SM with that AP.
     */
    private APScanResultModel apObject;
    /**
     * Set instead of apObject when the "AP" extra is an ePMP model; drives the ePMP registration
     * route.
     */
    private APePMPScanModel apEPMPModel;
    /**
     * Replaced with a fresh adapter whenever a write starts or fails, so earlier progress messages
     * are cleared.
     */
    private ProgressAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * Found again by its tag after the activity is recreated, so a write that is already running
     * keeps reporting to the new screen.
     */
    private WriteSettingsFragment snmpFragment;
    private static final String TAG = ReviewSettings.class.getSimpleName();
    /**
     * Set just before the edit screen opens, then cleared after the next validation pass, so it
     * suppresses exactly one reload.
     */
    private boolean flagUpdate = false; // Flag to indicate if PSK/AAA info was updated in the security screen, to ensure the updated InstallSummary is not overridden by default values
    private Antenna selectedAntenna;
    private PSKConfig pskConfig;
    private AAAConfig aaaConfig;
    /**
     * Stays true until a PMP version read proves 15.2 or later; while false, 256-bit PSK lines are
     * shown and checked, and the edit screen is passed a "Message" extra.
     */
    private boolean isSMSoftVerBelow15pt2 = true;
    private EditText colorcodeEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_review_settings);
        // May be null when the extra is absent; onNextButtonClicked checks for null before
        // applying antenna gain.
        selectedAntenna = getIntent().getParcelableExtra("Antenna");
        viewFlipper = findViewById(com.dallator.cnMaestro.installer.R.id.flipper);
        txtSecurity = findViewById(R.id.txtSecurity);
        txtSecurityDesc = findViewById(R.id.txtSecurityDesc);
        recyclerView = findViewById(com.dallator.cnMaestro.installer.R.id.recyclerView);
        colorcodeEditText = findViewById(R.id.etColorCode);
        // The color code is only read on the PMP path, where it is handed to ScanPMPAPScreen, so
        // the field is hidden for ePMP.
        if (smType == SMType.ePMP) {
            colorcodeEditText.setVisibility(View.GONE);

        }

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ProgressAdapter();
        recyclerView.setAdapter(adapter);

        findViewById(R.id.llSecurity).setOnClickListener(this);

        // Capture the WriteSettings fragment
        FragmentManager fm = getSupportFragmentManager();
        // Look up an existing fragment first so a configuration change does not add a second write
        // fragment.
        snmpFragment = (WriteSettingsFragment) fm.findFragmentByTag(WriteSettingsFragment.TAG);
        if (snmpFragment == null) {
            snmpFragment = WriteSettingsFragment.createInstance(installSummary, smType, selectedAntenna);
            fm.beginTransaction().add(snmpFragment, WriteSettingsFragment.TAG).commit();
        }

        // Capture the AP object
        if (getIntent().hasExtra("AP")) {
            // getParcelableExtra casts to the field type on assignment; if the extra is the ePMP
            // model that cast throws ClassCastException, and the same extra is read into
            // apEPMPModel instead.
            try {
                apObject = getIntent().getParcelableExtra("AP");
            } catch (ClassCastException exception) {
                apEPMPModel = getIntent().getParcelableExtra("AP");
            }

            // The same AP_AUTH_FAILED extra later makes startNextActivity increase the AP's
            // auth-failure count.
            if (getIntent().hasExtra("AP_AUTH_FAILED")) {
                showSnackbar(getString(R.string.err_ap_auth_failed));
            }
        }
    }

    @Override
    protected void onNextButtonInflated(Button btnNext) {
        btnNext.setText(getString(R.string.write_settings));
    }

    /**
     * User has pressed the next button, likely to write the config. But first, make sure we have
     * up to date PSKConfig and AAAConfig objects based on current InstallSummary.
     *
     * @param view View
     */
    @Override
    protected void onNextButtonClicked(View view) {
        // Disabled to stop a second write; it is enabled again on the early returns below, by
        // stopProgressWithError, or once stopProgress succeeds.
        btnNext.setEnabled(false);
        InstallerLog.d(TAG, "updating Summary for workOrderId:" + workOrderId);
        // The summary is stored first, and its database id is then used as the owner id of the PSK
        // or AAA row saved below.
        new InstallSummaryTable().updateByDbId(installSummary); // Finalize the installSummary in database before going to next screen
        // Code "1" is PSK and "2" is AAA; "0" and any other value save no security row.
        switch (installSummary.getSecurity()) {
            case "1":
                if (pskConfig == null) {
                    InstallerLog.e(TAG, "Setting PSK but PSKConfig is null");
                    showSnackbar("Error: No PSK config data.");
                    btnNext.setEnabled(true);
                    return;
                }
                pskConfig.setForId(installSummary.getDbID());
                // A db id above zero means the row already exists and is updated. Zero means
                // insert; for example, createInstallSummaryFromWorkOrder resets a copied
                // work-order row to 0, so it is inserted as a new row for this summary.
                if (pskConfig.getDbID() > 0) {
                    InstallerLog.d(TAG, "Updating PSKConfig for Summary id: " + installSummary.getDbID());
                    new PSKTable().updateById(pskConfig);
                } else {
                    InstallerLog.d(TAG, "Inserting PSKConfig for Summary id: " + installSummary.getDbID());
                    new PSKTable().insert(pskConfig);
                }

                break;
            case "2":
                if (aaaConfig == null) {
                    InstallerLog.e(TAG, "Setting AAA but AAAConfig is null");
                    showSnackbar("Error: No AAA config data.");
                    btnNext.setEnabled(true);
                    return;
                }
                aaaConfig.setForId(installSummary.getDbID());
                if (aaaConfig.getDbID() > 0) {
                    InstallerLog.d(TAG, "Updating AAAConfig for Summary id: " + installSummary.getDbID());
                    new AAATable().updateById(aaaConfig);
                } else {
                    InstallerLog.d(TAG, "Inserting AAAConfig for Summary id: " + installSummary.getDbID());
                    new AAATable().insert(aaaConfig);
                }
                break;
        }

        // The fragment is given the current summary before the write starts.
        snmpFragment.updateInstallSummary(installSummary);

        // Reset the recycler view for displaying progress messages
        adapter = new ProgressAdapter();
        // Starting with an empty progress list so this attempt's messages are not mixed with a
        // previous failed attempt.
        recyclerView.setAdapter(adapter);

        // Update install summary with user entered antenna details before writing config
        if (selectedAntenna != null && selectedAntenna.getExternalGain() != 0) {
            installSummary.updateInstallSummary(selectedAntenna);
        }

        // Progress and the outcome come back through publishProgress, stopProgress and
        // stopProgressWithError.
        snmpFragment.writeSettings();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // While a write is running, reloading or revalidating here could change the summary under
        // it, so nothing is done.
        if (snmpFragment != null && snmpFragment.isInProgress()) {
            return;
        }

        // PMP validation depends on isSMSoftVerBelow15pt2, so the preference load and validation
        // run in onVersionFetched once the version is known; ePMP runs them right away.
        if (smType == SMType.PMP) {
            getSMSoftwareVersion();
        } else {
            if (workOrderId == 0 && !flagUpdate) {
                // Not running a work order, so update the install summary
                // based on shared preferences.
                updateInstallSummaryFromPrefs_ePMP();
            }

            flagUpdate = false;
            validateInstallSummary();
        }
    }

    @Override
    public void onClick(View view) {
        // With a work order, the security edit screen opens for a result. Without one, the general
        // settings screen opens, and the next onResume reloads the edited preferences.
        if (view.getId() == R.id.llSecurity) {
            if (workOrder != null) {
                Intent intent = new Intent(this, EditWorkOrderSecurity.class);
                intent.putExtra("InstallSummary", installSummary);
                intent.putExtra("SM_TYPE", smType);
                if (!isSMSoftVerBelow15pt2) {
                    intent.putExtra("Message", true);
                }
                // Must be set before launching so the onResume after returning does not overwrite
                // the edited summary with preference values.
                flagUpdate = true;
                startActivityForResult(intent, REQ_SECURITY);
            } else {
                startActivity(new Intent(this, CnArcherSettings.class));
            }
        } else {
            super.onClick(view);
        }
    }

    /**
     * Error styling: the text is shown in red. setNormalText below uses gray for normal text.
     */
    private void setErrorText(TextView textView, String text) {
        textView.setText(text);
        textView.setTextColor(Color.RED);
    }

    private void setErrorText(TextView textView, int resId) {
        setErrorText(textView, getString(resId));
    }

    private void setNormalText(TextView textView) {
        // With no explicit text, the plain "tap to change" hint is shown.
        setNormalText(textView, R.string.tap_to_change);
    }

    private void setNormalText(TextView textView, int resId) {
        textView.setText(resId);
        textView.setTextColor(Color.GRAY);
    }

    private void setNormalText(TextView textView, String text) {
        textView.setText(text);
        textView.setTextColor(Color.GRAY);
    }

    @Override
    protected boolean handleBackPress() {
        // Marks the result as cancelled so the starting activity can tell no write finished when
        // the user backs out.
        setResult(RESULT_CANCELED);
        return super.handleBackPress();
    }

    @Override
    public void publishProgress(String message) {
        // Progress may be reported from a worker thread, so view changes are posted to the UI
        // thread. The flipper switches to the progress list before the message is added.
        runOnUiThread(() -> {
            if (viewFlipper != null) {
                viewFlipper.setDisplayedChild(1);
                adapter.publishProgress(message);
                // Posted so the scroll runs after the new row is laid out, keeping the newest
                // message in view.
                parentScroll.post(() -> parentScroll.fullScroll(ScrollView.FOCUS_DOWN));
            }
        });
    }

    @Override
    public void stopProgress(boolean success) {
        runOnUiThread(() -> {
            // Without an inflated next button there is nothing to update.
            if (btnNext == null) {
                return;
            }

            // A false result changes nothing here.
            if (success) {
                // Wait two seconds so the user can read
                btnNext.postDelayed(() -> {
                    adapter.publishSuccess();

                    btnNext.setText(R.string.btn_done);
                    btnNext.setEnabled(true);
                    // Replaces the write handler, so tapping again moves on instead of writing a
                    // second time.
                    btnNext.setOnClickListener(view -> startNextActivity());

                    if (ReviewSettings.this.isVisible()) {
                        startNextActivity();
                    }
                }, 2000L);
            }
        });
    }

    private void startNextActivity() {
        // There are four routes. ePMP with an AP goes to RegisterAPePMP and ePMP without one goes
        // to ScanAPePMP. PMP with an AP goes to RegisterSMToAP and PMP without one goes to
        // ScanPMPAPScreen with the color code. Only the register routes finish this activity.
        if (smType == SMType.ePMP) {
            if (apEPMPModel != null) {
                Intent registerIntent = new Intent(ReviewSettings.this, RegisterAPePMP.class);
                registerIntent.putExtra("AP", apEPMPModel);
                registerIntent.putExtra("WorkOrderID", workOrderId);
                registerIntent.putExtra("InstallSummary", installSummary);
                registerIntent.putExtra("SM_TYPE", smType);

                // For an automated work order, the register intent is returned as this activity's
                // result instead of being started; finish() follows in both cases.
                if (workOrder != null && workOrder.isAutomated(getBaseContext())) {
                    InstallerLog.d(TAG, "Settings changed, returning result");
                    setResult(RESULT_OK, registerIntent);
                } else {
                    startActivity(registerIntent);
                }
                finish();
            } else {
                Intent scanIntent = new Intent(ReviewSettings.this, ScanAPePMP.class);
                scanIntent.putExtra("WorkOrderID", workOrderId);
                scanIntent.putExtra("InstallSummary", installSummary);
                scanIntent.putExtra("SM_TYPE", smType);
                startActivity(scanIntent);
            }

        } else {
            if (apObject != null) {
                Intent registerIntent = new Intent(ReviewSettings.this, RegisterSMToAP.class);
                // This screen was reached after an AP auth failure, so the count passed on to
                // registration is one higher.
                if (getIntent().hasExtra("AP_AUTH_FAILED")) {
                    apObject.setApAuthFailCount(apObject.getApAuthFailCount() + 1);
                }
                registerIntent.putExtra("AP", apObject);
                registerIntent.putExtra("WorkOrderID", workOrderId);
                registerIntent.putExtra("InstallSummary", installSummary);
                registerIntent.putExtra("SM_TYPE", smType);

                if (workOrder != null && workOrder.isAutomated(getBaseContext())) {
                    InstallerLog.d(TAG, "Settings changed, returning result");
                    setResult(RESULT_OK, registerIntent);
                } else {
                    startActivity(registerIntent);
                }
                finish();
            } else {
                Intent scanIntent = new Intent(ReviewSettings.this, ScanPMPAPScreen.class);
                scanIntent.putExtra("WorkOrderID", workOrderId);
                scanIntent.putExtra("InstallSummary", installSummary);
                scanIntent.putExtra("SM_TYPE", smType);
                scanIntent.putExtra("color_code", getColorCode());
                startActivity(scanIntent);
            }
        }
    }

    @Override
    public void stopProgressWithError(String errorText) {
        runOnUiThread(() -> {
            // Shows the error, returns to the form, allows a retry and clears the progress list
            // for the next attempt.
            if (viewFlipper != null) {
                showDialog(errorText);
                viewFlipper.setDisplayedChild(0);
                btnNext.setEnabled(true);
                adapter = new ProgressAdapter();
                recyclerView.setAdapter(adapter);
            }
        });
    }

    @Override
    protected void onBaseDataLoaded() {
        super.onBaseDataLoaded();

        // The work order's security replaces the summary's, unless the user has just edited it on
        // the security screen.
        if (workOrder != null && !flagUpdate) {
            // Running a work order, so create an install from it.
            createInstallSummaryFromWorkOrder();

            // PMP validation is left to the version read that onResume starts.
            if (smType == SMType.ePMP) {
                validateInstallSummary();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        InstallerLog.i(TAG, "onActivityResult");

        // The edited summary replaces the current one, and its PSK or AAA config is reloaded from
        // the rows linked to its db id.
        if (requestCode == REQ_SECURITY && resultCode == RESULT_OK) {
            installSummary = data.getParcelableExtra("InstallSummary");
            updateSecurityChangesFromInstallSummary(installSummary);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void updateSecurityChangesFromInstallSummary(InstallSummary installSummary) {
        // A security code other than "0", "1" or "2" leaves both config fields unchanged.
        switch (installSummary.getSecurity()) {
            case "1":
                pskConfig = new PSKTable().get("INSTALL_SUMMARY", installSummary.getDbID());
                aaaConfig = null;
                break;
            case "2":
                pskConfig = null;
                aaaConfig = new AAATable().get("INSTALL_SUMMARY", installSummary.getDbID());
                break;
            case "0":
                pskConfig = null;
                aaaConfig = null;
                break;
        }
    }

    /**
     * Create an Install Summary from the WorkOrder.
     */
    private void createInstallSummaryFromWorkOrder() {
        InstallerLog.d(TAG, "creating InstallSummary from WorkOrder...");

        // Use work order to populate security in install summary.
        InstallSummary summary = installSummary;
        // summary is the same object as installSummary, so its security code is changed in place.
        summary.setSecurity(workOrder.getSecurity());
        switch (workOrder.getSecurity()) {
            case "1":
                aaaConfig = null;

                // Set PSK Config
                pskConfig = new PSKTable().get("WORK_ORDER", workOrderId);
                // A missing work-order config shows an error dialog and returns to the form; the
                // security code is still set to "1".
                if (pskConfig == null) {
                    stopProgressWithError("No PSK Config found for work order.");
                } else {
                    // The db id is reset to 0 and the row is re-pointed at the install summary, so
                    // onNextButtonClicked inserts a new row instead of changing the work order's
                    // row.
                    pskConfig.setDbID(0);
                    pskConfig.setForType("INSTALL_SUMMARY");
                    pskConfig.setForId(installSummary.getDbID());
                }

                break;
            case "2":
                pskConfig = null;

                aaaConfig = new AAATable().get("WORK_ORDER", workOrderId);
                if (aaaConfig == null) {
                    stopProgressWithError("No AAA Config found for work order.");
                } else {
                    aaaConfig.setDbID(0);
                    aaaConfig.setForType("INSTALL_SUMMARY");
                    aaaConfig.setForId(installSummary.getDbID());
                }

                break;
            case "0":
                aaaConfig = null;
                pskConfig = null;
                break;
        }
    }

    /**
     * Run this method when not running a workOrder, but related settings need to be read from the
     * shared preferences into the install summary.
     */
    private void updateInstallSummaryFromPrefs() {
        InstallerLog.d(TAG, "updating InstallSummary from Prefs...");
        // Use the user selected prefs.
        InstallSummary summary = installSummary;
        // These are PMP preference keys; a missing value gives "0", which means no security.
        summary.setSecurity(getPrefManager().getString("keySecurityType", "0"));
        switch (installSummary.getSecurity()) {
            case "1":
                aaaConfig = null;
                pskConfig = new PSKConfig();
                pskConfig.setForType("INSTALL_SUMMARY");
                pskConfig.setForId(summary.getDbID());

                // Both the 128-bit and 256-bit settings are read; the 256-bit values are only
                // shown and checked when the SM runs 15.2 or later. Stored keys default to null.
                int pskType_128 = getPrefManager().getInt("PSK_KEY_TYPE", 0);
                int pskType_256 = getPrefManager().getInt("PSK_KEY_TYPE_256", 0);
                pskConfig.setPskType(pskType_128);
                pskConfig.setPskType256(pskType_256);
                pskConfig.setKey(getPrefManager().getString("PSK_KEY_VALUE", null));
                pskConfig.setKey256(getPrefManager().getString("PSK_KEY_VALUE_256", null));
                break;
            case "2":
                pskConfig = null;

                aaaConfig = new AAAConfig();
                aaaConfig.setForType("INSTALL_SUMMARY");
                aaaConfig.setForId(summary.getDbID());
                // PHASE2 defaults to 2 and realm is enabled by default for PMP. The ePMP loader
                // below fixes these values instead.
                aaaConfig.setAaaSecurityType(getPrefManager().getInt("AAASecurityType"));
                aaaConfig.setUsername(getPrefManager().getString("AAA_USERNAME"));
                aaaConfig.setPassword(getPrefManager().getString("AAA_PASSWORD", "password"));
                aaaConfig.setPhase1(getPrefManager().getInt("PHASE1", 0));
                aaaConfig.setPhase2(getPrefManager().getInt("PHASE2", 2));
                aaaConfig.setIdentity(getPrefManager().getString("IDENTITY", getString(R.string.identity_default_value)));
                aaaConfig.setRealmEnabled(getPrefManager().getBoolean("REALM_ENABLED", true));
                aaaConfig.setRealm(getPrefManager().getString("REALM", getString(R.string.realm_default_value)));
                break;
            default:
                aaaConfig = null;
                pskConfig = null;
                break;
        }
    }

    /**
     * Run this method when not running a workOrder, but related settings need to be read from the
     * shared preferences into the install summary.
     */
    private void updateInstallSummaryFromPrefs_ePMP() {
        InstallerLog.d(TAG, "updating InstallSummary from Prefs ...");
        // Use the user selected prefs.
        InstallSummary summary = installSummary;
        // ePMP uses its own preference keys, separate from the PMP ones.
        summary.setSecurity(getPrefManager().getString("keySecurityTypeEPMP", "0"));
        switch (installSummary.getSecurity()) {
            case "1":
                aaaConfig = null;
                pskConfig = new PSKConfig();
                pskConfig.setForType("INSTALL_SUMMARY");
                pskConfig.setForId(summary.getDbID());

                int pskType = getPrefManager().getInt("PSK_KEY_TYPE_ePMP", 0);
                pskConfig.setPskType(pskType);
                // Key type 0 always uses the default key resource and ignores any stored key. Any
                // other type reads the stored key, falling back to the same default.
                if (pskType == 0) {
                    pskConfig.setKey(getString(R.string.default_psk_ePMP));
                } else {
                    pskConfig.setKey(getPrefManager().getString("PSK_KEY_VALUE_ePMP", getString(R.string.default_psk_ePMP)));
                }

                break;
            case "2":
                pskConfig = null;
                aaaConfig = new AAAConfig();
                aaaConfig.setForType("INSTALL_SUMMARY");
                aaaConfig.setForId(summary.getDbID());
                aaaConfig.setAaaSecurityType(getPrefManager().getInt("AAASecurityTypeEPMP"));
                aaaConfig.setUsername(getPrefManager().getString("AAA_USERNAME_ePMP"));
                aaaConfig.setPassword(getPrefManager().getString("AAA_PASSWORD_ePMP", "cambium"));
                aaaConfig.setIdentity(getPrefManager().getString("IDENTITY_ePMP", getString(R.string.identity_default_value)));
                aaaConfig.setRealm(getPrefManager().getString("REALM_ePMP", getString(R.string.realm_default_value_ePMP)));
                // On ePMP both phases are fixed at 0 and realm is always enabled, whatever the
                // preferences hold.
                aaaConfig.setPhase1(0);
                aaaConfig.setPhase2(0);
                aaaConfig.setRealmEnabled(true);
                break;
            default:
                pskConfig = null;
                aaaConfig = null;
                break;
        }
    }

    /**
     * Builds the security description and returns whether the setup can be written, setting the
     * next button to match on the normal path. The early returns for a null AAA config or an AP
     * auth mismatch show an error and leave the button as it was. For AAA with an ESN-based
     * username, the text is finished later by onEsnFetched.
     */
    private boolean validateInstallSummary() {
        String securityName = getString(R.string.none);
        boolean flag = true;

        // Make decisions based on security setting
        StringBuilder builder = new StringBuilder();
        switch (installSummary.getSecurity()) {
            case "0":
                setNormalText(txtSecurityDesc);
                break;
            case "1":
                securityName = getString(R.string.pre_shared_key);

                // With no PSK config, the description shows defaults and the check still passes.
                if (pskConfig == null) {
                    InstallerLog.e(TAG, "PSK settings found but PSKConfig null");
                    builder.append(getString(R.string.lb_128_bit_key)).append(" Default\n");
                    if (!isSMSoftVerBelow15pt2) {
                        builder.append(getString(R.string.lb_256_bit_key)).append(" Default\n");
                    }
                } else if (smType == SMType.ePMP) {
                    // On ePMP, type 1 means a custom key that must pass isValidWP2Key; any other
                    // type shows "Default".
                    if (pskConfig.getPskType() != 1) {
                        builder.append(getString(R.string.wpa2_psk)).append(" Default\n");
                    } else {
                        String psk_value = pskConfig.getKey();
                        if (ValidationUtils.isValidWP2Key(psk_value)) {
                            builder.append(getString(R.string.wpa2_psk)).append(" ").append(psk_value).append("\n");
                        } else {
                            builder.append(getString(R.string.invalid_key)).append("\n");
                            flag = false;
                        }
                    }
                } else {
                    // On PMP, type 1 needs the 128-bit key to be a hex string; the 256-bit key is
                    // checked the same way only on 15.2 or later.
                    if (pskConfig.getPskType() == 1) {
                        if (!ValidationUtils.isHexString(pskConfig.getKey())) {
                            builder.append(getString(R.string.invalid_key_128)).append("\n");
                            flag = false;
                        } else {
                            builder.append(getString(R.string.lb_128_bit_key)).append(" ").append(pskConfig.getKey()).append("\n");
                        }
                    } else {
                        builder.append(getString(R.string.lb_128_bit_key)).append(" Default\n");
                    }

                    if (!isSMSoftVerBelow15pt2) {
                        if (pskConfig.getPskType256() == 1) {
                            if (!ValidationUtils.isHexString(pskConfig.getKey256())) {
                                builder.append((getString(R.string.invalid_key_256))).append("\n");
                                flag = false;
                            } else {
                                builder.append(getString(R.string.lb_256_bit_key)).append(" ").append(pskConfig.getKey256()).append("\n");
                            }
                        } else {
                            builder.append(getString(R.string.lb_256_bit_key)).append(" Default\n");
                        }
                    }
                }

                // Example: PMP on 15.2+, with 128-bit type 1 and a valid hex key, and 256-bit type
                // 0. This gives two lines, the 128-bit key value and "256-bit Default", followed
                // by the gray "tap to change" hint, and flag stays true.
                if (flag) {
                    setNormalText(txtSecurityDesc, builder.append(getString(R.string.tap_to_change)).toString());
                } else {
                    setErrorText(txtSecurityDesc, builder.append("Tap to fix.").toString());
                }
                break;
            case "2":
                securityName = getString(R.string.aaa);

                // Returning here skips updating the security label and the button.
                if (aaaConfig == null) {
                    setErrorText(txtSecurityDesc, R.string.err_aaa);
                    return false;
                } else {
                    // Based on AAA security type, display username and check for null or empty
                    int aaaType = aaaConfig.getAaaSecurityType();
                    // Type 3 means a user-entered username, which must not be empty; other types
                    // take the username from the device ESN.
                    if (3 == aaaType) {
                        // user entered
                        if (TextUtils.isEmpty(aaaConfig.getUsername())) {
                            flag = false;
                            setErrorText(txtSecurityDesc, R.string.err_aaa);
                        } else {
                            setNormalText(txtSecurityDesc);
                        }
                    } else {
                        setNormalText(txtSecurityDesc);
                    }

                    // Check for password
                    if (TextUtils.isEmpty(aaaConfig.getPassword())) {
                        flag = false;
                        setErrorText(txtSecurityDesc, R.string.err_aaa);
                    } else if (flag) {
                        setNormalText(txtSecurityDesc);
                        if (aaaType == 3) {
                            // display username too
                            displayAAAConfig(aaaConfig.getUsername());
                        } else if (smType == SMType.ePMP) {
                            // Device dependent, get the ESN from SNMP
                            getSnmpManager().get(EPMPConstants.cambiumESN, snmpListener);
                        } else {
                            // Device dependent, get the ESN from SNMP
                            getSnmpManager().get(SnmpConstants.whispBoxEsn, snmpListener);
                        }
                    }
                }
                break;
            default:
                securityName = "";
                break;
        }

        // Finally display the current security type
        txtSecurity.setText(getString(R.string.security, securityName));
        // Makes the security row visible; the code shown never hides it.
        findViewById(R.id.llSecurity).setVisibility(View.VISIBLE);

        // Lastly, check the connected AP before allowing user to next
        if (smType != SMType.ePMP && apObject != null) {
            InstallerLog.d(TAG, "Found AP Object");
            if (apObject.isApAuthEnabled() && installSummary.getSecurity().equals("0")) {
                setErrorText(txtSecurityDesc, R.string.err_ap_auth_enabled);
                return false;
            } else if (!apObject.isApAuthEnabled() && !installSummary.getSecurity().equals("0")) {
                setErrorText(txtSecurityDesc, R.string.err_ap_auth_disabled);
                return false;
            }
        }

        // The normal path ends by enabling the button only when every check above passed.
        btnNext.setEnabled(flag);

        return flag;
    }

    /**
     * SNMPResponseListener object to be registered with SNMPManager for SNMPGet response callbacks.
     */
    private SNMPResponseListener snmpListener = new SNMPResponseListener() {

        @Override
        public void onSNMPResponseReceived(Vector<? extends VariableBinding> vbs) {
            // Only the first binding is read; its OID decides whether the value is an ESN, from
            // either SM type, or the software version.
            VariableBinding vb = vbs.get(0);
            OID oid = vb.getOid();
            String result = vb.getVariable().toString();

            if (SnmpConstants.whispBoxEsn.equals(oid) || EPMPConstants.cambiumESN.equals(oid)) {
                InstallerLog.i(TAG, "ESN: " + result);
                onEsnFetched(result);
            } else if (SnmpConstants.whispBoxSoftwareVer.equals(oid)) {
                onVersionFetched(result);
            }
        }

        @Override
        public void onSNMPErrorReceived(Vector<? extends VariableBinding> bindings, String error) {
            OID oid = bindings.get(0).getOid();

            // Timeouts are logged, then handled like any other failure below.
            if (error.contains("Agent Timeout")) {
                logAgentTimeout(oid);
            }

            if (SnmpConstants.whispBoxEsn.equals(oid) || EPMPConstants.cambiumESN.equals(oid)) {
                InstallerLog.e(TAG, "ESN fetch failed");
                // A null ESN makes handleESNResponse fall back to the type's default user name.
                onEsnFetched(null);
            } else if (SnmpConstants.whispBoxSoftwareVer.equals(oid)) {
                InstallerLog.e(TAG, "Version fetch failed");
                // A null version makes onVersionFetched offer a retry.
                onVersionFetched(null);
            }
        }
    };

    /**
     * SNMP callbacks can arrive off the UI thread, so the text is built on it. The ESN-derived
     * username becomes the first argument of the AAA description.
     */
    private void onEsnFetched(String esn) {
        runOnUiThread(() -> {
            // Figure out what to display
            String securityName = handleESNResponse(esn);

            // Add user credentials
            displayAAAConfig(securityName);
        });
    }

    /**
     * The version-loading view is shown and writing is blocked until onVersionFetched runs.
     */
    private void getSMSoftwareVersion() {
        viewFlipper.setDisplayedChild(2);
        btnNext.setEnabled(false);
        getSnmpManager().get(SnmpConstants.whispBoxSoftwareVer, snmpListener);
    }

    private void onVersionFetched(final String result) {
        runOnUiThread(() -> {
            viewFlipper.setDisplayedChild(0);
            // The value must contain a space, and its second token is compared. For example, "ABC
            // 15.2.1" gives "15.2.1", which is not below "15.2", so isSMSoftVerBelow15pt2 becomes
            // false. An empty value or one without a space keeps writing disabled and offers a
            // retry.
            if (!TextUtils.isEmpty(result) && result.contains(" ")) {
                String[] parsedVer = result.split(" ");
                String currentVersion = parsedVer[1];
                InstallerLog.i(TAG, "Current version: " + currentVersion);

                // Compare current version
                ComparableVersion swVersion = new ComparableVersion(currentVersion);
                ComparableVersion comparableVersion = new ComparableVersion("15.2");
                isSMSoftVerBelow15pt2 = !(swVersion.compareTo(comparableVersion) >= 0);
                if (isSMSoftVerBelow15pt2) {
                    InstallerLog.i(TAG, "Current version is below 15.2");
                } else {
                    InstallerLog.i(TAG, "Current version is 15.2+");
                }
                // This matches the ePMP path in onResume: preferences are reloaded only without a
                // work order and when no edit has just returned.
                if (workOrderId == 0 && !flagUpdate) {
                    // Not running a work order, so update the install summary
                    // based on shared preferences.
                    updateInstallSummaryFromPrefs();
                }
                flagUpdate = false;
                validateInstallSummary();
            } else {
                btnNext.setEnabled(false);
                showSnackbar(R.string.err_sw_version, R.string.retry, view -> getSMSoftwareVersion());
            }
        });
    }

    /**
     * Starts with the password, then adds identity and realm lines only when they differ from
     * their defaults. ePMP always checks both, comparing realm against the ePMP default resource;
     * PMP only checks them when realm is enabled. The result fills the aaa_tap_to_change format
     * together with the given username.
     */
    private void displayAAAConfig(String security) {
        StringBuilder builder = new StringBuilder(aaaConfig.getPassword());

        if (smType == SMType.ePMP) {
            if (!Constants.DefaultAAAValues.DEFAULT_IDENTITY.equals(aaaConfig.getIdentity())) {
                builder.append("\n").append(getString(R.string.identity)).append(": ").append(aaaConfig.getIdentity());
            }

            if (!getString(R.string.realm_default_value_ePMP).equals(aaaConfig.getRealm())) {
                builder.append("\n").append(getString(R.string.realm)).append(": ").append(aaaConfig.getRealm());
            }
        } else if (aaaConfig.isRealmEnabled()) {
            if (!Constants.DefaultAAAValues.DEFAULT_IDENTITY.equals(aaaConfig.getIdentity())) {
                builder.append("\n").append(getString(R.string.identity)).append(": ").append(aaaConfig.getIdentity());
            }

            if (!Constants.DefaultAAAValues.DEFAULT_REALM.equals(aaaConfig.getRealm())) {
                builder.append("\n").append(getString(R.string.realm)).append(": ").append(aaaConfig.getRealm());
            }
        }

        txtSecurityDesc.setText(getString(R.string.aaa_tap_to_change, security, builder.toString()));
    }

    /**
     * Returns the username to show for AAA, or null without an AAA config. An empty ESN falls back
     * to the type's entry in array_aaa_user_names and is not stored. A real ESN is formatted for
     * the type and saved as the username.
     */
    private String handleESNResponse(String esn) {
        if (aaaConfig == null) {
            return null;
        }

        int aaaType = aaaConfig.getAaaSecurityType();
        if (TextUtils.isEmpty(esn)) {
            String[] users = getResources().getStringArray(R.array.array_aaa_user_names);
            esn = users[aaaType];
        } else {
            if (smType == SMType.ePMP) {
                // ePMP: type 0 formats the ESN with "-" and type 1 with ":" using formatESN; other
                // types keep it unchanged.
                switch (aaaType) {
                    case 0:
                        esn = EPMPUtils.formatESN(esn, "-");
                        break;
                    case 1:
                        esn = EPMPUtils.formatESN(esn, ":");
                        break;
                    default:
                        break;
                }
            } else {
                // PMP: for "0a-00-3e", type 1 gives "0a:00:3e" and type 2 gives "0a003e"; other
                // types keep the value unchanged.
                switch (aaaType) {
                    // Make sure correct formatting is used for ESN
                    case 1:
                        esn = esn.replaceAll("-", ":");
                        break;
                    case 2:
                        esn = esn.replaceAll("-", "");
                        break;
                    default:
                        break; // do nothing
                }
            }

            // Set updated esn to be stored
            aaaConfig.setUsername(esn);
        }
        return esn;
    }


    @Override
    public int getColorCode() {
        // An empty field gives color code 0; this value goes to ScanPMPAPScreen on the PMP scan
        // route.
        String colorCode = colorcodeEditText.getText().toString();
        return colorCode.isEmpty() ? 0 : Integer.parseInt(colorCode);
    }

}
