/*
 * Joins the Wi-Fi network whose SSID, password and capabilities are saved in preferences, relying
 * on DHCP for an address, then checks cnMaestro reachability and reports the result to the host
 * activity through DHCPCallback. onCreate disconnects, deletes saved entries for that SSID and
 * builds a WifiConfiguration; retry adds and enables it on a background thread. The receiver
 * registered in onResume reacts only while connectionInitiated is true: a connection to the saved
 * SSID with a non-zero DHCP address leads to onWifiConnected and the internet test. Progress and
 * errors are stored in fields for the getters and forwarded to the activity held by weak
 * reference.
 */
package com.dallator.cnArcher.features.ipconfig;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.dallator.cnArcher.R;
import com.dallator.cnArcher.base.concurrent.ScheduledExecutor;
import com.dallator.cnArcher.base.pref.PrefManager;
import com.dallator.cnArcher.base.ui.CambiumBaseActivity;
import com.dallator.cnArcher.base.ui.CambiumBaseFragment;
import com.dallator.cnArcher.features.initialsetup.TurnOnWifiFragment;
import com.dallator.cnArcher.utils.CNMaestroUtils;
import com.dallator.cnArcher.utils.InstallerLog;
import com.dallator.cnArcher.utils.NetworkBinding;
import com.dallator.cnArcher.utils.NetworkUtil;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class TurnOnWifiWithDHCPFragment extends CambiumBaseFragment implements NetworkUtil.InternetTestCallback {

    /**
     * Wraps a value in double quotes, the form WifiConfiguration expects for SSIDs and keys; MyNet
     * becomes "MyNet" with the quotes included.
     */
    private static final String ARG = "\"%s\"";

    /**
     * Weak so the retained fragment does not keep a destroyed activity alive; set in onAttach,
     * which runs before onCreate, and cleared in onDetach.
     */
    private WeakReference<CambiumBaseActivity> mActivity;
    private WifiManager wifiManager;
    private String ssid;
    private String password;
    private String capabilities;
    private volatile String progressStatusMsg;
    /**
     * Gates the receiver: set by the retry thread just before addNetwork and cleared once a
     * success or failure has been reported, so later broadcasts are ignored.
     */
    private volatile boolean connectionInitiated;
    private volatile boolean isInternetConnected;
    private boolean isTestDone;
    private volatile boolean isError;
    /**
     * Counts connection attempts across the threads spawned by retry.
     */
    private AtomicInteger retryCount = new AtomicInteger();
    /**
     * True once the supplicant has reached association or the handshake, so a later DISCONNECTED
     * counts as a failed attempt.
     */
    private volatile boolean assoc;
    /**
     * One message reused for both receiver failure paths: a wrong SSID and a dropped association.
     */
    private String connectErr;

    public TurnOnWifiWithDHCPFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the in-flight attempt and its status fields across activity
        // recreation, so a new activity can read them through the getters.
        setRetainInstance(true);

        NetworkBinding.disableWifiBinding(PrefManager.VALUE_AUTO_BINDING_WIFI_OFF);

        // Precondition: onInternetTestDone casts the activity to DHCPCallback.
        if (!(getActivity() instanceof DHCPCallback))
            throw new IllegalStateException("Activity must implement " + DHCPCallback.class.getName());

        publishProgress("Configuring Wi-Fi SSID to DHCP to access cnMaestro.");
        // Normalised with parseSSID like the connected SSID in the receiver, so the equality check
        // there compares values of the same form.
        ssid = NetworkUtil.parseSSID(getPrefManager().getString("WifiSSID"));
        password = getPrefManager().getString("WifiPassword");
        capabilities = getPrefManager().getString("WifiCapabilities");
        connectErr = getStringValue(R.string.wifi_dhcp_error_saved_ssid);

        wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Only this call is guarded; every later use of wifiManager assumes it is non-null.
        if (wifiManager != null)
            wifiManager.disconnect();

        // Passing -1 keeps no entry, so every saved configuration for this SSID is deleted before
        // a fresh one is added.
        removeDuplicateNetworksIfAny(ssid, -1);
        connectToSpecificWiFiWithDHCP();
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        mActivity = new WeakReference<>((CambiumBaseActivity) getActivity());
    }

    @Override
    public void onDetach() {
        mActivity = new WeakReference<>(null);
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        // Paired with unregisterReceiver in onPause; broadcasts arriving while paused are missed.
        getActivity().registerReceiver(receiver, intentFilter);
    }

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            if (!connectionInitiated)
                return;

            final String action = intent.getAction();
            InstallerLog.d(TAG, "onReceive: action : " + action);
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action) || WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                // Each guard returns without changing state, leaving the attempt open for a later
                // broadcast.
                if (!wifiManager.isWifiEnabled()) {
                    Log.e(TAG, "onReceive: WiFi disabled");
                    return;
                }

                if (networkInfo == null) {
                    Log.e(TAG, "onReceive: WiFi NetworkInfo NULL!!");
                    return;
                }

                if (!networkInfo.isConnected()) {
                    Log.e(TAG, "onReceive: WiFi disconnected");
                    return;
                }

                String connectedAPSSID = NetworkUtil.parseSSID(wifiManager.getConnectionInfo().getSSID().trim());
                if (TextUtils.isEmpty(connectedAPSSID)) {
                    Log.e(TAG, "onReceive: no SSID!");
                    return;
                }

                InstallerLog.d(TAG, "onReceive: Connected: " + connectedAPSSID + " Saved: " + ssid);

                DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
                // The SSID matches but ipAddress is 0 when no lease has arrived yet, so the code
                // keeps waiting. A connection to any other SSID is treated as failure.
                if (connectedAPSSID.equals(ssid) && dhcpInfo != null) {
                    InstallerLog.d(TAG, "onReceive: DhcpInfo: " + dhcpInfo.toString());
                    if (dhcpInfo.ipAddress != 0) {
                        // Cleared before onWifiConnected so repeated network-state broadcasts do
                        // not start a second test.
                        connectionInitiated = false;
                        onWifiConnected();
                    } else
                        InstallerLog.d(TAG, "Not able to connect to DHCP with IP . " + dhcpInfo.ipAddress);

                } else {
                    connectionInitiated = false;
                    stopProgressWithError(connectErr);
                    toggleDeferOnBoarding(true, connectErr);
                }

            } else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) {
                // The string key is the value of WifiManager.EXTRA_NEW_STATE.
                SupplicantState state = intent.getParcelableExtra("newState");
                InstallerLog.d(TAG, "onReceive: SupplicantState: " + state);
                switch (state) {
                    case DISCONNECTED:
                        // prevent to send callback again & again, if `onReceive` gets called multiple times.
                        if (assoc && connectionInitiated) {
                            assoc = false;
                            stopProgressWithError(connectErr);
                            toggleDeferOnBoarding(true, connectErr);
                            connectionInitiated = false;
                        }
                        break;

                    case ASSOCIATED:
                    case FOUR_WAY_HANDSHAKE:
                        assoc = true;
                        break;

                    // Completion resets assoc, so a disconnect after a finished handshake is not
                    // reported here. The case falls through to the default.
                    case COMPLETED:
                        assoc = false;
                    default:
                        break;
                }
            }
        }
    };

    @Override
    public void onPause() {
        InstallerLog.d(TAG, "onPause: fragment");
        getActivity().unregisterReceiver(receiver);
        super.onPause();
    }

    private void connectToSpecificWiFiWithDHCP() {
        try {
            InstallerLog.d(TAG, "connectToSpecificWiFiWithDHCP:" + ssid);
            WifiConfiguration config = new WifiConfiguration();
            config.SSID = String.format(ARG, ssid);

            // A WEP network gets the password as a quoted WEP key; other secured networks get it as a
            // quoted PSK. Everything else is set up as open with no key management.
            if (capabilities.contains("WEP")) {
                InstallerLog.d(TAG, "connecting to wifi using password :" + getStringValue(R.string.log_password));
                TurnOnWifiFragment.setWepKey(config, password);
            } else if ((capabilities.contains("WPA") || capabilities.contains("WPA2"))) {
                InstallerLog.d(TAG, "connecting to wifi using password :" + getStringValue(R.string.log_password));
                config.preSharedKey = String.format(ARG, password);
            } else {
                // Open-network branch: no key management, open authentication, with the listed
                // protocols and ciphers allowed.
                config.status = WifiConfiguration.Status.ENABLED;
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                config.allowedAuthAlgorithms.clear();
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            }

            // Raises the new entry above every saved network before saving the configuration.
            assignHighestPriority(config);
            wifiManager.saveConfiguration();
            // Starts at 0 because retry increments before each attempt, making the first attempt
            // number 1.
            retryCount.set(0);
            retry(config);

        } catch (Exception e) {
            InstallerLog.e(TAG, "Exception :: " + e.getMessage());
        }

    }

    /**
     * Each call increments the counter and starts a new thread that waits one second, then adds
     * the network. Trace: counts 1, 2 and 3 fail with count at most 3 and retry, and count 4 gives
     * up, so there are at most four attempts. On success the thread enables the network with
     * disableOthers true and reconnects; the outcome then comes through the receiver.
     */
    private void retry(final WifiConfiguration config) {
        retryCount.incrementAndGet();
        InstallerLog.d(TAG, "retry: " + retryCount);
        new Thread(() -> {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
            }

            // Set before addNetwork so broadcasts caused by this attempt reach the receiver.
            connectionInitiated = true;
            int netId = wifiManager.addNetwork(config);

            InstallerLog.e(TAG, "Network id :: " + netId);
            if (netId == -1) {
                if (retryCount.get() <= 3) {
                    retry(config);
                } else {
                    connectionInitiated = false;
                    // The activity check keeps the error from being forwarded after the fragment
                    // has been detached.
                    if (getActivity() != null) {
                        stopProgressWithError("Not able to connect, please try again.");
                        toggleDeferOnBoarding(true, "Not able to connect, please try again.");
                    }
                }
            } else {
                wifiManager.disconnect();
                wifiManager.enableNetwork(netId, true);
                // A successful reconnect only means the request was accepted. The four-second
                // sleep just holds this thread, and the receiver decides the result.
                if (wifiManager.reconnect()) {
                    try {
                        Thread.sleep(4000);
                    } catch (InterruptedException ex) {
                    }
                } else {
                    if (retryCount.get() <= 3) {
                        retry(config);
                    } else {
                        connectionInitiated = false;
                        // After the final failed reconnect, only the progress error is reported on
                        // this path.
                        stopProgressWithError("Not able to connect, please try again.");
                    }
                }
            }

        }).start();
    }

    /**
     * Called from the receiver once a DHCP address exists; it schedules the check through
     * ScheduledExecutor with a delay argument of 4.
     */
    private void onWifiConnected() {
        InstallerLog.d(TAG, "onWifiConnected");
        publishProgress(getStringValue(R.string.checking_cnMaestro));

        ScheduledExecutor.getInstance().scheduleAfterDelay(() -> {
            // When the server type is "2", the internet test is skipped and reported as connected.
            if ("2".equals(CNMaestroUtils.getServerType())) {
                onInternetTestDone(true);
            } else {
                NetworkUtil.isInternetAvailableAsync(this);
            }
        }, 4);
    }

    /**
     * Can run off the main thread. The flags are stored first so the getters reflect the result
     * even if no activity is attached, and the callback is posted to the UI thread.
     */
    @Override
    public void onInternetTestDone(boolean isInternetConnected) {
        InstallerLog.d(TAG, "onInternetTestDone: connected: " + isInternetConnected);
        isTestDone = true;
        this.isInternetConnected = isInternetConnected;
        publishProgress("Internet Test completed. Status : " + (isInternetConnected ? "Connected" : "Not Connected"));
        final CambiumBaseActivity activity = mActivity.get();
        if (activity != null) {
            activity.runOnUiThread(() ->
                    ((DHCPCallback) activity).onDHCPTestComplete(isInternetConnected));
        }
    }

    /**
     * Sets a priority one above the highest saved one. With saved priorities 3 and 7, 0 becomes 4
     * and then 8; in the reverse order it becomes 8 at once, so the order does not matter.
     */
    private void assignHighestPriority(final WifiConfiguration config) {
        List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
        if (list != null) {
            for (WifiConfiguration i : list) {
                if (config.priority <= i.priority)
                    config.priority = i.priority + 1;
            }
        }
    }

    /**
     * Returns the id of the last matching entry, or -1 when there is no match or no list. The
     * comparison uses the quoted form that saved SSIDs carry.
     */
    private int ssidToNetworkId(String ssid) {
        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
        if (configuredNetworks == null) return -1;
        String expectedSSID = String.format(ARG, ssid);
        int netId = -1;
        for (WifiConfiguration i : configuredNetworks)
            if (i.SSID.equals(expectedSSID)) netId = i.networkId;
        return netId;
    }

    /**
     * Each call removes one match and passes its id on. With two entries, ids 5 and 9, 9 is found
     * and removed, then 5 is found and removed, then -1 ends the recursion. It also stops when a
     * removal fails or the lookup returns the id just removed.
     */
    private void removeDuplicateNetworksIfAny(String ssid, int netId) {
        int netId3 = ssidToNetworkId(ssid);
        if (netId3 != -1 && netId3 != netId) {
            if (wifiManager.removeNetwork(netId3)) // removes the given network if exists
                removeDuplicateNetworksIfAny(ssid, netId3); // calls recursively to
            // remove all the duplicates if any
        }
    }

    /**
     * Exposes retained test state to a recreated activity.
     */
    protected boolean isTestDone() {
        return isTestDone;
    }

    protected boolean isInternetConnected() {
        return isInternetConnected;
    }

    public void publishProgress(String msg) {
        InstallerLog.i(TAG, msg);
        // Stored so a new activity can show the latest status through getProgressStatusMsg, and
        // forwarded only while an activity is attached.
        progressStatusMsg = msg;
        if (mActivity.get() != null)
            mActivity.get().publishProgress(msg);
    }

    public String getProgressStatusMsg() {
        return progressStatusMsg;
    }

    public boolean isError() {
        return isError;
    }

    public void stopProgressWithError(String msg) {
        InstallerLog.e(TAG, msg);
        progressStatusMsg = msg;
        // Nothing in this class clears the flag once it is set.
        isError = true;
        if (mActivity.get() != null)
            mActivity.get().stopProgressWithError(msg);
    }

    /**
     * Forwards to the activity when one is attached; otherwise it only logs.
     */
    public void toggleDeferOnBoarding(boolean shouldMakeVisible, String msg) {
        InstallerLog.d(TAG, "toggleDeferOnBoarding: makeVisible:" + shouldMakeVisible + " msg: " + msg);
        if (mActivity.get() != null)
            mActivity.get().toggleDeferOnBoarding(shouldMakeVisible, msg);

    }

}
