/*
 * Reads the details of a subscriber module (SM) over SNMP and pushes each finished group to the
 * hosting SMDescriptionActivity; it also runs factory reset and reboot. A fixed-rate poll of one
 * identity OID starts each cycle. Each listener response then stores its value and requests the
 * next OID, so one cycle walks SM details, radio, Ethernet, NAT/PPPoE and cnMaestro status in
 * order. The two listener objects handle PMP and ePMP devices. Results are held in volatile fields
 * of this retained fragment, so a recreated activity can read them back through the getters.
 */
package com.dallator.cnArcher.features.description;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.dallator.cnArcher.CambiumApplication;
import com.dallator.cnArcher.R;
import com.dallator.cnArcher.base.http.HttpHelper;
import com.dallator.cnArcher.base.snmp.EPMPConstants;
import com.dallator.cnArcher.base.snmp.SNMPResponseListener;
import com.dallator.cnArcher.base.snmp.SnmpConstants;
import com.dallator.cnArcher.base.ui.CambiumBaseFragment;
import com.dallator.cnArcher.model.SMType;
import com.dallator.cnArcher.utils.EPMPUtils;
import com.dallator.cnArcher.utils.InstallerLog;
import com.dallator.cnArcher.utils.Utility;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;

/**
 * @description Gets the details of the SM and displays
 */
public class SMDescFragment extends CambiumBaseFragment implements HttpResponseCallback {

    public static final String TAG = SMDescFragment.class.getSimpleName();
    /**
     * Request code passed to HttpHelper.query for the fallback DNS lookup; onSuccess only acts on
     * replies carrying this code.
     */
    private static final int REQ_DNS = 101;
    /**
     * Filled step by step by the listeners and read by the activity through getSMDetails; created
     * on the first identity response and reused on later cycles.
     */
    protected volatile SMDetails smDetails;
    protected volatile RadioDetails radioDetails;
    protected volatile EthernetDetails ethDetails;
    /**
     * Handle of whichever poll is running: the detail cycle started by startExecutor, or the
     * post-reboot check. stopExecutor cancels it.
     */
    protected Future future;
    /**
     * Starts as a reference to null so that calls made before onAttach or after onDetach find no
     * activity and skip UI updates instead of failing.
     */
    protected WeakReference<SMDescriptionActivity> mActivity = new WeakReference<>(null);
    /**
     * Chosen once in onCreate from the SM type; every get helper below sends its request with it,
     * so all responses come back to the same chain.
     */
    private SNMPResponseListener listener;
    /**
     * Last progress message, kept so a recreated activity can show it again through getProgress;
     * cleared to null by publishError and publishSuccess.
     */
    private volatile String progress;
    /**
     * Set by publishError; cleared by publishSuccess and at the start of every PMP response.
     */
    private volatile boolean isError = false;
    /**
     * cnMaestro status is stored on its own because showCamDetails is only called once the account
     * id that follows it has also arrived.
     */
    private volatile String cmStatus;
    private volatile String cmAccountId;
    /**
     * Created on the first naptEnable response; the DHCP and public address steps write into it
     * and onSuccess reads its NAT flag.
     */
    private volatile NATDetails natDetails;
    private volatile PPPoEDetails pppDetails;
    /**
     * Radio details for ePMP devices, kept apart from radioDetails because the ePMP chain reads
     * other fields.
     */
    private volatile RadioDetailsEPMP ePMPDetails;
    /**
     * Result of the last pppoeEnable read, copied into pppDetails.
     */
    private volatile boolean pppoeEnabled = false;
    /**
     * Result of the last dnsAutomatic read; the four NAT address steps use it to pick DHCP-client
     * OIDs instead of static NAPT OIDs.
     */
    private volatile boolean dhcpEnabled = false;
    /**
     * From the fragment arguments; when true, a finished PMP reboot is followed by revoking SNMP
     * SET permission before success is reported.
     */
    private boolean isSNMPResetRequired;
    /**
     * Selects the listener and the OIDs used to poll, reset and reboot; ePMP devices use
     * EPMPConstants, the others SnmpConstants.
     */
    private SMType smType;

