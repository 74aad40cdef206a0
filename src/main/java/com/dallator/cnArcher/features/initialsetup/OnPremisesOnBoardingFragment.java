package com.dallator.cnArcher.features.initialsetup;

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

import com.dallator.cnArcher.R;
import com.dallator.cnArcher.base.network.GenericCnMaestroAPIHelper;
import com.dallator.cnArcher.base.network.LoginHelper;
import com.dallator.cnArcher.base.network.RetrofitConfig;
import com.dallator.cnArcher.base.network.User;
import com.dallator.cnArcher.base.ui.CambiumBaseActivity;
import com.dallator.cnArcher.base.ui.CambiumBaseFragment;
import com.dallator.cnArcher.features.login.CloudLoginFragment;
import com.dallator.cnArcher.features.settings.CnMaestroSettings;
import com.dallator.cnArcher.services.OnboardServices;
import com.dallator.cnArcher.utils.Analytics;
import com.dallator.cnArcher.utils.CNMaestroUtils;
import com.dallator.cnArcher.utils.InstallerLog;
import com.dallator.cnArcher.utils.PasswordUtil;
import com.dallator.cnArcher.utils.Utility;
import com.dallator.cnArcher.utils.ValidationUtils;

public class OnPremisesOnBoardingFragment extends CambiumBaseFragment implements CloudLoginFragment.SyncCallback, CompoundButton.OnCheckedChangeListener {
    private static final String TAG = OnPremisesOnBoardingFragment.class.getSimpleName();

    private EditText etCnMaestroUrl, etLogin, etPassword, etOnBoardingKey;
    private View btnValidate, btnValidateKey;
    private Switch switchPro;
    private View llAdvanced;
    private TextView lbAdvanced;
    private Switch switchConfigSM;
    private TextView txtLastSync;
    private View txtOnBoardingKey, txtValidated;
    //Onboarding key validation is allowed only if the on-premises server version is at least 2.2.0-r60
    private boolean canValidateOnBoardingKey;

