/*
 * Hosts the on-premises onboarding fragment and handles its Save button. Save asks the fragment to
 * validate; a non-empty message is shown in an error dialog, otherwise the fragment saves and the
 * device selection screen opens.
 */
package com.dallator.cnArcher.features.initialsetup;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.dallator.cnArcher.R;
import com.dallator.cnArcher.base.ui.CambiumBaseActivity;

public class OnPremisesOnBoardingActivity extends CambiumBaseActivity {

  private OnPremisesOnBoardingFragment mFragment;

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.on_premises_on_boarding_activity);
    mFragment = (OnPremisesOnBoardingFragment) getSupportFragmentManager().findFragmentById(
        R.id.fragmentCnMaestroOnBoarding);
    // The activity itself is the click listener, and onClick tells the buttons apart by id.
    findViewById(com.dallator.cnMaestro.installer.R.id.btnSave).setOnClickListener(this);
  }

  @Override public void onClick(View v) {
    if (v.getId() == com.dallator.cnMaestro.installer.R.id.btnSave) {
      String errorMsg = mFragment.validateData();
      if (!TextUtils.isEmpty(errorMsg)) {
        showDialog(getString(R.string.validation_error), errorMsg);
      } else {
        mFragment.saveData();
        Intent scanDeviceIntent = new Intent(this, DeviceSelectionScreen.class);
        startActivity(scanDeviceIntent);
      }
    } else {
      // Clicks on other views go to the base activity's handler.
      super.onClick(v);
    }
  }
}
