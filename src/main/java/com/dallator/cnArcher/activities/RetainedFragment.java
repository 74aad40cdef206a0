/*
 * Holds one arbitrary object across configuration changes: setRetainInstance(true) keeps the
 * fragment instance alive, so data stored with setData survives activity recreation.
 */
package com.dallator.cnArcher.activities;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

public class RetainedFragment extends Fragment {

    private Object retainedObject;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRetainInstance(true);
    }

    public void setData(Object object) {
        this.retainedObject = object;
    }

    public Object getData() {
        return retainedObject;
    }
}
