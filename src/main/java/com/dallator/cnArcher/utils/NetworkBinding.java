/*
 * Binds the whole app process to a chosen network, either Wi-Fi or cellular with the internet
 * capability, and reports the outcome through a NetworkBindingCallback. Each bind call first
 * checks preferences, radio state and the Android version. If those checks pass, it files a
 * network request whose callback binds the process when a matching network appears. On Android O
 * and later the platform's request timeout limits the wait to 5000 ms; on older versions a Timer
 * does. The callback, the timer and the synchronous checks all share the listener field, and
 * whichever reports first clears it so the others stay silent. Static helpers undo the process
 * binding and update the stored auto-binding preference.
 */
package com.dallator.cnArcher.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.util.Log;

import com.dallator.cnArcher.CambiumApplication;
import com.dallator.cnArcher.base.pref.PrefManager;

import java.util.Timer;
import java.util.TimerTask;

/**
 * One instance serves one listener: once any outcome has been reported the listener field is null,
 * so hearing about another binding attempt needs a fresh instance.
 */
public class NetworkBinding {

    private static final String TAG = NetworkBinding.class.getSimpleName();
    private final ConnectivityManager connectivityManager;
    /**
     * Cleared to null by whichever path reports first; onUnavailable, onLost, onLosing and the
     * timer test it for null before reporting, which is how duplicate reports are suppressed.
     */
    private NetworkBindingCallback networkBindingCallback;
    /**
     * Serves both as the request timeout on O and later and as the Timer delay on older versions,
     * so both paths give up after 5 seconds.
     */
    private static final int TIMEOUT_IN_MILLIS = 5000;
    private static final int MOBILE_DATA_NOT_ENABLE = 1;
    private static final int INCOMPATIBLE_DEVICE = 2;
    private static final int WIFI_NOT_ENABLED = 3;
    private static final int WIFI_BINDING_DISABLED_IN_SETTINGS = 4;
    private static final int NETWORK_BINDING_TIMED_OUT = 5;
    /**
     * Used for failures after a request was filed, such as a false bind result or a lost network;
     * the message is null when the bind call returns false.
     */
    private static final int NONE = -1;

