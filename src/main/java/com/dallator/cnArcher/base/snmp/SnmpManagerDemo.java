/*
 * Simulates an SNMP-managed subscriber module so the app can run without a radio. set, get and
 * getTable answer OIDs from canned or random values and deliver results to the listener through
 * ScheduledExecutor after a delay. Mutable fields shared by these calls hold the simulated device
 * state. A colorCode set picks one of three built-in access points, and a rescan set starts a
 * background thread that advances a bandwidth position and a scan cycle count, which get reads
 * back. Some get branches also advance timers or counters, so replies depend on which listener
 * asks and how often it polls.
 */
package com.dallator.cnArcher.base.snmp;

import static com.dallator.cnArcher.base.snmp.SnmpConstants.*;

import android.os.SystemClock;

import androidx.fragment.app.Fragment;

import com.dallator.cnArcher.CambiumApplication;
import com.dallator.cnArcher.R;
import com.dallator.cnArcher.activities.ConfigureRadioScanFragment;
import com.dallator.cnArcher.base.concurrent.ScheduledExecutor;
import com.dallator.cnArcher.base.pref.PrefManager;
import com.dallator.cnArcher.features.ipconfig.IPConfigurationFragment;
import com.dallator.cnArcher.features.quickalign.QuickAlignActivity;
import com.dallator.cnArcher.features.registersm.RegisterSMFragment;
import com.dallator.cnArcher.features.scan.ScanPMPAPFragment;
import com.dallator.cnArcher.utils.InstallerLog;
import com.dallator.cnArcher.utils.Utility;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.snmp4j.PDU;
import org.snmp4j.smi.AbstractVariable;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.VariableBinding;

public class SnmpManagerDemo extends ISnmpManager {
    /**
     * Tag for InstallerLog entries written by get and by the rescan thread.
     */
    private final String TAG = getClass().getSimpleName();
    /**
     * Serves both as the boxDeviceType reply and as the device type the rescan thread passes to
     * ConfigureRadioScanFragment.getBands, so it also decides how many bandwidth steps a rescan
     * takes.
     */
    private final String BOX_DEVICE_TYPE_5_GHZ = "5.4/5.7GHzMIMO OFDM - Multipoint - Subscriber Module";
    /**
     * Value that scanCycleCountValue returns to at the start of every rescan; a completed rescan
     * adds 2 to it, giving 4.
     */
    private final int INITIAL_SCAN_CYCLE_COUNT = 2;
    /**
     * Passed with -35 to the random radioDbm draws, and the value bestdBm is reset to on each
     * color-code match.
     */
    private final float MAX_RADIO_DBM = -40F;

    /**
     * Starts at 2 and grows by 2 each time the latest rescan thread finishes, so a poller can detect
     * completion by watching the value rise.
     */
    private volatile AtomicInteger scanCycleCountValue = new AtomicInteger(INITIAL_SCAN_CYCLE_COUNT);
    /**
     * Rescan progress shown to ScanPMPAPFragment. It is 0 right after a rescan starts, then the
     * 1-based index in R.array.bandwidth3 of the bandwidth label being scanned. It falls back to 0
     * if that label is not in the array.
     */
    private volatile AtomicInteger currentBandwidthPosition = new AtomicInteger(0);
    /**
     * Incremented by each rescan. A rescan thread stops writing state once this no longer equals
     * the value it captured, so an older thread cannot overwrite a newer run's counters.
     */
    private final AtomicInteger rescanGeneration = new AtomicInteger(0);
    /**
     * Returned for antennaGain gets and replaced, in string form, by any antennaGain set.
     */
    private String antennaGainValue = "16";

    /**
     * Start stamp, in elapsedRealtime milliseconds, for the poll-driven timers in get; 0 means no
     * timer is running. The sessionStatus and cnMaestroStatus timers share this one stamp, so a
     * stamp set by one can be consumed by the other.
     */
    private volatile long waitTime = 0;
    /**
     * Simulated session state: SCANNING, REBOOTING or REGISTERED. Most get branches choose between
     * live and placeholder values through isSMRegistered, which reads this.
     */
    private volatile String sessionStatusValue = "SCANNING";
    /**
     * Reported for cnMaestroStatus. The session timer moves it to Connecting, and the cnMaestro
     * timer moves it to Device Approval Pending.
     */
    private volatile String cnMaestroStatusValue = "Waiting for AP Session Establishment.";
    /**
     * AP whose color code was last matched by a colorCode set; while registered, its fields back
     * the color code, frequency, bandwidth and MAC replies. Once assigned it is never reset to
     * null.
     */
    private APResult registeredAP = null;
    /**
     * Counts radioDbm polls made while registered since the last color-code match; from the fifth
     * poll on, draws use bestdBm as a bound.
     */
    private int dbmMatchWaitCount;
    /**
     * Best dBm drawn in the bounded phase. It only rises between color-code matches, so the bound
     * handed to getRandomFloat climbs toward -35.
     */
    private float bestdBm = MAX_RADIO_DBM;

