/*
 * Lets the user pick a scanned Wi-Fi access point and join it with a fixed static IPv4 address,
 * reporting progress to the hosting TurnOnWiFiScreen activity. onCreate turns Wi-Fi on, checks
 * location settings and permission, then starts a scan. A broadcast receiver registered in
 * onResume and unregistered in onPause turns scan results into a deduplicated list with a null
 * placeholder at index 0, and turns connection and supplicant events into status text and UI
 * calls. connectToSpecificWiFi builds a WifiConfiguration with security, static IP, gateway and
 * DNS settings, using reflection on hidden platform classes, then hands it to retry, which adds
 * and enables the network on background threads for up to four attempts. selectedScanResult,
 * userIp and password are only read here; connectionInitiated and assoc are shared between the
 * receiver, the retry threads and a 10-second timeout runnable.
 */
package com.dallator.cnArcher.features.initialsetup;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.dallator.cnArcher.CambiumApplication;
import com.dallator.cnArcher.R;
import com.dallator.cnArcher.base.ui.CambiumBaseFragment;
import com.dallator.cnArcher.utils.InstallerLog;
import com.dallator.cnArcher.utils.NetworkUtil;
import com.dallator.cnArcher.utils.ValidationUtils;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TurnOnWifiFragment extends CambiumBaseFragment {

    /**
     * Held weakly because the fragment is retained across activity instances. onAttach sets it and
     * onDetach clears it, so every use re-checks get() for null before touching the UI, including
     * calls made from the retry thread.
     */
    private WeakReference<TurnOnWiFiScreen> activityWeakReference;

    private static final String TAG = TurnOnWifiFragment.class.getName();
    WifiManager mainWifi;

    List<ScanResult> scanResultList;

    /**
     * Set when the supplicant reaches ASSOCIATED or FOUR_WAY_HANDSHAKE and cleared on COMPLETED. A
     * later DISCONNECTED therefore means the join dropped after association, and the receiver
     * treats that as a failed attempt.
     */
    boolean assoc;
    /**
     * Volatile because the retry thread writes it while the receiver and UI runnables read it on
     * the main thread. It is true from the first addNetwork attempt until the timeout runnable, a
     * final failure, or a drop after association clears it.
     */
    volatile boolean connectionInitiated;

    Handler handler;
    /**
     * Saved to preferences by saveWifiPref; connectToSpecificWiFi takes its own password argument
     * rather than reading this field.
     */
    String password = "";
    /**
     * Compared with the device's current address in isWifiOnAndConnected, where it is dereferenced
     * once a non-empty selected SSID is present and Wi-Fi is connected, so it must be set by then.
     */
    String userIp;
    /**
     * Text rewritten by the receiver just before each setConnectionStatus call on the activity,
     * either "Disconnected" or "Connected to : " plus the SSID.
     */
    String connectionStatus = "";
    /**
     * Access point chosen for connection; its SSID and capabilities drive the configuration, the
     * match checks in the receiver and isWifiOnAndConnected, and the saved preferences.
     */
    ScanResult selectedScanResult;
    /**
     * Reset to 0 for each connection and incremented at the start of every retry call, so the
     * values 1 to 4 number the attempts.
     */
    int retryCount;

    /**
     * Format that wraps a value in double quotes, the form WifiConfiguration expects for SSIDs,
     * pre-shared keys and WEP keys given as text; for example MyNet becomes "MyNet".
     */
    private static final String REGEX = "\"%s\"";
    private static final String LINK_PROPERTIES = "linkProperties";

    boolean skipSelection;

    /**
     * Creates the list lazily with a single null entry at position 0, the same shape the receiver
     * builds after each scan, so index 0 is a placeholder and real access points start at index 1.
     */
    protected List<ScanResult> getScanResultList() {
        if (scanResultList == null) {
            scanResultList = new ArrayList<>();
            scanResultList.add(0, null);
        }
        return scanResultList;
    }


    /**
     * Handles four Wi-Fi broadcasts while the fragment is resumed: scan results refresh the list,
     * network and Wi-Fi state changes update the status text and connected UI, and supplicant
     * changes detect a join that failed after association.
     */
    BroadcastReceiver ssidReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            InstallerLog.i(TAG, "onReceive: action : " + action);

            if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                try {
                    // Entries that share an SSID are collapsed to the strongest signal, then the
                    // null placeholder is put back at index 0 before the adapter refresh. Any
                    // exception here, for example a null list coming back from the deduplication,
                    // is only logged.
                    scanResultList = removeDuplicateWifiAp(mainWifi.getScanResults());
                    scanResultList.add(0, null);
                    if (activityWeakReference.get() != null) {
                        activityWeakReference.get().refreshAdapter();
                    }
                } catch (Exception e) {
                    InstallerLog.e(TAG, e);
                }
            } else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION) || action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                // Only NETWORK_STATE_CHANGED broadcasts carry this extra; for WIFI_STATE_CHANGED
                // it is null, so only the enabled check below affects the UI.
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

                boolean isWifiEnabled = mainWifi.isWifiEnabled();
                // With Wi-Fi off, progress is stopped, data and UI are reset and the status
                // becomes "Disconnected", whatever the broadcast type; the early return skips the
                // network checks.
                if (!isWifiEnabled) {
                    if (activityWeakReference.get() != null) {
                        activityWeakReference.get().stopProgress();
                        activityWeakReference.get().resetDataAndUI();
                    }

                    connectionStatus = "Disconnected";
                    if (activityWeakReference.get() != null) {
                        activityWeakReference.get().setConnectionStatus();
                    }
                    return;
                }

                if (networkInfo != null) {
                    if (!networkInfo.isConnected()) {
                        connectionStatus = "Disconnected";
                        if (activityWeakReference.get() != null) {
                            activityWeakReference.get().setConnectionStatus();
                        }

                    } else {
                        WifiInfo wifiInfo = mainWifi.getConnectionInfo();
                        // The parsed SSID is shown in the status and must equal the trimmed
                        // requested SSID exactly for the connected UI to appear.
                        String connectedSSID = NetworkUtil.parseSSID(wifiInfo.getSSID().trim());
                        connectionStatus = "Connected to : " + connectedSSID;
                        if (activityWeakReference.get() != null) {
                            activityWeakReference.get().setConnectionStatus();
                        }
                        // The connected UI is shown only when the network just joined is the one
                        // this fragment asked for and an attempt is under way; a connection to any
                        // other SSID only updates the status text.
                        if (selectedScanResult != null && !TextUtils.isEmpty(selectedScanResult.SSID) && connectionInitiated) {
                            String requestedSSID = selectedScanResult.SSID != null ? selectedScanResult.SSID.trim() : "";
                            if (connectedSSID.equals(requestedSSID)) {
                                if (activityWeakReference.get() != null) {
                                    activityWeakReference.get().setConnectedUI();
                                }
                            }
                        }
                    }
                }
            } else if (action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
                SupplicantState supl_state = (SupplicantState) intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);

                InstallerLog.i(TAG, "onReceive: supplicant state : " + supl_state);

                switch (supl_state) {
                    case ASSOCIATED:
                        assoc = true;
                        break;
                    case FOUR_WAY_HANDSHAKE:
                        assoc = true;
                        break;
                    // A disconnect counts as a failure only if association had happened during an
                    // active attempt. A DISCONNECTED that follows COMPLETED finds assoc false and
                    // is ignored. Both flags are cleared so the failure is reported once.
                    case DISCONNECTED:
                        if (assoc && connectionInitiated) {
                            assoc = false;
                            if (activityWeakReference.get() != null) {
                                activityWeakReference.get().stopProgress();
                                activityWeakReference.get().showSnackbar("Unable to connect Saved StaticIP.Try again.");
                            }
                            connectionInitiated = false;
                        }
                        break;
                    case COMPLETED:
                        assoc = false;
                        break;
                }
            }
        }
    };


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, with its scan list, handler and connection state, across
        // configuration changes; only the activity reference is renewed in onAttach.
        setRetainInstance(true);

        // The host must be a TurnOnWiFiScreen, or this cast throws.
        activityWeakReference = new WeakReference<>((TurnOnWiFiScreen) getActivity());
        handler = new Handler();

        scanResultList = getScanResultList();

        // From Android 6.0 scan results need location, so location settings are checked first;
        // only SETTINGS_CHANGE_UNAVAILABLE leads to a message here.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            GoogleApiClient googleApiClient = new GoogleApiClient.Builder(getActivity()).addApi(LocationServices.API).build();
            googleApiClient.connect();
            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            // The priority and intervals only describe the request checked against the device
            // settings; no location updates are requested.
            locationRequest.setInterval(10 * 1000);
            locationRequest.setFastestInterval(5 * 1000);

            // onSuccess and onResolutionRequired do nothing; on RESOLUTION_REQUIRED the system
            // dialog is started by checkLocationEnabled itself.
            checkLocationEnabled(getActivity(), googleApiClient, locationRequest, new LocationServiceListener() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onError() {
                    if (activityWeakReference.get() != null) {
                        activityWeakReference.get().showSnackbar("Please enable location services to view available Wifi connections.");
                    }
                }


                @Override
                public void onResolutionRequired() {

                }
            });
        }

        // Taken from the application context, so the manager does not hold on to the activity that
        // the retained fragment outlives.
        mainWifi = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // The scan below is started right after the enable request; its results arrive later as
        // SCAN_RESULTS_AVAILABLE broadcasts handled by the receiver registered in onResume.
        if (!mainWifi.isWifiEnabled()) {
            mainWifi.setWifiEnabled(true);
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // Only the coarse permission is checked, though both location permissions are
            // requested with request code 100; while it is missing, no scan is started from here.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                String[] permissions = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
                requestPermissions(permissions, 100);
            } else {
                mainWifi.startScan();
            }
        } else {
            mainWifi.startScan();
        }
    }

    @Override
    public void onAttach(Context context) {

        // Renews the host reference each time the retained fragment is attached to a new activity
        // instance.
        activityWeakReference = new WeakReference<>((TurnOnWiFiScreen) getActivity());
        super.onAttach(context);
    }

    @Override
    public void onDetach() {

        // Cleared, not nulled, so callbacks that arrive after detachment, such as the retry
        // thread's, find get() null and skip UI work.
        activityWeakReference = new WeakReference<>(null);
        super.onDetach();
    }

    @Override
    public void onResume() {
        // Registered on the activity here and unregistered in onPause, so the same activity must
        // be present in both calls for the pair to match.
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        if (activityWeakReference.get() != null) {
            activityWeakReference.get().registerReceiver(ssidReceiver, filter);
        }
        // Sets the UI from the live connection on each resume: connected to the selected SSID with
        // the expected IP shows the connected UI, anything else resets it.
        if (isWifiOnAndConnected()) {
            if (activityWeakReference.get() != null) {
                activityWeakReference.get().setConnectedUI();
            }
        } else {
            if (activityWeakReference.get() != null) {
                activityWeakReference.get().resetUI();
            }
        }

        super.onResume();
    }

    @Override
    public void onPause() {

        if (activityWeakReference.get() != null) {
            activityWeakReference.get().unregisterReceiver(ssidReceiver);
        }
        // Drops a pending connection timeout so it cannot stop progress while the fragment is
        // paused.
        handler.removeCallbacks(checkProgressBar);
        super.onPause();
    }


    private String getGatewayIP(String ip) {
        try {
            if (ValidationUtils.isValidIP(ip)) {
                StringBuilder gatwayIp = new StringBuilder(ip.substring(0, ip.lastIndexOf(".")));

                if (Integer.valueOf(ip.substring(ip.lastIndexOf(".") + 1)) == 1) {
                    gatwayIp.append(".0");
                } else {
                    gatwayIp.append(".1");
                }
                return gatwayIp.toString();

            }
        } catch (Exception e) {
            InstallerLog.e(TAG, "err while calculating gateway ip: " + e.getMessage());
            InstallerLog.e(TAG, e);
            return "169.254.1.1";
        }
        return "169.254.1.1";
    }

    /**
     * Builds and submits a static-IP configuration for selectedScanResult. Any exception,
     * including a null selection, an unparsable address or a missing hidden class or method, stops
     * progress and shows a snackbar; the join itself then continues asynchronously in retry.
     */
    void connectToSpecificWiFi(String ipAddress, String wifiPassword) {
        try {

            if (!mainWifi.isWifiEnabled()) {
                mainWifi.setWifiEnabled(true);
            }
            // Deletes saved profiles with the same SSID first, so the new profile does not sit
            // beside stale ones; -1 means there is no profile to keep.
            removeDuplicateNetworksIfAny(selectedScanResult.SSID, -1);

            WifiConfiguration wifiConfig = new WifiConfiguration();

            wifiConfig.SSID = String.format(REGEX, selectedScanResult.SSID);
            boolean isSecurityEnabled = NetworkUtil.isSecurityEnabledOnWifi(selectedScanResult);

            // WEP is detected from the capabilities text; other secured networks get a quoted
            // pre-shared key; open networks allow no key management and every listed protocol and
            // cipher.
            if (selectedScanResult.capabilities.contains("WEP")) {
                setWepKey(wifiConfig, wifiPassword);
            } else if (isSecurityEnabled) {
                wifiConfig.preSharedKey = String.format(REGEX, wifiPassword);
            } else {
                wifiConfig.status = WifiConfiguration.Status.ENABLED;
                wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                wifiConfig.allowedAuthAlgorithms.clear();
                wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            }

            // From Lollipop the static settings go through a StaticIpConfiguration object; older
            // releases write into the linkProperties fields. A prefix of 24 means a /24 subnet,
            // which matches a gateway that keeps the same first three octets.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                InetAddress dns1 = InetAddress.getByName("8.8.8.8");
                InetAddress dns2 = InetAddress.getByName("8.8.4.4");

                InetAddress[] dnsList = new InetAddress[2];
                dnsList[0] = dns1;
                dnsList[1] = dns2;

                // getByName on an IP literal parses it without a DNS lookup, so a bad user address
                // fails here and lands in the catch block.
                InetAddress gateWayAddress = InetAddress.getByName(getGatewayIP(ipAddress));

                setStaticIpConfiguration(wifiConfig, InetAddress.getByName(ipAddress), 24, gateWayAddress, dnsList);

            } else {
                setEnumField(wifiConfig, "STATIC", "ipAssignment");
                setIpAddress(InetAddress.getByName(ipAddress), 24, wifiConfig);
                setGateway(InetAddress.getByName(getGatewayIP(ipAddress)), wifiConfig);
                setDNS(new InetAddress[]{InetAddress.getByName("8.8.8.8"), InetAddress.getByName("8.8.4.4")}, wifiConfig);

            }
            // Raised above every saved network's priority so the new profile is preferred when the
            // device picks a network.
            assignHighestPriority(wifiConfig);

            retryCount = 0;

            if (activityWeakReference.get() != null) {
                activityWeakReference.get().startProgress(selectedScanResult.SSID);
            }
            retry(mainWifi, wifiConfig);

        } catch (Exception e) {
            InstallerLog.e(TAG, "Exception :: " + e.getMessage());
            if (activityWeakReference.get() != null) {
                activityWeakReference.get().stopProgress();
                activityWeakReference.get().showSnackbar("Unable to connect Saved StaticIP.Try again.");
            }
        }
    }

    /**
     * Removes every saved profile for the SSID by recursion. For example, with profiles 4 and 7,
     * ssidToNetworkId finds 7, which is removed; the next call finds 4, which is removed; the
     * third finds -1 and stops. Recursion also stops if removeNetwork fails or if the same id
     * comes back after being removed.
     */
    private void removeDuplicateNetworksIfAny(String newSSID, int currentNetworkId) {
        int previousNetworkId = ssidToNetworkId(newSSID);
        if (previousNetworkId != -1 && previousNetworkId != currentNetworkId) {

            if (mainWifi.removeNetwork(previousNetworkId)) {
                removeDuplicateNetworksIfAny(newSSID, previousNetworkId);
            }
        }
    }


    /**
     * Returns the id of the last saved network whose SSID equals the quoted form of the argument,
     * or -1 when none matches or the manager returns no list.
     */
    private int ssidToNetworkId(String ssid) {
        List<WifiConfiguration> currentNetworks = mainWifi.getConfiguredNetworks();

        String compareSSID = '"' + ssid + '"'; // Add quotes because wifiConfig.SSID has them
        int previousNetworkId = -1;

        if (currentNetworks == null) {
            return previousNetworkId;
        }
        for (WifiConfiguration config : currentNetworks) {
            if (compareSSID.equals(config.SSID)) {
                previousNetworkId = config.networkId;
            }
        }

        return previousNetworkId;
    }

    /**
     * Sets the public enum field ipAssignment by constant name, for example "STATIC".
     */
    public static void setIpAssignment(String assign, WifiConfiguration wifiConf)
            throws SecurityException, IllegalArgumentException, NoSuchFieldException, IllegalAccessException {
        setEnumField(wifiConf, assign, "ipAssignment");
    }

    /**
     * Pre-Lollipop path: reads the public linkProperties object, builds a LinkAddress through its
     * (InetAddress, int) constructor and makes it the only entry in the private mLinkAddresses
     * list. A null linkProperties makes the call do nothing.
     */
    public static void setIpAddress(InetAddress addr, int prefixLength, WifiConfiguration wifiConf)
            throws SecurityException, IllegalArgumentException,
            NoSuchFieldException, IllegalAccessException, NoSuchMethodException, ClassNotFoundException, java.lang.InstantiationException, InvocationTargetException {
        Object linkProperties = getField(wifiConf, LINK_PROPERTIES);
        InstallerLog.d(TAG, "setIpAddress: linkpropeties success , " + (linkProperties == null ? "null" : "not null"));
        if (linkProperties == null)
            return;

        Class laClass = Class.forName("android.net.LinkAddress");
        Constructor laConstructor = laClass.getConstructor(new Class[]{InetAddress.class, int.class});
        Object linkAddress = laConstructor.newInstance(addr, prefixLength);

        InstallerLog.d(TAG, "setIpAddress: linkaddress class");

        ArrayList mLinkAddresses = (ArrayList) getDeclaredField(linkProperties, "mLinkAddresses");
        mLinkAddresses.clear();
        mLinkAddresses.add(linkAddress);
    }

    public static void setGateway(InetAddress gateway, WifiConfiguration wifiConf)
            throws SecurityException, IllegalArgumentException,
            NoSuchFieldException, IllegalAccessException, ClassNotFoundException, NoSuchMethodException, InvocationTargetException, java.lang.InstantiationException {
        Object linkProperties = getField(wifiConf, LINK_PROPERTIES);
        if (linkProperties == null)
            return;

        // SDK 11 and below keep gateways in an mGateways list; later releases hold them as
        // RouteInfo routes, so a single route built from the gateway replaces all routes.
        if (android.os.Build.VERSION.SDK_INT <= 11) {
            // API level 11 and below
            ArrayList mGateways = (ArrayList) getDeclaredField(linkProperties, "mGateways");
            mGateways.clear();
            mGateways.add(gateway);
        } else {
            // API level 12 and above
            Class routeInfoClass = Class.forName("android.net.RouteInfo");
            Constructor routeInfoConstructor = routeInfoClass.getConstructor(new Class[]{InetAddress.class});
            Object routeInfo = routeInfoConstructor.newInstance(gateway);

            ArrayList mRoutes = (ArrayList) getDeclaredField(linkProperties, "mRoutes");
            mRoutes.clear();
            mRoutes.add(routeInfo);
        }
    }

    /**
     * Replaces the private mDnses list with the given servers; a null or empty array leaves the
     * list empty.
     */
    public static void setDNS(InetAddress[] dnsList, WifiConfiguration wifiConf)
            throws SecurityException, IllegalArgumentException,
            NoSuchFieldException, IllegalAccessException {
        Object linkProperties = getField(wifiConf, LINK_PROPERTIES);
        if (linkProperties == null)
            return;

        ArrayList mDnses = (ArrayList) getDeclaredField(linkProperties, "mDnses");
        mDnses.clear();
        if (dnsList != null && dnsList.length > 0) {
            for (int i = 0; i < dnsList.length; i++) {
                mDnses.add(dnsList[i]);
            }
        }
    }

    /**
     * Lollipop-and-later path: sets the assignment to STATIC through the hidden setIpAssignment
     * method, fills a new StaticIpConfiguration with address, optional gateway and DNS servers,
     * then attaches it with setStaticIpConfiguration. Every class, field and method is looked up
     * by name, so a missing one throws to the caller.
     */
    public static void setStaticIpConfiguration(final WifiConfiguration wifiConfiguration,
                                                final InetAddress address,
                                                final int prefixLength,
                                                final InetAddress gateway,
                                                final InetAddress[] dns) throws ClassNotFoundException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, NoSuchFieldException, java.lang.InstantiationException {
        final Object ipAssignment = getEnumValue("android.net.IpConfiguration$IpAssignment", "STATIC");
        callMethod(wifiConfiguration, "setIpAssignment",
                new String[]{"android.net.IpConfiguration$IpAssignment"},
                new Object[]{ipAssignment});

        final Object staticIpConfig = newInstance("android.net.StaticIpConfiguration");

        final Object linkAddress = newInstance("android.net.LinkAddress",
                new Class<?>[]{InetAddress.class, int.class},
                new Object[]{address, prefixLength});

        setField(staticIpConfig, "ipAddress", linkAddress);
        if (gateway != null) {
            setField(staticIpConfig, "gateway", gateway);
        }

        if (dns != null && dns.length > 0) {
            // Each call reads the same dnsServers list object from the configuration, so clearing
            // it and then adding to it build one list in order.
            getField(staticIpConfig, "dnsServers", ArrayList.class).clear();
            for (int i = 0; i < dns.length; i++) {
                getField(staticIpConfig, "dnsServers", ArrayList.class).add(dns[i]);
            }
        }

        callMethod(wifiConfiguration, "setStaticIpConfiguration",
                new String[]{"android.net.StaticIpConfiguration"},
                new Object[]{staticIpConfig});
    }

    /**
     * Uses the public no-argument constructor of the named class.
     */
    private static Object newInstance(final String className) throws ClassNotFoundException,
            java.lang.InstantiationException, IllegalAccessException, NoSuchMethodException, IllegalArgumentException, InvocationTargetException {
        return newInstance(className, new Class<?>[0], new Object[0]);
    }

    /**
     * Finds the public constructor whose parameters match the given classes exactly and calls it
     * with the values in the same order.
     */
    private static Object newInstance(final String className,
                                      final Class<?>[] parameterClasses,
                                      final Object[] parameterValues) throws NoSuchMethodException,
            java.lang.InstantiationException, IllegalAccessException, IllegalArgumentException,
            InvocationTargetException, ClassNotFoundException {
        final Class<?> clz = Class.forName(className);
        final Constructor<?> constructor = clz.getConstructor(parameterClasses);

        return constructor.newInstance(parameterValues);
    }


    /**
     * Resolves an enum constant by class name and constant name; an unknown constant name throws
     * IllegalArgumentException.
     */
    private static Object getEnumValue(final String enumClassName,
                                       final String enumValue) throws ClassNotFoundException {
        Class<Enum> enumClz = (Class<Enum>) Class.forName(enumClassName);
        return Enum.valueOf(enumClz, enumValue);
    }

    /**
     * getDeclaredField sees only fields declared on the object's own runtime class, not inherited
     * ones, and without setAccessible the field must already be accessible from here.
     */
    private static void setField(final Object object,
                                 final String fieldName,
                                 final Object fieldValue) throws IllegalAccessException,
            IllegalArgumentException, NoSuchFieldException {
        final Field field = object.getClass().getDeclaredField(fieldName);
        field.set(object, fieldValue);
    }

    /**
     * Same lookup as setField; the value is cast to the requested type, which throws
     * ClassCastException when it does not match.
     */
    private static <T> T getField(final Object object,
                                  final String fieldName,
                                  final Class<T> type) throws IllegalAccessException,
            IllegalArgumentException, NoSuchFieldException {
        Field declaredField = object.getClass().getDeclaredField(fieldName);
        Object o = declaredField.get(object);
        return type.cast(o);
    }

    /**
     * Parameter types are given as class names and loaded first; getDeclaredMethod searches only
     * the object's runtime class, so an inherited method is not found.
     */
    private static void callMethod(final Object object,
                                   final String methodName,
                                   final String[] parameterTypes,
                                   final Object[] parameterValues) throws ClassNotFoundException,
            IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException {
        final Class<?>[] parameterClasses = new Class<?>[parameterTypes.length];
        for (int i = 0; i < parameterTypes.length; i++) {
            parameterClasses[i] = Class.forName(parameterTypes[i]);
        }

        final Method method = object.getClass().getDeclaredMethod(methodName, parameterClasses);
        method.invoke(object, parameterValues);
    }

    /**
     * getField finds public fields only, inherited ones included, which is why linkProperties is
     * read through this form.
     */
    public static Object getField(Object obj, String name)
            throws SecurityException, NoSuchFieldException,
            IllegalArgumentException, IllegalAccessException {
        Field f = obj.getClass().getField(name);
        Object out = f.get(obj);
        return out;
    }

    /**
     * setAccessible lets private fields such as mDnses be read, but only those declared on the
     * object's exact runtime class.
     */
    public static Object getDeclaredField(Object obj, String name)
            throws SecurityException, NoSuchFieldException,
            IllegalArgumentException, IllegalAccessException {
        Field f = obj.getClass().getDeclaredField(name);
        f.setAccessible(true);
        Object out = f.get(obj);
        return out;
    }

    /**
     * The enum type comes from the field's declared type, so callers pass only the constant name.
     */
    public static void setEnumField(Object obj, String value, String name)
            throws SecurityException, NoSuchFieldException,
            IllegalArgumentException, IllegalAccessException {
        Field f = obj.getClass().getField(name);
        f.set(obj, Enum.valueOf((Class<Enum>) f.getType(), value));
    }

    /**
     * Each call spawns a new thread that waits one second, then adds, enables and reconnects the
     * network. Failures chain further calls: attempts 1 to 3 retry, and a failure on attempt 4
     * shows the error dialog, so there are at most four attempts.
     */
    private void retry(final WifiManager wifiManager, final WifiConfiguration wifiConfig) {
        retryCount++;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // If the wait is interrupted, progress is stopped but the attempt still goes
                    // on.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    InstallerLog.e(TAG, e);
                    if (activityWeakReference.get() != null) {
                        activityWeakReference.get().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (activityWeakReference.get() != null) {
                                    activityWeakReference.get().stopProgress();
                                }
                            }
                        });
                    }
                }
                // Drops the timeout of any earlier attempt, so only the latest successful
                // reconnect's 10-second window applies.
                handler.removeCallbacks(checkProgressBar);
                connectionInitiated = true;
                // Marked as initiated before adding, so supplicant and network broadcasts caused
                // by this attempt are matched against the selection.
                int networkId = wifiManager.addNetwork(wifiConfig);
                InstallerLog.d(TAG, "Network id :: " + networkId);

                // addNetwork returns -1 when the system refuses the profile.
                if (networkId == -1) {
                    if (retryCount <= 3) {
                        retry(wifiManager, wifiConfig);
                    } else {
                        if (activityWeakReference.get() != null) {
                            activityWeakReference.get().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    connectionInitiated = false;
                                    if (activityWeakReference.get() != null) {
                                        activityWeakReference.get().stopProgress();
                                        activityWeakReference.get().showErrorDialog(getStringValue(R.string.android_managed_wifi_msg));
                                    }
                                }
                            });

                        }
                    }
                } else {
                    // Disconnects from the current network, enables the new one with disableOthers
                    // set to true, saves the configuration, then asks for a reconnect.
                    wifiManager.disconnect();
                    wifiManager.enableNetwork(networkId, true);
                    wifiManager.saveConfiguration();
                    if (wifiManager.reconnect()) {
                        // A true result only means the request was accepted. The receiver shows
                        // the connected UI if the SSID matches within 10 seconds, after which the
                        // timeout stops progress and clears the flag. Preferences are written now,
                        // before the join is confirmed.
                        handler.postDelayed(checkProgressBar, 10 * 1000);
                        saveWifiPref();
                    } else {
                        if (retryCount <= 3) {
                            // The profile from this attempt is deleted before retrying, so
                            // repeated attempts do not leave several saved copies behind.
                            wifiManager.removeNetwork(networkId);
                            retry(wifiManager, wifiConfig);
                        } else {
                            if (activityWeakReference.get() != null) {
                                activityWeakReference.get().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        connectionInitiated = false;
                                        if (activityWeakReference.get() != null) {
                                            activityWeakReference.get().stopProgress();
                                            activityWeakReference.get().showErrorDialog(getStringValue(R.string.android_managed_wifi_msg));
                                        }
                                    }
                                });
                            }
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Stores the selected SSID, its capabilities, the user's IP, the password and whether the
     * network is secured; nothing is written when no network is selected. The log line records
     * only whether a password is set.
     */
    private void saveWifiPref() {
        if (selectedScanResult != null) {
            InstallerLog.d(TAG, "saveWifiPref method : current set password : " + (TextUtils.isEmpty(password) ? " empty " : getStringValue(R.string.log_password)));
            getPrefManager().put("WifiSSID", this.selectedScanResult.SSID);
            getPrefManager().put("WifiCapabilities", this.selectedScanResult.capabilities);
            getPrefManager().put("WifiUserIp", this.userIp);
            getPrefManager().put("WifiPassword", this.password);
            boolean isSecurityEnabled = NetworkUtil.isSecurityEnabledOnWifi(selectedScanResult);

            if (isSecurityEnabled) {
                getPrefManager().put("WifiPasswordRequired", true);
            } else {
                getPrefManager().put("WifiPasswordRequired", false);
            }
        }
    }


    /**
     * Connection timeout posted 10 seconds after a reconnect: stops progress and ends the attempt,
     * so later disconnects are no longer reported as failures.
     */
    Runnable checkProgressBar = new Runnable() {
        @Override
        public void run() {
            if (activityWeakReference.get() != null) {
                activityWeakReference.get().stopProgress();
            }
            connectionInitiated = false;
        }
    };


    /**
     * Keeps one entry per SSID at the position where that SSID first appeared, replaced by any
     * later entry with a stronger level, and skips hidden networks with empty SSIDs. For example A
     * at -70, B at -60 and A at -50 give A at -50 followed by B at -60. Returns null if an
     * exception occurs.
     */
    public static List<ScanResult> removeDuplicateWifiAp(List<ScanResult> wifiList) {
        try {
            List<ScanResult> tempList = new ArrayList<>();
            HashMap<String, Integer> hashMap = new HashMap<>();
            for (ScanResult result : wifiList) {
                if (result.SSID.isEmpty())
                    continue;
                String SSID = result.SSID;
                if (hashMap.containsKey(SSID)) {
                    int index = hashMap.get(SSID);
                    ScanResult prevResult = tempList.get(index);
                    if (prevResult.level < result.level) {
                        tempList.set(index, result);
                    }
                } else {
                    tempList.add(result);
                    hashMap.put(SSID, tempList.size() - 1);
                }
            }
            return tempList;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /** A WEP network takes the password as its quoted first WEP key, with no key management. */
    public static void setWepKey(WifiConfiguration wifiConfig, String password) {
        wifiConfig.wepKeys[0] = String.format(REGEX, password);
        wifiConfig.wepTxKeyIndex = 0;
        wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
    }

    /**
     * Raises the new profile's priority past every saved one. For example, saved priorities 3, 9
     * and 5 with a new priority of 0 go 0 to 4, then to 10, then stay at 10, ending above all
     * three, because each step only increases it.
     */
    public static void assignHighestPriority(WifiConfiguration newWifiConfig) {
        WifiManager mainWifi = (WifiManager) CambiumApplication.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> currentNetworks = mainWifi.getConfiguredNetworks();
        if (currentNetworks != null) {
            for (WifiConfiguration config : currentNetworks) {
                if (newWifiConfig.priority <= config.priority) {
                    newWifiConfig.priority = config.priority + 1;
                }
            }
        }
    }

    /**
     * True only when a non-empty SSID is selected, Wi-Fi is on, a network is connected, its SSID
     * equals the selection exactly and its address equals userIp ignoring case; a true result also
     * saves the preferences.
     */
    public boolean isWifiOnAndConnected() {
        if (selectedScanResult == null || TextUtils.isEmpty(selectedScanResult.SSID) || !mainWifi.isWifiEnabled()) {
            return false;
        }
        WifiInfo wifiInfo = mainWifi.getConnectionInfo();
        if (wifiInfo.getNetworkId() == -1) {
            return false;
        }
        String wifiActivated = NetworkUtil.parseSSID(wifiInfo.getSSID());

        String sourceIP = NetworkUtil.getIpAddress(wifiInfo);

        if (wifiActivated.equals(selectedScanResult.SSID) && userIp.equalsIgnoreCase(sourceIP)) {
            saveWifiPref();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Callbacks for the outcome of the location settings check, chosen by status code in
     * checkLocationEnabled.
     */
    interface LocationServiceListener {
        void onResolutionRequired();

        void onSuccess();

        void onError();
    }

    /**
     * Checks asynchronously whether the device settings satisfy the request. SUCCESS and
     * SETTINGS_CHANGE_UNAVAILABLE go to the listener; RESOLUTION_REQUIRED starts the system dialog
     * with request code 1, which needs an Activity context, and a send failure is ignored. The
     * client is disconnected after any result.
     */
    private static void checkLocationEnabled(final Context activity, GoogleApiClient googleApiClient, final LocationRequest locationRequest, final LocationServiceListener locationServiceListener) {

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);

        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(googleApiClient,
                        builder.build());

        result.setResultCallback(locationSettingsResult -> {
            Status status = locationSettingsResult.getStatus();

            switch (status.getStatusCode()) {
                case LocationSettingsStatusCodes.SUCCESS:
                    locationServiceListener.onSuccess();
                    break;
                case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:

                    try {
                        status.startResolutionForResult((Activity) activity, 1);
                    } catch (IntentSender.SendIntentException e) {
                    }
                    break;
                case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                    locationServiceListener.onError();
                    break;
            }
            googleApiClient.disconnect();
        });
    }
}
