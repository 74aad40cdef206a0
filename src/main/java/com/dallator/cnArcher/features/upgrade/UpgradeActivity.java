/*
 * Hosts the SM software upgrade screen. It reads the image, model code and SM type from the
 * launching intent and attaches a view-less upgrade fragment chosen by type. It then shows the
 * progress, done and retry states through the publishProgress, stopProgress and
 * stopProgressWithError callbacks. The final outcome is stored as a Boolean tag on imgDone, which
 * onDone reads to either close the screen or restart the fragment. While the activity is started,
 * a broadcast receiver watches Wi-Fi state and binds the network to Wi-Fi when the auto-binding
 * preference asks for it.
 */
package com.dallator.cnArcher.features.upgrade;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;

import com.dallator.cnArcher.R;
import com.dallator.cnArcher.activities.PermissionActivity;
import com.dallator.cnArcher.base.logger.Log;
import com.dallator.cnArcher.base.pref.PrefManager;
import com.dallator.cnArcher.features.download.BaseSoftwareImage;
import com.dallator.cnArcher.features.download.MultiSoftImage;
import com.dallator.cnArcher.features.download.SingleSoftwareImage;
import com.dallator.cnArcher.features.initialsetup.TurnOnWiFiScreen;
import com.dallator.cnArcher.model.SMType;
import com.dallator.cnArcher.utils.InstallerLog;
import com.dallator.cnArcher.utils.NetworkBinding;
import com.dallator.cnArcher.utils.NetworkUtil;

/**
 * Activity class for performing the software upgrade of SM
 */

public class UpgradeActivity extends PermissionActivity {

    /**
     * Also used as the fragment tag, both when adding the upgrade fragment and when finding it
     * again after recreation, so the two uses must stay the same value.
     */
    public static final String TAG = UpgradeActivity.class.getSimpleName();

    private ProgressBar progressBar;
    private ProgressBar progressBar2;
    private TextView txtProgress;

    private ImageView imgDone;
    private Button btnDone;

