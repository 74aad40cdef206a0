/*
 * Drives an SM through its installation settings over SNMP, then waits for it to register to the
 * AP and, for most server types, for its cloud claim status. newInstance builds the settings as
 * fragment arguments from an InstallSummary and its stored static IP or PPPoE rows, and onCreate
 * unpacks them and starts the chain. Every SNMP request names this fragment as listener, and
 * onSNMPResponseReceived picks the next request from the OID that just succeeded, so the order of
 * writes is held in that dispatch rather than in one method. After an optional reboot,
 * registration is polled either by SNMP or by reading the SM's status web page. Progress, errors
 * and final success go to the host activity through a weak reference.
 */
package com.dallator.cnArcher.features.ipconfig;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import com.dallator.cnArcher.R;
import com.dallator.cnArcher.activities.BaseDrawerActivity;
import com.dallator.cnArcher.activities.NormalInstallationPMPConfiguration;
import com.dallator.cnArcher.base.concurrent.ScheduledExecutor;
import com.dallator.cnArcher.base.logger.Log;
import com.dallator.cnArcher.base.snmp.SNMPResponseListener;
import com.dallator.cnArcher.base.snmp.SnmpConstants;
import com.dallator.cnArcher.base.ui.CambiumBaseActivity;
import com.dallator.cnArcher.base.ui.CambiumBaseFragment;
import com.dallator.cnArcher.database.InstallSummaryPPPoEConfigTable;
import com.dallator.cnArcher.database.InstallSummaryStaticIPConfigTable;
import com.dallator.cnArcher.features.installsummary.InstallSummary;
import com.dallator.cnArcher.features.workorder.AutoInstallActivity;
import com.dallator.cnArcher.features.workorder.PPPoEConfig;
import com.dallator.cnArcher.features.workorder.StaticIpConfig;
import com.dallator.cnArcher.utils.CNMaestroUtils;
import com.dallator.cnArcher.utils.InstallerLog;
import com.dallator.cnArcher.utils.Utility;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;

/**
 * Retained fragment that implements SNMPResponseListener so the same instance receives every
 * response and error in the write chain. Its atomic and volatile fields are read and written from
 * those callbacks and from the executor and Timer threads used for polling.
 */
public class IPConfigurationFragment extends CambiumBaseFragment implements SNMPResponseListener {
    public static final String TAG = IPConfigurationFragment.class.getSimpleName();
    /**
     * Initial delay before the first registration poll and the period between polls. The web
     * pollers pass them with TimeUnit.SECONDS, so there they mean 5 s and 2 s.
     */
    private static final int INITIAL_DELAY_SCHEDULE = 5;
    private static final int INTERVAL_SCHEDULE = 2;
    /**
     * Bundle keys shared by newInstance and onCreate. A value must be read under the same constant
     * it was written with, or onCreate gets the Bundle default of null, 0 or false.
     */
    private static final String CN_MAESTRO_URL = "cnMaestroURL";
    private static final String CAMBIUM_ID = "cambiumID";
    private static final String ON_BOARDING_KEY = "onBoardingKey";
    private static final String SM_NAME = "SM_NAME";
    private static final String SM_HEIGHT = "SM_HEIGHT";
    private static final String LATITUDE = "LATITUDE";
    private static final String LONGITUDE = "LONGITUDE";
    /**
     * Id strings that getStatus searches for in the status page; onStatusResponse also uses them
     * to tell the two kinds of poll apart.
     */
    private static final String ID_CNMAESTRO_STATUS = "cnMaestroStatus";
    private static final String ID_SESSION_STATUS = "SesStatus";
    /**
     * Log prefix used when setIP throws UnknownHostException for an address string.
     */
    public static final String UNKNOWN_HOST_EXEP = "UnknownHostException ";

    private static final String NAT_ENABLED = "NAT_ENABLED";
    /**
     * Holds an IpConfigType ordinal. onCreate indexes IpConfigType.values() with it, so the 0, 1
     * and 2 written by newInstance must follow the enum's declaration order.
     */
    private static final String IP_CONFIG_STATE = "IpConfigState";
    private static final String ARG_VLAN_DATA = "ingressVID";
    private static final String ARG_VLAN_MGMT = "managementVID";
    private static final String STATIC_IP_ADDRESS = "StaticIpAddress";
    private static final String SUBNET_MASK = "SubnetMask";
    private static final String GATEWAY_IP = "GatewayIP";
    private static final String PREF_DNS_IP = "PREF_DNS_IP";

    private static final String ACCESS_CONCENTRATOR = "ACCESS_CONCENTRATOR";
    private static final String SERVICE_NAME = "SERVICE_NAME";
    private static final String AUTH_TYPE = "AUTH_TYPE";
    private static final String ARG_USERNAME = "ARG_USERNAME";
    /**
     * The PPPoE password is stored under this key and read back only in the PPPoE branch of
     * onCreate.
     */
    private static final String ARG_KEY = "ARG_PASSWORD";

    private String cnMaestroURL;
    private String cambiumID;
    private IpConfigType configType;
    private String onBoardingKey;
    private String smName;
    private int smHeight;
    /**
     * -1 means no location was given. onCreate overwrites both only when LATITUDE is in the
     * arguments, and the height response checks lat == -1 to skip both location writes.
     */
    private double lat = -1;
    private double lng = -1;
    /**
     * VLAN ids written to the SM; a value of 1 is reported as disabling that VLAN, and
     * onPostReboot picks SNMP polling only when both are 1.
     */
    private int mgmtVLAN;
    private int dataVLAN;
    private boolean natEnabled;

    private String staticIPAddress;
    private String subnetMask;
    private String gatewayIp;
    private String prefDNSIP;

    private String accessConcentrator;
    private String serviceName;
    /**
     * 0 or 1, as mapped in newInstance from the stored auth type string, and written to the SM
     * unchanged.
     */
    private int authType;
    private String username;
    private String password;
    /**
     * Read once in writeSettings, then compared as a string ("2" or "3") at several branch points
     * in the chain and in both registration handlers.
     */
    private String serverType;

    /**
     * Starts empty so UI calls before attach do nothing. onAttach fills it and onDetach clears it,
     * and every UI call checks get() for null first, since a retained fragment can outlive its
     * activity.
     */
    private WeakReference<CambiumBaseActivity> mActivity = new WeakReference<>(null);
    /**
     * isSMRegistered and isClaimSuccess only ever go from false to true. They let the success
     * branch run just once, even if a further scheduled poll reports the same state before
     * cancellation takes effect.
     */
    private AtomicBoolean isSMRegistered = new AtomicBoolean(false);
    private AtomicBoolean isClaimSuccess = new AtomicBoolean(false);
    /**
     * isError is set by publishError and cleared by stopProgressWithSuccess. isSNMPReadOnly
     * records which way changeSNMPPermissionOnSM was last called.
     */
    private AtomicBoolean isError = new AtomicBoolean(false);
    private AtomicBoolean isSNMPReadOnly = new AtomicBoolean(false);

