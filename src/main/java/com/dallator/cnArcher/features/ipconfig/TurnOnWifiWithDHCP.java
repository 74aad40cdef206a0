/*
 * Screen that checks whether the device can reach the cloud server after the Wi-Fi/DHCP step, then
 * opens cloud login or shows recovery options. In normal mode it relies on a headless
 * TurnOnWifiWithDHCPFragment, found again by its tag after recreation, and reads back that
 * fragment's state (test done, internet connected, error, status message). In skip-Wi-Fi mode the
 * activity checks internet itself and offers a retry snackbar. Progress appears as rows in the
 * RecyclerView through a ProgressAdapter, which startProgress must create before publishProgress
 * or showErrorForRetry use it. A failed check hides the list and shows the error, defer-onboard or
 * finish-quick-align layouts plus Next, which runs the internet check again asynchronously.
 */
package com.dallator.cnArcher.features.ipconfig;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallator.cnArcher.R;
import com.dallator.cnArcher.activities.BaseDrawerActivity;
import com.dallator.cnArcher.base.pref.PrefManager;
import com.dallator.cnArcher.base.ui.ProgressAdapter;
import com.dallator.cnArcher.features.installsummary.InstallationSummary;
import com.dallator.cnArcher.features.login.CloudLoginActivity;
import com.dallator.cnArcher.features.notes.InstallerNotesScreen;
import com.dallator.cnArcher.model.ProgressStatus;
import com.dallator.cnArcher.utils.CNMaestroUtils;
import com.dallator.cnArcher.utils.InstallerLog;
import com.dallator.cnArcher.utils.NetworkBinding;
import com.dallator.cnArcher.utils.NetworkUtil;
import com.google.android.material.snackbar.Snackbar;

/**
 * This screen would display the DHCP running information. This activity will call off fragment implementation.
 */

public class TurnOnWifiWithDHCP extends BaseDrawerActivity implements NetworkUtil.InternetTestCallback, DHCPCallback {

	private static final String TAG = TurnOnWifiWithDHCP.class.getSimpleName();
	private LinearLayout llErrorHandler, llDeferOnboard, llFinishQuickAlign;
	/**
	 * MAC of the claimed SM, taken from the launching intent on first start or from saved state
	 * after recreation, and handed on to cloud login.
	 */
	private String claimedSMMacAddress;
	/**
	 * Stays null in skip-Wi-Fi mode, where no fragment is added.
	 */
	private TurnOnWifiWithDHCPFragment mDHCPFragment;
	private RecyclerView recyclerView;
	/**
	 * Replaced on every startProgress call, so earlier progress rows are dropped.
	 */
	private ProgressAdapter adapter;
	/**
	 * Read once in onCreate from preferences; it decides whether llErrorHandler is shown alongside
	 * the other recovery layouts.
	 */
	private boolean isSkipWifiMode;
	/**
	 * Compared with "2" to pick the Next button text and to decide whether Next skips the internet
	 * check.
	 */
	private String serverType;
	private static final String SETTINGS_PACKAGE = "com.android.settings";
	/**
	 * Explicit component for the system data usage screen; the click handler catches the failure
	 * when a device lacks this activity.
	 */
	private static final String SETTINGS_CLASS_DATA_USAGE_SETTINGS = SETTINGS_PACKAGE +
			".Settings$DataUsageSummaryActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NetworkBinding.disableWifiBinding(PrefManager.VALUE_AUTO_BINDING_WIFI_OFF);
		serverType = CNMaestroUtils.getServerType();
		setContentView(R.layout.activity_wifi_dhcp);
		llErrorHandler = findViewById(R.id.llErrorHandler);
		llDeferOnboard = findViewById(R.id.llDeferOnboard);
		llFinishQuickAlign = findViewById(R.id.llFinishQuickAlign);
		setupTextViewClicks();
		// After recreation the saved value takes priority over the intent extra, matching what
		// onSaveInstanceState stores.
		if (savedInstanceState != null) {
			claimedSMMacAddress = savedInstanceState.getString("ClaimedSMMacAddress");
		} else {
			claimedSMMacAddress = getIntent().getStringExtra("ClaimedSMMacAddress");
		}

