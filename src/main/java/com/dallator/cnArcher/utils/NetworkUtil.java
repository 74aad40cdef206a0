/*
 * Static helpers that inspect the device's network state through the application context. They
 * report the active network and the network the process is bound to, whether Wi-Fi, mobile data
 * and airplane mode are on, and whether a name lookup succeeds within 2 seconds as a test of
 * internet reach. NetworkBinding relies on the bound-network, Wi-Fi and mobile-data checks to
 * decide when to bind or unbind. The remaining helpers decode Wi-Fi details such as SSIDs, IPv4
 * addresses and scan-result security.
 */
package com.dallator.cnArcher.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.dallator.cnArcher.CambiumApplication;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Utility class to check Internet connection
 *
 *
 */
@SuppressWarnings("AccessStaticViaInstance")
public class NetworkUtil {

    /**
     * Returned by getType when there is no active connected network; isConnected treats only this
     * value as offline.
     */
    private static final int TYPE_NONE = 2;
    private static final String TAG = NetworkUtil.class.getName();

    /**
     * The real test is the lookup itself: getByName throws when the host cannot be resolved, and
     * that exception reaches isInternetAvailable through the future, which turns it into false.
     */
    private static Callable<Boolean> test=()->{
        final InetAddress byName = InetAddress.getByName(
                "portal.vendor.example");
        final boolean result =
                !"".equals(byName.toString());
            return result;
    };

    /**
     * connectivity type: 0 for data, 1 for wifi and 2 for none
     */
    public static boolean isConnected() {
        return getType() != TYPE_NONE;
    }

    public static int getType () {
        final NetworkInfo info = getInfo();
        if (info != null && info.isConnected()) {
            return info.getType();
        }
        return TYPE_NONE;
    }

    public static NetworkInfo getInfo() {
        final ConnectivityManager connectivityManager =
                (ConnectivityManager) CambiumApplication.getAppContext()
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager
                .getActiveNetworkInfo();
        InstallerLog.d(TAG,"Device Network Info "+networkInfo);
        return networkInfo;
    }


    /**
     * The callback runs on the new background thread, not the caller's thread.
     */
    public static void isInternetAvailableAsync(InternetTestCallback internetTestCallback){
        new Thread(()->{
            boolean isInternetAvailable = NetworkUtil.isInternetAvailable();
            internetTestCallback.onInternetTestDone(isInternetAvailable);
        }).start();
    }
    /**
     * @return true if internet is currently available
     */
    public static boolean isInternetAvailable() {

        ConnectivityManager connManager =
                (ConnectivityManager) CambiumApplication.getAppContext().getSystemService(
                        Context.CONNECTIVITY_SERVICE);

        NetworkInfo mBoundNetworkInfo =NetworkUtil.getBoundNetworkInfo();
        NetworkInfo mNetworkInfo = connManager.getActiveNetworkInfo();
        InstallerLog.d(TAG,"App Bound NetworkInfo: " + mBoundNetworkInfo);
        InstallerLog.d(TAG,"Device NetworkInfo: " + mNetworkInfo);

        // A new single-thread executor runs the lookup on each call so the wait can be capped at
        // 2000 ms. The shutdownNow call in finally interrupts the worker however the wait ends,
        // and any failure, a timeout included, yields false.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        Future<Boolean> booleanFuture = executorService.submit(test);
        try {
            boolean available = booleanFuture.get(2000, TimeUnit.MILLISECONDS);
           return available;
        } catch (TimeoutException e) {
            InstallerLog.e(TAG,"Internet check failed: TIMEOUT");
            return false;
        }catch (Exception e){
            InstallerLog.e(TAG,"Internet check failed: "+e.getMessage());
            return false;
        }
        finally {
            executorService.shutdownNow();
        }


    }


    /**
     * Strips one double quote from the start and one from the end, so a quoted "Home" becomes
     * Home. Inner quotes stay, and null or empty input comes back unchanged.
     */
    public static String parseSSID(String rawSSID) {
        if (TextUtils.isEmpty(rawSSID)) {
            return rawSSID;
        }
        return rawSSID.replaceFirst("^\"", "").replaceFirst(
                "\"$", "");
    }