    /**
     * Handles for the two periodic polls, replaced each time a schedule method runs. They are kept
     * so the stop methods and onDestroy can cancel them.
     */
    private Future<?> futureRegistrationStatus;
    private Future<?> futureCnMaestroStatus;

    /**
     * Last message sent to the activity, kept so getProgressStatusMsg can report it even while no
     * activity is attached.
     */
    private volatile String progressStatusMsg;
    private volatile String smMacAddress;

    /**
     * startTime marks when the current web polling phase began and bounds the IO retries in
     * getStatus to 120 s. flagReboot is set by onPostReboot and cleared by the first session
     * status response, which then tells the activity the reboot is over.
     */
    private volatile AtomicLong startTime = new AtomicLong();
    private volatile boolean flagReboot = false;

    /**
     * Shared by both web pollers. It is set while a getStatus request is in flight so that a tick
     * firing meanwhile does nothing, and reset in getStatus's finally block.
     */
    private AtomicBoolean flagStatus = new AtomicBoolean(false);
    /**
     * One-shot 120 s timer, started with each claim status poll, that offers defer onboarding if
     * the claim has not settled by then.
     */
    private Timer cnMaestroStatusCheckTimer;

    /**
     * Flattens an InstallSummary into arguments. Static IP and PPPoE details are loaded from their
     * tables by the summary's database id, and only for the matching IP setting, so the keys of
     * the other types stay absent.
     */
    public static IPConfigurationFragment newInstance(InstallSummary installSummary, String onBoardingKey) {
        Bundle args = new Bundle();
        args.putString(CN_MAESTRO_URL, installSummary.getServerURL());
        args.putString(CAMBIUM_ID, installSummary.getCambiumID());
        args.putString(ON_BOARDING_KEY, onBoardingKey);
        args.putString(SM_NAME, installSummary.getSmName());

        // When the height cannot be read the key is left out, so onCreate's getInt yields 0, which
        // writeSMHeight still writes but without a progress message.
        try {
            int smHeight = installSummary.getSmHeight();
            args.putInt(SM_HEIGHT, smHeight);
        } catch (NumberFormatException | NullPointerException e) {
            InstallerLog.d(TAG, "SM Height not provided");
        }

        // A latitude of exactly 0 counts as not set. Neither coordinate is stored, lat stays -1 in
        // onCreate and the location writes are skipped.
        if (installSummary.getLatitude() != 0) {
            args.putDouble(LATITUDE, installSummary.getLatitude());
            args.putDouble(LONGITUDE, installSummary.getLongitude());
        }
        args.putBoolean(NAT_ENABLED, installSummary.isNatEnabled());

        String ipConfigType = installSummary.getIpSetting();
        // An IP setting other than these three strings stores no IP_CONFIG_STATE, so onCreate
        // reads 0 and takes the enum's first constant.
        switch (ipConfigType) {
            case "DHCP":
                //IP Config type
                args.putInt(IP_CONFIG_STATE, 0);
                break;
            case "Static":
                //IP Config type
                args.putInt(IP_CONFIG_STATE, 1);

                StaticIpConfig staticIpConfig = new InstallSummaryStaticIPConfigTable().get(installSummary.getDbID());
                //Static IP config
                args.putString(STATIC_IP_ADDRESS, staticIpConfig.getIp());
                args.putString(SUBNET_MASK, staticIpConfig.getSubnet());
                args.putString(GATEWAY_IP, staticIpConfig.getGateway());
                args.putString(PREF_DNS_IP, staticIpConfig.getPrefDns());
                break;
            case "PPPoE":
                //IP Config type
                args.putInt(IP_CONFIG_STATE, 2);

                //PPPoE
                PPPoEConfig PPPoEConfig = new InstallSummaryPPPoEConfigTable().get(installSummary.getDbID());
                //PPPoE Config data
                args.putString(ACCESS_CONCENTRATOR, PPPoEConfig.getAccessConcentrator());
                args.putString(SERVICE_NAME, PPPoEConfig.getServiceName());

                //Mapping type to match SM value
                String pppoeAuthType = PPPoEConfig.getAuthType();
                // Only "chap/pap", in any case, maps to 1; any other value, including null, maps
                // to 0. For example "CHAP/PAP" gives 1 and "pap" gives 0.
                int authentication = 0;
                if ("chap/pap".equalsIgnoreCase(pppoeAuthType)) {
                    authentication = 1;
                }
                args.putInt(AUTH_TYPE, authentication);
                args.putString(ARG_USERNAME, PPPoEConfig.getUsername());
                args.putString(ARG_KEY, PPPoEConfig.getPassword());
                break;
        }

        // Both VLAN ids are stored for every IP config type.
        args.putInt(ARG_VLAN_MGMT, installSummary.getManagementVLAN());
        args.putInt(ARG_VLAN_DATA, installSummary.getDataVLAN());

        IPConfigurationFragment fragment = new IPConfigurationFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained so that a configuration change keeps this instance, its futures and its place
        // in the SNMP chain. onCreate then runs once per instance, so writeSettings starts the
        // chain only once.
        setRetainInstance(true);
        mActivity = new WeakReference<>((CambiumBaseActivity) getActivity());

        Bundle args = getArguments();
        cnMaestroURL = args.getString(CN_MAESTRO_URL);
        cambiumID = args.getString(CAMBIUM_ID);
        onBoardingKey = args.getString(ON_BOARDING_KEY);
        smName = args.getString(SM_NAME);
        smHeight = args.getInt(SM_HEIGHT);
        // Both coordinates are read only when LATITUDE is present, matching newInstance, which
        // always writes them together.
        if (args.keySet().contains(LATITUDE)) {
            lat = args.getDouble(LATITUDE);
            lng = args.getDouble(LONGITUDE);
        }
        natEnabled = args.getBoolean(NAT_ENABLED);
        configType = IpConfigType.values()[args.getInt(IP_CONFIG_STATE)];
        mgmtVLAN = args.getInt(ARG_VLAN_MGMT);
        dataVLAN = args.getInt(ARG_VLAN_DATA);

        switch (configType) {
            case STATIC:
                staticIPAddress = args.getString(STATIC_IP_ADDRESS);
                subnetMask = args.getString(SUBNET_MASK);
                gatewayIp = args.getString(GATEWAY_IP);
                prefDNSIP = args.getString(PREF_DNS_IP);
                break;
            case PPPOE:
                accessConcentrator = args.getString(ACCESS_CONCENTRATOR);
                serviceName = args.getString(SERVICE_NAME);
                authType = args.getInt(AUTH_TYPE);
                username = args.getString(ARG_USERNAME);
                password = args.getString(ARG_KEY);
                break;
        }
        InstallerLog.d(TAG, "configType: " + configType + " natEnabled:" + natEnabled);
        // Starts the SNMP chain; every later step is issued from a response callback.
        writeSettings();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Refreshed on each attach so that a retained instance reports to the new activity after
        // it is recreated.
        mActivity = new WeakReference<>((CambiumBaseActivity) getActivity());
    }

    @Override
    public void onDetach() {
        mActivity = new WeakReference<>(null);
        super.onDetach();
    }

