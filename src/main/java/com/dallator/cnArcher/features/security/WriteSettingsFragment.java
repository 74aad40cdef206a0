/*
 * Pushes an install's security and radio settings to a subscriber module over SNMP as a chain of
 * single requests, where each successful reply arriving in a listener picks and sends the next
 * request. There are two chains. The ePMP chain, in ePMPListener, writes antenna gain, security
 * method and RADIUS or PSK values, then reads the configuration state and saves it. The other
 * chain, in pmpListener, reads the software version and writes antenna gain, color code and PSK or
 * 802.1X values. The fragment is retained, so the summary, loaded configs, flags and pending
 * markers survive activity recreation, while progress and errors go to whichever
 * BaseDrawerActivity is attached at that moment. Most failing steps end the chain through
 * publishError; success ends it through returnSnmpSuccess or stopProgressWithSuccess.
 */
package com.dallator.cnArcher.features.security;

import android.content.Context;
import android.os.Bundle;

import com.dallator.cnArcher.R;
import com.dallator.cnArcher.activities.BaseDrawerActivity;
import com.dallator.cnArcher.base.snmp.EPMPConstants;
import com.dallator.cnArcher.base.snmp.SNMPResponseListener;
import com.dallator.cnArcher.base.snmp.SnmpConstants;
import com.dallator.cnArcher.base.ui.CambiumBaseFragment;
import com.dallator.cnArcher.database.AAATable;
import com.dallator.cnArcher.database.PSKTable;
import com.dallator.cnArcher.features.antenna.Antenna;
import com.dallator.cnArcher.features.installsummary.InstallSummary;
import com.dallator.cnArcher.features.scan.ScanAPePMP;
import com.dallator.cnArcher.features.scan.ScanPMPAPScreen;
import com.dallator.cnArcher.model.AAAConfig;
import com.dallator.cnArcher.model.PSKConfig;
import com.dallator.cnArcher.model.SMType;
import com.dallator.cnArcher.utils.ComparableVersion;
import com.dallator.cnArcher.utils.EPMPUtils;
import com.dallator.cnArcher.utils.InstallerLog;

import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.util.Vector;
import java.util.concurrent.ScheduledFuture;

import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;

/**
 * Callers build it with createInstance, start the work with writeSettings, and can poll
 * isInProgress to learn whether a chain is still running.
 */
public class WriteSettingsFragment extends CambiumBaseFragment
{
    /**
     * Tag passed to every InstallerLog call in this class.
     */
    public static final String TAG = WriteSettingsFragment.class.getSimpleName();
    /**
     * Starts empty, so calls made before onAttach see null instead of failing. Every use checks
     * get() for null, because SNMP replies can arrive while no activity is attached.
     */
    private WeakReference<BaseDrawerActivity> mActivity = new WeakReference<>(null);
    /**
     * Loaded from AAATable for the summary's database id only when the security value is "2".
     * Later steps in both listeners read it without a null check and rely on that earlier
     * successful load.
     */
    private AAAConfig aaaConfig;
    private InstallSummary summary;
    private Antenna antenna;
    /**
     * Loaded from PSKTable when the security value is "1". The key-option replies read it
     * afterwards without a null check.
     */
    private PSKConfig pskConfig;
    /**
     * Handle of the periodic session-status read started after a reboot request;
     * stopRegistrationStatusCalls cancels it.
     */
    private ScheduledFuture<?> scheduledFuture;
    private SMType smType;
    /**
     * Copy of the summary's security value taken in handleAuthResponse, where "0", "1" and "2"
     * select the sub-chain.
     */
    private String securityType;
    /**
     * Set by writeSettings and cleared by the first path that reports success, so
     * returnSnmpSuccess and the session-status branch report success at most once per run. Being
     * volatile, a write on one thread is seen by reads on another.
     */
    private volatile boolean flagStartActivity = false;
    /**
     * Set only when the reboot write is acknowledged with an activity present; the first
     * session-status reply clears it and calls onRebootComplete.
     */
    private volatile boolean flagReboot = false;
    /**
     * Returned by isInProgress. Set at the start of writeSettings and cleared on error, on
     * success, in onDestroy, and whenever polling is stopped.
     */
    private volatile boolean inProgress = false;
    /**
     * Set when writeSettings runs before the fragment is added; onActivityCreated clears it and
     * replays the call.
     */
    private boolean isWriteSettingPending;
    /**
     * Written from listener callbacks through writeColorCode and read in onActivityCreated, which
     * replays the color-code write once an activity is attached again.
     */
    private volatile boolean isColorCodePending;
    /**
     * Set from the software-version reply. When true, the PSK chain ends after the 128-bit values
     * and never writes the 256-bit option or key.
     */
    private boolean isSMSoftVerBelow15pt2;

