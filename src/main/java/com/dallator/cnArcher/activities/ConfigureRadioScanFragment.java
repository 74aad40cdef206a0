/*
 * Configures a subscriber module's scan bandwidths and frequency list over SNMP, following a PMP
 * or an ePMP sequence chosen by the SMType given to newInstance. Each listener callback matches
 * the OID of the first response binding and issues the next request, so steps run one at a time
 * and each success moves the chain forward. Callbacks share queue state as they go:
 * mFrequencyList, deviceBand, map, the added and failed lists and currentFrequency. Progress and
 * the final result go to the hosting activity through a weak reference and are also kept in
 * volatile fields that the getters expose. onCreate also saves the selected bandwidths and
 * frequencies to preferences as one string per SM type.
 */
package com.dallator.cnArcher.activities;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import com.dallator.cnArcher.CambiumApplication;
import com.dallator.cnArcher.R;
import com.dallator.cnArcher.base.db.util.DbUtil;
import com.dallator.cnArcher.base.snmp.EPMPConstants;
import com.dallator.cnArcher.base.snmp.SNMPResponseListener;
import com.dallator.cnArcher.base.snmp.SnmpConstants;
import com.dallator.cnArcher.base.snmp.SnmpManagerDemo;
import com.dallator.cnArcher.base.ui.CambiumBaseFragment;
import com.dallator.cnArcher.database.BandwidthModel;
import com.dallator.cnArcher.database.BandwidthTable;
import com.dallator.cnArcher.database.FrequencyModel;
import com.dallator.cnArcher.database.FrequencyTable;
import com.dallator.cnArcher.model.Range;
import com.dallator.cnArcher.model.SMType;
import com.dallator.cnArcher.utils.Constants;
import com.dallator.cnArcher.utils.EPMPUtils;
import com.dallator.cnArcher.utils.InstallerLog;
import com.dallator.cnArcher.utils.Utility;

import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;

/**
 * Kept with setRetainInstance, so an SNMP sequence already running keeps its queues and flags
 * across activity recreation; only the weak activity reference is replaced, in onAttach and
 * onDetach.
 */
