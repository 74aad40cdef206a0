/*
 * Drives one SNMP session that configures a device from a saved install summary, then waits for it
 * to come back online. Each request names this fragment as its listener, and each success branch
 * in onSNMPResponseReceived sends the next request, so the order of steps lives in that chain of
 * OID branches rather than in a loop. The chain reads the ESN, optionally sets up the device
 * agent, then writes name, height, location, network mode, IP settings, VLANs, save and apply, and
 * a delayed reboot. After the reboot it polls the connection state and, for most server types, the
 * agent status until success or a reported error. Progress and errors go to the attached activity
 * through a weak reference and are also kept in fields the host can query later.
 */
package com.dallator.cnArcher.features.ipconfig;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.dallator.cnArcher.R;
import com.dallator.cnArcher.activities.BaseDrawerActivity;
import com.dallator.cnArcher.activities.NormalInstallationEPMPConfiguration;
import com.dallator.cnArcher.base.concurrent.ScheduledExecutor;
import com.dallator.cnArcher.base.snmp.EPMPConstants;
import com.dallator.cnArcher.base.snmp.SNMPResponseListener;
import com.dallator.cnArcher.base.ui.CambiumBaseActivity;
import com.dallator.cnArcher.base.ui.CambiumBaseFragment;
import com.dallator.cnArcher.database.InstallSummaryPPPoEConfigTable;
import com.dallator.cnArcher.database.InstallSummaryStaticIPConfigTable;
import com.dallator.cnArcher.features.installsummary.InstallSummary;
import com.dallator.cnArcher.features.workorder.AutoInstallActivityEPMP;
import com.dallator.cnArcher.features.workorder.PPPoEConfig;
import com.dallator.cnArcher.features.workorder.StaticIpConfig;
import com.dallator.cnArcher.utils.CNMaestroUtils;
import com.dallator.cnArcher.utils.EPMPUtils;
import com.dallator.cnArcher.utils.InstallerLog;

import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.net.UnknownHostException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;

/**
 * Implements a single SNMPResponseListener, so every response and error from the main chain
 * arrives in the two callbacks below and is told apart only by its OID.
 */
public class IPConfigurationFragmentEPMP extends CambiumBaseFragment implements SNMPResponseListener {
    public static final String TAG = IPConfigurationFragmentEPMP.class.getSimpleName();
    /**
     * Bundle keys written by newInstance and read back in onCreate; both sides must use the same
     * constants.
     */
    private static final String CN_MAESTRO_URL = "cnMaestroURL";
    private static final String CAMBIUM_ID = "cambiumID";
    private static final String ON_BOARDING_KEY = "onBoardingKey";

    /**
     * Starts as an empty weak reference, so mActivity.get() can be called safely before attach.
     * Being weak, it does not keep a destroyed activity alive while this retained fragment
     * outlives it.
     */
    private WeakReference<CambiumBaseActivity> mActivity = new WeakReference<>(null);
    private InstallSummary summary;
    private String cnMaestroURL;
    private String cambiumID;
    private String onBoardingKey;
    /**
     * Set once in onCreate. staticConfig is loaded only for Static and pppoeConfig only for PPPoE,
     * so each is null on the other paths and is read only in branches for its own type.
     */
    private IpConfigType configType;
    private StaticIpConfig staticConfig;
    private PPPoEConfig pppoeConfig;

    /**
     * Handles for scheduled work, all cancelled in onDestroy: the registration poll, the status
     * poll, the delayed reboot, the delayed gateway rewrite, and a two-minute watchdog timer.
     */
    private Future<?> smStateFuture;
    private Future<?> cnMaestroFuture;
    private Future<?> rebootFuture;
    private Future<?> applyFuture;
    private Timer cnMaestroStatusCheckTimer;

    /**
     * Set by onPostReboot and cleared by the first connection-state response, so onRebootComplete
     * fires once per reboot. These fields are volatile because scheduled tasks and SNMP callbacks,
     * which may run off the main thread, write them.
     */
    private volatile boolean flagReboot = false;
    /**
     * Allows at most one save/apply-and-retry of the gateway during the fragment's life; nothing
     * resets it.
     */
    private volatile boolean gatewayRetried = false;
    /**
     * Stays null unless the ESN read returns a non-empty value.
     */
    private volatile String smMacAddress;

    /**
     * The compare-and-set guards matter because polls can deliver several REGISTERED or success
     * responses before a cancel takes effect. Without them, status polling or success handling
     * would run more than once.
     */
    private AtomicBoolean isSMRegistered = new AtomicBoolean(false);
    private AtomicBoolean isClaimSuccess = new AtomicBoolean(false);
    private AtomicBoolean isError = new AtomicBoolean(false);

    //Progress status message
    private volatile String progressStatusMsg;

