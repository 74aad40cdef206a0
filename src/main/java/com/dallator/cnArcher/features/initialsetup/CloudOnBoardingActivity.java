/*
 * Hosts the cloud onboarding form fragment and handles its Save button. The fragment validates the
 * entered data; only when it reports no error are the values saved and the device selection screen
 * opened, otherwise the error text is shown in a dialog.
 */
package com.dallator.cnArcher.features.initialsetup;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.dallator.cnArcher.R;
import com.dallator.cnArcher.base.ui.CambiumBaseActivity;

public class CloudOnBoardingActivity extends CambiumBaseActivity
{

    private CloudOnBoardingFragment mFragment;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.cloud_on_boarding_activity);

        // The fragment is declared in the layout, so it exists once setContentView has run, and
        // Save calls into it without a null check.
        mFragment = (CloudOnBoardingFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentCloudOnBoard);

        findViewById(com.dallator.cnMaestro.installer.R.id.btnSave).setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case com.dallator.cnMaestro.installer.R.id.btnSave:
                String error = mFragment.validateData();
                // validateData returns an empty string when every check passes, so any text at all
                // means a field is invalid.
                if (!TextUtils.isEmpty(error)) {
                    showDialog(getString(R.string.validation_error),error);
                }
                else{
                    mFragment.saveData();
                    startActivity(new Intent(this,DeviceSelectionScreen.class));
                }
                break;
            default:
                super.onClick(v);
        }
    }
}