    /**
     * Builds the fixed AP list that colorCode sets match against and that the scan table reports.
     */
    public SnmpManagerDemo() {
        // Delay, in milliseconds, before set delivers its echoed reply.
        scheduledDelay = 200L;
        mAPResultList = initAPResultList();
    }

    /**
     * Case-insensitive test of the shared session state, used by every registered-only branch in
     * get.
     */
    private boolean isSMRegistered() {
        return sessionStatusValue.equalsIgnoreCase("REGISTERED");
    }

    /**
     * Echoes the written value back as a one-binding OctetString reply after scheduledDelay. The
     * OID-specific side effect below runs at once on the calling thread, so the state has already
     * changed when the listener hears back. OIDs without a branch get only the echo.
     */
    @Override
    public void set(final OID oid, final AbstractVariable value, final SNMPResponseListener responseListener) {
        final PDU pdu = new PDU();
        pdu.setType(PDU.RESPONSE);
        // String concatenation turns the variable into its text form; a null value becomes the
        // text null instead of throwing.
        pdu.add(new VariableBinding(new OID(oid), new OctetString(value + "")));
        ScheduledExecutor.getInstance().scheduleAfterDelay(() -> responseListener.onSNMPResponseReceived(pdu.getVariableBindings()), scheduledDelay, TimeUnit.MILLISECONDS);
        // The reply is not tied to the scan finishing; callers learn of completion by polling
        // scanCycleCount and the bandwidth position.
        if (oid.equals(rescan)) {
            initiateRescan();
        } else if (oid.equals(setDefaults)) {
            sessionStatusValue = "SCANNING";
        } else if (oid.equals(reboot)) {
            isSMRegistered();
            // The queued task later switches the session to REGISTERED; until it runs, status
            // polls read the REBOOTING set just after it.
            ScheduledExecutor.getInstance().scheduleAfterDelay(() -> sessionStatusValue = "REGISTERED", 5L);
            sessionStatusValue = "REBOOTING";
        } else if (oid.equals(antennaGain)) {
            antennaGainValue = value.toString() + "";
        } else if (oid.equals(colorCode)) {
            // A color code of 0 drops back to SCANNING. Any other value selects the first AP whose
            // color code matches it, ignoring case: setting 40 picks the second built-in AP, while
            // a value like 7 that matches none leaves registeredAP and the dBm state unchanged.
            // This branch does not itself set REGISTERED.
            if (!value.toString().equals("0")) {
                for (int i = 0; i < mAPResultList.size(); i++) {
                    APResult apResult = mAPResultList.get(i);
                    if (apResult.colorCode.equalsIgnoreCase(value.toString())) {
                        registeredAP = apResult;
                        // Each new match restarts the radioDbm warm-up: the next four registered
                        // polls use the fixed range, and the fifth starts the bounded phase.
                        bestdBm = MAX_RADIO_DBM;
                        dbmMatchWaitCount = 0;
                        break;
                    }
                }
            } else {
                sessionStatusValue = "SCANNING";
            }
        }
    }

