/*
 * Fragment whose only behaviour beyond its tag is an onCreate that defers to the base class.
 */
package com.dallator.cnArcher.activities.fragment;

import android.os.Bundle;

import com.dallator.cnArcher.base.ui.CambiumBaseFragment;

public class PMPSecurityUI extends CambiumBaseFragment {

    public static final String TAG = PMPSecurityUI.class.getSimpleName();


    @Override
    public void onCreate( Bundle b) {
        super.onCreate(b);
    }
}