public class ConfigureRadioScanFragment extends CambiumBaseFragment {
    public static final String TAG = ConfigureRadioScanFragment.class.getSimpleName();
    /**
     * Set only in newInstance; it is told about 3 GHz frequency-list problems, with the writable
     * range and the custom-frequency limit.
     */
    private Callback callback;
    private SMType smType;
    /**
     * Queue of frequencies to write. Database rows are stored as the MHz value times 1000,
     * truncated to int, so 5832.5 becomes 5832500. Each write removes the entry at the head, and
     * the 3 GHz path also removes entries outside the range.
     */
    private ArrayList<Integer> mFrequencyList;
    /**
     * Custom frequencies read back from the SM that are still waiting to be removed one by one
     * through customListener.
     */
    private ArrayList<String> customFrequencies;
    /**
     * Raw boxDeviceType response; getFrequencyRangeFor3Ghz picks the range by matching substrings
     * in it.
     */
    private String mBoxDeviceType;
    /**
     * Parsed in the platformVer step and checked again in the boxDeviceType step, where version 11
     * also needs a MIMO device type.
     */
    private int mPlatformVersion;
    /**
     * Starts empty, so the publish and stop methods only update fields until onCreate or onAttach
     * store the activity.
     */
    private WeakReference<BaseDrawerActivity> mActivity = new WeakReference<>(null);
    /**
     * Computed in fetchSupportedFreqRange and passed to the callback on frequency-list errors; it
     * stays null until that method runs.
     */
    private Range range;
    /**
     * These fields are written from SNMP callbacks and read through the getters; volatile makes
     * the latest write visible to a reader on another thread.
     */
    private volatile String progressStatusMsg;
    private volatile boolean isError;
    private volatile boolean is3GHzSM;
    /**
     * The frequency whose write is in flight, kept so the error handlers can record which one
     * failed.
     */
    private volatile int currentFrequency;
    /**
     * Holds the values echoed back by successful single-frequency writes, not the queued ints; on
     * the 3 GHz path they are joined with commas and written as the scan list.
     */
    private ArrayList<String> addedFreqList = new ArrayList<>();
    /**
     * Frequencies whose write failed; only the count is reported, by showFreqListProgress.
     */
    private ArrayList<String> failedFreqList = new ArrayList<>();
    private SNMPResponseListener pmpListener = new SNMPResponseListener() {
        // Drives the PMP chain: platform version, alternate LAN IP, device type, bandwidths, color
        // code, then either the plain frequency writes or the 3 GHz custom-frequency steps.
        @Override
        public void onSNMPResponseReceived(Vector<? extends VariableBinding> response) {

            OID statusOID = response.get(0).getOid();
            String responseOf = response.get(0).getVariable().toString();

            // A successful rfScanList write is either the "0" written before the individual
            // frequency writes or, on a 3 GHz SM, the final comma-joined custom selection, after
            // which nothing is left to do.
            if(statusOID.equals(SnmpConstants.rfScanList)){
                InstallerLog.i(TAG, "rfScanList request success: " + responseOf);

                if(is3GHzSM) {
                    // the custom frequencies have been selected; nothing left to write
                    stopProgressWithSuccess();

                } else checkAndWriteFrequency();

            } else if(statusOID.equals(SnmpConstants.rfScanListFrequency)){
                InstallerLog.i(TAG, "rfScanListFrequency request success: " + responseOf);
                // Records the agent's echoed value and then writes the next queued frequency.
                addedFreqList.add(responseOf);
                checkAndWriteFrequency();

            } else if(statusOID.equals(SnmpConstants.addCustomFreqList)) {
                InstallerLog.i(TAG, "addCustomFreqList request success: " + responseOf);
                // The echoed value is kept so that it, rather than the queued int, is later put
                // into the scan list.
                addedFreqList.add(responseOf);
                checkAndWriteCustomFrequency();

            } else if(statusOID.equals(SnmpConstants.removeCustomFreqList)) {
                InstallerLog.i(TAG, "removeCustomFreqList request success: " + responseOf);

                // "None" means the SM holds no custom frequencies, so adding starts at once; any
                // other value is a comma-and-space list that must be removed entry by entry first.
                if("None".equalsIgnoreCase(responseOf)) {
                    InstallerLog.d(TAG, "CustomFreqList clear success. Writing user frequencies");
                    checkAndWriteCustomFrequency();

                } else {
                    clearCustomFrequencies(responseOf);
                }

            }else if (statusOID.equals(SnmpConstants.platformVer)) {
                InstallerLog.i(TAG, "platformVer request success " + responseOf);
                mPlatformVersion = Utility.parseStringToInt(responseOf);
                // Versions below 11 stop here; the pass for version 11 is tentative and depends on
                // the device type read next.
                if (mPlatformVersion < 11) {
                    stopProgressWithError(getStringValue(R.string.device_not_supported));
                } else {
                    enableDefaultAltLANIP();
                }

            } else if (statusOID.equals(SnmpConstants.defaultIPAccessEnable)) {
                InstallerLog.i(TAG, "defaultIPAccessEnable: " + responseOf);
                // The response value is not checked; any success moves on to reading the device
                // type.
                getBoxDeviceType();

            } else if (statusOID.equals(SnmpConstants.boxDeviceType)) {
                InstallerLog.i(TAG, "boxDeviceType request success " + responseOf);
                mBoxDeviceType = responseOf;
                // A 3 GHz family SM later takes the custom-frequency path instead of writing
                // rfScanListFrequency entries one at a time.
                is3GHzSM = responseOf.contains("3GHz") || responseOf.contains("3.6GHz") || responseOf.contains("3.5GHz");

                // Allows version 12 and up, and version 11 only when the type contains "MIMO".
                // Version 11 with MIMO gives true && (false || false), which is false, so it
                // proceeds; version 11 without MIMO gives true and stops.
                if((mPlatformVersion < 12 ) &&  (mPlatformVersion != 11 || !responseOf.contains("MIMO"))) {
                    stopProgressWithError(getStringValue(R.string.device_not_supported));
                } else {
                    // deviceBand keeps the band names for this device type; the
                    // installationColorCode step uses them again to load frequencies.
                    deviceBand = getBands(responseOf);
                    if (deviceBand.size() > 0) {
                        ArrayList<String> bandwidthList = new ArrayList<>();
                        if (isDemoMode()) {
                            SnmpManagerDemo.fetchBandwidthsForDemo(bandwidthList);
                        } else {

                            // bandwidthList is shared across bands, and fetchBandwidthsFromDB
                            // skips values already present, so a bandwidth selected under two
                            // bands is written once.
                            for (String band : deviceBand) {
                                fetchBandwidthsFromDB(band, bandwidthList);
                            }
                        }
                        writeBandwidth(bandwidthList);
                    } else {
                        String msg = "Unsupported Box device type : " + responseOf;
                        stopProgressWithError(msg);
                    }
                }

            } else if (statusOID.equals(SnmpConstants.bandwidthScan)) {

                InstallerLog.i(TAG, "bandwidthScan request success " + responseOf);
                // The installation color code is set to 0 only after the bandwidth write succeeds;
                // its success loads the frequency list.
                disableICC();

            } else if (statusOID.equals(SnmpConstants.installationColorCode)) {

                InstallerLog.i(TAG, "installationColorCode request success " + responseOf);

                if (isDemoMode()) {
                    SnmpManagerDemo.fetchFrequencyListForDemo(mFrequencyList);
                } else {

                    // Appends each band's selected frequencies to the same queue; nothing clears
                    // it between bands.
                    for (String band : deviceBand) {
                        fetchFrequencyListFromDB(band);
                    }
                }

                // With an empty queue the run stops. Otherwise 3 GHz SMs are range-checked and use
                // the custom list, and other SMs first write "0" to rfScanList.
                if (mFrequencyList != null && mFrequencyList.size() > 0) {
                    publishState("Configuring Scan list.");

                    if(is3GHzSM) {
                        fetchSupportedFreqRange();

                    } else {
                        clearAllPreviousFrequency();
                    }

                } else {
                    stopProgressWithError("No frequency selected to configure.");
                }
            }
        }

        @Override
        public void onSNMPErrorReceived(Vector<? extends VariableBinding> response, String errorMsg) {

            OID statusOID = response.get(0).getOid();

            if(errorMsg.contains("Agent Timeout")) {
                logAgentTimeout(statusOID);
            }

            if(statusOID.equals(SnmpConstants.rfScanList)){
                InstallerLog.e(TAG, "rfScanList failed: " + errorMsg);
                // On a 3 GHz SM, "Wrong value" for the scan-list write leads to a session-status
                // read, which tells a region problem from other failures; any other rfScanList
                // error stops the run.
                if(errorMsg.equals("Wrong value") && is3GHzSM) {
                    checkSessionStatus();
                } else {
                    stopProgressWithError("Error clearing frequency list: " + errorMsg);
                }

            } else  if(statusOID.equals(SnmpConstants.rfScanListFrequency)){
                InstallerLog.e(TAG, "rfScanListFrequency Error(" + currentFrequency + "): " + errorMsg);
                // A failed frequency is recorded and skipped, so the remaining ones are still
                // written; the totals are shown when the queue runs out.
                failedFreqList.add(String.valueOf(currentFrequency));
                checkAndWriteFrequency();

            }  else if(statusOID.equals(SnmpConstants.removeCustomFreqList)){
                InstallerLog.e(TAG, "removeCustomFreqList error: " + errorMsg);
                stopProgressWithError("Error: custom frequency list read/write: " + errorMsg);

            } else if(statusOID.equals(SnmpConstants.addCustomFreqList)){
                InstallerLog.e(TAG, "addCustomFreqList Error(" + currentFrequency + "): " + errorMsg);
                // As with single frequencies, one failed custom add does not end the run; the
                // final selection uses only the values that were added.
                failedFreqList.add(String.valueOf(currentFrequency));
                checkAndWriteCustomFrequency();

            } else if (statusOID.equals(SnmpConstants.platformVer)) {
                InstallerLog.e(TAG, "platformVer request failed : " + errorMsg);
                stopProgressWithError("Error in getting SM platform version : " + errorMsg);

            } else if (statusOID.equals(SnmpConstants.boxDeviceType)) {
                InstallerLog.e(TAG, "boxDeviceType request failed : " + errorMsg);
                stopProgressWithError("Error in getting SM device type : " + errorMsg);

            } else if (statusOID.equals(SnmpConstants.bandwidthScan)) {
                InstallerLog.e(TAG, "bandwidthScan request failed : " + errorMsg);
                stopProgressWithError("Error in configuring selected bandwidth  : " + errorMsg);

            } else if (statusOID.equals(SnmpConstants.installationColorCode)) {
                InstallerLog.e(TAG, "installationColorCode request failed : " + errorMsg);
                stopProgressWithError("Error in configuring installationColorCode : " + errorMsg);
            } else if (statusOID.equals(SnmpConstants.defaultIPAccessEnable)) {
                stopProgressWithError("Error enabling Default Alt LAN1 IP: " + errorMsg);
            }
        }
    };

