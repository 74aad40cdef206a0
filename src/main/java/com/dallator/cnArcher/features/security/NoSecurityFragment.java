/*
 * Shows one hint text for the no-security choice, with the device type's name filled into the
 * string.
 */
package com.dallator.cnArcher.features.security;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dallator.cnArcher.R;
import com.dallator.cnArcher.base.ui.CambiumBaseFragment;
import com.dallator.cnArcher.model.SMType;

public class NoSecurityFragment extends CambiumBaseFragment {

    private SMType smType;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The "SM_TYPE" argument must be set before creation, because onCreateView calls toString
        // on it.
        smType = (SMType) getArguments().getSerializable("SM_TYPE");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        TextView tvHint = (TextView) inflater.inflate(R.layout.fragment_no_security, container, false);
        tvHint.setText(getStringValue(R.string.desc_none, smType.toString()));
        return tvHint;
    }
}