    public NetworkBinding(NetworkBindingCallback networkBindingCallback) {
        this.networkBindingCallback = networkBindingCallback;
            this.connectivityManager =
                    (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Calls bindToWifi only when three things hold: auto_disable_mobile_data is on, the stored
     * auto_binding_wifi_on value equals the argument, and the device runs Lollipop or later.
     * Otherwise it only logs and the listener gets no call at all. For example, a stored value of
     * 1 with an argument of 1 and the preference on leads to bindToWifi, while an argument of 0
     * does nothing.
     */
    public void bindBackToWifi(int autoBindingWifiValueToBeChecked) {


        PrefManager prefManager = PrefManager.getInstance();
        boolean isAutoDisableMobileData =
                prefManager.getBoolean("auto_disable_mobile_data");
        int autoBindingWifiValue =
                prefManager.getInt("auto_binding_wifi_on");

        InstallerLog.d(TAG, "bindBackToWifi : invoked");
        InstallerLog.d(TAG, "isAutoDisableMobileData : " +
                isAutoDisableMobileData);
        InstallerLog.d(TAG, "autoBindingWifiValue : " +
                autoBindingWifiValue);
        InstallerLog.d(TAG, "autoBindingWifiValueToBeChecked : " +
                autoBindingWifiValueToBeChecked);


        // API 21 passes this test, but bindToWifi still rejects versions up to Lollipop, so on API
        // 21 the listener gets INCOMPATIBLE_DEVICE.
        if (isAutoDisableMobileData &&
                autoBindingWifiValue ==
                        autoBindingWifiValueToBeChecked &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            bindToWifi();
        } else {
            InstallerLog.d(TAG, "bindToWifi didn't as condition " +
                    "didn't match");
        }
    }

    /**
     * Reports onBindingStarted first. It then reports one of the synchronous failures below, or,
     * once a request has been filed, leaves the result to the network callback or the timeout.
     */
    public void bindToWifi() {

        networkBindingCallback.onBindingStarted();

        final boolean isAutoDisableMobileData =
                PrefManager.getInstance().getBoolean("auto_disable_mobile_data");

        Log.d(TAG, "Bind to Wifi invoked");
        InstallerLog.d(TAG, "auto_disable_mobile_data :" +
                isAutoDisableMobileData);
        if (NetworkUtil.isWifiEnabled()) {
            // With Wi-Fi on, binding is refused when the preference is off (code 4) or the SDK is
            // at most Lollipop (code 2). The preference check wins when both apply: API 21 with
            // the preference off reports code 4.
            if (!isAutoDisableMobileData || Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                if (networkBindingCallback != null) {
                    if (!isAutoDisableMobileData) {
                        InstallerLog.d(TAG,
                                       "Wifi Binding disabled in settings");
                        networkBindingCallback.onBindingNotSuccessful(WIFI_BINDING_DISABLED_IN_SETTINGS,
                                                                      "Wifi Binding disabled in settings");
                        networkBindingCallback = null;
                    } else {
                        InstallerLog.d(TAG,
                                       "Incompatible android version");
                        networkBindingCallback.onBindingNotSuccessful(INCOMPATIBLE_DEVICE,
                                                                      "Incompatible android version");
                        networkBindingCallback = null;
                    }
                }
            } else {

                // Only Wi-Fi networks that declare the internet capability match this request.
                final int[] networkCapabilities =
                        {NetworkCapabilities.NET_CAPABILITY_INTERNET};
                final int[] networkTransportType =
                        {NetworkCapabilities.TRANSPORT_WIFI};

                // We have checked the Android API up front, so this will be safe.
                @SuppressWarnings("ObsoleteSdkInt") NetworkRequest.Builder builder =
                        new NetworkRequest.Builder();

                for (final int capability : networkCapabilities) {
                    builder.addCapability(capability);
                }

                for (final int type : networkTransportType) {
                    builder.addTransportType(type);
                }

                // From O on, requestNetwork takes the timeout itself and calls onUnavailable when
                // it expires; older versions lack that overload, so a Timer supplies the limit
                // instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    InstallerLog.d(TAG,"connectivityManager.requestNetwork invoked");
                    connectivityManager.requestNetwork(builder.build(),
                                                       getNetworkCallbackInstance(),
                                                       TIMEOUT_IN_MILLIS);
                } else {
                    InstallerLog.d(TAG,
                                   "connectivityManager.registerNetworkCallback invoked");
                    ConnectivityManager.NetworkCallback networkCallback =  getNetworkCallbackInstance();
                    // registerNetworkCallback only listens for matching networks and does not ask
                    // the system to bring one up, unlike the requestNetwork call on the mobile
                    // path.
                    connectivityManager.registerNetworkCallback(builder.build(),networkCallback);
                    setNetworkCallbackTimeout(networkCallback);
                }
            }
        }else{
            InstallerLog.d(TAG,
                           "connectivityManager.registerNetworkCallback invoked");
            if (networkBindingCallback != null) {
                // With Wi-Fi off, code 3 is reported and no request is filed.
                networkBindingCallback.onBindingNotSuccessful(WIFI_NOT_ENABLED,
                                                              "WIFI is not enabled");
                networkBindingCallback = null;
            }
        }
    }

    /**
     * Builds a fresh callback for each request, since a callback object may be registered only
     * once. Every instance shares this object's listener field, so the first event to arrive
     * reports and the rest find the field null.
     */
    private ConnectivityManager.NetworkCallback getNetworkCallbackInstance() {
        return new ConnectivityManager.NetworkCallback() {
            // Binds the whole process to the delivered network, so later sockets from any thread
            // use it; Marshmallow and later use bindProcessToNetwork, older versions the static
            // setProcessDefaultNetwork. The callback is not unregistered here, so a later onLost
            // or onLosing still reaches this object and unregisters it.
            @Override
            @TargetApi(21)
            public void onAvailable(Network network) {
                InstallerLog.d(TAG,"ConnectivityManager.NetworkCallback onAvailable invoked");
                if(connectivityManager != null) {
                    try {
                        boolean isNetworkBound = false;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            isNetworkBound = connectivityManager.bindProcessToNetwork(
                                    network);
                            InstallerLog.d(TAG,"bindProcessToNetwork invoked");

                        }
                        else{
                            isNetworkBound = ConnectivityManager.setProcessDefaultNetwork(
                                    network);
                            InstallerLog.d(TAG ,"setProcessDefaultNetwork invoked");
                        }

                        InstallerLog.d(TAG, "isNetworkBound : "
                                + isNetworkBound);

                        /*
                         * Checking if network is bounded successfully
                         */
                        if (isNetworkBound) {
                            NetworkInfo boundNetworkInfo =
                                    connectivityManager.getNetworkInfo(network);

                            InstallerLog.d(TAG,"Network Info bounded : " +boundNetworkInfo);

                            // The preference is set to VALUE_AUTO_BINDING_WIFI_ON only when the
                            // bound network is Wi-Fi, so a cellular bind leaves it unchanged;
                            // bindBackToWifi and disableWifiBinding read this value later.
                            if(boundNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI)
                                PrefManager.getInstance().putInt("auto_binding_wifi_on", PrefManager.VALUE_AUTO_BINDING_WIFI_ON);

                            if (networkBindingCallback != null) {
                                networkBindingCallback.onBindingSuccessful();
                            }

                        } else {
                            if (networkBindingCallback != null) {
                                networkBindingCallback
                                        .onBindingNotSuccessful(NONE,null);
                            }
                        }
                    } catch (IllegalStateException e) {
                        // An IllegalStateException from the bind call is reported as code -1 with
                        // its message appended.
                        InstallerLog.e(TAG, "ConnectivityManager.NetworkCallback.onAvailable: " , e);
                        networkBindingCallback.onBindingNotSuccessful(NONE,
                                "Error during network binding "+e.getMessage());
                    }
                }else{
                    InstallerLog.d(TAG,"connectivityManager object is null");
                }
                // Cleared on every exit from onAvailable, so after a success neither the timer nor
                // a later onLost or onLosing reports anything.
                networkBindingCallback = null;
            }

            // On O and later this arrives when the 5000 ms request timeout passes with no match,
            // so on those versions a timeout surfaces as code -1, not NETWORK_BINDING_TIMED_OUT.
            @Override
            @TargetApi(21)
            public void onUnavailable() {
                InstallerLog.e(TAG,"NetworkCallback :" +
                        "onUnavailable");
                if(connectivityManager != null) {
                    if (networkBindingCallback != null) {
                        networkBindingCallback.onBindingNotSuccessful(NONE,"Network not available");
                        networkBindingCallback = null;
                    }

                    connectivityManager.unregisterNetworkCallback(this);
                }else{
                    InstallerLog.d(TAG,"connectivityManager object is null");
                }
            }

            // This also fires after a successful bind if the network later drops; the listener is
            // already null by then, so only the unregister step runs.
            @Override
            public void onLost(Network network) {
                InstallerLog.e(TAG,"NetworkCallback : " +
                        "onLost");
                if(connectivityManager != null) {
                    if (networkBindingCallback != null) {
                        networkBindingCallback.onBindingNotSuccessful(NONE,"Network not available");
                        networkBindingCallback = null;
                    }
                    connectivityManager.unregisterNetworkCallback(this);
                }else{
                    InstallerLog.d(TAG,"connectivityManager object is null");
                }
            }

            // A network that is about to be lost ends the attempt just like a lost one: code -1 is
            // reported if nothing has been reported yet.
            @Override
            public void onLosing(Network network,int i) {
                InstallerLog.e(TAG,"NetworkCallback : " +
                        "onLosing");
                if(connectivityManager != null) {
                    if (networkBindingCallback != null) {
                        networkBindingCallback.onBindingNotSuccessful(NONE,"Network not available");
                        networkBindingCallback = null;
                    }
                    connectivityManager.unregisterNetworkCallback(this);
                }else{
                    InstallerLog.d(TAG,"connectivityManager object is null");
                }
            }
        };
    }