    /**
     * Packs the three inputs into the argument bundle under the keys that onCreate reads back; the
     * keys must stay identical in both places. InstallSummary and Antenna go in as Parcelables,
     * SMType as a Serializable.
     */
    public static WriteSettingsFragment createInstance(InstallSummary installSummary, SMType smType, Antenna antenna)
    {
        WriteSettingsFragment fragment = new WriteSettingsFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("InstallSummary", installSummary);
        bundle.putSerializable("SM_TYPE", smType);
        bundle.putParcelable("Antenna", antenna);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * With setRetainInstance(true), a recreated activity reuses this instance, so in-flight
     * listeners keep writing to the same fields. Without arguments from createInstance,
     * getArguments() would be null and the reads below would fail.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        summary = (InstallSummary) getArguments().getParcelable("InstallSummary");
        smType = (SMType) getArguments().getSerializable("SM_TYPE");
        antenna = (Antenna) getArguments().getParcelable("Antenna");
    }

    /**
     * Refreshes the weak reference on each attach. The cast requires the host to be a
     * BaseDrawerActivity; any other host throws ClassCastException.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        mActivity = new WeakReference<>((BaseDrawerActivity) getActivity());
    }

    /**
     * Replays work deferred while no activity was available. A deferred writeSettings runs first,
     * then a deferred color-code write, and each flag is cleared before its call so that a call
     * which defers again can set it anew.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        if (isWriteSettingPending)
        {
            isWriteSettingPending = false;
            writeSettings();
        }
        if (isColorCodePending)
        {
            isColorCodePending = false;
            writeColorCode();
        }
    }

    /**
     * Clears the reference, so replies arriving while detached skip UI updates and writeColorCode
     * defers itself.
     */
    @Override
    public void onDetach()
    {
        mActivity = new WeakReference<>(null);

        super.onDetach();
    }

    /**
     * Android calls onDestroy before onDetach, so the activity is still referenced here and
     * stopRegistrationStatusCalls can still hand control back to a scan screen.
     */
    @Override
    public void onDestroy()
    {
        inProgress = false;

        stopRegistrationStatusCalls();

        super.onDestroy();
    }

    /**
     * Ends a pmp chain only while flagStartActivity is still set. Clearing the flag first makes
     * any second call a no-op. It does not cancel polling.
     */
    private void returnSnmpSuccess()
    {
        if (flagStartActivity)
        {
            flagStartActivity = false;
            turnOffInProgressFlag();
            inProgress = false;
            if (mActivity.get() != null)
                mActivity.get().stopProgress(true);
        }
    }

    /**
     * Steps that read the summary after this call use the new object, for example the security
     * value and the database-id lookups. Requests already sent are not affected.
     */
    public void updateInstallSummary(InstallSummary installSummary)
    {
        this.summary = installSummary;
    }

    /**
     * Entry point of both chains. If the fragment is not yet added, the call is only recorded for
     * onActivityCreated. On ePMP, an Antenna with external gain above 0 is written first and its
     * reply sends the security method; a null antenna or a gain of 0 sends the security method at
     * once. Every other SM type begins by reading the software version, and that reply drives the
     * rest.
     */
    public void writeSettings()
    {
        if (isAdded())
        {
            flagStartActivity = true;
            turnOnInProgressFlag();
            inProgress = true;

            if (smType == SMType.ePMP)
            {
                if (antenna != null && antenna.getExternalGain() > 0)
                {
                    publishState("Configuring External Antenna Gain");
                    getSnmpManager().setInt(EPMPConstants.wirelessInterfaceTDDAntennaGain, antenna.getExternalGain(), ePMPListener);
                }
                else
                {
                    publishState(getStringValue(R.string.configuring_settings));

                    getSnmpManager().set(EPMPConstants.wirelessSecurityMethod, EPMPUtils.getWritableSecurityValue(summary.getSecurity()), ePMPListener);
                }
            }
            else
            {
                publishState(getStringValue(R.string.configuring_settings));
                getSoftwareVersion();
            }
        }
        else
            isWriteSettingPending = true;
    }

    /**
     * Uses the summary's antenna gain, not the Antenna object used on the ePMP path. Its reply
     * continues with writeColorCode.
     */
    private void writeAntennaGain()
    {
        publishState("Configuring Antenna Gain.");
        getSnmpManager().setInt(SnmpConstants.antennaGain, summary.getAntennaGain(), pmpListener);
    }

    /**
     * The value comes from the attached activity, so without one the write waits for the next
     * onActivityCreated. The reply moves on to handleAuthResponse.
     */
    private void writeColorCode()
    {
        BaseDrawerActivity activity = mActivity.get();
        if (activity == null)
        {
            // Written once the recreated activity is attached again.
            isColorCodePending = true;
            return;
        }
        getSnmpManager().setInt(SnmpConstants.colorCode, activity.getColorCode(), pmpListener);
    }

