/*
 * Runs a setup screen where the user either lets the app join a Wi-Fi network or skips that step,
 * then finishes setup. Scan results, the chosen network, password, static IP and connection flags
 * live in a TurnOnWifiFragment kept under a fixed tag, so they survive activity restarts; this
 * activity renders that state and feeds user input back into it. Two mirrored switches route
 * through updateUI, which stores the mode under "IsSkipWifiModeActive" and, in managed mode,
 * restores saved values, rebuilds the spinner and shows the status. On Android Q and later the
 * screen is put into unmanaged mode and no fragment is set up. Done either closes the screen or,
 * on first configuration, marks the app configured and restarts into HomeActivity.
 */
package com.dallator.cnArcher.features.initialsetup;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentManager;

import com.dallator.cnArcher.R;
import com.dallator.cnArcher.activities.HomeActivity;
import com.dallator.cnArcher.activities.PermissionActivity;
import com.dallator.cnArcher.features.welcome.NewUserHelper;
import com.dallator.cnArcher.utils.DialogUtil;
import com.dallator.cnArcher.utils.InstallerLog;
import com.dallator.cnArcher.utils.NetworkUtil;
import com.dallator.cnArcher.utils.PasswordUtil;
import com.dallator.cnArcher.utils.Utility;

import java.util.List;

/**
 * Listens to both mode switches, to text changes in the static IP field and to spinner selection,
 * so each input immediately updates the fragment's state and the connected/disconnected controls.
 */
