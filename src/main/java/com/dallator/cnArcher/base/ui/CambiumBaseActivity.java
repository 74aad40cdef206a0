/*
 * Base activity for the app's screens. It tracks whether the activity is alive and visible,
 * manages one blocking progress dialog, and runs one background job at a time: startHandler starts
 * a thread that calls runAsync, and a main-thread Handler then calls onPostRunAsync. It also wraps
 * snackbars, dialogs, the keyboard and loaders. SNMP permission changes go through PMPHttpHelper
 * and always end in a logout. Quick-align and onboarding mode flags live in PrefManager and are
 * set or cleared according to the concrete subclass type during the lifecycle.
 */
package com.dallator.cnArcher.base.ui;

import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.dallator.cnArcher.CambiumApplication;
import com.dallator.cnArcher.R;
import com.dallator.cnArcher.activities.HomeActivity;
import com.dallator.cnArcher.base.pref.PrefManager;
import com.dallator.cnArcher.base.snmp.ISnmpManager;
import com.dallator.cnArcher.base.snmp.SNMPPermissionCallback;
import com.dallator.cnArcher.base.snmp.SnmpManager;
import com.dallator.cnArcher.features.cnPilot.ClaimActivity;
import com.dallator.cnArcher.features.quickalign.QuickAlignActivity;
import com.dallator.cnArcher.utils.CNMaestroUtils;
import com.dallator.cnArcher.utils.DialogUtil;
import com.dallator.cnArcher.utils.InstallerLog;
import com.dallator.cnArcher.utils.PMPHttpHelper;
import com.dallator.cnArcher.utils.Utility;
import com.google.android.material.snackbar.Snackbar;

