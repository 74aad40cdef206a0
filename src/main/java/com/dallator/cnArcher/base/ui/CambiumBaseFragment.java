/*
 * Base fragment that gives its subclasses shared plumbing: a blocking progress dialog, snackbars
 * and alert dialogs, access to preferences and SNMP managers, string lookup that tolerates
 * detachment, and a shared in-progress flag. The progress dialog is built in onCreate and shown
 * and hidden through the start, stop and showError methods. Changing SNMP permission runs through
 * the singleton HTTP helper, or straight to the callback in demo mode. A password prompt and retry
 * loop sits between the request and the fragment's own onSNMPPermissionChanged and
 * onSNMPPermissionError handlers. Both default handlers log the result and then log out of the
 * HTTP helper.
 */
package com.dallator.cnArcher.base.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.dallator.cnArcher.CambiumApplication;
import com.dallator.cnArcher.R;
import com.dallator.cnArcher.activities.BaseDrawerActivity;
import com.dallator.cnArcher.base.pref.PrefManager;
import com.dallator.cnArcher.base.snmp.ISnmpManager;
import com.dallator.cnArcher.base.snmp.SNMPPermissionCallback;
import com.dallator.cnArcher.base.snmp.SnmpManager;
import com.dallator.cnArcher.model.SMType;
import com.dallator.cnArcher.utils.DialogUtil;
import com.dallator.cnArcher.utils.InstallerLog;
import com.dallator.cnArcher.utils.PMPHttpHelper;
import com.dallator.cnArcher.utils.PMPUtils;
import com.dallator.cnArcher.utils.Utility;
import com.google.android.material.snackbar.Snackbar;

import java.util.concurrent.atomic.AtomicBoolean;

import org.snmp4j.smi.OID;

public class CambiumBaseFragment extends Fragment implements View.OnClickListener, SNMPPermissionCallback {

    protected String TAG;
    /**
     * Busy flag shared through the methods at the end of the class; an AtomicBoolean so that a set
     * on one thread is seen by reads on another.
     */
    protected AtomicBoolean inProgress = new AtomicBoolean(false);

    /**
     * Built in onCreate from the current activity; null before that, which is why
     * startProgressDialog rebuilds it on demand.
     */
    private ProgressDialog progressDialog;

    /*################################################
     ###########  Override methods
     #################################################*/

    @CallSuper
    public void saveData() {
    }

    /**
     * validation data before saving data and ready to next step
     * @return - error message
     */
    public String validateData() {
        // An empty string means the data passed validation; subclasses return a non-empty error
        // message to block the next step.
        return "";
    }

    /**
     * Callback for ViewPager fragments, DON'T CALL
     */
    public void onPageSelectedInViewPager() {

    }