    //region EPMP listeners
    private SNMPResponseListener ePMPListener = new SNMPResponseListener() {
        @Override
        public void onSNMPResponseReceived(Vector<? extends VariableBinding> response) {
            OID statusOID = response.get(0).getOid();
            String responseOf = response.get(0).getVariable().toString();

            if(EPMPConstants.cambiumHWInfo.equals(statusOID)) {
                InstallerLog.i(TAG, "cambiumHWInfo: " + responseOf);
                // The product type decides below whether the 80 MHz bandwidth may be written; only
                // "AC" keeps it.
                String type = EPMPUtils.getProductType(responseOf);

                try {
                    // Integer.valueOf throws NumberFormatException for a non-numeric hardware
                    // code; it is caught below.
                    List<String> bands = EPMPUtils.getSubBandsByModel(Integer.valueOf(responseOf));
                    InstallerLog.i(TAG, "Supported Bands: " + bands.toString());

                    List<FrequencyModel> frequencies = new FrequencyTable().getSelectedFrequencies(bands, SMType.ePMP);
                    InstallerLog.i(TAG, "Selected frequencies: " + frequencies.size());
                    // Each missing piece (frequencies, bandwidths, a bandwidth for a band) stops
                    // the run before anything is written to the SM.
                    if(frequencies.size() == 0) {
                        stopProgressWithError(getStringValue(R.string.err_no_frequency));
                        return;
                    }
                    List<String> selectedBands = EPMPUtils.getSelectedSupportedBands(bands);
                    InstallerLog.i(TAG, "Selected Bands: " + selectedBands.toString());

                    List<BandwidthModel> selectedBandwidths = new BandwidthTable().getSelectedBandwidths(selectedBands, SMType.ePMP);
                    InstallerLog.i(TAG, "Selected bandwidths : " + selectedBandwidths.toString());
                    if(selectedBandwidths.size() == 0) {
                        stopProgressWithError(getStringValue(R.string.err_no_bandwidth));
                        return;
                    }

                    // Each selected band needs at least one selected bandwidth; the first band
                    // without one ends the run, and its name goes into the message.
                    for(String band : selectedBands) {
                        int count = 0;
                        for(BandwidthModel bandwidthModel : selectedBandwidths) {
                            if(band.equals(bandwidthModel.getBand())) {count++;}
                        }

                        if(count == 0) {
                            stopProgressWithError(getStringValue(R.string.err_no_bandwidth_for_band, band));
                            return;
                        }
                    }

                    Set<String> bandwidthSet = EPMPUtils.getBandwidthSet(selectedBandwidths);
                    // map links each bandwidth name to the frequency strings to write for it;
                    // deviceBand then becomes a queue of bandwidth names that
                    // writeFrequenciesToBandwidth takes from the head.
                    map = EPMPUtils.prepareScanListMap(bandwidthSet, selectedBandwidths, frequencies);
                    deviceBand = new ArrayList<>();
                    int encodedBandwidth;

                    // The queue is filled from the full set, and the non-AC branch below removes
                    // 80 MHz from both the set and the queue.
                    deviceBand.addAll(bandwidthSet);

                    if(type.equals("AC")) {
                        // AC hardware keeps every selected bandwidth, 80 MHz included, in the
                        // encoded value.
                        encodedBandwidth = EPMPUtils.getWritableBandwidth(bandwidthSet);

                    } else {

                        if(bandwidthSet.contains(getStringValue(R.string.eighty_mhz))) {
                            InstallerLog.i(TAG, "Removing 80MHz bandwidth");
                            bandwidthSet.remove(getStringValue(R.string.eighty_mhz));
                            deviceBand.remove(getStringValue(R.string.eighty_mhz));
                        }

                        // If 80 MHz was the only selected bandwidth, nothing is left to write and
                        // the run stops.
                        if(bandwidthSet.isEmpty()) {
                            InstallerLog.i(TAG, "Empty Bandwidth Set : bandwidthSet size : " + bandwidthSet.size());
                            stopProgressWithError("No Supported Bandwidths Selected");
                            return;
                        }

                        encodedBandwidth = EPMPUtils.getWritableBandwidth(bandwidthSet);
                    }

                    InstallerLog.i(TAG, "Writing Bandwidth value: " + encodedBandwidth);
                    // Success of this write starts the per-bandwidth frequency writes through
                    // writeFrequenciesToBandwidth.
                    getSnmpManager().set(EPMPConstants.wirelessInterfaceScanFrequencyBandwidth, encodedBandwidth, ePMPListener);

                } catch (NumberFormatException e) {
                    InstallerLog.e(TAG, "cambiumHWInfo code error: " + e.getMessage());
                    InstallerLog.e(TAG, e);
                    stopProgressWithError("Unable to read H/W info");

                } catch (IllegalArgumentException e) {
                    InstallerLog.e(TAG, e.getMessage());
                    stopProgressWithError(e.getMessage());
                }

            } else if(EPMPConstants.wirelessInterfaceScanFrequencyBandwidth.equals(statusOID)) {
                InstallerLog.i(TAG, "wirelessInterfaceScanFrequencyBandwidth: " + responseOf);
                // Each successful list write, whichever bandwidth OID it used, moves on to the
                // next bandwidth in the queue.
                writeFrequenciesToBandwidth();

            } else if(EPMPConstants.wirelessInterfaceAttemptScanFrequencyListForty.equals(statusOID)) {
                InstallerLog.i(TAG, "wirelessInterfaceAttemptScanFrequencyListForty: " + responseOf);
                writeFrequenciesToBandwidth();

            } else if(EPMPConstants.wirelessInterfaceAttemptScanFrequencyListTwenty.equals(statusOID)) {
                InstallerLog.i(TAG, "wirelessInterfaceAttemptScanFrequencyListTwenty: " + responseOf);
                writeFrequenciesToBandwidth();

            } else if(EPMPConstants.wirelessInterfaceAttemptScanFrequencyListTen.equals(statusOID)) {
                InstallerLog.i(TAG, "wirelessInterfaceAttemptScanFrequencyListTen: " + responseOf);
                writeFrequenciesToBandwidth();

            } else if(EPMPConstants.wirelessInterfaceAttemptScanFrequencyListFive.equals(statusOID)) {
                InstallerLog.i(TAG, "wirelessInterfaceAttemptScanFrequencyListFive: " + responseOf);
                writeFrequenciesToBandwidth();

            } else if(EPMPConstants.wirelessInterfaceAttemptScanFrequencyListEighty.equals(statusOID)) {
                InstallerLog.i(TAG, "wirelessInterfaceAttemptScanFrequencyListEighty: " + responseOf);
                writeFrequenciesToBandwidth();

            } else if(EPMPConstants.wirelessInterfaceAttemptScanFrequencySkipCounter.equals(statusOID)) {
                InstallerLog.i(TAG, "wirelessInterfaceAttemptScanFrequencySkipCounter: " + responseOf);
                // A non-zero skip count only raises a warning; the configuration state is read in
                // either case.
                if(!"0".equals(responseOf)) {
                    publishWarning("Total " + responseOf + " frequencies skipped!");
                }
                getSnmpManager().get(EPMPConstants.cambiumpmp80211ConfigurationState, ePMPListener);

            } else if(EPMPConstants.cambiumpmp80211ConfigurationState.equals(statusOID)) {
                InstallerLog.i(TAG, "cambiumpmp80211ConfigurationState: " + responseOf);
                BigInteger state = BigInteger.valueOf(Long.valueOf(responseOf));
                // The string "1" is checked before any bit test. Otherwise bit 1 (value 2) allows
                // a save and bit 3 (value 8) is only logged. For example, "10" is 1010 in binary,
                // so it logs reboot required and then saves, while "8" only logs and finishes
                // without saving.
                if("1".equals(responseOf)) {
                    InstallerLog.i(TAG, "Config Saved!! No further action required");
                    stopProgressWithSuccess();

                } else {
                    boolean canSave = state.testBit(1);
                    if (state.testBit(3)) { // bit-4 Reboot required indicator
                        InstallerLog.e(TAG, "REBOOT REQUIRED by SM!");
                    }

                    if (canSave) {
                        InstallerLog.d(TAG, "Saving...");
                        // Writing 1 to the save OID triggers the save; its success ends the run.
                        getSnmpManager().set(EPMPConstants.cambiumpmp80211ConfigurationSave, 1, ePMPListener);

                    } else {
                        InstallerLog.d(TAG, "State value: " + state);
                        stopProgressWithSuccess();
                    }
                }

            } else if(EPMPConstants.cambiumpmp80211ConfigurationSave.equals(statusOID)) {
                InstallerLog.i(TAG, "cambiumpmp80211ConfigurationSave: " + responseOf);

                stopProgressWithSuccess();
            }
        }

        @Override
        public void onSNMPErrorReceived(Vector<? extends VariableBinding> response, String error) {
            OID statusOID = response.get(0).getOid();

            // A timeout stops the run with this message before the OID branches run.
            if(error.contains("Agent Timeout")) {
                logAgentTimeout(statusOID);
                stopProgressWithError("Error configuring scan list: " + error);
            }

            if (EPMPConstants.cambiumHWInfo.equals(statusOID)) {
                InstallerLog.e(TAG, "cambiumHWInfo: " + error);
                stopProgressWithError("Unable to detect SM model.");

            } else if(EPMPConstants.cambiumpmp80211ConfigurationSave.equals(statusOID)) {
                stopProgressWithError("Save config failed: " + error);

            } else if(EPMPConstants.cambiumpmp80211ConfigurationState.equals(statusOID)) {
                // A failed state read is issued once more, unless a timeout already ended the
                // progress above.
                if(error.contains("Agent Timeout")) {
                    return;
                } else if(!stateReadRetried) {
                    stateReadRetried = true;
                    InstallerLog.e(TAG, "Retrying state...");
                    getSnmpManager().get(EPMPConstants.cambiumpmp80211ConfigurationState, ePMPListener);
                } else {
                    stopProgressWithError("Error reading config state: " + error);
                }

            } else {
                stopProgressWithError("Error configuring scan list: " + error);
            }
        }
    };
    /**
     * Bandwidth name to the frequency strings for it, built in the cambiumHWInfo step and read in
     * writeFrequenciesToBandwidth.
     */
    private HashMap<String, ArrayList<String>> map;
    private boolean stateReadRetried;
    //endregion