    /**
     * Chooses the chain's first step. In demo mode or with server type "3" the MAC read and all
     * cloud writes are skipped and the chain starts at the SM name; otherwise it starts by reading
     * the MAC.
     */
    private void writeSettings() {
        serverType = CNMaestroUtils.getServerType();
        if (isDemoMode() || serverType.equals("3")) {
            writeSMName();
        } else {
            getMACAddressFromSM();
        }
    }

    @Override
    public void onDestroy() {
        // Cancels both polls and the claim timer so that no scheduled task calls back into a
        // destroyed fragment.
        stopRegistrationStatusCalls();
        stopCnMaestroStatusCalls();
        super.onDestroy();
    }

    /**
     * Maps the failing OID to a message and ends the run through publishError, which stops
     * progress and calls changeSNMPPermissionOnSM(true). Since the chain only advances on a
     * response, an error is where it stops. Only the first binding's OID is examined.
     */
    @Override
    public void onSNMPErrorReceived(Vector<? extends VariableBinding> response, String errStatusMsg) {
        OID oid = response.get(0).getOid();
        // Session status errors are ignored, so a failed registration poll just waits for the next
        // scheduled one.
        if (oid.equals(SnmpConstants.sessionStatus)) {
            return;
        }
        // Agent timeouts are also logged per OID, in addition to the message published below.
        if (errStatusMsg.contains("Agent Timeout")) {
            logAgentTimeout(oid);
        }

        if (oid.equals(SnmpConstants.whispBoxEsn)) {
            publishError("Error reading SM MAC: " + errStatusMsg);
        } else if (oid.equals(SnmpConstants.cnMaestroUrl)) {
            publishError("Error writing cnMaestro URL: " + errStatusMsg);
        } else if (oid.equals(SnmpConstants.camID)) {
            publishError("Error writing cambium id: " + errStatusMsg);
        } else if (oid.equals(SnmpConstants.camOnboardKey)) {
            publishError("Error writing on-boarding key: " + errStatusMsg);
        } else if (oid.equals(SnmpConstants.cnMaestroEnable)) {
            publishError("Error enabling cnMaestro Remote config: " + errStatusMsg);
        } else if (oid.equals(SnmpConstants.siteName)) {
            publishError("SM name write failed: " + errStatusMsg);
        } else if (oid.equals(SnmpConstants.cbrsStatus)) {
            // The CBRS read error uses a fixed string resource instead of the agent's message.
            publishError(getStringValue(R.string.err_cbrs));
        } else if (oid.equals(SnmpConstants.height)) {
            publishError("SM height write failed: " + errStatusMsg);
        } else if (oid.equals(SnmpConstants.latitude)) {
            publishError("Error writing latitude: " + errStatusMsg);
        } else if (oid.equals(SnmpConstants.longitude)) {
            publishError("Error writing longitude: " + errStatusMsg);
        } else if (oid.equals(SnmpConstants.managementVID)) {
            publishError("Error writing management VID: " + errStatusMsg);
        } else if (oid.equals(SnmpConstants.ingressVID)) {
            publishError("Error writing ingress VID: " + errStatusMsg);
        } else if (oid.equals(SnmpConstants.naptEnable)) {
            publishError("Error configuring naptEnable: " + errStatusMsg);
        } else if (oid.equals(SnmpConstants.landhcpstate)) {
            publishError("Error in configuring ip state on SM. Error: " + errStatusMsg);
        } else if (oid.equals(SnmpConstants.networkAccess)) {
            publishError("Error in configuring network accessibility on SM. Error: " + errStatusMsg);
        } else if (oid.equals(SnmpConstants.defaultIPAccessEnable)) {
            publishError("Error in enabling default LAN-1 IP on SM. Error: " + errStatusMsg);
        } else if (oid.equals(SnmpConstants.lanipsm)) {
            publishError("Error in configuring static ip on SM. Error: " + errStatusMsg);
        } else if (oid.equals(SnmpConstants.lanMaskSm)) {
            publishError("Error in configuring subnet mask on SM. Error: " + errStatusMsg);
        } else if (oid.equals(SnmpConstants.defaultGwSm)) {
            publishError("Error in configuring Gateway IP on SM. Error: " + errStatusMsg);

        } else if (oid.equals(SnmpConstants.dnsIpState)) {
            publishError("Error in configuring DNS IP state on SM. Error: " + errStatusMsg);
        } else if (oid.equals(SnmpConstants.dnsPrimaryMgmtIP)) {
            publishError("Error in configuring Primary DNS IP on SM. Error: " + errStatusMsg);

        } else if (oid.equals(SnmpConstants.natConnectionType)) {
            publishError("Error configuring nat on SM. Error: " + errStatusMsg);
        } else if (oid.equals(SnmpConstants.naptRemoteManage)) {
            publishError("Error configuring remote management interface on SM. Error: " + errStatusMsg);
        } else if (oid.equals(SnmpConstants.naptPublicIP)) {
            publishError("Error configuring static IP on SM. Error: " + errStatusMsg);
        } else if (oid.equals(SnmpConstants.naptPublicSubnetMask)) {
            publishError("Error configuring Subnet mask on SM. Error: " + errStatusMsg);
        } else if (oid.equals(SnmpConstants.naptPublicGatewayIP)) {
            publishError("Error configuring gateway IP on SM. Error: " + errStatusMsg);
        } else if (oid.equals(SnmpConstants.dnsAutomatic)) {
            publishError("Error configuring DNS on SM. Error: " + errStatusMsg);
        } else if (oid.equals(SnmpConstants.prefferedDNSIP)) {
            publishError("Error configuring preferred DNS IP on SM. Error: " + errStatusMsg);
        } else if (oid.equals(SnmpConstants.alternateDNSIP)) {
            publishError("Error configuring alternative DNS IP on SM. Error: " + errStatusMsg);
        } else if (oid.equals(SnmpConstants.pppoeEnable)) {
            publishError("Error configuring PPPoE on SM. Error: " + errStatusMsg);
        } else if (oid.equals(SnmpConstants.pppoeAccessConcentrator)) {
            publishError("Error configuring PPPoE Access Concentrator on SM. Error: " + errStatusMsg);
        } else if (oid.equals(SnmpConstants.pppoeServiceName)) {
            publishError("Error configuring PPPoE service name on SM. Error: " + errStatusMsg);
        } else if (oid.equals(SnmpConstants.pppoeAuthenticationType)) {
            publishError("Error configuring PPPoE Authentication type on SM. Error: " + errStatusMsg);
        } else if (oid.equals(SnmpConstants.pppoeUserName)) {
            publishError("Error configuring PPPoE username on SM. Error: " + errStatusMsg);
        } else if (oid.equals(SnmpConstants.pppoePassword)) {
            publishError("Error configuring PPPoE password on SM. Error: " + errStatusMsg);

        } else if (oid.equals(SnmpConstants.reboot) || oid.equals(SnmpConstants.rebootIfRequired)) {
            publishError("Error in rebooting SM. Error: " + errStatusMsg);
        } else if (oid.equals(SnmpConstants.cnMaestroStatus)) {
            // A claim status error neither stops the run nor cancels the poll; it only offers
            // defer onboarding to the host activity.
            toggleDeferOnBoarding(true, "Error in getting claim status from cnMaestro on SM. Error: " + errStatusMsg);
        }
    }

