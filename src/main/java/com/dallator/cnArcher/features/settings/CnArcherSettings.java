/*
 * Shows the device and cloud settings screen, runs configuration imports passed in by the
 * launching intent, and reports the results of import and export tasks. onCreate attaches the
 * preference fragment and may start an ImportAsyncTask, which calls back through
 * onDownloadStarted, publishProgress and the stop methods into onImportComplete. Leaving by Done
 * or Back always goes through validateAndPrompt, which reads the stored preferences, shows any
 * errors and stays open, or finishes when every check passes. The flagImportConfig field links the
 * two flows: once an import has started, a successful exit restarts HomeActivity as a fresh task
 * instead of just finishing.
 */
package com.dallator.cnArcher.features.settings;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.dallator.cnArcher.CambiumApplication;
import com.dallator.cnArcher.R;
import com.dallator.cnArcher.activities.HomeActivity;
import com.dallator.cnArcher.base.ui.CambiumBaseActivity;
import com.dallator.cnArcher.features.download.BaseSoftwareImage;
import com.dallator.cnArcher.features.download.ImageDownloadFragment;
import com.dallator.cnArcher.features.welcome.NewUserHelper;
import com.dallator.cnArcher.utils.Analytics;
import com.dallator.cnArcher.utils.CNMaestroUtils;
import com.dallator.cnArcher.utils.DialogUtil;
import com.dallator.cnArcher.utils.InstallerLog;
import com.dallator.cnArcher.utils.RangerHttpHelper;
import com.dallator.cnArcher.utils.Utility;
import com.dallator.cnArcher.utils.ValidationUtils;

import java.util.ArrayList;

/**
 * This class is used for showing all the Device Configuration Settings along with Cloud setting
 *
 */
public class CnArcherSettings extends CambiumBaseActivity implements ImportAsyncTask.ImportCallback, ExportAsyncTask.ExportCallback {
  /**
   * Log tag, also used for the import error log entry.
   */
  public static final String TAG = CnArcherSettings.class.getSimpleName();