    /**
     * Setting the timeout as connectivityManger does not
     * have timeout inbuilt
     */
    private void setNetworkCallbackTimeout(final  ConnectivityManager.NetworkCallback networkCallback) {

            // Each call starts a new Timer whose task runs once after 5000 ms. If no outcome has
            // been reported it sends code 5, and whenever the manager exists it unregisters the
            // callback, even after a success.
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    if(connectivityManager != null) {
                        if (networkBindingCallback != null) {
                            networkBindingCallback.onBindingNotSuccessful(
                                    NETWORK_BINDING_TIMED_OUT,
                                    "Network callback timeout invoked");
                            networkBindingCallback = null;
                        }
                            connectivityManager.unregisterNetworkCallback(networkCallback);
                    }
                }
            },
                TIMEOUT_IN_MILLIS);
    }


    /**
     * Because bindToMobileNetwork runs on a new thread, onBindingStarted and any synchronous
     * failure reports arrive on that thread rather than the caller's.
     */
    public void bindToMobileNetworkAsync(){
        new Thread(()->bindToMobileNetwork()).start();
    }

    /**
     * Follows the same flow as bindToWifi, but for a cellular network, gated on mobile data being
     * on and Lollipop or later. Unlike the Wi-Fi path, it accepts API 21 and has no preference
     * check.
     */
    public void bindToMobileNetwork() {
        networkBindingCallback.onBindingStarted();

        Log.d(TAG, "Bind to MobileNetwork invoked");
        if (NetworkUtil.isMobileDataEnabled()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                final int[] networkCapabilities =
                        {NetworkCapabilities.NET_CAPABILITY_INTERNET};
                final int[] networkTransportType =
                        {NetworkCapabilities.TRANSPORT_CELLULAR};

                // We have checked the Android API up front, so this will be safe.
                @SuppressWarnings("ObsoleteSdkInt")
                NetworkRequest.Builder builder = new NetworkRequest.Builder();
                for (final int capability : networkCapabilities) {
                    builder.addCapability(capability);
                }

                for (final int type : networkTransportType) {
                    builder.addTransportType(type);
                }

                // This local manager shadows the field: the request is filed on it, while the
                // callbacks unregister through the field.
                ConnectivityManager connectivityManager =
                        (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);


                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    InstallerLog.d(TAG,"Mobile connectivityManager.requestNetwork invoked");
                    connectivityManager.requestNetwork(builder.build(),
                                                       getNetworkCallbackInstance(),
                                                       TIMEOUT_IN_MILLIS);
                }else{
                    // Before O, a real request is filed through requestNetwork with no timeout of
                    // its own, and the Timer ends it after 5000 ms.
                    ConnectivityManager.NetworkCallback networkCallbackInstance = getNetworkCallbackInstance();
                    InstallerLog.d(TAG,"Mobile connectivityManager.requestNetwork invoked");
                    connectivityManager.requestNetwork(builder.build(), networkCallbackInstance);
                    setNetworkCallbackTimeout(networkCallbackInstance);
                }
            } else {
                if (networkBindingCallback != null) {
                    networkBindingCallback.onBindingNotSuccessful(INCOMPATIBLE_DEVICE,
                                                                  "Incompatible android version");
                    networkBindingCallback = null;
                }
            }
        } else {
            // Mobile data reported as off, which includes airplane mode as read by NetworkUtil,
            // gives code 1 before any version check.
            if (networkBindingCallback != null) {
                networkBindingCallback.onBindingNotSuccessful(MOBILE_DATA_NOT_ENABLE,
                                                              "Mobile data is not enabled");
                networkBindingCallback = null;
            }
        }
    }

    public static boolean disableWifiBinding(int newWifiBindingValue) {

        return disableWifiBinding(newWifiBindingValue, false);
    }

    /**
     * Removes the process binding. Only when that worked, and the stored auto_binding_wifi_on
     * value is not VALUE_AUTO_BINDING_WIFI_OFF, does it store the given value; the result is
     * whether the process is now unbound.
     */
    public static boolean disableWifiBinding(int newWifiBindingValue,
                                            boolean updateNewWifiBindingValue) {

        InstallerLog.d(TAG, "disableWifiBinding invoked");

        PrefManager prefManager = PrefManager.getInstance();
        boolean isAutoDisableMobileData =
                prefManager.getBoolean("auto_disable_mobile_data");
        int autoBindingWifiValue =
                prefManager.getInt("auto_binding_wifi_on");
        boolean isMobileDataEnabled =
                NetworkUtil.isMobileDataEnabled();


        InstallerLog.d(TAG, "isAutoDisableMobileData : " +
                isAutoDisableMobileData);
        InstallerLog.d(TAG, "autoBindingWifiValue : " +
               newWifiBindingValue);
        InstallerLog.d(TAG, "disableWifiBinding force : " +
                updateNewWifiBindingValue);
        InstallerLog.d(TAG, "isMobileDataEnabled : " +
                isMobileDataEnabled);
        InstallerLog.d(TAG, "currentAutoBindingValue : " +
                autoBindingWifiValue);


        boolean isWifiBindingDisabled = NetworkBinding.disableNetworkBinding();
        // For example, a stored value of ON, an argument of OFF and a successful unbind stores
        // OFF; once OFF is stored, no call to this method changes it again.
        if(isWifiBindingDisabled && autoBindingWifiValue != PrefManager.VALUE_AUTO_BINDING_WIFI_OFF){
            prefManager.putInt("auto_binding_wifi_on", newWifiBindingValue);
        }

        return isWifiBindingDisabled;
    }

    /**
     * Returns true at once when no bound network is found. Otherwise it clears the binding by
     * binding to null through the API for the running version, and reports success only if a fresh
     * lookup then finds nothing bound.
     */
    public static boolean disableNetworkBinding() {
        InstallerLog.d(TAG, "disableNetworkBinding invoked");
        NetworkInfo boundNetWorkInfo = NetworkUtil.getBoundNetworkInfo();
        if(boundNetWorkInfo != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(
                        Context.CONNECTIVITY_SERVICE);
                connectivityManager.bindProcessToNetwork(null);
                InstallerLog.d(TAG, "disableNetworkBinding " +
                        " performed - bindProcessToNetwork method called");

            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                ConnectivityManager.setProcessDefaultNetwork(null);
                InstallerLog.d(TAG, "disableNetworkBinding performed - " +
                        "setProcessDefaultNetworkX method called");
            }else{
                InstallerLog.d(TAG, "disableNetworkBinding not performed - android version not supported");
            }
        }else{
            InstallerLog.d(TAG,"disableNetworkBinding not performed - as app is not bounded to any network");
            return true;
        }

        return (NetworkUtil.getBoundNetworkInfo()==null);
    }

    private static Context getContext() {
        return CambiumApplication.getAppContext();
    }



    /**
     * onBindingStarted comes first, then at most one of the two result methods, which may arrive
     * on a framework callback thread or the Timer thread.
     */
    public interface NetworkBindingCallback {
        void onBindingStarted();
        void onBindingSuccessful();

        /**
         *
         * @param errorCode   - (-1 : unknown, 1 : MOBILE_DATA_NOT_ENABLE,
         *                    2:INCOMPATIBLE_DEVICE, 3 : WIFI_NOT_ENABLED,
         *                    4: WIFI_BINDING_DISABLED_IN_SETTINGS,
         *                    5: NETWORK_BINDING_TIMED_OUT)
         * @param message - error message related to the code
         */
        void onBindingNotSuccessful(int errorCode,String message);
    }

}
