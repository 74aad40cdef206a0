/*
 * Keeps the HTTP session and login credentials in preferences through PrefManager, for
 * PMPHttpHelper to use. It also drives the dialogs shown after a failed login, where the user can
 * retry, cancel, or enter new credentials before logging in again. A separate check compares a
 * scan result's auth flag with a security value.
 */
package com.dallator.cnArcher.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.dallator.cnArcher.R;
import com.dallator.cnArcher.base.pref.PrefManager;
import com.dallator.cnArcher.database.APScanResultModel;

public class PMPUtils {

    private static final String PMP_HTTP_SESSION = "PMP_HTTP_SESSION";
    private static final String PMP_HTTP_USER = "PMP_HTTP_USER";
    private static final String PMP_HTTP_PASS = "PMP_HTTP_PASS";

    public static String getSession() {
        return PrefManager.getInstance().getString(PMP_HTTP_SESSION);
    }

    public static void setSession(String value) {
        PrefManager.getInstance().putString(PMP_HTTP_SESSION, value);
    }

    public static void removeSession() {
        PrefManager.getInstance().remove(PMP_HTTP_SESSION);
    }

    /**
     * Returns the saved username, or "admin" when none is stored or it is empty. The password
     * getter follows the same rule.
     */
    public static String getPMPUsername() {
        String username = PrefManager.getInstance().getString(PMP_HTTP_USER);
        return TextUtils.isEmpty(username) ? "admin" : username;
    }

    public static String getPMPPassword() {
        String pw = PrefManager.getInstance().getString(PMP_HTTP_PASS);
        return TextUtils.isEmpty(pw) ? "admin" : pw;
    }

    /**
     * Offers three choices: edit credentials and then log in, retry the login with the current
     * credentials, or cancel, which reports onLoginFail to the same callback.
     */
    public static void showPMPPasswordErrorDialog(Context context, PMPHttpHelper.LoginCallback callback) {
        DialogUtil.alert(context, R.string.login_failed, R.string.err_installer_creds,
                R.string.change_creds, R.string.retry, R.string.btn_cancel,
                (dialog, which) -> showPMPInstallerPasswordChangeDialog(context, callback),
                (dialog, which) -> PMPHttpHelper.getInstance().login(callback),
                (dialog, which) -> callback.onLoginFail("SNMP Permission error: login cancelled."));
    }

    /**
     * Shows two fields filled with the current credentials, or the defaults, with 24dp side
     * margins. The dialog cannot be dismissed, and OK is its only button. OK saves both values,
     * even if empty, and logs in again with the same callback.
     */
    private static void showPMPInstallerPasswordChangeDialog(Context context, PMPHttpHelper.LoginCallback callback) {
        AlertDialog.Builder internetAlert = new AlertDialog.Builder(context);
        internetAlert.setTitle(R.string.login_failed);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int leftPadding = OSUtil.dipToPixelsV1(context, 24.0F);
        params.setMargins(leftPadding, 0, leftPadding, 0);

        final EditText usernameET = new EditText(context);
        usernameET.setLayoutParams(params);
        usernameET.setInputType(InputType.TYPE_CLASS_TEXT);
        usernameET.setLines(1);
        usernameET.setMaxLines(1);
        usernameET.setHint(R.string.installer_username);
        usernameET.setText(getPMPUsername());
        layout.addView(usernameET, 0);

        final EditText passwordET = new EditText(context);
        passwordET.setLayoutParams(params);
        passwordET.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordET.setLines(1);
        passwordET.setMaxLines(1);
        passwordET.setHint(R.string.installer_password);
        passwordET.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_eye, 0);
        passwordET.setText(getPMPPassword());
        layout.addView(passwordET, 1);
        // Set unmasked eye button
        PasswordUtil.setUp(passwordET);

        internetAlert.setView(layout);

        internetAlert.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            String username = usernameET.getText().toString();
            String password = passwordET.getText().toString();
            PrefManager.getInstance().putString(PMP_HTTP_USER, username);
            PrefManager.getInstance().putString(PMP_HTTP_PASS, password);
            PMPHttpHelper.getInstance().login(callback);
        });

        internetAlert.setCancelable(false).show();
    }

    /**
     * Matches when auth is enabled and ssidSecurity is anything other than "0", or when auth is
     * disabled and it equals "0". ssidSecurity must not be null.
     */
    public static boolean isSecurityMatching(APScanResultModel nearAPScanResultModel, String ssidSecurity) {
        if (nearAPScanResultModel.isApAuthEnabled()) {
            return !ssidSecurity.equals("0");
        } else {
            return ssidSecurity.equals("0");
        }
    }
}
