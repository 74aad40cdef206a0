/*
 * Runs an access-point evaluation scan for a PMP subscriber module and hands the resulting tower
 * tag back to the caller. The activity collects a tag, then asks a retained ScanPMPAPFragment to
 * run the SNMP scan, and shows its progress on a three-page flipper: tag entry, progress message
 * and bandwidth list. The scan state and the scanned bandwidths are held by that fragment, so
 * onCreate can read them back after the activity is recreated and restore the right page. Before a
 * scan, proceedWithScan compares the selected bandwidths and frequencies with the last list it
 * saved. If they differ, it first pushes a new scan list through ConfigureRadioScanFragment, and
 * the next updateBandwidthOnUI call removes that fragment and starts the scan. SNMP table rows are
 * collected into models, bulk-inserted when the table finishes, and the tag is returned with
 * RESULT_OK.
 */
package com.dallator.cnArcher.features.scan;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallator.cnArcher.CambiumApplication;
import com.dallator.cnArcher.R;
import com.dallator.cnArcher.activities.BaseDrawerActivity;
import com.dallator.cnArcher.activities.ConfigureRadioScanFragment;
import com.dallator.cnArcher.base.snmp.SNMPTableResponseListener;
import com.dallator.cnArcher.base.ui.CambiumBaseFragment;
import com.dallator.cnArcher.database.APScanResultModel;
import com.dallator.cnArcher.database.APScanResultTable;
import com.dallator.cnArcher.database.BandwidthModel;
import com.dallator.cnArcher.database.BandwidthTable;
import com.dallator.cnArcher.database.FrequencyModel;
import com.dallator.cnArcher.database.FrequencyTable;
import com.dallator.cnArcher.database.InstallSummaryTable;
import com.dallator.cnArcher.features.alignment.AlignmentActivity;
import com.dallator.cnArcher.features.initialsetup.ListOfFrequenciesScreen;
import com.dallator.cnArcher.features.scanresult.ScanPMPAPResultScreen;
import com.dallator.cnArcher.features.security.WriteSettingsFragment;
import com.dallator.cnArcher.model.Range;
import com.dallator.cnArcher.model.SMType;
import com.dallator.cnArcher.utils.InstallerLog;
import com.dallator.cnArcher.utils.PMPHttpHelper;
import com.dallator.cnArcher.utils.PMPUtils;
import com.dallator.cnArcher.utils.Utility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/**
 * Serves two callback roles: ConfigureRadioScanFragment.Callback for scan progress, bandwidth
 * updates and frequency-list errors, and SNMPTableResponseListener for the AP result table rows.
 */
public class ScanPMPAPScreen extends BaseDrawerActivity implements ConfigureRadioScanFragment.Callback, SNMPTableResponseListener {

  private static final String TAG = ScanPMPAPScreen.class.getSimpleName();

  /**
   * Only onActivityResult checks this code; a result carrying a "color_code" extra is passed
   * straight on to this screen's caller.
   */
  private static final int REQUEST_CODE_AP_RESULT = 100;
  private static final String FRAGMENT_TAG = ScanPMPAPScreen.class.getSimpleName() + "_fragment";

  private ViewFlipper flipper;
  private EditText etTagValue;
  private RecyclerView scanBWList;
  private RecyclerView listNearbyAPs;
  private TextView progressMsg;
  private TextView txtScanTip;
  private TextView txtError;
  private ViewFlipper nearbyFlipper;

  private BandwidthAdapter mBandwidthAdapter;
  private List<APScanResultModel> mAPResultList;
  private CambiumBaseFragment mRetainedFragment;
  /**
   * Obtained from the retained fragment and read directly by the adapter; a null value is shown as
   * an empty list.
   */
  private Vector<String> mCurrentBandwidths;