    /**
     * The caller must pass the summary here; onCreate reads it back under the literal key
     * "InstallSummary" and dereferences it without a null check.
     */
    public static IPConfigurationFragmentEPMP newInstance(InstallSummary summary, String cnMaestroURL, String cambiumID, String onBoardingKey) {

        Bundle bundle = new Bundle();
        bundle.putParcelable("InstallSummary", summary);
        bundle.putString(CN_MAESTRO_URL, cnMaestroURL);
        bundle.putString(CAMBIUM_ID, cambiumID);
        bundle.putString(ON_BOARDING_KEY, onBoardingKey);

        IPConfigurationFragmentEPMP fragment = new IPConfigurationFragmentEPMP();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance gets onCreate only once across configuration changes. The SNMP chain
        // started below therefore runs once, and its futures survive activity recreation.
        setRetainInstance(true);
        summary = getArguments().getParcelable("InstallSummary");
        cnMaestroURL = getArguments().getString(CN_MAESTRO_URL);
        cambiumID = getArguments().getString(CAMBIUM_ID);
        onBoardingKey = getArguments().getString(ON_BOARDING_KEY);

        // Matching is exact and case-sensitive. Any other string leaves configType null, and the
        // later checks then treat it like DHCP: address mode 2, and no static or PPPoE writes.
        switch (summary.getIpSetting()) {
            case "DHCP":
                configType = IpConfigType.DHCP;
                break;
            case "Static":
                configType = IpConfigType.STATIC;
                InstallSummaryStaticIPConfigTable staticIPConfigTable = new InstallSummaryStaticIPConfigTable();
                // If the row is missing, the error is published and onCreate returns before the
                // first SNMP request, so the chain never starts.
                staticConfig = staticIPConfigTable.get(summary.getDbID());
                if (staticConfig == null) {
                    publishError("Error: Static config not found in DB.");
                    return;
                }
                break;
            case "PPPoE":
                configType = IpConfigType.PPPOE;
                InstallSummaryPPPoEConfigTable pppoeTable = new InstallSummaryPPPoEConfigTable();
                pppoeConfig = pppoeTable.get(summary.getDbID());
                if (pppoeConfig == null) {
                    publishError("Error: PPPoE config not found in DB.");
                    return;
                }
                break;
        }

        InstallerLog.d(TAG, "configType: " + configType + " NAT: " + summary.isNatEnabled());

        publishProgress("Reading settings.");
        // The in-progress flag stays on until one of the two terminal paths, publishError or
        // stopProgressWithSuccess, turns it off.
        turnOnInProgressFlag();
        //Step 1: get sm's mac address
        getSnmpManager().get(EPMPConstants.cambiumESN, this);
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // Uses getActivity() instead of the Context argument. The host must be a
        // CambiumBaseActivity, or this cast throws.
        this.mActivity = new WeakReference<>((CambiumBaseActivity) getActivity());
    }

    @Override
    public void onDetach() {
        // After detach, callbacks skip the UI but still update progressStatusMsg and the flags, so
        // a reattached host can read where the chain is.
        this.mActivity = new WeakReference<>(null);
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        // Cancels every pending future and the timer, so no delayed reboot, gateway rewrite or
        // poll runs after the fragment is gone.
        stopRebootFuture();
        stopApply();
        stopRegistrationStatusCalls();
        stopCnMaestroStatusCalls();
        super.onDestroy();
    }

    /**
     * Reached two ways: straight from the ESN response when agent setup is skipped, or after the
     * agent password write succeeds.
     */
    private void writeSMName() {
        publishProgress("Writing SM Name.");
        //Step 2: write sm name
        getSnmpManager().set(EPMPConstants.systemConfigDeviceName, summary.getSmName(), this);
    }

    private void writeNetworkMode() {
        // NAT is written as 1 and bridge as 2. The networkMode response then picks the WAN or the
        // bridge IP-mode OID from the same isNatEnabled flag.
        publishProgress("Configuring network to " + (summary.isNatEnabled() ? "NAT" : "Bridge") + " mode");
        //Step 4: set SM network mode to bridge/NAT
        getSnmpManager().set(EPMPConstants.networkMode, Integer.valueOf(summary.isNatEnabled() ? 1 : 2), this);
    }

    private void configManagementVLAN() {
        // Every IP path converges here: DHCP and PPPoE right after their mode or PPPoE writes,
        // static after its primary DNS write.
        publishProgress((summary.isManagementVLANEnabled() ? "Enabling" : "Disabling") + " Management VLAN.");
        //Step 5: update management VLAN
        getSnmpManager().set(EPMPConstants.mgmtVLANEnable, Integer.valueOf(summary.isManagementVLANEnabled() ? 1 : 0), this);
    }

    private void configDataVLAN() {

        publishProgress((summary.isDataVLANEnabled() ? "Enabling" : "Disabling") + " Data VLAN.");
        //Step 6: update data VLAN
        getSnmpManager().set(EPMPConstants.dataVLANEnable, Integer.valueOf(summary.isDataVLANEnabled() ? 1 : 0), this);
    }

    /**
     * The configuration-state response does not gate anything. It is logged, and save and apply
     * follow unconditionally.
     */
    private void checkState() {
        //Step 7: get state - to determine save/apply/reboot
        getSnmpManager().get(EPMPConstants.cambiumpmp80211ConfigurationState, this);
    }

