/*
 * Base activity that can reconnect to a saved static-IP Wi-Fi through a headless WifiFragment. In
 * HomeActivity and QuickAlignActivity it also watches connectivity broadcasts and tells subclasses
 * about a connected mobile network through onConnectivityChanged. onCreate adds or reuses the
 * fragment only when skip-Wi-Fi mode is off and the intent carries EXTRA_RESET_WIFI, and onResume
 * then asks it to connect. The receiver is registered in onResume and unregistered in onPause.
 * isMobileBroadCastReceiverRegistered is cleared on each unregister, which decides how the first
 * qualifying broadcast after registration is handled.
 */
package com.dallator.cnArcher.activities;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;

import androidx.fragment.app.FragmentManager;

import com.dallator.cnArcher.features.quickalign.QuickAlignActivity;
import com.dallator.cnArcher.utils.CommonUtility;
import com.dallator.cnArcher.utils.InstallerLog;
import com.dallator.cnArcher.utils.NetworkUtil;

public abstract class WifiAwareActivity extends LocationDrawerActivity {

    private static final String TAG = WifiAwareActivity.class.getSimpleName();
    private static final String TAG_WIFI_FRAGMENT = "wifiFragment";
    private WifiFragment wifiFragment;
    /**
     * Read once from preferences in onCreate, and used to suppress all Wi-Fi reset work.
     */
    private boolean isSkipWifiModeActive;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isSkipWifiModeActive = getPrefManager().getBoolean("IsSkipWifiModeActive");
        // EXTRA_RESET_WIFI indicates whether wifi should be reset or not
        if (!isSkipWifiModeActive && getIntent().hasExtra("EXTRA_RESET_WIFI")) {
            InstallerLog.d(TAG, "EXTRA_RESET_WIFI found");
            FragmentManager fragmentManager = getSupportFragmentManager();
            // Reuses a fragment already attached under the tag, so recreating the activity does
            // not add a second one.
            wifiFragment = (WifiFragment) fragmentManager.findFragmentByTag(TAG_WIFI_FRAGMENT);
            if (wifiFragment == null) {
                wifiFragment = WifiFragment.newInstance();
                fragmentManager.beginTransaction().add(wifiFragment, TAG_WIFI_FRAGMENT).commit();
            }
        }

        // Both network infos are only logged here.
        NetworkInfo appNetworkInfo = NetworkUtil.getBoundNetworkInfo();
        NetworkInfo activityNetworkInfo = NetworkUtil.getInfo();
        InstallerLog.d(TAG, "App Bound NetworkInfo: " + appNetworkInfo);
        InstallerLog.d(TAG, "Device NetworkInfo: " + activityNetworkInfo);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!isSkipWifiModeActive) {
            // wifiFragment stays null unless onCreate added or found it, so this check covers the
            // case where the extra appears later.
            if (getIntent().hasExtra("EXTRA_RESET_WIFI") && wifiFragment != null) {
                InstallerLog.d(TAG, "connecting to wifi");
                wifiFragment.connectSavedStaticIP();
            }
        }
        // Only these two subclasses watch for mobile-data changes, and onPause applies the same
        // test so each register has a matching unregister.
        if(this instanceof HomeActivity || this instanceof QuickAlignActivity) {
            registerMobileDataEnableBroadcastReceiver();
        }
    }

    @Override
    protected void onPause() {
        if(this instanceof HomeActivity || this instanceof QuickAlignActivity) {
            unRegisterMobileDataEnableBroadcastReceiver();
        }
        super.onPause();
    }


    abstract protected void onConnectivityChanged() ;

    BroadcastReceiver mobileDataEnabledReceiver = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {
            InstallerLog.d(TAG, "mobileDataEnabledReceiver invoked");

            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = null;
            try {
                networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            }
            catch (Exception exception) {
                InstallerLog.e(TAG, exception);
                // If querying the mobile network fails, the error is logged and no one is
                // notified.
                return;
            }

            // Only a mobile network that is both available and connected is acted on.
            if (null != networkInfo && networkInfo.isAvailable() && networkInfo.isConnected()) {
                InstallerLog.d(TAG, "Connectivity change");
                // The first qualifying broadcast after registration only sets the flag. If mobile
                // data is enabled, it then starts the delayed check instead of notifying. Later
                // broadcasts notify immediately.
                if(!isMobileBroadCastReceiverRegistered) {
                    isMobileBroadCastReceiverRegistered = true;
                    if(CommonUtility.isMobileDataEnabled(context)) {
                        startCountDownTimerForMobileDataCheck();
                    }
                }
                else {
                    onConnectivityChanged();
                }
            } else {
                InstallerLog.d(TAG, "mobileDataEnabledReceiver : mobile data is not connected");
            }
        }
    };

    boolean isMobileBroadCastReceiverRegistered = false;
    protected void registerMobileDataEnableBroadcastReceiver() {
        IntentFilter intentFilterForMobileNetwork = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mobileDataEnabledReceiver, intentFilterForMobileNetwork);
    }

    protected void unRegisterMobileDataEnableBroadcastReceiver(){
        isMobileBroadCastReceiverRegistered = false;
        // Clearing the flag makes the next registration treat its first qualifying broadcast as
        // the first again.
        unregisterReceiver(mobileDataEnabledReceiver);
    }

    // Waits ten seconds, then reports the connectivity change only if the activity still has window focus.
    protected void startCountDownTimerForMobileDataCheck(){
        CountDownTimer timer= new CountDownTimer(10000L, 10000L)
        {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish()
            {
                if(hasWindowFocus())
                {
                    onConnectivityChanged();
                }
            }
        };
        timer.start();
    }

    protected void openMobileDataSetting() {
        try {
            // Opens the data-usage settings screen by component name at or above this SDK level,
            // and the phone's network settings below it.
            if (Build.VERSION.SDK_INT >= 15) {
                final Intent intent = new Intent()
                        .setComponent(new ComponentName("com.android.settings",
                                "com.android.settings.Settings$DataUsageSummaryActivity"));
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else {
                final Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
                intent.setClassName("com.android.phone", "com.android.phone.NetworkSetting");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        } catch (Exception e) {
            // A failure to launch either settings screen shows a snackbar instead of propagating.
            showSnackbar("P");
        }
    }
}