    //region listener for custom frequencies
    private SNMPResponseListener customListener = new SNMPResponseListener() {
        // Drives the removal loop: each successful removal sends the next stored entry, and when
        // none are left the new custom frequencies are added through pmpListener.
        @Override
        public void onSNMPResponseReceived(Vector<? extends VariableBinding> response) {
            OID statusOID = response.get(0).getOid();


            if(SnmpConstants.rfScanList.equals(statusOID)) {
                stopProgressWithSuccess();

            } else if(SnmpConstants.removeCustomFreqList.equals(statusOID)) {

                if (customFrequencies.size() > 0) {
                    // Entries are taken from the head, so each stored value is sent once, in the
                    // order the SM reported them.
                    String freqToBeRemoved =  customFrequencies.remove(0);
                    getSnmpManager().setString(SnmpConstants.removeCustomFreqList, freqToBeRemoved, customListener);

                } else {
                    InstallerLog.d(TAG, "All custom frequencies cleared.");
                    checkAndWriteCustomFrequency();
                }
            }
        }

        @Override
        public void onSNMPErrorReceived(Vector<? extends VariableBinding> response, String error) {
            OID statusOID = response.get(0).getOid();
            // A timeout is only logged; the branches below stop the run for both handled OIDs.
            if(error.contains("Agent Timeout")) {
                logAgentTimeout(statusOID);
            }

            if(SnmpConstants.rfScanList.equals(statusOID)) {
                InstallerLog.e(TAG, "rfScanList error: " + error);
                stopProgressWithError("Error selecting custom frequencies: " + error);

            } else if(SnmpConstants.removeCustomFreqList.equals(statusOID)) {
                InstallerLog.e(TAG, "removeCustomFreqList error: " + error);
                stopProgressWithError("Error clearing custom frequency: " + error);
            }
        }
    };
    //endregion