    /**
     * Builds a reply PDU for the OID and hands it to the listener 10 ms later on the executor.
     * Several branches change shared state as they answer, so a reply can depend on the caller's
     * type and on earlier polls.
     */
    @Override
    public void get(final OID oid, final SNMPResponseListener responseListener) {
        try {
            // Only the scan screen sees live rescan progress, read when the executor task runs
            // rather than when get is called. Other listeners fall through to the currentBandwidth
            // branch further down.
            if (oid.equals(currentBandwidth) && responseListener instanceof ScanPMPAPFragment) {
                ScheduledExecutor.getInstance().execute(() -> {
                    PDU pdu = new PDU();
                    pdu.setType(PDU.RESPONSE);
                    int position = currentBandwidthPosition.get();
                    pdu.add(new VariableBinding(new OID(oid), new OctetString(position + "")));
                    responseListener.onSNMPResponseReceived(pdu.getVariableBindings());
                });
                return;
            }
            // The PDU is filled synchronously but delivered later, so any state changed below is
            // already visible to the next get before this listener hears back.
            PDU pdu = new PDU();
            pdu.setType(PDU.RESPONSE);
            if (oid.equals(sessionStatus)) {
                // The scan-to-registered timer advances only on polls from RegisterSMFragment.
                // Example: a first poll at 1000 ms stamps waitTime, a poll at 8000 ms (7000
                // elapsed) still reads SCANNING, and a poll at 12000 ms (11000 elapsed, over
                // 10000) registers and clears the stamp.
                if (responseListener instanceof RegisterSMFragment) {
                    long currentTime = SystemClock.elapsedRealtime();
                    if (waitTime == 0) {
                        waitTime = currentTime;
                    } else if ((currentTime - waitTime) > 10000) {
                        sessionStatusValue = "REGISTERED";
                        // Registration also sets the cnMaestro status to Connecting, the start of
                        // the cnMaestro timer's sequence.
                        cnMaestroStatusValue = "Connecting";
                        waitTime = 0;
                    }
                }
                // Any fragment hosted in QuickAlignActivity forces REGISTERED at once, and the
                // change persists for every later caller.
                if (responseListener instanceof Fragment && ((Fragment) responseListener).getActivity() instanceof QuickAlignActivity) {
                    sessionStatusValue = "REGISTERED";
                }
                pdu.add(new VariableBinding(new OID(oid), new OctetString(sessionStatusValue)));
            } else if (oid.equals(currentColorCode)) {
                // Both conditions are needed because the session can become REGISTERED through the
                // timer or a reboot without any color code having matched; the placeholder 99 is
                // sent then.
                if (isSMRegistered() && registeredAP != null) {
                    pdu.add(new VariableBinding(new OID(oid), new OctetString(registeredAP.colorCode)));
                } else {
                    pdu.add(new VariableBinding(new OID(oid), new OctetString("99")));
                }
            } else if (oid.equals(currentChannelFreq)) {
                if (isSMRegistered() && registeredAP != null) {
                    pdu.add(new VariableBinding(new OID(oid), new OctetString(registeredAP.apFrequency)));
                } else {
                    pdu.add(new VariableBinding(new OID(oid), new OctetString("5550000")));
                }
            } else if (oid.equals(currentBandwidth)) {
                if (isSMRegistered() && registeredAP != null) {
                    pdu.add(new VariableBinding(new OID(oid), new OctetString(registeredAP.apBandwidth)));
                } else {
                    // Without a registered AP, each poll returns a fresh random bandwidth index
                    // from Utility.getRandomNumber(0, 6).
                    int bandwidthPosition = Utility.getRandomNumber(0, 6);
                    pdu.add(new VariableBinding(new OID(oid), new OctetString(bandwidthPosition + "")));
                }
            } else if (oid.equals(productTypeName)) {
                pdu.add(new VariableBinding(new OID(oid), new OctetString("PMP 450")));
            } else if (oid.equals(whispBoxP11FPGAType)) {
                pdu.add(new VariableBinding(new OID(oid), new OctetString("C120")));
            } else if (oid.equals(boxDeviceTypeID)) {
                pdu.add(new VariableBinding(new OID(oid), new OctetString("SM")));
            } else if (oid.equals(boxFrequency)) {
                pdu.add(new VariableBinding(new OID(oid), new OctetString("5.7 GHz")));
            } else if (oid.equals(radioMSN)) {
                pdu.add(new VariableBinding(new OID(oid), new OctetString("6069QJ0AZR")));
            } else if (oid.equals(whispBoxEsn)) {
                pdu.add(new VariableBinding(new OID(oid), new OctetString("0a-00-3e-a2-12-3c")));
            } else if (oid.equals(whispBoxSoftwareVer)) {
                pdu.add(new VariableBinding(new OID(oid), new OctetString("CANOPY 15.1.1 SM-DES")));
            } else if (oid.equals(antType)) {
                pdu.add(new VariableBinding(new OID(oid), new OctetString("0")));
            } else if (oid.equals(sysUptime)) {
                pdu.add(new VariableBinding(new OID(oid), new OctetString("3:05:01.40")));
            } else if (oid.equals(dfsStatus)) {
                pdu.add(new VariableBinding(new OID(oid), new OctetString("noSuchInstance")));
            } else if (oid.equals(framePeriodCurrent)) {
                pdu.add(new VariableBinding(new OID(oid), new OctetString("2")));
            } else if (oid.equals(boxTemperatureC)) {
                pdu.add(new VariableBinding(new OID(oid), new OctetString("58")));
            } else if (oid.equals(boxTemperatureF)) {
                pdu.add(new VariableBinding(new OID(oid), new OctetString("136")));
            } else if (oid.equals(smSessionTimer)) {
                pdu.add(new VariableBinding(new OID(oid), new OctetString("0:00:00.00")));
            } else if (oid.equals(registeredToAp)) {
                if (isSMRegistered() && registeredAP != null) {
                    pdu.add(new VariableBinding(new OID(oid), new OctetString(registeredAP.apMacAddress)));
                } else {
                    pdu.add(new VariableBinding(new OID(oid), new OctetString("n/a")));
                }
            } else if (oid.equals(currentColorCodePri)) {
                // These registered-only values are fixed while registered and 0 otherwise, so they
                // act as a registration indicator on screen.
                if (isSMRegistered()) {
                    pdu.add(new VariableBinding(new OID(oid), new OctetString("1")));
                } else {
                    pdu.add(new VariableBinding(new OID(oid), new OctetString("0")));
                }
            } else if (oid.equals(airDelayns)) {
                if (isSMRegistered()) {
                    pdu.add(new VariableBinding(new OID(oid), new OctetString("25")));
                } else {
                    pdu.add(new VariableBinding(new OID(oid), new OctetString("0")));
                }
            } else if (oid.equals(radioDbm)) {
                // The radioDbm reading drives alignment, and each registered poll increments the
                // counter. The first four draw with -35 and MAX_RADIO_DBM; from the fifth on, the
                // draw uses bestdBm as its second bound. Example: with bestdBm at -40, a draw of
                // -38 raises bestdBm to -38, which then bounds the next draw.
                if (isSMRegistered()) {
                    dbmMatchWaitCount++;
                    float dbm;
                    if (dbmMatchWaitCount >= 5) {
                        dbm = Utility.getRandomFloat(-35F, bestdBm);
                        if (dbm > bestdBm) {
                            bestdBm = dbm;
                        }
                    } else {
                        dbm = Utility.getRandomFloat(-35F, MAX_RADIO_DBM);
                    }
                    pdu.add(new VariableBinding(new OID(oid), new OctetString(dbm + "")));
                } else {
                    pdu.add(new VariableBinding(new OID(oid), new OctetString("NA")));
                }
            } else if (oid.equals(signalStrengthRatio)) {
                if (isSMRegistered()) {
                    float signalStrengthRatio = Utility.getRandomFloat(0, 1.5F);
                    pdu.add(new VariableBinding(new OID(oid), new OctetString(signalStrengthRatio + "")));
                } else {
                    pdu.add(new VariableBinding(new OID(oid), new OctetString("N/A")));
                }
            } else if (oid.equals(signalToNoiseRatioSMVertical)) {
                if (isSMRegistered()) {
                    pdu.add(new VariableBinding(new OID(oid), new OctetString("0")));
                } else {
                    pdu.add(new VariableBinding(new OID(oid), new OctetString("0")));
                }
            } else if (oid.equals(signalToNoiseRatioSMHorizontal)) {
                if (isSMRegistered()) {
                    pdu.add(new VariableBinding(new OID(oid), new OctetString("12")));
                } else {
                    pdu.add(new VariableBinding(new OID(oid), new OctetString("0")));
                }
            } else if (oid.equals(radioDbmHorizontal)) {
                if (isSMRegistered()) {
                    // Horizontal and vertical levels are independent random whole numbers sent
                    // with a leading minus, so 57 is reported as -57.
                    int random = Utility.getRandomNumber(30, 90);
                    pdu.add(new VariableBinding(new OID(oid), new OctetString("-" + random)));
                } else {
                    pdu.add(new VariableBinding(new OID(oid), new OctetString("NA")));
                }
            } else if (oid.equals(radioDbmVertical)) {
                if (isSMRegistered()) {
                    int random = Utility.getRandomNumber(30, 90);
                    pdu.add(new VariableBinding(new OID(oid), new OctetString("-" + random)));
                } else {
                    pdu.add(new VariableBinding(new OID(oid), new OctetString("NA")));
                }
            } else if (oid.equals(radioTxPwr)) {
                if (isSMRegistered()) {
                    pdu.add(new VariableBinding(new OID(oid), new OctetString("2 dBm")));
                } else {
                    pdu.add(new VariableBinding(new OID(oid), new OctetString("NA")));
                }
            } else if (oid.equals(antennaGain)) {
                pdu.add(new VariableBinding(new OID(oid), new OctetString(antennaGainValue)));
            } else if (oid.equals(etherLinkStatus)) {
                pdu.add(new VariableBinding(new OID(oid), new OctetString("100Base-TX Full Duplex")));
            } else if (oid.equals(dhcpLanIp)) {
                pdu.add(new VariableBinding(new OID(oid), new OctetString("169.254.1.1")));
            } else if (oid.equals(dhcpLanSubnetMask)) {
                pdu.add(new VariableBinding(new OID(oid), new OctetString("255.255.0.0")));
            } else if (oid.equals(dhcpLanGateway)) {
                pdu.add(new VariableBinding(new OID(oid), new OctetString("169.254.0.0")));
            } else if (oid.equals(beaconsPercentReceived)) {
                if (isSMRegistered()) {
                    pdu.add(new VariableBinding(new OID(oid), new OctetString("100")));
                } else {
                    pdu.add(new VariableBinding(new OID(oid), new OctetString("0")));
                }
            } else if (oid.equals(dnsPrimaryMgmtIP)) {
                pdu.add(new VariableBinding(new OID(oid), new OctetString("169.254.0.1")));
            } else if (oid.equals(naptEnable)) {
                // NAT state mirrors the stored NatEnabled preference; no set branch changes it.
                boolean natEnabled = PrefManager.getInstance().getBoolean("NatEnabled");
                if (natEnabled) {
                    pdu.add(new VariableBinding(new OID(oid), new OctetString("1")));
                } else {
                    pdu.add(new VariableBinding(new OID(oid), new OctetString("0")));
                }
            } else if (oid.equals(dnsAutomatic)) {
                pdu.add(new VariableBinding(new OID(oid), new OctetString("0")));
            } else if (oid.equals(naptPublicIP)) {
                pdu.add(new VariableBinding(new OID(oid), new OctetString("192.168.2.172")));
            } else if (oid.equals(naptPublicSubnetMask)) {
                pdu.add(new VariableBinding(new OID(oid), new OctetString("255.255.255.0")));
            } else if (oid.equals(naptPublicGatewayIP)) {
                pdu.add(new VariableBinding(new OID(oid), new OctetString("192.168.2.1")));
            } else if (oid.equals(prefferedDNSIP)) {
                pdu.add(new VariableBinding(new OID(oid), new OctetString("192.168.0.37")));
            } else if (oid.equals(camAccID)) {
                // The account ID comes from the cambiumID preference, or DEMO when none is stored.
                String camID = PrefManager.getInstance().getString("cambiumID", "DEMO");
                pdu.add(new VariableBinding(new OID(oid), new OctetString(camID)));
            } else if (oid.equals(adaptRate)) {
                if (sessionStatusValue.equalsIgnoreCase("REGISTERED")) {
                    pdu.add(new VariableBinding(new OID(oid), new OctetString("VC  18 Rate 8X/8X MIMO-B")));
                } else {
                    pdu.add(new VariableBinding(new OID(oid), new OctetString("")));
                }
            } else if (oid.equals(adaptRateLowPri)) {
                pdu.add(new VariableBinding(new OID(oid), new OctetString("6")));
            } else if (oid.equals(platformVer)) {
                pdu.add(new VariableBinding(new OID(oid), new OctetString("11")));
            } else if (oid.equals(boxDeviceType)) {
                pdu.add(new VariableBinding(new OID(oid), new OctetString(BOX_DEVICE_TYPE_5_GHZ)));
            } else if (oid.equals(rebootIfRequired)) {
                pdu.add(new VariableBinding(new OID(oid), new OctetString("1")));
            } else if (oid.equals(scanCycleCount)) {
                // Pollers read this to detect the rescan thread adding 2 at the end of a cycle.
                final int cyclesCount = scanCycleCountValue.get();
                pdu.add(new VariableBinding(new OID(oid), new OctetString(cyclesCount + "")));
            } else if (oid.equals(radioDbmInt)) {
                final int count = Utility.getRandomNumber(35, 45);
                pdu.add(new VariableBinding(new OID(oid), new OctetString("-" + count)));
            } else if (oid.equals(downLinkRateBox) || oid.equals(downLinkRateExtrapolatedBox)) {
                // Each rate OID gets its own random draw, so the box and extrapolated figures
                // differ from one another and from poll to poll.
                final int count = Utility.getRandomNumber(71081523, 79088523);
                pdu.add(new VariableBinding(new OID(oid), new OctetString(count + "")));
            } else if (oid.equals(upLinkRateBox) || oid.equals(upLinkRateExtrapolatedBox)) {
                final int count = Utility.getRandomNumber(21307942, 26309942);
                pdu.add(new VariableBinding(new OID(oid), new OctetString(count + "")));
            } else if (oid.equals(linkTestLastRunTime)) {
                // The last-run time is the current elapsedRealtime, so every poll reports a test
                // that has just run.
                long timeTick = SystemClock.elapsedRealtime();
                pdu.add(new VariableBinding(new OID(oid), new OctetString(timeTick + "")));
            } else if (oid.equals(signalToNoiseRatioDownLinkVerticalBox)) {
                int count = Utility.getRandomNumber(40, 45);
                pdu.add(new VariableBinding(new OID(oid), new OctetString(String.valueOf(count))));
            } else if (oid.equals(signalToNoiseRatioDownLinkHorizontalBox)) {
                int count = Utility.getRandomNumber(40, 45);
                pdu.add(new VariableBinding(new OID(oid), new OctetString(String.valueOf(count))));
            } else if (oid.equals(signalToNoiseRatioUpLinkVerticalBox)) {
                int count = Utility.getRandomNumber(40, 45);
                pdu.add(new VariableBinding(new OID(oid), new OctetString(String.valueOf(count))));
            } else if (oid.equals(signalToNoiseRatioUpLinkHorizontalBox)) {
                int count = Utility.getRandomNumber(40, 45);
                pdu.add(new VariableBinding(new OID(oid), new OctetString(String.valueOf(count))));
            } else if (oid.equals(actDwnLinkIndexBox)) {
                int count = Utility.getRandomNumber(10, 100);
                pdu.add(new VariableBinding(new OID(oid), new OctetString(String.valueOf(count))));
            } else if (oid.equals(upLinkEffBox)) {
                int count = Utility.getRandomNumber(10, 100);
                pdu.add(new VariableBinding(new OID(oid), new OctetString(String.valueOf(count))));
            } else if (oid.equals(whispBoxEsn)) {
                pdu.add(new VariableBinding(new OID(oid), new OctetString("0a-00-3e-a2-12-3c")));
            } else if (oid.equals(cnMaestroStatus)) {
                if (responseListener instanceof IPConfigurationFragment) {
                    // The cnMaestro timer runs only for IPConfigurationFragment polls. The first
                    // poll sets Connecting and stamps waitTime, and a poll more than 5000 ms later
                    // moves to Device Approval Pending and clears the stamp. Example: polls at
                    // 2000 ms and 8000 ms (6000 elapsed) complete the change, and each reply
                    // carries the value just set.
                    long currentTime = SystemClock.elapsedRealtime();
                    if (waitTime == 0) {
                        cnMaestroStatusValue = "Connecting";
                        waitTime = currentTime;
                    } else if ((currentTime - waitTime) > 5000) {
                        cnMaestroStatusValue = "Device Approval Pending";
                        waitTime = 0;
                    }
                }
                pdu.add(new VariableBinding(new OID(oid), new OctetString(cnMaestroStatusValue)));
            } else if (oid.equals(siteName)) {
                pdu.add(new VariableBinding(new OID(oid), new OctetString("demo-sm")));
            } else if (oid.equals(cbrsStatus)) {
                pdu.add(new VariableBinding(new OID(oid), new OctetString("0")));
            } else if (oid.equals(latitude)) {
                pdu.add(new VariableBinding(new OID(oid), new OctetString("12.93")));
            } else if (oid.equals(longitude)) {
                pdu.add(new VariableBinding(new OID(oid), new OctetString("77.69")));
            } else if (oid.equals(antennaGain)) {
                pdu.add(new VariableBinding(new OID(oid), new OctetString("9")));
            } else if (oid.equals(landhcpstate)) {
                pdu.add(new VariableBinding(new OID(oid), new OctetString("0")));
            } else if (oid.equals(lanipsm)) {
                pdu.add(new VariableBinding(new OID(oid), new OctetString("10.110.208.100")));
            } else if (oid.equals(cnMaestroStatus)) {
                pdu.add(new VariableBinding(new OID(oid), "Connected (10.110.134.69"));
            } else if (oid.equals(colorCode)) {
                pdu.add(new VariableBinding(new OID(oid), "99"));
            } else if (oid.equals(managementVID)) {
                pdu.add(new VariableBinding(new OID(oid), new OctetString("-1")));
            } else if (oid.equals(ingressVID)) {
                pdu.add(new VariableBinding(new OID(oid), new OctetString("1")));
            } else if (oid.equals(cnMaestroEnable)) {
                pdu.add(new VariableBinding(new OID(oid), new OctetString("0")));
            }
            // An OID that matches no branch still gets this callback, with an empty binding list.
            ScheduledExecutor.getInstance().scheduleAfterDelay(() -> responseListener.onSNMPResponseReceived(pdu.getVariableBindings()), 10, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            InstallerLog.e(TAG, e);
            PDU pdu = new PDU();
            pdu.setType(PDU.RESPONSE);
            pdu.add(new VariableBinding(new OID(oid)));
            responseListener.onSNMPErrorReceived(pdu.getVariableBindings(), e.getMessage());
        }
    }

    @Override
    public void getTable(final int tableID, final OID[] columns, final SNMPTableResponseListener responseListener) {
        // The walk runs on the executor, and onTableFinished always follows the rows. Table IDs
        // other than SCAN_AP_RESULT_TABLE_ID and EVAL_AUTH_TABLE_ID produce no rows, only the
        // finish callback.
        ScheduledExecutor.getInstance().scheduleAfterDelay(new Runnable() {
            @Override
            public void run() {
                // All rows and the finish call run inside the same executor task, so rows arrive
                // in list order before onTableFinished.
                switch (tableID) {
                    case SnmpConstants.SCAN_AP_RESULT_TABLE_ID: {
                        // Sends one row per built-in AP, three in all, with values in APResult
                        // field order.
                        for (int i = 0; i < mAPResultList.size(); i++) {
                            // Rows are sized by the caller's column array. This table fills eight
                            // entries, so it needs at least eight columns.
                            String[] row = new String[columns.length];
                            APResult apResult = mAPResultList.get(i);
                            row[0] = apResult.apFrequency;
                            row[1] = apResult.apMacAddress;
                            row[2] = apResult.dlRSSI;
                            row[3] = apResult.colorCode;
                            row[4] = apResult.registeredSMCount;
                            row[5] = apResult.apAuthEnabled;
                            row[6] = apResult.apAuthFailCount;
                            row[7] = apResult.apBandwidth;
                            responseListener.onRowReceived(tableID, row);
                        }
                        break;
                    }
                    case SnmpConstants.EVAL_AUTH_TABLE_ID: {
                        // This table yields exactly one row, with "0" in its first column.
                        String[] row = new String[columns.length];
                        row[0] = "0";
                        responseListener.onRowReceived(tableID, row);
                        break;
                    }
                }
                responseListener.onTableFinished(tableID);
            }
        }, 10, TimeUnit.MILLISECONDS);
    }

    /*
     * Rescan logic implementation with waitTime between each scan.
     * Rescan progress is reported through currentBandwidthPosition and scanCycleCount.
     */
    private void initiateRescan() {
        // State is reset before the generation is bumped and the thread starts, so pollers see
        // SCANNING, position 0 and count 2 as soon as set returns.
        sessionStatusValue = "SCANNING";
        currentBandwidthPosition.set(0);
        scanCycleCountValue.set(INITIAL_SCAN_CYCLE_COUNT);
        // The thread below captures this generation; a later rescan increments it, and this thread
        // then returns at its next check.
        final int generation = rescanGeneration.incrementAndGet();

        new Thread(() -> {
            // This local shadows the waitTime field, so the scan pacing does not touch the poll
            // timers in get.
            int waitTime = 2000;
            final ArrayList<String> bandsArray = ConfigureRadioScanFragment.getBands(BOX_DEVICE_TYPE_5_GHZ);
            final ArrayList<String> bandwidthArray = new ArrayList<>();
            // Each band appends the same two labels, so B bands give 2B steps; for example, two
            // bands give 10MHz, 20MHz, 10MHz, 20MHz.
            for (String band : bandsArray) {
                fetchBandwidthsForDemo(bandwidthArray);
            }
            // Positions are looked up in R.array.bandwidth3; indexOf returns -1 for a missing
            // label, which the loop turns into position 0.
            final String allBandwidthsAttr[] = CambiumApplication.getAppContext().getResources().getStringArray(R.array.bandwidth3);
            final ArrayList<String> allBandwidths = new ArrayList<>(allBandwidthsAttr.length);
            for (String bw : allBandwidthsAttr) {
                allBandwidths.add(bw);
            }

            for (int i = 0; i < bandwidthArray.size(); i++) {
                String currentBand = bandwidthArray.get(i);
                int currentBandwidth = allBandwidths.indexOf(currentBand);
                // Each step waits 2000 ms; an interrupt only ends the sleep early, and the loop
                // carries on.
                try {
                    Thread.sleep(waitTime);
                } catch (InterruptedException e) {
                    InstallerLog.e(TAG, "Rescan thread interrupted.");
                }
                // The generation check comes after the sleep, so a thread superseded during its
                // wait writes nothing.
                if (rescanGeneration.get() != generation) {
                    return;
                }
                // Stored 1-based so that 0 can keep meaning no step reached yet.
                currentBandwidthPosition.set(currentBandwidth + 1);

            }
            // A final 4000 ms pause before completion, so the whole run takes about 4000B + 4000
            // ms for B bands. With one band, the count moves from 2 to 4 about 8000 ms after the
            // rescan began.
            try {
                Thread.sleep(4000L);
            } catch (InterruptedException e) {
                InstallerLog.e(TAG, "Rescan thread interrupted.");
            }

            if (rescanGeneration.get() != generation) {
                return;
            }
            // Adding 2 marks one finished cycle; pollers that saw 2 at the start detect the end
            // when the value rises above it.
            final int cyclesCount = scanCycleCountValue.get();
            scanCycleCountValue.set(cyclesCount + 2);

        }).start();
    }

    /**
     * Appends the two demo bandwidth labels to the caller's list without clearing it; the rescan
     * thread calls it once per band.
     */
    public static void fetchBandwidthsForDemo(ArrayList<String> bandwidthArrayList) {
        bandwidthArrayList.add("10MHz");
        bandwidthArrayList.add("20MHz");
    }

    /**
     * Appends five fixed frequencies in ascending order, on the same scale as the AP frequencies
     * (for example 5550000), to whatever the list already holds.
     */
    public static void fetchFrequencyListForDemo(final ArrayList<Integer> freqList) {
        freqList.add(5545000);
        freqList.add(5550000);
        freqList.add(5560000);
        freqList.add(5570000);
        freqList.add(5580000);

    }

    /**
     * Three fixed APs on 5550000, 5560000 and 5570000, with color codes 36, 40 and 42. These are
     * the only codes a colorCode set can match, and only the second AP has apAuthEnabled set to 1.
     */
    private List<APResult> initAPResultList() {
        List<APResult> mAPResultListDemo = new ArrayList<>();
        APResult apResult1 = new APResult();
        apResult1.apFrequency = "5550000";
        apResult1.apMacAddress = "00:0a:3e:b1:32:31";
        apResult1.dlRSSI = "-50";
        apResult1.colorCode = "36";
        apResult1.registeredSMCount = "10";
        apResult1.apAuthEnabled = "0";
        apResult1.apAuthFailCount = "0";
        apResult1.apBandwidth = "3";
        mAPResultListDemo.add(apResult1);

        APResult apResult2 = new APResult();
        apResult2.apFrequency = "5560000";
        apResult2.apMacAddress = "00:0a:3e:b2:35:31";
        apResult2.dlRSSI = "-55";
        apResult2.colorCode = "40";
        apResult2.registeredSMCount = "8";
        apResult2.apAuthEnabled = "1";
        apResult2.apAuthFailCount = "0";
        apResult2.apBandwidth = "3";
        mAPResultListDemo.add(apResult2);

        APResult apResult3 = new APResult();
        apResult3.apFrequency = "5570000";
        apResult3.apMacAddress = "00:0a:3e:b3:38:31";
        apResult3.dlRSSI = "-65";
        apResult3.colorCode = "42";
        apResult3.registeredSMCount = "6";
        apResult3.apAuthEnabled = "0";
        apResult3.apAuthFailCount = "0";
        apResult3.apBandwidth = "3";
        mAPResultListDemo.add(apResult3);

        return mAPResultListDemo;
    }

    /**
     * Assigned once in the constructor; set runs on the caller's thread and getTable on the
     * executor, and both read this same list.
     */
    private List<APResult> mAPResultList;

    /**
     * Holder for one scanned AP. All values are strings that go straight into OctetString bindings
     * and table rows, in the column order the scan table uses.
     */
    private static class APResult {
        String apFrequency;
        String apMacAddress;
        String dlRSSI;
        String colorCode;
        String registeredSMCount;
        String apAuthEnabled;
        String apAuthFailCount;
        String apBandwidth;
    }
}