    /**
     * Only the first binding of each response is read, because every request here carries a single
     * OID. The branch for that OID logs the result and sends the next request in the chain.
     */
    @Override
    public void onSNMPResponseReceived(Vector<? extends VariableBinding> response) {
        OID oid = response.get(0).getOid();
        String value = response.get(0).getVariable().toString();

        // Answers from the fixed-rate registration poll started by onPostReboot.
        if (oid.equals(EPMPConstants.wirelessInterfaceConnectionState)) {
            String status = EPMPUtils.getSessionStatus(value);
            InstallerLog.i(TAG, "wirelessInterfaceConnectionState: " + status);
            CambiumBaseActivity activity = mActivity.get();
            // The first poll answer after a reboot ends the reboot UI, whatever the status, as
            // long as an activity is attached.
            if (flagReboot && activity != null) {
                flagReboot = false;
                ((BaseDrawerActivity) activity).onRebootComplete();
            }
            if ("REGISTERED".equalsIgnoreCase(status)) {
                InstallerLog.d(TAG, "SM is registered to AP.");
                // Polling stops on the first REGISTERED answer, but responses already in flight
                // can still arrive, which is why isSMRegistered guards what follows.
                stopRegistrationStatusCalls();
                if (!isSMRegistered.get()) {
                    isSMRegistered.set(true);
                    final String serverType = CNMaestroUtils.getServerType();
                    InstallerLog.d(TAG, "Server Type: " + serverType);
                    // Server type "3" finishes right here. The ESN branch checks the same value to
                    // skip agent configuration, so on that path the status is never polled.
                    if (serverType.equals("3")) {
                        stopProgressWithSuccess();
                    } else {
                        scheduleCnMaestroStatusCalls();
                    }
                }
            } else {
                // Any non-registered status keeps the poll running and shows the connecting
                // message.
                publishProgress(getStringValue(R.string.connecting_to_ap));
            }
        } else if (oid.equals(EPMPConstants.cambiumCnsServConsStat)) {
            InstallerLog.i(TAG, "cambiumCnsServConsStat: " + value);
            // "noSuchInstance" is how an SNMP4J variable prints when the agent has no value for
            // the object yet. It is shown as still checking, and polling continues.
            if ("noSuchInstance".equals(value)) {
                publishProgress("cnMaestro Status : checking");
                return;
            }
            publishProgress("cnMaestro Status : " + value);
            // Order matters because checks are substring tests. "Connected" gives success, "Not
            // Connected" keeps waiting, and "not connected" matches no branch because
            // contains("Connected") is case-sensitive. In that last case polling simply continues.
            if (value.contains("Device Approval Pending")) {
                stopCnMaestroStatusCalls();
                InstallerLog.i(TAG, "SM is claimed successfully.");
                if (!isClaimSuccess.get()) {
                    isClaimSuccess.set(true);
                    stopProgressWithSuccess();
                }
            } else if (value.contains("Connected")) {
                if (value.contains("Not") || value.contains("not")) {
                    InstallerLog.i(TAG, "Waiting for connection");
                } else {
                    if (!isClaimSuccess.get()) {
                        isClaimSuccess.set(true);
                        stopProgressWithSuccess();
                    }
                }
            } else if (value.contains("Insufficient Credentials")) {
                stopCnMaestroStatusCalls();
                publishError(value);
            } else if (value.contains("Invalid Cambium-Id")) {
                stopCnMaestroStatusCalls();
                publishError(value);
            } else if (value.contains("Invalid Onboarding-Key")) {
                stopCnMaestroStatusCalls();
                publishError(value);
            }
        } else if (oid.equals(EPMPConstants.cambiumESN)) {
            InstallerLog.i(TAG, "cambiumESN: " + value);
            // The ESN is formatted with ":" separators to serve as the MAC. An empty value leaves
            // smMacAddress null, but the chain continues either way.
            if (!TextUtils.isEmpty(value)) {
                smMacAddress = EPMPUtils.formatESN(value, ":");
                InstallerLog.d(TAG, "MAC: " + smMacAddress);
            }
            final String serverType = CNMaestroUtils.getServerType();
            // Server type "3" skips agent setup. Otherwise four writes run in order, enable, URL,
            // ID, then password, each sent from the previous one's response, before the name is
            // written.
            if ("3".equals(serverType)) {
                writeSMName();
            } else {
                publishProgress("Configuring cnMaestro.");
                getSnmpManager().setInt(EPMPConstants.cambiumDeviceAgentEnable, 1, this);
            }
        } else if (oid.equals(EPMPConstants.cambiumDeviceAgentEnable)) {
            InstallerLog.i(TAG, "cambiumDeviceAgentEnable: " + value);
            getSnmpManager().set(EPMPConstants.cambiumDeviceAgentCNSURL, cnMaestroURL, this);
        } else if (oid.equals(EPMPConstants.cambiumDeviceAgentCNSURL)) {
            InstallerLog.i(TAG, "cambiumDeviceAgentCNSURL: " + value);
            getSnmpManager().set(EPMPConstants.cambiumCNSDeviceAgentID, cambiumID, this);
        } else if (oid.equals(EPMPConstants.cambiumCNSDeviceAgentID)) {
            InstallerLog.i(TAG, "cambiumCNSDeviceAgentID: " + value);
            getSnmpManager().set(EPMPConstants.cambiumCNSDeviceAgentPassword, onBoardingKey, this);
        } else if (oid.equals(EPMPConstants.cambiumCNSDeviceAgentPassword)) {
            InstallerLog.i(TAG, "cambiumCNSDeviceAgentPassword: update successful!");
            writeSMName();
        } else if (oid.equals(EPMPConstants.systemConfigDeviceName)) {
            // The height is sent as the string form of the summary value, not as a number.
            InstallerLog.i(TAG, "systemConfigDeviceName: " + value);
            //Step 3: write sm height
            publishProgress("Writing SM Height.");
            getSnmpManager().set(EPMPConstants.systemDeviceLocHeight, String.valueOf(summary.getSmHeight()), this);
        } else if (oid.equals(EPMPConstants.systemDeviceLocHeight)) {
            InstallerLog.i(TAG, "systemDeviceLocHeight: " + value);
            // A latitude of exactly 0.0 counts as having no location, and longitude is skipped
            // too. For example, latitude 0.0 with longitude 12.5 writes neither and goes straight
            // to the network mode.
            if (0.0 != summary.getLatitude()) {
                publishProgress("Updating SM location.");
                getSnmpManager().set(EPMPConstants.systemDeviceLocLatitude, String.valueOf(summary.getLatitude()), this);
            } else {
                writeNetworkMode();
            }
        } else if (oid.equals(EPMPConstants.systemDeviceLocLatitude)) {
            InstallerLog.i(TAG, "systemDeviceLocLatitude: " + value);
            // Longitude is only reached after a successful latitude write.
            getSnmpManager().set(EPMPConstants.systemDeviceLocLongitude, String.valueOf(summary.getLongitude()), this);
        } else if (oid.equals(EPMPConstants.systemDeviceLocLongitude)) {
            InstallerLog.i(TAG, "systemDeviceLocLongitude: " + value);
            writeNetworkMode();
        } else if (oid.equals(EPMPConstants.networkMode)) {
            InstallerLog.i(TAG, "networkMode: " + value);
            //Step 5: set SM IP Addr Mode (DHCP vs Static)
            if (summary.isNatEnabled()) {
                // Static maps to 1 and everything else to 2, so DHCP and PPPoE both write 2. The
                // bridge branch below uses the same mapping on its own OID.
                int ipAddressMode = configType == IpConfigType.STATIC ? 1 : 2;
                getSnmpManager().set(EPMPConstants.networkWanIPAddressMode, Integer.valueOf(ipAddressMode), this);
            } else {
                int ipAddrMode = configType == IpConfigType.STATIC ? 1 : 2;
                getSnmpManager().set(EPMPConstants.networkBridgeIPAddressMode, Integer.valueOf(ipAddrMode), this);
            }
        } else if (oid.equals(EPMPConstants.networkBridgeIPAddressMode)) {
            InstallerLog.i(TAG, "networkBridgeIPAddressMode: " + value);
            //Step 6: set SM Static IP addr (only for static config)
            if (configType == IpConfigType.STATIC) {
                // Static chain: IP, netmask, gateway, primary DNS, then management VLAN.
                try {
                    // Static bridge chain: a failed address parse publishes the error and sends no
                    // further request, which ends the chain at this step.
                    getSnmpManager().setIP(EPMPConstants.networkBridgeIPAddr, staticConfig.getIp(), this);
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                    publishError("Invalid IP: " + staticConfig.getIp());
                }
            } else {
                // In bridge mode DHCP and PPPoE both go straight to VLAN setup; PPPoE settings are
                // only written on the NAT path.
                configManagementVLAN();
            }
        } else if (oid.equals(EPMPConstants.networkWanIPAddressMode)) {
            InstallerLog.i(TAG, "networkWanIPAddressMode: " + value);
            if (configType == IpConfigType.STATIC) {
                try {
                    // Static NAT chain, mirroring the bridge one on WAN OIDs: IP, netmask,
                    // gateway, primary DNS, then management VLAN.
                    getSnmpManager().setIP(EPMPConstants.networkWanIPAddr, staticConfig.getIp(), this);
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                    publishError("Invalid IP: " + staticConfig.getIp());
                }
            } else if (configType == IpConfigType.PPPOE) {
                // Only the NAT path configures PPPoE; configPPPoE is only called with true.
                configPPPoE(true);
            } else {
                configManagementVLAN();
            }
        } else if (oid.equals(EPMPConstants.networkWanIPAddr)) {
            InstallerLog.i(TAG, "networkWanIPAddr: " + value);
            try {
                getSnmpManager().setIP(EPMPConstants.networkWanNetmask, staticConfig.getSubnet(), this);
            } catch (UnknownHostException e) {
                e.printStackTrace();
                publishError("Invalid subnet mask: " + staticConfig.getSubnet());
            }
        } else if (oid.equals(EPMPConstants.networkWanNetmask)) {
            InstallerLog.i(TAG, "networkWanNetmask: " + value);
            // The gateway write goes through a helper because onGatewayError's retry calls the
            // same helper after save and apply.
            writeNATGateway();
        } else if (oid.equals(EPMPConstants.networkWanGatewayIP)) {
            InstallerLog.i(TAG, "networkWanGatewayIP: " + value);
            try {
                // Only the preferred DNS is written; no secondary DNS is set on either path.
                getSnmpManager().setIP(EPMPConstants.networkWanDNSIPAddrPrimary, staticConfig.getPrefDns(), this);
            } catch (UnknownHostException e) {
                e.printStackTrace();
                publishError("Invalid DNS: " + staticConfig.getPrefDns());
            }
        } else if (oid.equals(EPMPConstants.networkWanDNSIPAddrPrimary)) {
            InstallerLog.i(TAG, "networkWanDNSIPAddrPrimary: " + value);
            configManagementVLAN();
        } else if (oid.equals(EPMPConstants.networkWanPPPoE)) {
            InstallerLog.i(TAG, "networkWanPPPoE: " + value);
            // PPPoE chain: enable, access concentrator, service name, auth type, username,
            // password, then management VLAN, each sent from the previous response.
            getSnmpManager().setString(EPMPConstants.networkWanPPPoEAC, pppoeConfig.getAccessConcentrator(), this);
        } else if (oid.equals(EPMPConstants.networkWanPPPoEAC)) {
            InstallerLog.i(TAG, "networkWanPPPoEAC: " + value);
            getSnmpManager().setString(EPMPConstants.networkWanPPPoEService, pppoeConfig.getServiceName(), this);
        } else if (oid.equals(EPMPConstants.networkWanPPPoEService)) {
            InstallerLog.i(TAG, "networkWanPPPoEService: " + value);
            // Converts the stored auth-type value into the integer the device expects before
            // writing it.
            int authType = EPMPUtils.getPPPoEAuthType(pppoeConfig.getAuthType());
            getSnmpManager().setInt(EPMPConstants.networkWanPPPoEAuth, authType, this);
        } else if (oid.equals(EPMPConstants.networkWanPPPoEAuth)) {
            InstallerLog.i(TAG, "networkWanPPPoEAuth: " + value);
            getSnmpManager().setString(EPMPConstants.networkWanPPPoEUsername, pppoeConfig.getUsername(), this);
        } else if (oid.equals(EPMPConstants.networkWanPPPoEUsername)) {
            InstallerLog.i(TAG, "networkWanPPPoEUsername: " + value);
            getSnmpManager().setString(EPMPConstants.networkWanPPPoEPassword, pppoeConfig.getPassword(), this);
        } else if (oid.equals(EPMPConstants.networkWanPPPoEPassword)) {
            // Logs a fixed string resource in place of the returned value, so the password does
            // not reach the log.
            InstallerLog.i(TAG, "networkWanPPPoEPassword: " + getStringValue(R.string.log_password));
            configManagementVLAN();
        } else if (oid.equals(EPMPConstants.networkBridgeIPAddr)) {
            InstallerLog.i(TAG, "networkBridgeIPAddr: " + value);
            try {
                getSnmpManager().setIP(EPMPConstants.networkBridgeNetmask, staticConfig.getSubnet(), this);
            } catch (UnknownHostException e) {
                e.printStackTrace();
                publishError("Invalid subnet mask: " + staticConfig.getSubnet());
            }
        } else if (oid.equals(EPMPConstants.networkBridgeNetmask)) {
            InstallerLog.i(TAG, "networkBridgeNetmask: " + value);
            writeBridgeGateway();
        } else if (oid.equals(EPMPConstants.networkBridgeGatewayIP)) {
            InstallerLog.i(TAG, "networkBridgeGatewayIP: " + value);
            try {
                getSnmpManager().setIP(EPMPConstants.networkBridgeDNSIPAddrPrimary, staticConfig.getPrefDns(), this);
            } catch (UnknownHostException e) {
                e.printStackTrace();
                publishError("Invalid DNS: " + staticConfig.getPrefDns());
            }
        } else if (oid.equals(EPMPConstants.networkBridgeDNSIPAddrPrimary)) {
            InstallerLog.i(TAG, "networkBridgeDNSIPAddrPrimary: " + value);
            configManagementVLAN();
        } else if (oid.equals(EPMPConstants.mgmtVLANEnable)) {
            InstallerLog.i(TAG, "mgmtVLANEnable: " + value);
            //Step 5: set the management VID
            if (summary.isManagementVLANEnabled()) {
                getSnmpManager().set(EPMPConstants.mgmtVLANVID, Integer.valueOf(summary.getManagementVLAN()), this);
            } else {
                configDataVLAN();
            }
        } else if (oid.equals(EPMPConstants.mgmtVLANVID)) {
            InstallerLog.i(TAG, "mgmtVLANVID: " + value);
            //Step 6: enable data VLAN
            configDataVLAN();
        } else if (oid.equals(EPMPConstants.dataVLANEnable)) {
            InstallerLog.i(TAG, "dataVLANEnable: " + value);
            //Step 7: set the data VID
            if (summary.isDataVLANEnabled()) {
                getSnmpManager().set(EPMPConstants.dataVLANVID, Integer.valueOf(summary.getDataVLAN()), this);
            } else {
                checkState();
            }
        } else if (oid.equals(EPMPConstants.dataVLANVID)) {
            InstallerLog.i(TAG, "mgmtVLANVID: " + value);
            //Step 7: get state - to determine save/apply/reboot
            checkState();
        } else if (oid.equals(EPMPConstants.cambiumpmp80211ConfigurationState)) {  //Step 8
            InstallerLog.i(TAG, "cambiumpmp80211ConfigurationState: " + value);
            // Bits 1, 2 and 3 (values 2, 4 and 8) are read for the log only. For example, a value
            // of 6 is binary 110, which sets bits 1 and 2 and logs "save apply ".
            BigInteger bigInt = BigInteger.valueOf(Long.valueOf(value));
            boolean saving = bigInt.testBit(1);
            boolean applying = bigInt.testBit(2);
            boolean rebooting = bigInt.testBit(3);
            //@formatter:off
            StringBuilder flagValue = new StringBuilder();
                    if (saving)     flagValue.append("save ");
                    if (applying)   flagValue.append("apply ");
                    if (rebooting)  flagValue.append("reboot ");
            //@formatter:on
            InstallerLog.i(TAG, "Flags: " + flagValue.toString());
            publishProgress("Applying configuration.");
            // Save runs first; its success sends apply, and apply's success schedules the reboot.
            getSnmpManager().set(EPMPConstants.cambiumpmp80211ConfigurationSave, Integer.valueOf(1), this); //step 9
        } else if (oid.equals(EPMPConstants.cambiumpmp80211ConfigurationSave)) {    //Step 9
            InstallerLog.i(TAG, "cambiumpmp80211ConfigurationSave: " + value);
            getSnmpManager().set(EPMPConstants.cambiumpmp80211ConfigurationApply, Integer.valueOf(1), this); //step 10
        } else if (oid.equals(EPMPConstants.cambiumpmp80211ConfigurationApply)) {   //Step 10
            InstallerLog.i(TAG, "cambiumpmp80211ConfigurationApply: " + value);
            // The reboot runs 15 seconds after apply succeeds. It is kept as rebootFuture so
            // onDestroy can cancel it.
            rebootFuture = ScheduledExecutor.getInstance().scheduleAfterDelay(() -> rebootSM(), 15L, TimeUnit.SECONDS);
        } else if (oid.equals(EPMPConstants.cambiumpmp80211DeviceReboot)) { //Step 11
            // Once the reboot is acknowledged, onPostReboot starts the registration poll that
            // feeds the first branch above.
            InstallerLog.i(TAG, "cambiumpmp80211DeviceReboot: " + value);
            onPostReboot();
        }
    }

