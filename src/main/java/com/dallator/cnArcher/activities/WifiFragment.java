/*
 * Connects the device to a chosen Wi-Fi network with a fixed IPv4 address, and remembers those
 * settings for later reconnects. connectToSpecificWifi turns Wi-Fi on, checks its inputs and
 * deletes saved configurations for the SSID. While no scan results are held, it parks the request
 * in the pending fields and starts a scan, and the receiver replays the request when results
 * arrive. Once results exist, it builds a configuration from the matching scan entry, adds the
 * static IP, gateway and DNS, and hands it to connectWithRetry, which adds and enables the network
 * on background threads and saves preferences on success. connectSavedStaticIP replays those saved
 * preferences.
 */
package com.dallator.cnArcher.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.dallator.cnArcher.base.pref.PrefManager;
import com.dallator.cnArcher.base.ui.CambiumBaseFragment;
import com.dallator.cnArcher.features.initialsetup.TurnOnWifiFragment;
import com.dallator.cnArcher.utils.NetworkUtil;

import java.net.InetAddress;
import java.util.List;
import java.util.Objects;

public class WifiFragment extends CambiumBaseFragment {
    private static final String TAG = "WifiFragment";
    private WifiManager wifiManager;
    /**
     * Wraps an SSID or key in double quotes, so Lab becomes "Lab"; configured networks hold SSIDs
     * quoted, while scan results hold them bare.
     */
    private static final String QUOTED_FORMAT = "\"%s\"";
    /**
     * Latest scan list, null until the first scan broadcast; a null or empty list makes
     * connectToSpecificWifi scan first instead of connecting.
     */
    private List<ScanResult> scanResults;
    /**
     * Set while a connect waits for a scan, and cleared only when connectToSpecificWifi reaches
     * the branch that has results, so an empty scan leaves it set for the next broadcast.
     */
    private boolean flagConnectPostScan = false;
    /** Settings of the connect that waits for scan results. */
    private String pendingWifiSSID;
    private String pendingWifiUserIp;
    private String pendingWifiPassword;
    /**
     * Scan entry chosen by prepareWifiConfig; saveWifiPref later reads its SSID and capabilities,
     * so it must be set before any attempt succeeds.
     */
    private ScanResult selectedScanResult;
    /**
     * Attempts made for the current connect; reset to 0 before the first attempt and shared with
     * the background threads.
     */
    private int retryCount = 0;

    BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // requireNonNull throws if a broadcast arrives without an action.
            switch (Objects.requireNonNull(action)) {
                case WifiManager.SCAN_RESULTS_AVAILABLE_ACTION:
                    Log.d(TAG, "onReceive: action : " + action);
                    scanResults = wifiManager.getScanResults();
                    Log.d(TAG, scanResults.size() + " scanResults");
                    // The SSID, IP and password are those of the call that started the scan.
                    if (flagConnectPostScan && scanResults.size() > 0) {
                        Log.d(TAG, "connecting to saved wifi after scan complete");

                        String wifiUserIp = pendingWifiUserIp;
                        String wifiSSID = pendingWifiSSID;
                        String wifiPassword = pendingWifiPassword;

                        // With results now stored, this call takes the configuring branch, which
                        // clears flagConnectPostScan.
                        connectToSpecificWifi(wifiSSID, wifiUserIp, wifiPassword);
                    }
                    break;
                case WifiManager.WIFI_STATE_CHANGED_ACTION:
                    Log.d(TAG, "onReceive: action : " + action);
                    // Defaults to WIFI_STATE_UNKNOWN when the extra is absent; the state is only
                    // logged.
                    int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);

