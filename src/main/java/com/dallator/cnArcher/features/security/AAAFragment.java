/*
 * Edits AAA authentication settings kept in the preference store. onCreateView binds the views,
 * loads the saved values with defaults, and selects them into the spinners. onItemChosen reacts to
 * the spinner choices: it shows or hides the user name field and enables or disables the phase-2,
 * identity and realm inputs according to the phase-1 choice. validateData returns
 * newline-terminated error messages, or an empty string when the input is valid. saveData writes
 * the view values back under the same keys used for loading.
 */
package com.dallator.cnArcher.features.security;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.appcompat.widget.SwitchCompat;

import com.dallator.cnArcher.R;
import com.dallator.cnArcher.base.ui.CambiumBaseFragment;
import com.dallator.cnArcher.utils.InstallerLog;
import com.dallator.cnArcher.utils.PasswordUtil;
import com.google.android.material.textfield.TextInputLayout;
import com.satsuware.usefulviews.LabelledSpinner;

/**
 * AAA Fragment for setting Authentication values
 */
public class AAAFragment extends CambiumBaseFragment implements LabelledSpinner.OnItemChosenListener {

    private LabelledSpinner spinnerUserName;
    private TextInputLayout tilUserName, tilPassword;
    private EditText etUserName, etPassword;
    private EditText etIdentity, etRealm;
    private LabelledSpinner spinPhase1, spinPhase2;
    private SwitchCompat switchRealm;
    private TextInputLayout tilIdentity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_aaa, container, false);
        spinnerUserName = (LabelledSpinner) view.findViewById(R.id.spinnerUserName);
        tilUserName = (TextInputLayout) view.findViewById(R.id.tilUserName);
        tilPassword = (TextInputLayout) view.findViewById(R.id.tilPassword);
        etUserName = (EditText) view.findViewById(R.id.etUserName);
        etPassword = (EditText) view.findViewById(R.id.etPassword);

        tilIdentity = (TextInputLayout) view.findViewById(R.id.tilIdentity);
        etIdentity = (EditText) view.findViewById(R.id.etIdentity);
        etRealm = (EditText) view.findViewById(R.id.etRealm);
        spinPhase1 = (LabelledSpinner) view.findViewById(R.id.spinPhase1);
        spinPhase2 = (LabelledSpinner) view.findViewById(R.id.spinPhase2);
        switchRealm = (SwitchCompat) view.findViewById(R.id.switchRealm);

        PasswordUtil.setUp(etPassword);

        spinnerUserName.setOnItemChosenListener(this);
        spinPhase1.setOnItemChosenListener(this);
        spinPhase2.setOnItemChosenListener(this);
        // The realm field is editable only while the switch is on; turning the switch off also
        // clears any error shown on it.
        switchRealm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                etRealm.setEnabled(isChecked);
                if (!isChecked) {
                    etRealm.setError(null);
                }
            }
        });

        // User name spinner set up
        int userMode = getPrefManager().getInt("AAASecurityType");
        // The user name has no default, while the password falls back to "password" when nothing
        // is stored.
        String userName = getPrefManager().getString("AAA_USERNAME");
        String password = getPrefManager().getString("AAA_PASSWORD", "password");

        // identity spinners set up
        int phase1 = getPrefManager().getInt("PHASE1", 0);
        // Defaults are phase-1 position 0 and phase-2 position 2 when no value has been saved.
        int phase2 = getPrefManager().getInt("PHASE2", 2);
        String identity = getPrefManager().getString("IDENTITY", getString(R.string.identity_default_value));
        boolean realmFlag = getPrefManager().getBoolean("REALM_ENABLED", false);
        String realm = getPrefManager().getString("REALM", getString(R.string.realm_default_value));

        spinnerUserName.setSelection(userMode);
        etUserName.setText(userName);
        etPassword.setText(password);
        spinPhase2.setSelection(phase2);
        spinPhase1.setSelection(phase1);
        switchRealm.setChecked(realmFlag);
        etIdentity.setText(identity);
        etRealm.setText(realm);

        return view;
    }

    @Override
    public String validateData() {
        int spinnerPosition = spinnerUserName.getSpinner().getSelectedItemPosition();
        StringBuilder sb = new StringBuilder();

        // A user name is required only for position 3 of the user-name spinner.
        if (3 == spinnerPosition && TextUtils.isEmpty(etUserName.getText().toString().trim()))
            sb.append(getStringValue(R.string.invalid_radius_server_user_id)).append("\n");

        // The password is not trimmed, so a value made only of spaces passes this check.
        if (TextUtils.isEmpty(etPassword.getText().toString()))
            sb.append(getStringValue(R.string.invalid_radius_server_password)).append("\n");

        // Phase-1 position 1 disables identity and realm, so neither is checked. For example,
        // position 0 with a blank identity adds the invalid-identity line.
        if (spinPhase1.getSpinner().getSelectedItemPosition() != 1) {
            if (TextUtils.isEmpty(etIdentity.getText().toString().trim()))
                sb.append(getStringValue(R.string.invalid_identity)).append("\n");

            if (switchRealm.isChecked() && TextUtils.isEmpty(etRealm.getText().toString().trim()))
                sb.append(getStringValue(R.string.invalid_realm)).append("\n");
        }

        // An empty string means valid; each message already ends with a newline.
        return sb.toString();
    }

    @Override
    public void saveData() {
        super.saveData();

        int spinnerPosition = spinnerUserName.getSpinner().getSelectedItemPosition();
        getPrefManager().putInt("AAASecurityType", spinnerPosition);
        // Outside mode 3 the stored user name is left as it was rather than cleared.
        if (3 == spinnerPosition)
            getPrefManager().putString("AAA_USERNAME", etUserName.getText().toString().trim());
        getPrefManager().putString("AAA_PASSWORD", etPassword.getText().toString());

        getPrefManager().putInt("PHASE1", spinPhase1.getSpinner().getSelectedItemPosition());
        getPrefManager().putInt("PHASE2", spinPhase2.getSpinner().getSelectedItemPosition());
        // Identity and realm are stored untrimmed, unlike the user name.
        getPrefManager().putString("IDENTITY", etIdentity.getText().toString());
        getPrefManager().putBoolean("REALM_ENABLED", switchRealm.isChecked());
        getPrefManager().putString("REALM", etRealm.getText().toString());
        InstallerLog.d(TAG, "Data saved");
    }

    @Override
    public void onItemChosen(View labelledSpinner, AdapterView<?> adapterView, View itemView, int position, long id) {
        // Both spinners share this listener, so the chosen spinner is told apart by its view id.
        switch (labelledSpinner.getId()) {
            case R.id.spinnerUserName:
                String password = etPassword.getText().toString();
                // Any mode other than 3 hides the user name and refills an empty password with
                // "password", the same default used when loading.
                if (3 != position) {
                    tilUserName.setVisibility(View.GONE);
                    if (TextUtils.isEmpty(password))
                        etPassword.setText("password");
                } else {
                    tilUserName.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.spinPhase1:
                // Position 0 enables everything, and position 1 disables phase 2, identity and
                // realm. Position 2 forces phase 2 to position 2 and locks it while keeping
                // identity and realm available. Whenever the realm field is enabled, it follows
                // the realm switch; any other position changes nothing.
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
            default:
                break;
        }
    }

    @Override
    public void onNothingChosen(View labelledSpinner, AdapterView<?> adapterView) {

    }
}
