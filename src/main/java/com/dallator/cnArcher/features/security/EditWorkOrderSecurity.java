/*
 * Lets an installer edit the security mode of one install summary: none, pre-shared key (PSK) or
 * AAA. onCreate reads the summary, device type and a software flag from the intent. fillData then
 * loads the summary's stored PSK or AAA record, falling back to a copy of the work order's record.
 * onItemChosen shows and enables the matching panels as spinners change. On save,
 * validateSecurityData writes the form into installSummary and the pskConfig or aaaConfig field,
 * and only if it passes does onSaveClicked insert, update or delete table rows and return the
 * summary with RESULT_OK.
 */
package com.dallator.cnArcher.features.security;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.appcompat.widget.SwitchCompat;

import com.dallator.cnArcher.R;
import com.dallator.cnArcher.base.ui.CambiumBaseActivity;
import com.dallator.cnArcher.database.AAATable;
import com.dallator.cnArcher.database.PSKTable;
import com.dallator.cnArcher.features.installsummary.InstallSummary;
import com.dallator.cnArcher.model.AAAConfig;
import com.dallator.cnArcher.model.PSKConfig;
import com.dallator.cnArcher.model.SMType;
import com.dallator.cnArcher.utils.InstallerLog;
import com.dallator.cnArcher.utils.PasswordUtil;
import com.dallator.cnArcher.utils.ValidationUtils;
import com.google.android.material.textfield.TextInputLayout;
import com.satsuware.usefulviews.LabelledSpinner;

/**
 * Besides spinner choices through onItemChosen, it receives the save button's click through
 * onClick.
 */
public class EditWorkOrderSecurity extends CambiumBaseActivity implements LabelledSpinner.OnItemChosenListener {

    public static final String TAG = EditWorkOrderSecurity.class.getSimpleName();

    private LabelledSpinner spinSecurity;

    private View llPSK;

    private LabelledSpinner spinnerType;
    private LabelledSpinner spinnerType256;
    private EditText etCustomKey;
    private EditText etCustomKey256;

    private LabelledSpinner spinnerAAAType;
    private View llAAA;

    private TextInputLayout tilAAAUsername;
    private EditText etAAAUsername;
    private TextInputLayout tilAAAPassword;
    private EditText etAAAPassword;

    private TextInputLayout tilIdentity;
    private EditText etIdentity;
    private EditText etRealm;
    private LabelledSpinner spinPhase1;
    private LabelledSpinner spinPhase2;
    private SwitchCompat switchRealm;

