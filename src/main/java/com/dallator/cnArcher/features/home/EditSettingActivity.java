/*
 * Lets the user edit one string preference, named by the required "key" intent extra, and stores
 * the trimmed text when Done is tapped or the keyboard's done action fires. onCreate loads the
 * stored value, then sets the hint, input type and defaults for the two handled keys. onClick
 * validates per key and calls saveData only on success, which writes the value and closes the
 * screen. Any other key is loaded and shown, but tapping Done saves nothing.
 */
package com.dallator.cnArcher.features.home;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.dallator.cnArcher.R;
import com.dallator.cnArcher.base.ui.CambiumBaseActivity;
import com.dallator.cnArcher.utils.RangerHttpHelper;
import com.dallator.cnArcher.utils.Utility;
import com.dallator.cnArcher.utils.ValidationUtils;
import com.google.android.material.textfield.TextInputLayout;

/**
 * This class allows editing IP address and community string. By default EditText is loaded with
 * current SM IP address. User can modify it and save it by clicking on Done.
 */

@SuppressWarnings("checkstyle:LineLength")
public class EditSettingActivity extends CambiumBaseActivity {
    public static final String TAG = EditSettingActivity.class.getSimpleName();

    private TextInputLayout til;
    private EditText editText;
    private String key;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The key is both the preference name and the branch selector in onCreate and onClick, so
        // a missing or empty extra is rejected before any view is built.
        key = getIntent().getStringExtra("key");
        if (TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException("Extra KEY String must pe passed");
        }

        setContentView(R.layout.activity_edit_setting);
        til = (TextInputLayout) findViewById(R.id.til);
        editText = (EditText) findViewById(R.id.editText);
        String value = getPrefManager().getString(key);
        editText.setText(value);
        // Routing the keyboard's done action into onClick gives both paths the same validation;
        // returning true consumes the action, and other actions fall through to default handling.
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    onClick(findViewById(com.dallator.cnMaestro.installer.R.id.btnDone));
                    return true;
                }
                return false;
            }
        });

        switch (key) {
            case "UserConfiguredIP":
                til.setHint(getString(R.string.sm_lan_ip));
                // Example: with no stored value, the field is prefilled with Utility.readSMIP(). A
                // stored value that fails isValidIP is still shown, but with the error set.
                if (TextUtils.isEmpty(value)) {
                    editText.setText(Utility.readSMIP());
                } else if (!Utility.isValidIP(value)) {
                    til.setError(getString(R.string.err_invalid_ip));
                }
                break;

            case "UserCommunityString":
                // This replaces whatever input type the layout declares with plain text, for the
                // community string only.
                editText.setInputType(InputType.TYPE_CLASS_TEXT);
                til.setHint(getString(R.string.community_string));
                if (TextUtils.isEmpty(value)) {
                    editText.setText(Utility.getCommunityString());
                }
                break;
        }

        findViewById(com.dallator.cnMaestro.installer.R.id.btnDone).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == com.dallator.cnMaestro.installer.R.id.btnDone) {
            switch (key) {
                case "UserConfiguredIP":
                    // On invalid input, only the error is shown and the activity stays open, so
                    // nothing is written.
                    if (Utility.isValidIP(editText.getText().toString().trim())) {
                        // Reset the DHCP value during the manual IP change
                        getPrefManager().putString("DHCPStaticIp", "");
                        saveData();
                        // The cnRanger client fixes its address when built.
                        RangerHttpHelper.Companion.getInstance().resetInstance();
                    } else {
                        til.setError(getString(R.string.err_invalid_ip));
                    }
                    break;

                case "UserCommunityString":
                    // Same pattern as the IP branch: validation is on the trimmed text, and
                    // failure leaves the stored value untouched.
                    if (ValidationUtils.validateCommunityString(editText.getText().toString().trim())) {
                        saveData();
                    } else {
                        til.setError(getString(R.string.err_invalid_pmp_community_string));
                    }
                    break;
            }
        } else {
            super.onClick(v);
        }
    }

    private void saveData() {
        // The trimmed text is stored under the same key it was loaded from. finish() follows the
        // write, so the screen closes only after a successful validation.
        getPrefManager().putString(key, editText.getText().toString().trim());
        finish();
    }


}