    /*################################################
     ###########  Common methods
     #################################################*/

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set here rather than at construction, so TAG is null for any logging that runs before
        // onCreate.
        TAG = getClass().getSimpleName();
        initProgressDialog();
    }

    /**
     * The dialog cannot be dismissed by the back key or an outside touch, so only
     * stopProgressDialog or showError closes it.
     */
    private void initProgressDialog(){
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
    }
    /**
     * get application<br>
     *
     * @return application
     */
    protected CambiumApplication getCambiumApplication() {
        // Throws if the fragment has no activity, since getActivity() is not checked for null.
        return (CambiumApplication) getActivity().getApplication();
    }

    protected PrefManager getPrefManager() {
        return PrefManager.getInstance();
    }

    protected ISnmpManager getSnmpManager() {
        // The agent address comes from the stored SM IP through Utility.readSMIP().
        return SnmpManager.getInstance(Utility.readSMIP());
    }

    protected ISnmpManager getSnmpManager(String agent, String pingCom){
        return SnmpManager.getInstance(agent, pingCom);
    }

    protected boolean isQuickAlignMode(){
        // Preference keys differ in case ("isQuickAlignMode" against "IsDemoMode") and must match
        // exactly where they are written.
        return getPrefManager().getBoolean("isQuickAlignMode");
    }


    /**
     * check is Demo mode or not
     */
    protected boolean isDemoMode() {
        return getPrefManager().getBoolean("IsDemoMode");
    }


    protected void showDialog(String msg) {
        showDialog(getString(R.string.alert), msg);
    }

    protected void showDialog(String title, String msg) {
        DialogUtil.alert(getActivity(), title, msg);
    }

    protected void showSnackbar(int msgId, int actionId, View.OnClickListener clickListener){
        showSnackbar(getString(msgId), getString(actionId), clickListener);
    }

    /**
     * LENGTH_INDEFINITE keeps the bar on screen until the action is tapped or another snackbar
     * replaces it.
     */
    protected void showSnackbar(String msg, String actionText, View.OnClickListener clickListener) {
        Snackbar
                .make(getActivity().findViewById(android.R.id.content), msg, Snackbar.LENGTH_INDEFINITE)
                .setAction(actionText, clickListener).show();
    }

    @Override
    public void onClick(View view) {

    }

    /**
     * show a notification
     */
    protected void showSnackbar(int msgId) {
        showSnackbar(getString(msgId));
    }

    /**
     * Show a notification
     */
    protected void showSnackbar(String msg) {
        final Snackbar snackbar =
                Snackbar.make(getActivity().findViewById(android.R.id.content), msg, Snackbar.LENGTH_INDEFINITE);
        // Indefinite duration, so an OK action is added as the only way to close this snackbar.
        snackbar.setAction(android.R.string.ok, view -> snackbar.dismiss()).show();
    }

    protected void startProgressDialog() {
        startProgressDialog("");
    }

    protected void startProgressDialog(int msgId) {
        startProgressDialog(getString(msgId));
    }

    protected void startProgressDialog(String message) {
        if (progressDialog == null) {
            initProgressDialog();
        }

        // A null or empty message falls back to the please_wait text, so startProgressDialog()
        // with no argument still shows wording.
        if( !TextUtils.isEmpty(message) ){
            progressDialog.setMessage(message);
        } else {
            progressDialog.setMessage(getString(R.string.please_wait));
        }
        progressDialog.show();
    }

    protected void stopProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            // The isShowing check makes repeated or unmatched stop calls harmless.
            progressDialog.cancel();
        }
    }

    protected void showError(String erroMsg) {
        // The dialog is closed first so it does not sit over the error. An empty message only
        // stops the dialog and shows nothing.
        stopProgressDialog();
        if (!TextUtils.isEmpty(erroMsg)) {
            showSnackbar(erroMsg);
        }
    }

    protected void changeSNMPPermissionOnSM(boolean enabled){
        // Demo mode skips the HTTP request and reports success at once with the requested value.
        if( isDemoMode() ){
            onSNMPPermissionChanged(enabled);
        }else{
            PMPHttpHelper.getInstance().changeSNMPPermission(enabled, new SNMPPermissionCallback() {
                @Override
                public void onSNMPPermissionChanged(boolean  isReadonly) {
                    CambiumBaseFragment.this.onSNMPPermissionChanged(isReadonly);
                }

                @Override
                public void onSNMPPermissionError(boolean isAuthError, String errorMsg) {
                    // Only this exact server message counts as a wrong stored password. Any other
                    // auth error is passed on unchanged to the fragment's error handler.
                    if( isAuthError && "Invalid user, authentication failed.".equals(errorMsg) ){
                        PMPUtils.showPMPPasswordErrorDialog(getActivity(), new PMPHttpHelper.LoginCallback() {
                            @Override
                            public void onLogin() {
                                // After a successful login the whole permission change is retried
                                // with the same enabled value.
                                changeSNMPPermissionOnSM(enabled);
                            }

                            @Override
                            public void onAuthFailed() {
                                // A failed password attempt reopens the same dialog with this
                                // callback, so the user is asked again until login succeeds or
                                // fails another way.
                                PMPUtils.showPMPPasswordErrorDialog(getActivity(), this);
                            }

                            @Override
                            public void onLoginFail(String errorMessage) {
                                // A login failure is reported as an auth error carrying the
                                // login's own message.
                                onSNMPPermissionError(true, errorMessage);
                            }
                        });
                    }else {
                        CambiumBaseFragment.this.onSNMPPermissionError(isAuthError, errorMsg);
                    }
                }
            });
        }
    }

    @Override
    public void onSNMPPermissionChanged(boolean enabled) {
        InstallerLog.i(TAG, "onSNMPPermissionChanged: " + enabled);
        // Both outcomes end with a logout, so every permission change leaves the HTTP session
        // closed.
        PMPHttpHelper.getInstance().logout(null);
    }

    @Override
    public void onSNMPPermissionError(boolean isAuthError, String erroMsg) {
        InstallerLog.e(TAG, "onSNMPPermissionError:(" + isAuthError + "): " + erroMsg);
        PMPHttpHelper.getInstance().logout(null);
    }

    protected void logAgentTimeout(OID oid) {
        try {
            // If the fragment is detached, getActivity() is null and this throws. The catch below
            // turns that into a log entry instead of a crash.
            String screenName = getActivity().getClass().getSimpleName();
            long timestamp = System.currentTimeMillis();
            String appVersion = null;
            SMType smType = null;
            if (getActivity() instanceof BaseDrawerActivity) {
                BaseDrawerActivity a = (BaseDrawerActivity) getActivity();
                appVersion = a.getSoftwareVersion();
                smType = a.getSmType();
            }
            // Fallbacks cover activities that are not BaseDrawerActivity or that report nothing.
            // For example, a plain activity logs UNKNOWN with version "N/A".
            if (smType == null) {
                smType = SMType.UNKNOWN;
            }
            if(TextUtils.isEmpty(appVersion))
                appVersion = "N/A";
            Utility.logAgentTimeout(screenName, smType, appVersion, oid, timestamp);
        } catch(Exception e) {
            InstallerLog.e(TAG, "Error logging agent timeout: " + e.getMessage());
            InstallerLog.e(TAG, e);
        }
    }

    public boolean inProgress() {
        // Subclasses may also read and write the protected field directly; these methods give
        // outside callers the same access.
        return inProgress.get();
    }

    public void turnOffInProgressFlag() {
        inProgress.set(false);
    }

    public void turnOnInProgressFlag(){
        inProgress.set(true);
    }

    public final String getStringValue(int resIds) {
        try {
            // Guards against getResources() throwing while detached. The caller gets placeholder
            // text in place of an exception, so the result is not always a real resource string.
            if (this.isAdded()) {
                return getResources().getString(resIds);
            }

            InstallerLog.d(TAG, "ELSE BLOCK getStringValue. fragment is not added.");
            return "Fragment is not attached to activity";
        } catch (Exception e) {
            InstallerLog.d(TAG, "Exception thrown in getStringValue. fragment is not added. " + e.getMessage());
            return "Exception, Fragment is not attached to activity";
        }
    }

    /**
     * Return the string for a res Id hanlding errors if the activity is no more active
     * @param resIds string for conversion
     * @return return string if activity is no more active else return err message
     */
    public final String getStringValue(int resIds, Object... data) {
        try {
            if (this.isAdded()) {
                // Same guard as above, with the format arguments applied by getString(int,
                // Object...).
                return getResources().getString(resIds, data);
            } else {
                return "Fragment is not attached to activity";
            }
        } catch (Exception e) {
            InstallerLog.d(TAG, "Exception thrown in getStringValue. fragment is not added. " + e.getMessage());
            return "Exception, Fragment is not attached to activity";
        }
    }
}