    /**
     * Set on both paths of onCreate; onDone and onBackPressed call it without a null check.
     */
    private BaseUpgradeFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade);
        setupToolbar();

        txtProgress = findViewById(R.id.txtProgress);
        progressBar = findViewById(R.id.progressBar);
        progressBar2 = findViewById(R.id.progressBar2);
        imgDone = findViewById(R.id.imgDone);
        btnDone = findViewById(com.dallator.cnMaestro.installer.R.id.btnDone);

        imgDone.setOnClickListener(this);
        btnDone.setOnClickListener(this);

        // The caller must pass the subtype that matches SM_TYPE, because onCreate casts this to
        // MultiSoftImage for ePMP and to SingleSoftwareImage otherwise.
        BaseSoftwareImage bsi = getIntent().getParcelableExtra("EXTRA_IMG");
        String smModel = getIntent().getStringExtra("SM_CODE");
        SMType smType;

        // A missing extra gives null rather than PMP, but the branch below still picks
        // UpgradeFragment for any value other than ePMP, null included.
        try {
            smType = (SMType) getIntent().getSerializableExtra("SM_TYPE");
        } catch (NullPointerException e) {
            smType = SMType.PMP;
        }

        Fragment f;
        // Both fragment classes call setRetainInstance(true), so after recreation the running
        // fragment is found by TAG instead of starting a second upgrade. Anything that is not
        // UpgradeEPMP is treated as UpgradeFragment.
        if (savedInstanceState != null) {
            f = getSupportFragmentManager().findFragmentByTag(TAG);
            if (f instanceof UpgradeEPMP) {
                fragment = (UpgradeEPMP) f;
            } else {
                fragment = (UpgradeFragment) f;
            }
        } else {
            if (smType == SMType.ePMP) {
                fragment = UpgradeEPMP.newInstance(smModel, (MultiSoftImage) bsi);
            } else {
                fragment = UpgradeFragment.newInstance(smModel, (SingleSoftwareImage) bsi);
            }
            // Added without a container, so the fragment has no view and only drives the upgrade;
            // the fragment's own onCreate calls begin() to start it.
            getSupportFragmentManager().beginTransaction().add(fragment, TAG).commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so Wi-Fi changes are only handled while the screen
        // is started.
        registerConnectivityChangedEnableBroadcastReceiver();
    }

    @Override
    protected void onStop() {
        super.onStop();
        unRegisterConnectivityChangedBroadcastReceiver();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_upgrade, menu);
        final MenuItem item = menu.getItem(0);
        // Assumes menu_upgrade has at least one item and that its first item has an icon.
        DrawableCompat.setTint(item.getIcon(), ContextCompat.getColor(this, R.color.white));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == R.id.menuWifi) {
            startActivity(new Intent(UpgradeActivity.this, TurnOnWiFiScreen.class));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.imgDone || id == com.dallator.cnMaestro.installer.R.id.btnDone) {
            onDone();
        } else {
            super.onClick(v);
        }
    }

    /**
     * Handler for success & error retry button click
     */
    private void onDone() {
        // The tag is true after stopProgress and false after stopProgressWithError. Done closes
        // the screen, while retry calls begin() to rerun the fragment's whole sequence.
        final boolean success = (Boolean) imgDone.getTag();
        if (success) {
            finish();
        } else {
            fragment.begin();
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving is refused while the fragment reports work in progress; otherwise network
        // binding is switched off before the activity closes.
        if (fragment.inProgress()) {
            Toast.makeText(getApplicationContext(), "Please wait...", Toast.LENGTH_SHORT).show();
        } else {
            NetworkBinding.disableNetworkBinding();
            super.onBackPressed();
        }
    }

    @Override
    public void publishProgress(final String message) {
        // Updates are skipped until onCreate has bound the views. runOnUiThread lets callers
        // report progress from any thread.
        if (txtProgress != null) {
            runOnUiThread(() -> {
                txtProgress.setText(message);
                progressBar.setVisibility(View.VISIBLE);
                progressBar2.setVisibility(View.GONE);
                imgDone.setVisibility(View.GONE);
                btnDone.setVisibility(View.GONE);
            });
        }
    }

    public void publishProgress(final int progress) {
        if (txtProgress != null) {
            runOnUiThread(() -> {
                // For example, progress 42 sets the determinate bar to 42 and formats
                // download_progress with 42 in place of the spinner.
                txtProgress.setText(getString(R.string.download_progress, progress));
                progressBar.setVisibility(View.GONE);
                progressBar2.setVisibility(View.VISIBLE);
                progressBar2.setProgress(progress);
                imgDone.setVisibility(View.GONE);
                btnDone.setVisibility(View.GONE);
            });
        }
    }

    @Override
    public void stopProgress(boolean success) {
        if (txtProgress != null) {
            runOnUiThread(() -> {
                progressBar.setVisibility(View.GONE);
                progressBar2.setVisibility(View.GONE);
                imgDone.setVisibility(View.VISIBLE);
                btnDone.setText(R.string.btn_done);
                btnDone.setVisibility(View.VISIBLE);
                // The text is left unchanged, so the message published just before success, such
                // as the upgrade-successful string, stays on screen.
                imgDone.setColorFilter(ContextCompat.getColor(getBaseContext(), R.color.colorAccent));
                imgDone.setImageResource(R.drawable.ic_check_circle);
                imgDone.setTag(true);
            });
        }
    }

    @Override
    public void stopProgressWithError(String errorMsg) {
        if (txtProgress != null) {
            runOnUiThread(() -> {
                txtProgress.setText(errorMsg);
                progressBar.setVisibility(View.GONE);
                progressBar2.setVisibility(View.GONE);
                imgDone.setVisibility(View.VISIBLE);
                // The same button becomes a retry control; onDone distinguishes the two cases by
                // the false tag set below.
                btnDone.setText(R.string.retry);
                btnDone.setVisibility(View.VISIBLE);
                imgDone.setColorFilter(ContextCompat.getColor(getBaseContext(), R.color.color_red));
                imgDone.setImageResource(R.drawable.ic_refresh);
                imgDone.setTag(false);
            });
        }
    }

    /**
     * Shows a progress dialog when binding starts and dismisses it on either outcome; the failure
     * reason and message are not shown to the user.
     */
    private void doWifiBinding() {
        final NetworkBinding.NetworkBindingCallback wifiBindingCallback = new NetworkBinding.NetworkBindingCallback() {
            @Override
            public void onBindingSuccessful() {
                runOnUiThread(UpgradeActivity.this::stopProgressDialog);
            }

            @Override
            public void onBindingNotSuccessful(int failureReason, String message) {
                runOnUiThread(UpgradeActivity.this::stopProgressDialog);
            }

            @Override
            public void onBindingStarted() {
                InstallerLog.d(TAG, "Wifi network onBindingStarted invoked");
                runOnUiThread(() -> startProgressDialog(getString(R.string.enabling_wifi_binding)));
            }
        };

        final NetworkBinding networkBinding = new NetworkBinding(wifiBindingCallback);
        networkBinding.bindToWifi();
    }

    protected void unRegisterConnectivityChangedBroadcastReceiver() {
        unregisterReceiver(connectivityChangedReceiver);
    }

    protected void registerConnectivityChangedEnableBroadcastReceiver() {
        IntentFilter intentFilter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction("android.net.wifi.supplicant.CONNECTION_CHANGE");
        registerReceiver(connectivityChangedReceiver, intentFilter);
    }

    /**
     * Only NETWORK_STATE_CHANGED_ACTION is acted on; the supplicant CONNECTION_CHANGE action is
     * registered but falls through. When the network connects, the preference
     * "auto_binding_wifi_on" equals VALUE_AUTO_BINDING_WIFI_ON and NetworkUtil reports no bound
     * network, it binds to Wi-Fi, so repeated connect broadcasts do not rebind while a binding
     * exists.
     */
    BroadcastReceiver connectivityChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            InstallerLog.d(Log.TAG, "connectivityChangedReceiver");
            if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (networkInfo.isConnected()) {
                    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    String ssid = wifiManager.getConnectionInfo().getSSID();
                    InstallerLog.d(TAG, "Wifi Connected to " + ssid);

                    int binding = getPrefManager().getInt("auto_binding_wifi_on");
                    boolean isBindingModeOn = (binding == PrefManager.VALUE_AUTO_BINDING_WIFI_ON);
                    if (isBindingModeOn) {
                        if (NetworkUtil.getBoundNetworkInfo() == null) {
                            doWifiBinding();
                        }
                    }
                }
            }

        }
    };
}
