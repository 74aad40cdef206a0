/*
 * Runs a timed spectrum analysis on a PMP subscriber module over SNMP and stores the results.
 * onCreate sets the analysis duration, and the reply to that set triggers setting the action OID
 * to 1 and then polling that OID at a fixed rate. A status of 4 stops polling and fetches the XML
 * results through SpectrumAnalysisHelper, which replace every row in SpectrumTable; statuses 7 and
 * 3 stop polling and report an error. Progress is ended on the attached activity, which is held
 * weakly so the calls are skipped after detach.
 */
package com.dallator.cnArcher.features.spectrum;

import android.content.Context;
import android.os.Bundle;

import com.dallator.cnArcher.base.snmp.SNMPResponseListener;
import com.dallator.cnArcher.base.snmp.SnmpConstants;
import com.dallator.cnArcher.base.ui.CambiumBaseActivity;
import com.dallator.cnArcher.base.ui.CambiumBaseFragment;
import com.dallator.cnArcher.database.SpectrumTable;
import com.dallator.cnArcher.model.SMType;
import com.dallator.cnArcher.utils.InstallerLog;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Future;

import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;

public class SpectrumFragment extends CambiumBaseFragment implements SNMPResponseListener {
    public static final String TAG = SpectrumFragment.class.getSimpleName();
    /**
     * Period passed to getAtFixedRate; its time unit is set by the SNMP manager.
     */
    private static final int INTERVAL_SCHEDULE = 5;
    /**
     * Handle of the polling task; null until the duration set has been answered.
     */
    private Future<?> future;
    /**
     * Starts as a reference to null so that get() returns null before attach.
     */
    private WeakReference<CambiumBaseActivity> mActivity = new WeakReference<>(null);

    public static SpectrumFragment newInstance(SMType smType) {

        Bundle args = new Bundle();

        SpectrumFragment fragment = new SpectrumFragment();
        args.putSerializable("SM_TYPE", smType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A retained fragment is not recreated on configuration changes, so the SNMP set and the
        // polling future survive rotation instead of starting again.
        setRetainInstance(true);
        final SMType smType = (SMType) getArguments().getSerializable("SM_TYPE");

        // For any other type, nothing is sent and no polling starts.
        if (smType == SMType.PMP) {
            setSpectrumAnalysisTime();
        } else {
            showSnackbar("not supported for ePMP");
        }
    }

    private void setSpectrumAnalysisTime() {
        getSnmpManager().setInt(SnmpConstants.timedSpectrumAnalysisDurationBox, 10, this);
    }

    private void scheduleSpectrumAnalysisStatusCalls() {
        future = getSnmpManager().getAtFixedRate(SnmpConstants.spectrumAnalysisActionBox, this, INTERVAL_SCHEDULE);
    }

    private void stopSpectrumAnalysisStatusCalls() {
        // cancel(true) also interrupts the polling task if it is running at that moment.
        if (future != null && !future.isCancelled()) {
            future.cancel(true);
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must be a CambiumBaseActivity, or this cast throws.
        mActivity = new WeakReference<>((CambiumBaseActivity) getActivity());
    }

    @Override
    public void onDetach() {
        mActivity = new WeakReference<>(null);
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        // Stops polling so the scheduled task no longer calls back into a destroyed fragment.
        stopSpectrumAnalysisStatusCalls();
        super.onDestroy();
    }

    @Override
    public void onSNMPResponseReceived(Vector<? extends VariableBinding> value) {
        // Only the first binding is read; each request here carries a single OID.
        final String response = value.get(0).toValueString();
        final OID oid = value.get(0).getOid();

        if (SnmpConstants.timedSpectrumAnalysisDurationBox.equals(oid)) {
            // The analysis is started only after the duration set has been acknowledged, and
            // polling begins after the start request.
            getSnmpManager ().setInt (SnmpConstants.spectrumAnalysisActionBox, 1,this);

            scheduleSpectrumAnalysisStatusCalls();
        } else if (SnmpConstants.spectrumAnalysisActionBox.equals(oid)) {
            // "7": analyzer not ready, "3": idle without results, "4": results available
            switch (response) {
                case "7":
                    stopSpectrumAnalysisStatusCalls();
                    showSnackbar("Spectrum Analyzer not ready.");
                    publishError("Spectrum Analyzer not ready.");
                    break;
                case "3":
                    stopSpectrumAnalysisStatusCalls();
                    showSnackbar("Idle, no Spectrum Analysis results.");
                    publishError("Idle, no Spectrum Analysis results.");
                    break;
                case "4":
                    // Polling stops before the fetch, so later polls do not start more fetches;
                    // any status not matched above leaves polling running.
                    stopSpectrumAnalysisStatusCalls();
                    handleSpectrumResults();
                    break;
            }

        }
    }

    private void handleSpectrumResults() {
        SpectrumAnalysisHelper.getInstance().getSpectrumAnalysis(new SpectrumAnalysisHelper.SpectrumAnalysisCallback() {
            @Override
            public void onResultReceived(List<SpectrumData> data) {
                SpectrumTable spectrumTable = new SpectrumTable();

                // Old rows are deleted first, so the table holds only the latest run.
                spectrumTable.deleteAll();
                spectrumTable.bulkInsert(data);
                if (mActivity.get() != null) {
                    mActivity.get().stopProgress(true);
                }
            }

            @Override
            public void onResultError(String message) {
                if (mActivity.get() != null) {
                    mActivity.get().stopProgressWithError(message);
                }
            }
        });
    }

    /**
     * SNMP errors are ignored; polling, if started, continues, and progress is not ended here.
     */
    @Override
    public void onSNMPErrorReceived(Vector<? extends VariableBinding> value, String error) {
    }


    /**
     * Logs the message and ends progress with an error on the activity if it is still attached;
     * callers show the snackbar themselves.
     */
    private void publishError(final String message) {
        InstallerLog.e(TAG, message);

        if (mActivity.get() != null) {
            mActivity.get().stopProgressWithError(message);
        }
    }

}