public abstract class CambiumBaseActivity extends AppCompatActivity implements View
        .OnClickListener, SNMPPermissionCallback, LoaderManager.LoaderCallbacks<Cursor>, Runnable {

    private static final int MSG_POST_RUN_ASYNC = 1;
    protected String TAG;
    protected ProgressDialog progressDialog;
    private boolean isVisible = false;
    private boolean isAlive = false;
    /**
     * A single job slot: run reads these fields on the worker thread, and the handler resets the
     * code to -1 after delivering the result.
     */
    private Object mHandlerRequestData;
    private int mHandlerRequestCode = -1;
    private Object asycResult;
    /**
     * Read once in onCreate, so a later change to the preference is not seen until the activity is
     * created again.
     */
    private boolean isDemoMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TAG = getClass().getSimpleName();
        isDemoMode = getPrefManager().getBoolean("IsDemoMode");
        initProgressDialog();
        switchQuickAlignMode();
        switchOnBoardMode();
        isAlive = true;
    }

    /**
     * Layouts without R.id.toolbar skip setup; the up arrow is handled by onOptionsItemSelected as
     * a back press.
     */
    protected void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar == null)
            return;
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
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

    /**
     * WAKE_LOCK defaults to true and is applied again on every resume, so a changed preference
     * takes effect the next time the screen resumes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isVisible = true;
        boolean wake_lock = getPrefManager().getBoolean("WAKE_LOCK", true);
        getWindow().getDecorView().setKeepScreenOn(wake_lock);
    }

    @Override
    protected void onPause() {
        isVisible = false;
        super.onPause();
    }

    public boolean isAlive() {
        return isAlive;
    }

    @Override
    public void onClick(View v) {

    }

    protected boolean isVisible() {
        return isVisible;
    }

    private void initProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
    }

    protected PrefManager getPrefManager() {
        return PrefManager.getInstance();
    }

    /**
     * Uses the singleton with the stored SM IP; an invalid IP throws IllegalArgumentException, and
     * the current community string is kept.
     */
    protected ISnmpManager getSnmpManager() {
        return SnmpManager.getInstance(Utility.readSMIP());
    }

    public void showDialog(String message) {
        showDialog(getString(R.string.alert), message);
    }

    protected boolean isDemoMode() {
        return isDemoMode;
    }

    protected void showDialog(String title, String message) {
        DialogUtil.alert(this, title, message);
    }

    public void startProgressDialog() {
        startProgressDialog("");
    }

    /**
     * Ignored once the activity is finishing or not alive; an empty or null message shows "Please
     * wait.".
     */
    public void startProgressDialog(String message) {
        if (isAlive() && !isFinishing()) {
            if (progressDialog == null) {
                initProgressDialog();
            }
            if (!TextUtils.isEmpty(message)) {
                progressDialog.setMessage(message);
            } else {
                progressDialog.setMessage("Please wait.");
            }
            progressDialog.show();
        }
    }

    /**
     * Dismiss only runs while the dialog is showing and the activity is not finishing; cancel is
     * called afterwards regardless of that check.
     */
    public void stopProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
            progressDialog.dismiss();
        }
        progressDialog.cancel();
    }

    /**
     * For callers off the main thread, such as runAsync code.
     */
    protected void stopProgressDialogAsync() {
        runOnUiThread(this::stopProgressDialog);
    }

    protected void startHandler(int requestCode) {
        startHandler(requestCode, null, "");
    }

    protected void startHandler(int requestCode, Object requestData) {
        startHandler(requestCode, requestData, "");
    }

    /**
     * Stores the request, shows the dialog and starts a new thread with this activity as its
     * Runnable; the dialog is closed by mHandler when the job ends.
     */
    protected void startHandler(int requestCode, Object requestData, String progressMessage) {
        this.mHandlerRequestCode = requestCode;
        this.mHandlerRequestData = requestData;
        startProgressDialog(progressMessage);
        new Thread(this).start();
    }

    /**
     * Runs on the worker thread; the result is kept in a field and the message hands control back
     * to mHandler.
     */
    @Override
    public void run() {
        asycResult = runAsync(mHandlerRequestCode, mHandlerRequestData);
        mHandler.sendEmptyMessage(MSG_POST_RUN_ASYNC);
    }

    /**
     * Subclasses override this to do the background work; the default returns null.
     */
    protected Object runAsync(int requestCode, Object requestData) {
        return null;
    }

    protected void onPostRunAsync(int requestCode, Object result) {

    }

    public void showSnackbar(int msgResId, int actionResId, View.OnClickListener onClickListener) {
        showSnackbar(getString(msgResId), getString(actionResId), onClickListener);
    }

    /**
     * LENGTH_INDEFINITE keeps the snackbar up until its action is tapped or it is dismissed in
     * code.
     */
    public void showSnackbar(String msg, String action, View.OnClickListener onClickListener) {
        Snackbar.make(findViewById(android.R.id.content), msg, Snackbar.LENGTH_INDEFINITE)
                .setAction(action, onClickListener)
                .show();
    }

    public Snackbar createSnackbar(String msg) {
        return Snackbar.make(findViewById(android.R.id.content), msg, Snackbar.LENGTH_INDEFINITE);
    }

    public void showSnackbar(String msg) {
        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), msg, Snackbar
                .LENGTH_INDEFINITE);
        // The "OK" action only dismisses the snackbar.
        snackbar.setAction("OK", (v) -> snackbar.dismiss())
                .show();
    }

    public void showSnackbar(int msg) {
        showSnackbar(getString(msg));
    }

    /**
     * In demo mode the HTTP call is skipped and the success callback runs directly, so a logout
     * still happens.
     */
    protected void changeSNMPPermissionOnSM(boolean snmpPermission) {
        if (isDemoMode()) {
            onSNMPPermissionChanged(snmpPermission);
            return;
        }
        InstallerLog.i(TAG, "changeSNMPPermissionOnSM: to: " + snmpPermission);
        PMPHttpHelper smHttpHelper = PMPHttpHelper.getInstance();
        smHttpHelper.changeSNMPPermission(snmpPermission, this);
    }

    /**
     * Success and error both log out of the SM session.
     */
    @Override
    public void onSNMPPermissionChanged(boolean snmpPermission) {
        InstallerLog.i(TAG, "onSNMPPermissionChanged: " + snmpPermission);
        PMPHttpHelper.getInstance().logout(null);
    }

    @Override
    public void onSNMPPermissionError(boolean snmpPermission, String msg) {
        InstallerLog.e(TAG, "onSNMPPermissionError:(" + snmpPermission + "): " + msg);
        PMPHttpHelper.getInstance().logout(null);
    }

    protected void initLoader(int id) {
        initLoader(id, null);
    }

    /**
     * The first call creates the loader; later calls restart it so the new args are used.
     */
    protected void initLoader(int id, Bundle args) {
        if (getSupportLoaderManager().getLoader(id) == null)
            getSupportLoaderManager().initLoader(id, args, this);
        else
            getSupportLoaderManager().restartLoader(id, args, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    protected boolean isCnMestroSelected() {
        return !isDemoMode() && !CNMaestroUtils.getServerType().equals("3");
    }

    protected void showKeyboard(EditText editText) {
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(editText,
                InputMethodManager.SHOW_IMPLICIT);
    }

    public void hideKeyboard() {
        InputMethodManager inputMethodManager = ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE));
        if (inputMethodManager != null && getCurrentFocus() != null)
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
    }

    /**
     * Created on the thread that builds the activity, so handleMessage runs there. After onDestroy
     * clears isAlive, the result is dropped and the dialog is left alone.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_POST_RUN_ASYNC && isAlive()) {
                stopProgressDialog();
                onPostRunAsync(mHandlerRequestCode, asycResult);
                mHandlerRequestCode = -1;
            }
        }
    };

    protected void onBaseDataLoaded() {
        InstallerLog.i(TAG, "onBaseDataLoaded()");
    }

    protected void setupLinkTextColors(TextPaint ds) {
        ds.setUnderlineText(true);
        ds.setColor(ResourcesCompat.getColor(getResources(),R.color.colorPrimary, null));
    }

    public void publishProgress(String msg) {
        // Implementation of base class not required.
    }

    public void publishWarning(String msg) {
        // Implementation of base class not required.
    }

    public void startProgress(String msg) {
        // Implementation of base class not required.
    }

    public void stopProgress(boolean success) {
        // Implementation of base class not required.
    }

    public void stopProgressWithError(String msg) {
        // Implementation of base class not required.
    }

    public void toggleDeferOnBoarding(boolean isChecked, String unclaimedId) {
        // Implementation of base class not required.
    }

    /**
     * Re-applied on each start, so coming back to a quick-align or home screen restores that
     * screen's flag.
     */
    @Override
    protected void onStart() {
        super.onStart();
        switchQuickAlignMode();
    }

    /**
     * Only QuickAlignActivity and HomeActivity change the flag; other screens keep whatever was
     * stored last.
     */
    protected void switchQuickAlignMode() {
        if (this instanceof QuickAlignActivity) {
            setQuickAlignMode(true);
        } else if (this instanceof HomeActivity) {
            setQuickAlignMode(false);
        }
    }

    protected void setQuickAlignMode(boolean flag) {
        getPrefManager().put("isQuickAlignMode", flag);
    }

    protected boolean isQuickAlignMode() {
        return getPrefManager().getBoolean("isQuickAlignMode");
    }

    /**
     * Only HomeActivity and ClaimActivity change the onboarding flag; other screens inherit it.
     */
    protected void switchOnBoardMode() {
        if (this instanceof HomeActivity) {
            setOnBoardMode(false);
        } else if (this instanceof ClaimActivity) {
            setOnBoardMode(true);
        }
    }

    protected void setOnBoardMode(boolean flag) {
        getPrefManager().put("isOnboardMode", flag);
    }

    protected boolean isOnBoardMode() {
        return getPrefManager().getBoolean("isOnboardMode");
    }

    protected CambiumApplication getCambiumApplication() {
        return (CambiumApplication) getApplication();
    }

    protected boolean hasGPS() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
    }

    /**
     * Clears the mode flags owned by the closing screen type and dismisses a showing dialog;
     * isAlive is cleared before super so a late handler message is ignored.
     */
    @Override
    protected void onDestroy() {
        if (this instanceof QuickAlignActivity) {
            setQuickAlignMode(false);
        }

        if (this instanceof ClaimActivity) {
            setOnBoardMode(false);
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        isAlive = false;

        super.onDestroy();
    }
}
