/*
 * Lets the user pick a device family with radio buttons during setup. The checked button sets
 * smType and enables Next. Next opens the band list for PMP and ePMP, passing the type as the
 * SM_TYPE extra, or opens the Wi-Fi screen for cnRanger with no extra. Skip marks the app as
 * configured and goes straight to the home screen, clearing the setup task.
 */
package com.dallator.cnArcher.features.initialsetup;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import com.dallator.cnArcher.R;
import com.dallator.cnArcher.activities.HomeActivity;
import com.dallator.cnArcher.features.welcome.NewUserHelper;
import com.dallator.cnArcher.model.SMType;

public class DeviceSelectionScreen extends SlideScreen implements RadioGroup.OnCheckedChangeListener {
    private View btnNext;

    /**
     * Stays UNKNOWN until a radio button is checked; pressing Next while it is UNKNOWN only shows
     * a prompt.
     */
    private SMType smType = SMType.UNKNOWN;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_device_selection);

        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
        btnNext = findViewById(com.dallator.cnMaestro.installer.R.id.btnNext);

        radioGroup.setOnCheckedChangeListener(this);

        btnNext.setOnClickListener(this);
        findViewById(com.dallator.cnMaestro.installer.R.id.btnSkip).setOnClickListener(this);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.pmp:
                btnNext.setEnabled(true);
                smType = SMType.PMP;
                break;
            case R.id.epmp:
                btnNext.setEnabled(true);
                smType = SMType.ePMP;
                break;

            case R.id.cnRanger:
                btnNext.setEnabled(true);
                smType = SMType.cnRanger;
                break;
            // Any id other than the three device buttons disables Next.
            default:
                btnNext.setEnabled(false);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case com.dallator.cnMaestro.installer.R.id.btnNext:
                if (smType == SMType.UNKNOWN) {
                    showSnackbar(getString(R.string.prompt_device_type));
                } else if (smType == SMType.PMP) {
                    Intent intent = new Intent(this, ListOfBandScreen.class);
                    intent.putExtra("SM_TYPE", smType);
                    startActivity(intent);
                }
                else if (smType == SMType.ePMP) {
                    Intent intent = new Intent(this, ListOfBandScreen.class);
                    intent.putExtra("SM_TYPE", smType);
                    startActivity(intent);
                } else if (smType == SMType.cnRanger) {
                    startActivity(new Intent(this, TurnOnWiFiScreen.class));
                }
                break;
            case com.dallator.cnMaestro.installer.R.id.btnSkip:
                // Skipping counts as finished setup, so the app is marked configured before it
                // leaves.
                NewUserHelper.INSTANCE.setAppConfigured(true);
                Intent intent = new Intent(this, HomeActivity.class);
                // Clearing the task removes the setup screens, so Back from the home screen does
                // not return here.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                break;
        }
    }

}