    @Override
    public void onSNMPErrorReceived(Vector<? extends VariableBinding> response, String error) {
        // Errors are routed by the OID of the failed request. Most branches end the process
        // through publishError, which sends no further request.
        OID oid = response.get(0).getOid();

        if (oid.equals(EPMPConstants.wirelessInterfaceConnectionState)) {
            // A failed registration poll is dropped; the fixed-rate poll simply tries again.
            return; // ignore these errors
        }

        // Timeouts are logged first, then handled by the OID branch like any other error.
        if (error.contains("Agent Timeout")) {
            logAgentTimeout(oid);
        }

        //@formatter:off
        if      (oid.equals(EPMPConstants.cambiumpmp80211DeviceReboot))         publishError("Error rebooting SM: " + error);
        else if (oid.equals(EPMPConstants.cambiumCnsServConsStat)) {
            publishError("Error getting cnMaestro status: " + error);
            stopCnMaestroStatusCalls();
            // A failed status read ends polling and offers the defer-onboarding option as well as
            // reporting the error.
            toggleDeferOnBoarding(true, "Unable to retrieve cnmaestro status " + error);
        }
        else if (oid.equals(EPMPConstants.cambiumESN))                          publishError("Cambium ESN getting error: " + error);
        else if (oid.equals(EPMPConstants.cambiumDeviceAgentEnable))            publishError("cnMaestro enabling error: " + error);
        else if (oid.equals(EPMPConstants.cambiumDeviceAgentCNSURL))            publishError("cnMaestro URL config error: " + error);
        else if (oid.equals(EPMPConstants.cambiumCNSDeviceAgentID))             publishError("cnMaestro ID config error: " + error);
        else if (oid.equals(EPMPConstants.cambiumCNSDeviceAgentPassword))       publishError("cnMaestro password config error: " + error);
        else if (oid.equals(EPMPConstants.systemConfigDeviceName))              publishError("Device name config error: " + error);
        else if (oid.equals(EPMPConstants.systemDeviceLocHeight))               publishError("Device height config error: " + error);
        else if (oid.equals(EPMPConstants.systemDeviceLocLatitude))             publishError("Device latitude error: " + error);
        else if (oid.equals(EPMPConstants.systemDeviceLocLongitude))            publishError("Device longitude error: " + error);
        else if (oid.equals(EPMPConstants.networkMode))                         publishError("Network mode error: " + error);
        else if (oid.equals(EPMPConstants.networkWanIPAddressMode))             publishError("NAT IP mode config error: " + error);
        else if (oid.equals(EPMPConstants.networkBridgeIPAddressMode))          publishError("Bridge IP mode config error: " + error);
        else if (oid.equals(EPMPConstants.networkBridgeIPAddr))                 publishError("IP address config error: " + error);
        else if (oid.equals(EPMPConstants.networkBridgeNetmask))                publishError("Netmask config error: " + error);
        else if (oid.equals(EPMPConstants.networkBridgeGatewayIP))              onGatewayError(error); //retried once before reporting
        else if (oid.equals(EPMPConstants.networkBridgeDNSIPAddrPrimary))       publishError("DNS IP config error: " + error);
        else if (oid.equals(EPMPConstants.networkWanIPAddr))                    publishError("IP address config: " + error);
        else if (oid.equals(EPMPConstants.networkWanGatewayIP))                 onGatewayError(error); //retried once before reporting
        else if (oid.equals(EPMPConstants.networkWanNetmask))                   publishError("Netmask config error: " + error);
        else if (oid.equals(EPMPConstants.networkWanDNSIPAddrPrimary))          publishError("DNS IP config error: " + error);
        else if (oid.equals(EPMPConstants.networkWanPPPoE))                     publishError("Error configuring PPPoE on SM: " + error);
        else if (oid.equals(EPMPConstants.networkWanPPPoEAC))                   publishError("Error configuring PPPoE Access Concentrator on SM: " + error);
        else if (oid.equals(EPMPConstants.networkWanPPPoEService))              publishError("Error configuring PPPoE service name on SM: " + error);
        else if (oid.equals(EPMPConstants.networkWanPPPoEAuth))                 publishError("Error configuring PPPoE Authentication type on SM: " + error);
        else if (oid.equals(EPMPConstants.networkWanPPPoEUsername))             publishError("Error configuring PPPoE username on SM: " + error);
        else if (oid.equals(EPMPConstants.networkWanPPPoEPassword))             publishError("Error configuring PPPoE password on SM: " + error);
        else if (oid.equals(EPMPConstants.mgmtVLANEnable))                      publishError("Management VLAN config error: " + error);
        else if (oid.equals(EPMPConstants.mgmtVLANVID))                         publishError("Management VLAN VID config error: " + error);
        else if (oid.equals(EPMPConstants.dataVLANEnable))                      publishError("Data VLAN config error: " + error);
        else if (oid.equals(EPMPConstants.dataVLANVID))                         publishError("Data VLAN VID config error: " + error);
        else if (oid.equals(EPMPConstants.cambiumpmp80211ConfigurationSave))    publishError("Error in saving config: " + error);
        else if (oid.equals(EPMPConstants.cambiumpmp80211ConfigurationApply)) {
            // This specific error text makes apply be re-sent with the same value; any other error
            // text is reported.
            if ("General variable binding error".equals(error)) {
                getSnmpManager().set(EPMPConstants.cambiumpmp80211ConfigurationApply, Integer.valueOf(1), this);
            } else {
                publishError("Error in applying config: " + error);
            }
        }
        else if (oid.equals(EPMPConstants.wirelessInterfaceConnectionState))    publishError("Error reading connection state: " + error);
        //@formatter:on
    }

