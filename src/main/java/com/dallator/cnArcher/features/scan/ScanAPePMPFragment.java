/*
 * Runs an SNMP-driven access-point scan on a connected device and stores what it finds. First it
 * reads the configured scan bandwidths and each bandwidth's frequency list to work out a wait
 * time. Next it deletes the preferred-AP table rows one at a time, flushes the AP list and forces
 * a rescan. It then reads, saves and applies the configuration, and reboots and polls the device
 * when bit 3 of the state is set. After that it counts down the wait and reads the scan result
 * table into the database, in one walk or, for AC hardware, two. Nearly every step is chained
 * through onSNMPResponseReceived, which dispatches on the first binding's OID. The shared
 * inProgress flag, cleared by back press or any error, makes those callbacks return early and so
 * ends the chain.
 */
package com.dallator.cnArcher.features.scan;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.dallator.cnArcher.base.concurrent.ScheduledExecutor;
import com.dallator.cnArcher.base.snmp.EPMPConstants;
import com.dallator.cnArcher.base.snmp.SNMPResponseListener;
import com.dallator.cnArcher.base.snmp.SNMPTableResponseListener;
import com.dallator.cnArcher.base.snmp.SnmpManager;
import com.dallator.cnArcher.base.ui.CambiumBaseFragment;
import com.dallator.cnArcher.database.APePMPScanResultTable;
import com.dallator.cnArcher.model.APePMPScanModel;
import com.dallator.cnArcher.utils.EPMPUtils;
import com.dallator.cnArcher.utils.InstallerLog;

import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.snmp4j.Snmp;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.util.DefaultPDUFactory;
import org.snmp4j.util.TableEvent;
import org.snmp4j.util.TableUtils;

/**
 * Class to manage the whole scan flow of ePMP Scan
 */

public class ScanAPePMPFragment extends CambiumBaseFragment implements SNMPResponseListener {
    /**
     * Log and error message prefixes shared by the three scan result table listeners.
     */
    private static final String ROW = "ROW: ";
    private static final String ON_TABLE_FINISHED = "onTableFinished";
    private static final String TABLE_READ_ERR = "Table Read Error: ";
    private static final String FAILED_TO_READ_AP_EVAL_RESULT = "Failed to read AP Evaluation results: ";
    /**
     * Holds whichever periodic task is live: first the post-reboot date/time poll, then the
     * progress counter that startCounter stores here after the poll has been cancelled through it.
     */
    private Future future;

    /**
     * Weak so the retained fragment does not hold the activity; it is set in onAttach and cleared
     * in onDetach, and each call into the activity checks get() for null first.
     */
    private WeakReference<ScanAPePMP> mActivity = new WeakReference<>(null);
    public static final String TAG = ScanAPePMPFragment.class.getSimpleName();
    private int summaryID;
    private String ePMPTower;
    /**
     * Number of counter ticks to wait for the scan, computed in readFrequencies once every
     * bandwidth has been read.
     */
    private int totalWait;
    /**
     * Atomic because the counter task increments it on the executor thread.
     */
    private AtomicInteger count = new AtomicInteger(0);
    public static final String SUMMARY_ID = "summaryID";
    public static final String TOWER = "tower";
    /**
     * Set from bit 3 of the configuration state; decides whether applying the config is followed
     * by a reboot.
     */
    private volatile boolean isRebootRequired;
    /**
     * Raised once the reboot set is acknowledged and lowered on the first date/time response, so
     * later poll responses are ignored.
     */
    private volatile boolean flagReboot;
    /**
     * AC results from phase 1, completed by phase 2 and then bulk inserted.
     */
    private List<APePMPScanModel> resultList;

    /**
     * Consumed from the front by readFrequencies; bandwidthCount keeps the original size because
     * this list shrinks to empty.
     */
    private List<String> bandwidths;
    private int freqCount;
    private int bandwidthCount;
    /**
     * Index OIDs of preferred-AP rows still to delete, consumed from the end by clearPrefAPEntry.
     */
    private List<OID> oidList;

    /**
     * Separate listener so that each delete acknowledgement triggers the next delete, looping with
     * clearPrefAPEntry until oidList is empty.
     */
    private SNMPResponseListener clearAPListener = new SNMPResponseListener() {
        @Override
        public void onSNMPResponseReceived(Vector<? extends VariableBinding> vbs) {
            InstallerLog.i(TAG, "1 Entry Deleted: " + vbs.get(0).toString());
            clearPrefAPEntry();
        }

        @Override
        public void onSNMPErrorReceived(Vector<? extends VariableBinding> vbs, String errorMessage) {
            // A failed delete ends the whole scan through publishError, after logging timeouts for
            // the OID.
            OID oid = vbs.get(0).getOid();
            if (errorMessage.contains("Agent Timeout")) {
                logAgentTimeout(oid);
            }
            publishError("Clear AP Table error: " + errorMessage);
        }
    };

