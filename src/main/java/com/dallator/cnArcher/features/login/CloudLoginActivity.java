/*
 * Drives the login step that comes before onboarding an SM. It works out which kind of server to
 * use (cloud, on-premises or invalid), fills the URL and username fields, checks the input and
 * hands the credentials to a CloudLoginFragment that does the login and reports back through the
 * listener callbacks. The fragment calls publishProgress and stopProgressWithError to switch the
 * flipper between progress and form, onUserSessionAlive to turn the button into a retry, and
 * onDeviceFetched to continue to the onboarding screen. In automated installs the activity instead
 * returns the entered credentials, or a defer or skip code, to its caller through setResult.
 * Clickable help text offers defer, skip and finish paths, and in quick-align mode a location
 * callback leads to the installer notes screen.
 */
package com.dallator.cnArcher.features.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.dallator.cnArcher.R;
import com.dallator.cnArcher.activities.BaseDrawerActivity;
import com.dallator.cnArcher.features.installsummary.InstallationSummary;
import com.dallator.cnArcher.features.notes.InstallerNotesScreen;
import com.dallator.cnArcher.features.onboard.LocationUpdateCallback;
import com.dallator.cnArcher.features.onboard.OnboardDevice;
import com.dallator.cnArcher.model.Device;
import com.dallator.cnArcher.utils.CNMaestroUtils;
import com.dallator.cnArcher.utils.InstallerLog;
import com.dallator.cnArcher.utils.PasswordUtil;
import com.dallator.cnArcher.utils.ValidationUtils;
import com.google.gson.Gson;