    /**
     * Picks the security sub-chain from the summary value. Configs are looked up by
     * "INSTALL_SUMMARY" and the summary's database id, and a null result ends the run through
     * publishError. Any value other than "0", "1" or "2" matches no case, so no further request or
     * result call follows.
     */
    private void handleAuthResponse()
    {
        securityType = summary.getSecurity();
        publishState(getStringValue(R.string.configuring_settings));
        switch (securityType)
        {
            // No key values are needed, so the chain finishes right after the color code.
            case "0":
                returnSnmpSuccess();
                break;
            case "1":
                if ((this.pskConfig = new PSKTable().get("INSTALL_SUMMARY", summary.getDbID())) != null)
                    writePSKKeyType();
                else
                    publishError("Error: PSK config not found for this install.");
                break;
            case "2":
                // 802.1X
                if ((this.aaaConfig = new AAATable().get("INSTALL_SUMMARY", summary.getDbID())) != null)
                    writePhase1();
                else
                    publishError("Error: AAA config not found for this install.");
                break;
        }
    }

    /**
     * Type 3 writes the configured username directly. Every other type first reads the ESN, and
     * pmpListener derives the username from it.
     */
    private void writeAAA()
    {
        if (3 == aaaConfig.getAaaSecurityType())
            writeUsername(aaaConfig.getUsername());
        else
            getESN();
    }

    /**
     * First write of the 802.1X chain. Each reply starts the next step: phase1, phase2, identity,
     * useRealm, realm when enabled, username (possibly via the ESN), then password.
     */
    private void writePhase1()
    {
        getSnmpManager().setInt(SnmpConstants.phase1, aaaConfig.getPhase1(), pmpListener);
    }

    private void writePhase2()
    {
        getSnmpManager().setInt(SnmpConstants.phase2, aaaConfig.getPhase2(), pmpListener);
    }

    private void writeIdentity()
    {
        getSnmpManager().setString(SnmpConstants.authOuterId, aaaConfig.getIdentity(), pmpListener);
    }

    /**
     * Writes 1 or 0. The reply checks the same setting to decide whether the realm string is
     * written too.
     */
    private void configRealm()
    {
        getSnmpManager().setInt(SnmpConstants.useRealm, aaaConfig.isRealmEnabled() ? 1 : 0, pmpListener);
    }

    private void writeRealm()
    {
        getSnmpManager().setString(SnmpConstants.realm, aaaConfig.getRealm(), pmpListener);
    }

    /**
     * The reply is reshaped according to the AAA security type before it is written as the
     * username.
     */
    private void getESN()
    {
        getSnmpManager().get(SnmpConstants.whispBoxEsn, pmpListener);
    }

    /**
     * Used both for a configured username and for one derived from the ESN; its reply sends the
     * password.
     */
    private void writeUsername(String username)
    {
        getSnmpManager().setString(SnmpConstants.authUsername, username, pmpListener);
    }

    /**
     * The reply to this write ends the 802.1X chain through returnSnmpSuccess.
     */
    private void writePassword(String password)
    {
        getSnmpManager().setString(SnmpConstants.authPassword, password, pmpListener);
    }

    /**
     * The reply writes a custom key only when the PSK type is 1; otherwise it ends or moves on to
     * the 256-bit option, depending on the version flag.
     */
    private void writePSKKeyType()
    {
        getSnmpManager().setInt(SnmpConstants.authKeyOption, pskConfig.getPskType(), pmpListener);
    }

    /**
     * The reply either finishes or continues with the 256-bit option, depending on
     * isSMSoftVerBelow15pt2.
     */
    private void writeCustomPSKKey()
    {
        getSnmpManager().setString(SnmpConstants.authKeySm, pskConfig.getKey(), pmpListener);
    }

    /**
     * First request of the pmp chain. Its reply sets isSMSoftVerBelow15pt2 before any PSK write
     * reads that flag.
     */
    private void getSoftwareVersion()
    {
        getSnmpManager().get(SnmpConstants.whispBoxSoftwareVer, pmpListener);
    }

    /**
     * Reached only when the SM runs 15.2 or later. A 256-bit type of 1 leads to
     * writeCustomPSKKey256; any other type finishes.
     */
    private void writePSKKeyType256()
    {
        getSnmpManager().setInt(SnmpConstants.authKeyOption256, pskConfig.getPskType256(), pmpListener);
    }

    /**
     * Last possible pmp PSK step; its reply calls returnSnmpSuccess.
     */
    private void writeCustomPSKKey256()
    {
        getSnmpManager().setString(SnmpConstants.authKeySm256, pskConfig.getKey256(), pmpListener);
    }

    /**
     * The reply decides the outcome: "1" leads to rebootSM; any other value stops polling and
     * reports success.
     */
    private void checkReboot()
    {
        getSnmpManager().get(SnmpConstants.rebootIfRequired, pmpListener);
    }