    /**
     * Packs the two settings into the argument bundle under the same keys that onCreate reads
     * back, so they survive fragment recreation.
     */
    public static SMDescFragment newInstance(boolean isSNMPResetRequired, SMType smType) {
        Bundle args = new Bundle();

        SMDescFragment fragment = new SMDescFragment();

        args.putBoolean("EXTRA_RESET_SNMP", isSNMPResetRequired);
        args.putSerializable("SM_TYPE", smType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The fragment is retained, so onCreate runs once while activities come and go; the
        // listener and settings below therefore outlive configuration changes.
        super.onCreate(savedInstanceState);

        //Retain this fragment across Activity Reconfiguration
        setRetainInstance(true);
        // getArguments must not be null here, so the fragment has to be created through
        // newInstance.
        isSNMPResetRequired = getArguments().getBoolean("EXTRA_RESET_SNMP");
        smType = (SMType) getArguments().getSerializable("SM_TYPE");

        // ePMP gets the ePMP listener, cnRanger gets none and listener stays null, and every other
        // type gets the PMP listener.
        if (smType == SMType.ePMP) {
            listener = ePMPListener;
        } else if (smType != SMType.cnRanger) {
            listener = pmpListener;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host is cast to SMDescriptionActivity, so this fragment can only be attached to that
        // activity.
        mActivity = new WeakReference<>((SMDescriptionActivity) getActivity());
    }

    @Override
    public void onDetach() {
        // Dropping the reference on detach stops callbacks that arrive during a configuration
        // change from touching the old activity.
        mActivity = new WeakReference<>(null);
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops polling when the fragment is finally destroyed; with retained instance this is not
        // on every rotation.
        stopExecutor();
    }

    /**
     * Start the Scheduler
     */
    protected void startExecutor() {
        // Cancels any running poll first so that two fixed-rate cycles never feed the same
        // listener at once.
        stopExecutor();
        // The polled OID is the first link of the chain: its response in the listener triggers
        // every further read of the cycle.
        OID oidMib = smType == SMType.ePMP ?
                EPMPConstants.cambiumHWInfo : SnmpConstants.productTypeName;

        // Repeats the identity read at a fixed rate; each response restarts the whole detail
        // chain, which refreshes every shown value.
        future = getSnmpManager().getAtFixedRate(oidMib, listener, 5L);
    }

    /**
     * Stop the Scheduler
     */
    void stopExecutor() {
        // Skips a handle that is null (nothing started yet) or already cancelled.
        if (future != null && !future.isCancelled()) {
            // Passing false lets a running poll finish instead of interrupting it, so a response
            // may still arrive after this call.
            future.cancel(false);
        }
    }

    /**
     * Lets the activity find out, after recreation, whether the last operation ended in an error.
     */
    boolean hasError() {
        return isError;
    }

    SMDetails getSMDetails() {
        return smDetails;
    }

    RadioDetails getRadioDetails() {
        return radioDetails;
    }

    EthernetDetails getEthDetails() {
        return ethDetails;
    }

    String getCmStatus() {
        return cmStatus;
    }

    String getCmAccountId() {
        return cmAccountId;
    }

    NATDetails getNatDetails() {
        return natDetails;
    }

    /**
     * Unlike the other getters this one is public; it returns null until the PPPoE branch of the
     * NAT chain has run once.
     */
    public PPPoEDetails getPPPoEDetails() {
        return pppDetails;
    }

    @Override
    public void onSNMPPermissionChanged(boolean permissionAvailable) {
        // The base class handles the permission change first; this override only reports the
        // outcome.
        super.onSNMPPermissionChanged(permissionAvailable);
        // Reached after changeSNMPPermissionOnSM(false) at the end of a PMP reboot: permission now
        // being off means the whole reset or reboot has finished.
        if (!permissionAvailable) {
            publishSuccess();
        }
    }

    @Override
    public void onSNMPPermissionError(boolean resetRequested, String error) {
        super.onSNMPPermissionError(resetRequested, error);
        // A failure while changing SNMP permission ends the operation as an error, with the same
        // UI handling as an SNMP read error.
        publishError(error);
    }


    /**
     * Each get helper sends one asynchronous SNMP GET for one OID to the current listener; the
     * listener branch for that OID stores the value and calls the next helper.
     */
    private void getMSN() {
        getSnmpManager().get(SnmpConstants.radioMSN, listener);
    }

    private void getESN() {
        getSnmpManager().get(SnmpConstants.whispBoxEsn, listener);
    }

    private void getSoftware() {
        getSnmpManager().get(SnmpConstants.whispBoxSoftwareVer, listener);
    }


    private void getUptime() {
        getSnmpManager().get(SnmpConstants.sysUptime, listener);
    }

    private void getDfsStatus() {
        getSnmpManager().get(SnmpConstants.dfsStatus, listener);
    }


    private void getFramePeriod() {
        getSnmpManager().get(SnmpConstants.framePeriodCurrent, listener);
    }

    private void getTemperatureC() {
        getSnmpManager().get(SnmpConstants.boxTemperatureC, listener);
    }

    private void getTemperatureF() {
        getSnmpManager().get(SnmpConstants.boxTemperatureF, listener);
    }


    private void getSessionStatus() {
        getSnmpManager().get(SnmpConstants.sessionStatus, listener);
    }

    private void getAdaptRate() {
        getSnmpManager().get(SnmpConstants.adaptRate, listener);
    }

    private void getSessionUptime() {
        getSnmpManager().get(SnmpConstants.smSessionTimer, listener);
    }

    private void getRegAP() {
        getSnmpManager().get(SnmpConstants.registeredToAp, listener);
    }

    private void getColorCode() {
        getSnmpManager().get(SnmpConstants.currentColorCode, listener);
    }

    private void getColorCodePrimary() {
        getSnmpManager().get(SnmpConstants.currentColorCodePri, listener);
    }

    private void getChannel() {
        getSnmpManager().get(SnmpConstants.currentChannelFreq, listener);
    }

    private void getBandwidth() {
        getSnmpManager().get(SnmpConstants.currentBandwidth, listener);
    }

    private void getAirDelay() {
        getSnmpManager().get(SnmpConstants.airDelayns, listener);
    }

    private void getReceivePower() {
        getSnmpManager().get(SnmpConstants.radioDbm, listener);
    }

    private void getSSRatio() {
        getSnmpManager().get(SnmpConstants.signalStrengthRatio, listener);
    }

    private void getVerticalRatio() {
        getSnmpManager().get(SnmpConstants.signalToNoiseRatioSMVertical, listener);
    }

    private void getHorizontalRatio() {
        getSnmpManager().get(SnmpConstants.signalToNoiseRatioSMHorizontal, listener);
    }

    private void getBeacons() {
        getSnmpManager().get(SnmpConstants.beaconsPercentReceived, listener);
    }

    private void getTransmitPower() {
        getSnmpManager().get(SnmpConstants.radioTxPwr, listener);
    }

    private void getAntennaGain() {
        getSnmpManager().get(SnmpConstants.antennaGain, listener);
    }


    private void getSpeed() {
        getSnmpManager().get(SnmpConstants.etherLinkStatus, listener);
    }

    private void getLanIp() {
        getSnmpManager().get(SnmpConstants.dhcpLanIp, listener);
    }

    private void getSubnetMask() {
        getSnmpManager().get(SnmpConstants.dhcpLanSubnetMask, listener);
    }

    private void getGateway() {
        getSnmpManager().get(SnmpConstants.dhcpLanGateway, listener);
    }

    private void getDNS() {
        getSnmpManager().get(SnmpConstants.dnsPrimaryMgmtIP, listener);
    }

    private void getCnMaestroStatus() {
        getSnmpManager().get(SnmpConstants.cnMaestroStatus, listener);
    }

    private void getAccountId() {
        getSnmpManager().get(SnmpConstants.camAccID, listener);
    }

    private void getNATStatus() {
        getSnmpManager().get(SnmpConstants.naptEnable, listener);
    }

    /**
     * The NAT address helpers read the DHCP-client OID when DHCP is on, and the static NAPT OID
     * otherwise; the listener matches either one in the same branch.
     */
    private void getNatPublicIp(boolean dhcpEnabled) {
        getSnmpManager().get(dhcpEnabled ? SnmpConstants.dhcpCip : SnmpConstants.naptPublicIP, listener);
    }

    private void getNatSubnetMask(boolean dhcpEnabled) {
        getSnmpManager().get(dhcpEnabled ? SnmpConstants.dhcpCSMask : SnmpConstants.naptPublicSubnetMask, listener);
    }

    private void getNatGateway(boolean dhcpEnabled) {
        getSnmpManager().get(dhcpEnabled ? SnmpConstants.dhcpDfltRterIP : SnmpConstants.naptPublicGatewayIP, listener);
    }

    private void getNatDnsIP(boolean dhcpEnabled) {
        getSnmpManager().get(dhcpEnabled ? SnmpConstants.dhcpcdns1 : SnmpConstants.prefferedDNSIP, listener);
    }

    /**
     * Reached only on the path where NAT is on and PPPoE is off; its result sets dhcpEnabled for
     * the four NAT address helpers.
     */
    private void getNatDhcpStatus() {
        getSnmpManager().get(SnmpConstants.dnsAutomatic, listener);
    }

    /**
     * Reached only when NAT is on; the result picks the PPPoE branch or the DHCP/static NAT
     * branch.
     */
    private void getPPPoEStatus() {
        getSnmpManager().get(SnmpConstants.pppoeEnable, listener);
    }

    private void getPPPoEIP() {
        getSnmpManager().get(SnmpConstants.pppoeIPCPAddress, listener);
    }

    private void getPPPoESessionStatus() {
        getSnmpManager().get(SnmpConstants.pppoeSessionStatus, listener);
    }

    private void getPPPoEACName() {
        getSnmpManager().get(SnmpConstants.pppoeACNameStatus, listener);
    }

    private void getPPPoEServiceName() {
        getSnmpManager().get(SnmpConstants.pppoeSvcNameStatus, listener);
    }

    private void getPPPoESessionId() {
        getSnmpManager().get(SnmpConstants.pppoeSessionID, listener);
    }

    /**
     * Factory reset SM
     */
    public void factoryResetSM() {
        // The detail poll is stopped first so its responses don't mix with the reset sequence on
        // the same listener.
        stopExecutor();
        publishProgress("Setting factory defaults on SM...");
        // For PMP the reset response leads to checkReboot; for ePMP the listener goes straight to
        // rebootSM.
        OID oidMib = smType == SMType.ePMP ?
                EPMPConstants.cambiumpmp80211ConfigurationReset : SnmpConstants.setDefaults;
        // Writes 1 to the reset OID; the listener branch matching this OID continues the sequence
        // when the SET is acknowledged.
        getSnmpManager().setInt(oidMib, 1, listener);
    }

    /**
     * Check whether a reboot is required after factory reset
     */
    private void checkReboot() {
        // For PMP only: the answer decides whether the reset needs a reboot before success can be
        // reported.
        publishProgress("Checking reboot...");
        getSnmpManager().get(SnmpConstants.rebootIfRequired, listener);
    }

    /**
     * Called by the activity with stopSchedule true, or by the listeners with false when the poll
     * has already been stopped by factoryResetSM. The flag is cleared before the SET so the first
     * poll response after this reboot is treated as the device coming back.
     */
    public void rebootSM(boolean stopSchedule) {

        if (stopSchedule) {
            stopExecutor();
        }

        //reset rebootCompleted variable
        rebootCompleted.set(false);

        publishProgress("Rebooting SM...");

        // Writes 1 to the reboot OID of the device family; the acknowledgement starts the
        // post-reboot poll in the listener.
        OID oidMib = smType == SMType.ePMP ?
                EPMPConstants.cambiumpmp80211DeviceReboot : SnmpConstants.reboot;
        getSnmpManager().setInt(oidMib, 1, listener);
    }

    public String getProgress() {
        return progress;
    }

    /**
     * Stores the message before forwarding it, so an activity attached later still sees it through
     * getProgress.
     */
    protected void publishProgress(String progress) {
        this.progress = progress;
        // get is called twice; the check guards against a missing activity, and onDetach is the
        // only place in this code that sets the reference to null.
        if (mActivity.get() != null) {
            mActivity.get().publishProgress(progress);
        }
    }

    private void publishError(String error) {
        // Every error path stops polling and marks the fragment failed, so the detail cycle does
        // not keep running against a failing device.
        InstallerLog.e(TAG, error);
        stopExecutor();
        isError = true;
        progress = null;
        if (mActivity.get() != null) {
            // Buttons are disabled after an error; the next identity response in a PMP or ePMP
            // cycle enables them again.
            mActivity.get().stopProgressWithError(error);
            mActivity.get().enableButtons(false);
        }
    }

    protected void publishSuccess() {
        // Success also ends polling; a new detail cycle needs another startExecutor call.
        stopExecutor();
        isError = false;
        progress = null;
        if (mActivity.get() != null) {
            mActivity.get().stopProgress(true);
        }
    }
    /**
     * PMP response handler. Each branch matches the OID of the answered GET, saves the value into
     * the matching details object and sends the next GET, so requests are strictly one at a time.
     * Branches that call the activity only continue the chain when the activity is attached.
     */
    private SNMPResponseListener pmpListener = new SNMPResponseListener() {
        @Override
        public void onSNMPResponseReceived(Vector<? extends VariableBinding> response) {
            // Only the first variable binding is read, since every request here asks for a single
            // OID.
            OID oid = response.get(0).getOid();
            // Concatenation with an empty string gives the variable's text form; "noSuchInstance"
            // is one such text that the DFS step checks for.
            String value = response.get(0).getVariable() + "";
            int index;

            // Any successful response clears an earlier error flag.
            isError = false;

            //SM Details
            if (oid.equals(SnmpConstants.productTypeName)) {
                InstallerLog.d(TAG, "productTypeName: " + value);
                // Created only on the first cycle; later cycles overwrite the same object's
                // fields.
                if (smDetails == null) {
                    smDetails = new SMDetails();
                }
                smDetails.setProduct(value);
                // The first identity answer shows the device responds, so the reset and reboot
                // buttons are turned on.
                if (mActivity.get() != null) {
                    mActivity.get().enableButtons(true);
                }
                //get the MSN
                getMSN();
            } else if (oid.equals(SnmpConstants.radioMSN)) {
                InstallerLog.d(TAG, "radioMSN: " + value);
                smDetails.setMsn(value);
                //get ESN
                getESN();
            } else if (oid.equals(SnmpConstants.whispBoxEsn)) {
                InstallerLog.d(TAG, "whispBoxEsn: " + value);
                smDetails.setEsn(value);
                //get Software Ver
                getSoftware();
            } else if (oid.equals(SnmpConstants.whispBoxSoftwareVer)) {
                InstallerLog.d(TAG, "whispBoxSoftwareVer: " + value);
                smDetails.setSoftware(value);

                // get SM Uptime
                getUptime();
            } else if (oid.equals(SnmpConstants.sysUptime)) {
                InstallerLog.d(TAG, "sysUptime: " + value);
                smDetails.setUptime(value);
                //get DFS Status
                getDfsStatus();
            } else if (oid.equals(SnmpConstants.dfsStatus)) {
                InstallerLog.d(TAG, "dfsStatus: " + value);
                // When the device has no DFS instance the string "N/A" is shown instead of the raw
                // "noSuchInstance" text.
                if (value.equals("noSuchInstance")) {
                    smDetails.setDfs("N/A");
                } else {
                    smDetails.setDfs(value);
                }
                //get Frame period
                getFramePeriod();
            } else if (oid.equals(SnmpConstants.framePeriodCurrent)) {
                InstallerLog.d(TAG, "framePeriodCurrent: " + value);
                // Maps the device code to text: "0" gives "2.5 ms", "1" gives "5 ms", "2" gives
                // "scanning", and anything else gives "-".
                switch (value) {
                    case "0":
                        index = 0;
                        break;
                    case "1":
                        index = 1;
                        break;
                    case "2":
                        index = 2;
                        break;
                    default:
                        index = -1;
                        break;
                }
                String frame_period = index == 0 ? "2.5 ms" : (index == 1 ? "5 ms" : (index == 2 ? "scanning" : "-"));
                smDetails.setFramePeriod(frame_period);
                // get Temperature C
                getTemperatureC();
            } else if (oid.equals(SnmpConstants.boxTemperatureC)) {
                InstallerLog.d(TAG, "boxTemperatureC: " + value);
                smDetails.setTemperatureC(value);
                //get Temperature F
                getTemperatureF();
            } else if (oid.equals(SnmpConstants.boxTemperatureF)) {
                InstallerLog.d(TAG, "boxTemperatureF: " + value);
                smDetails.setTemperatureF(value);
                // The chain only continues into the radio reads when the activity is attached;
                // otherwise this cycle ends here and the next fixed-rate poll starts it again.
                if (mActivity.get() != null) {
                    mActivity.get().showSMDetails(smDetails);

                    //Retrieving details about radio
                    //get session status
                    getSessionStatus();
                }
            }

            //Radio Details
            else if (oid.equals(SnmpConstants.sessionStatus)) {
                InstallerLog.d(TAG, "sessionStatus: " + value);
                // Radio details are created once and then refreshed on each cycle.
                if (radioDetails == null) {
                    radioDetails = new RadioDetails();
                }
                radioDetails.setSessionStatus(value);

                // The rate is only read for a REGISTERED session; other states go straight to the
                // session timer.
                if (value.equalsIgnoreCase("REGISTERED")) {
                    getAdaptRate();
                } else {
                    getSessionUptime();
                }
            } else if (oid.equals(SnmpConstants.adaptRate)) {
                InstallerLog.d(TAG, "adaptRate: " + value);
                // The rate is appended after a space to the stored status, so the shown status
                // becomes "REGISTERED" followed by the raw rate value.
                radioDetails.setSessionStatus(radioDetails.getSessionStatus() + " " + value);

                //get SM Session Uptime
                getSessionUptime();
            } else if (oid.equals(SnmpConstants.smSessionTimer)) {
                InstallerLog.d(TAG, "smSessionTimer: " + value);
                radioDetails.setUptime(value);
                getRegAP();
            } else if (oid.equals(SnmpConstants.registeredToAp)) {
                InstallerLog.d(TAG, "registeredToAp: " + value);
                radioDetails.setRegisteredAP(value);
                getColorCode();
            } else if (oid.equals(SnmpConstants.currentColorCode)) {
                InstallerLog.d(TAG, "currentColorCode: " + value);
                radioDetails.setColorCode(value);
                getColorCodePrimary();
            } else if (oid.equals(SnmpConstants.currentColorCodePri)) {
                InstallerLog.d(TAG, "currentColorCodePri: " + value);
                // Priority codes map as "0" None, "1" Primary, "2" Secondary, "3" Tertiary; any
                // other value is shown raw.
                switch (value) {
                    case "0":
                        index = 0;
                        break;
                    case "1":
                        index = 1;
                        break;
                    case "2":
                        index = 2;
                        break;
                    case "3":
                        index = 3;
                        break;
                    default:
                        index = -1;
                        break;
                }
                value = index != -1
                        ? index == 0 ? "None"
                        : (index == 1 ? "Primary"
                        : (index == 2 ? "Secondary"
                        : "Tertiary"))
                        : value;
                // Appended to the color code read in the step before; for a color code of 12 and a
                // priority of "1" the result is "12 (Primary)".
                radioDetails.setColorCode(radioDetails.getColorCode() + " (" + value + ")");
                getChannel();
            } else if (oid.equals(SnmpConstants.currentChannelFreq)) {
                InstallerLog.d(TAG, "currentChannelFreq: " + value);
                try {
                    // The device value is divided by 1000 before display; for example "5800000"
                    // becomes 5800.0, shown as "5800.0 MHz".
                    float ccf = Float.parseFloat(value) / 1000.0f;
                    // Uses the default locale, so the decimal separator follows the phone settings
                    // (a comma in some locales).
                    value = String.format(Locale.getDefault(), "%.1f", ccf) + " MHz";
                } catch (Exception e) {
                    //Prevent Crash if parsing fails
                } finally {
                    // Inside finally, so the channel is stored and the chain goes on even when
                    // parsing fails; in that case the raw value is shown without a unit.
                    radioDetails.setChannel(value);
                    getBandwidth();
                }
            } else if (oid.equals(SnmpConstants.currentBandwidth)) {
                InstallerLog.d(TAG, "currentBandwidth: " + value);
                // The display labels come from the app's bandwidth3 string array.
                String[] modes = CambiumApplication.getAppContext().getResources().getStringArray(R.array.bandwidth3);

                int bandwidth = Utility.parseStringToInt(value);
                // A value of N is shown as entry N-1 of the array, so "1" gives the first label;
                // values that parse to zero or less are shown as they are.
                if (bandwidth > 0) {
                    radioDetails.setBandwidth(modes[bandwidth - 1]);
                } else {
                    radioDetails.setBandwidth(value);
                }
                //get Air delay
                getAirDelay();
            } else if (oid.equals(SnmpConstants.airDelayns)) {
                InstallerLog.d(TAG, "airDelayns: " + value);
                // Units are appended as text in this and the following steps: ns, dBm, dB V - H, %
                // and dBi.
                radioDetails.setAirDelay(value + " ns");

                //get receive power
                getReceivePower();
            } else if (oid.equals(SnmpConstants.radioDbm)) {
                InstallerLog.d(TAG, "radioDbm: " + value);
                radioDetails.setReceivePower(value + " dBm");
                //get signal strength ratio
                getSSRatio();
            } else if (oid.equals(SnmpConstants.signalStrengthRatio)) {
                InstallerLog.d(TAG, "signalStrengthRatio: " + value);
                radioDetails.setSignalStrengthRatio(value + " dB V - H");
                // get vertical ratio
                getVerticalRatio();
            } else if (oid.equals(SnmpConstants.signalToNoiseRatioSMVertical)) {
                InstallerLog.d(TAG, "signalToNoiseRatioSMVertical: " + value);
                radioDetails.setVerticalRatio(value);
                //Get signal noise ratio horizontal
                getHorizontalRatio();
            } else if (oid.equals(SnmpConstants.signalToNoiseRatioSMHorizontal)) {
                InstallerLog.d(TAG, "signalToNoiseRatioSMHorizontal: " + value);
                radioDetails.setHorizontalRatio(value);
                //get beacon percent
                getBeacons();
            } else if (oid.equals(SnmpConstants.beaconsPercentReceived)) {
                InstallerLog.d(TAG, "beaconsPercentReceived: " + value);
                radioDetails.setBeacons(value + "%");
                //get transmit power
                getTransmitPower();
            } else if (oid.equals(SnmpConstants.radioTxPwr)) {
                InstallerLog.d(TAG, "radioTxPwr: " + value);
                radioDetails.setTransmitPower(value);
                //get antenna gain
                getAntennaGain();
            } else if (oid.equals(SnmpConstants.antennaGain)) {
                InstallerLog.d(TAG, "antennaGain: " + value);
                radioDetails.setAntennaGain(value + " dBi");


                // As with SM details, the LAN reads are only started when the activity is present.
                if (mActivity.get() != null) {
                    mActivity.get().showRadioDetails(radioDetails);

                    //Retrieving details about LAN
                    getSpeed();
                }
            }

            //ETHERNET Details
            else if (oid.equals(SnmpConstants.etherLinkStatus)) {
                InstallerLog.d(TAG, "etherLinkStatus: " + value);
                // Ethernet details are created once and refreshed each cycle.
                if (ethDetails == null) {
                    ethDetails = new EthernetDetails();
                }
                ethDetails.setSpeed(value);
                //get LAN IP
                getLanIp();
            } else if (oid.equals(SnmpConstants.dhcpLanIp)) {
                InstallerLog.d(TAG, "dhcpLanIp: " + value);
                ethDetails.setIp(value);
                //get Subnet Mask
                getSubnetMask();
            } else if (oid.equals(SnmpConstants.dhcpLanSubnetMask)) {
                InstallerLog.d(TAG, "dhcpLanSubnetMask: " + value);
                ethDetails.setSubnetMask(value);
                //get gateway IP.
                getGateway();
            } else if (oid.equals(SnmpConstants.dhcpLanGateway)) {
                InstallerLog.d(TAG, "dhcpLanGateway: " + value);
                ethDetails.setGateway(value);
                //get DNS
                getDNS();
            } else if (oid.equals(SnmpConstants.dnsPrimaryMgmtIP)) {
                InstallerLog.d(TAG, "dnsPrimaryMgmtIP: " + value);
                // An all-zero management DNS address is replaced by the value the HTTP query
                // returns; onSuccess or onError then fill in the DNS and show the Ethernet
                // details.
                if (!TextUtils.isEmpty(value) && value.equals("0.0.0.0")) {
                    HttpHelper.query(REQ_DNS, SMDescFragment.this, "CurrentDNSPrimary");
                } else {
                    // Any other value is used directly and the Ethernet section is shown right
                    // away.
                    ethDetails.setDns(value);
                    if (mActivity.get() != null) {
                        mActivity.get().showEthernetDetails(ethDetails);
                    }
                }
                // get NAT status
                getNATStatus();
            }

            //Get cnMaestro Status
            else if (oid.equals(SnmpConstants.cnMaestroStatus)) {
                InstallerLog.d(TAG, "cnMaestroStatus: " + value);
                // Held until the account id arrives so both are shown together.
                cmStatus = value;
                getAccountId();
            } else if (oid.equals(SnmpConstants.camAccID)) {
                InstallerLog.d(TAG, "camAccID: " + value);
                // Last step of a PMP cycle: no further GET is sent, and the next fixed-rate poll
                // starts a new cycle.
                cmAccountId = value;
                if (mActivity.get() != null) {
                    mActivity.get().showCamDetails(cmStatus, cmAccountId);
                }
            } else if (oid.equals(SnmpConstants.naptEnable)) {
                InstallerLog.d(TAG, "naptEnable: " + value);
                // Only the exact text "1" counts as enabled; any other value, including an error
                // text, means off.
                boolean isNatEnabled = value.equals("1");

                // Kept across cycles; only the flag is updated on later cycles.
                if (natDetails == null) {
                    natDetails = new NATDetails(isNatEnabled);
                } else {
                    natDetails.setNatEnabled(isNatEnabled);
                }

                // NAT on leads to the PPPoE reads; NAT off shows the NAT section at once and jumps
                // to cnMaestro.
                if (isNatEnabled) {
                    //NAT is ON so get the PPPoE Status
                    getPPPoEStatus();
                } else {
                    if (mActivity.get() != null) {
                        mActivity.get().showNATDetails(natDetails);
                    }
                    //NAT is OFF
                    getCnMaestroStatus();
                }
            } else if (oid.equals(SnmpConstants.pppoeEnable)) {
                InstallerLog.d(TAG, "pppoeEnable: " + value);
                // Same rule as NAT: "1" means enabled.
                pppoeEnabled = value.equals("1");
                if (pppDetails == null) {
                    pppDetails = new PPPoEDetails();
                }
                pppDetails.setPPPoEEnabled(pppoeEnabled);

                // PPPoE on walks the PPPoE session fields; PPPoE off reads the DHCP setting and
                // then the NAT addresses.
                if (pppoeEnabled) {
                    //PPPoE is ON
                    getPPPoEIP();
                } else {
                    getNatDhcpStatus();
                }
            } else if (oid.equals(SnmpConstants.pppoeIPCPAddress)) {
                InstallerLog.d(TAG, "pppoeIPCPAddress: " + value);
                pppDetails.setIp(value);
                getPPPoESessionStatus();
            } else if (oid.equals(SnmpConstants.pppoeSessionStatus)) {
                InstallerLog.d(TAG, "pppoeSessionStatus: " + value);
                pppDetails.setSessionStatus(value);
                getPPPoEACName();
            } else if (oid.equals(SnmpConstants.pppoeACNameStatus)) {
                InstallerLog.d(TAG, "pppoeACNameStatus: " + value);
                pppDetails.setAcName(value);
                getPPPoEServiceName();
            } else if (oid.equals(SnmpConstants.pppoeSvcNameStatus)) {
                InstallerLog.d(TAG, "pppoeSvcNameStatus: " + value);
                pppDetails.setServiceName(value);
                getPPPoESessionId();
            } else if (oid.equals(SnmpConstants.pppoeSessionID)) {
                InstallerLog.d(TAG, "pppoeSessionID: " + value);
                pppDetails.setSessionId(value);
                if (mActivity.get() != null) {
                    mActivity.get().showPPPoEDetails(pppDetails);
                }
                getCnMaestroStatus();
            } else if (oid.equals(SnmpConstants.dnsAutomatic)) {
                InstallerLog.d(TAG, "dnsAutomatic: " + value);
                // The DHCP flag is stored in a field because the next four responses use it to
                // pick their OIDs.
                dhcpEnabled = value.equals("1");
                if (dhcpEnabled) {
                    natDetails.setDhcpStatus("DHCP enabled");
                } else {
                    natDetails.setDhcpStatus("DHCP not enabled");
                }
                getNatPublicIp(dhcpEnabled);
            }

            //NAT Public IP
            else if (oid.equals(SnmpConstants.dhcpCip) || oid.equals(SnmpConstants.naptPublicIP)) {
                InstallerLog.d(TAG, "dhcpCip / naptPublicIP: " + value);
                // One branch handles both the DHCP-client and static OID, since only one of them
                // was requested this cycle.
                natDetails.setIp(value);
                getNatSubnetMask(dhcpEnabled);
            }

            //NAT Subnet Mask
            else if (oid.equals(SnmpConstants.dhcpCSMask) || oid.equals(SnmpConstants.naptPublicSubnetMask)) {
                InstallerLog.d(TAG, "dhcpCSMask/naptPublicSubnetMask: " + value);
                natDetails.setSubnet(value);
                getNatGateway(dhcpEnabled);
            }

            //NAT Gateway
            else if (oid.equals(SnmpConstants.dhcpDfltRterIP) || oid.equals(SnmpConstants.naptPublicGatewayIP)) {
                InstallerLog.d(TAG, "dhcpDfltRterIP / naptPublicGatewayIP: " + value);
                natDetails.setGateway(value);
                getNatDnsIP(dhcpEnabled);
            }

            //NAT DNS IP
            else if (oid.equals(SnmpConstants.dhcpcdns1) || oid.equals(SnmpConstants.prefferedDNSIP)) {
                InstallerLog.d(TAG, "dhcpcdns1 / prefferedDNSIP: " + value);
                natDetails.setDns(value);
                // After the NAT DNS the section is shown and the chain moves to cnMaestro; without
                // an activity the poll is stopped.
                if (mActivity.get() != null) {
                    mActivity.get().showNATDetails(natDetails);
                    getCnMaestroStatus();
                } else {
                    stopExecutor();
                }
            }

            //SET_DEFAULTS : factory reset
            else if (oid.equals(SnmpConstants.setDefaults)) {
                InstallerLog.d(TAG, "setDefaults: " + value);
                // The set acknowledgement of the PMP reset leads to asking whether a reboot is
                // needed.
                checkReboot();
            }

            //Reboot if required
            else if (oid.equals(SnmpConstants.rebootIfRequired)) {
                InstallerLog.d(TAG, "rebootIfRequired: " + value);
                // The value "1" means a reboot follows; the poll is already stopped by
                // factoryResetSM, so rebootSM is called with false.
                if (value.equals("1")) {
                    rebootSM(false);
                } else {
                    publishSuccess();
                }
            }

            //Reboot
            else if (oid.equals(SnmpConstants.reboot)) {
                InstallerLog.d(TAG, "reboot: " + value);
                // The device is now restarting, so any earlier poll is cancelled before the check
                // poll starts.
                stopExecutor();
                publishProgress("Waiting for SM...");
                // Polls the device type with 5L and 2L as arguments until the SM answers again;
                // errors for this OID are ignored in onSNMPErrorReceived while the device is down.
                future = getSnmpManager().getAtFixedRate(SnmpConstants.boxDeviceType, pmpListener, 5L, 2L);
            }

            //SM Check after reboot
            else if (oid.equals(SnmpConstants.boxDeviceType)) {
                InstallerLog.d(TAG, "boxDeviceType: " + value);
                // Only the first answer after a reboot is acted on; the flag was cleared in
                // rebootSM, and later answers from a poll that is still running are ignored.
                if (!rebootCompleted.get()) {
                    rebootCompleted.set(true);

                    stopExecutor();

                    // SNMP permission is only revoked for non-ePMP devices when requested; success
                    // is then reported through onSNMPPermissionChanged once permission is off.
                    if (isSNMPResetRequired && smType != SMType.ePMP) {
                        publishProgress(getStringValue(R.string.disabling_snmp_msg));
                        //Reset SNMP SET permission of SM
                        changeSNMPPermissionOnSM(false);
                    } else {
                        publishSuccess();
                    }
                }
            }
        }

        @Override
        public void onSNMPErrorReceived(Vector<? extends VariableBinding> response, String error) {
            // The OID of the failed request decides how the error is reported.
            OID oid = response.get(0).getOid();

            //Don't show error for cyclic reader error.
            if (oid.equals(SnmpConstants.boxDeviceType)) {
                // Timeouts while polling the restarting device are expected, so they don't end the
                // operation.
                return;
            } else if (oid.equals(SnmpConstants.setDefaults) || oid.equals(SnmpConstants.rebootIfRequired)) {
                // For the reset steps and the reboot, the error text is replaced by the operation
                // name before publishError shows it.
                error = "Factory Reset";
            } else if (oid.equals(SnmpConstants.reboot)) {
                error = "Reboot";
            }

            // Timeouts are also logged per OID through the base class before the error is
            // published.
            if (error.contains("Agent Timeout")) {
                logAgentTimeout(oid);
            }

            publishError(error);
        }
    };
    /**
     * Shared by both listeners and by rebootSM; false means the device has not yet answered after
     * the last reboot command.
     */
    public AtomicBoolean rebootCompleted = new AtomicBoolean();
    /**
     * ePMP response handler, built like the PMP one: each branch stores one value, sends the next
     * GET with itself as listener and calls the activity after each group. Unlike the PMP handler
     * it never clears isError and has no NAT or PPPoE steps.
     */
    private SNMPResponseListener ePMPListener = new SNMPResponseListener() {
        @Override
        public void onSNMPResponseReceived(Vector<? extends VariableBinding> response) {
            OID oid = response.get(0).getOid();
            // As in the PMP handler, only the first binding's text value is used.
            String value = response.get(0).getVariable() + "";

            // SM  detail
            if (oid.equals(EPMPConstants.cambiumHWInfo)) {
                InstallerLog.d(TAG, "cambiumHWInfo: " + value);
                if (smDetails == null) {
                    smDetails = new SMDetails();
                }
                // The raw hardware info is turned into a product name by EPMPUtils before it is
                // stored.
                smDetails.setProduct(EPMPUtils.getProduct(value));
                if (mActivity.get() != null) {
                    mActivity.get().enableButtons(true);
                }
                // Requests are sent with ePMPListener directly rather than through the listener
                // field; both point to the same object for ePMP.
                getSnmpManager().get(
                        EPMPConstants.cambiumEPMPMSN,
                        ePMPListener);

            } else if (oid.equals(EPMPConstants.cambiumEPMPMSN)) {
                InstallerLog.d(TAG, "cambiumEPMPMSN: " + value);
                smDetails.setMsn(value);
                getSnmpManager().get(
                        EPMPConstants.cambiumESN,
                        ePMPListener);
            } else if (oid.equals(EPMPConstants.cambiumESN)) {
                InstallerLog.d(TAG, "cambiumESN: " + value);
                smDetails.setEsn(value);
                getSnmpManager().get(
                        EPMPConstants.cambiumCurrentSWInfo,
                        ePMPListener);
            } else if (oid.equals(EPMPConstants.cambiumCurrentSWInfo)) {
                InstallerLog.d(TAG, "cambiumCurrentSWInfo: " + value);
                smDetails.setSoftware(value);
                getSnmpManager().get(
                        EPMPConstants.cambiumSystemUptime,
                        ePMPListener);
            } else if (oid.equals(EPMPConstants.cambiumSystemUptime)) {
                InstallerLog.d(TAG, "cambiumSystemUptime: " + value);
                smDetails.setUptime(value);
                getSnmpManager().get(
                        EPMPConstants.cambiumDFSStatus,
                        ePMPListener);
            } else if (oid.equals(EPMPConstants.cambiumDFSStatus)) {
                InstallerLog.d(TAG, "cambiumDFSStatus: " + value);
                smDetails.setDfs(EPMPUtils.getDFS(value));

                // The radio reads only start when the activity is attached, so a detached cycle
                // stops after the SM details.
                if (mActivity.get() != null) {
                    mActivity.get().showSMDetails(smDetails);

                    //Retrieving details about radio
                    getSnmpManager().get(
                            EPMPConstants.wirelessInterfaceConnectionState,
                            ePMPListener);
                }
            }

            // radio detail
            else if (oid.equals(EPMPConstants.wirelessInterfaceConnectionState)) {
                InstallerLog.d(TAG, "wirelessInterfaceConnectionState: " + value);
                // ePMP radio details are created once and refreshed on later cycles.
                if (ePMPDetails == null) {
                    ePMPDetails = new RadioDetailsEPMP();
                }
                ePMPDetails.setSessionStatus(EPMPUtils.getSessionStatus(value));
                getSnmpManager().get(
                        EPMPConstants.cambiumSTAUplinkMCSMode,
                        ePMPListener);
            } else if (oid.equals(EPMPConstants.cambiumSTAUplinkMCSMode)) {
                InstallerLog.d(TAG, "cambiumSTAUplinkMCSMode: " + value);
                ePMPDetails.setUpMod(value);
                getSnmpManager().get(
                        EPMPConstants.cambiumSTADownlinkMCSMode,
                        ePMPListener);
            } else if (oid.equals(EPMPConstants.cambiumSTADownlinkMCSMode)) {
                InstallerLog.d(TAG, "cambiumSTADownlinkMCSMode: " + value);
                ePMPDetails.setDownMod(value);
                getSnmpManager().get(
                        EPMPConstants.cambiumConnectedAPMACAddress,
                        ePMPListener);
            } else if (oid.equals(EPMPConstants.cambiumConnectedAPMACAddress)) {
                InstallerLog.d(TAG, "cambiumConnectedAPMACAddress: " + value);
                ePMPDetails.setConnectedAP(value);
                getSnmpManager().get(
                        EPMPConstants.cambiumSTAConnectedAP,
                        ePMPListener);
            } else if (oid.equals(EPMPConstants.cambiumSTAConnectedAP)) {
                InstallerLog.d(TAG, "cambiumSTAConnectedAP: " + value);
                ePMPDetails.setSSID(value);
                getSnmpManager().get(
                        EPMPConstants.cambiumSTAConnectedRFFrequency,
                        ePMPListener);
            } else if (oid.equals(EPMPConstants.cambiumSTAConnectedRFFrequency)) {
                InstallerLog.d(TAG, "cambiumSTAConnectedRFFrequency: " + value);
                ePMPDetails.setFrequency(value);
                getSnmpManager().get(
                        EPMPConstants.cambiumSTAConnectedRFBandwidth,
                        ePMPListener);
            } else if (oid.equals(EPMPConstants.cambiumSTAConnectedRFBandwidth)) {
                InstallerLog.d(TAG, "cambiumSTAConnectedRFBandwidth: " + value);
                ePMPDetails.setBandwidth(EPMPUtils.getBandwidth(value));
                getSnmpManager().get(
                        EPMPConstants.cambiumSTADistanceKm,
                        ePMPListener);
            } else if (oid.equals(EPMPConstants.cambiumSTADistanceKm)) {
                InstallerLog.d(TAG, "cambiumSTADistanceKm: " + value);
                ePMPDetails.setDistance(value);
                getSnmpManager().get(
                        EPMPConstants.cambiumSTADLSNR,
                        ePMPListener);
            } else if (oid.equals(EPMPConstants.cambiumSTADLSNR)) {
                InstallerLog.d(TAG, "cambiumSTADLSNR: " + value);
                ePMPDetails.setSNR(value);
                getSnmpManager().get(
                        EPMPConstants.cambiumSTADLRSSI,
                        ePMPListener);
            } else if (oid.equals(EPMPConstants.cambiumSTADLRSSI)) {
                InstallerLog.d(TAG, "cambiumSTADLRSSI: " + value);
                ePMPDetails.setRSSI(value);
                getSnmpManager().get(
                        EPMPConstants.cambiumSTAConductedTXPower,
                        ePMPListener);
            } else if (oid.equals(EPMPConstants.cambiumSTAConductedTXPower)) {
                InstallerLog.d(TAG, "cambiumSTAConductedTXPower: " + value);
                ePMPDetails.setTransPower(value);
                getSnmpManager().get(
                        EPMPConstants.cambiumEffectiveAntennaGain,
                        ePMPListener);
            } else if (oid.equals(EPMPConstants.cambiumEffectiveAntennaGain)) {
                InstallerLog.d(TAG, "cambiumEffectiveAntennaGain: " + value);
                ePMPDetails.setAntennaGain(value);
                // Unlike the PMP flow, the LAN reads below start whether or not the activity is
                // attached.
                if (mActivity.get() != null) {
                    mActivity.get().showRadioDetails(ePMPDetails);
                }

                //Retrieving details about LAN
                getSnmpManager().get(
                        EPMPConstants.cambiumEffectiveSTANetworkMode,
                        ePMPListener);
            }

            //ETHERNET Details
            else if (oid.equals(EPMPConstants.cambiumEffectiveSTANetworkMode)) {
                InstallerLog.d(TAG, "cambiumEffectiveSTANetworkMode: " + value);
                // Shares ethDetails with the PMP flow; only one flow runs per fragment because
                // smType does not change.
                if (ethDetails == null) {
                    ethDetails = new EthernetDetails();
                }
                ethDetails.setMode(EPMPUtils.getNetworkMode(value));
                getSnmpManager().get(
                        EPMPConstants.cambiumLANModeStatus,
                        ePMPListener);
            } else if (oid.equals(EPMPConstants.cambiumLANModeStatus)) {
                InstallerLog.d(TAG, "cambiumLANModeStatus: " + value);
                ethDetails.setDuplex(EPMPUtils.getDuplex(value));
                getSnmpManager().get(
                        EPMPConstants.cambiumLANSpeedStatus,
                        ePMPListener);
            } else if (oid.equals(EPMPConstants.cambiumLANSpeedStatus)) {
                InstallerLog.d(TAG, "cambiumLANSpeedStatus: " + value);
                ethDetails.setSpeed(EPMPUtils.getSpeed(value));
                getSnmpManager().get(
                        EPMPConstants.cambiumEffectiveDeviceIPAddress,
                        ePMPListener);
            } else if (oid.equals(EPMPConstants.cambiumEffectiveDeviceIPAddress)) {
                InstallerLog.d(TAG, "cambiumEffectiveDeviceIPAddress: " + value);
                ethDetails.setIp(value);
                getSnmpManager().get(
                        EPMPConstants.cambiumEffectiveDeviceLANNetMask,
                        ePMPListener);
            } else if (oid.equals(EPMPConstants.cambiumEffectiveDeviceLANNetMask)) {
                InstallerLog.d(TAG, "cambiumEffectiveDeviceLANNetMask: " + value);
                ethDetails.setSubnetMask(value);
                getSnmpManager().get(
                        EPMPConstants.cambiumEffectiveDeviceDefaultGateWay,
                        ePMPListener);
            } else if (oid.equals(EPMPConstants.cambiumEffectiveDeviceDefaultGateWay)) {
                InstallerLog.d(TAG, "cambiumEffectiveDeviceDefaultGateWay: " + value);
                ethDetails.setGateway(value);
                getSnmpManager().get(
                        EPMPConstants.cambiumEffectiveDeviceDNSIPAddress,
                        ePMPListener);
            } else if (oid.equals(EPMPConstants.cambiumEffectiveDeviceDNSIPAddress)) {
                InstallerLog.d(TAG, "cambiumEffectiveDeviceDNSIPAddress: " + value);
                ethDetails.setDns(value);
                if (mActivity.get() != null) {
                    mActivity.get().showEthernetDetails(ethDetails);
                }
                //get cnMaestro details
                getSnmpManager().get(
                        EPMPConstants.cambiumCnsServConsStat,
                        ePMPListener);
            }

            //Get cnMaestro Status
            else if (oid.equals(EPMPConstants.cambiumCnsServConsStat)) {
                InstallerLog.d(TAG, "cambiumCnsServConsStat: " + value);
                cmStatus = value;
                getSnmpManager().get(
                        EPMPConstants.cambiumCnsServAccountID,
                        ePMPListener);
            } else if (oid.equals(EPMPConstants.cambiumCnsServAccountID)) {
                InstallerLog.d(TAG, "cambiumCnsServAccountID: " + value);
                cmAccountId = value;
                // Last step of an ePMP cycle; the next fixed-rate poll starts the following one.
                if (mActivity.get() != null) {
                    mActivity.get().showCamDetails(cmStatus, cmAccountId);
                }
            }

            //Factory reset
            else if (oid.equals(EPMPConstants.cambiumpmp80211ConfigurationReset)) {
                InstallerLog.d(TAG, "cambiumpmp80211ConfigurationReset: " + value);
                // ePMP has no reboot check: every acknowledged reset is followed by a reboot.
                rebootSM(false);
            }

            //Reboot
            else if (oid.equals(EPMPConstants.cambiumpmp80211DeviceReboot)) {
                InstallerLog.d(TAG, "cambiumpmp80211DeviceReboot: " + value);
                // The poll running before the reboot is cancelled so the date-time poll alone
                // watches for the device.
                stopExecutor();
                // Polls the date-time OID with 5L and 2L as arguments; errors for it are ignored
                // while the device restarts.
                future = getSnmpManager().getAtFixedRate(EPMPConstants.cambiumDateTime, ePMPListener, 5L, 2L);
            }
            // check on SM
            else if (oid.equals(EPMPConstants.cambiumDateTime)) {
                InstallerLog.d(TAG, "cambiumDateTime: " + value);
                // The first date-time answer after the reboot marks it done; later answers are
                // ignored.
                if (!rebootCompleted.get()) {
                    rebootCompleted.set(true);
                    //device is rebooted successfully
                    publishSuccess();
                    // publishSuccess already cancels the future through stopExecutor; this second
                    // cancel has no further effect.
                    future.cancel(false);
                }
            }
        }

        @Override
        public void onSNMPErrorReceived(Vector<? extends VariableBinding> response, String error) {
            // Only the polled date-time OID is exempt from error reporting; any other failure ends
            // the operation.
            OID oid = response.get(0).getOid();

            //Don't show error for cyclic reader error.
            if (oid.equals(EPMPConstants.cambiumDateTime)) {
                return;
            }
            if (error.contains("Agent Timeout")) {
                logAgentTimeout(oid);
            }
            publishError(error);
        }
    };

    @Override
    public void onSuccess(int what, HashMap<String, String> response) {
        // Reply to the DNS query sent when the SNMP DNS read returned an all-zero address.
        InstallerLog.d(TAG, "Http response: " + response.toString());

        if (what == REQ_DNS) { //for DNS query

            boolean isNatEnabled;

            // NAT counts as off when no NAT status has been read yet; on the first cycle the NAT
            // read is sent right after the HTTP query, so natDetails may still be null when this
            // runs.
            if (natDetails == null || !natDetails.isNatEnabled()) {
                isNatEnabled = false;
            } else {
                isNatEnabled = true;
            }

            // With NAT off, the DNS value comes from the CurrentDNSPrimary key of the response;
            // with NAT on, a fixed notice is shown in its place.
            if (!isNatEnabled) {
                ethDetails.setDns(response.get("CurrentDNSPrimary"));
            } else {
                ethDetails.setDns("DHCP not supported for LAN1 interface when NAT is enabled!");
            }

            // Ethernet details are shown here because the SNMP DNS branch skipped showing them
            // when it sent the query.
            if (mActivity.get() != null) {
                mActivity.get().showEthernetDetails(ethDetails);
            }
        }
    }

    @Override
    public void onError(int what, String error) {
        InstallerLog.e(TAG, "HTTP read error: " + error);
        // If the HTTP query fails, the all-zero address read over SNMP is shown as the DNS value.
        ethDetails.setDns("0.0.0.0");
        if (mActivity.get() != null) {
            mActivity.get().showEthernetDetails(ethDetails);
        }
    }
}
