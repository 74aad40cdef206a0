/*
 * Shows the cnMaestro settings form that matches the configured server type and saves it when the
 * user taps Save. onCreate picks the cloud fragment for type "1", the on-premises fragment for
 * "2", or NotUsedFragment with Save hidden for anything else. It keeps the chosen fragment in
 * baseFragment. onClick asks that fragment to validate, then to save, and finishes with RESULT_OK
 * only when validation returns no error text.
 */
package com.dallator.cnArcher.features.settings;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.dallator.cnArcher.R;
import com.dallator.cnArcher.base.ui.CambiumBaseActivity;
import com.dallator.cnArcher.base.ui.CambiumBaseFragment;
import com.dallator.cnArcher.features.initialsetup.CloudOnBoardingFragment;
import com.dallator.cnArcher.features.initialsetup.OnPremisesOnBoardingFragment;
import com.dallator.cnArcher.utils.CNMaestroUtils;

public class CnMaestroSettings extends CambiumBaseActivity {

  /**
   * Fixed tag that lets onCreate find the fragment restored after recreation.
   */
  private final String FRAGMENT_TAG = CnMaestroSettings.class.getSimpleName() + "_Fragment";
  /**
   * Either the fragment restored by tag or the newly created one; onClick relies on it being
   * non-null.
   */
  CambiumBaseFragment baseFragment;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_cn_meastro_settings);
    setupToolbar();
    Button btnSave = (Button) findViewById(com.dallator.cnMaestro.installer.R.id.btnSave);
    btnSave.setOnClickListener(this);
    /*Initializing fragment data and calling proper fragment on creation*/
    baseFragment = (CambiumBaseFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
    // A new fragment is created only on first launch. After recreation the fragment manager has
    // already restored it.
    if (baseFragment == null) {
      String checkedValue = CNMaestroUtils.getServerType();
      // "1" is cloud cnMaestro, "2" is on-premises cnMaestro
      switch (checkedValue) {
        case "1":
          baseFragment = new CloudOnBoardingFragment();
          getSupportActionBar().setTitle(getString(R.string.cloud_settings));
          break;
        case "2":
          baseFragment = new OnPremisesOnBoardingFragment();
          getSupportActionBar().setTitle(getString(R.string.on_premises_settings));
          break;
        default:
          // Any value other than "1" or "2", for example an empty string, lands here and hides
          // Save, so onClick never validates a NotUsedFragment.
          baseFragment = new NotUsedFragment();
          getSupportActionBar().setTitle(getString(R.string.no_cn_maestro));
          btnSave.setVisibility(View.GONE);
          break;
      }
      getSupportFragmentManager().beginTransaction().replace(R.id.container, baseFragment, FRAGMENT_TAG).commit();
    } else if (baseFragment instanceof NotUsedFragment) {
      getSupportActionBar().setTitle(getString(R.string.no_cn_maestro));
      btnSave.setVisibility(View.GONE);
    }
  }

  @Override
  public void onClick(View view) {
    if (view.getId() == com.dallator.cnMaestro.installer.R.id.btnSave) {
      // Save is reached only after validateData returns empty text. Otherwise the messages are
      // shown and the activity stays open.
      String errorMessage = baseFragment.validateData();
      if (!TextUtils.isEmpty(errorMessage)) {
        showDialog(getString(R.string.validation_error), errorMessage);
      } else {
        baseFragment.saveData();
        setResult(RESULT_OK);
        finish();
      }
    } else {
      super.onClick(view);
    }
  }
}