  /**
   * Updated by onSMStateChanged; it stays null until the first state arrives, so the skip button
   * is refused before then.
   */
  private String currentSMState;
  /**
   * Set true only when a quick-align scan completes, sent once to the result screen and then
   * cleared.
   */
  private boolean readResultFromSM;
  /**
   * One more than the last persisted TAG_VALUE; for example, a stored 4 gives 5 and a default tag
   * of "Eval 5".
   */
  private int tagValue;
  private WriteSettingsFragment wsf;
  /**
   * Reset at the start of every saveAPResult call, so it reflects only the latest insert.
   */
  private boolean apResultSaveFailed;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_scan_pmpap);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    mAPResultList = new ArrayList<>();

    flipper = findViewById(com.dallator.cnMaestro.installer.R.id.flipper);
    etTagValue = findViewById(com.dallator.cnMaestro.installer.R.id.etTagValue);
    scanBWList = findViewById(R.id.scanBWList);
    listNearbyAPs = findViewById(R.id.listNearbyAPs);
    progressMsg = findViewById(R.id.progressMsg);
    txtScanTip = findViewById(R.id.txtScanTip);
    txtError = findViewById(R.id.txtError);
    nearbyFlipper = findViewById(R.id.nearbyFlipper);

    // With no stored value the default 0 is used, so the first evaluation is numbered "Eval 1".
    tagValue = getPrefManager().getInt("TAG_VALUE", 0);
    tagValue++;

    etTagValue.setText("Eval " + tagValue);

    FragmentManager manager = getSupportFragmentManager();
    // A fragment that survived recreation carries the last screen state; STATE_TAG leaves the
    // flipper on the tag-entry page.
    mRetainedFragment = (ScanPMPAPFragment) manager.findFragmentByTag(ScanPMPAPFragment.TAG);
    if (mRetainedFragment == null) {
      mRetainedFragment = new ScanPMPAPFragment();
      // commitAllowingStateLoss lets the fragment be added even if the activity's state has
      // already been saved.
      manager.beginTransaction().add(mRetainedFragment, ScanPMPAPFragment.TAG).commitAllowingStateLoss();
    } else {

      ScreenState state = ((ScanPMPAPFragment) mRetainedFragment).getState();

      if (state == ScreenState.STATE_LOADING) {
        showProgress();
      } else if (state == ScreenState.STATE_SCANNING) {
        showScan();
      }
    }

    mCurrentBandwidths = ((ScanPMPAPFragment) mRetainedFragment).getBandwidths();

    mBandwidthAdapter = new BandwidthAdapter();
    listNearbyAPs.setLayoutManager(new LinearLayoutManager(this));
    listNearbyAPs.setNestedScrollingEnabled(false);

    // Landscape shows the bandwidths in a three-column grid; portrait uses a single-column list.
    int columns = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 3 : 1;
    RecyclerView.LayoutManager layoutManager = columns > 1 ? new GridLayoutManager(getApplicationContext(), columns) : new LinearLayoutManager(getApplicationContext());
    scanBWList.setNestedScrollingEnabled(false);
    scanBWList.setLayoutManager(layoutManager);
    scanBWList.setAdapter(mBandwidthAdapter);

    // State 1 redraws the list as finished and state 2 as still scanning; any other value leaves
    // the list as it is. Redrawing as finished also repeats the completion step, either finishing
    // or opening results.
    switch (((ScanPMPAPFragment) mRetainedFragment).scanningState) {
      case 1:
        updateBandwidthOnUI(false);
        break;
      case 2:
        updateBandwidthOnUI(true);
        break;
    }

    findViewById(R.id.nearbyFlipper).setVisibility(View.GONE);

    // Quick-align mode relabels the controls and turns on SNMP access on the SM.
    if (isQuickAlignMode()) {
      setupQuickAlignMode();
    }
  }

  /**
   * SNMP permission enabled here is turned back off in handleBackPress when the user leaves.
   */
  private void setupQuickAlignMode() {
    txtNext.setText(R.string.ap_evaluation);
    btnProceed.setText(R.string.start);
    showSkipButton();
    changeSNMPPermissionOnSM(true);
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case com.dallator.cnMaestro.installer.R.id.btnSkip: {
        // Skipping goes straight to alignment with the AP passed in the launching intent, but only
        // when the SM reports REGISTERED, compared case-insensitively.
        if ("REGISTERED".equalsIgnoreCase(currentSMState)) {
          APScanResultModel parcelableExtra = getIntent().getParcelableExtra("AP");
          startAlignmentActivity(parcelableExtra);
        } else {
          showSnackbar("SM is not registered. Unable to skip ap evaluation");
        }
        break;
      }

      default: {
        super.onClick(v);
        break;
      }

      // The proceed button starts the scan directly, without the scan-list comparison done in
      // proceedWithScan.
      case R.id.btnProceed: {
        onNextButtonClicked(v);
        break;
      }
    }
  }

  @Override
  protected void onNextButtonInflated(Button btnNext) {
    btnNext.setText(getString(R.string.btn_start_ap_evaluation));
  }

  @Override
  protected void onNextButtonClicked(View v) {
    startAPScan();
  }

  /**
   * Removes any write-settings fragment before building a signature of the current scan list.
   */
  public void proceedWithScan() {

    if (null != wsf) {
      getSupportFragmentManager().beginTransaction().remove(wsf).commitAllowingStateLoss();
      wsf = null;
    }
    nearbyFlipper.setDisplayedChild(1);

    List<BandwidthModel> bandwidthList = getBandwidthList();
    StringBuilder bandwidthContent = new StringBuilder();
    // Each model's string is followed by a comma, bandwidths first, then frequencies; for example,
    // bandwidths "A","B" and frequency "X" give "A,B,X,".
    for (BandwidthModel model : bandwidthList) {
      bandwidthContent.append(model).append(",");
    }

    List<FrequencyModel> frequencyList = getFrequencyList();
    StringBuilder frequencyContent = new StringBuilder();
    for (FrequencyModel model : frequencyList) {
      frequencyContent.append(model).append(",");
    }

    String preScanListData = bandwidthContent.toString() + frequencyContent.toString();
    String lastScanListData = getPrefManager().getString("scan_list_data_for_PMP");
    // An unchanged signature starts the scan at once. Otherwise the new list is pushed to the
    // radio and the signature is stored, so the next call with the same selection scans directly.
    if (preScanListData.equals(lastScanListData)) {
      startAPScan();
    } else {
      Toast.makeText(this, "Scan list updated", Toast.LENGTH_SHORT).show();
      updateScanList();
      getPrefManager().putString("scan_list_data_for_PMP", preScanListData);
    }
  }

  private void updateScanList() {
    // Replaces mRetainedFragment with the config fragment; updateBandwidthOnUI recognises it by
    // type and swaps back to a scan fragment.
    mRetainedFragment = ConfigureRadioScanFragment.newInstance(smType, this);
    getSupportFragmentManager().beginTransaction().add(mRetainedFragment, ScanPMPAPScreen.TAG).commit();
  }

  private List<BandwidthModel> getBandwidthList() {
    return new BandwidthTable().getSelectedBandwidths(SMType.PMP);
  }

  private List<FrequencyModel> getFrequencyList() {
    // Uses every band name from the resources, so selected frequencies are gathered across all
    // bands.
    List<String> bands = Arrays.asList(CambiumApplication.getAppContext().getResources().getStringArray(R.array.bands));
    return new FrequencyTable().getSelectedFrequencies(bands, SMType.PMP);
  }

  @Override
  protected boolean handleBackPress() {

    // Automated work orders get an explicit RESULT_CANCELED, and quick-align mode withdraws the
    // SNMP permission it granted before the base class handles the back press.
    if (workOrder != null && workOrder.isAutomated(this)) {
      setResult(RESULT_CANCELED);
    }
    if (isQuickAlignMode()) {
      changeSNMPPermissionOnSM(false);
    }
    return super.handleBackPress();
  }

  /**
   * A successful grant ends the PMP HTTP session with a logout; a revocation is left to the base
   * class.
   */
  @Override
  public void onSNMPPermissionChanged(boolean snmp) {
    if (!snmp) {
      super.onSNMPPermissionChanged(false);
    } else {
      InstallerLog.d(TAG, "onSNMPPermissionChanged: " + true);
      PMPHttpHelper.getInstance().logout(null);
    }
  }

  @Override
  public void onSNMPPermissionError(boolean showAdapterBanner, String errorString) {
    if (showAdapterBanner) {
      InstallerLog.e(TAG, "onSNMPPermissionError:(" + true + "): " + errorString);
      // Only this exact message opens the password dialog. A successful login retries the grant,
      // and a further auth failure reopens the dialog with the same callback, repeating until
      // login succeeds or fails.
      if ("Invalid user, authentication failed.".equals(errorString)) {
        PMPUtils.showPMPPasswordErrorDialog(this, new PMPHttpHelper.LoginCallback() {
          @Override
          public void onLogin() {
            changeSNMPPermissionOnSM(true);
          }

          @Override
          public void onAuthFailed() {
            PMPUtils.showPMPPasswordErrorDialog(ScanPMPAPScreen.this, this);
          }

          @Override
          public void onLoginFail(String msg) {
            showError(msg);
          }
        });
      } else {
        showError(errorString);
      }
    } else {
      super.onSNMPPermissionError(false, errorString);
    }
  }

  /**
   * Stores the SM type used by later intents and by ConfigureRadioScanFragment.newInstance.
   */
  @Override
  public void onSMStateChanged(String deviceState, SMType smType) {
    super.onSMStateChanged(deviceState, smType);
    this.currentSMState = deviceState;
    this.smType = smType;
  }

  /**
   * Reuses the retained scan fragment when present, otherwise creates and adds one, then tells it
   * to start the SNMP scan.
   */
  private void startAPScan() {
    FragmentManager manager = getSupportFragmentManager();
    mRetainedFragment = (ScanPMPAPFragment) manager.findFragmentByTag(ScanPMPAPFragment.TAG);
    if (mRetainedFragment == null) {
      mRetainedFragment = new ScanPMPAPFragment();
      manager.beginTransaction().add(mRetainedFragment, ScanPMPAPFragment.TAG).commitAllowingStateLoss();
    }

    ((ScanPMPAPFragment) mRetainedFragment).startSNMP();
  }

  /**
   * Called off the UI thread by the scan; a null flipper means the views are not set up, so the
   * update is dropped.
   */
  @Override
  public void publishProgress(String progress) {
    runOnUiThread(() -> {
      if (flipper == null) {
        return;
      }

      showProgress();
      progressMsg.setText(progress);
    });
  }

  /**
   * Returns to the tag-entry page so the user can retry, and shows the error in a snackbar.
   */
  void showError(final String error) {
    runOnUiThread(() -> {
      if (flipper == null) {
        return;
      }

      flipper.setDisplayedChild(0);
      showSnackbar(error);
    });
  }

  /**
   * Handles two cases. If the config fragment is still held, it is removed and the real scan
   * starts. Otherwise the bandwidth list is redrawn and, once scanning is false, the completion
   * step runs.
   */
  void updateBandwidthOnUI(boolean scanning) {
    runOnUiThread(() -> {
      if (mRetainedFragment instanceof ConfigureRadioScanFragment) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.remove(mRetainedFragment);
        ft.commit();
        startAPScan();
      } else {
        if (flipper == null) {
          return;
        }

        showScan();
        mBandwidthAdapter.setScanInProgress(scanning);
        mBandwidthAdapter.notifyDataSetChanged();
        // While scanning, only the list spinner is refreshed; the completion step must wait for
        // the final call.
        if (scanning) {
          return;
        }
        // Reading the tag also persists the counter, so the next evaluation is numbered one
        // higher.
        String tag = getTagValue();
        // Quick-align offers a button to open the results and opens them immediately when the
        // screen is visible. In normal mode the tag goes back to the caller and the screen closes.
        if (isQuickAlignMode()) {
          readResultFromSM = true;
          btnNext.setText(R.string.btn_show_scan_results);
          nextFlipper.setDisplayedChild(0);
          nextFlipper.setVisibility(View.VISIBLE);
          btnNext.setOnClickListener(v -> showScanAPResult(tag));
          if (isVisible())
            showScanAPResult(tag);
        } else {
          setResult(RESULT_OK, new Intent().putExtra("TowerTag", tag));
          finish();
        }
      }
    });
  }

  private void showScanAPResult(String tag) {
    Intent intent = new Intent(ScanPMPAPScreen.this, ScanPMPAPResultScreen.class);
    intent.putExtra("TowerTag", tag);
    intent.putExtra("WorkOrderID", workOrderId);
    intent.putExtra("InstallSummary", installSummary);
    intent.putExtra("SM_TYPE", smType);
    intent.putExtra("ReadResultFromSM", readResultFromSM);
    // Cleared after one use, so later launches from the button ask the result screen not to read
    // from the SM.
    readResultFromSM = false;
    startActivity(intent);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Without the "color_code" extra the result is ignored and this screen stays open.
    if (requestCode == REQUEST_CODE_AP_RESULT && data != null && data.hasExtra("color_code")) {
      setResult(RESULT_OK, data);
      finish();
    }
  }

  /**
   * Persists tagValue on every call, including once per received row, and prefers whatever the
   * user typed in the tag field.
   */
  private String getTagValue() {
    String tag;
    InstallerLog.d(TAG, "Saving tag value: " + tagValue);
    getPrefManager().putInt("TAG_VALUE", tagValue);

    tag = etTagValue.getText().toString();
    // An empty field falls back to the numbered default, for example "Eval 5".
    if (tag.isEmpty()) {
      tag = "Eval " + tagValue;
    }
    return tag;
  }

  /**
   * Locks the tag field, hides the next button, shows the progress page and records STATE_LOADING
   * so recreation restores this page.
   */
  void showProgress() {
    etTagValue.setEnabled(false);
    nextFlipper.setVisibility(View.GONE);

    flipper.setDisplayedChild(1);
    ((ScanPMPAPFragment) mRetainedFragment).setState(ScreenState.STATE_LOADING);
  }

  /**
   * Shows the bandwidth page and records STATE_SCANNING for recreation; a null flipper means the
   * layout is not ready.
   */
  void showScan() {
    if (flipper == null) {
      return;
    }

    etTagValue.setEnabled(false);
    nextFlipper.setVisibility(View.GONE);

    flipper.setDisplayedChild(2);
    ((ScanPMPAPFragment) mRetainedFragment).setState(ScreenState.STATE_SCANNING);
  }

  /**
   * Saves the install summary and starts the alignment activity for the given AP
   */
  protected void startAlignmentActivity(APScanResultModel parcelableExtra) {

    // A positive database id means the summary row already exists and is updated. Otherwise the
    // row is inserted and its id is read from the last segment of the returned Uri, for example
    // ".../42" gives 42, so the summary sent on carries that id.
    if (installSummary.getDbID() > 0) {
      InstallerLog.d(TAG, "updating Summary for workOrderId:" + workOrderId);
      new InstallSummaryTable().updateByDbId(installSummary);
    } else {
      InstallerLog.d(TAG, "inserting new Summary for workOrderId:" + workOrderId);
      int dbId = Integer.valueOf(new InstallSummaryTable().insert(installSummary).getLastPathSegment());
      installSummary.setDbID(dbId);
    }
    // Start alignment
    Intent intent = new Intent(ScanPMPAPScreen.this, AlignmentActivity.class);
    intent.putExtra("AP", parcelableExtra);
    // The summary is updated with the chosen AP before it is put into the intent, so alignment
    // receives both.
    installSummary.updateInstallSummary(parcelableExtra);
    intent.putExtra("WorkOrderID", workOrderId);
    intent.putExtra("InstallSummary", installSummary);
    intent.putExtra("SM_TYPE", smType);
    intent.putExtra("isQuickAlignMode", true);
    startActivity(intent);


  }

  /**
   * Makes the "Select Frequencies" phrase inside the error string a link that opens the frequency
   * list for the given range on the 3 GHz band. The string resource must contain that exact
   * phrase, since the span bounds come from its first occurrence.
   */
  private void setupTextClicks(Range range, int maxFreqCount) {
    SpannableString ss = new SpannableString(
        getString(R.string.err_frequency_restart));
    ClickableSpan clickableSpan = new ClickableSpan() {
      @Override
      public void onClick(@NonNull View widget) {
        InstallerLog.i(TAG, "Select Frequencies clicked");
        Intent intent = new Intent(ScanPMPAPScreen.this, ListOfFrequenciesScreen.class);
        intent.putExtra("RANGE", range);
        intent.putExtra("SelectedBand", getString(R.string.three_ghz));
        startActivity(intent);
      }

      @Override
      public void updateDrawState(@NonNull TextPaint ds) {
        super.updateDrawState(ds);
        // Applies the shared link colours on top of the default link styling.
        setupLinkTextColors(ds);
      }
    };

    final String text = ss.toString();
    final String runFreq = "Select Frequencies";

    int startRunRange = text.indexOf(runFreq);
    int endRunRange = startRunRange + runFreq.length();

    ss.setSpan(clickableSpan, startRunRange, endRunRange, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

    txtError.setVisibility(View.VISIBLE);
    txtError.setText(ss);
    txtError.setMovementMethod(LinkMovementMethod.getInstance());
  }

  @Override
  public void onFreqListError(Range range, int maxFreqCount) {
    runOnUiThread(() -> setupTextClicks(range, maxFreqCount));
  }

  /**
   * Expects at least eight columns in this order: frequency, MAC, DL RSSI, colour code, registered
   * SM count, auth flag (1 means enabled), auth fail count and bandwidth. Empty rows are skipped.
   */
  @Override
  public void onRowReceived(int table, Object[] row) {
    InstallerLog.d(TAG, "onRowReceived with columns count " + row.length);
    if (row.length > 0) {
      APScanResultModel scanResult = new APScanResultModel();
      scanResult.setApFrequencyInFloat("" + row[0]);
      scanResult.setApMacAddress("" + row[1]);
      scanResult.setDlRSSI(Utility.parseStringToFloat("" + row[2]));
      scanResult.setColorCode(Utility.parseStringToInt("" + row[3]));
      scanResult.setRegisteredSMCount(Utility.parseStringToInt("" + row[4]));
      scanResult.setApAuthEnabled(Utility.parseStringToInt("" + row[5]) == 1);
      scanResult.setApAuthFailCount(Utility.parseStringToInt("" + row[6]));
      scanResult.setApBandwidthByBand(Utility.parseStringToInt("" + row[7]));
      // Each result is linked to the current install summary row and to the current tower tag.
      scanResult.setSummaryID(installSummary.getDbID());
      scanResult.setTowerName(getTagValue());
      mAPResultList.add(scanResult);
      InstallerLog.d(TAG, "AP Objects details --- " + scanResult.toString());
    }
  }

  @Override
  public void onTableRetrieveError(int table, String error) {
    InstallerLog.e(TAG, "onTableRetrieveError :: Scan AP Result." + error);
    showError(error);
  }

  /**
   * Once the table ends, the collected rows are saved. A failed insert shows an error and keeps
   * the screen open; otherwise the tag is returned with RESULT_OK.
   */
  @Override
  public void onTableFinished(int table) {
    InstallerLog.d(TAG, "onTableFinished :: Scan AP Result.");
    saveAPResult();
    if (apResultSaveFailed) {
      showError("Unable to save scan results");
      return;
    }
    String tag = getTagValue();
    setResult(RESULT_OK, new Intent().putExtra("TowerTag", tag));
    finish();
  }

  private void saveAPResult() {
    APScanResultTable apScanResultTable = new APScanResultTable();
    // An insert failure is logged and recorded, so the screen does not finish with RESULT_OK.
    apResultSaveFailed = false;
    try {
      apScanResultTable.bulkInsert(mAPResultList);
    } catch (Exception e) {
      InstallerLog.e(TAG, e);
      apResultSaveFailed = true;
    }
  }

  /**
   * STATE_TAG is the tag-entry page; onCreate restores nothing for it.
   */
  enum ScreenState {
    STATE_TAG,
    STATE_LOADING,
    STATE_SCANNING
  }

  /**
   * One row per scanned bandwidth. Only the last row can show a spinner; every earlier row is
   * drawn as done.
   */
  private class BandwidthAdapter extends RecyclerView.Adapter<BandwidthAdapter.Holder> {

    /**
     * Starts true so the newest bandwidth shows a spinner until the scan reports completion;
     * volatile because it may be set from outside the UI thread.
     */
    private volatile boolean mScanInProgress = true;

    void setScanInProgress(boolean scanInProgress) {
      mScanInProgress = scanInProgress;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
      View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_scan_bandwidth, parent, false);
      return new Holder(view);
    }

    @Override
    public void onBindViewHolder(final Holder holder, final int position) {
      holder.bandwidth.setText(mCurrentBandwidths.get(position));
      // With three bandwidths during a scan, rows 0 and 1 show the done icon and row 2 shows the
      // spinner.
      if (position == getItemCount() - 1) {
        if (mScanInProgress) {
          holder.progressBar.setVisibility(View.VISIBLE);
          holder.imgScanDone.setVisibility(View.GONE);
        } else {
          InstallerLog.d(TAG, "Scan Completed and UI updated");
          holder.progressBar.setVisibility(View.GONE);
          holder.imgScanDone.setVisibility(View.VISIBLE);
        }
      } else {
        holder.progressBar.setVisibility(View.GONE);
        holder.imgScanDone.setVisibility(View.VISIBLE);
      }
      // Clears any click listener a recycled row may still hold, so rows are not clickable.
      holder.itemView.setOnClickListener(null);
    }

    @Override
    public int getItemCount() {
      return mCurrentBandwidths != null ? mCurrentBandwidths.size() : 0;
    }

    class Holder extends RecyclerView.ViewHolder {

      private TextView bandwidth;
      private ImageView imgScanDone;
      private ProgressBar progressBar;

      Holder(View itemView) {
        super(itemView);
        bandwidth = itemView.findViewById(R.id.tvBandwidth);
        imgScanDone = itemView.findViewById(R.id.scanDone);
        progressBar = itemView.findViewById(R.id.progressBar);
      }
    }
  }
}