    /**
     * The ePMP and other SM types use different reboot OIDs and listeners. On the pmp side, the
     * acknowledgement starts session-status polling to detect when the SM is back.
     */
    private void rebootSM()
    {
        publishState("Rebooting SM. Please wait...");
        if (smType == SMType.ePMP)
            getSnmpManager().setInt(EPMPConstants.cambiumpmp80211DeviceReboot, 1, ePMPListener);
        else
            getSnmpManager().setInt(SnmpConstants.reboot, 1, pmpListener);
    }

    /**
     * Schedules repeated sessionStatus reads through getAtFixedRate with the arguments 5 and 2,
     * which the SNMP manager interprets. Replies go to pmpListener, whose first reply cancels the
     * schedule. Errors for sessionStatus are ignored there, so polling continues while the SM is
     * unreachable.
     */
    private void startRegistrationStatusCalls()
    {
        InstallerLog.d(TAG, "Scheduling the registration status calls.");
        scheduledFuture = getSnmpManager().getAtFixedRate(SnmpConstants.sessionStatus, pmpListener, 5, 2);
    }

    /**
     * cancel(false) lets a read already in flight complete instead of interrupting it. The
     * scan-screen handoff runs on every call, even when nothing was scheduled, including the call
     * from onDestroy; it also clears inProgress.
     */
    private void stopRegistrationStatusCalls()
    {
        inProgress = false;
        if (scheduledFuture != null && !scheduledFuture.isCancelled())
        {
            InstallerLog.d(TAG, "Stopping the registration status calls.");
            scheduledFuture.cancel(false);
        }
        else
            InstallerLog.d(TAG, "registration status calls already stopped.");

        if (mActivity.get() instanceof ScanPMPAPScreen)
            ((ScanPMPAPScreen) mActivity.get()).proceedWithScan();
        if (mActivity.get() instanceof ScanAPePMP)
            ((ScanAPePMP) mActivity.get()).proceedWithScan();
    }

    /**
     * Progress text is dropped when no activity is attached.
     */
    private void publishState(String progressMessage)
    {
        if (mActivity.get() != null)
            mActivity.get().publishProgress(progressMessage);
    }

    /**
     * Logs the message, clears both in-progress markers and shows the error if an activity is
     * attached. It does not cancel polling.
     */
    private void publishError(String error)
    {
        InstallerLog.e(TAG, error);
        turnOffInProgressFlag();
        inProgress = false;
        if (mActivity.get() != null)
            mActivity.get().stopProgressWithError(error);
    }

    /**
     * Finish used by the ePMP chain. Unlike returnSnmpSuccess, it has no flagStartActivity guard
     * and leaves that flag unchanged.
     */
    private void stopProgressWithSuccess()
    {
        InstallerLog.d(TAG, "stopProgressWithSuccess");
        turnOffInProgressFlag();
        inProgress = false;
        if (mActivity != null && mActivity.get() != null)
            mActivity.get().stopProgress(true);
    }

    /**
     * Returns the volatile flag, so a caller on another thread sees the latest value.
     */
    public boolean isInProgress()
    {
        return inProgress;
    }

