/*
 * Edits the AAA security settings (user-name mode, password, identity and realm) that are kept in
 * the preference manager under keys ending in _ePMP. onCreateView loads the stored values into the
 * fields and falls back to defaults for password, identity and realm. onItemChosen shows the
 * user-name field only for spinner position 3. The hosting activity calls validateData first and
 * calls saveData only when it returns an empty string. Position 3 is the only mode in which a user
 * name is checked or stored.
 */
package com.dallator.cnArcher.features.security;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;

import com.dallator.cnArcher.R;
import com.dallator.cnArcher.base.ui.CambiumBaseFragment;
import com.dallator.cnArcher.utils.InstallerLog;
import com.dallator.cnArcher.utils.PasswordUtil;
import com.google.android.material.textfield.TextInputLayout;
import com.satsuware.usefulviews.LabelledSpinner;

/**
 * The AAA (RADIUS) 'Security Settings' fragment for ePMP SMs
 */
public class RadiusFragment extends CambiumBaseFragment implements LabelledSpinner.OnItemChosenListener {


    /**
     * Its position is the user-name mode, saved as a raw index; position 3 is the mode that takes
     * a typed user name.
     */
    private LabelledSpinner spinnerUserName;
    private EditText etPassword;
    private EditText etIdentity;
    private EditText etRealm;
    private EditText etUserName;
    /**
     * Wrapper around etUserName; onItemChosen hides or shows it, which hides or shows the
     * user-name input with it.
     */
    private TextInputLayout tilUserName;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_radius, container, false);
        spinnerUserName = rootView.findViewById(R.id.spinnerUserName);
        tilUserName = rootView.findViewById(R.id.tilUserName);
        etUserName = rootView.findViewById(R.id.etUserName);
        etPassword = rootView.findViewById(R.id.etPassword);
        etIdentity = rootView.findViewById(R.id.etIdentity);
        etRealm = rootView.findViewById(R.id.etRealm);

        PasswordUtil.setUp(etPassword);
        // The listener is what toggles the user-name field; without it the field keeps the
        // visibility set in the layout.
        spinnerUserName.setOnItemChosenListener(this);

        int aaasec_type = getPrefManager().getInt("AAASecurityTypeEPMP");
        String userName = getPrefManager().getString("AAA_USERNAME_ePMP");
        // When no password is stored, a fixed built-in default is used; identity and realm fall
        // back to string resources instead.
        String pwd = getPrefManager().getString("AAA_PASSWORD_ePMP", "cambium");
        String identity = getPrefManager().getString("IDENTITY_ePMP", getStringValue(R.string.identity_default_value));
        String realm = getPrefManager().getString("REALM_ePMP", getStringValue(R.string.realm_default_value_ePMP));

        spinnerUserName.setSelection(aaasec_type);
        etUserName.setText(userName);
        etPassword.setText(pwd);
        etIdentity.setText(identity);
        etRealm.setText(realm);


        return rootView;
    }


    @Override
    public String validateData() {
        int userId = spinnerUserName.getSpinner().getSelectedItemPosition();

        StringBuilder builder = new StringBuilder();

        // The user name is required only in mode 3, and it is trimmed, so a name of only spaces
        // counts as empty.
        if (3 == userId) {
            if (TextUtils.isEmpty(etUserName.getText().toString().trim())) {
                builder.append(getStringValue(R.string.invalid_radius_server_user_id));
                builder.append("\n");
            }
        }

        // The password is required in every mode and is not trimmed, so a password of only spaces
        // passes.
        if (TextUtils.isEmpty(etPassword.getText().toString())) {
            builder.append(getStringValue(R.string.invalid_radius_server_password));
            builder.append("\n");
        }

        // An empty result means valid; each message ends in a newline, so a missing user name and
        // a missing password give two lines.
        return builder.toString();
    }

    @Override
    public void saveData() {
        super.saveData();

        int userId = spinnerUserName.getSpinner().getSelectedItemPosition();

        // The raw position is stored, and onCreateView reads it back to restore the spinner.
        getPrefManager().putInt("AAASecurityTypeEPMP", userId);

        // In other modes the stored user name is left as it was, so switching back to mode 3 later
        // shows it again.
        if (3 == userId) {
            getPrefManager().putString("AAA_USERNAME_ePMP", etUserName.getText().toString().trim());
        }

        // Identity and realm are neither validated nor trimmed, so empty values are saved as they
        // are.
        getPrefManager().putString("AAA_PASSWORD_ePMP", etPassword.getText().toString());
        getPrefManager().putString("IDENTITY_ePMP", etIdentity.getText().toString());
        getPrefManager().putString("REALM_ePMP", etRealm.getText().toString());

        InstallerLog.d(TAG, "Data saved");
    }


    @Override
    public void onItemChosen(View labelledSpinner, AdapterView<?> adapterView, View itemView, int position, long id) {
        if (labelledSpinner.getId() == R.id.spinnerUserName) {
            String password = etPassword.getText().toString();
            // Any mode other than 3 hides the user name, and an empty password is filled with a
            // fixed placeholder, so validateData's password check then passes unless the user
            // clears it.
            if (position != 3) {
                tilUserName.setVisibility(View.GONE);

                if (TextUtils.isEmpty(password)) {
                    etPassword.setText("password");
                }

            } else {
                // The password is left untouched when mode 3 is chosen.
                tilUserName.setVisibility(View.VISIBLE);

            }
        }
    }

    /**
     * Nothing changes when the selection is cleared.
     */
    @Override
    public void onNothingChosen(View labelledSpinner, AdapterView<?> adapterView) {

    }
}