public class CloudLoginActivity extends BaseDrawerActivity implements CloudLoginFragment.OnDeviceFetchedListener,
        CloudLoginFragment.UserSessionListener, CloudLoginFragment.DeferOnBoardListener {

    /**
     * Result codes returned to the caller in automated installs when the installer taps the defer
     * or skip link. Both are negative, so they cannot collide with RESULT_OK (-1) or
     * RESULT_CANCELED (0).
     */
    public static final int RESULT_DEFERED_ONBOARD = -2;
    public static final int RESULT_ONBOARDING_SKIPPED = -3;

    private static final String TAG = CloudLoginActivity.class.getSimpleName();
    public static final int LIMIT = 50;
    public static final int AP_LIMIT = 100;
    private ViewFlipper flipper;
    private EditText etUrl;
    private EditText etUsername;
    private EditText etPassword;
    private Button btnLogin;
    private TextView txtProgress;
    private TextView txtError;
    private CloudLoginFragment mFragment;
    /**
     * Set in onCreate and cleared on the first resume that gets past the server-type check, so the
     * login fragment is created and added only once per activity instance.
     */
    private boolean fromInit = false;
    private LinearLayout llloginFields;
    private String serverType = "3"; //  initialized to invalid serverType
    /**
     * MAC of the SM to onboard. onCreate puts it in colon-separated form, and it is passed to the
     * login fragment.
     */
    private String claimedSMMacAddress;
    /**
     * Reported by the fragment. When true, the login form is hidden and the next button retries
     * through onLoggedIn instead of logging in again.
     */
    private boolean isUserSessionAlive;
    private LinearLayout llDeferOnboard;
    private boolean isEngMode;
    /**
     * True when the install summary already records a deferred onboarding; the server URL and
     * username then come from the summary instead of the app settings.
     */
    private boolean isDeferredOnBoarding = false;
    private LinearLayout llFinishQuickAlign;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_login, true);
        // The MAC comes from the intent extra if present, otherwise from the install summary; in
        // both cases hyphens become colons.
        claimedSMMacAddress = getIntent().getStringExtra("ClaimedSMMacAddress");

        if (!TextUtils.isEmpty(claimedSMMacAddress) && claimedSMMacAddress.contains("-")) {
            claimedSMMacAddress = claimedSMMacAddress.replace("-", ":");
        }
        if (TextUtils.isEmpty(claimedSMMacAddress)) {
            claimedSMMacAddress = installSummary.getMac().replace("-", ":");
        }

        if (installSummary.hasDeferredOnBoarding()) {
            isDeferredOnBoarding = true;
        }
        // Insert a colon after every two characters of a MAC address given without separators
        if (!claimedSMMacAddress.contains(":")) {
            // Worked example: "AABBCCDDEEFF" moves i to 2, 4, 6, 8 and 10, appending "AA:" through
            // "EE:". At i = 12, which is no longer below the length, it appends the tail "FF",
            // giving "AA:BB:CC:DD:EE:FF". An odd length such as "ABC" ends as "AB:C", and an empty
            // string stays empty.
            String strMacAddress = claimedSMMacAddress.substring(0);
            claimedSMMacAddress = "";
            int i = 0;
            for (; i < strMacAddress.length(); ) {
                if ((i += 2) >= strMacAddress.length()) {
                    claimedSMMacAddress += strMacAddress.substring(i - 2);
                } else {
                    claimedSMMacAddress += strMacAddress.substring(i - 2, i) + ":";
                }
            }
        }
        flipper = findViewById(com.dallator.cnMaestro.installer.R.id.flipper);
        txtError = findViewById(R.id.txtError);
        txtProgress = findViewById(R.id.txtProgress);
        etUrl = findViewById(R.id.etUrl);
        etUsername = findViewById(R.id.etUsername);
        etPassword = findViewById(R.id.etPassword);
        llDeferOnboard = findViewById(R.id.llDeferOnboard);
        llloginFields = findViewById(R.id.loginFieldLayout);
        llFinishQuickAlign  = findViewById(R.id.llFinishQuickAlign);
        setupTextViewClicks();
        fromInit = true;
        // Engineering mode is read once here; it decides whether a cloud URL is checked in
        // onNextButtonClicked.
        isEngMode = getPrefManager().getBoolean("IsEngineeringMode");
        PasswordUtil.setUp(etPassword);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The server type is worked out again on every resume: "1" is cloud and "2" on-premises,
        // as the log lines show, and "3" means no usable settings. A deferred onboarding decides
        // by the saved URL, quick align by whether the URL contains the fixed cloud host name, and
        // the default path uses the app-wide setting.
        if (isDeferredOnBoarding) {
            if (TextUtils.isEmpty(installSummary.getServerURL())) {
                serverType = "3";
            } else {
                if (ValidationUtils.isCloudURL(installSummary.getServerURL())) {
                    InstallerLog.d(TAG, "Deferred OnBoarding: serverType: CLOUD");
                    serverType = "1";
                } else {
                    InstallerLog.d(TAG, "Deferred OnBoarding: serverType: ON_PREMISES");
                    serverType = "2";
                }
            }
        } else if(installSummary.isQuickAlign()){
            if(installSummary.getServerURL().contains("cloud.dallator.com")) {
                serverType = "1";
            }else{
                serverType = "2";
            }
        } else {
            serverType = CNMaestroUtils.getServerType();
        }
        // Automated installs never create the login fragment; they only fill the form and show any
        // error passed in "errorMessage". The defer link appears only when such an error exists
        // and the install is not quick align.
        if(installSummary.isAutomated()) {
            fillData();
            String err = getIntent().getStringExtra("errorMessage");
            stopProgressWithError(!TextUtils.isEmpty(err)?err:"");
            if (!TextUtils.isEmpty(err)  && !(installSummary.isQuickAlign())) {
                llDeferOnboard.setVisibility(View.VISIBLE);
            } else {
                llDeferOnboard.setVisibility(View.GONE);
            }
        } else {
            // With invalid settings the method returns before fromInit is cleared, so the fragment
            // is added on a later resume once the settings are valid.
            if (serverType.equals("3")) {
                stopProgressWithError(getString(R.string.err_invalid_settings));
                // btnLogin is assigned only in onNextButtonInflated, so this depends on the
                // toolbar having inflated the button before the first resume.
                btnLogin.setEnabled(false);
                return;
            } else {
                // Only the invalid-settings error is cleared here; any other error from an earlier
                // attempt stays visible.
                if (txtError.getVisibility() == View.VISIBLE && txtError.getText().equals(getString(R.string.err_invalid_settings))) {
                    txtError.setText("");
                    txtError.setVisibility(View.GONE);
                    btnLogin.setEnabled(true);
                }
            }
            fillData();
            if (fromInit) {
                fromInit = false;
                // The fragment is added without a container view, so it has no UI of its own and
                // reports back only through the listener interfaces. The location callback is
                // attached only in quick-align mode.
                mFragment = CloudLoginFragment.newInstance(claimedSMMacAddress, installSummary);
                if(installSummary.isQuickAlign()){
                    mFragment.setLocationUpdateCallback(locationUpdateCallback);
                }
                getSupportFragmentManager().beginTransaction().add(mFragment, "CloudLoginFragment").commit();
                btnLogin.setText(R.string.login);
                btnLogin.setEnabled(true);
                flipper.setDisplayedChild(1);
                llDeferOnboard.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Picks the URL and username by mode. A deferred onboarding reuses the summary's values, and
     * quick align uses the summary URL with an empty username. The default path reads the
     * configured server URL and the username saved for the current server type. The URL field is
     * editable only for "2", and quick align leaves its enabled state unchanged.
     */
    private void fillData() {
        String url;
        String userName;
        if (isDeferredOnBoarding) {
            url = installSummary.getServerURL();
            userName = installSummary.getUserID();
            etUrl.setEnabled(serverType.equals("2")); // Url Field will be editable only for an on-premises server
        } else if(installSummary.isQuickAlign()){
            url = installSummary.getServerURL();
            userName = "";
        } else {
            url = CNMaestroUtils.getCnMaestroServerURL();
            userName = getPrefManager().getString(serverType.equals("1") ? "UserID" : "onPremisesUserID");
            etUrl.setEnabled(serverType.equals("2")); // Url Field will be editable only for an on-premises server
        }
        etUrl.setText(url);
        etUsername.setText(userName);
    }

    @Override
    public void publishProgress(String progress) {
        // Switches the flipper to child 0 with the progress text and disables the button so a
        // second login cannot start. stopProgressWithError later re-enables the button and returns
        // to child 1.
        btnLogin.setText(R.string.next);
        btnLogin.setEnabled(false);
        txtProgress.setText(progress);
        llDeferOnboard.setVisibility(View.INVISIBLE);
        flipper.setDisplayedChild(0);
    }

    /**
     * Invoked when any exception occurred during the login.
     *
     * @param error error message describing reason for failure to login
     */
    @Override
    public void stopProgressWithError(String error) {
        InstallerLog.e(TAG, error);
        // An empty message hides the error line; onBoardDevice passes "" to reset the form in this
        // way before leaving.
        if (TextUtils.isEmpty(error)) {
            txtError.setVisibility(View.GONE);
        } else {
            DrawableCompat.setTint(txtError.getCompoundDrawables()[0],
                    ContextCompat.getColor(this, R.color.color_red));
            txtError.setText(error);
            txtError.setVisibility(View.VISIBLE);
        }
        // With a live session the credentials are no longer needed. The fields are hidden and the
        // button becomes Retry, which onNextButtonClicked routes to the fragment's onLoggedIn.
        if (!isUserSessionAlive) {
            llloginFields.setVisibility(View.VISIBLE);
            btnLogin.setText(R.string.login);
            btnLogin.setEnabled(true);
        } else {
            llloginFields.setVisibility(View.GONE);
            btnLogin.setText(R.string.retry);
            btnLogin.setEnabled(true);
        }

        flipper.setDisplayedChild(1);
        // In quick align the finish link replaces the defer link.
        if(!installSummary.isQuickAlign()){
            llDeferOnboard.setVisibility(View.VISIBLE);
            llFinishQuickAlign.setVisibility(View.GONE);
        }else{
            llDeferOnboard.setVisibility(View.GONE);
            llFinishQuickAlign.setVisibility(View.VISIBLE);
        }
    }

    @Override
    /**
     * Invoked when toolbar inflated the next button view.
     *
     * @param button next button
     */
    protected void onNextButtonInflated(Button button) {
        btnLogin = button;
        //Disabling next button (go_next button) on start of screen,
        //as we don't allow user to click next button until logged-in.
        btnLogin.setEnabled(false);
    }

    @Override
    /**
     * Invoked when next button is clicked. Validates the login fields before logging in.
     */
    protected void onNextButtonClicked(View v) {
        txtError.setText("");
        txtError.setVisibility(View.GONE);
        // Checks run in this order: a live session retries, then an empty username fails, then an
        // empty password fails. Each failure goes through stopProgressWithError, which re-enables
        // the button.
        if (isUserSessionAlive) {
            mFragment.onLoggedIn();
        } else {
            if (TextUtils.isEmpty(etUsername.getText())) {
                stopProgressWithError(getString(R.string.err_username));
            } else if (TextUtils.isEmpty(etPassword.getText())) {
                stopProgressWithError(getString(R.string.err_password));
            } else if (installSummary.isAutomated()) {
                // Automated installs do not log in here; the credentials are returned to the
                // caller untrimmed, with RESULT_OK.
                Intent intent = new Intent();
                intent.putExtra("userId", etUsername.getText().toString());
                intent.putExtra("password", etPassword.getText().toString());
                setResult(RESULT_OK, intent);
                finish();
            } else {
                if (isDeferredOnBoarding) {
                    // A deferred onboarding skips the URL checks and saves nothing to preferences.
                    // It logs in with the username and password exactly as typed, untrimmed.
                    mFragment.login(etUsername.getText().toString(), etPassword.getText().toString());
                } else {
                    String cnMaestroUrl = etUrl.getText().toString();
                    // For cloud, the URL is checked only in engineering mode and only the trimmed
                    // username is saved. For on-premises, the URL must be present and valid, and
                    // both URL and username are saved. Any other server type saves nothing but
                    // still logs in.
                    if (serverType.equals("1")) {
                        if (isEngMode) {
                            if (TextUtils.isEmpty(cnMaestroUrl)) {
                                stopProgressWithError(getString(R.string.no_cnmaestro_url));
                                return;
                            } else if (!ValidationUtils.isValidUrl((cnMaestroUrl))) {
                                stopProgressWithError(getString(R.string.invalid_cnmaestro_url));
                                return;
                            }
                        }
                        String username = etUsername.getText().toString().trim();
                        getPrefManager().putString("UserID", username);
                    } else if(serverType.equals("2")) {
                        if (TextUtils.isEmpty(cnMaestroUrl)) {
                            stopProgressWithError(getString(R.string.no_cnmaestro_url));
                            return;
                        } else if (!ValidationUtils.isValidUrl((cnMaestroUrl))) {
                            stopProgressWithError(getString(R.string.invalid_cnmaestro_url));
                            return;
                        }
                        // for On-Premises Url and the usernames
                        getPrefManager().putString("onPremisesURL", cnMaestroUrl.trim());
                        getPrefManager().putString("onPremisesUserID", etUsername.getText().toString().trim());
                    }
                    mFragment.login(etUsername.getText().toString().trim(), etPassword.getText().toString().trim());
                }
            }
        }
    }

    public void onBoardDevice(Device device) {
        // Resets the error line and the form state before leaving. The device travels to the
        // onboarding screen as Gson JSON.
        stopProgressWithError("");
        String json = new Gson().toJson(device);
        Intent intent = new Intent(this, OnboardDevice.class);
        intent.putExtra("device", json);
        boolean isDeviceManaged = false;
        // A device counts as managed only if its managed flag is set and its onboarding state
        // equals 5. Any exception while reading that chain leaves it unmanaged.
        try {
            isDeviceManaged = device.isIsMgd() &&
                    device.getInfo().getOnboarding().getState() == 5;
        } catch (Exception e) {
        }
        InstallerLog.d(TAG, "Redirecting to onBoarding screen. Device is Managed by Cloud :: " + isDeviceManaged);
        // The URL and username actually used are stored in the summary, where fillData reads them
        // back for a deferred onboarding.
        installSummary.setServerURL(etUrl.getText().toString());
        installSummary.setUserID(etUsername.getText().toString());
        if (isDeviceManaged) {
            installSummary.setOnBoardingStatus("Already OnBoarded");
            installSummary.setOnBoardingDetails("SM was already cloud managed and onboarded");

        }
        intent.putExtra("IsDeviceManaged", isDeviceManaged);
        intent.putExtra("WorkOrderID", workOrderId);
        intent.putExtra("InstallSummary", installSummary);
        intent.putExtra("SM_TYPE", smType);
        // For an automated work order the onboarding intent is returned as this activity's result
        // instead of being started.
        if (workOrder != null && workOrder.isAutomated(this)) {
            setResult(RESULT_OK, intent);
            finish();
        } else {
            startActivity(intent);
        }

    }

    public boolean isDeferredOnBoarding() {
        return isDeferredOnBoarding;
    }

    @Override
    public void onDeferOnBoardClick() {

    }

    @Override
    public void onSkipOnBoardClick() {

    }

    /**
     * Makes the tail of three help messages clickable, from the first "on-board" or "finish" to
     * the end of each string. Each string must contain its marker word, because indexOf otherwise
     * returns -1. Link movement is set on each view so the spans receive taps.
     */
    private void setupTextViewClicks() {
        TextView txtMsg4 = findViewById(R.id.txtMsg4);
        TextView txtMsg5 = findViewById(R.id.txtMsg5);
        TextView txtMsg6 = findViewById(R.id.txtMsg6);
        SpannableString ss4 = new SpannableString(getString(R.string.wifi_dhcp_error_solution_4));
        SpannableString ss5 = new SpannableString(getString(R.string.wifi_dhcp_error_solution_5));
        SpannableString ss6 = new SpannableString(getString(R.string.wifi_dhcp_error_solution_6));
        ClickableSpan clickableSpan4 = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Defer: automated installs return RESULT_DEFERED_ONBOARD. Otherwise the summary
                // is marked deferred and the installation summary screen opens with the work
                // order, summary and SM type.
                if (installSummary.isAutomated()) {
                    setResult(RESULT_DEFERED_ONBOARD);
                    finish();
                } else {
                    installSummary.setOnBoardingStatus("Deferred OnBoarding");
                    installSummary.setOnBoardingDetails("Not onboarded yet!");
                    Intent intent = new Intent(CloudLoginActivity.this, InstallationSummary.class);
                    intent.putExtra("WorkOrderID", workOrderId);
                    intent.putExtra("InstallSummary", installSummary);
                    intent.putExtra("SM_TYPE", smType);
                    startActivity(intent);
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                setupLinkTextColors(ds);
            }
        };
        ClickableSpan clickableSpan5 = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Skip: works like the defer link but returns RESULT_ONBOARDING_SKIPPED, or marks
                // the summary skipped and opens the installer notes screen.
                if (installSummary.isAutomated()) {
                    setResult(RESULT_ONBOARDING_SKIPPED);
                    finish();
                } else {
                    installSummary.setOnBoardingStatus("Skipped OnBoarding");
                    installSummary.setOnBoardingDetails("Installer choose to skip SM OnBoarding!");
                    Intent intent = new Intent(CloudLoginActivity.this, InstallerNotesScreen.class);
                    intent.putExtra("WorkOrderID", workOrderId);
                    intent.putExtra("InstallSummary", installSummary);
                    intent.putExtra("SM_TYPE", smType);
                    startActivity(intent);
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                setupLinkTextColors(ds);
            }
        };
        ClickableSpan clickableSpan6 = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Finish: goes to the installer notes without changing the onboarding status.
                Intent intent = new Intent(CloudLoginActivity.this, InstallerNotesScreen.class);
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
        ss4.setSpan(clickableSpan4, ss4.toString().indexOf("on-board"), ss4.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss5.setSpan(clickableSpan5, ss5.toString().indexOf("finish"), ss5.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss6.setSpan(clickableSpan6, ss6.toString().indexOf("finish"), ss6.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        txtMsg4.setText(ss4);
        txtMsg5.setText(ss5);
        txtMsg6.setText(ss6);

        txtMsg4.setMovementMethod(LinkMovementMethod.getInstance());
        txtMsg5.setMovementMethod(LinkMovementMethod.getInstance());
        txtMsg6.setMovementMethod(LinkMovementMethod.getInstance());

    }

    @Override
    public void onDeviceFetched(Device device, boolean flag) {
        onBoardDevice(device);
    }

    @Override
    public void onUserSessionAlive(boolean alive) {
        this.isUserSessionAlive = alive;
    }

    /**
     * Attached to the fragment only in quick-align mode. Both outcomes continue to the installer
     * notes; on failure a toast comes first, naming the SM MAC when one is given.
     */
    LocationUpdateCallback locationUpdateCallback = new LocationUpdateCallback() {
        @Override
        public void onLocationUpdated() {
            proceedWithInstallerNoteScreen();
        }

        @Override
        public void onLocationNotUpdated(String smMac) {
            InstallerLog.d(TAG, "Location not updated in cnMaestro. " + smMac);
            if(!TextUtils.isEmpty(smMac)) {
                Toast.makeText(getApplicationContext(), getString(R.string.sm_lat_long_not_updated_in_cnmaestro, smMac), Toast.LENGTH_LONG).show();
            }else{
                Toast.makeText(getApplicationContext(), R.string.sm_lat_long_not_updated_in_cnmaestro, Toast.LENGTH_LONG).show();
            }
            proceedWithInstallerNoteScreen();
        }
    };

    /**
     * Stores the entered URL and username in the summary and passes the quick-align flag from this
     * activity's own intent on to the notes screen.
     */
    private void proceedWithInstallerNoteScreen(){
        installSummary.setServerURL(etUrl.getText().toString());
        installSummary.setUserID(etUsername.getText().toString());
        Intent intent = new Intent(this, InstallerNotesScreen.class);
        intent.putExtra("WorkOrderID", workOrderId);
        intent.putExtra("isQuickAlignMode", getIntent().getBooleanExtra("isQuickAlignMode", false));
        intent.putExtra("InstallSummary", installSummary);
        intent.putExtra("SM_TYPE", smType);
        startActivity(intent);
    }
}