    /**
     * Central dispatcher. The first binding's OID says which request succeeded, and its branch
     * issues the next one, so reordering steps means changing these branches. responseStr is the
     * variable's string form, compared with values such as "1" and "REGISTERED".
     */
    @Override
    public void onSNMPResponseReceived(Vector<? extends VariableBinding> response) {
        OID oid = response.get(0).getOid();
        String responseStr = response.get(0).getVariable() + "";

        if (oid.equals(SnmpConstants.sessionStatus)) {
            InstallerLog.i(TAG, "sessionStatus request success : " + responseStr);
            // The first session response after a reboot tells the activity the reboot is over,
            // whatever status it carries.
            if (mActivity.get() != null && flagReboot) {
                flagReboot = false;
                ((BaseDrawerActivity) mActivity.get()).onRebootComplete();
            }
            if ("REGISTERED".equalsIgnoreCase(responseStr)) {
                InstallerLog.i(TAG, "SM is registered to AP.");
                // Cancels first so later ticks stop; the isSMRegistered check covers a tick that
                // was already delivered.
                stopRegistrationStatusCalls();
                if (!isSMRegistered.get()) {
                    isSMRegistered.set(true);
                    InstallerLog.i(TAG, "Server Type: " + serverType);
                    // Server type "3" and demo mode finish here. Other types go on to poll the
                    // claim status over SNMP.
                    if (serverType.equals("3") || isDemoMode()) {
                        stopProgressWithSuccess();
                    } else {
                        scheduleCnMaestroStatusCalls();
                    }
                }
            } else {
                // Any status other than REGISTERED only updates progress, and polling continues.
                publishProgress(getStringValue(R.string.connecting_to_ap));
            }
        } else if (oid.equals(SnmpConstants.whispBoxEsn)) {
            InstallerLog.i(TAG, "whispBoxEsn request success : " + responseStr);
            // Example: "aa-bb-cc-dd-ee-ff" becomes "AA:BB:CC:DD:EE:FF". An empty reply leaves
            // smMacAddress unchanged, which is null on a first run.
            if (!TextUtils.isEmpty(responseStr)) {
                smMacAddress = responseStr.replace("-", ":").toUpperCase();
            }

            // With server type "2" and the ON_PREMISES_CONFIG_SM preference off, the URL, id and
            // key writes are skipped and the chain goes straight to enabling remote config.
            if (serverType.equals("2") && !getPrefManager().getBoolean("ON_PREMISES_CONFIG_SM")) {
                InstallerLog.i(TAG, "ON_PREMISES_CONFIG_SM: disabled");
                enableCnMaestro();
            } else {
                writecnMaestroUrl();
            }
        } else if (oid.equals(SnmpConstants.cnMaestroUrl)) {
            InstallerLog.i(TAG, "cnMaestroUrl request success : " + responseStr);
            writeCambiumID();
        } else if (oid.equals(SnmpConstants.camID)) {
            InstallerLog.i(TAG, "camID request success : " + responseStr);
            writeOnBoardingKey();
        } else if (oid.equals(SnmpConstants.camOnboardKey)) {
            InstallerLog.i(TAG, "camOnboardKey request success");
            enableCnMaestro();
        } else if (oid.equals(SnmpConstants.cnMaestroEnable)) {
            InstallerLog.i(TAG, "cnMaestroEnable request success : " + responseStr);
            writeSMName();
        } else if (oid.equals(SnmpConstants.siteName)) {
            InstallerLog.i(TAG, "write siteName success : " + responseStr);
            getCBRSStatus();
        } else if (oid.equals(SnmpConstants.cbrsStatus)) {
            InstallerLog.i(TAG, "cbrsStatus: " + responseStr);
            // CBRS status "1" skips the height and location writes and goes straight to the
            // management VLAN.
            if ("1".equals(responseStr)) {
                writeManagementVID();
            } else {
                writeSMHeight();
            }
        } else if (oid.equals(SnmpConstants.height)) {
            InstallerLog.i(TAG, "write height success : " + responseStr);
            if (lat == -1) {
                writeManagementVID();
            } else {
                writeLatitudeOnSM();
            }
        } else if (oid.equals(SnmpConstants.latitude)) {
            InstallerLog.i(TAG, "write latitude success: " + responseStr);
            writeLongitudeOnSM();
        } else if (oid.equals(SnmpConstants.longitude)) {
            InstallerLog.i(TAG, "write longitude success: " + responseStr);
            writeManagementVID();
        } else if (oid.equals(SnmpConstants.managementVID)) {
            InstallerLog.i(TAG, "write managementVID success: " + responseStr);
            writeIngressVID();
        } else if (oid.equals(SnmpConstants.ingressVID)) {
            InstallerLog.i(TAG, "write ingressVID success: " + responseStr);
            // After both VLAN writes the chain enables default LAN-1 IP access, and that response
            // starts the NAT branch.
            enableDefaultAlternativeLan1IPAddressOnSM();
        } else if (oid.equals(SnmpConstants.naptEnable)) {
            InstallerLog.i(TAG, "write naptEnable success: " + responseStr);
            // With NAT on, PPPoE first enables PPPoE while DHCP and static write the NAT
            // connection type; both then reach naptRemoteManage. With NAT off, the chain takes the
            // LAN path: DHCP state, network access, then DNS state.
            if (natEnabled) {
                if (configType == IpConfigType.PPPOE) {
                    configPPPoE(true);
                } else {
                    writeNatConnectionType();
                }
            } else {
                writeDHCPStateOnSM();
            }
        } else if (oid.equals(SnmpConstants.landhcpstate)) {
            InstallerLog.i(TAG, "landhcpstate updated on SM: " + responseStr);
            writeNetworkAccessibilityOnSM();
        } else if (oid.equals(SnmpConstants.networkAccess)) {
            InstallerLog.i(TAG, "networkAccess success: " + responseStr);
            // DNS is set to automatic only for DHCP.
            writeDNS(configType == IpConfigType.DHCP);
        } else if (oid.equals(SnmpConstants.defaultIPAccessEnable)) {
            InstallerLog.i(TAG, "defaultIPAccessEnable success: " + responseStr);
            writeNAT();
        } else if (oid.equals(SnmpConstants.dnsIpState)) {
            InstallerLog.i(TAG, "dnsIpState success: " + responseStr);
            // On the non-NAT path DHCP is done here. Static with a server type other than "3"
            // writes primary DNS, gateway, subnet mask and LAN IP; type "3" starts at the gateway
            // and skips the DNS IP write.
            if (configType == IpConfigType.DHCP) {
                checkReboot();
            } else {
                if (serverType.equals("3")) {
                    writeGatewayIPOnSM();
                } else {
                    writePrimaryDNSIP();
                }
            }
        } else if (oid.equals(SnmpConstants.dnsPrimaryMgmtIP)) {
            InstallerLog.i(TAG, "dnsPrimaryMgmtIP success: " + responseStr);
            writeGatewayIPOnSM();
        } else if (oid.equals(SnmpConstants.defaultGwSm)) {
            InstallerLog.i(TAG, "defaultGwSm success: " + responseStr);
            writeSubnetMaskOnSM();
        } else if (oid.equals(SnmpConstants.lanMaskSm)) {
            InstallerLog.i(TAG, "lanMask success: " + responseStr);
            writeStaticIPOnSM();
        } else if (oid.equals(SnmpConstants.lanipsm)) {
            InstallerLog.i(TAG, "lanipsm success: " + responseStr);
            checkReboot();
        } else if (oid.equals(SnmpConstants.natConnectionType)) {
            InstallerLog.i(TAG, "natConnectionType success: " + responseStr);
            configNATRemoteManage();
        } else if (oid.equals(SnmpConstants.naptRemoteManage)) {
            InstallerLog.i(TAG, "naptRemoteManage success: " + responseStr);
            // The config types split after remote management. DHCP sets automatic DNS; static
            // writes the NAT IP, mask and gateway and then manual DNS; PPPoE writes its five
            // settings.
            switch (configType) {
                case DHCP:
                    configNatDNS(true);
                    break;
                case STATIC:
                    writeNatIp();
                    break;
                case PPPOE:
                    writePPPoEAccessConcentrator();
                    break;
            }
        } else if (oid.equals(SnmpConstants.naptPublicIP)) {
            InstallerLog.i(TAG, "naptPublicIP success: " + responseStr);
            writeNatSubnetMask();
        } else if (oid.equals(SnmpConstants.naptPublicSubnetMask)) {
            InstallerLog.i(TAG, "naptPublicSubnetMask success: " + responseStr);
            writeNatGateway();
        } else if (oid.equals(SnmpConstants.naptPublicGatewayIP)) {
            InstallerLog.i(TAG, "naptPublicGatewayIP success: " + responseStr);
            configNatDNS(false);
        } else if (oid.equals(SnmpConstants.dnsAutomatic)) {
            InstallerLog.i(TAG, "dnsAutomatic success: " + responseStr);
            // dnsAutomatic answers after both the DHCP and the static NAT paths. Only static with
            // a server type other than "3" still needs the preferred DNS IP.
            if (configType == IpConfigType.STATIC && !serverType.equals("3")) {
                writePrefDNSIP();
            } else {
                checkReboot();
            }
        } else if (oid.equals(SnmpConstants.prefferedDNSIP)) {
            InstallerLog.i(TAG, "prefferedDNSIP success: " + responseStr);
            checkReboot();
        } else if (oid.equals(SnmpConstants.alternateDNSIP)) {
            InstallerLog.i(TAG, "alternateDNSIP success: " + responseStr);
            checkReboot();
        } else if (oid.equals(SnmpConstants.pppoeEnable)) {
            InstallerLog.i(TAG, "pppoeEnable success: " + responseStr);
            configNATRemoteManage();
        } else if (oid.equals(SnmpConstants.pppoeAccessConcentrator)) {
            InstallerLog.i(TAG, "pppoeAccessConcentrator success: " + responseStr);
            writePPPoEServiceName();
        } else if (oid.equals(SnmpConstants.pppoeServiceName)) {
            InstallerLog.i(TAG, "pppoeServiceName success: " + responseStr);
            writePPPoEAuthType();
        } else if (oid.equals(SnmpConstants.pppoeAuthenticationType)) {
            InstallerLog.i(TAG, "pppoeAuthenticationType success: " + responseStr);
            writePPPoEUsername();
        } else if (oid.equals(SnmpConstants.pppoeUserName)) {
            InstallerLog.i(TAG, "pppoeUserName success: " + responseStr);
            writePPPoEPassword();
        } else if (oid.equals(SnmpConstants.pppoePassword)) {
            // Logs a fixed string resource in place of the written value.
            InstallerLog.i(TAG, "pppoePassword success : " + getStringValue(R.string.log_password));
            checkReboot();
        } else if (oid.equals(SnmpConstants.rebootIfRequired)) {
            InstallerLog.i(TAG, "rebootIfRequired : " + responseStr);
            // Only "1" triggers a reboot. Any other value goes straight to SNMP registration
            // polling without setting flagReboot.
            if (responseStr.equals("1")) {
                InstallerLog.d(TAG, "Reboot required by SM");
                rebootSM();
            } else {
                InstallerLog.d(TAG, "Reboot not required by SM");
                scheduleRegistrationStatusCalls();
            }
        } else if (oid.equals(SnmpConstants.reboot)) {
            InstallerLog.i(TAG, "reboot success: " + responseStr);
            // The reboot write succeeded; onPostReboot chooses how to poll for registration.
            onPostReboot();
        } else if (oid.equals(SnmpConstants.cnMaestroStatus)) {
            InstallerLog.i(TAG, "cnMaestroStatus: " + responseStr);
            publishProgress("cnMaestro Status : " + responseStr);
            // Approval pending and connected both count as a successful claim, and the three
            // credential errors stop polling with an error. Any other status only updates
            // progress, and the next tick retries until the 120 s timer offers defer onboarding.
            if (responseStr.contains("Device Approval Pending")) {
                stopCnMaestroStatusCalls();
                InstallerLog.i(TAG, "SM is claimed successfully.");
                if (!isClaimSuccess.get()) {
                    isClaimSuccess.set(true);
                    stopProgressWithSuccess();
                }
            } else if (responseStr.contains("Connected")) {
                stopCnMaestroStatusCalls();
                if (!isClaimSuccess.get()) {
                    isClaimSuccess.set(true);
                    stopProgressWithSuccess();
                }
            } else if (responseStr.contains("Insufficient Credentials")) {
                stopCnMaestroStatusCalls();
                publishError(responseStr);
            } else if (responseStr.contains("Invalid Cambium-Id")) {
                stopCnMaestroStatusCalls();
                publishError(responseStr);
            } else if (responseStr.contains("Invalid Onboarding-Key")) {
                stopCnMaestroStatusCalls();
                publishError(responseStr);
            }
        }
    }