    /**
     * Called from the bridge netmask response and from the delayed retry scheduled in saveApply.
     */
    private void writeBridgeGateway() {
        try {
            getSnmpManager().setIP(EPMPConstants.networkBridgeGatewayIP, staticConfig.getGateway(), this);
        } catch (UnknownHostException e) {
            e.printStackTrace();
            publishError("Invalid gateway: " + staticConfig.getGateway());
        }
    }

    private void writeNATGateway() {
        try {
            getSnmpManager().setIP(EPMPConstants.networkWanGatewayIP, staticConfig.getGateway(), this);
        } catch (UnknownHostException e) {
            e.printStackTrace();
            publishError("Invalid gateway: " + staticConfig.getGateway());
        }
    }

    /**
     * The first gateway failure saves and applies the pending settings, then rewrites the gateway
     * 15 seconds later. If that rewrite fails too, the error is reported.
     */
    private void onGatewayError(String error) {
        InstallerLog.e(TAG, "Gateway IP config error: " + error);
        if (gatewayRetried) {
            publishError("Gateway IP config error: " + error);
        } else {
            gatewayRetried = true;
            saveApply();
        }
    }

    /**
     * Uses its own listener so these save and apply responses do not reach the main dispatcher,
     * whose apply branch would schedule a reboot.
     */
    private void saveApply() {

        getSnmpManager().set(EPMPConstants.cambiumpmp80211ConfigurationSave, Integer.valueOf(1), new SNMPResponseListener() {
            @Override
            public void onSNMPResponseReceived(Vector<? extends VariableBinding> response) {
                OID oid = response.get(0).getOid();
                String value = response.get(0).getVariable().toString();

                if (oid.equals(EPMPConstants.cambiumpmp80211ConfigurationSave)) {  //Step 8
                    InstallerLog.i(TAG, "cambiumpmp80211ConfigurationSave: " + value);
                    // Here this is the anonymous listener, so the apply response comes back to
                    // this same listener.
                    getSnmpManager().set(EPMPConstants.cambiumpmp80211ConfigurationApply, Integer.valueOf(1), this); //step 9
                } else if (oid.equals(EPMPConstants.cambiumpmp80211ConfigurationApply)) {   //Step 9
                    InstallerLog.i(TAG, "cambiumpmp80211ConfigurationApply: " + value);
                    // The delayed rewrite goes through the fragment's helpers, whose responses go
                    // to the main listener. A success therefore resumes the normal chain at the
                    // primary DNS step.
                    applyFuture = ScheduledExecutor.getInstance().scheduleAfterDelay(() -> {
                        if (summary.isNatEnabled()) {
                            writeNATGateway();
                        } else {
                            writeBridgeGateway();
                        }
                    }, 15L, TimeUnit.SECONDS);
                }
            }

            @Override
            public void onSNMPErrorReceived(Vector<? extends VariableBinding> response, String error) {
                OID oid = response.get(0).getOid();
                // Timeouts are logged the same way as in the main error handler, then reported.
                if (error.contains("Agent Timeout") && !oid.equals(EPMPConstants.wirelessInterfaceConnectionState)) {
                    logAgentTimeout(oid);
                }
                if (oid.equals(EPMPConstants.cambiumpmp80211ConfigurationSave)) {  //Step 8
                    publishError("Error in dataVLANEnable: " + error);
                } else if (oid.equals(EPMPConstants.cambiumpmp80211ConfigurationApply)) {   //Step 9
                    publishError("Error in dataVLANEnable: " + error);
                }
                publishError(error);
            }
        });
    }