    /**
     * Summary parcelled in by the caller; validateSecurityData rewrites its security code ("0",
     * "1" or "2"), and the same object is handed back on save.
     */
    private InstallSummary installSummary;
    /**
     * Record being edited for PSK; null when no row was found, or after the form chose no
     * security.
     */
    private PSKConfig pskConfig;
    /**
     * Record being edited for AAA; null when no row was found, or after the form chose no
     * security.
     */
    private AAAConfig aaaConfig;
    private SMType smType;
    /**
     * True whenever the launching intent carries a "Message" extra, whatever its value; it gates
     * the 256-bit PSK controls.
     */
    private boolean isSMSoftVer15pt2 = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_work_order_security);

        setupToolbar();

        initViews();

        // These extras must be read before fillData, which dereferences installSummary and
        // compares smType.
        installSummary = getIntent().getParcelableExtra("InstallSummary");
        smType = (SMType) getIntent().getSerializableExtra("SM_TYPE");
        isSMSoftVer15pt2 = getIntent().hasExtra("Message");

        fillData();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initViews() {
        spinSecurity = (LabelledSpinner) findViewById(R.id.spinSecurity);

        llPSK = findViewById(R.id.llPSK);

        spinnerType = (LabelledSpinner) findViewById(R.id.spinnerType);
        spinnerType256 = (LabelledSpinner) findViewById(R.id.spinnerType256);
        etCustomKey = (EditText) findViewById(R.id.etCustomKey);
        etCustomKey256 = (EditText) findViewById(R.id.etCustomKey256);

        spinnerAAAType = (LabelledSpinner) findViewById(R.id.spinnerAAAType);
        llAAA = findViewById(R.id.llAAA);
        tilAAAUsername = (TextInputLayout) findViewById(R.id.tilAAAUsername);
        etAAAUsername = (EditText) findViewById(R.id.etAAAUsername);
        tilAAAPassword = (TextInputLayout) findViewById(R.id.tilAAAPassword);
        etAAAPassword = (EditText) findViewById(R.id.etAAAPassword);
        tilIdentity = (TextInputLayout) findViewById(R.id.tilIdentity);
        etIdentity = (EditText) findViewById(R.id.etIdentity);
        etRealm = (EditText) findViewById(R.id.etRealm);
        spinPhase1 = (LabelledSpinner) findViewById(R.id.spinPhase1);
        spinPhase2 = (LabelledSpinner) findViewById(R.id.spinPhase2);
        switchRealm = (SwitchCompat) findViewById(R.id.switchRealm);

        // In this class only the save button is wired to onClick, so a click arriving there is
        // treated as save.
        findViewById(com.dallator.cnMaestro.installer.R.id.btnSave).setOnClickListener(this);

        spinSecurity.setOnItemChosenListener(this);

        spinnerType.setOnItemChosenListener(this);
        spinnerType256.setOnItemChosenListener(this);
        spinnerAAAType.setOnItemChosenListener(this);

        PasswordUtil.setUp(etCustomKey);
        PasswordUtil.setUp(etCustomKey256);
        PasswordUtil.setUp(etAAAPassword);

        spinPhase1.setOnItemChosenListener(this);
        spinPhase2.setOnItemChosenListener(this);
        // Turning the realm switch off disables the realm field and clears any error left on it,
        // since validation only ever sets that error.
        switchRealm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (!isChecked) {
                    etRealm.setError(null);
                }
                etRealm.setEnabled(isChecked);

            }
        });
    }

    private void fillData() {
        // stored security: "0" = none, "1" = PSK, "2" = AAA
        switch (installSummary.getSecurity()) {
            case "1":
                spinSecurity.setSelection(1);

                fillPSKData();
                break;

            case "2":
                spinSecurity.setSelection(2);

                fillAAAData();
                break;

            default:
                spinSecurity.setSelection(0);
                break;
        }
    }

    private void fillPSKData() {
        // Prefer the summary's own PSK row; if it has none, copy the work order's row.
        pskConfig = new PSKTable().get("INSTALL_SUMMARY", installSummary.getDbID());
        if (pskConfig == null) {
            InstallerLog.i(TAG, "PSK Config for summary does not exist. reading data for work order");
            pskConfig = new PSKTable().get("WORK_ORDER", installSummary.getWorkOrderID());

            if (pskConfig == null) {
                InstallerLog.e(TAG, "ERROR: WorkOrder's PSKConfig is null");
            } else {
                // Resetting the id to 0 marks the copy as new, so onSaveClicked inserts a row for
                // the summary instead of updating the work order's row, since it updates only when
                // getDbID() > 0.
                pskConfig.setDbID(0);
                pskConfig.setForType("INSTALL_SUMMARY");
                pskConfig.setForId(installSummary.getDbID());
            }
        }

        // With neither row present the form keeps its defaults; validateSecurityData builds a
        // fresh PSKConfig if PSK is then saved.
        if (pskConfig == null) {
            return;
        }

        // The PSK type is stored as a spinner position; 1 means a custom key, the only case that
        // shows the key field.
        spinnerType.setSelection(pskConfig.getPskType());
        if (pskConfig.getPskType() == 1) {
            etCustomKey.setVisibility(View.VISIBLE);
            etCustomKey.setText(pskConfig.getKey());
        } else {
            etCustomKey.setVisibility(View.GONE);
        }

        // The 256-bit controls are filled only for a PMP device with isSMSoftVer15pt2 set;
        // otherwise they and their hint label are hidden.
        if (smType == SMType.PMP && isSMSoftVer15pt2) {
            spinnerType256.setSelection(pskConfig.getPskType256());
            if (pskConfig.getPskType256() == 1) {
                etCustomKey256.setVisibility(View.VISIBLE);
                etCustomKey256.setText(pskConfig.getKey256());
            } else {
                etCustomKey256.setVisibility(View.GONE);
            }
        } else {
            spinnerType256.setVisibility(View.GONE);
            etCustomKey256.setVisibility(View.GONE);
            findViewById(R.id.lbHint256).setVisibility(View.GONE);
        }
    }

    /**
     * Same lookup and work-order fallback as fillPSKData, for the AAA row.
     */
    private void fillAAAData() {
        aaaConfig = new AAATable().get("INSTALL_SUMMARY", installSummary.getDbID());
        if (aaaConfig == null) {
            InstallerLog.i(TAG, "AAA Config for summary does not exist. reading data for work order");
            aaaConfig = new AAATable().get("WORK_ORDER", installSummary.getWorkOrderID());

            if (aaaConfig == null) {
                InstallerLog.e(TAG, "ERROR: WorkOrder's AAAConfig is null");
            } else {
                aaaConfig.setDbID(0);
                aaaConfig.setForType("INSTALL_SUMMARY");
                aaaConfig.setForId(installSummary.getDbID());
            }
        }
        if (aaaConfig == null) {
            return;
        }

        spinnerAAAType.setSelection(aaaConfig.getAaaSecurityType());
        etAAAUsername.setText(aaaConfig.getUsername());
        etAAAPassword.setText(aaaConfig.getPassword());

        // When the phase 1 callback runs for position 2 it forces phase 2 to position 2,
        // overriding the stored value set here.
        spinPhase2.setSelection(aaaConfig.getPhase2());
        spinPhase1.setSelection(aaaConfig.getPhase1());

        etIdentity.setText(aaaConfig.getIdentity());
        // If this changes the switch state, its listener enables or disables the realm field to
        // match.
        switchRealm.setChecked(aaaConfig.isRealmEnabled());
        etRealm.setText(aaaConfig.getRealm());
    }

    @Override
    public void onItemChosen(View labelledSpinner, AdapterView<?> adapterView, View itemView, int position, long id) {
        // Positions are compared as raw indices, the same numbers fillData restores and
        // validateSecurityData stores.
        switch (labelledSpinner.getId()) {
            case R.id.spinSecurity:

                // Security position 1 shows the PSK panel, 2 shows the AAA panel, and any other
                // position hides both.
                switch (position) {
                    case 1:

                        llPSK.setVisibility(View.VISIBLE);
                        llAAA.setVisibility(View.GONE);

                        // for now show only 128
                        if(!isSMSoftVer15pt2) {
                            spinnerType256.setVisibility(View.GONE);
                            etCustomKey256.setVisibility(View.GONE);
                            findViewById(R.id.lbHint256).setVisibility(View.GONE);
                        }

                        // ePMP gets a WPA2 label and plain-text key input, matching the WPA2 key
                        // rule in validateSecurityData.
                        if (smType == SMType.ePMP) {
                            spinnerType.setLabelText(R.string.wpa2_psk);
                            etCustomKey.setInputType(InputType.TYPE_CLASS_TEXT);
                        }
                        break;

                    case 2:

                        llPSK.setVisibility(View.GONE);
                        llAAA.setVisibility(View.VISIBLE);
                        break;

                    default:

                        llPSK.setVisibility(View.GONE);
                        llAAA.setVisibility(View.GONE);
                        break;
                }
                break;
                /*
                 * PSK
                 */
            case R.id.spinnerType:
                // Position 1 is the custom-key choice and is the only one that shows the key
                // field.
                if (position == 1) {
                    etCustomKey.setVisibility(View.VISIBLE);
                } else {
                    etCustomKey.setVisibility(View.GONE);
                }
                break;

            case R.id.spinnerType256:
                if (position == 1) {
                    etCustomKey256.setVisibility(View.VISIBLE);
                } else {
                    etCustomKey256.setVisibility(View.GONE);
                }
                break;
            /*
             * AAA
             */
            case R.id.spinnerAAAType:
                // only the fourth AAA type needs a user name
                if (3 == position) {
                    tilAAAUsername.setVisibility(View.VISIBLE);
                } else {
                    tilAAAUsername.setVisibility(View.GONE);
                    // For the other AAA types an empty password field is filled with a fixed text,
                    // which lets the non-empty password check in validateSecurityData pass.
                    if (TextUtils.isEmpty(etAAAPassword.getText().toString())) {
                        etAAAPassword.setText("password");
                    }
                }
                break;

            case R.id.spinPhase1:
                // Position 0 leaves phase 2, identity and realm editable. Position 1 locks all
                // three, matching validation, which skips identity and realm in that case.
                // Position 2 pins phase 2 to position 2 and locks it, keeping identity and realm
                // editable. Whenever realm is editable it follows the switch.
                switch (position) {
                    case 0:
                        spinPhase2.getSpinner().setEnabled(true);
                        tilIdentity.setEnabled(true);

                        switchRealm.setEnabled(true);
                        etRealm.setEnabled(switchRealm.isChecked());
                        break;

                    case 1:
                        spinPhase2.getSpinner().setEnabled(false);
                        tilIdentity.setEnabled(false);

                        switchRealm.setEnabled(false);
                        etRealm.setEnabled(false);
                        break;

                    case 2:
                        spinPhase2.setSelection(2);
                        spinPhase2.getSpinner().setEnabled(false);

                        tilIdentity.setEnabled(true);

                        switchRealm.setEnabled(true);
                        etRealm.setEnabled(switchRealm.isChecked());
                        break;
                }
                break;
        }
    }

    @Override
    public void onNothingChosen(View labelledSpinner, AdapterView<?> adapterView) {

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        hideKeyboard();

        onSaveClicked();
    }

    private void onSaveClicked() {
        // validateSecurityData must run first: it sets installSummary's security code and fills
        // pskConfig or aaaConfig, which the switch below reads. On failure nothing is written and
        // the activity stays open, though the summary object has already been changed.
        if (validateSecurityData()) {
            startProgress("Saving...");

            PSKTable pskTable = new PSKTable();
            AAATable aaaTable = new AAATable();

            // Each branch leaves at most one security row for the summary: the chosen kind is
            // inserted or updated and the other kind is deleted. Example: moving from AAA to PSK
            // inserts the PSK row (id 0, copied from the work order or newly built) and deletes
            // the summary's AAA row.
            switch (installSummary.getSecurity()) {
                case "0":

                    pskTable.delete("INSTALL_SUMMARY", installSummary.getDbID());
                    aaaTable.delete("INSTALL_SUMMARY", installSummary.getDbID());
                    break;

                case "1":

                    // Non-null here because validation creates a config in the "1" case when none
                    // exists.
                    if (pskConfig.getDbID() > 0) {
                        pskTable.updateById(pskConfig);
                    } else {
                        pskTable.insert(pskConfig);
                    }

                    aaaTable.delete("INSTALL_SUMMARY", installSummary.getDbID());
                    break;

                case "2":

                    if (aaaConfig.getDbID() > 0) {
                        aaaTable.updateById(aaaConfig);
                    } else {
                        aaaTable.insert(aaaConfig);
                    }

                    pskTable.delete("INSTALL_SUMMARY", installSummary.getDbID());
                    break;
            }

            // The caller gets the edited summary back under the same "InstallSummary" key it
            // passed in.
            Intent data = new Intent();
            data.putExtra("InstallSummary", installSummary);
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving without saving reports RESULT_CANCELED and touches no table rows.
        setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
    }

    /**
     * Copies the form into installSummary and the config fields while checking it, and returns
     * false if any field failed. Every failing field gets its error in one pass instead of
     * stopping at the first. State is changed even when it returns false.
     */
    protected boolean validateSecurityData() {
        boolean isSecurityDataValid = true;

        // The spinner, not the stored summary, decides the security code that is saved.
        int selectedA = spinSecurity.getSpinner().getSelectedItemPosition();

        switch (selectedA) {
            // Position 0 and any unlisted position save as no security and drop both configs, so
            // onSaveClicked takes the "0" branch.
            default:
                installSummary.setSecurity("0");
                pskConfig = null;
                aaaConfig = null;
                break;

            case 1:
                installSummary.setSecurity("1");
                // Outside ePMP, each key whose type is 1 must be a hex string, for both the
                // 128-bit and 256-bit fields; ePMP checks only the first field, with the WPA2 key
                // rule.
                if(smType != SMType.ePMP) {
                    int type = spinnerType.getSpinner().getSelectedItemPosition();
                    if (type == 1) {
                        if (!ValidationUtils.isHexString(etCustomKey.getText().toString())) {
                            etCustomKey.setError(getString(R.string.invalid_key_128));
                            isSecurityDataValid = false;
                        } else {
                            etCustomKey.setError(null);
                        }
                    }

                    type = spinnerType256.getSpinner().getSelectedItemPosition();
                    if (type == 1) {
                        if (!ValidationUtils.isHexString(etCustomKey256.getText().toString())) {
                            etCustomKey256.setError(getString(R.string.invalid_key_256));
                            isSecurityDataValid = false;
                        } else {
                            etCustomKey256.setError(null);
                        }
                    }
                } else {
                    int type = spinnerType.getSpinner().getSelectedItemPosition();
                    if(type == 1) {
                        if(!ValidationUtils.isValidWP2Key(etCustomKey.getText().toString())) {
                            etCustomKey.setError(getString(R.string.invalid_key));
                            isSecurityDataValid = false;
                        } else {
                            etCustomKey.setError(null);
                        }
                    }
                }

                // Null when fillPSKData found no row or the page opened in another mode; the new
                // config has id 0, so it is inserted on save.
                if(pskConfig == null) {
                    pskConfig = new PSKConfig();
                    pskConfig.setForId(installSummary.getDbID());
                    pskConfig.setForType("INSTALL_SUMMARY");
                }

                // Both key texts are stored whatever types are selected, so text in a hidden field
                // is kept too.
                pskConfig.setPskType(spinnerType.getSpinner().getSelectedItemPosition());
                pskConfig.setKey(etCustomKey.getText().toString());
                pskConfig.setPskType256(spinnerType256.getSpinner().getSelectedItemPosition());
                pskConfig.setKey256(etCustomKey256.getText().toString());

                break;

            case 2:
                installSummary.setSecurity("2");

                // aaa type
                int aaaType = spinnerAAAType.getSpinner().getSelectedItemPosition();
                // check user id
                if(aaaType == 3) {
                    if (TextUtils.isEmpty(etAAAUsername.getText().toString().trim())) {
                        tilAAAUsername.setError(getString(R.string.invalid_radius_server_user_id));
                        isSecurityDataValid = false;
                    } else {
                        tilAAAUsername.setErrorEnabled(false);
                    }
                } else {
                    tilAAAUsername.setErrorEnabled(false);
                }

                // check AAA server password
                if (TextUtils.isEmpty(etAAAPassword.getText())) {
                    tilAAAPassword.setError(getString(R.string.invalid_radius_server_password));
                    isSecurityDataValid = false;
                } else {
                    tilAAAPassword.setErrorEnabled(false);
                }

                int phase1 = spinPhase1.getSpinner().getSelectedItemPosition();

                // Identity and realm are checked unless phase 1 is position 1, the case where
                // onItemChosen disables them. A realm is required only while the switch is on.
                if (phase1 != 1) {
                    if (TextUtils.isEmpty(etIdentity.getText().toString().trim())) {
                        tilIdentity.setError(getString(R.string.invalid_identity));
                        isSecurityDataValid = false;
                    } else {
                        tilIdentity.setErrorEnabled(false);
                    }

                    if (switchRealm.isChecked()) {
                        if (TextUtils.isEmpty(etRealm.getText().toString().trim())) {
                            etRealm.setError(getString(R.string.invalid_realm));
                            isSecurityDataValid = false;
                        }
                    }
                } else {
                    tilIdentity.setErrorEnabled(false);
                }

                // Same rule as for PSK: with no loaded row, a new config with id 0 is built for
                // the summary and inserted on save.
                if(aaaConfig == null) {
                    aaaConfig = new AAAConfig();
                    aaaConfig.setForType("INSTALL_SUMMARY");
                    aaaConfig.setForId(installSummary.getDbID());
                }

                // Every AAA field is copied even when disabled in the form, so a locked identity
                // or realm keeps its text.
                aaaConfig.setAaaSecurityType(aaaType);
                aaaConfig.setUsername(etAAAUsername.getText().toString().trim());
                aaaConfig.setPassword(etAAAPassword.getText().toString());

                aaaConfig.setPhase1(spinPhase1.getSpinner().getSelectedItemPosition());
                aaaConfig.setPhase2(spinPhase2.getSpinner().getSelectedItemPosition());

                aaaConfig.setIdentity(etIdentity.getText().toString().trim());
                aaaConfig.setRealmEnabled(switchRealm.isChecked());
                aaaConfig.setRealm(etRealm.getText().toString().trim());

                break;
        }


        return isSecurityDataValid;
    }
}