    /**
     * Sets flagReboot and tells the activity the SM is rebooting, then chooses the poll. If either
     * VLAN id differs from 1, non-demo runs poll the status web page and demo runs poll by SNMP;
     * with both at 1 it polls by SNMP. Example: mgmtVLAN 1 and dataVLAN 20, not in demo mode,
     * gives web polling.
     */
    public void onPostReboot() {
        if (mActivity.get() != null) {
            flagReboot = true;
            ((BaseDrawerActivity) mActivity.get()).onReboot();
        }
        if (mgmtVLAN != 1 || dataVLAN != 1) {
            if (isDemoMode()) {
                scheduleRegistrationStatusCalls();
            } else {
                scheduleWebRegistrationStatusCalls();
            }
        } else {
            if (configType == IpConfigType.STATIC) {
                InstallerLog.i(TAG, "Changing snmp connection IP to user selected static IP : " + staticIPAddress);
                //Applicable only in case of SM Static IP with NAT disabled
                if (!natEnabled) {
                    // The static IP is stored as DHCPStaticIp only for static without NAT; with
                    // NAT on, the preference is left as it was.
                    getPrefManager().putString("DHCPStaticIp", staticIPAddress);
                }
            }
            scheduleRegistrationStatusCalls();
        }
    }

    private void getMACAddressFromSM() {
        // The whispBoxEsn response normalises the MAC and picks the next write.
        getSnmpManager().get(SnmpConstants.whispBoxEsn, this);
    }

