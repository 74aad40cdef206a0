/*
 * Edits the WPA2 key setting: spinner position 0 uses no custom key, and position 1 uses the
 * custom key typed into a field. onCreateView restores the stored position; onItemChosen hides the
 * key field at position 0, and otherwise shows it and reloads the stored key. validateData checks
 * the key only at position 1, and saveData stores the position and, at position 1 only, the key.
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

public class WPA2Fragment extends CambiumBaseFragment implements LabelledSpinner.OnItemChosenListener {


    private LabelledSpinner spinnerType;
    /**
     * Visible only while a non-zero position is selected.
     */
    private EditText etCustomKey;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_wpa2, container, false);

        spinnerType = rootView.findViewById(R.id.spinnerType);
        etCustomKey = rootView.findViewById(R.id.etCustomKey);


        spinnerType.setOnItemChosenListener(this);


        PasswordUtil.setUp(etCustomKey);

        // Defaults to position 0 when nothing has been stored.
        int type = getPrefManager().getInt("PSK_KEY_TYPE_ePMP", 0);
        spinnerType.getSpinner().setSelection(type);

        return rootView;
    }


    @Override
    public String validateData() {

        StringBuilder b = new StringBuilder();
        int type = spinnerType.getSpinner().getSelectedItemPosition();
        String key = etCustomKey.getText().toString();

        // Only position 1 checks the key; ValidationUtils decides what counts as a valid key.
        if (type == 1) {
            if (!ValidationUtils.isValidWP2Key(key)) {
                b.append(getStringValue(R.string.invalid_key));
                b.append("\n");
            }
        }
        // An empty string means the data is valid.
        return b.toString();
    }

    @Override
    public void saveData() {
        super.saveData();
        int typePos = spinnerType.getSpinner().getSelectedItemPosition();

        getPrefManager().putInt("PSK_KEY_TYPE_ePMP", typePos);

        // Other positions leave the stored key unchanged, so choosing custom again later reloads
        // it.
        if (typePos == 1) { //Custom
            getPrefManager().putString("PSK_KEY_VALUE_ePMP", etCustomKey.getText().toString());
        }
    }


    @Override
    public void onItemChosen(View labelledSpinner, AdapterView<?> adapterView, View itemView, int position, long id) {
        int id1 = labelledSpinner.getId();
        if (id1 == R.id.spinnerType) {
            //The custom key field is shown for any position other than 0
            if (position == 0) {
                etCustomKey.setVisibility(View.GONE);
            } else {
                etCustomKey.setVisibility(View.VISIBLE);
                // Each time a non-zero position is chosen, the field is overwritten with the
                // stored key, and unsaved edits are lost.
                String oldValue = getPrefManager().getString("PSK_KEY_VALUE_ePMP");
                etCustomKey.setText(oldValue);
            }
        }
    }

    @Override
    public void onNothingChosen(View labelledSpinner, AdapterView<?> adapterView) {

    }
}