  /**
   * Kept so onImportComplete can call onResume on the fragment after an import succeeds.
   */
  private PreferenceFragment preferenceFragment;
  /**
   * Set only when an import task is started; read in validateAndPrompt to decide whether to
   * relaunch HomeActivity.
   */
  private boolean flagImportConfig;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_cnarcher_settings);
    setupToolbar();

    // Looks the fragment up by tag first, so an activity recreated after a configuration change
    // reuses the restored fragment instead of stacking a second one in the container.
    preferenceFragment = (PreferenceFragment) getFragmentManager().findFragmentByTag(SettingsFragment.TAG);
    if (preferenceFragment == null) {
      preferenceFragment = new SettingsFragment();
      getFragmentManager().beginTransaction().replace(R.id.container, preferenceFragment, SettingsFragment.TAG).commit();
    }
    findViewById(com.dallator.cnMaestro.installer.R.id.btnDone).setOnClickListener(this);
    String importConfig = getIntent().getStringExtra("ImportConfig");
    // An import runs only when the launching intent carries a non-empty "ImportConfig" extra.
    if (!TextUtils.isEmpty(importConfig)) {
      // An already configured app asks for confirmation, because an import replaces the current
      // settings. The "ScanResult" flag picks the source named in the message, for example true
      // gives the QR-code label. Cancel starts nothing and leaves flagImportConfig false.
      if (NewUserHelper.INSTANCE.isAppConfigured()) {
        String importSource = getString(getIntent().getBooleanExtra("ScanResult", false) ? R.string.qr_code : R.string.file);
        DialogUtil.alert(this, getString(R.string.alert), getString(R.string.reset_config_msg, importSource), getString(android.R.string.ok),
                getString(R.string.btn_cancel), (dialog, which) -> {
                  flagImportConfig = true;
                  new ImportAsyncTask(this, importConfig, this).execute();
                }
        );
      } else {
        // A first-time user has nothing to overwrite, so the import starts without asking.
        flagImportConfig = true;
        new ImportAsyncTask(this, importConfig, this).execute();
      }
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      onBackPressed();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onClick(View v) {
    if (v.getId() == com.dallator.cnMaestro.installer.R.id.btnDone) {
      validateAndPrompt();
    } else {
      super.onClick(v);
    }
  }

  @Override
  public void onBackPressed() {
    // Back is routed through validation, so this screen cannot be left with invalid settings
    // except through the import-error path.
    validateAndPrompt();
  }

  /**
   * This Method is used for validating the user inputs
   */
  public void validateAndPrompt() {
    // An empty string means every check passed. Otherwise it holds one or more messages, most of
    // them ending in a newline.
    String errorString = validateSettingsData();
    // The HTTP helper instance is reset on every attempt, whether or not validation passes.
    RangerHttpHelper.Companion.getInstance().resetInstance();
    if (!TextUtils.isEmpty(errorString)) {
      showDialog(getString(R.string.validation_error),
              errorString);
    } else {
      if (flagImportConfig) {
        Intent intent = new Intent(this, HomeActivity.class);
        // After an import the whole task is cleared and HomeActivity starts fresh, so screens
        // opened before the import are not left on the back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
      }
      Analytics.setCnMaestroType(CNMaestroUtils.getServerType());
      finish();
    }
  }


  /**
   * This method is used for checking validation of data in settings fragment
   *
   * @return will return errorString
   */
  public String validateSettingsData() {
    // Builds the messages in a fixed order: cloud checks, security checks, IP, community string,
    // image URL, port.
    StringBuilder errorMessage = new StringBuilder();
    errorMessage.append(validateCloudSettings());
    errorMessage.append(validateSecuritySettings());
    String userConfiguredIP = getPrefManager().getString("UserConfiguredIP");
    if (!ValidationUtils.isValidIP(userConfiguredIP)) {
      errorMessage.append(getString(R.string.invalid_ip)).append("\n");
    }
    if (!ValidationUtils.validateCommunityString(getPrefManager().getString("UserCommunityString"))) {
      errorMessage.append(getString(R.string.err_invalid_pmp_community_string)).append("\n");
    }
    String url = Utility.getSoftwareURL();
    // The one fixed manifest URL is accepted as is. Any other value must pass the URL check.
    if (!"https://device-image.example/images/device-software.manifest".equals(url) && !ValidationUtils.isValidUrl(url)) {
      errorMessage.append(getString(R.string.err_image_url));
    }
    if (ValidationUtils.isValidPort(Utility.getPortNumber())) {
      errorMessage.append(getString(R.string.invalid_port_number));
    }
    return errorMessage.toString();
  }

  /**
   * This method is used for checking validation of user details in settings fragment
   */
  private String validateCloudSettings() {
    StringBuilder errorMessage = new StringBuilder();
    String checkedValue = CNMaestroUtils.getServerType();
    // "1" is cloud cnMaestro, "2" is on-premises cnMaestro
    switch (checkedValue) {
      case "1":
        if (TextUtils.isEmpty(getPrefManager().getString("UserID"))) {
          errorMessage.append(getString(R.string.invalid_user_id)).append("\n");
        }
        if (TextUtils.isEmpty(getPrefManager().getString("cambiumID"))) {
          errorMessage.append(getString(R.string.invalid_cambium_id)).append("\n");
        }
        break;
      case "2":
        if (TextUtils.isEmpty(getPrefManager().getString("onPremisesURL"))) {
          errorMessage.append(getString(R.string.no_cnmaestro_url)).append("\n");
        }
        if (TextUtils.isEmpty(getPrefManager().getString("onPremisesUserID"))) {
          errorMessage.append(getString(R.string.invalid_user_id)).append("\n");
        }
        break;
      default:
        break;
    }
    return errorMessage.toString();
  }

  /**
   * This method is used for checking validation of Security details in settings fragment
   */
  private String validateSecuritySettings() {
    StringBuilder errorMessage = new StringBuilder();
    // "1" is pre-shared key security, "2" is AAA security
    switch (getPrefManager().getString("keySecurityType")) {
      case "1":
        int preSharedKeyEncryptionType = getPrefManager().getInt("PSK_KEY_TYPE");
        String preSharedKeyEncryptionKey = getPrefManager().getString("PSK_KEY_VALUE", "");
        // A key is required only when the key type is 1. For example, type 1 with an empty
        // PSK_KEY_VALUE adds the 128-bit message, and any other type adds nothing.
        if (preSharedKeyEncryptionType == 1 && TextUtils.isEmpty(preSharedKeyEncryptionKey)) {
          errorMessage.append(getString(R.string.invalid_key_128)).append("\n");
        }

        int preSharedKeyEncryptionType256 = getPrefManager().getInt("PSK_KEY_TYPE_256");
        String preSharedKeyEncryptionKey256 = getPrefManager().getString("PSK_KEY_VALUE_256", "");
        if (preSharedKeyEncryptionType256 == 1 && TextUtils.isEmpty(preSharedKeyEncryptionKey256)) {
          errorMessage.append(getString(R.string.invalid_key_256)).append("\n");
        }
        break;
      case "2":
        // The user name is required only when the AAA type is 3. The password is required for
        // every AAA type.
        if (3 == getPrefManager().getInt("AAASecurityType") && TextUtils.isEmpty(getPrefManager().getString("AAA_USERNAME"))) {
          errorMessage.append(getString(R.string.invalid_radius_server_user_id)).append("\n");
        }
        if (TextUtils.isEmpty(getPrefManager().getString("AAA_PASSWORD"))) {
          errorMessage.append(getString(R.string.invalid_radius_server_password)).append("\n");
        }
        break;
      default:
        break;
    }

    switch (getPrefManager().getString("keySecurityTypeEPMP")) {
      case "1":
        int preSharedKeyEncryptionType = getPrefManager().getInt("PSK_KEY_TYPE_ePMP");
        String preSharedKeyEncryptionKey = getPrefManager().getString("PSK_KEY_VALUE_ePMP", "");
        if (preSharedKeyEncryptionType == 1 && TextUtils.isEmpty(preSharedKeyEncryptionKey)) {
          errorMessage.append(getString(R.string.invalid_key)).append("\n");
        }
        break;
      case "2":

        if (3 == getPrefManager().getInt("AAASecurityTypeEPMP") && TextUtils.isEmpty(getPrefManager().getString("AAA_USERNAME_ePMP"))) {
          errorMessage.append(getString(R.string.invalid_radius_server_user_id)).append("\n");
        }
        if (TextUtils.isEmpty(getPrefManager().getString("AAA_PASSWORD_ePMP"))) {
          errorMessage.append(getString(R.string.invalid_radius_server_password)).append("\n");
        }
        break;
      default:
        break;
    }

    return errorMessage.toString();
  }

  protected boolean isValidFragment(String fragmentName) {
    // Only PreferenceFragment and SettingsFragment class names are accepted; any other name
    // returns false.
    return PreferenceFragment.class.getName().equals(fragmentName) || SettingsFragment.class.getName().equals
            (fragmentName);
  }

  @Override
  public void onImportComplete(String error) {
    // A null error also counts as success, which is how stopProgress reports a finished import.
    if (TextUtils.isEmpty(error)) {
      NewUserHelper.INSTANCE.setAppConfigured(true);
      DialogUtil.alert(this, "Import Successful", getString(R.string.scan_config_saved_msg));
      if (preferenceFragment != null) {
        // Calling onResume again makes the fragment run its resume logic against the newly stored
        // preferences.
        preferenceFragment.onResume();
      }
    } else {
      InstallerLog.e(TAG, "ImportError: " + error);
      DialogUtil.alert(this, "Import Error", error, "OK", (dialog, which) -> {
        // On failure the screen closes after OK only when the app was never configured, since
        // there are no settings left to edit.
        if (!NewUserHelper.INSTANCE.isAppConfigured()) {
          finish();
        }
      });
    }
  }

  @Override
  public void onDownloadStarted(ArrayList<BaseSoftwareImage> baseSoftwareImages) {
    // Callbacks may arrive off the main thread, so the fragment transaction and dialog setup are
    // posted to the UI thread. The bar is horizontal with maximum 100, so values from
    // publishProgress read as percentages.
    runOnUiThread(() -> {
      getSupportFragmentManager().beginTransaction().add
              (ImageDownloadFragment.newInstance(baseSoftwareImages), ImageDownloadFragment.TAG).commit();
      progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
      progressDialog.setMax(100);
      startProgressDialog("Downloading Preferred s/w images.");
    });
  }

  @Override
  public void stopProgress(boolean softwareDownloadStarted) {
    stopProgressDialog();
    onImportComplete(null);
  }

  @Override
  public void stopProgressWithError(String errorMsg) {
    stopProgressDialog();
    onImportComplete(errorMsg);
  }

  @Override
  public void publishProgress(String progress) {
    try {
      // Only numeric text moves the bar. For example, "42" sets it to 42, and a non-numeric string
      // is ignored and leaves the bar unchanged.
      int percentDone = Integer.valueOf(progress);
      progressDialog.setProgress(percentDone);
    } catch (NumberFormatException ignore) {
    }
  }

  @Override
  public void onExportSuccess(String filePath, Uri uri) {
    InstallerLog.i(TAG, "Uri:" + uri);
    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.putExtra(Intent.EXTRA_TEXT, filePath);
    intent.putExtra(Intent.EXTRA_STREAM, uri);
    intent.setType("text/plain");
    // Checks that some app can handle the share intent before starting it, since startActivity
    // with no match would throw. Otherwise it shows a toast instead.
    if (intent.resolveActivity(getPackageManager()) != null) {
      startActivity(intent);
    } else {
      Toast.makeText(CambiumApplication.getAppContext(), "No Sharing Client Found.", Toast.LENGTH_LONG).show();
    }
  }

  @Override
  public void onExportError(String error) {
    Toast.makeText(this, "Export Error: " + error, Toast.LENGTH_LONG).show();
  }

}
