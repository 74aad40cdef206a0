/*
 * Fragment whose view comes wholly from the base fragment, with a public tag for lookups.
 */
package com.dallator.cnArcher.activities.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dallator.cnArcher.base.ui.CambiumBaseFragment;

public class EPMPSecurityFragmentUI extends CambiumBaseFragment {

    public static final String TAG = EPMPSecurityFragmentUI.class.getSimpleName();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b){
        // Returns whatever view the base class builds, unchanged.
        return super.onCreateView(inflater, container, b);

    }
}