    /**
     * Receives the reply of every pmp request and dispatches on the OID of the first binding. Each
     * branch logs and sends the next request, so the call sequence lives entirely in this chain of
     * branches.
     */
    private SNMPResponseListener pmpListener = new SNMPResponseListener()
    {
        @Override
        public void onSNMPResponseReceived(Vector<? extends VariableBinding> response)
        {
            // Only the first binding is read; every request sent to this listener names a single
            // OID.
            OID oid = response.get(0).getOid();
            String value = response.get(0).getVariable().toString();
            // The first session-status reply after a reboot means the SM answers again, so polling
            // stops before the result is reported.
            if (oid.equals(SnmpConstants.sessionStatus))
            {
                InstallerLog.d(TAG, "Session Status on SM " + value);
                // we got the reply
                // for the periodic query lets stop the timer now
                stopRegistrationStatusCalls();
                if (mActivity.get() != null)
                {
                    if (flagReboot)
                    {
                        flagReboot = false;
                        mActivity.get().onRebootComplete();
                    }
                    // inProgress was already cleared by stopRegistrationStatusCalls above, so only
                    // the other markers remain to be reset here.
                    if (flagStartActivity)
                    {
                        flagStartActivity = false;
                        turnOffInProgressFlag();
                        mActivity.get().stopProgress(true);
                    }
                }
            }
            else if (oid.equals(SnmpConstants.antennaGain))
            {
                InstallerLog.d(TAG, "antennaGain calls success with value :: " + value);
                writeColorCode();
            }
            else if (oid.equals(SnmpConstants.whispBoxSoftwareVer))
            {
                InstallerLog.d(TAG, "whispBoxSoftwareVer: " + value);
                try
                {
                    // The version is taken as the second space-separated token. A reply "X 15.1"
                    // gives "15.1", which compares below 15.2, so the flag becomes true; "X
                    // 15.2.1" gives false. A reply with one token throws
                    // ArrayIndexOutOfBoundsException and ends in the catch.
                    String tempVersion = value.split(" ")[1];
                    InstallerLog.i(TAG, "Current version: " + tempVersion);
                    ComparableVersion currentVersion = new ComparableVersion(tempVersion);
                    ComparableVersion targetVersion = new ComparableVersion("15.2");
                    isSMSoftVerBelow15pt2 = (currentVersion.compareTo(targetVersion) < 0);

                    // continue with the next write
                    if (summary.getAntennaGain() > 0)
                        writeAntennaGain();
                    else
                        writeColorCode();
                }
                catch (Exception e)
                {
                    InstallerLog.e(TAG, e);
                    publishError("Software version check failed.");
                }
            }
            else if (oid.equals(SnmpConstants.colorCode))
            {
                // The color code is written before any security values, and its success is what
                // triggers the security sub-chain.
                InstallerLog.d(TAG, "clear color code request success " + value);
                handleAuthResponse();
            }
            else if (oid.equals(SnmpConstants.authKeyOption))
            {
                InstallerLog.d(TAG, "Writing authKeyOption calls success with value :: " + value);
                // Type 1 means a custom 128-bit key follows. Otherwise SMs below 15.2 finish here
                // and newer ones continue with the 256-bit option.
                if (pskConfig.getPskType() == 1)
                    writeCustomPSKKey();
                else if (isSMSoftVerBelow15pt2)
                    returnSnmpSuccess();
                else
                    writePSKKeyType256();
            }
            else if (oid.equals(SnmpConstants.authKeySm))
            {
                InstallerLog.d(TAG, "Custom PSK key has written on SM.");
                if (isSMSoftVerBelow15pt2)
                    returnSnmpSuccess();
                else
                    writePSKKeyType256();
            }
            else if (oid.equals(SnmpConstants.authKeyOption256))
            {
                InstallerLog.d(TAG, "authKeyOption256 write success: " + value);

                // Mirrors the 128-bit step: only type 1 sends a custom 256-bit key.
                if (pskConfig.getPskType256() == 1)
                    writeCustomPSKKey256();
                else
                    returnSnmpSuccess();
            }
            else if (oid.equals(SnmpConstants.authKeySm256))
            {
                InstallerLog.d(TAG, "authKeySm256 write success.");
                returnSnmpSuccess();
            }
            else if (oid.equals(SnmpConstants.phase1))
            {
                InstallerLog.d(TAG, "phase1 has written with value :: " + value);
                writePhase2();
            }
            else if (oid.equals(SnmpConstants.phase2))
            {
                InstallerLog.d(TAG, "phase2 has written with value :: " + value);
                writeIdentity();
            }
            else if (oid.equals(SnmpConstants.authOuterId))
            {
                InstallerLog.d(TAG, "authOuterId has written with value:: " + value);
                configRealm();
            }
            else if (oid.equals(SnmpConstants.useRealm))
            {
                InstallerLog.d(TAG, "useRealm has written with value:: " + value);
                // Reads the local config rather than the reply value to decide whether a realm
                // string follows.
                if (aaaConfig.isRealmEnabled())
                    writeRealm();
                else
                    writeAAA();
            }
            else if (oid.equals(SnmpConstants.realm))
            {
                InstallerLog.d(TAG, "realm has written with value :: " + value);
                writeAAA();
            }
            else if (oid.equals(SnmpConstants.whispBoxEsn))
            {
                InstallerLog.i(TAG, "ESN request success : " + value);
                // Shapes the ESN per type: "AA-BB-CC" becomes "AA:BB:CC" for type 1 and "AABBCC"
                // for type 2, and any other type writes it unchanged. Type 3 never reaches this
                // branch, because writeAAA writes the configured username for it.
                int aaaSecurityType = aaaConfig.getAaaSecurityType();
                switch (aaaSecurityType)
                {
                    case 1:
                        // replace dashes of the ESN with colons and write as username
                        String macAddress = value.replace("-", ":");
                        writeUsername(macAddress);
                        break;
                    case 2:
                        // remove dashes of the ESN and write as username
                        String esn = value.replace("-", "");
                        writeUsername(esn);
                        break;
                    default:
                        writeUsername(value);
                        break;
                }
            }
            else if (oid.equals(SnmpConstants.authUsername))
            {
                InstallerLog.d(TAG, "authUsername has written with value :: " + value);
                // The password is always written after the username, so both share one ordered
                // step.
                writePassword(aaaConfig.getPassword());
            }
            else if (oid.equals(SnmpConstants.authPassword))
            {
                InstallerLog.d(TAG, "authPassword has written.");
                returnSnmpSuccess();
            }
            else if (oid.equals(SnmpConstants.rebootIfRequired))
            {
                // check if reboot is required
                if (value.equals("1"))
                {
                    // A reply value of exactly "1" means the SM asks for a reboot.
                    InstallerLog.d(TAG, "Reboot required by SM");
                    rebootSM();
                }
                else
                {
                    // No reboot: polling is stopped, which also clears inProgress, and success is
                    // shown. flagStartActivity is cleared only when an activity is present.
                    InstallerLog.d(TAG, "Reboot not required by SM");
                    stopRegistrationStatusCalls();
                    turnOffInProgressFlag();
                    if (mActivity.get() != null)
                    {
                        mActivity.get().stopProgress(true);
                        flagStartActivity = false;
                    }
                }
            }
            else if (oid.equals(SnmpConstants.reboot))
            {
                // wait for the sm to reboot
                if (mActivity.get() != null)
                {
                    // flagReboot is set only together with onReboot, so onRebootComplete later
                    // pairs with it. Polling starts even with no activity attached.
                    flagReboot = true;
                    mActivity.get().onReboot();
                }
                startRegistrationStatusCalls();
            }
        }

        @Override
        public void onSNMPErrorReceived(Vector<? extends VariableBinding> response, String errorMessage)
        {
            // Failures of pmp requests end up here, keyed by the OID of the first binding.
            OID oid = response.get(0).getOid();

            // Session-status failures are expected while the SM reboots, so they are dropped and
            // the schedule keeps polling.
            if (oid.equals(SnmpConstants.sessionStatus))
                return;

            // A timeout is logged separately through logAgentTimeout, in addition to the
            // OID-specific error below.
            if (errorMessage.contains("Agent Timeout"))
                logAgentTimeout(oid);

            // Each known OID maps to its own message through publishError. An OID not listed here
            // produces no report.
            if (oid.equals(SnmpConstants.antennaGain))
                publishError("Failed to write antenna gain on SM. " + errorMessage);
            else if (oid.equals(SnmpConstants.colorCode))
            {
                InstallerLog.d(TAG, "clear colorCode request failed." + errorMessage);

                publishError("Error in clearing colorCode1. Error " + errorMessage);
            }
            else if (oid.equals(SnmpConstants.reboot))
                publishError("Failed to reboot SM. " + errorMessage);
            else if (oid.equals(SnmpConstants.authKeyOption))
                publishError("Failed to write 128-Bit key option. " + errorMessage);
            else if (oid.equals(SnmpConstants.authKeySm))
                publishError("Failed to write 128-Bit key value. " + errorMessage);
            else if (oid.equals(SnmpConstants.phase1))
                publishError("Failed to write phase1. " + errorMessage);
            else if (oid.equals(SnmpConstants.phase2))
                publishError("Failed to write phase2. " + errorMessage);
            else if (oid.equals(SnmpConstants.authOuterId))
                publishError("Failed to write identity. " + errorMessage);
            else if (oid.equals(SnmpConstants.realm))
                publishError("Failed to config Realm. " + errorMessage);
            else if (oid.equals(SnmpConstants.useRealm))
                publishError("Failed to config Realm. " + errorMessage);
            else if (oid.equals(SnmpConstants.authUsername))
                publishError("Failed to write AAA Username. " + errorMessage);
            else if (oid.equals(SnmpConstants.authPassword))
                publishError("Failed to write AAA Password. " + errorMessage);
            else if (oid.equals(SnmpConstants.rebootIfRequired))
                publishError("Failed to check reboot requirement. " + errorMessage);
            else if (oid.equals(SnmpConstants.authKeyOption256))
                publishError("Failed to write 256-Bit key option. " + errorMessage);
            else if (oid.equals(SnmpConstants.authKeySm256))
                publishError("Failed to write 256-Bit key. " + errorMessage);
            else if (oid.equals(SnmpConstants.whispBoxEsn))
                publishError("Failed to read ESN. " + errorMessage);
            else if (oid.equals(SnmpConstants.whispBoxSoftwareVer))
                publishError("Failed to get SM software version. " + errorMessage);
        }
    };

