/*
 * Collects PSK key settings during setup and keeps them in the preference store. onCreateView
 * restores each spinner's key type from preferences. Choosing a non-zero type shows the matching
 * key field and fills it with the saved key. validateData checks custom keys as hex strings, and
 * saveData writes types and keys back, for both the 128-bit and 256-bit key.
 */
package com.dallator.cnArcher.features.security;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;

import com.dallator.cnArcher.R;
import com.dallator.cnArcher.base.ui.CambiumBaseFragment;
import com.dallator.cnArcher.utils.PasswordUtil;
import com.dallator.cnArcher.utils.ValidationUtils;
import com.satsuware.usefulviews.LabelledSpinner;

public class PSKFragment extends CambiumBaseFragment implements LabelledSpinner.OnItemChosenListener {

    private LabelledSpinner spinnerType;
    private LabelledSpinner spinnerType256;
    private EditText etCustomKey;
    private EditText etCustomKey256;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_psk, container, false);

        // PSK Key type
        spinnerType = (LabelledSpinner) root.findViewById(R.id.spinnerType);
        spinnerType256 = (LabelledSpinner) root.findViewById(R.id.spinnerType256);

        // Enter key
        etCustomKey = (EditText) root.findViewById(R.id.etCustomKey);
        etCustomKey256 = (EditText) root.findViewById(R.id.etCustomKey256);

        // Listeners are attached before the saved positions are restored below, so the restored
        // selection can reach onItemChosen and reveal the key fields.
        spinnerType.setOnItemChosenListener(this);
        spinnerType256.setOnItemChosenListener(this);

        PasswordUtil.setUp(etCustomKey);
        PasswordUtil.setUp(etCustomKey256);

        // restore PSK type key from shared pref
        int position = getPrefManager().getInt("PSK_KEY_TYPE", 0);
        int position256 = getPrefManager().getInt("PSK_KEY_TYPE_256", 0);
        spinnerType.getSpinner().setSelection(position);
        spinnerType256.getSpinner().setSelection(position256);

        return root;
    }

    /**
     * Returns an empty string when both keys pass, otherwise one message per failing key, each
     * ending in a newline. A key is checked only when its type is position 1.
     */
    @Override
    public String validateData() {

        StringBuilder sbError = new StringBuilder();

        int pskKeyType = spinnerType.getSpinner().getSelectedItemPosition();
        String customKey = etCustomKey.getText().toString();
        if (pskKeyType == 1 && !ValidationUtils.isHexString(customKey)) {
            sbError.append(getStringValue(R.string.invalid_key_128));
            sbError.append("\n");
        }

        pskKeyType = spinnerType256.getSpinner().getSelectedItemPosition();
        customKey = etCustomKey256.getText().toString();
        if (pskKeyType == 1 && !ValidationUtils.isHexString(customKey)) {
            sbError.append(getStringValue(R.string.invalid_key_256));
            sbError.append("\n");
        }

        return sbError.toString();
    }

    @Override
    public void saveData() {

        super.saveData();

        // The type is always saved but a key only when its type is 1, so choosing another type
        // leaves the last custom key in preferences.
        int pskKeyType = spinnerType.getSpinner().getSelectedItemPosition();
        getPrefManager().putInt("PSK_KEY_TYPE", pskKeyType);
        if (pskKeyType == 1) {
            getPrefManager().putString("PSK_KEY_VALUE", etCustomKey.getText().toString());
        }

        pskKeyType = spinnerType256.getSpinner().getSelectedItemPosition();
        getPrefManager().putInt("PSK_KEY_TYPE_256", pskKeyType);
        if (pskKeyType == 1) {
            getPrefManager().putString("PSK_KEY_VALUE_256", etCustomKey256.getText().toString());
        }

    }

    @Override
    public void onItemChosen(View labelledSpinner, AdapterView<?> adapterView, View itemView, int position, long id) {
        switch (labelledSpinner.getId()) {
            case R.id.spinnerType:
                // Any non-zero position shows the key field, while validation and saving act only
                // on position 1.
                if (position == 0) {
                    etCustomKey.setVisibility(View.GONE);
                } else {
                    etCustomKey.setVisibility(View.VISIBLE);

                    // set PSK key value
                    String key = getPrefManager().getString("PSK_KEY_VALUE");
                    etCustomKey.setText(key);
                }
                break;

            case R.id.spinnerType256:
                if (position == 0) {
                    etCustomKey256.setVisibility(View.GONE);
                } else {
                    etCustomKey256.setVisibility(View.VISIBLE);

                    // set PSK key value
                    String key = getPrefManager().getString("PSK_KEY_VALUE_256");
                    etCustomKey256.setText(key);
                }
                break;
        }
    }

    @Override
    public void onNothingChosen(View labelledSpinner, AdapterView<?> adapterView) {

    }
}