    private SNMPResponseListener regionCheckListener = new SNMPResponseListener() {
        @Override
        public void onSNMPResponseReceived(Vector<? extends VariableBinding> response) {
            OID statusOID = response.get(0).getOid();
            String responseOf = "" + response.get(0).getVariable();

            if(SnmpConstants.sessionStatus.equals(statusOID)) {
                InstallerLog.d(TAG, "Region check: sessionStatus: " + responseOf);

                // A registered SM that rejected the list points to frequencies outside the current
                // region, so the callback also gets the range and the 3 GHz limit.
                if("REGISTERED".equals(responseOf)) {
                    stopProgressWithError("Error: could not select all frequencies on SM. This may be due to region settings. Make sure you have selected the frequencies supported in current region only.");
                    callback.onFreqListError(range, Constants.LIMITS.LIMIT_3GHZ);

                } else {
                    stopProgressWithError("Error clearing frequency list: Wrong value");
                }
            } else if(SnmpConstants.rfScanList.equals(statusOID)) {
                InstallerLog.d(TAG, "Region check: rfScanList: " + responseOf);

                // An empty or "None" list means nothing was configured. Otherwise 3 GHz SMs
                // finish, and other SMs go on writing the queued frequencies.
                if(TextUtils.isEmpty(responseOf) || "None".equalsIgnoreCase(responseOf)) {
                    InstallerLog.e(TAG, "Scan list is empty. No frequency configured on SM");
                    stopProgressWithError("No frequency selected for current region. Please select frequencies for current region.");
                    if(is3GHzSM) {
                        callback.onFreqListError(range, Constants.LIMITS.LIMIT_3GHZ);
                    }

                } else {
                    InstallerLog.i(TAG, "scan list looks OK. continuing install...");
                    if(is3GHzSM) {
                        stopProgressWithSuccess();
                    } else {
                        checkAndWriteFrequency();
                    }
                }
            }
        }

        @Override
        public void onSNMPErrorReceived(Vector<? extends VariableBinding> response, String error) {
            OID statusOID = response.get(0).getOid();
            if(error.contains("Agent Timeout")) {
                logAgentTimeout(statusOID);
            }
            // Every error here ends the run with the same message used for an unregistered
            // session.
            stopProgressWithError("Error clearing frequency list: Wrong value");
        }
    };

    /**
     * Sets the fields directly, without arguments; smType must be set before onCreate chooses the
     * sequence, and callback is used only on 3 GHz frequency-list errors.
     */
    public static ConfigureRadioScanFragment newInstance(SMType type, Callback callback) {
        ConfigureRadioScanFragment msgFrag = new ConfigureRadioScanFragment();
        msgFrag.callback = callback;
        msgFrag.smType = type;
        return msgFrag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Because the instance is retained, onCreate runs once per instance and the sequence is
        // not restarted when the activity is recreated.
        setRetainInstance(true);
        mFrequencyList = new ArrayList<>();
        mActivity = new WeakReference<>((BaseDrawerActivity) getActivity());
        // Starts the sequence for the SM type; any other type starts nothing and stores nothing.
        if(smType == SMType.ePMP) {
            publishState("Configuring Bandwidths.");
            getSnmpManager().get(EPMPConstants.cambiumHWInfo, ePMPListener);

        } else if(smType == SMType.PMP) {
            initSM();
        }

        // Storing runs after the first request has been issued, using the same SM type check.
        if(smType == SMType.ePMP) {
            storeScanListDataEPMP();

        } else if(smType == SMType.PMP) {
            storeScanListDataPMP();
        }
    }

    private List<BandwidthModel> getBandwidthListEPMP() {
        return new BandwidthTable().getSelectedBandwidths(SMType.ePMP);
    }

    private List<BandwidthModel> getBandwidthListPMP() {
        return new BandwidthTable().getSelectedBandwidths(SMType.PMP);
    }

    private List<FrequencyModel> getFrequencyListEPMP() {
        // Uses every band in the resource array, not just the bands of the connected device.
        List<String> eBands = Arrays.asList(CambiumApplication.getAppContext().getResources().getStringArray(R.array.bands_epmp));
        return new FrequencyTable().getSelectedFrequencies(eBands, SMType.ePMP);
    }

    private List<FrequencyModel> getFrequencyListPMP() {
        List<String> eBands = Arrays.asList(CambiumApplication.getAppContext().getResources().getStringArray(R.array.bands));
        return new FrequencyTable().getSelectedFrequencies(eBands, SMType.PMP);
    }