public class TurnOnWiFiScreen extends PermissionActivity
        implements CompoundButton.OnCheckedChangeListener, TextWatcher, AdapterView.OnItemSelectedListener {

    /**
     * Compared in onActivityResult; any result other than RESULT_OK for this request shows a
     * snackbar asking for location services.
     */
    protected static final int REQUEST_CHECK_SETTINGS = 1;
    private final String       TAG                              = getClass().getSimpleName();
    /**
     * Loaded from preferences by restoreWifiData and used by refreshAdapter to preselect a
     * network; it is blanked after its first match so later refreshes do not force that selection
     * again.
     */
    private       String       userSavedSSID;
    private       String       userSavedPassword;
    private       Spinner      ssid;
    private       EditText     etPassword, staticip;
    private       TextView tvStatus, tvCnArcherCannotManageWifi, reScanWifi;
    private InputMethodManager imm;
    private View                      imgWifiConnected;
    private       ProgressDialog           progressDialog;
    private       ArrayAdapter<ScanResult> mAdapter;
    private       SwitchCompat             switchManageWifi;
    private       SwitchCompat             switchNotManageWifi;
    private       View                     rootLayout, txtPassword, btnConnect, progressLayout, container, btnDone;
    /**
     * Only assigned on pre-Q devices; on Q and later onCreate leaves it null and the handlers that
     * read it are not registered.
     */
    private       TurnOnWifiFragment       mRetainedFragment;
    /**
     * Built from the simple class name so findFragmentByTag finds the same fragment after a
     * configuration change.
     */
    private final String                   TAG_RETAINED_FRAGMENT            = TAG + "fragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_turnon_wifi);

        setupToolbar();

        switchManageWifi = findViewById(R.id.switchManageWifi);
        switchNotManageWifi = findViewById(R.id.switchNotManageWifi);
        etPassword = findViewById(R.id.password);
        staticip = findViewById(R.id.staticip);
        tvStatus = findViewById(R.id.tvStatus);
        ssid = findViewById(R.id.ssid);
        rootLayout = findViewById(R.id.mainLL);
        txtPassword = findViewById(R.id.txtPassword);
        btnConnect = findViewById(R.id.btnConnect);
        reScanWifi = findViewById(R.id.rescanWifi);
        progressLayout = findViewById(R.id.progressLayout);
        container = findViewById(R.id.container);
        tvCnArcherCannotManageWifi = findViewById(R.id.tvCnArcherCannotManageWifi);
        imgWifiConnected = findViewById(R.id.imgWifiConnected);
        btnDone = findViewById(com.dallator.cnMaestro.installer.R.id.btnDone);

        // Registered before the switches are checked below, so that setChecked call fires
        // onCheckedChanged and builds the first UI through updateUI.
        switchManageWifi.setOnCheckedChangeListener(TurnOnWiFiScreen.this);
        switchNotManageWifi.setOnCheckedChangeListener(TurnOnWiFiScreen.this);

        PasswordUtil.setUp(etPassword);

        // Kept to hide the soft keyboard when Connect is pressed.
        imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

        // On Q and later only Done is wired; the note view is shown and updateUI(false) sets skip
        // mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            tvCnArcherCannotManageWifi.setVisibility(View.VISIBLE);
            updateUI(false);
            btnDone.setOnClickListener(this);
        } else {
            tvCnArcherCannotManageWifi.setVisibility(View.GONE);

            // find the retained fragment on activity restarts
            FragmentManager fm = getSupportFragmentManager();
            // A fragment surviving from an earlier instance keeps the scan list, selection and
            // connection flags, so nothing is reset on rotation.
            mRetainedFragment = (TurnOnWifiFragment)fm.findFragmentByTag(TAG_RETAINED_FRAGMENT);

            // create the fragment and data the first time
            if (mRetainedFragment == null) {
                mRetainedFragment = new TurnOnWifiFragment();
                // The transaction commits asynchronously, but the activity keeps its own reference
                // and reads the fragment's fields through it right away.
                fm.beginTransaction().add(mRetainedFragment, TAG_RETAINED_FRAGMENT)
                        .commit();
            }

            progressDialog = new ProgressDialog(TurnOnWiFiScreen.this);
            ssid.setOnItemSelectedListener(this);
            staticip.addTextChangedListener(this);
            btnConnect.setOnClickListener(this);
            setupReScanClick();
            btnDone.setOnClickListener(this);

            // update UI based on existing data
            if (getPrefManager().getBoolean("IsSkipWifiModeActive")) {
                switchNotManageWifi.setChecked(true);
            } else {
                switchManageWifi.setChecked(true);
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Detached because updateUI calls setChecked on both switches, which would otherwise
        // re-enter this method for every change it makes.
        switchManageWifi.setOnCheckedChangeListener(null);
        switchNotManageWifi.setOnCheckedChangeListener(null);

        int id = buttonView.getId();
        // The two switches are opposites: checking switchManageWifi gives updateUI(true), checking
        // switchNotManageWifi gives updateUI(false), and unchecking it gives updateUI(true).
        if (id == R.id.switchManageWifi) {
            updateUI(isChecked);
        } else if (id == R.id.switchNotManageWifi) {
            updateUI(!isChecked);
        }

        switchManageWifi.setOnCheckedChangeListener(TurnOnWiFiScreen.this);
        switchNotManageWifi.setOnCheckedChangeListener(TurnOnWiFiScreen.this);
    }


    // update UI based on true or false passed
    private void updateUI(boolean isManageWifi) {
        // The stored flag is the inverse of the argument; refreshAdapter and onCreate read it back
        // to decide the mode.
        InstallerLog.i(TAG, "isWifiManaged: " + isManageWifi);
        getPrefManager().putBoolean("IsSkipWifiModeActive", !isManageWifi);

        if (isManageWifi) {
            // The nested updateUI(false) saves skip mode and sets both switches, so this branch
            // returns early and skips the switch updates at the end.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // wifi cannot be managed by the app here, fall back to the unmanaged mode
                updateUI(false);
                showSnackbar(getString(R.string.cnarcher_cannot_manage_wifi));
                return;
            } else {
                restoreWifiData();
                refreshAdapter();
                setConnectionStatus();
                // Done mirrors the connected icon, so it is visible in managed mode only once a
                // connection is shown.
                btnDone.setVisibility(imgWifiConnected.getVisibility());
            }
        } else {
            imgWifiConnected.getVisibility();
            // Unmanaged mode hides every scan and connect control and always allows finishing with
            // Done.
            btnDone.setVisibility(View.VISIBLE);
            progressLayout.setVisibility(View.GONE);
            reScanWifi.setVisibility(View.GONE);
            container.setVisibility(View.GONE);
        }
        switchManageWifi.setChecked(isManageWifi);
        switchNotManageWifi.setChecked(!isManageWifi);
    }

    /**
     * Used while the list holds only the placeholder entry: shows the progress layout and blocks
     * selection, typing and connecting.
     */
    private void onScanUI() {
        progressLayout.setVisibility(View.VISIBLE);
        ssid.setEnabled(false);
        ssid.setClickable(false);
        reScanWifi.setVisibility(View.GONE);
        etPassword.setFocusable(false);
        btnConnect.setEnabled(false);
        staticip.setFocusable(false);
    }

    /**
     * Undoes onScanUI; setFocusableInTouchMode(true) also makes the fields focusable again after
     * setFocusable(false).
     */
    private void afterScanUI() {
        ssid.setEnabled(true);
        ssid.setClickable(true);
        btnConnect.setEnabled(true);
        reScanWifi.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.GONE);
        etPassword.setFocusableInTouchMode(true);
        staticip.setFocusableInTouchMode(true);
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Every keystroke in the static IP field is copied to the fragment, and the Connect or
        // Done controls are switched according to the fragment's connection check.
        mRetainedFragment.userIp = s.toString();
        if (mRetainedFragment.isWifiOnAndConnected()) {
            setConnectedUI();
        } else {
            resetUI();
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 is the null placeholder shown as the select-SSID prompt; skipSelection
        // swallows the one selection callback that follows a setAdapter with no preselection, so
        // it does not wipe the entered IP.
        if (position == 0) {
            if(mRetainedFragment.skipSelection){
                mRetainedFragment.skipSelection = false;
                return;
            }
            mRetainedFragment.selectedScanResult = null;
            mRetainedFragment.userIp = "";
            resetUI();
            return;
        }
        // The adapter wraps this same list, so spinner positions index it directly.
        mRetainedFragment.selectedScanResult = mRetainedFragment.getScanResultList().get(position);

        mRetainedFragment.userIp = staticip.getText().toString();
        // The password fields appear only for secured networks; onButtonConnectClicked uses their
        // visibility to decide whether a password is required.
        if (NetworkUtil.isSecurityEnabledOnWifi(mRetainedFragment.selectedScanResult)) {
            txtPassword.setVisibility(View.VISIBLE);
            etPassword.setVisibility(View.VISIBLE);
        } else {
            txtPassword.setVisibility(View.GONE);
            etPassword.setVisibility(View.GONE);
        }
        if (mRetainedFragment.isWifiOnAndConnected()) {
            setConnectedUI();
        } else {
            resetUI();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    private void setupReScanClick() {
        SpannableString ss = new SpannableString(getString(R.string.rescan_wifi));
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                // Rescan swaps in a fresh fragment, removing the old one in the same transaction
                // so only one stays under the tag, then re-renders managed mode from the new
                // fragment's state.
                FragmentManager fm = getSupportFragmentManager();
                TurnOnWifiFragment oldFragment = mRetainedFragment;
                mRetainedFragment = new TurnOnWifiFragment();
                fm.beginTransaction().remove(oldFragment).add(mRetainedFragment, TAG_RETAINED_FRAGMENT)
                        .commit();

                updateUI(true);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                setupLinkTextColors(ds);
            }
        };
        // The span covers the whole string so the entire text is tappable; LinkMovementMethod is
        // what lets a ClickableSpan receive taps.
        ss.setSpan(clickableSpan, 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        reScanWifi.setMovementMethod(LinkMovementMethod.getInstance());
        reScanWifi.setText(ss);
    }

    @Override
    public void onClick(View v) {
        // Connect and Done are handled here; any other view id is passed to the parent activity.
        int id = v.getId();
        if (id == R.id.btnConnect) {
            onButtonConnectClicked();
        } else if (id == com.dallator.cnMaestro.installer.R.id.btnDone) {
            if(NewUserHelper.INSTANCE.isAppConfigured()) {
                this.finish();
            } else {
                NewUserHelper.INSTANCE.setAppConfigured(true);
                Intent intent = new Intent(this, HomeActivity.class);
                // NEW_TASK with CLEAR_TASK empties the back stack, so setup screens cannot be
                // returned to from HomeActivity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        } else {
            super.onClick(v);
        }
    }

    /**
     * Checks run in order and stop at the first failure: a selected SSID, then a password of at
     * least 8 characters when the field is visible (e.g. 7 characters is rejected), then a
     * non-empty IP that Utility.isValidIP accepts. For open networks the fragment's password is
     * left as it was.
     */
    private void onButtonConnectClicked() {
        // Resets the fragment's retry counter so each press starts a new attempt sequence.
        mRetainedFragment.retryCount = 0;
        imm.hideSoftInputFromWindow(rootLayout.getWindowToken(), 0);
        if (mRetainedFragment.selectedScanResult == null || TextUtils.isEmpty(mRetainedFragment.selectedScanResult.SSID)) {
            showSnackbar("Please select a SSID to connect.");
            return;
        }
        String password = "";
        if (etPassword.getVisibility() == View.VISIBLE) {
            password = etPassword.getText().toString();
            if (TextUtils.isEmpty(password)) {
                etPassword.setError("Password Required");
                return;
            }
            if (password.length() < 8) {
                etPassword.setError("Password length incorrect");
                return;
            }
            mRetainedFragment.password = password;
        }

        String ip = staticip.getText().toString();
        if (TextUtils.isEmpty(ip) || !Utility.isValidIP(ip)) {
            staticip.setError("Please enter a valid IP");
            return;
        }
        mRetainedFragment.userIp = ip;
        // Demo mode reports success at once without calling the fragment.
        if (isDemoMode()) {
            tvStatus.setText("Connected to " + mRetainedFragment.selectedScanResult.SSID);
            setConnectedUI();
            return;
        }
        mRetainedFragment.connectToSpecificWiFi(ip, password);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // restores saved wifi data from preferences into the fields and the fragment
    private void restoreWifiData() {
        // Saved SSID, IP and password come from preferences; the IP and password fields are only
        // filled when a saved value exists, but the fragment's password is overwritten either way.
        userSavedSSID = getPrefManager().getString("WifiSSID");
        String userIP = getPrefManager().getString("WifiUserIp");
        if (!TextUtils.isEmpty(userIP)) {
            staticip.setText(userIP);
        }
        userSavedPassword = getPrefManager().getString("WifiPassword");
        // Logs a resource string in place of the password so the value itself is never written to
        // the log.
        InstallerLog.d(TAG, "restoreWifiData method : current set password : " + (TextUtils.isEmpty(userSavedPassword) ? " empty " : getString(R.string.log_password)));
        mRetainedFragment.password = userSavedPassword;
        if (!TextUtils.isEmpty(userSavedPassword)) {
            etPassword.setText(userSavedPassword);
        }
    }

    // updates adapter with new acquired data
    protected void refreshAdapter() {
        // Does nothing in skip mode. Size above 1 means at least one real network after the
        // placeholder at index 0.
        boolean skipWifiMode = getPrefManager().getBoolean("IsSkipWifiModeActive");
        List<ScanResult> scanResults = mRetainedFragment.getScanResultList();
        if(!skipWifiMode) {
            if (scanResults.size() > 1) {
                container.setVisibility(View.VISIBLE);
                int tempSelected = -1;
                afterScanUI();
                // Picks the first entry, from index 1, matching either the current selection or
                // the saved SSID. Example: list [null, "A", "Home"], saved "Home", no selection
                // gives tempSelected 2, the spinner is set to 2 and the saved SSID is blanked.
                for (int i = 1; i < scanResults.size(); i++) {
                    ScanResult s = scanResults.get(i);
                    if (mRetainedFragment.selectedScanResult != null && s.SSID.equals(mRetainedFragment.selectedScanResult.SSID)) {
                        tempSelected = i;
                        break;
                    }
                    if (s.SSID.equals(userSavedSSID)) {
                        tempSelected = i;
                        userSavedSSID = "";
                        break;
                    }
                }
                // A selection no longer in the list is dropped so Connect cannot use a stale
                // network.
                if (tempSelected < 0) {
                    mRetainedFragment.selectedScanResult = null;
                }
                // A new adapter wraps the fragment's live list, so resetDataAndUI can clear it and
                // only notify.
                mAdapter = new SpinnerAdapter(this, android.R.layout.simple_spinner_dropdown_item,
                        mRetainedFragment.getScanResultList());
                mRetainedFragment.skipSelection = tempSelected < 0;
                ssid.setAdapter(mAdapter);
                if (tempSelected >= 0) {
                    ssid.setSelection(tempSelected);
                }
            } else {
                // Only the placeholder is present, so the scanning state is shown until results
                // arrive.
                onScanUI();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Any denied permission aborts; when every permission is granted, or grantResults is
        // empty, a scan is started on the fragment's mainWifi.
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        mRetainedFragment.mainWifi.startScan();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CHECK_SETTINGS) {
            if (resultCode != Activity.RESULT_OK) {
                showSnackbar("Please enable location services to view available Wifi connections.");

                return;
            }
        }
    }

    // UI methods

    void resetUI() {
        // Shows the disconnected state; unlike resetDataAndUI, the fragment's data is kept.
        btnConnect.setVisibility(View.VISIBLE);
        imgWifiConnected.setVisibility(View.GONE);
        btnDone.setVisibility(View.GONE);
    }

    protected void setConnectionStatus() {
        InstallerLog.d(TAG, "setConnectionStatus :: " + mRetainedFragment.connectionStatus);
        // Shows the status text the fragment holds.
        tvStatus.setText(mRetainedFragment.connectionStatus);
    }

    void resetDataAndUI() {
        btnConnect.setVisibility(View.VISIBLE);
        imgWifiConnected.setVisibility(View.GONE);
        btnDone.setVisibility(View.GONE);

        // Clears the connection flag and empties the list back to just the null placeholder at
        // index 0, which every spinner position and refreshAdapter rely on; size 1 means the
        // scanning state.
        mRetainedFragment.connectionInitiated = false;
        mRetainedFragment.getScanResultList().clear();
        mRetainedFragment.getScanResultList().add(0, null);
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
        mRetainedFragment.selectedScanResult = null;
    }

    /**
     * Ends a connection attempt: cancels the dialog from startProgress, clears
     * connectionInitiated, refills a visible password field from preferences and swaps Connect for
     * the connected icon and Done.
     */
    void setConnectedUI() {
        InstallerLog.i(TAG, "Wifi Connected Successfully.");

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }
        mRetainedFragment.connectionInitiated = false;

        // update all UI based on new data
        userSavedPassword = getPrefManager().getString("WifiPassword");
        InstallerLog.d(TAG, "onConnectedUI method : current set password : " + (TextUtils.isEmpty(userSavedPassword) ? " empty " : getString(R.string.log_password)));
        if (etPassword.getVisibility() == View.VISIBLE && !TextUtils.isEmpty(userSavedPassword)) {
            etPassword.setText(userSavedPassword);
        }
        btnConnect.setVisibility(View.GONE);
        imgWifiConnected.setVisibility(View.VISIBLE);
        btnDone.setVisibility(View.VISIBLE);
    }

    /**
     * The dialog cannot be dismissed by the user; it closes only through stopProgress or
     * setConnectedUI.
     */
    @Override
    public void startProgress(String ssidName){
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }
        progressDialog.setMessage("Connecting to " + ssidName + " ...");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    protected void stopProgress(){
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }
    }

    /**
     * The positive button opens the system Wi-Fi settings screen; no listener is given here for
     * Cancel.
     */
    public void showErrorDialog(String message) {
        DialogUtil.alert(TurnOnWiFiScreen.this, getString(R.string.alert),
                message, "Settings", "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });
    }

    /**
     * Renders the fragment's scan list; entry 0 is null, so position 0 shows the select-SSID
     * prompt and other positions show the network's SSID.
     */
    class SpinnerAdapter extends ArrayAdapter<ScanResult> {
        LayoutInflater inflator;
        List<ScanResult> itemList;

        public SpinnerAdapter(Context context, int textViewResourceId, List<ScanResult> objects) {
            super(context, textViewResourceId, objects);
            itemList = objects;
            inflator = getLayoutInflater();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused and only its text is replaced.
            if (convertView == null) {
                convertView = inflator.inflate(R.layout.item_spinner_tv, parent, false);
            }

            TextView tv2 = convertView.findViewById(R.id.tv1);

            if (position == 0) {
                tv2.setText(getResources().getString(R.string.select_ssid));
            } else {
                tv2.setText(itemList.get(position).SSID);
            }

            return convertView;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // Same rendering as getView, so the collapsed spinner and its dropdown list show the
            // same labels.
            if (convertView == null) {
                convertView = inflator.inflate(R.layout.item_spinner_tv, parent, false);
            }

            TextView tv2 = convertView.findViewById(R.id.tv1);

            if (position == 0) {
                tv2.setText(getResources().getString(R.string.select_ssid));
            } else {
                tv2.setText(itemList.get(position).SSID);
            }

            return convertView;
        }
    }
}