    /**
     * Each method below sends one request with this fragment as listener and returns at once. The
     * next step is chosen in onSNMPResponseReceived when the matching OID answers, or the run ends
     * in onSNMPErrorReceived.
     */
    private void writecnMaestroUrl() {
        publishProgress("Configuring cloud URL.");
        getSnmpManager().setString(SnmpConstants.cnMaestroUrl, cnMaestroURL, this);
    }

    private void writeCambiumID() {
        publishProgress("Configuring Cambium ID.");
        getSnmpManager().setString(SnmpConstants.camID, cambiumID, this);
    }

    private void writeOnBoardingKey() {
        publishProgress("Configuring on-boarding key.");
        getSnmpManager().setString(SnmpConstants.camOnboardKey, onBoardingKey, this);
    }

    private void enableCnMaestro() {
        getSnmpManager().setInt(SnmpConstants.cnMaestroEnable, 1, this);
    }

    private void writeDHCPStateOnSM() {
        // 1 for DHCP, 0 for static or PPPoE.
        getSnmpManager().setInt(SnmpConstants.landhcpstate, configType == IpConfigType.DHCP ? 1 : 0, this);
    }

    private void writeNetworkAccessibilityOnSM() {
        getSnmpManager().setInt(SnmpConstants.networkAccess, 1, this);
    }

    private void enableDefaultAlternativeLan1IPAddressOnSM() {
        getSnmpManager().setInt(SnmpConstants.defaultIPAccessEnable, 1, this);
    }

    /**
     * If the address string makes setIP throw UnknownHostException, the error is published here
     * and the run ends at this step; the other setIP writes handle it the same way.
     */
    private void writeStaticIPOnSM() {
        publishProgress("Configuring Static IP on SM");
        try {
            getSnmpManager().setIP(SnmpConstants.lanipsm, staticIPAddress, this);
        } catch (UnknownHostException e) {
            InstallerLog.e(TAG, UNKNOWN_HOST_EXEP + e.getMessage());
            publishError("Error writing static IP on SM. " + e.getMessage());
        }
    }

    private void writeSMName() {
        publishProgress("Configuring SM name.");
        getSnmpManager().setString(SnmpConstants.siteName, smName, this);
    }

    private void getCBRSStatus() {
        getSnmpManager().get(SnmpConstants.cbrsStatus, this);
    }

    private void writeSMHeight() {
        // A height of 0, as when none was provided, is still written; only the progress message is
        // skipped.
        if (smHeight > 0) {
            publishProgress("Configuring SM Height.");
        }
        getSnmpManager().setInt(SnmpConstants.height, smHeight, this);
    }

    private void writeLatitudeOnSM() {
        publishProgress("Configuring SM location.");
        // Coordinates are sent as strings built by String.valueOf; for example 12.5 becomes
        // "12.5".
        getSnmpManager().setString(SnmpConstants.latitude, String.valueOf(lat), this);
    }

    private void writeLongitudeOnSM() {
        getSnmpManager().setString(SnmpConstants.longitude, String.valueOf(lng), this);
    }

    private void writeManagementVID() {
        // The id itself is written either way; 1 is only reported as disabling the VLAN.
        if (mgmtVLAN == 1) {
            publishProgress("Disabling management VLAN");
        } else {
            publishProgress("Enabling management VLAN");
        }
        getSnmpManager().setInt(SnmpConstants.managementVID, mgmtVLAN, this);
    }

    private void writeIngressVID() {
        if (dataVLAN == 1) {
            publishProgress("Disabling user data VLAN");
        } else {
            publishProgress("Enabling user data VLAN");
        }
        getSnmpManager().setInt(SnmpConstants.ingressVID, dataVLAN, this);
    }

    private void writeNAT() {
        if (natEnabled) {
            publishProgress("Enabling NAT.");
        } else {
            publishProgress("Disabling NAT.");
        }
        // natEnabled is written as 1 or 0, and that response branches the chain on the same flag.
        getSnmpManager().setInt(SnmpConstants.naptEnable, natEnabled ? 1 : 0, this);
    }

    private void writeNatConnectionType() {
        // Writes the value that IpConfigType gives for the current config type.
        getSnmpManager().setInt(SnmpConstants.natConnectionType, configType.getValue(), this);
    }

    private void configNATRemoteManage() {
        // Writes the fixed value 2, reached from both the natConnectionType and pppoeEnable
        // responses.
        getSnmpManager().setInt(SnmpConstants.naptRemoteManage, 2, this);
    }

    private void writeNatIp() {
        publishProgress("Configuring NAT IP Address.");
        try {
            getSnmpManager().setIP(SnmpConstants.naptPublicIP, staticIPAddress, this);
        } catch (UnknownHostException e) {
            InstallerLog.e(TAG, UNKNOWN_HOST_EXEP + e.getMessage());
            publishError("Error writing static IP on SM. " + e.getMessage());
        }
    }

    private void writeNatSubnetMask() {
        publishProgress("Configuring NAT Subnet Mask.");
        try {
            getSnmpManager().setIP(SnmpConstants.naptPublicSubnetMask, subnetMask, this);
        } catch (UnknownHostException e) {
            InstallerLog.e(TAG, UNKNOWN_HOST_EXEP + e.getMessage());
            publishError("Error writing Subnet Mask on SM. " + e.getMessage());
        }
    }

    private void writeNatGateway() {
        publishProgress("Configuring NAT Gateway IP.");
        try {
            getSnmpManager().setIP(SnmpConstants.naptPublicGatewayIP, gatewayIp, this);
        } catch (UnknownHostException e) {
            InstallerLog.e(TAG, UNKNOWN_HOST_EXEP + e.getMessage());
            publishError("Error writing Gateway IP on SM. " + e.getMessage());
        }
    }

    private void configNatDNS(boolean auto) {
        // true, written as 1, comes from the DHCP NAT path; false, written as 0, comes after the
        // static NAT gateway.
        getSnmpManager().setInt(SnmpConstants.dnsAutomatic, auto ? 1 : 0, this);
    }

    private void writePrefDNSIP() {
        publishProgress("Configuring preferred DNS IP.");
        try {
            getSnmpManager().setIP(SnmpConstants.prefferedDNSIP, prefDNSIP, this);
        } catch (UnknownHostException e) {
            InstallerLog.e(TAG, UNKNOWN_HOST_EXEP + e.getMessage());
            publishError("Error writing preferred DNS IP on SM. " + e.getMessage());
        }
    }

