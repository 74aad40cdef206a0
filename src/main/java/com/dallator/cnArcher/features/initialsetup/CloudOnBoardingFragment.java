/*
 * Collects cloud login credentials, an organization ID and an onboarding key, checks them against
 * the cloud server and stores them in preferences. Both validate buttons share one flow: local
 * field checks, then an asynchronous internet test whose callback, onInternetTestDone, either logs
 * in on a background thread or validates the onboarding key, depending on
 * isValidateOnBoardingKeyClicked. A failed test falls back once to binding mobile data and
 * retesting before it gives up. The hosting activity calls validateData and saveData on Save, and
 * a successful login may start an access-point sync that reports back through onSyncComplete or
 * onSyncError.
 */
package com.dallator.cnArcher.features.initialsetup;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.StringRes;

import com.dallator.cnArcher.R;
import com.dallator.cnArcher.base.network.GenericCnMaestroAPIHelper;
import com.dallator.cnArcher.base.network.LoginHelper;
import com.dallator.cnArcher.base.network.User;
import com.dallator.cnArcher.base.pref.PrefManager;
import com.dallator.cnArcher.base.ui.CambiumBaseActivity;
import com.dallator.cnArcher.base.ui.CambiumBaseFragment;
import com.dallator.cnArcher.features.login.CloudLoginFragment;
import com.dallator.cnArcher.services.OnboardServices;
import com.dallator.cnArcher.utils.Analytics;
import com.dallator.cnArcher.utils.CNMaestroUtils;
import com.dallator.cnArcher.utils.InstallerLog;
import com.dallator.cnArcher.utils.NetworkBinding;
import com.dallator.cnArcher.utils.NetworkUtil;
import com.dallator.cnArcher.utils.PasswordUtil;
import com.dallator.cnArcher.utils.Utility;
import com.dallator.cnArcher.utils.ValidationUtils;
import com.google.android.material.textfield.TextInputLayout;

public class CloudOnBoardingFragment extends CambiumBaseFragment implements NetworkUtil.InternetTestCallback, CloudLoginFragment.SyncCallback, CompoundButton.OnCheckedChangeListener
{

    private static final String TAG = CloudOnBoardingFragment.class.getSimpleName();
    private EditText etCloudUrl;

    private EditText etCambiumID;

    private EditText etCloudLogin;

    private EditText etCloudPassword;

    private EditText etOnBoardingKey;

    /**
     * Shown only after a successful login and hidden again when a new login attempt starts.
     */
    private TextView txtCloudValidated;

    /**
     * Enabled only while the URL field holds a valid URL, as decided by the URL text watcher.
     */
    private View btnCloudValidate;

    /**
     * Toggled through its visibility, not its enabled state; see enableValidateKeyButton and
     * disableValidateKeyButton.
     */
    private View btnValidateKey;

    /**
     * Read from preferences when the view is created; decides whether the server URL field is
     * shown, validated and saved from user input.
     */
    private boolean isEngMode;

    /**
     * True once mobile data is bound or binding has been requested; a failed internet test tries
     * mobile binding only while this is false, so the fallback happens at most once per attempt.
     */
    private boolean isMobileNetworkBounded;

    /**
     * Set when the last internet test succeeded; while it is false, a validate click first turns
     * off an active Wi-Fi binding before testing.
     */
    private boolean isInternetTestAlreadyPassed;

    /**
     * Shows the last sync time; refreshed when the form is filled and after each completed sync.
     */
    private TextView txtLastSync;

    private Switch switchPro;
    private TextInputLayout tilCloudUrl;