    /**
     * Listener that applies the ePMP security settings on the SM
     */
    private SNMPResponseListener ePMPListener = new SNMPResponseListener()
    {
        // Drives the ePMP chain. Each reply sends the next set or get through this same listener,
        // until the configuration state is read and, if needed, saved.
        @Override
        public void onSNMPResponseReceived(Vector<? extends VariableBinding> response)
        {
            OID oid = response.get(0).getOid();
            String value = response.get(0).getVariable().toString();

            // After the gain, the flow rejoins the no-gain path by writing the security method.
            if (EPMPConstants.wirelessInterfaceTDDAntennaGain.equals(oid))
            {
                InstallerLog.d(TAG, "wirelessInterfaceTDDAntennaGain: " + value);
                // Write securityConfig to SM
                publishState(getStringValue(R.string.configuring_settings));

                getSnmpManager().set(EPMPConstants.wirelessSecurityMethod, EPMPUtils.getWritableSecurityValue(summary.getSecurity()), ePMPListener);
            }
            else if (EPMPConstants.wirelessSecurityMethod.equals(oid))
            {
                InstallerLog.d(TAG, "wirelessSecurityMethod: " + value);
                // Configure the selected security
                switch (summary.getSecurity())
                {
                    // Maps the AAA type to the written value: 0 becomes 2, 1 stays 1, and any
                    // other type, such as 3, becomes 0. That reply then writes the password only
                    // for types 0 and 1, and username then password for the rest.
                    case "2":
                        // get AAA config from Database
                        aaaConfig = new AAATable().get("INSTALL_SUMMARY", summary.getDbID());
                        if (aaaConfig != null) // update AAA config on SM
                        {
                            int intValue;
                            switch (aaaConfig.getAaaSecurityType())
                            {
                                case 0:
                                    intValue = 2;
                                    break;
                                case 1:
                                    intValue = 1;
                                    break;
                                default:
                                    intValue = 0;
                                    break;
                            }
                            getSnmpManager().set(EPMPConstants.useMACAddressAsWirelessRadiusUsername, intValue, ePMPListener);
                        }
                        else
                            publishError("Error: AAA config not found for this install.");
                        break;
                    // A PSK type of 0 sends the default key from resources in place of the stored
                    // key; any other type sends the config's key.
                    case "1":
                        // get PSK config from Database
                        pskConfig = new PSKTable().get("INSTALL_SUMMARY", summary.getDbID());
                        if (pskConfig != null) // update PSK config on SM
                        {
                            String key = pskConfig.getKey();
                            if (pskConfig.getPskType() == 0)
                                key = getStringValue(R.string.default_psk_ePMP);
                            getSnmpManager().set(EPMPConstants.wirelessInterfaceEncryptionKey, key, ePMPListener);
                        }
                        else
                            publishError("Error: PSK config not found for this install.");
                        break;
                    // No key values to write, so the flow goes straight to reading the
                    // configuration state.
                    case "0":
                    default:
                        getSnmpManager().get(EPMPConstants.cambiumpmp80211ConfigurationState, ePMPListener);
                        break;
                }
            }
            else if (EPMPConstants.useMACAddressAsWirelessRadiusUsername.equals(oid))
            {
                InstallerLog.d(TAG, "useMACAddressAsWirelessRadiusUsername: " + value);
                // Types 0 and 1 skip the username write and go straight to the password.
                switch (aaaConfig.getAaaSecurityType())
                {
                    case 0:
                    case 1:
                    {
                        getSnmpManager().set(EPMPConstants.wirelessRadiusPassword, aaaConfig.getPassword(), ePMPListener);
                    }
                    break;
                    default:
                    {
                        getSnmpManager().set(EPMPConstants.wirelessRadiusUsername, aaaConfig.getUsername(), ePMPListener);
                    }
                    break;
                }

            }
            else if (EPMPConstants.wirelessRadiusUsername.equals(oid))
            {
                InstallerLog.d(TAG, "wirelessRadiusUsername: " + value);
                // write wireless radius password here
                getSnmpManager().set(EPMPConstants.wirelessRadiusPassword, aaaConfig.getPassword(), ePMPListener);
            }
            else if (EPMPConstants.wirelessRadiusPassword.equals(oid))
            {
                // Logs a placeholder string from resources instead of the password value.
                InstallerLog.d(TAG, "wirelessRadiusPassword: " + getStringValue(R.string.log_password));
                // Now write wirelessRadiusIdentityStr
                getSnmpManager().set(EPMPConstants.wirelessRadiusIdentityStr, aaaConfig.getIdentity(), ePMPListener);
            }
            else if (EPMPConstants.wirelessRadiusIdentityStr.equals(oid))
            {
                InstallerLog.d(TAG, "wirelessRadiusIdentityStr: " + value);
                // Now write wirelessRadiusIdentityRealm
                getSnmpManager().set(EPMPConstants.wirelessRadiusIdentityRealm, aaaConfig.getRealm(), ePMPListener);
            }
            else if (EPMPConstants.wirelessRadiusIdentityRealm.equals(oid))
            {
                // The realm is the last RADIUS write; after it, only the state read and a possible
                // save remain.
                InstallerLog.d(TAG, "wirelessRadiusIdentityRealm: " + value);
                // end of RADIUS block, need to save the config now
                getSnmpManager().get(EPMPConstants.cambiumpmp80211ConfigurationState, ePMPListener);
            }
            else if (EPMPConstants.wirelessInterfaceEncryptionKey.equals(oid))
            {
                InstallerLog.d(TAG, "wirelessInterfaceEncryptionKey: " + getStringValue(R.string.log_password));
                // end of PSK block, need to save the config now
                getSnmpManager().get(EPMPConstants.cambiumpmp80211ConfigurationState, ePMPListener);
            }
            else if (EPMPConstants.cambiumpmp80211ConfigurationState.equals(oid))
            {
                InstallerLog.d(TAG, "cambiumpmp80211ConfigurationState: " + value);
                // The state is treated as a bit field. For example, 6 (binary 110) has bit 1 set,
                // so a save is sent; 10 (binary 1010) has bits 1 and 3 set, so it logs a reboot
                // need and saves; 0 has no bits set and finishes with success.
                BigInteger configState = BigInteger.valueOf(Long.valueOf(value));
                // A state of exactly "1" means nothing is left to save.
                if ("1".equals(value))
                {
                    InstallerLog.i(TAG, "Config Saved!! No further action required");
                    stopProgressWithSuccess();
                }
                else
                {
                    // Bit 3 is only logged; no reboot request is sent from this branch.
                    if (configState.testBit(3))
                        InstallerLog.e(TAG, "REBOOT REQUIRED by SM!");
                    // save the configuration when bit 1 is set
                    if (configState.testBit(1))
                    {
                        // The reply to this save write is handled by the
                        // cambiumpmp80211ConfigurationSave branch below.
                        getSnmpManager().set(EPMPConstants.cambiumpmp80211ConfigurationSave, 1, ePMPListener);
                    }
                    else
                        stopProgressWithSuccess();
                }
            }
            else if (EPMPConstants.cambiumpmp80211ConfigurationSave.equals(oid))
            {
                InstallerLog.d(TAG, "cambiumpmp80211ConfigurationSave: " + value);
                // A reply of "1" finishes the run. Any other value is only shown through
                // publishState, which leaves the in-progress flags set.
                if ("1".equals(value))
                {
                    stopProgressWithSuccess();
                }
                else
                    publishState("Error: Config not saved!");
            }
        }

        @Override
        public void onSNMPErrorReceived(Vector<? extends VariableBinding> response, String errorMessage)
        {
            // Timeouts are logged through logAgentTimeout first. A failed configuration-state read
            // is the one case that sends a request again instead of publishing an error, and OIDs
            // not matched below, such as the reboot write, report nothing.
            OID oid = response.get(0).getOid();
            if (errorMessage.contains("Agent Timeout"))
                logAgentTimeout(oid);

            if (EPMPConstants.wirelessInterfaceTDDAntennaGain.equals(oid))
            {
                InstallerLog.e(TAG, "wirelessInterfaceTDDAntennaGain: " + errorMessage);

                publishError("Unable to write External antenna gain: " + errorMessage);
            }
            else if (EPMPConstants.wirelessSecurityMethod.equals(oid))
            {
                InstallerLog.e(TAG, "wirelessSecurityMethod: " + errorMessage);

                publishError("Unable to write security config. Error: " + errorMessage);
            }
            else if (EPMPConstants.useMACAddressAsWirelessRadiusUsername.equals(oid))
            {
                InstallerLog.e(TAG, "useMACAddressAsWirelessRadiusUsername: " + errorMessage);

                publishError("RADIUS config failed. Error: " + errorMessage);
            }
            else if (EPMPConstants.wirelessRadiusUsername.equals(oid))
            {
                InstallerLog.e(TAG, "wirelessRadiusUsername: " + errorMessage);

                publishError("RADIUS config failed. Error: " + errorMessage);
            }
            else if (EPMPConstants.wirelessRadiusPassword.equals(oid))
            {
                InstallerLog.e(TAG, "wirelessRadiusPassword: " + errorMessage);

                publishError("RADIUS config failed. Error: " + errorMessage);
            }
            else if (EPMPConstants.wirelessRadiusIdentityRealm.equals(oid))
            {
                InstallerLog.e(TAG, "wirelessRadiusIdentityRealm: " + errorMessage);

                publishError("RADIUS config failed. Error: " + errorMessage);
            }
            else if (EPMPConstants.wirelessRadiusIdentityStr.equals(oid))
            {
                InstallerLog.e(TAG, "wirelessRadiusIdentityStr: " + errorMessage);

                publishError("RADIUS config failed. Error: " + errorMessage);
            }
            else if (EPMPConstants.wirelessInterfaceEncryptionKey.equals(oid))
            {
                InstallerLog.e(TAG, "wirelessInterfaceEncryptionKey: " + errorMessage);

                publishError("WPA2 config failed. Error: " + errorMessage);
            }
            else if (EPMPConstants.cambiumpmp80211ConfigurationSave.equals(oid))
            {
                InstallerLog.e(TAG, "cambiumpmp80211ConfigurationSave: " + errorMessage);

                publishError("Unable to save config. Error: " + errorMessage);
            }
            else if (EPMPConstants.cambiumpmp80211ConfigurationState.equals(oid))
            {
                // retry reading the configuration state
                getSnmpManager().get(EPMPConstants.cambiumpmp80211ConfigurationState, ePMPListener);
            }
        }
    };
}