    private void configPPPoE(boolean value) {
        publishProgress("Configuring PPPoE.");
        // Called only with true, from the NAT branch for PPPoE.
        getSnmpManager().setInt(SnmpConstants.pppoeEnable, value ? 1 : 0, this);
    }

    private void writePPPoEAccessConcentrator() {
        getSnmpManager().setString(SnmpConstants.pppoeAccessConcentrator, accessConcentrator, this);
    }

    private void writePPPoEServiceName() {
        getSnmpManager().setString(SnmpConstants.pppoeServiceName, serviceName, this);
    }

    private void writePPPoEAuthType() {
        getSnmpManager().setInt(SnmpConstants.pppoeAuthenticationType, authType, this);
    }

    private void writePPPoEUsername() {
        getSnmpManager().setString(SnmpConstants.pppoeUserName, username, this);
    }

    private void writePPPoEPassword() {
        getSnmpManager().setString(SnmpConstants.pppoePassword, password, this);
    }

    private void writeSubnetMaskOnSM() {
        publishProgress("Configuring Subnet Mask.");
        try {
            getSnmpManager().setIP(SnmpConstants.lanMaskSm, subnetMask, this);
        } catch (UnknownHostException e) {
            InstallerLog.e(TAG, UNKNOWN_HOST_EXEP + e.getMessage());
            publishError("Error writing Subnet mask on SM. " + e.getMessage());
        }
    }

    private void writeGatewayIPOnSM() {
        publishProgress("Configuring Default Gateway IP.");
        try {
            getSnmpManager().setIP(SnmpConstants.defaultGwSm, gatewayIp, this);
        } catch (UnknownHostException e) {
            InstallerLog.e(TAG, UNKNOWN_HOST_EXEP + e.getMessage());
            publishError("Error writing Gateway Ip on SM. " + e.getMessage());
        }
    }

    private void writeDNS(boolean automatic) {
        // true only for DHCP, from the networkAccess response.
        getSnmpManager().setInt(SnmpConstants.dnsIpState, automatic ? 1 : 0, this);

    }

    private void writePrimaryDNSIP() {
        publishProgress("Configuring Primary DNS IP address.");
        try {
            getSnmpManager().setIP(SnmpConstants.dnsPrimaryMgmtIP, prefDNSIP, this);
        } catch (UnknownHostException e) {
            InstallerLog.e(TAG, UNKNOWN_HOST_EXEP + e.getMessage());
            publishError("Error writing primary DNS IP on SM. " + e.getMessage());
        }
    }

    private void checkReboot() {
        // Asks the SM whether its changes need a reboot; each path through the chain ends here
        // unless an error stops it first.
        getSnmpManager().get(SnmpConstants.rebootIfRequired, this);
    }

    private void rebootSM() {
        publishProgress(getStringValue(R.string.rebooting_sm_please_wait));
        getSnmpManager().setInt(SnmpConstants.reboot, 1, this);
    }

    private void scheduleRegistrationStatusCalls() {
        // SNMP polling of session status; the unit of delay and period is whatever getAtFixedRate
        // uses.
        futureRegistrationStatus = getSnmpManager().getAtFixedRate(SnmpConstants.sessionStatus, this, INITIAL_DELAY_SCHEDULE, INTERVAL_SCHEDULE);
    }

    private void stopRegistrationStatusCalls() {
        // cancel(true) may interrupt a running poll, and a future that was never scheduled is
        // skipped.
        if (futureRegistrationStatus != null && !futureRegistrationStatus.isCancelled()) {
            futureRegistrationStatus.cancel(true);
        }
    }

    /**
     * Starts the 120 s timer and a claim status poll by SNMP whose first tick has no delay;
     * stopCnMaestroStatusCalls ends both.
     */
    private void scheduleCnMaestroStatusCalls() {
        Log.d(TAG, "fetching cnMaestro status");
        publishProgress("fetching cnMaestro Status");
        scheduleTimerForCnMaestroStatusCheck();
        futureCnMaestroStatus = getSnmpManager().getAtFixedRate(SnmpConstants.cnMaestroStatus, this, 0, INTERVAL_SCHEDULE);
    }