		recyclerView = findViewById(com.dallator.cnMaestro.installer.R.id.recyclerView);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));

		// Must run before any progress call, because it creates the adapter that publishProgress
		// and showErrorForRetry use.
		startProgress(null);

		/********* Instantiating headless fragment which would call off DHCP related operations ***********/
		isSkipWifiMode = getPrefManager().getBoolean("IsSkipWifiModeActive");

		// Skip-Wi-Fi mode bypasses the fragment entirely and checks internet directly.
		if (isSkipWifiMode) {
			NetworkBinding.disableWifiBinding(PrefManager.VALUE_AUTO_BINDING_WIFI_OFF);
			checkInternet();
		} else {

			// Looking the fragment up by tag lets a recreated activity pick up the existing test
			// instead of starting a second one.
			mDHCPFragment = (TurnOnWifiWithDHCPFragment) getSupportFragmentManager().
					findFragmentByTag(TurnOnWifiWithDHCPFragment.class.getSimpleName());

			if (mDHCPFragment == null) {
				InstallerLog.d(TAG, "Creating the new Fragment");
				mDHCPFragment = new TurnOnWifiWithDHCPFragment();
				getSupportFragmentManager().beginTransaction().add(mDHCPFragment,
						TurnOnWifiWithDHCPFragment.class.getSimpleName()).commit();
			} else {
				// Restores the screen from the restored fragment's state. A finished test with
				// internet goes straight to login, and a finished test without internet shows the
				// recovery layouts. An unfinished test shows its error or its latest status row.
				if (mDHCPFragment.isTestDone()) {
					if (mDHCPFragment.isInternetConnected()) {
						onDHCPTestComplete(true);
					} else {
						stopProgress(false);
					}
				} else {
					if (mDHCPFragment.isError()) {
						stopProgressWithError(mDHCPFragment.getProgressStatusMsg());
					} else {
						publishProgress(mDHCPFragment.getProgressStatusMsg());
					}
				}
			}
		}

	}

	/********************* Checks the internet access and either proceeds to login or offers a retry ************/
	private void checkInternet() {
		// This row becomes the last item that showErrorForRetry marks as an error or that Retry
		// sets back to in progress.
		publishProgress("Trying to connect to cnMaestro");
		if (NetworkUtil.isInternetAvailable()) {
			// Success goes through onInternetTestDone, which posts to the UI thread, rather than
			// calling onDHCPTestComplete directly.
			onInternetTestDone(true);
		} else {
			showErrorForRetry();
		}
	}

	/********************* Retry the network access if the network is not available cnMaestro  *********************/
	private void showErrorForRetry() {
		// Posted to the UI thread because it changes views and shows a snackbar.
		runOnUiThread(() -> {
			adapter.updateLastItem(ProgressStatus.ERROR);
			// Both branches offer the defer-onboard layout (outside quick-align mode); skip-Wi-Fi
			// mode also shows the general error layout.
			if (isSkipWifiMode) {
				llErrorHandler.setVisibility(View.VISIBLE);
				makeDeferOnboardLoayoutVisible();
			} else {
				makeDeferOnboardLoayoutVisible();
			}
			Snackbar snackbar = createSnackbar("Not able to connect to cnMaestro. Check you network and retry.");
			// Retry sets the failed row back to in progress and re-runs checkInternet, which adds
			// a new status row; another failure comes back here with a fresh snackbar.
			snackbar.setAction(R.string.retry, (view) -> {
				adapter.updateLastItem(ProgressStatus.IN_PROGRESS);
				checkInternet();
				snackbar.dismiss();
			}).show();
		});
	}

	private void makeDeferOnboardLoayoutVisible() {
		// Deferring onboarding is not offered in quick-align mode.
		if (!isQuickAlignMode()) {
			llDeferOnboard.setVisibility(View.VISIBLE);
		}
	}

	/*************************** Progressbar Related operations and it is displayed on recyclerview list ***********************/
	@Override
	public void startProgress(String statusMsg) {
		// A fresh adapter replaces any earlier one, and the error and defer-onboard layouts are
		// hidden so only the progress list shows.
		adapter = new ProgressAdapter();
		recyclerView.setAdapter(adapter);
		recyclerView.setVisibility(View.VISIBLE);
		llErrorHandler.setVisibility(View.GONE);
		llDeferOnboard.setVisibility(View.GONE);
	}

	@Override
	public void publishProgress(final String statusMsg) {
		// Posted to the UI thread so callers on other threads can use it; the list is made visible
		// again in case stopProgress hid it.
		runOnUiThread(() -> {
			if (recyclerView != null) {
				recyclerView.setVisibility(View.VISIBLE);
				adapter.publishProgress(statusMsg);
			}
		});
	}

	@Override
	public void stopProgressWithError(String error) {
		InstallerLog.d(TAG, "stopProgressWithError.");
		// Handled like a finished test without internet, with the stop posted to the UI thread.
		runOnUiThread(() -> {
			stopProgress(false);
		});
	}

	/************************ Removes the fragment and shows the error handling layouts when the test failed ************/
	@Override
	public void stopProgress(boolean isDHCPAlreadyInProgress) {

		InstallerLog.d(TAG, "stopProgress. Internet active. " + isDHCPAlreadyInProgress);
		try {
			// Once a result is in, the headless fragment is removed so a later recreation does not
			// find it again; any exception from the removal is only logged.
			getSupportFragmentManager().beginTransaction().remove(mDHCPFragment).commit();
		} catch (Exception e) {
			InstallerLog.e(TAG, e);
		}

		// With true, only the fragment is removed and the screen stays as it is. With false, the
		// progress list is swapped for the recovery layouts and Next is shown.
		if (!isDHCPAlreadyInProgress) {
			recyclerView.setVisibility(View.GONE);

			// Quick-align mode offers finishing quick-align instead of deferring onboarding;
			// skip-Wi-Fi mode adds llErrorHandler in either case.
			if (isQuickAlignMode()) {
				if (isSkipWifiMode) {
					llErrorHandler.setVisibility(View.VISIBLE);
					llFinishQuickAlign.setVisibility(View.VISIBLE);
				} else {
					llFinishQuickAlign.setVisibility(View.VISIBLE);
				}
			} else {
				if (isSkipWifiMode) {
					llErrorHandler.setVisibility(View.VISIBLE);
					llDeferOnboard.setVisibility(View.VISIBLE);
				} else {
					llDeferOnboard.setVisibility(View.VISIBLE);
				}
			}
			// Next is hidden while a check runs and when it is inflated, so this is where it
			// reappears for another attempt.
			btnNext.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onDHCPTestComplete(boolean isDHCPAlreadyInProgress) {
		InstallerLog.d(TAG, "onDHCPTestComplete. " + "isConnectedToInternet : " + isDHCPAlreadyInProgress);
		// True comes from a successful internet check, a finished fragment test with internet, or
		// Next when the server type is "2", and it leads to cloud login.
		if (isDHCPAlreadyInProgress) {
			/******************** Goes to cloud login screen *****************/
			Intent intent = new Intent(this, CloudLoginActivity.class);
			intent.putExtra("ClaimedSMMacAddress", claimedSMMacAddress);
			intent.putExtra("WorkOrderID", workOrderId);
			intent.putExtra("isQuickAlignMode", isQuickAlignMode());
			intent.putExtra("InstallSummary", installSummary);
			intent.putExtra("SM_TYPE", smType);
			// The MAC, work order, mode, install summary and SM type travel with the intent, and
			// finish removes this screen from the back stack.
			startActivity(intent);
			finish();
		} else {
			// Shows the recovery layouts and Next before the snackbar explains the failure.
			stopProgress(false);
			showSnackbar("Internet not available on your device.");
		}
	}

	/************************* Save the mac address during rotation ****************/
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Read back in onCreate whenever savedInstanceState is non-null.
		outState.putString("ClaimedSMMacAddress", claimedSMMacAddress);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onInternetTestDone(boolean isInternetAvailable) {
		// Posted to the UI thread because the asynchronous check started from Next may call back
		// off it, and onDHCPTestComplete changes views and starts activities.
		runOnUiThread(() -> {
			onDHCPTestComplete(isInternetAvailable);
		});
	}


	@Override
	protected void onNextButtonInflated(Button nextButton) {
		if ("2".equals(serverType)) {
			nextButton.setText("Check Network And Proceed");
		} else {
			nextButton.setText("Check Internet And Proceed");
		}
		// Next starts hidden and appears only after stopProgress(false).
		nextButton.setVisibility(View.GONE);
	}

	@Override
	protected void onNextButtonClicked(View view) {
		// For server type "2" no internet check runs, and the flow goes straight to cloud login.
		if ("2".equals(serverType)) {
			onDHCPTestComplete(true);
		} else {
			// Hidden while the check runs so it cannot be started twice; the result arrives in
			// onInternetTestDone.
			btnNext.setVisibility(View.GONE);
			publishProgress("Checking Internet on device");
			NetworkUtil.isInternetAvailableAsync(this);
		}
	}

	private void setupTextViewClicks() {
		TextView txtMsg1 = findViewById(R.id.txtMsg1);
		TextView txtMsg2 = findViewById(R.id.txtMsg2);
		TextView txtMsg4 = findViewById(R.id.txtMsg4);
		TextView txtMsg5 = findViewById(R.id.txtMsg5);
		TextView txtMsg6 = findViewById(R.id.txtMsg6);

		SpannableString str1, str2, str4, str5, str6;

		// One span object serves two strings; it opens the system Wi-Fi settings and is drawn by
		// setupLinkTextColors like the other links.
		ClickableSpan wifiSettingsSpan = new ClickableSpan() {
			@Override
			public void onClick(@NonNull View widget) {
				startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
			}

			@Override
			public void updateDrawState(TextPaint ds) {
				super.updateDrawState(ds);
				setupLinkTextColors(ds);
			}
		};

		ClickableSpan dataUsageSpan = new ClickableSpan() {
			@Override
			public void onClick(@NonNull View widget) {
				// If the data usage activity is missing, the ActivityNotFoundException is logged
				// and nothing opens.
				try {
					final Intent intent = new Intent(Intent.ACTION_MAIN, null);
					intent.setComponent(new ComponentName(SETTINGS_PACKAGE,
							SETTINGS_CLASS_DATA_USAGE_SETTINGS));
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					InstallerLog.e(TAG, "Data settings usage Activity is not present");
				}
			}

			@Override
			public void updateDrawState(TextPaint ds) {
				super.updateDrawState(ds);
				setupLinkTextColors(ds);
			}
		};

		// Marks onboarding as deferred in the install summary before opening the installation
		// summary screen.
		ClickableSpan deferOnboardSpan = new ClickableSpan() {
			@Override
			public void onClick(@NonNull View widget) {
				installSummary.setOnBoardingStatus("Deferred OnBoarding");
				installSummary.setOnBoardingDetails("Not onboarded yet!");
				Intent intent = new Intent(TurnOnWifiWithDHCP.this, InstallationSummary.class);
				intent.putExtra("WorkOrderID", workOrderId);
				intent.putExtra("InstallSummary", installSummary);
				intent.putExtra("SM_TYPE", smType);
				startActivity(intent);
			}

			@Override
			public void updateDrawState(TextPaint ds) {
				super.updateDrawState(ds);
				setupLinkTextColors(ds);
			}
		};

		// Marks onboarding as skipped, then opens installer notes.
		ClickableSpan skipOnboardSpan = new ClickableSpan() {
			@Override
			public void onClick(@NonNull View widget) {
				installSummary.setOnBoardingStatus("Skipped OnBoarding");
				installSummary.setOnBoardingDetails("Installer choose to skip SM OnBoarding!");
				Intent intent = new Intent(TurnOnWifiWithDHCP.this, InstallerNotesScreen.class);
				intent.putExtra("WorkOrderID", workOrderId);
				intent.putExtra("InstallSummary", installSummary);
				intent.putExtra("SM_TYPE", smType);
				startActivity(intent);
			}

			@Override
			public void updateDrawState(TextPaint ds) {
				super.updateDrawState(ds);
				setupLinkTextColors(ds);
			}
		};

		// Opens installer notes without changing the onboarding status.
		ClickableSpan finishNotesSpan = new ClickableSpan() {
			@Override
			public void onClick(@NonNull View widget) {
				Intent intent = new Intent(TurnOnWifiWithDHCP.this, InstallerNotesScreen.class);
				intent.putExtra("WorkOrderID", workOrderId);
				intent.putExtra("InstallSummary", installSummary);
				intent.putExtra("SM_TYPE", smType);
				startActivity(intent);
			}

			@Override
			public void updateDrawState(TextPaint ds) {
				super.updateDrawState(ds);
				setupLinkTextColors(ds);
			}
		};
		str1 = new SpannableString(getString(R.string.wifi_dhcp_error_solution_1));
		// These offsets are fixed character positions in the string resource, so any rewording or
		// translation of that text needs new offsets.
		str1.setSpan(wifiSettingsSpan, 36, 49, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		str2 = new SpannableString(getString(R.string.wifi_dhcp_error_solution_2));
		str2.setSpan(wifiSettingsSpan, 22, 35, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		str2.setSpan(dataUsageSpan, 51, 63, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		str4 = new SpannableString(getString(R.string.wifi_dhcp_error_solution_4));
		// The link runs from the first "on-board" to the end of the text, so the resource must
		// contain that word; otherwise indexOf gives -1, which setSpan rejects as a start.
		str4.setSpan(deferOnboardSpan, str4.toString().indexOf("on-board"), str4.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		str5 = new SpannableString(getString(R.string.wifi_dhcp_error_solution_5));
		// Same rule as above with "finish": the link covers the first occurrence through the end
		// of the text.
		str5.setSpan(skipOnboardSpan, str5.toString().indexOf("finish"), str5.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		str6 = new SpannableString(getString(R.string.wifi_dhcp_error_solution_6));
		str6.setSpan(finishNotesSpan, str6.toString().indexOf("finish"), str6.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		txtMsg1.setText(str1);
		txtMsg2.setText(str2);
		txtMsg4.setText(str4);
		txtMsg5.setText(str5);
		txtMsg6.setText(str6);

		// LinkMovementMethod routes taps to the ClickableSpans; without it the links are drawn but
		// do not respond.
		txtMsg1.setMovementMethod(LinkMovementMethod.getInstance());
		txtMsg2.setMovementMethod(LinkMovementMethod.getInstance());
		txtMsg4.setMovementMethod(LinkMovementMethod.getInstance());
		txtMsg5.setMovementMethod(LinkMovementMethod.getInstance());
		txtMsg6.setMovementMethod(LinkMovementMethod.getInstance());
	}
}