    /**
     * The int carries the first octet in its lowest byte, so 0x0101A8C0 prints as 192.168.1.1.
     * Masking each shift with 0xff drops the sign extension when the top octet is 128 or more, and
     * Locale.US keeps the digits ASCII.
     */
    public static String getIpAddress(WifiInfo wifiInfo) {
        int ipv4Address = wifiInfo.getIpAddress();
        return String.format(Locale.US, "%d.%d.%d.%d", (ipv4Address & 0xff),
                             (ipv4Address >> 8 & 0xff),
                             (ipv4Address >> 16 & 0xff),
                             (ipv4Address >> 24 & 0xff));
    }

    public static boolean isSecurityEnabledOnWifi(ScanResult sc) {

        if (sc == null) {
            return false;

        }

        // A scan result carrying none of WEP, WPA or SAE in its capabilities counts as open and
        // returns false.
        String capabalities = sc.capabilities.toUpperCase();
        if (TextUtils.isEmpty(capabalities)) {
            return false;

        }

        // Matching runs on the upper-cased text, so [WPA2-PSK-CCMP][ESS] counts as secured while
        // [ESS] alone does not.
        return capabalities.contains("WEP") ||
                capabalities.contains("WPA") ||
                capabalities.contains("WPA2") ||
                capabalities.contains("SAE");

    }

    /**
     * Airplane mode returns false at once. Otherwise getMobileDataEnabled, looked up on the
     * manager's runtime class, is called by reflection, and any failure leaves the default of
     * false.
     */
    public static boolean isMobileDataEnabled() {
        boolean mobileDataEnabled = false; // Assume disabled
        boolean isAirplaneMode = isAirplaneModeOn();
        if(isAirplaneMode)
            return false;

        ConnectivityManager
                cm = (ConnectivityManager) CambiumApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            Class cmClass = Class.forName(cm.getClass().getName());
            Method method = cmClass.getDeclaredMethod("getMobileDataEnabled");
            method.setAccessible(true); // Make the method callable
            // get the setting for "mobile data"
            mobileDataEnabled = (Boolean)method.invoke(cm);
        } catch (Exception e) {
            // Some problem accessible private API
            InstallerLog.d(TAG,"Unable to retrieve value of getMobileDataEnabled. Exception caught : " + e.getMessage());
            InstallerLog.d(TAG,e.getMessage());
        }
        return mobileDataEnabled;
    }

    /**
     * A missing setting reads as 0, so it counts as off.
     */
    private static boolean isAirplaneModeOn() {
        return Settings.System.getInt(CambiumApplication.getAppContext().getContentResolver(),
                                      Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * Null below Lollipop or when there is no manager; otherwise the info for the network the
     * process is bound to, where NetworkBinding treats null as unbound.
     */
    public static NetworkInfo getBoundNetworkInfo() {
        InstallerLog.d(TAG,"getBoundNetworkInfo invoked");

        ConnectivityManager connectivityManager = (ConnectivityManager) CambiumApplication.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo boundNetworkInfo = null;
        if (connectivityManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                boundNetworkInfo = connectivityManager.getNetworkInfo(
                        connectivityManager.getBoundNetworkForProcess());
            } else {
                //noinspection deprecation
                boundNetworkInfo = connectivityManager.getNetworkInfo(
                        connectivityManager.getProcessDefaultNetwork());
            }
        }
        InstallerLog.d(TAG,"App Bounded Network Info : " + boundNetworkInfo);
        return boundNetworkInfo;
    }

    /**
     * False both when the Wi-Fi service is unavailable and when the radio is off.
     */
    public static boolean isWifiEnabled() {
        WifiManager wifiManager =
                (WifiManager) CambiumApplication.getAppContext().getSystemService(
                        Context.WIFI_SERVICE);
        return wifiManager!=null && wifiManager.isWifiEnabled();
    }

    /**
     * Receives the result of isInternetAvailableAsync on its worker thread.
     */
    public interface InternetTestCallback {
        void onInternetTestDone(boolean isInternetAvailable);
    }
}