    /**
     * Stores the selected bandwidths and frequencies as one comma separated preference string.
     */
    private void storeScanListDataEPMP() {

        StringBuilder builder = new StringBuilder();

        // Each element is written with its toString and a trailing comma, so bandwidths and
        // frequencies join into one string such as "a,b,c,d,"; an empty list adds nothing.
        List bandwidths = getBandwidthListEPMP();
        // convert the list to string and store
        for(Object object : bandwidths) {
            builder.append(object).append(",");
        }

        String bandwidthList = builder.toString();
        InstallerLog.d(TAG, "Stored Bandwidths: " + bandwidthList);

        builder = new StringBuilder();

        List frequencies = getFrequencyListEPMP();
        for(Object object : frequencies) {
            builder.append(object).append(",");
        }

        String freqList = builder.toString();
        InstallerLog.d(TAG, "Stored Frequencies: " + freqList);
        // Stored under a separate key per SM type, so the PMP and ePMP selections do not overwrite
        // each other.
        getPrefManager().putString("scan_list_data_for_ePMP", bandwidthList + freqList);
    }

    /**
     * Same format as the ePMP version, built from the PMP selections and stored under the PMP key.
     */
    private void storeScanListDataPMP() {

        StringBuilder builder = new StringBuilder();

        List bandwidths = getBandwidthListPMP();
        // convert the list to string and store
        for(Object object : bandwidths) {
            builder.append(object).append(",");
        }

        String bandwidthList = builder.toString();
        InstallerLog.d(TAG, "Stored Bandwidths: " + bandwidthList);

        builder = new StringBuilder();

        List frequencies = getFrequencyListPMP();
        for(Object object : frequencies) {
            builder.append(object).append(",");
        }

        String freqList = builder.toString();
        InstallerLog.d(TAG, "Stored Frequencies: " + freqList);
        getPrefManager().putString("scan_list_data_for_PMP", bandwidthList + freqList);
    }

    @Override
    public void onAttach(Context context) {
        // Points the weak reference at the new host after recreation, so progress from callbacks
        // still running reaches it.
        mActivity = new WeakReference<>((BaseDrawerActivity) getActivity());
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        // While detached, progress calls update only the status fields.
        mActivity = new WeakReference<>(null);
        super.onDetach();
    }

    /**
     * Enables SNMP on the PMP SM; the flow continues in onSNMPPermissionChanged().
     */
    private void initSM() {
        publishState(getStringValue(R.string.enabling_snmp_msg));
        changeSNMPPermissionOnSM(true);
    }

    @Override
    public void onSNMPPermissionChanged(boolean isSNMPEnabled) {
        super.onSNMPPermissionChanged(isSNMPEnabled);

        if(isSNMPEnabled) {
            getPlatformVersion();
        }
    }

    @Override
    public void onSNMPPermissionError(boolean enable, String errorMsg) {
        super.onSNMPPermissionError(enable, errorMsg);

        // Only a failure to enable stops the run; errors while disabling get nothing beyond the
        // base call.
        if(enable) {
            stopProgressWithError(errorMsg);
        }
    }

    private void getPlatformVersion() {
        getSnmpManager().get(SnmpConstants.platformVer, pmpListener);
    }

    private void enableDefaultAltLANIP() {
        getSnmpManager().set(SnmpConstants.defaultIPAccessEnable, 1, pmpListener);
    }

    private void getBoxDeviceType() {
        getSnmpManager().get(SnmpConstants.boxDeviceType, pmpListener);
    }

    /**
     * Drops queued frequencies outside the SM's writable range, checks the custom-frequency limit,
     * and then reads the existing custom list so it can be replaced.
     */
    private void fetchSupportedFreqRange() {
        double[] frequencyRanges = getFrequencyRangeFor3Ghz();
        // A device type with no known 3 GHz range gives an empty array; only a snackbar is shown
        // and no further request is made.
        if(frequencyRanges.length == 0) {
            showSnackbar("could find the frequency range of the SM");
            return;
        }

        // Index 0 is the start and index 1 the end, in MHz, as returned by
        // getFrequencyRangeFor3Ghz.
        range = new Range(frequencyRanges[0], frequencyRanges[1]);

        InstallerLog.i(TAG, range.toString() + " Selected freq count: " + mFrequencyList.size());
        InstallerLog.i(TAG, "rangeStart: " + range.getStart());
        InstallerLog.i(TAG, "rangeEnd: " + range.getEnd());

        ArrayList<Integer> failedFreq = new ArrayList<>();

        for(int freq : mFrequencyList) {
            // The bounds are inclusive: a frequency equal to the writable start or end is kept.
            if ((freq < range.getWritableStart() || freq > range.getWritableEnd())) {
                InstallerLog.w(TAG, "excluding: " + freq);
                failedFreq.add(freq);
            }
        }

        // removeAll compares Integer values, so every copy of an excluded frequency is removed.
        mFrequencyList.removeAll(failedFreq);

        InstallerLog.d(TAG, "Excluded Freq count: " + failedFreq.size());
        InstallerLog.i(TAG, "Remained freq count: " + mFrequencyList.size());

        StringBuilder msg = new StringBuilder();

        // The upper limit is checked before the empty case; both give the callback the range and
        // the limit.
        if (mFrequencyList.size() > Constants.LIMITS.LIMIT_3GHZ) {
            msg.append("You can select upto " + Constants.LIMITS.LIMIT_3GHZ + " custom frequencies only.");
            stopProgressWithError(msg.toString());
            callback.onFreqListError(range, Constants.LIMITS.LIMIT_3GHZ);
            return;
        }

        if(mFrequencyList.size() == 0) {
            msg.append("No frequency selected within SM supported ").append(range.toString());
            stopProgressWithError(msg.toString());
            callback.onFreqListError(range, Constants.LIMITS.LIMIT_3GHZ);
            return;

        } else {
            if(failedFreq.size() > 0) {
                publishWarning(failedFreq.size() + " Frequencies out of SM Range.");
            }

            readCustomFrequencies();
        }
    }

    /**
     * Sends all selected bandwidths as one comma-joined string; an empty list stops the run
     * instead of writing.
     */
    private void writeBandwidth(ArrayList<String> bandwidthList) {
        if (bandwidthList.size() > 0) {
            String bandwithCommaSep = TextUtils.join(",", bandwidthList);
            getSnmpManager().setString(SnmpConstants.bandwidthScan, bandwithCommaSep, pmpListener);
        } else {
            stopProgressWithError("No Bandwidth selected to configure.");
        }
    }