    private void configPPPoE(boolean enabled) {
        publishProgress("Configuring PPPoE.");
        // Writes 1 to enable PPPoE and 0 to disable it; the response starts the PPPoE field chain.
        getSnmpManager().setInt(EPMPConstants.networkWanPPPoE, enabled ? 1 : 0, this);
    }

    /**
     * Runs on the executor thread after the 15-second delay. The reboot response goes to the main
     * listener and then to onPostReboot.
     */
    private void rebootSM() {
        publishProgress(getStringValue(R.string.rebooting_sm_please_wait));
        getSnmpManager().setInt(EPMPConstants.cambiumpmp80211DeviceReboot, 1, this);
    }

    private void scheduleRegistrationStatusCalls() {
        // The returned future is the only handle for stopping this poll;
        // stopRegistrationStatusCalls cancels it.
        smStateFuture = getSnmpManager().getAtFixedRate(EPMPConstants.wirelessInterfaceConnectionState, this, 5L, 2L);
    }

    private void stopRegistrationStatusCalls() {
        // cancel(true) may interrupt a poll already running; the isCancelled check avoids
        // cancelling twice.
        if (smStateFuture != null && !smStateFuture.isCancelled()) {
            smStateFuture.cancel(true);
        }
    }

    /**
     * Starts the watchdog together with the poll, so a status that never settles still gives the
     * user a way out after two minutes.
     */
    private void scheduleCnMaestroStatusCalls() {
        scheduleTimerForCnMaestroStatusCheck();
        cnMaestroFuture = getSnmpManager().getAtFixedRate(EPMPConstants.cambiumCnsServConsStat, this, 2L);
    }