    //Empty Constructor
    public ScanAPePMPFragment() {

    }

    /**
     * @param summaryID scan summary id
     * @param tower     Tower Name
     * @return ScanAPePMPFragment
     */
    public static ScanAPePMPFragment newInstance(int summaryID, String tower) {
        // Values go into the arguments bundle so they can be read back in onCreate rather than
        // being passed through a constructor.
        Bundle args = new Bundle();
        args.putInt(SUMMARY_ID, summaryID);
        args.putString(TOWER, tower);

        ScanAPePMPFragment fragment = new ScanAPePMPFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Relies on the fragment having been built by newInstance; without arguments
        // getArguments() returns null here.
        summaryID = getArguments().getInt(SUMMARY_ID);
        ePMPTower = getArguments().getString(TOWER);
        // Retained so the running SNMP chain and its fields survive activity recreation; onCreate,
        // and so startProcess, is not called again for a retained fragment.
        setRetainInstance(true);
        startProcess();
    }

    /**
     * Method to handle back press action.
     */
    public void handleBackPress() {
        InstallerLog.i(TAG, "User cancelled");
        // Only clears the flag; pending SNMP callbacks still arrive but return early, which stops
        // the chain.
        if (inProgress.get()) {
            inProgress.set(false);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host activity is not a ScanAPePMP.
        mActivity = new WeakReference<>((ScanAPePMP) getActivity());
    }

    @Override
    public void onDetach() {
        mActivity = new WeakReference<>(null);
        super.onDetach();
    }

    /**
     * Method to start the scan flow by reading the configured scan bandwidths
     */
    public void startProcess() {
        // The flag must be set before the first request, otherwise its response is dropped by the
        // inProgress check.
        inProgress.set(true);
        publishProgress("0");
        publishProgress("Initializing Scan…");
        // First step of the chain; the reply is handled in the scan frequency bandwidth branch.
        getSnmpManager().get(EPMPConstants.wirelessInterfaceScanFrequencyBandwidth, this);
    }

    /**
     * Method reads the AP Table to find if any existing entries to be deleted before proceeding with starting a scan
     */
    private void readPrefAPTable() {
        InstallerLog.i(TAG, "Reading Pref AP Table...");
        // TableUtils.getTable blocks until the walk completes, so the read runs on the executor
        // rather than the caller's thread.
        ScheduledExecutor.getInstance().execute(() -> {
            Snmp snmp = null;
            try {
                // Uses its own Snmp session instead of SnmpManager and closes it once the walk
                // returns.
                snmp = new Snmp(new DefaultUdpTransportMapping());
                snmp.listen();

                TableUtils tableUtils = new TableUtils(snmp, new DefaultPDUFactory(-91));

                // Null lower and upper bounds walk the whole table, giving one TableEvent per row.
                List<TableEvent> tableEvents = tableUtils.getTable(SnmpManager.getCommunityTarget(),
                        new OID[]{EPMPConstants.prefferedListTableEntryIndex}, null, null);
                snmp.close();
                InstallerLog.i(TAG, "Pref AP Table Events: " + tableEvents.size());
                if (tableEvents.size() > 0) {
                    oidList = new ArrayList<>();
                    for (TableEvent event : tableEvents) {
                        // The OID of the single requested column identifies that row's index
                        // instance, which clearPrefAPEntry later sets to 0.
                        oidList.add(event.getColumns()[0].getOid());
                    }
                    // Starts the delete loop from the executor thread; later deletes run from
                    // clearAPListener callbacks.
                    clearPrefAPEntry();
                } else {
                    //If no entry to delete proceed with starting scan
                    flushAPScan();
                }
            } catch (Exception e) {
                // Closes the session on failure too; errors from close are ignored because an
                // error is already being reported.
                if (snmp != null) {
                    try {
                        snmp.close();
                    } catch (Exception ignored) {
                    }
                }
                publishError("Unable to read Pref AP Table: " + e.getMessage());
                InstallerLog.e(TAG, e);
            }
        });
    }

    /**
     * Method to delete one sample at a time.
     */
    public void clearPrefAPEntry() {

        // Stops the delete loop once the scan is cancelled or has failed.
        if (!inProgress())
            return;

        if (oidList.size() == 0) {
            //Scan can start
            flushAPScan();
        } else {
            // Deletes from the end: with rows a, b and c it removes c, then b, then a, and the
            // fourth call finds the list empty and flushes.
            OID oid = oidList.remove(oidList.size() - 1);
            InstallerLog.i(TAG, "OID: " + oid.toDottedString());
            // The acknowledgement arrives in clearAPListener, which calls this method again for
            // the next row.
            getSnmpManager().set(oid, 0, clearAPListener);
        }
    }

    /**
     * Method to flush the scanned APs from the table
     */
    private void flushAPScan() {
        if (!inProgress())
            return;

        // The reply continues the chain in the cambiumAPListFlush branch.
        getSnmpManager().set(EPMPConstants.cambiumAPListFlush, 2, this);
    }

    @Override
    public void onSNMPResponseReceived(Vector<? extends VariableBinding> vbs) {
        // Drops replies after cancel or error, so no further request in the chain is sent.
        if (!inProgress())
            return;

        // Each request carries a single OID, so the first binding identifies which step has
        // completed.
        OID oid = vbs.get(0).getOid();
        String value = vbs.get(0).getVariable().toString();
        if (EPMPConstants.cambiumDateTime.equals(oid)) {
            InstallerLog.d(TAG, "cambiumDateTime: " + value);
            // The poll keeps firing until cancelled, so only the first date/time reply after the
            // reboot acts; flagReboot filters out any that follow.
            if (!flagReboot) return;
            flagReboot = false;
            // The first successful reply means the device is reachable again; cancel(false) lets a
            // running poll finish.
            future.cancel(false);
            if (mActivity.get() != null) {
                mActivity.get().onRebootComplete();
            }
            // The wait for scan results only starts once the device has come back.
            startCounter();

        } else if (EPMPConstants.cambiumHWInfo.equals(oid)) {
            InstallerLog.d(TAG, "cambiumHWInfo: " + value);
            // AC products are read in two table walks; any other type is read in a single walk of
            // seven columns.
            if ("AC".equals(EPMPUtils.getProductType(value))) {
                readAPScanResultACPhase1();
            } else {
                readAPScanResultTable();
            }

        } else if (EPMPConstants.wirelessInterfaceScanFrequencyBandwidth.equals(oid)) {
            InstallerLog.d(TAG, "wirelessInterfaceScanFrequencyBandwidth: " + value);
            bandwidths = EPMPUtils.readBandwidths(value);
            bandwidthCount = bandwidths.size();
            InstallerLog.d(TAG, "Bandwidths: " + bandwidths.toString());
            // With no bandwidths there is nothing to scan, so the scan ends with an error.
            if (bandwidthCount == 0) {
                publishError("Error: No bandwidths configured on SM");
            } else {
                // Reset before summing the frequency lists, whose replies each add to this total.
                freqCount = 0;
                readFrequencies();
            }

        } else if (EPMPConstants.wirelessInterfaceAttemptScanFrequencyListFive.equals(oid)) {
            // Counts the space-separated entries, e.g. "5180 5200 5220" gives 3; TextUtils.split
            // returns an empty array for an empty string, so an empty list adds 0.
            int freq = TextUtils.split(value, " ").length;
            freqCount += freq;
            InstallerLog.d(TAG, "wirelessInterfaceScanFrequencyListFive: " + freq);
            readFrequencies();

        } else if (EPMPConstants.wirelessInterfaceAttemptScanFrequencyListTen.equals(oid)) {
            int freq = TextUtils.split(value, " ").length;
            freqCount += freq;
            InstallerLog.d(TAG, "wirelessInterfaceScanFrequencyListTen: " + freq);
            readFrequencies();

        } else if (EPMPConstants.wirelessInterfaceAttemptScanFrequencyListTwenty.equals(oid)) {
            int freq = TextUtils.split(value, " ").length;
            freqCount += freq;
            InstallerLog.d(TAG, "wirelessInterfaceScanFrequencyListTwenty: " + freq);
            readFrequencies();

        } else if (EPMPConstants.wirelessInterfaceAttemptScanFrequencyListForty.equals(oid)) {
            int freq = TextUtils.split(value, " ").length;
            freqCount += freq;
            InstallerLog.d(TAG, "wirelessInterfaceScanFrequencyListForty: " + freq);
            readFrequencies();

        } else if (EPMPConstants.wirelessInterfaceAttemptScanFrequencyListEighty.equals(oid)) {
            int freq = TextUtils.split(value, " ").length;
            freqCount += freq;
            InstallerLog.d(TAG, "wirelessInterfaceScanFrequencyListEighty: " + freq);
            readFrequencies();

        } else if (EPMPConstants.cambiumAPListFlush.equals(oid)) {
            InstallerLog.d(TAG, "cambiumAPListFlush: " + value);
            // After the flush is acknowledged the device is told to rescan.
            getSnmpManager().set(EPMPConstants.cambiumForceSTARescan, 1, this);

        } else if (EPMPConstants.cambiumForceSTARescan.equals(oid)) {
            InstallerLog.d(TAG, "cambiumForceSTARescan: " + value);
            // The configuration state is read next to find out whether applying will need a
            // reboot.
            getSnmpManager().get(EPMPConstants.cambiumpmp80211ConfigurationState, this);
        } else if (EPMPConstants.cambiumpmp80211ConfigurationState.equals(oid)) {
            InstallerLog.d(TAG, "cambiumpmp80211ConfigurationState: " + value);
            // Long.valueOf throws NumberFormatException on a non-numeric value; for a value of 12
            // (binary 1100), bit 3 is set, so a reboot follows.
            BigInteger bi = BigInteger.valueOf(Long.valueOf(value));
            isRebootRequired = bi.testBit(3);
            publishProgress("Applying config…");
            // Save is sent first, and its acknowledgement triggers the apply.
            getSnmpManager().set(EPMPConstants.cambiumpmp80211ConfigurationSave, 1, this);
        } else if (EPMPConstants.cambiumpmp80211ConfigurationSave.equals(oid)) {
            InstallerLog.d(TAG, "cambiumpmp80211ConfigurationSave: " + value);
            getSnmpManager().set(EPMPConstants.cambiumpmp80211ConfigurationApply, 1, this);
        } else if (EPMPConstants.cambiumpmp80211ConfigurationApply.equals(oid)) {
            InstallerLog.d(TAG, "cambiumpmp80211ConfigurationApply: " + value);
            if (isRebootRequired) {
                // Reboot is scheduled on the executor with a delay of 10 rather than sent straight
                // away.
                ScheduledExecutor.getInstance().scheduleAfterDelay(() -> rebootSM(), 10);
            } else {
                startCounter();
            }
        } else if (EPMPConstants.cambiumpmp80211DeviceReboot.equals(oid)) {
            InstallerLog.d(TAG, "cambiumpmp80211DeviceReboot: " + value);
            // The activity was already told in rebootSM; it is told again here once the device
            // acknowledges the reboot.
            flagReboot = true;
            if (mActivity.get() != null) {
                mActivity.get().onReboot();
            }
            // Polls date/time after an initial 5 and then every 2; the future is kept so the
            // date/time branch can cancel it.
            future = getSnmpManager().getAtFixedRate(EPMPConstants.cambiumDateTime, this, 5, 2);
        }
    }

    @Override
    public void onSNMPErrorReceived(Vector<? extends VariableBinding> vbs, String errorMessage) {

        if (!inProgress())
            return;

        OID oid = vbs.get(0).getOid();
        // Date/time failures are expected while the device reboots, so they are ignored and the
        // poll keeps running.
        if (oid.equals(EPMPConstants.cambiumDateTime)) return;

        if (errorMessage.contains("Agent Timeout")) {
            logAgentTimeout(oid);
        }

        // Each branch only picks the message; every path goes through publishError, which clears
        // inProgress and ends the scan.
        if (oid.equals(EPMPConstants.cambiumHWInfo)) {
            publishError("Failed to read SM HW info: " + errorMessage);
        } else if (EPMPConstants.wirelessInterfaceAttemptScanFrequencyListFive.equals(oid)) {
            publishError("Failed to read Scan List: " + errorMessage);
        } else if (EPMPConstants.wirelessInterfaceScanFrequencyBandwidth.equals(oid)) {
            publishError("Failed to read Scan List: " + errorMessage);
        } else if (EPMPConstants.wirelessInterfaceAttemptScanFrequencyListTen.equals(oid)) {
            publishError("Failed to read Scan List: " + errorMessage);
        } else if (EPMPConstants.wirelessInterfaceAttemptScanFrequencyListTwenty.equals(oid)) {
            publishError("Failed to read Scan List: " + errorMessage);
        } else if (EPMPConstants.wirelessInterfaceAttemptScanFrequencyListForty.equals(oid)) {
            publishError("Failed to read Scan List: " + errorMessage);
        } else if (EPMPConstants.cambiumAPListFlush.equals(oid)) {
            publishError("Unable to flush scanned APs: " + errorMessage);
        } else if (EPMPConstants.cambiumForceSTARescan.equals(oid)) {
            publishError("Unable to rescan: " + errorMessage);
        } else {
            publishError("Unknown SNMP Error: " + errorMessage);
        }
    }


    /**
     * Runs on the executor after the delay set in the apply branch; the activity is notified
     * before the reboot set is acknowledged.
     */
    private void rebootSM() {
        publishProgress("Rebooting SM…");
        getSnmpManager().set(EPMPConstants.cambiumpmp80211DeviceReboot, 1, this);
        if (mActivity.get() != null) {
            mActivity.get().onReboot();
        }
    }


    private void startCounter() {
        InstallerLog.d(TAG, "Counter started");
        count.set(0);
        // Ticks once per period from the start; with totalWait 20, tick 10 shows 50 and tick 20
        // shows 100, cancels itself and reads the HW info.
        this.future = ScheduledExecutor.getInstance().scheduleAtFixedRate(() -> {
            // Using >= also ends the count on the first tick when totalWait is 0 or less.
            if (count.incrementAndGet() >= totalWait) {
                publishProgress("100");
                future.cancel(false);
                getSnmpManager().get(EPMPConstants.cambiumHWInfo, this);
            } else {
                // Casting to float avoids integer division, which would show 0 until the last
                // tick.
                publishProgress(String.valueOf(Math.round((count.get() / (float) totalWait) * 100f)));
            }
        }, 0, 1);
    }

    /**
     * Percentages and status texts go through the same activity call, and both are logged.
     */
    private void publishProgress(String progress) {
        InstallerLog.i(TAG, progress);
        if (mActivity.get() != null) {
            mActivity.get().publishProgress(progress);
        }
    }

    /**
     * The flag is cleared before the activity is told, so any replies that are still queued return
     * early.
     */
    public void publishError(String error) {
        InstallerLog.e(TAG, error);
        ScanAPePMPFragment.this.inProgress.set(false);
        if (mActivity.get() != null) {
            mActivity.get().stopProgressWithError(error);
        }
    }

    /**
     * Successful end of the scan, reached after the results have been stored.
     */
    public void stopProgress() {
        ScanAPePMPFragment.this.inProgress.set(false);
        if (mActivity.get() != null) {
            mActivity.get().stopProgress(true);
        }
    }

    @Override
    public boolean inProgress() {
        return inProgress.get();
    }

    private void readAPScanResultTable() {
        // Read the full ePMP AP Scan result in one table walk
        getSnmpManager().getTable(123, new OID[]{EPMPConstants.connectedAPSSID,
                EPMPConstants.connectedAPBSSID, EPMPConstants.connectedAPFrequency, EPMPConstants.connectedAPBandwidth,
                EPMPConstants.connectedAPRSSI, EPMPConstants.connectedAPAuthenticationMethod,
                EPMPConstants.connectedAPMeetNEAttemptCriteria}, new SNMPTableResponseListener() {
            @Override
            public void onRowReceived(int rowIndex, Object[] row) {
                InstallerLog.i(TAG, ROW + Arrays.deepToString(row));
                // The row holds the values in the order of the requested columns, from SSID to
                // attempt criteria.
                APePMPScanModel scanModel = new APePMPScanModel(row);
                scanModel.setSummaryID(summaryID);
                scanModel.setTower(ePMPTower);
                // Each row is inserted as soon as it arrives, so rows received before a table
                // error remain stored.
                new APePMPScanResultTable().insert(scanModel);
            }

            @Override
            public void onTableRetrieveError(int requestId, String errorMessage) {
                InstallerLog.e(TAG, TABLE_READ_ERR + errorMessage);
                publishError(FAILED_TO_READ_AP_EVAL_RESULT + errorMessage);
            }

            @Override
            public void onTableFinished(int requestId) {
                InstallerLog.i(TAG, ON_TABLE_FINISHED);
                stopProgress();
            }
        });
    }


    private void readAPScanResultACPhase1() {
        // Reset on each phase 1 so that rows from an earlier run are not carried over.
        resultList = new ArrayList<>();
        getSnmpManager().getTable(123, new OID[]{
                EPMPConstants.connectedAPSSID, EPMPConstants.connectedAPBSSID, EPMPConstants.connectedAPFrequency, EPMPConstants.connectedAPBandwidth, EPMPConstants.connectedAPRSSI},
                new SNMPTableResponseListener() {
                    @Override
                    public void onRowReceived(int rowIndex, Object[] row) {
                        InstallerLog.i(TAG, ROW + Arrays.deepToString(row));
                        APePMPScanModel scanModel = new APePMPScanModel(row);
                        scanModel.setSummaryID(summaryID);
                        scanModel.setTower(ePMPTower);
                        resultList.add(scanModel);
                    }

                    @Override
                    public void onTableRetrieveError(int requestId, String errorMessage) {
                        InstallerLog.e(TAG, TABLE_READ_ERR + errorMessage);
                        publishError(FAILED_TO_READ_AP_EVAL_RESULT + errorMessage);
                    }

                    @Override
                    public void onTableFinished(int requestId) {
                        InstallerLog.i(TAG, ON_TABLE_FINISHED);
                        // Phase 2 only starts after phase 1 has read all its rows.
                        readAPScanResultACPhase2();
                    }
                });
    }

    private void readAPScanResultACPhase2() {
        getSnmpManager().getTable(123, new OID[]{
                        EPMPConstants.connectedAPSSID, EPMPConstants.connectedAPAuthenticationMethod, EPMPConstants.connectedAPMeetNEAttemptCriteria
                },
                new SNMPTableResponseListener() {
                    @Override
                    public void onRowReceived(int rowIndex, Object[] row) {
                        InstallerLog.i(TAG, ROW + Arrays.deepToString(row));
                        // Positions follow the requested OID order: SSID, authentication method,
                        // criteria.
                        String ssid = row[0].toString();
                        String authenticationMethod = row[1].toString();
                        String criteria = row[2].toString();
                        // Every model with a matching SSID is updated. Phase 2 rows whose
                        // SSID is not in resultList are ignored.
                        for (APePMPScanModel model : resultList) {
                            if (ssid.equals(model.getSSID())) {
                                model.setAuthMethod(authenticationMethod);
                                model.setCriteria(criteria);
                            }
                        }
                    }

                    @Override
                    public void onTableRetrieveError(int requestId, String errorMessage) {
                        InstallerLog.e(TAG, TABLE_READ_ERR + errorMessage);
                        publishError(FAILED_TO_READ_AP_EVAL_RESULT + errorMessage);
                    }

                    @Override
                    public void onTableFinished(int requestId) {
                        InstallerLog.i(TAG, ON_TABLE_FINISHED);
                        // AC results are written only after both walks succeed; an error in either
                        // leaves nothing stored.
                        new APePMPScanResultTable().bulkInsert(resultList);
                        stopProgress();
                    }
                });
    }



    /**
     * Reads the scan frequency list of each configured bandwidth in turn, then computes the scan wait time
     */
    private void readFrequencies() {
        if (bandwidths.size() == 0) {
            // For example, two bandwidths with 25 frequencies in total give 10 + round(7.5) = 8,
            // plus 10, for a wait of 28.
            totalWait = 10 + Math.round(0.3f * freqCount) + 5 * bandwidthCount;
            InstallerLog.d(TAG, "Bandwidths: " + bandwidthCount + " Freq: " + freqCount + " Wait: " + totalWait);
            // Once the wait is known, the chain continues by clearing the preferred-AP table.
            readPrefAPTable();
        } else {
            // Takes the next bandwidth from the front; each frequency list reply calls this method
            // again until the list is empty.
            String bandwidth = bandwidths.remove(0);
            switch (bandwidth) {
                case "5MHz":
                    getSnmpManager().get(EPMPConstants.wirelessInterfaceAttemptScanFrequencyListFive, this);
                    break;
                case "10MHz":
                    getSnmpManager().get(EPMPConstants.wirelessInterfaceAttemptScanFrequencyListTen, this);
                    break;
                case "20MHz":
                    getSnmpManager().get(EPMPConstants.wirelessInterfaceAttemptScanFrequencyListTwenty, this);
                    break;
                case "40MHz":
                    getSnmpManager().get(EPMPConstants.wirelessInterfaceAttemptScanFrequencyListForty, this);
                    break;
                case "80MHz":
                    getSnmpManager().get(EPMPConstants.wirelessInterfaceAttemptScanFrequencyListEighty, this);
                    break;
            }
        }
    }
}