    /**
     * Writes one bandwidth's frequency list per call, taking it from the head of deviceBand; each
     * success in ePMPListener calls this again, and an empty queue reads the skip counter instead.
     */
    private void writeFrequenciesToBandwidth() {
        if(deviceBand.size() == 0) {
            InstallerLog.d(TAG, "all bands' frequencies written.");
            getSnmpManager().get(EPMPConstants.wirelessInterfaceAttemptScanFrequencySkipCounter, ePMPListener);
            return;
        }

        String band = deviceBand.remove(0);
        List<String> frequencies = map.get(band);

        OID oid = null;
        try {
            oid = EPMPUtils.getBandwidthOID(band);
        } catch (IllegalArgumentException e) {
            // the bandwidth does not map to a known OID
            stopProgressWithError(e.getMessage());
            return;
        }

        // Frequencies are joined with single spaces, e.g. ["5180", "5200"] becomes "5180 5200".
        String commaSeparated = TextUtils.join(" ", frequencies);
        publishState("Writing " + frequencies.size() + " frequencies for " + band);
        getSnmpManager().set(oid, commaSeparated, ePMPListener);
    }

    private void disableICC() {
        publishState("Disabling ICC.");
        // Writes 0 as an int; success leads pmpListener to load the frequency list.
        getSnmpManager().setInt(SnmpConstants.installationColorCode, 0, pmpListener);
    }

    private void clearAllPreviousFrequency() {
        // Writing "0" here comes before the individual frequency writes; its success starts
        // checkAndWriteFrequency.
        getSnmpManager().setString(SnmpConstants.rfScanList, "0", pmpListener);
    }

    /**
     * Shows the added and failed counts only when at least one write failed; a run with no
     * failures reports nothing extra.
     */
    private void showFreqListProgress() {
        if(failedFreqList.size() > 0) {
            publishState(getStringValue(R.string.freq_enabled_on_sm, addedFreqList.size()));
            publishWarning(getStringValue(R.string.err_freq_not_enabled_on_sm, failedFreqList.size()));
        }
    }

    /**
     * Called once to start and again from each success or failure callback, so frequencies are
     * written strictly one after another. An empty queue finishes the run as a success even if
     * some writes failed.
     */
    private void checkAndWriteFrequency() {

        // write the next pending frequency; finish once the list is exhausted
        if (mFrequencyList != null && mFrequencyList.size() > 0) {
            currentFrequency = mFrequencyList.remove(0);

            getSnmpManager().setInt(SnmpConstants.rfScanListFrequency,  currentFrequency, pmpListener);

        } else {
            showFreqListProgress();
            stopProgressWithSuccess();
        }
    }

    /**
     * Same one-at-a-time loop for custom frequencies; at the end the echoed values are selected as
     * the scan list, or the run stops with an error if none were added.
     */
    private void checkAndWriteCustomFrequency() {
        if (mFrequencyList != null && mFrequencyList.size() > 0) {
            currentFrequency = mFrequencyList.remove(0);

            getSnmpManager().setString(SnmpConstants.addCustomFreqList, String.valueOf(currentFrequency), pmpListener);

        } else {
            showFreqListProgress();

            if(addedFreqList.size() > 0) {
                InstallerLog.i(TAG, "Selecting added custom frequencies (Count:" + addedFreqList.size() + ")");
                // The selection is the added values joined with commas; its success ends the 3 GHz
                // run in pmpListener.
                getSnmpManager().setString(SnmpConstants.rfScanList, TextUtils.join(",", addedFreqList), pmpListener);

            } else {
                stopProgressWithError("No custom frequencies were added to SM.");
            }
        }
    }

    private void readCustomFrequencies() {
        // A get on the removal OID returns the current custom list, which pmpListener treats as
        // "None" or as a list to remove.
        getSnmpManager().get(SnmpConstants.removeCustomFreqList, pmpListener);
    }

    private void clearCustomFrequencies(String responseOf) {
        InstallerLog.d(TAG, "Removing existing custom frequencies: " + responseOf);
        // Splits on a comma followed by a space, e.g. "a, b" gives two entries; split always
        // returns at least one element, so remove(0) has an entry to take.
        customFrequencies = new ArrayList<>(Arrays.asList(responseOf.split(", ")));
        InstallerLog.d(TAG, "count: " + customFrequencies.size());

        String frequency = customFrequencies.remove(0);
        getSnmpManager().setString(SnmpConstants.removeCustomFreqList, frequency, customListener);
    }

    /**
     * Maps the device type string to resource band names by substring, and the first match wins,
     * so "3.5" and "3.6" must be tested before the bare "3". No match returns an empty list, which
     * the caller reports as unsupported.
     */
    public static ArrayList<String> getBands(String responseOf) {
        Resources res = CambiumApplication.getAppContext().getResources();
        String[] bands4900;
        ArrayList<String> bandList = new ArrayList<>();
        if (responseOf.contains("5.4/5.7")) {
            bands4900 = res.getStringArray(R.array.valid_band_for_pmp_450_5);
            bandList.addAll(Arrays.asList(bands4900));

        } else if (responseOf.contains("4.9/5.9") || responseOf.contains("4.9/5.925")) {
            bands4900 = res.getStringArray(R.array.valid_band_for_pmp_450_i_4);
            bandList.addAll(Arrays.asList(bands4900));

        } else if (responseOf.contains("3.5")) {
            bands4900 = res.getStringArray(R.array.valid_band_for_pmp_450_i_3_type_3);
            bandList.addAll(Arrays.asList(bands4900));

        } else if (responseOf.contains("3.6")) {
            bands4900 = res.getStringArray(R.array.valid_band_for_pmp_450_i_3_type_2);
            bandList.addAll(Arrays.asList(bands4900));

        } else if (responseOf.contains("3")) {
            bands4900 = res.getStringArray(R.array.valid_band_for_pmp_450_i_3_type_1);
            bandList.addAll(Arrays.asList(bands4900));

        } else if (responseOf.contains("2.4")) {
            bands4900 = res.getStringArray(R.array.valid_band_for_pmp_450_i_2);
            bandList.addAll(Arrays.asList(bands4900));

        } else if (responseOf.contains("900")) {
            bands4900 = res.getStringArray(R.array.valid_band_for_pmp_450_i_900);
            bandList.addAll(Arrays.asList(bands4900));

        }
        return bandList;
    }