    /**
     * Routes the shared internet-test callback: true sends it to onboarding key validation, false
     * to login. Cleared once it has been used or when the test finally fails.
     */
    private boolean isValidateOnBoardingKeyClicked;
    //check if correct server version then only validate onboarding key.
    private boolean canValidateOnBoardingKey;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.cloud_on_boarding_fragment, container, false);
        // Pans the window instead of resizing it when the keyboard opens, keeping the focused
        // field in view.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        tilCloudUrl = (TextInputLayout) view.findViewById(R.id.tilCloudUrl);
        etCloudUrl = (EditText) view.findViewById(R.id.etCloudUrl);
        etCambiumID = (EditText) view.findViewById(R.id.etCambiumId);
        etOnBoardingKey = (EditText) view.findViewById(R.id.etOnBordingKey);
        etCloudLogin = (EditText) view.findViewById(R.id.etCloudLogin);
        etCloudPassword = (EditText) view.findViewById(R.id.etCloudPassword);
        txtCloudValidated = (TextView) view.findViewById(R.id.txtCloudValidated);
        this.switchPro = (Switch) view.findViewById(R.id.switchPro);

        btnCloudValidate = view.findViewById(R.id.btnCloudValidate);

        btnValidateKey = view.findViewById(R.id.btnValidateOnboardingKey);

        txtLastSync = (TextView) view.findViewById(R.id.txtLastSync);

        btnCloudValidate.setOnClickListener(CloudOnBoardingFragment.this);
        btnValidateKey.setOnClickListener(CloudOnBoardingFragment.this);
        PasswordUtil.setUp(etCloudPassword);
        // Both watchers are attached before resumeData, so restoring saved text runs them: the key
        // watcher hides the key button because canValidateOnBoardingKey is still false, and the
        // URL watcher normalizes the restored URL and sets the Validate button's enabled state.
        setTextWatcherForOnboardingKeyValidation();
        PasswordUtil.setUp(etOnBoardingKey);
        etCloudUrl.addTextChangedListener(textWatcher);
        isEngMode = getPrefManager().getBoolean("IsEngineeringMode");
        if (isEngMode)
        {
            tilCloudUrl.setVisibility(View.VISIBLE);
        }

        // Attached before resumeData, so restoring a saved switch state that differs from the
        // default goes through onCheckedChanged and writes the same value back.
        switchPro.setOnCheckedChangeListener(this);

        resumeData();
        // Runs after resumeData so the key button reflects both the restored key text and the
        // stored server version.
        checkServerVersionAndEnableValidateKey();

        return view;
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.btnCloudValidate:
                ((CambiumBaseActivity)getActivity()).hideKeyboard();
                onValidateButtonClicked();
                break;
            case R.id.btnValidateOnboardingKey:
                ((CambiumBaseActivity)getActivity()).hideKeyboard();
                onValidateOnboardinKeyButtonClicked();
                break;
            default:
                super.onClick(v);
        }
    }

    /**
     * Checks the URL (engineering mode only), user ID and password, saves the URL and user ID,
     * then starts the internet test. The result continues in onInternetTestDone, which logs in
     * because isValidateOnBoardingKeyClicked is false.
     */
    private void onValidateButtonClicked()
    {
        NetworkInfo networkInfo = NetworkUtil.getBoundNetworkInfo();
        // Until a test has passed, an active Wi-Fi binding is turned off before testing, recording
        // the runtime-disabled value with it.
        if (!isInternetTestAlreadyPassed) {
            if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                NetworkBinding.disableWifiBinding(PrefManager.VALUE_AUTO_BINDING_WIFI_DISABLED_AT_RUNTIME);
            }
        }

        // Already being on mobile data counts as the fallback, so a failed test reports an error
        // instead of attempting mobile binding.
        if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)
            isMobileNetworkBounded = true;

        // Each validator returns an empty string or one newline-terminated message per failed
        // field, so concatenating them collects every message; for example, an empty user ID and
        // an empty password give two lines.
        String errorMsg = validateLoginData() + validatePassword();

        if (TextUtils.isEmpty(errorMsg))
        {
            // Saved before connectivity is known, so the typed URL and user ID persist even if the
            // test or the login fails later.
            saveLoginData();
            if (NetworkUtil.isConnected())
            {
                txtCloudValidated.setVisibility(View.GONE);
                startProgressDialog();

                NetworkUtil.isInternetAvailableAsync(CloudOnBoardingFragment.this);
            }
            else
            {
                // Reset so the next click again turns off Wi-Fi binding before it tests.
                isInternetTestAlreadyPassed = false;
                showError(getStringValue(R.string.no_network));
            }
        }
        else
        {
            showError(errorMsg);
        }
    }

    /**
     * Fallback after a failed internet test. It binds to mobile data asynchronously; on success it
     * reruns the test, and on failure it reports a failed test, which now ends in an error because
     * isMobileNetworkBounded is already true.
     */
    private void doMobileNetworkBinding() {
        isMobileNetworkBounded = true;
        new NetworkBinding(new NetworkBinding.NetworkBindingCallback() {
            @Override
            public void onBindingSuccessful() {
                InstallerLog.d(TAG, "on Mobile data BindingSuccessful");
                if (NetworkUtil.isConnected()) {
                    startProgressDialogOnUiThread(null);
                    NetworkUtil.isInternetAvailableAsync(CloudOnBoardingFragment.this);
                }
            }

            @Override
            public void onBindingNotSuccessful(int reason, String message) {
                InstallerLog.d(TAG, "on Mobile data onBindingNotSuccessful " + message);
                // Routed through onInternetTestDone so the same give-up path applies: unbind,
                // reset the flags and show the error.
                onInternetTestDone(false);
            }

            @Override
            public void onBindingStarted() {
                InstallerLog.d(TAG, "Mobile data onBindingStarted invoked");
                startProgressDialogOnUiThread(getStringValue(R.string.enabling_mobile_data_binding));

            }
        }).bindToMobileNetworkAsync();

    }

    /**
     * Posts the dialog start to the UI thread; returns without effect if the fragment is no longer
     * attached to an activity.
     */
    private void startProgressDialogOnUiThread(final String message) {
        final Activity activity = getActivity();
        if (activity == null)
            return;
        activity.runOnUiThread(() -> {
            startProgressDialog(message);
        });
    }

    /**
     * Same Wi-Fi and mobile preparation as the login button, but the only local check is a
     * non-empty key. The flag set before the test makes onInternetTestDone validate the key
     * instead of logging in.
     */
    private void onValidateOnboardinKeyButtonClicked() {
        NetworkInfo networkInfo = NetworkUtil.getBoundNetworkInfo();
        if (!isInternetTestAlreadyPassed) {
            if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                NetworkBinding.disableWifiBinding(PrefManager.VALUE_AUTO_BINDING_WIFI_DISABLED_AT_RUNTIME);
            }
        }

        if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)
            isMobileNetworkBounded = true;

        String errorMsg = null;
        if (TextUtils.isEmpty(etOnBoardingKey.getText().toString()))
            errorMsg = getStringValue(R.string.provide_onboarding_key);

        if (TextUtils.isEmpty(errorMsg)) {
            if (NetworkUtil.isConnected()) {
                startProgressDialog();
                // Must be set before the asynchronous test starts, because the callback reads it
                // to choose its branch.
                isValidateOnBoardingKeyClicked = true;
                NetworkUtil.isInternetAvailableAsync(CloudOnBoardingFragment.this);
            } else {
                isInternetTestAlreadyPassed = false;
                showError(getStringValue(R.string.no_network));
            }
        } else {
            showError(errorMsg);
        }
    }

    /**
     * Called by the hosting activity on Save. It checks the URL and user ID first and checks the
     * organization ID only if those pass, so it returns one group of messages at most; the
     * password is not part of this check.
     */
    @Override
    public String validateData()
    {
        String errMsg = validateLoginData();
        if (TextUtils.isEmpty(errMsg))
        {
            errMsg = validateCambiumID();
        }
        return errMsg;
    }

    /**
     * Callback of the asynchronous internet test, also called directly when mobile binding fails.
     * All work is posted to the UI thread and skipped if the fragment is detached.
     */
    @Override
    public void onInternetTestDone(final boolean isAvailable)
    {
        if (getActivity() != null)
        {
            getActivity().runOnUiThread(() -> {
                if (isAvailable) {
                    isInternetTestAlreadyPassed = true;
                    if (isValidateOnBoardingKeyClicked) {
                        isValidateOnBoardingKeyClicked = false;
                        validateOnBoardingKey();
                    } else {
                        // Read here on the UI thread and passed to the login thread as plain
                        // strings; the password is passed as typed, without trimming.
                        String userId = etCloudLogin.getText().toString().trim();
                        String password = etCloudPassword.getText().toString();

                        // Clears the previous login and rebuilds the network configuration for the
                        // server URL before the login starts.
                        CNMaestroUtils.clearLastLogin();

                        CNMaestroUtils.getRetrofitConfig(CNMaestroUtils.getCnMaestroServerURL());

                        // Login runs off the UI thread, and its result arrives through the
                        // LoginHelper.Result callback built in doLogin.
                        new Thread(() -> doLogin(userId, password)).start();
                    }

                } else {
                    isInternetTestAlreadyPassed = false;
                    // First failure: try mobile data once; the outcome of the retest comes back to
                    // this method.
                    if (!isMobileNetworkBounded) {
                        doMobileNetworkBinding();
                        return;
                    }

                    // Second failure: drop any binding and reset both flags so the next click
                    // starts again from the Wi-Fi check.
                    NetworkBinding.disableNetworkBinding();
                    isMobileNetworkBounded = false;
                    isValidateOnBoardingKeyClicked = false;
                    showError("Please modify Android Settings to connect to a Wi-Fi SSID with internet connectivity or ensure mobile data is available");
                }
            });
        }
    }

    /**
     * Stores the base data, then the URL and user ID, then the organization ID and onboarding key;
     * the activity calls this only after validateData returned an empty string.
     */
    @Override
    public void saveData()
    {
        super.saveData();
        saveLoginData();
        saveOnBoardingData();
    }

    /**
     * Fills the form from preferences. The URL is restored only in engineering mode, falling back
     * to the default server address when none is stored.
     */
    public void resumeData()
    {
        if (isEngMode)
        {
            String url = getPrefManager().getString("CloudServerURL", "https://cloud-service.example/");
            etCloudUrl.setText(url);
        }
        String userId = getPrefManager().getString("UserID");
        String cambiumID = getPrefManager().getString("cambiumID");
        String onBoardingKey = getPrefManager().getString("cnMaestroOnboardingKey");
        etCloudLogin.setText(userId);
        etCambiumID.setText(cambiumID);
        etOnBoardingKey.setText(onBoardingKey);
        switchPro.setChecked(getPrefManager().getBoolean("PRO_CLOUD"));
        txtLastSync.setText(getStringValue(R.string.last_sync, Utility.getLastSyncTime("1")));
    }

    /**
     * Returns one newline-terminated message per problem, or an empty string. In engineering mode
     * an empty URL and an invalid URL are reported as alternatives, so an empty URL plus an empty
     * user ID gives two messages.
     */
    private String validateLoginData()
    {
        StringBuilder errorMsgs = new StringBuilder();
        if (isEngMode)
        {
            String url = etCloudUrl.getText().toString();
            if (TextUtils.isEmpty(url))
            {
                errorMsgs.append(getStringValue(R.string.no_cnmaestro_url));
                errorMsgs.append("\n");
            }
            else if (!ValidationUtils.isValidUrl(url))
            {
                errorMsgs.append(getStringValue(R.string.invalid_cnmaestro_url));
                errorMsgs.append("\n");
            }
        }
        // Trimmed, so a user ID of only spaces counts as empty.
        String userId = etCloudLogin.getText().toString().trim();
        if (TextUtils.isEmpty(userId))
        {
            errorMsgs.append(getStringValue(R.string.invalid_user_id));
            errorMsgs.append("\n");
        }
        return errorMsgs.toString();
    }

    private String validatePassword()
    {
        StringBuilder errorMsgs = new StringBuilder();
        // Trimmed only for this check; the login sends the password untrimmed.
        String password = etCloudPassword.getText().toString().trim();
        if (TextUtils.isEmpty(password))
        {
            errorMsgs.append(getStringValue(R.string.invalid_password));
            errorMsgs.append("\n");
        }
        return errorMsgs.toString();
    }

    private String validateCambiumID()
    {
        StringBuilder errorMsgs = new StringBuilder();
        // Checked as typed; saveOnBoardingData trims it when storing.
        String cambiumID = etCambiumID.getText().toString();
        if (TextUtils.isEmpty(cambiumID))
        {
            errorMsgs.append(getStringValue(R.string.invalid_cambium_id));
            errorMsgs.append("\n");
        }
        return errorMsgs.toString();
    }

    /**
     * Outside engineering mode the URL field is ignored and the fixed default server address is
     * stored, so a URL typed earlier in engineering mode is replaced.
     */
    private void saveLoginData()
    {
        String userId = etCloudLogin.getText().toString().trim();
        String csUrl = etCloudUrl.getText().toString();
        if (isEngMode)
        {
            getPrefManager().putString("CloudServerURL", csUrl);
        }
        else
        {
            getPrefManager().putString("CloudServerURL", "https://cloud-service.example/");
        }
        getPrefManager().putString("UserID", userId);
    }

    private void saveOnBoardingData()
    {
        String cambiumID = etCambiumID.getText().toString().trim();
        // The onboarding key is stored exactly as typed.
        String onBoardingKey = etOnBoardingKey.getText().toString();
        getPrefManager().putString("cambiumID", cambiumID);
        getPrefManager().putString("cnMaestroOnboardingKey", onBoardingKey);
    }

    /**
     * Runs on the background thread started in onInternetTestDone. On success the callback stores
     * and shows the organization ID, locks its field and records analytics; when the PRO_CLOUD
     * preference is on, it also starts an access-point sync whose end is reported to
     * onSyncComplete or onSyncError.
     */
    public void doLogin(String userName, String password)
    {
        LoginHelper.Result cb = new LoginHelper.Result() {

            @Override
            public void success(User user) {
                InstallerLog.d(TAG,"LoginHelper.Result.success() invoked: " + user.getUsername());
                // The organization ID comes from the user's active membership and overwrites
                // whatever was typed; its field stays disabled until showError re-enables it.
                String cambiumId = user.getActiveMemberships().getOrganization().getCambiumId();
                //write Cambium ID to shared pref
                getPrefManager().put("cambiumID", cambiumId);
                txtCloudValidated.setVisibility(View.VISIBLE);
                etCambiumID.setText(cambiumId);
                etCambiumID.setEnabled(false);
                // Rechecked after login so the key button follows the server version stored at
                // that point.
                checkServerVersionAndEnableValidateKey();
                Analytics.logValidateCloud();
                OnboardServices onboardServices = CNMaestroUtils.getRetrofitConfig().getServiceRetrofit().create(OnboardServices.class);

                // During a sync the progress dialog stays open with the syncing text and is closed
                // by the sync callbacks; without a sync it is closed here.
                if (getPrefManager().getBoolean("PRO_CLOUD")) {
                    CloudLoginFragment.fetchAPs(onboardServices, "1", 0, CloudOnBoardingFragment.this);
                    startProgressDialog(R.string.syncing);
                } else {
                    InstallerLog.i(TAG, "PRO Features are disabled.");
                    stopProgressDialog();
                }

            }

            @Override
            public void error(String message, int code, Object obj)
            {
                // Also rechecked on failure, and the showError call below re-enables the
                // organization ID field.
                checkServerVersionAndEnableValidateKey();
                InstallerLog.e(TAG,"LoginHelper.Result.error() invoked: " + message);
                CloudOnBoardingFragment.this.showError(message);
            }

            @Override
            public void publishWarning(String warning) {
                showSnackbar(warning);
            }
        };
        LoginHelper loginHelper = new LoginHelper(getActivity(),CNMaestroUtils.getRetrofitConfig());
        loginHelper.login(userName, password, false, cb,false);
    }

    private TextWatcher textWatcher = new TextWatcher() {

        public void afterTextChanged(Editable s)
        {
            try {
                String url = "https://";

                if (!s.toString().startsWith(url))
                {
                    url = url.substring(0, 7);   //Store Partial String
                    if (s.toString().startsWith(url))
                    {
                        url = s.toString().replaceAll(url, "");
                    }
                    else
                    {
                        int lastIndexOfHttp = s.toString().lastIndexOf("/") + 1;
                        url = s.toString().substring(lastIndexOfHttp);
                    }
                    // setText fires this watcher again; the new text starts with the prefix, so
                    // the second pass only updates the button and the recursion stops.
                    etCloudUrl.setText(url = "https://" + url);
                    // Puts the cursor at index 8, right after the eight-character prefix.
                    etCloudUrl.setSelection(8);
                }
                if(ValidationUtils.isValidUrl(etCloudUrl.getText().toString()))
                    btnCloudValidate.setEnabled(true);
                else
                    btnCloudValidate.setEnabled(false);
            }catch(Exception e){
                InstallerLog.e(TAG,e);
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

    };

    /**
     * Errors shown through this fragment re-enable the organization ID field, undoing the lock set
     * after a successful login.
     */
    @Override
    protected void showError(String msg){
        super.showError(msg);
        etCambiumID.setEnabled(true);
    }

    protected void showError(@StringRes int res)
    {
        showError(getStringValue(res));
    }

    /**
     * Stores the switch state at once; doLogin reads PRO_CLOUD to decide whether to sync after
     * login.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        InstallerLog.e(TAG,"Check changed PRO_CLOUD: " + isChecked);
        getPrefManager().putBoolean("PRO_CLOUD",isChecked);
    }

    /**
     * Shows the key button while the key field is non-empty and the server version check has
     * allowed key validation; otherwise hides it.
     */
    private void setTextWatcherForOnboardingKeyValidation() {
        etOnBoardingKey.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0 && canValidateOnBoardingKey) {
                    enableValidateKeyButton();
                } else {
                    disableValidateKeyButton();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Requires a completed login against the current environment; otherwise it asks the user to
     * log in and validate first. Error code 1 means the key was rejected: the field is cleared,
     * and through the key watcher that also hides the button; other codes show the status and
     * code.
     */
    private void validateOnBoardingKey() {
        if (CNMaestroUtils.hasFinalUrl() && CNMaestroUtils.isLastEnvSame("1")) {
            startProgressDialog();
            GenericCnMaestroAPIHelper genericCnMaestroAPIHelper = new GenericCnMaestroAPIHelper();
            genericCnMaestroAPIHelper.validateOnboardingKey(new GenericCnMaestroAPIHelper.Result() {
                @Override
                public void success() {
                    stopProgressDialog();
                    Toast.makeText(getActivity(), "Onboarding key validated successfully", Toast.LENGTH_LONG).show();
                }

                @Override
                public void error(String status, int code, Object data) {
                    stopProgressDialog();
                    if (code == 1) {
                        showSnackbar(R.string.invalid_onboarding_key);
                        etOnBoardingKey.setText("");
                    } else
                        showSnackbar(status + " " + code);
                }
            }, etOnBoardingKey.getText().toString());
        } else
            showError(getStringValue(R.string.alert_msg_login_and_validate));

    }

    /**
     * Sets canValidateOnBoardingKey when the stored server version meets the minimum given in the
     * call, then shows the key button only if a key is entered. With an older or missing version
     * the button is hidden.
     */
    private void checkServerVersionAndEnableValidateKey() {
        if (Utility.checkIfServerVersionSuits("2.2.0-r5", getPrefManager().getString("cloud_server_version"))) {
            canValidateOnBoardingKey = true;
            if (!TextUtils.isEmpty(etOnBoardingKey.getText().toString()))
                enableValidateKeyButton();
            else
                disableValidateKeyButton();
        } else
            disableValidateKeyButton();
    }

    private void enableValidateKeyButton() {
        btnValidateKey.setVisibility(View.VISIBLE);
    }

    private void disableValidateKeyButton() {
        btnValidateKey.setVisibility(View.GONE);
    }

    /**
     * Closes the syncing dialog started in doLogin and refreshes the last sync time.
     */
    @Override
    public void onSyncComplete() {
        stopProgressDialog();
        txtLastSync.setText(getStringValue(R.string.last_sync, Utility.getLastSyncTime("1")));
    }

    @Override
    public void onSyncError(String txt) {
        stopProgressDialog();
        showError(txt);
    }
}