    private void scheduleTimerForCnMaestroStatusCheck() {
        // A new Timer on each call. Its task runs once after 120 000 ms and only offers defer
        // onboarding; it does not stop the poll.
        cnMaestroStatusCheckTimer = new Timer("MyTimer");
        cnMaestroStatusCheckTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                InstallerLog.d(TAG, "Timer For CnMaestro Status Check invoked");
                toggleDeferOnBoarding(true, "cnMaestro status check takes too long. Please check SM connectivity or choose defer onboarding");
            }
        }, 120 * 1000);
    }

    private void stopCnMaestroStatusCalls() {
        InstallerLog.d(TAG, "Stopping cnMaestro status call.");
        // Cancels the poll first, then the timer; the catch keeps a timer failure from reaching
        // the caller.
        if (futureCnMaestroStatus != null && !futureCnMaestroStatus.isCancelled()) {
            futureCnMaestroStatus.cancel(true);
        }
        try {
            if (cnMaestroStatusCheckTimer != null) {
                cnMaestroStatusCheckTimer.cancel();
            }
        } catch (Exception e) {
            Log.d(TAG, "Unable to cancel cnMaestro status check timer.");
        }
    }

    /**
     * Marks completion and stops progress. The isSNMPReadOnly check makes the
     * changeSNMPPermissionOnSM(false) call happen once, even if success is reported again.
     */
    public void stopProgressWithSuccess() {
        progressStatusMsg = "Completed";
        isError.set(false);
        if (mActivity.get() != null) {
            mActivity.get().stopProgress(true);
        }
        if (!isSNMPReadOnly.get()) {
            isSNMPReadOnly.set(true);
            changeSNMPPermissionOnSM(false);
        }
    }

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
     * The message is stored even with no activity attached, so a newly attached activity can read
     * the latest one.
     */
    private void publishProgress(String msg) {
        progressStatusMsg = msg;
        if (mActivity.get() != null) {
            mActivity.get().publishProgress(msg);
        }
    }

    private void publishWarning(String msg) {
        progressStatusMsg = msg;
        if (mActivity.get() != null) {
            mActivity.get().publishWarning(msg);
        }
    }

    /**
     * Forwards only when the activity is one of the listed types; otherwise the request is
     * dropped.
     */
    public void toggleDeferOnBoarding(boolean isChecked, String errMsg) {
        if (mActivity.get() != null
                && (mActivity.get() instanceof IPConfigurationActivity
                || mActivity.get() instanceof AutoInstallActivity
                || mActivity.get() instanceof AutoInstallActivity
                || mActivity.get() instanceof NormalInstallationPMPConfiguration)) {
            mActivity.get().toggleDeferOnBoarding(isChecked, errMsg);
        }
    }

    /**
     * Each error stops progress with the message, sets isError, and clears isSNMPReadOnly before
     * calling changeSNMPPermissionOnSM(true), so a later success can switch it once more.
     */
    private void publishError(String msg) {
        InstallerLog.e(TAG, msg);
        progressStatusMsg = msg;
        isError.set(true);
        if (mActivity.get() != null) {
            mActivity.get().stopProgressWithError(msg);
        }
        isSNMPReadOnly.set(false);
        changeSNMPPermissionOnSM(true);
    }

    /**
     * Web form of registration polling. It resets startTime so IO errors are retried for 120 s
     * from now, and each tick calls getStatus unless a request is still running.
     */
    private void scheduleWebRegistrationStatusCalls() {
        startTime.set(SystemClock.elapsedRealtime());
        futureRegistrationStatus = ScheduledExecutor.getInstance().scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                if (!flagStatus.get()) {
                    flagStatus.set(true);
                    getStatus(ID_SESSION_STATUS);
                }
            }
        }, INITIAL_DELAY_SCHEDULE, INTERVAL_SCHEDULE, TimeUnit.SECONDS);

    }

    /**
     * Web form of claim polling, started after web registration. Like the SNMP form it starts the
     * 120 s timer, and it also restarts the IO retry window.
     */
    private void scheduleWebCnMaestroStatusCalls() {
        scheduleTimerForCnMaestroStatusCheck();
        startTime.set(SystemClock.elapsedRealtime());
        futureCnMaestroStatus = ScheduledExecutor.getInstance().scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                if (!flagStatus.get()) {
                    flagStatus.set(true);
                    getStatus(ID_CNMAESTRO_STATUS);
                }
            }
        }, 0, INTERVAL_SCHEDULE, TimeUnit.SECONDS);
    }

    /**
     * Handles real web responses and the "fetching..." placeholder from IO errors. Unlike the SNMP
     * handler, registration finishes here only for server type "3", with demo mode not checked.
     * The session branch publishes "Connecting to AP" on every response, including the one that
     * reports REGISTERED.
     */
    private void onStatusResponse(String type, String status) {
        InstallerLog.i(TAG, "onStatusResponse: " + type + ": " + status);
        if (ID_SESSION_STATUS.equals(type)) {
            publishProgress("Connecting to AP");
            if (mActivity.get() != null && flagReboot) {
                flagReboot = false;
                ((BaseDrawerActivity) mActivity.get()).onRebootComplete();
            }
            if ("REGISTERED".equalsIgnoreCase(status)) {
                InstallerLog.i(TAG, "SM is registered to AP.");
                stopRegistrationStatusCalls();
                if (!isSMRegistered.get()) {
                    isSMRegistered.set(true);
                    InstallerLog.i(TAG, "Server Type: " + serverType);
                    if (serverType.equals("3")) {
                        stopProgressWithSuccess();
                    } else {
                        scheduleWebCnMaestroStatusCalls();
                    }
                }
            }
        } else if (ID_CNMAESTRO_STATUS.equals(type)) {
            publishProgress("cnMaestro Status: " + status);
            if (status.contains("Device Approval Pending")) {
                stopCnMaestroStatusCalls();
                InstallerLog.i(TAG, "SM is claimed successfully.");
                if (!isClaimSuccess.get()) {
                    isClaimSuccess.set(true);
                    stopProgressWithSuccess();
                }
            } else if (status.contains("Connected")) {
                stopCnMaestroStatusCalls();
                if (!isClaimSuccess.get()) {
                    isClaimSuccess.set(true);
                    stopProgressWithSuccess();
                }
            } else if (status.contains("Insufficient Credentials")) {
                stopCnMaestroStatusCalls();
                publishError(status);
            } else if (status.contains("Invalid Cambium-Id")) {
                stopCnMaestroStatusCalls();
                publishError(status);
            } else if (status.contains("Invalid Onboarding-Key")) {
                stopCnMaestroStatusCalls();
                publishError(status);
            }
        }
    }

    /**
     * Runs on the executor thread. Fetches main.cgi from the SM, scans for the first non-empty
     * line containing the status id, and passes the text between the first "'>" and "</span>" to
     * onStatusResponse. Example: the line <span id='SesStatus'>REGISTERED</span> yields
     * "REGISTERED".
     */
    private void getStatus(final String statusType) {
        HttpURLConnection httpCon = null;
        try {
            String ip = Utility.readSMIP();
            URL url = new URL("http://" + ip + ":" + Utility.getPortNumber() + "/main.cgi");
            httpCon = (HttpURLConnection) url.openConnection();
            httpCon.setRequestMethod("GET");
            // Only a connect timeout is set; no read timeout is set here.
            httpCon.setConnectTimeout(2 * 1000);
            int responseCode = httpCon.getResponseCode();
            if (responseCode == 200) {
                String line;
                try (InputStream inputStream = new BufferedInputStream(httpCon.getInputStream());
                     BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
                    while ((line = reader.readLine()) != null) {
                        if (!TextUtils.isEmpty(line) && line.contains(statusType)) {
                            break;
                        }
                    }
                }
                InstallerLog.d(TAG, "Web Status Line found with value  " + line);
                int indexLast = line.indexOf("</span>");
                int indexStart = line.indexOf("'>") + 2;
                String status = line.substring(indexStart, indexLast);
                onStatusResponse(statusType, status);
            } else {
                // A non-200 answer is final: publish the error, stop that poll and offer defer
                // onboarding.
                publishError("Unable to talk to SM. Response code: " + responseCode);
                if (ID_SESSION_STATUS.equals(statusType)) {
                    stopRegistrationStatusCalls();
                } else {
                    stopCnMaestroStatusCalls();
                }
                toggleDeferOnBoarding(true, "Unable to retrieve cnmaestro status");
            }
        } catch (IOException e) {
            InstallerLog.e(TAG, e);
            // IO failures within 120 s of startTime count as still fetching, and the poll keeps
            // running; after that the run fails and that poll stops. Example: a failure at 45 s
            // reports "fetching...", while one at 121 s publishes the error. Defer onboarding is
            // offered in both cases.
            if (SystemClock.elapsedRealtime() - startTime.get() >= 120 * 1000) {
                publishError("Unable to talk to SM. IO Error.");
                if (ID_SESSION_STATUS.equals(statusType)) {
                    stopRegistrationStatusCalls();
                } else {
                    stopCnMaestroStatusCalls();
                }
            } else {
                onStatusResponse(statusType, "fetching...");
            }
            toggleDeferOnBoarding(true, "Unable to retrieve cnmaestro status");
        } catch (Exception e) {
            InstallerLog.e(TAG, e);
            publishError("Unable to talk to SM. " + e.getMessage());
            if (ID_SESSION_STATUS.equals(statusType)) {
                stopRegistrationStatusCalls();
            } else {
                stopCnMaestroStatusCalls();
            }
            toggleDeferOnBoarding(true, "Unable to retrieve cnmaestro status");
        } finally {
            // Always cleared here, so the next tick may send a new request.
            flagStatus.set(false);
            if (httpCon != null) {
                httpCon.disconnect();
            }
        }
    }

    /**
     * Null until a non-empty MAC is read, and never set when writeSettings skips the MAC read.
     */
    public String getSmMacAddress() {
        return smMacAddress;
    }

    public boolean isSNMPReadOnly() {
        return isSNMPReadOnly.get();
    }
}