    /**
     * fetch bandwidth for the selected band from the database
     * @param band selected band
     * @param bandwidthList stores the fetched bandwidth(s)
     */
    public static void fetchBandwidthsFromDB(String band, ArrayList<String> bandwidthList) {
        BandwidthTable table = new BandwidthTable();
        // The band is a bound parameter, while the PMP device type is written into the selection
        // text.
        Cursor cursor = table.query(
                "bands=? AND deviceType='" + SMType.PMP + "'", new String[]{band});

        if (cursor.moveToFirst()) {
            do {
                int isSelected = cursor.getInt(cursor.getColumnIndex("status"));

                // Only rows with status 1 count as selected.
                if (isSelected == 1) {
                    String bandwidth = cursor.getString(cursor.getColumnIndex("bandwidths"));
                    if(!bandwidthList.contains(bandwidth)) {
                        bandwidthList.add(bandwidth);
                    }
                }
            } while (cursor.moveToNext());
        }
        // Closed only after the loop finishes.
        DbUtil.closeCursor(cursor);
    }

    /**
     * Appends to mFrequencyList without clearing it or removing duplicates, so calling it once per
     * band builds one combined queue.
     */
    public void fetchFrequencyListFromDB(String band) {
        FrequencyTable table = new FrequencyTable();
        Cursor cursor = table.getSelectedFreqCursor(band);

        try {
            while (cursor.moveToNext()) {
                try {
                    // Rows that are not numbers throw NumberFormatException and are skipped
                    // without stopping the rest of the cursor.
                    double freqInDouble = Double.valueOf(cursor.getString(cursor.getColumnIndex("frequencies")));

                    // For the 5.7 GHz band with country preference "2", only 5825.5 to 5872.5
                    // inclusive is kept: 5830.0 becomes 5830000 and 5880.0 is dropped. All other
                    // countries and bands keep every row.
                    if (band.equalsIgnoreCase(getStringValue(R.string.five_dot_seven_ghz))) {
                        switch (getPrefManager().getString("keyCountry")) {
                            case "2": {
                                if ((freqInDouble >= 5825.5) && (freqInDouble <= 5872.5)) {
                                    mFrequencyList.add((int) (freqInDouble * 1000));
                                }
                                break;
                            }
                            default:
                                mFrequencyList.add((int) (freqInDouble * 1000));
                                break;
                        }
                    } else {
                        mFrequencyList.add((int) (freqInDouble * 1000));
                    }

                } catch (NumberFormatException e) {
                    InstallerLog.e(TAG, "NFE ::" + e);
                }
            }
        } finally {
            // The finally block closes the cursor even if a non-parse exception leaves the loop.
            DbUtil.closeCursor(cursor);
        }
    }

    /**
     * PMP stores band names from getBands here; ePMP stores the queue of bandwidth names that
     * writeFrequenciesToBandwidth consumes.
     */
    private ArrayList<String> deviceBand;

    /**
     * Records the message even when no activity is attached, then forwards it if the weak
     * reference still holds one.
     */
    public void publishState(String msg) {
        InstallerLog.d(TAG, "publishState: " + msg);
        progressStatusMsg = msg;
        if (mActivity!= null && mActivity.get() != null) {
            mActivity.get().publishProgress(msg);
        }
    }

    /**
     * Sets the error flag and message before forwarding, so getters show the failure even if no
     * activity receives it.
     */
    public void stopProgressWithError(String msg) {
        InstallerLog.e(TAG, "stopProgressWithError: " + msg);
        progressStatusMsg = msg;
        isError = true;
        if (mActivity!= null && mActivity.get() != null) {
            mActivity.get().stopProgressWithError(msg);
        }
    }

    public void stopProgressWithSuccess() {
        InstallerLog.d(TAG, "stopProgressWithSuccess");
        // "Completed" is the marker isRadioConfigurationSuccess compares against.
        progressStatusMsg = "Completed";
        isError = false;
        if (mActivity!= null && mActivity.get() != null) {
            mActivity.get().stopProgress(true);
        }
    }

    public void publishWarning(String msg) {
        InstallerLog.e(TAG, "publishWarning: " + msg);
        if (mActivity!= null && mActivity.get() != null) {
            mActivity.get().publishWarning(msg);
        }
    }

    public String getProgressStatusMsg() {
        return progressStatusMsg;
    }

    public boolean isError() {
        return isError;
    }

    /**
     * Case-insensitive match against the success marker; any error or progress message gives
     * false.
     */
    public boolean isRadioConfigurationSuccess() {
        return "Completed".equalsIgnoreCase(progressStatusMsg);
    }

    /**
     * Uses regionCheckListener instead of pmpListener, so the reply gets the region
     * interpretation.
     */
    private void checkSessionStatus() {
        getSnmpManager().get(SnmpConstants.sessionStatus, regionCheckListener);
    }

    /**
     * Returns {start, end} in MHz for the 3 GHz families, chosen by substrings of the device type
     * tested in this order; an unmatched type returns an empty array.
     */
    private double[] getFrequencyRangeFor3Ghz() {
        if(mBoxDeviceType.contains("3.5GHz")) {
            return new double[] {3302.5, 3597.5};

        } else if(mBoxDeviceType.contains("3GHz")) {
            return new double[] {3302.5, 3897.5};

        } else if(mBoxDeviceType.contains("3.6GHz")) {
            return new double[] {3481.5, 3897.5};
        }

        return new double[] {};
    }

    /**
     * Implemented by the creator; it is given the writable range and the maximum number of custom
     * frequencies when a 3 GHz list is rejected, out of range or too long.
     */
    public interface Callback {
        void onFreqListError(Range range, int maxFreqCount);
    }
}