                    if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
                        Log.d(TAG, "WIFI_STATE_ENABLED");
                    } else {
                        Log.d(TAG, "WiFi state: "+wifiState);
                    }

                    break;
                case WifiManager.NETWORK_STATE_CHANGED_ACTION:
                    NetworkInfo netInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    if (netInfo.isConnected()) {
                        WifiInfo wifiInfo = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
                        Log.d(TAG, "wifi connected " + wifiInfo);
                    }
                    break;
                default:
                    Log.d(TAG, "No change in Wifi state");
                    break;
            }
        }
    };

    public static WifiFragment newInstance() {
        return new WifiFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps scanResults, the pending request and the retry state across
        // activity recreation.
        this.setRetainInstance(true);

        final Context context = this.getActivity().getApplicationContext();
        // wifiManager is fetched once here, and every other method assumes it is set, so none may
        // run before onCreate.
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        // The receiver is registered only between onResume and onPause, so a scan broadcast sent
        // while paused does not reach it and a pending connect stays waiting.
        getActivity().registerReceiver(wifiReceiver, intentFilter);
    }

    @Override
    public void onPause() {
        getActivity().unregisterReceiver(wifiReceiver);
        super.onPause();
    }

    /**
     * Returns the first entry whose bare SSID equals ssid exactly, or null. It expects scanResults
     * to be non-null, which the branch that calls prepareWifiConfig ensures.
     */
    private ScanResult getScanResultForSSID(String ssid) {
        for (ScanResult scanResult : scanResults) {
            if (ssid.equals(scanResult.SSID)) {
                Log.d(TAG, "Found ssid in scan results: " + ssid);
                return scanResult;
            }
        }
        return null;
    }

    /**
     * Wi-Fi is switched on before validation, so even a call with an empty SSID or IP enables it;
     * wifiSSID is the bare name, as in scan results.
     */
    public void connectToSpecificWifi(String wifiSSID, String wifiUserIp, String wifiPassword) {
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }

        if (TextUtils.isEmpty(wifiSSID)) {
            Log.e(TAG, "INVALID SSID");
            return;
        }

        if (TextUtils.isEmpty(wifiUserIp)) {
            Log.e(TAG, "INVALID IP");
            return;
        }

        // Deletes every saved configuration for this SSID so the one added later is the only
        // match; -1 excludes no network id.
        removeDuplicateNetworksIfAny(wifiSSID, -1);

        // Any stored list counts, even one from an older scan, so a network absent from it fails
        // in prepareWifiConfig rather than triggering a new scan.
        if (scanResults == null || scanResults.size() == 0) {
            // initiate scan and wait for results in receiver.
            flagConnectPostScan = true;
            pendingWifiSSID = wifiSSID;
            pendingWifiUserIp = wifiUserIp;
            pendingWifiPassword = wifiPassword;
            // Only one request is remembered; a second call before results arrive overwrites the
            // pending values.
            wifiManager.startScan();
            Log.d(TAG, "No scan results!!! Waiting for scan results...");

        } else {
            flagConnectPostScan = false;

            WifiConfiguration wifiConfig = prepareWifiConfig(wifiSSID, wifiPassword);
            if (wifiConfig == null) {
                return;
            }
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    InetAddress googleDns1 = InetAddress.getByName("8.8.8.8");
                    InetAddress googleDns2 = InetAddress.getByName("8.8.4.4");
                    InetAddress[] googlesDNSServers = new InetAddress[]{googleDns1, googleDns2};

                    TurnOnWifiFragment.setStaticIpConfiguration(wifiConfig,
                            InetAddress.getByName(wifiUserIp),
                            24,
                            InetAddress.getByName("169.254.1.1"),
                            googlesDNSServers);

                } else {
                    InetAddress googleDns1 = InetAddress.getByName("8.8.8.8");
                    InetAddress googleDns2 = InetAddress.getByName("8.8.4.4");

                    // Older releases take the same settings through separate helpers, starting by
                    // setting the assignment mode to STATIC by name.
                    TurnOnWifiFragment.setEnumField(wifiConfig, "STATIC", "ipAssignment");
                    TurnOnWifiFragment.setIpAddress(InetAddress.getByName(wifiUserIp), 24, wifiConfig);
                    TurnOnWifiFragment.setGateway(InetAddress.getByName("169.254.1.1"), wifiConfig);
                    TurnOnWifiFragment.setDNS(new InetAddress[]{googleDns1, googleDns2}, wifiConfig);
                }
                TurnOnWifiFragment.assignHighestPriority(wifiConfig);
                // Resetting here gives each connect its own budget of attempts.
                retryCount = 0;
                connectWithRetry(wifiConfig, wifiUserIp, wifiPassword);
            } catch (Exception e) {
                // A failure in address parsing or in the helpers ends the connect here with only a
                // log, and no attempt is made.
                Log.e(TAG, e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null when the SSID is not in scanResults, and records selectedScanResult as a side
     * effect. A capabilities string containing WEP gets a WEP key, other secured networks get the
     * quoted password as pre-shared key, and open ones get their bitsets filled by raw index.
     */
    private WifiConfiguration prepareWifiConfig(String wifiSSID, String wifiPassword) {
        WifiConfiguration wifiConfig = new WifiConfiguration();

        selectedScanResult = getScanResultForSSID(wifiSSID);
        if (selectedScanResult == null) {
            Log.e(TAG, "ssid: " + wifiSSID + " not found in scan results!");
            return null;
        }

        // Uses the scan entry's own SSID, quoted as configured networks require.
        wifiConfig.SSID = String.format(QUOTED_FORMAT, selectedScanResult.SSID);
        if (selectedScanResult.capabilities.contains("WEP")) {
            TurnOnWifiFragment.setWepKey(wifiConfig, wifiPassword);
        } else if (NetworkUtil.isSecurityEnabledOnWifi(selectedScanResult)) { // SECURED
            wifiConfig.preSharedKey = String.format(QUOTED_FORMAT, wifiPassword);
        } else { // OPEN
            wifiConfig.status = WifiConfiguration.Status.ENABLED;
            wifiConfig.allowedKeyManagement.set(0);
            wifiConfig.allowedProtocols.set(1);
            wifiConfig.allowedProtocols.set(0);
            wifiConfig.allowedAuthAlgorithms.clear();
            wifiConfig.allowedAuthAlgorithms.set(0);
            wifiConfig.allowedPairwiseCiphers.set(2);
            wifiConfig.allowedPairwiseCiphers.set(1);
            wifiConfig.allowedGroupCiphers.set(0);
            wifiConfig.allowedGroupCiphers.set(1);
            wifiConfig.allowedGroupCiphers.set(3);
            wifiConfig.allowedGroupCiphers.set(2);
        }
        return wifiConfig;
    }

    /**
     * Each attempt runs on its own background thread and waits one second there before adding
     * the network.
     */
    private void connectWithRetry(WifiConfiguration wifiConfig, String wifiUserIp, String wifiPassword) {
        // Counted before the thread starts: attempts run with 1, 2, 3 and 4, and only those at 3
        // or less may start another, so at most four attempts are made.
        retryCount ++;

        new Thread(() -> {
            try {
                // An interrupt cuts the wait short but the attempt still goes ahead, with the
                // interrupt flag restored.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Log.e(TAG, e.getMessage());
                Thread.currentThread().interrupt();
            }
            // remember id
            int netwName = wifiManager.addNetwork(wifiConfig);
            Log.i(TAG, "Network id: " + netwName);
            // addNetwork returns -1 when the configuration is rejected.
            if (netwName == -1) {
                Log.e(TAG, "did not connect!");
                if (retryCount <= 3) {
                    // retry only upto 3 attempts
                    Log.i(TAG, "retrying...");
                    connectWithRetry(wifiConfig, wifiUserIp, wifiPassword);
                }

            } else {
                wifiManager.enableNetwork(netwName, true);
                wifiManager.saveConfiguration();
                // Success is judged by reconnect() returning true, not by a later network state
                // broadcast, and only then are the settings saved.
                boolean connected = wifiManager.reconnect();
                if (connected) {
                    Log.i(TAG, "should be connected");
                    saveWifiPref(wifiUserIp, wifiPassword);
                } else {
                    if (retryCount <= 3) {
                        Log.i(TAG, "retrying...");
                        // The added network is removed before retrying so each attempt adds one
                        // fresh configuration.
                        wifiManager.removeNetwork(netwName);
                        connectWithRetry(wifiConfig, wifiUserIp, wifiPassword);
                    }
                }
            }
        }).start();
    }

    public void connectSavedStaticIP() {
        PrefManager pm = PrefManager.getInstance();
        String wifiUserIp = pm.getString("WifiUserIp");

        String savedSSID = pm.getString("WifiSSID");
        // the connection info reports the SSID in quotes
        String wifiSSID = String.format(QUOTED_FORMAT, savedSSID);
        String wifiPassword = pm.getString("WifiPassword");

        if (TextUtils.isEmpty(savedSSID)) {
            Log.e(TAG, "No saved SSID to connect");
            return;
        }

        if (!wifiManager.isWifiEnabled()) {
            Log.d(TAG, "wifi not enabled");
            // Passes the bare SSID, since connectToSpecificWifi compares it with scan results.
            connectToSpecificWifi(savedSSID, wifiUserIp, wifiPassword);
        } else {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            String currentSSID = wifiInfo.getSSID();
            String currentIP = NetworkUtil.getIpAddress(wifiManager.getConnectionInfo());
            Log.d(TAG, "currentSSID:" + currentSSID + " savedSSID: "+ wifiSSID);
            if (currentSSID.equals(wifiSSID) && currentIP.equals(wifiUserIp)) {
                Log.d(TAG, "Already connected with expected settings");
            } else {
                Log.d(TAG, "current SSID/IP different from saved SSID/IP. Disconnecting...");
                boolean disconnectReturn = wifiManager.disconnect();
                if (disconnectReturn) {
                    Log.d(TAG, "disconnected form " + currentSSID + " connecting with saved static settings...");
                    connectToSpecificWifi(savedSSID, wifiUserIp, wifiPassword);
                } else {
                    Log.e(TAG, "Disconnect failed");
                    Toast.makeText(getContext().getApplicationContext(), "Unable to disconnect from " + currentSSID + ". Please disconnect manually.", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Looks up a saved network id for the SSID, removes it, then recurses excluding that id, so
     * every saved copy goes. It stops when none remains, a removal fails, or the lookup returns
     * the id just removed.
     */
    private void removeDuplicateNetworksIfAny(String wifiSSID, int networkID) {
        int blackListNetworkId = ssidToNetworkId(wifiSSID);
        if (blackListNetworkId != -1 && blackListNetworkId != networkID) {
            boolean validNetworkRemoved = wifiManager.removeNetwork(blackListNetworkId);
            if (validNetworkRemoved) {
                removeDuplicateNetworksIfAny(wifiSSID, blackListNetworkId);
            }
        }
    }

    /**
     * Takes a bare SSID and compares its quoted form with configured SSIDs; returns the id of the
     * last match, or -1 when nothing matches or the list is null.
     */
    private int ssidToNetworkId(String ssid) {
        List<WifiConfiguration> currentNetworks = wifiManager.getConfiguredNetworks();
        String compareSSID = String.format(QUOTED_FORMAT, ssid);
        int networkId = -1;

        if (currentNetworks == null) {
            return -1;
        }

        for (WifiConfiguration wifiConfiguration : currentNetworks) {
            if (compareSSID.equals(wifiConfiguration.SSID)) {
                networkId = wifiConfiguration.networkId;
            }
        }
        return networkId;
    }

    /**
     * Runs on a connect thread after reconnect succeeds; SSID and capabilities come from
     * selectedScanResult, so the saved values describe the network actually configured.
     */
    private void saveWifiPref(String ip, String password) {
        /* SSID */
        getPrefManager().put("WifiSSID", selectedScanResult.SSID);
        getPrefManager().put("WifiCapabilities", selectedScanResult.capabilities);

        /* IP */
        getPrefManager().put("WifiUserIp", ip);
        getPrefManager().put("WifiPassword", password);

        // Uses the same security test that prepareWifiConfig applies to choose a pre-shared key.
        if (NetworkUtil.isSecurityEnabledOnWifi(selectedScanResult)) {
            getPrefManager().put("WifiPasswordRequired", true);
        } else {
            getPrefManager().put("WifiPasswordRequired", false);
        }
    }
}