    private TextWatcher mServerTextWater = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence s, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            try {
                if (!editable.toString().startsWith("https://")) {
                    String https = "https://".substring(0, 7);
                    String after;
                    if (editable.toString().startsWith(https)) {
                        after = editable.toString().replaceAll(https, "");
                    } else {
                        int i = editable.toString().lastIndexOf("/") + 1;
                        after = editable.toString().substring(i);
                    }
                    etCnMaestroUrl.setText("https://" + after);
                    // Puts the cursor right after the 8-character prefix; the rewritten text is
                    // always at least that long.
                    etCnMaestroUrl.setSelection(8);
                }
                // Runs on every edit, so the validate button follows URL validity as the user
                // types.
                if (ValidationUtils.isValidUrl(etCnMaestroUrl.getText().toString())) {
                    btnValidate.setEnabled(true);
                } else {
                    btnValidate.setEnabled(false);
                }
            } catch (Exception e) {
                // An exception is only logged, leaving the field and button as they were at that
                // moment.
                InstallerLog.e(TAG, e);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.on_premises_on_boarding_fragment, container, false);
        // Pans the window to keep the focused field above the soft keyboard instead of resizing
        // the layout.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        etCnMaestroUrl = (EditText) view.findViewById(R.id.etCnMaestroUrl);
        etLogin = (EditText) view.findViewById(R.id.etLogin);
        etPassword = (EditText) view.findViewById(R.id.etPassword);
        etOnBoardingKey = (EditText) view.findViewById(R.id.etOnBoardingKey);
        btnValidate = view.findViewById(R.id.btnValidate);
        txtOnBoardingKey = view.findViewById(R.id.txtOnBoardingKey);
        txtValidated = view.findViewById(R.id.txtValidated);
        btnValidateKey = view.findViewById(R.id.btnValidateOnboardingKey);
        btnValidate.setOnClickListener(this);
        switchPro = (Switch) view.findViewById(R.id.switchPro);
        btnValidateKey.setOnClickListener(this);
        lbAdvanced = (TextView) view.findViewById(R.id.lbAdvanced);
        llAdvanced = view.findViewById(R.id.llAdvanced);
        switchConfigSM = (Switch) view.findViewById(R.id.switchConfigSM);
        txtLastSync = (TextView) view.findViewById(R.id.txtLastSync);
        PasswordUtil.setUp(etPassword);
        // The key watcher is attached before resumeData, so restoring a saved key already runs it;
        // canValidateOnBoardingKey is still false then, so the button stays hidden until the
        // version check below.
        setTextWatcherForOnboardingKeyValidation();
        PasswordUtil.setUp(etOnBoardingKey);
        etCnMaestroUrl.addTextChangedListener(mServerTextWater);
        switchPro.setOnCheckedChangeListener(this);
        lbAdvanced.setOnClickListener(this);
        switchConfigSM.setOnCheckedChangeListener(this);
        resumeData();
        // Must follow resumeData so that the restored key text decides whether the key button
        // shows.
        checkServerVersionAndEnableValidateKey();
        return view;
    }

    @Override
    public void onPause() {
        // Fields are saved on pause only inside the settings screen; elsewhere saveData runs only
        // from a validate click.
        if (getActivity() instanceof CnMaestroSettings) {
            saveData();
        }
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnValidate:
                ((CambiumBaseActivity) getActivity()).hideKeyboard();
                onValidateButtonClicked();
                break;
            case R.id.btnValidateOnboardingKey:
                ((CambiumBaseActivity) getActivity()).hideKeyboard();
                onValidateOnboardinKeyButtonClicked();
                break;
            case R.id.lbAdvanced:
                // Toggles the advanced section and swaps the arrow icon to match its new state.
                if (llAdvanced.getVisibility() == View.VISIBLE) {
                    llAdvanced.setVisibility(View.GONE);
                    lbAdvanced.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_arrow_left, 0, 0, 0);
                } else {
                    llAdvanced.setVisibility(View.VISIBLE);
                    lbAdvanced.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_arrow_down, 0, 0, 0);
                }
                break;
            default:
                // Any other click is left to the base fragment.
                super.onClick(v);
                break;
        }
    }

    /**
     * Joins field and password errors into one newline-separated message; an empty message means
     * every check passed. On success it saves the fields, hides the validated label, makes the URL
     * end in a slash, resets the last login and the Retrofit setup for that URL, then logs in off
     * the main thread.
     */
    private void onValidateButtonClicked() {
        String error = validateData();
        String error1 = validatePassword();
        if (!TextUtils.isEmpty(error1)) {
            error += error1;
        }
        if (TextUtils.isEmpty(error)) {
            saveData();
            txtValidated.setVisibility(View.GONE);
            startProgressDialog();

            String url = etCnMaestroUrl.getText().toString().trim();
            if (!url.endsWith("/")) {
                url = url + "/";
                getPrefManager().putString("onPremisesURL", url);
            }
            final String email = etLogin.getText().toString().trim();
            // The password is sent untrimmed, while validatePassword checks only the trimmed text
            // for emptiness.
            final String pwd = etPassword.getText().toString();
            CNMaestroUtils.clearLastLogin();
            RetrofitConfig retrofitConfig = CNMaestroUtils.getRetrofitConfig(url);//cnMaestro Url
            // The Retrofit setup is completed before the login thread starts.
            retrofitConfig.setServiceRetrofit(retrofitConfig.getRetrofit(url));
            new Thread(() -> doLogin(email, pwd)).start();
        } else {
            showError(error);
        }
    }

    /**
     * Requires a non-empty key; validateOnBoardingKey stops the progress dialog started here on
     * its early return and in both result callbacks.
     */
    private void onValidateOnboardinKeyButtonClicked() {
        String error = null;
        if (TextUtils.isEmpty(etOnBoardingKey.getText().toString())) {
            error = getStringValue(R.string.provide_onboarding_key);
        }
        if (TextUtils.isEmpty(error)) {
            startProgressDialog();
            validateOnBoardingKey();
        } else {
            showError(error);
        }
    }

    /**
     * Stores URL and login trimmed and the key exactly as typed; no trailing slash is added here.
     */
    @Override
    public void saveData() {
        String url = etCnMaestroUrl.getText().toString().trim();
        String login = etLogin.getText().toString().trim();
        getPrefManager().putString("onPremisesURL", url);
        getPrefManager().putString("onPremisesUserID", login);
        getPrefManager().putString("onPremisesOnboardingKey", etOnBoardingKey.getText().toString());
    }

    /**
     * Restores the three fields and both switches from preferences and shows the last sync time
     * for environment "2", the same value SlideScreen stores for the on-premises choice.
     */
    private void resumeData() {
        String url = getPrefManager().getString("onPremisesURL");
        String login = getPrefManager().getString("onPremisesUserID");
        String key = getPrefManager().getString("onPremisesOnboardingKey");
        etCnMaestroUrl.setText(url);
        etLogin.setText(login);
        etOnBoardingKey.setText(key);
        boolean isPro = getPrefManager().getBoolean("PRO_ON_PREMISES");
        switchPro.setChecked(isPro);
        boolean isConfig = getPrefManager().getBoolean("ON_PREMISES_CONFIG_SM");
        switchConfigSM.setChecked(isConfig);

        txtLastSync.setText(getStringValue(R.string.last_sync, Utility.getLastSyncTime("2")));

    }

    /**
     * Marks the login as validated by hiding its button and revealing the onboarding key label and
     * field.
     */
    private void showValidated() {
        btnValidate.setVisibility(View.GONE);
        txtValidated.setVisibility(View.VISIBLE);
        txtOnBoardingKey.setVisibility(View.VISIBLE);
        etOnBoardingKey.setVisibility(View.VISIBLE);
    }

    /**
     * Returns one newline-terminated line per problem and an empty string when all pass; an empty
     * URL and a blank login give two lines. The login is only checked for non-emptiness.
     */
    @Override
    public String validateData() {
        StringBuilder errMessage = new StringBuilder();
        String cnUrl = etCnMaestroUrl.getText().toString();
        if (TextUtils.isEmpty(cnUrl)) {
            errMessage.append(getStringValue(R.string.no_cnmaestro_url)).append("\n");
        } else if (!ValidationUtils.isValidUrl(cnUrl)) {
            errMessage.append(getStringValue(R.string.invalid_cnmaestro_url)).append("\n");
        }
        if (TextUtils.isEmpty(etLogin.getText().toString().trim())) {
            errMessage.append(getStringValue(R.string.invalid_user_id)).append("\n");
        }

        return errMessage.toString();
    }

    private String validatePassword() {
        StringBuilder errMessage = new StringBuilder();
        String pwd = etPassword.getText().toString().trim();
        if (TextUtils.isEmpty(pwd)) {
            errMessage.append(getStringValue(R.string.invalid_password)).append("\n");
        }
        return errMessage.toString();
    }

    /**
     * Runs on the worker thread started by onValidateButtonClicked, with the result handlers below
     * passed to LoginHelper.
     */
    private void doLogin(final String email, final String pwd) {
        LoginHelper.Result ret = new LoginHelper.Result() {
            @Override
            public void success(User user) {
                InstallerLog.i(TAG, "doLogin Success. Username: " + user.getUsername());
                stopProgressDialog();
                // Rereads the stored server version after both outcomes, so the key button state
                // reflects it after each login attempt.
                checkServerVersionAndEnableValidateKey();
                Analytics.logValidateOnPremises();
                OnboardServices services = CNMaestroUtils.getRetrofitConfig().getServiceRetrofit().create(OnboardServices.class);
                // In Pro mode fetch the APs; the result comes back through the sync callbacks
                if (getPrefManager().getBoolean("PRO_ON_PREMISES")) {
                    CloudLoginFragment.fetchAPs(services, "2", 0, OnPremisesOnBoardingFragment.this);
                }
            }

            @Override
            public void error(String errorMessage, int errorCode, Object object) {
                InstallerLog.e(TAG, "doLogin error: " + errorMessage);
                checkServerVersionAndEnableValidateKey();
                // Code 401 gives "Error 401: message"; a code of 0 or below leaves the number out.
                showError("Error" + (errorCode > 0 ? " " + errorCode : "") + ": " + errorMessage);
            }

            @Override
            public void publishWarning(String message) {

            }
        };

        LoginHelper loginHelper = new LoginHelper(getActivity(), CNMaestroUtils.getRetrofitConfig());
        loginHelper.login(email, pwd, true, ret, true);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        switch (compoundButton.getId()) {
            case R.id.switchPro:
                InstallerLog.e(TAG, "Check changed PRO_ON_PREMISES: " + b);
                getPrefManager().putBoolean("PRO_ON_PREMISES", b);
                break;
            case R.id.switchConfigSM:
                InstallerLog.i(TAG, "onCheckedChanged: ON_PREMISES_CONFIG_SM: " + b);
                getPrefManager().putBoolean("ON_PREMISES_CONFIG_SM", b);
                break;
        }
    }

    private void setTextWatcherForOnboardingKeyValidation() {
        etOnBoardingKey.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The button shows only for a non-empty key on a server version that allows
                // validation; clearing the field hides it.
                if (s.length() <= 0 || !canValidateOnBoardingKey) {
                    disableValidateKeyButton();
                } else {
                    enableValidateKeyButton();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Requires a finished login whose last environment is "2"; otherwise the caller's progress
     * dialog is closed and the user is asked to log in and validate first.
     */
    private void validateOnBoardingKey() {
        if (!CNMaestroUtils.hasFinalUrl() || !CNMaestroUtils.isLastEnvSame("2")) {
            stopProgressDialog();
            showSnackbar(R.string.alert_msg_login_and_validate);
            return;
        }
        startProgressDialog();
        new GenericCnMaestroAPIHelper().validateOnboardingKey(new GenericCnMaestroAPIHelper.Result() {
            @Override
            public void success() {
                stopProgressDialog();
                Toast.makeText(getActivity(), "Onboarding key validated successfully", Toast.LENGTH_LONG).show();

            }

            @Override
            public void error(String message, int code, Object data) {
                stopProgressDialog();
                // Code 1 means the key was rejected; clearing the field also hides the key button
                // through the key watcher.
                if (code == 1) {
                    showSnackbar(R.string.invalid_onboarding_key);
                    etOnBoardingKey.setText("");
                } else {
                    showSnackbar(message + " " + code);
                }
            }
        }, etOnBoardingKey.getText().toString());
    }

    /**
     * Shows the key button only when the stored server version meets 2.2.0-r60 and a key has been
     * entered. canValidateOnBoardingKey is only ever set to true, here, so the key watcher keeps
     * honouring this check afterwards.
     */
    private void checkServerVersionAndEnableValidateKey() {
        if (Utility.checkIfServerVersionSuits("2.2.0-r60", getPrefManager().getString("on_premises_server_version"))) {
            canValidateOnBoardingKey = true;
            if (!TextUtils.isEmpty(etOnBoardingKey.getText().toString())) {
                enableValidateKeyButton();
            } else {
                disableValidateKeyButton();
            }
        } else {
            disableValidateKeyButton();
        }
    }

    /**
     * Enabling and disabling change the button's visibility, not its enabled state.
     */
    private void enableValidateKeyButton() {
        btnValidateKey.setVisibility(View.VISIBLE);
    }

    private void disableValidateKeyButton() {
        btnValidateKey.setVisibility(View.GONE);
    }

    /**
     * Reached only after a Pro-mode fetch; marks the login validated and refreshes the last sync
     * time.
     */
    @Override
    public void onSyncComplete() {
        showValidated();
        txtLastSync.setText(getStringValue(R.string.last_sync, Utility.getLastSyncTime("2")));
    }

    /**
     * A failed sync still reveals the validated state and key field but leaves the last sync time
     * unchanged.
     */
    @Override
    public void onSyncError(String error) {
        showValidated();
    }
}