    private void scheduleTimerForCnMaestroStatusCheck() {
        // Timer runs its task on its own thread after 2 * 60 * 1000 = 120000 ms. The task only
        // shows the defer option; it does not stop polling or end progress.
        cnMaestroStatusCheckTimer = new Timer("MyTimer");
        cnMaestroStatusCheckTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                InstallerLog.d(TAG, "Timer For CnMaestro Status Check invoked");
                toggleDeferOnBoarding(true, "cnMaestro status check takes too long. Please check SM connectivity or choose defer onboarding");
            }
        }, 2 * 60 * 1000L);
    }

    private void stopCnMaestroStatusCalls() {
        if (cnMaestroFuture != null && !cnMaestroFuture.isCancelled()) {
            cnMaestroFuture.cancel(true);
        }
        // Cancelling the timer drops its pending task, so the watchdog cannot fire after a final
        // status has been handled.
        if (cnMaestroStatusCheckTimer != null) {
            cnMaestroStatusCheckTimer.cancel();
        }
    }

    /**
     * Forwards only when the attached activity is one of the three host types that support
     * deferral; otherwise the call does nothing.
     */
    public void toggleDeferOnBoarding(boolean visible, String msg) {
        if (mActivity.get() != null && (mActivity.get() instanceof IPConfigurationActivity
                || mActivity.get() instanceof AutoInstallActivityEPMP
                || mActivity.get() instanceof NormalInstallationEPMPConfiguration)) {
            mActivity.get().toggleDeferOnBoarding(visible, msg);
        }
    }

    /**
     * The success end state: message "Completed", error flag cleared, and the in-progress flag off
     * before the host is told.
     */
    public void stopProgressWithSuccess() {
        progressStatusMsg = "Completed";
        isError.set(false);
        turnOffInProgressFlag();
        if (mActivity.get() != null) {
            mActivity.get().stopProgress(true);
        }
    }

    private void stopRebootFuture() {
        // Uses isDone, so a task that has already run or been cancelled is left alone.
        if (rebootFuture != null && !rebootFuture.isDone()) {
            rebootFuture.cancel(true);
        }
    }

    private void stopApply() {
        if (applyFuture != null && !applyFuture.isDone()) {
            applyFuture.cancel(true);
        }
    }

    /**
     * These getters let a host that reattaches to the retained fragment rebuild its UI from the
     * current state.
     */
    public boolean isSMRegistered() {
        return isSMRegistered.get();
    }

    public String getProgressStatusMsg() {
        return progressStatusMsg;
    }

    public boolean isError() {
        return isError.get();
    }

    public boolean isClaimSuccess() {
        return isClaimSuccess.get();
    }

    /**
     * The message is stored even with no activity attached, so it can be read back later.
     */
    private void publishProgress(String message) {
        progressStatusMsg = message;
        if (mActivity.get() != null)
            mActivity.get().publishProgress(message);
    }

    /**
     * The error end state. It does not cancel polls or futures itself; branches that poll stop
     * them before calling it.
     */
    private void publishError(String message) {
        InstallerLog.e(TAG, message);
        progressStatusMsg = message;
        isError.set(true);
        turnOffInProgressFlag();
        if (mActivity.get() != null)
            mActivity.get().stopProgressWithError(message);
    }

    public String getSmMacAddress() {
        return smMacAddress;
    }

    /**
     * flagReboot is set only if an activity is attached to receive onRebootComplete, but
     * registration polling starts either way.
     */
    public void onPostReboot() {
        if (mActivity.get() != null) {
            flagReboot = true;
            ((BaseDrawerActivity) mActivity.get()).onReboot();
        }
        scheduleRegistrationStatusCalls();
    }
}
