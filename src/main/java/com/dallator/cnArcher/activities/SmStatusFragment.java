/*
 * Polls a subscriber module's link state and, once the link is up, reads a chain of follow-up
 * values one after another. It reports each value to the hosting activity through
 * SmStatusFragmentCallback. startStatusUpdates hands a session-state read to either the SNMP
 * manager or the Ranger HTTP helper and keeps the returned Future so stopStatusUpdates can cancel
 * it. Each response handler publishes its value and then issues the next read, so the chain starts
 * again whenever a poll reports a registered or connected state. All results pass through
 * publishResponse, which drops them while mCallback is null; onPause clears mCallback, and
 * onCreate, onAttach and onResume set it. snmpResponseListener is shared: sendRequest sends
 * follow-up reads to whichever listener startStatusUpdates last selected.
 */
package com.dallator.cnArcher.activities;

import android.content.Context;
import android.os.Bundle;

import com.dallator.cnArcher.R;
import com.dallator.cnArcher.base.snmp.EPMPConstants;
import com.dallator.cnArcher.base.snmp.PTPConstants;
import com.dallator.cnArcher.base.snmp.SNMPResponseListener;
import com.dallator.cnArcher.base.snmp.SnmpConstants;
import com.dallator.cnArcher.base.ui.CambiumBaseFragment;
import com.dallator.cnArcher.features.cnRanger.EndPoints;
import com.dallator.cnArcher.features.ptp.PTPUtils;
import com.dallator.cnArcher.model.SMType;
import com.dallator.cnArcher.utils.EPMPUtils;
import com.dallator.cnArcher.utils.RangerHttpHelper;
import com.dallator.cnArcher.utils.RangerUtils;
import com.dallator.cnArcher.utils.Utility;

import java.util.Vector;
import java.util.concurrent.Future;

import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A headless fragment that periodically polls the current status
 * of an SM (calls SmStatusFragmentCallback with data updates).
 */
public class SmStatusFragment extends CambiumBaseFragment {

    public static final String TAG = SmStatusFragment.class.getSimpleName();

    /**
     * Argument key for the desired type of device (PMP, ePMP, PTP or cnRanger).
     */
    private static final String PARAM_SM_TYPE = "SM_TYPE";

    /**
     * A constant indicating that the CODE_SM_STATE_CHANGED event is ready
     */
    private final int CODE_SM_STATE_CHANGED = 1;

    /**
     * A constant indicating that the CODE_SM_COLOR_CODE_DETECTED event is ready
     */
    private final int CODE_SM_COLOR_CODE_DETECTED = 2;

    /**
     * A constant indicating that the CODE_SM_FREQUENCY_DETECTED event is ready
     */
    private final int CODE_SM_FREQUENCY_DETECTED = 3;

    /**
     * A constant indicating that the CODE_SM_BANDWIDTH_DETECTED event is ready
     */
    private final int CODE_SM_BANDWIDTH_DETECTED = 4;

    /**
     * A constant indicating that the CODE_SM_NOT_DETECTED event is ready
     */
    private final int CODE_SM_NOT_DETECTED = 5;

    /**
     * A constant indicating that the CODE_SM_IMEI_DETECTED event is ready
     */
    private final int CODE_SM_IMEI_DETECTED = 6;

    /**
     * A reference to the most recently attached callback (or null if none)
     */
    private volatile SmStatusFragmentCallback mCallback;

    /**
     * Indicates the device type of the fragment, i.e. PMP, ePMP, PTP or cnRanger
     */
    private SMType smType;

    /**
     * Bandwidth labels, indexed by the reported bandwidth value
     */
    private String[] mAllBandwidths;

    /**
     * A callback listener for SNMP requests & responses
     */
    private SNMPResponseListener snmpResponseListener;

    /**
     * Handle returned by getAtFixedRate; startStatusUpdates replaces it and stopStatusUpdates
     * cancels it.
     */
    private Future<?> future;

    // Listeners

    /**
     * SNMP Listener for PMP Link
     */
    private SNMPResponseListener pmpListener = new SNMPResponseListener() {
        @Override
        public void onSNMPResponseReceived(Vector<? extends VariableBinding> vector) {
            // Only the first binding is read; its OID tells which step of the chain this response
            // answers.
            OID oid = vector.get(0).getOid();
            // Concatenating with "" turns the variable into its text form, and a null variable
            // becomes "null".
            String value = vector.get(0).getVariable() + "";

            // A "Not Detected" session status goes to onSMNotDetected. Any other text is a state
            // change, and only REGISTERED, compared ignoring case, starts the colour code →
            // frequency → bandwidth chain.
            if (oid.equals(SnmpConstants.sessionStatus)) {
                if ("Not Detected".equalsIgnoreCase(value)) {
                    publishResponse(CODE_SM_NOT_DETECTED, value);
                } else {
                    publishResponse(CODE_SM_STATE_CHANGED, value);
                    if (value.equalsIgnoreCase("REGISTERED")) {
                        getColorCode();
                    }
                }
            } else if (oid.equals(SnmpConstants.currentColorCode)) {
                publishResponse(CODE_SM_COLOR_CODE_DETECTED, value);
                // The next step is requested only after this one arrives, so the three reads never
                // run in parallel.
                getFrequency();
            } else if (oid.equals(SnmpConstants.currentChannelFreq)) {
                publishResponse(CODE_SM_FREQUENCY_DETECTED, value);
                getBandwidth();
            } else if (oid.equals(SnmpConstants.currentBandwidth)) {
                // convert bandwidth values from index
                int bandwidth = Utility.parseStringToInt(value);
                // The reported bandwidth is a 1-based index into the bandwidth3 string array. For
                // example, 3 publishes mAllBandwidths[2], while 0 or a negative number publishes
                // the raw text.
                if (bandwidth > 0) {
                    // indexing starts from 1
                    String strBandwidth = mAllBandwidths[bandwidth - 1];
                    publishResponse(CODE_SM_BANDWIDTH_DETECTED, strBandwidth);
                } else {
                    // can not convert index to value, sending as received.
                    publishResponse(CODE_SM_BANDWIDTH_DETECTED, value);
                }

            }
        }

        @Override
        public void onSNMPErrorReceived(Vector<? extends VariableBinding> vector, String name) {
            // An error on any request in the chain, including the periodic status read, is
            // reported as not detected with the name supplied by the SNMP layer.
            publishResponse(CODE_SM_NOT_DETECTED, name);
        }
    };

    /**
     * SNMP Listener for ePMP Link
     */
    private SNMPResponseListener ePMPListener = new SNMPResponseListener() {
        @Override
        public void onSNMPResponseReceived(Vector<? extends VariableBinding> vector) {
            OID oid = vector.get(0).getOid();
            String value = vector.get(0).getVariable() + "";

            if (oid.equals(EPMPConstants.wirelessInterfaceConnectionState)) {
                // EPMPUtils maps the raw connection state to text. Only an exact "REGISTERED"
                // starts the chain, and it begins with the connected AP instead of a colour code.
                String connectionStatus = EPMPUtils.getSessionStatus(value);
                publishResponse(CODE_SM_STATE_CHANGED, connectionStatus);
                if ("REGISTERED".equals(connectionStatus))
                    getSSId();
            } else if (oid.equals(EPMPConstants.cambiumSTAConnectedAP)) {
                // On ePMP the connected AP value is delivered through the colour-code event.
                publishResponse(CODE_SM_COLOR_CODE_DETECTED, value);
                getFrequency();
            } else if (oid.equals(EPMPConstants.cambiumSTAConnectedRFFrequency)) {
                publishResponse(CODE_SM_FREQUENCY_DETECTED, value);
                getBandwidth();
            } else if (oid.equals(EPMPConstants.cambiumSTAConnectedRFBandwidth)) {
                String strBandwidth = EPMPUtils.getBandwidth(value);
                publishResponse(CODE_SM_BANDWIDTH_DETECTED, strBandwidth);
            }
        }

        @Override
        public void onSNMPErrorReceived(Vector<? extends VariableBinding> vector, String name) {
            publishResponse(CODE_SM_NOT_DETECTED, name);
        }
    };

    /**
     * SNMP Listener for PTP Link
     */
    private SNMPResponseListener ptpListener = new SNMPResponseListener() {
        @Override
        public void onSNMPResponseReceived(Vector<? extends VariableBinding> vector) {
            final OID oid = vector.get(0).getOid();

            final Variable variable = vector.get(0).getVariable();
            if (PTPConstants.INSTANCE.getLinkSessState().equals(oid)) {
                String connectionStatus;
                // The PTP link state is an integer, and only 1 starts the chain. PTP calls
                // sendRequest with its own OIDs because getFrequency and getBandwidth only choose
                // between the ePMP and PMP OIDs.
                connectionStatus = PTPUtils.INSTANCE.getSessionStatus(variable.toInt());
                publishResponse(CODE_SM_STATE_CHANGED, connectionStatus);
                if (variable.toInt() == 1) {
                    sendRequest(PTPConstants.INSTANCE.getRadioColorCode());
                }
            } else if (PTPConstants.INSTANCE.getRadioColorCode().equals(oid)) {
                publishResponse(CODE_SM_COLOR_CODE_DETECTED, variable.toString());
                sendRequest(PTPConstants.INSTANCE.getCurrentRadioFreqCarrier());
            } else if (PTPConstants.INSTANCE.getCurrentRadioFreqCarrier().equals(oid)) {
                publishResponse(CODE_SM_FREQUENCY_DETECTED, variable.toString());
                sendRequest(PTPConstants.INSTANCE.getBandwidth());
            } else if (PTPConstants.INSTANCE.getBandwidth().equals(oid)) {
                // The bandwidth id is turned into a label by PTPUtils. Unlike PMP, there is no
                // 1-based array lookup here.
                int bandwidthId = variable.toInt();
                String strBandwidth = PTPUtils.INSTANCE.getBandwidth(bandwidthId);
                publishResponse(CODE_SM_BANDWIDTH_DETECTED, strBandwidth);
            }
        }

        @Override
        public void onSNMPErrorReceived(Vector<? extends VariableBinding> vector, String error) {
            // As with the other device types, any SNMP error ends in onSMNotDetected.
            publishResponse(CODE_SM_NOT_DETECTED, error);
        }
    };


    public static SmStatusFragment newInstance(SMType smType) {
        Bundle args = new Bundle();
        // UNKNOWN is stored as PMP, so a fragment created for an unknown device polls with the PMP
        // OIDs and listener.
        args.putSerializable(SmStatusFragment.PARAM_SM_TYPE, smType == SMType.UNKNOWN ? SMType.PMP : smType);
        SmStatusFragment fragment = new SmStatusFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host activity must implement the callback, otherwise creation fails at once.
        if (getActivity() == null || !(getActivity() instanceof SmStatusFragmentCallback)) {
            throw new IllegalStateException("Activity must implement the SmStatusFragmentCallback.");
        } else {
            mCallback = (SmStatusFragmentCallback) getActivity();
        }

        // fetch SM type
        smType = (SMType) getArguments().getSerializable(PARAM_SM_TYPE);

        // Initialize listener
        if (smType == SMType.ePMP) {
            snmpResponseListener = ePMPListener;
        } else {
            // Every type except ePMP starts with the PMP listener here. startStatusUpdates assigns
            // the PTP listener before any PTP request is sent.
            snmpResponseListener = pmpListener;
        }

        // A retained instance skips onCreate when the activity is recreated. onAttach then points
        // mCallback at the new activity, and the bandwidth labels loaded below stay in place.
        setRetainInstance(true);

        // fetch out bandwidth from array resource
        mAllBandwidths = getResources().getStringArray(R.array.bandwidth3);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Repeats the onCreate check for each activity the retained fragment is attached to.
        if (getActivity() == null || !(getActivity() instanceof SmStatusFragmentCallback)) {
            throw new IllegalStateException("Activity must implement the SmStatusFragmentCallback.");
        } else {
            mCallback = (SmStatusFragmentCallback) getActivity();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cast without a check because onAttach has already verified this activity.
        mCallback = (SmStatusFragmentCallback) getActivity();
        this.startStatusUpdates();
    }

    @Override
    public void onPause() {
        // The callback is cleared before polling stops, so responses from requests still in flight
        // after pause are dropped in publishResponse.
        mCallback = null;
        this.stopStatusUpdates();
        super.onPause();
    }

    /**
     * Initiate status updates at fixed rate
     */
    public void startStatusUpdates() {
        // Cancels any earlier poll first, so calling this twice, as onResume does after a manual
        // start, never leaves two polls running.
        stopStatusUpdates();

        // With no device type nothing is started and future keeps its previous, cancelled value.
        if (smType != null) {
            // fire fixed rate
            if (smType == SMType.cnRanger) {
                // cnRanger is polled over HTTP instead of SNMP: the connection-status endpoint is
                // requested with period value 10, and its results go to cnRangerListener.
                future = RangerHttpHelper.Companion.getInstance()
                        .getAtFixedRate("tyndallradio/smRadio.0/connectionStatusStr.0", "GET", cnRangerListener, 10L);
            } else {
                OID request;
                switch (smType) {
                    case PMP:
                        request = SnmpConstants.sessionStatus;
                        snmpResponseListener = pmpListener;
                        break;
                    case ePMP:
                        request = EPMPConstants.wirelessInterfaceConnectionState;
                        snmpResponseListener = ePMPListener;
                        break;
                    case PTP:
                        request = PTPConstants.INSTANCE.getLinkSessState();
                        snmpResponseListener = ptpListener;
                        break;
                    default:
                        // Any other type reports not detected and returns before a poll is
                        // scheduled.
                        publishResponse(CODE_SM_NOT_DETECTED, "Unsupported Device Type: " + smType);
                        return;
                }

                // The listener chosen above is also kept in snmpResponseListener, so follow-up
                // reads from sendRequest reach the same handler.
                future = getSnmpManager().getAtFixedRate(request, snmpResponseListener, 2L);
            }
        }
    }

    public void stopStatusUpdates() {
        // cancel(true) may interrupt a running read. A Future that is already cancelled is
        // skipped, so repeated calls are harmless.
        if (future != null && !future.isCancelled()) {
            future.cancel(true);
        }
    }

    /**
     * Fetch color code
     */
    private void getColorCode() {
        sendRequest(SnmpConstants.currentColorCode);
    }

    /**
     * Fetch ssid of ap
     */
    private void getSSId() {
        sendRequest(EPMPConstants.cambiumSTAConnectedAP);
    }

    /**
     * Fetch frequency
     */
    private void getFrequency() {
        // PMP and PTP both reach the else branch here, but only PMP and ePMP responses call this
        // method.
        OID oid = smType == SMType.ePMP ? EPMPConstants.cambiumSTAConnectedRFFrequency : SnmpConstants.currentChannelFreq;
        sendRequest(oid);
    }

    /**
     * Fetch bandwidth
     */
    private void getBandwidth() {
        OID oid = smType == SMType.ePMP ? EPMPConstants.cambiumSTAConnectedRFBandwidth : SnmpConstants.currentBandwidth;
        sendRequest(oid);
    }

    /**
     * Fetch value corresponding to supplied oid
     *
     * @param oid OID to fetch value for
     */
    private void sendRequest(OID oid) {
        // The response comes back asynchronously to the listener that is current when the request
        // is made.
        getSnmpManager().get(oid, snmpResponseListener);
    }

    /**
     * 1. state changed 2. color code detected 3. frequency detected 4. bandwidth detected
     * 5. not detected 6. imei detected
     *
     * @param requestCode request code indicating type.
     * @param data        response data.
     */
    private void publishResponse(int requestCode, String data) {
        // The volatile field is copied to a local so that an onPause on another thread cannot null
        // it between the check and the call.
        final SmStatusFragmentCallback mCallback = this.mCallback;
        if (mCallback != null) {
            // Request codes not listed here are ignored.
            switch (requestCode) {
                case CODE_SM_STATE_CHANGED:
                    // session state changed
                    mCallback.onSMStateChanged(data, smType);
                    break;
                case CODE_SM_COLOR_CODE_DETECTED:
                    // color code detected
                    mCallback.onSMColorCodeDetected(data);
                    break;
                case CODE_SM_NOT_DETECTED:
                    // sm not detected
                    mCallback.onSMNotDetected(data);
                    break;
                case CODE_SM_FREQUENCY_DETECTED:
                    mCallback.onSMFrequencyDetected(data);
                    break;
                case CODE_SM_BANDWIDTH_DETECTED:
                    mCallback.onSMBandwidthDetected(data);
                    break;
                case CODE_SM_IMEI_DETECTED:
                    mCallback.onSMImeiDetected(data);
                    break;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the poll when the retained fragment is finally destroyed, in case onPause did not.
        stopStatusUpdates();
    }

    private Callback<String> cnRangerListener = new Callback<String>() {
        @Override
        public void onResponse(Call<String> call, Response<String> response) {
            // The endpoint is recovered from the request URL, and encoded slashes are turned back
            // into "/" so it matches the case labels below.
            String request = call.request().url().toString();
            String endPoint = EndPoints.Companion.getEndpointFromUrl(request).replaceAll("%2F", "/");

            // An empty body at any step counts as not detected and ends the chain.
            if (response.body() == null) {
                publishResponse(CODE_SM_NOT_DETECTED, "Not Detected");
            } else {
                try {
                    // Quotes are stripped from the body, so "\"CONNECTED\"" becomes CONNECTED.
                    String responseBody = response.body().replace("\"", "");

                    // Order of the chain: status → frequency → bandwidth → PCI, which is published
                    // as the colour code → IMEI. Each case requests the next endpoint with this
                    // same listener, and unmatched endpoints are ignored.
                    switch (endPoint) {
                        case "tyndallradio/smRadio.0/connectionStatusStr.0": {
                            // Any status other than CONNECTED, compared ignoring case, is reported
                            // as not detected and stops the chain.
                            if (responseBody.equalsIgnoreCase("CONNECTED")) {
                                publishResponse(CODE_SM_STATE_CHANGED, responseBody);
                                RangerHttpHelper.Companion.getInstance().getEndpoint("tyndallradio/smRadio.0/selectedFrequency.0", cnRangerListener);
                            } else {
                                publishResponse(CODE_SM_NOT_DETECTED, "Not Detected");
                            }
                            break;
                        }
                        case "tyndallradio/smRadio.0/selectedFrequency.0": {
                            publishResponse(CODE_SM_FREQUENCY_DETECTED, responseBody);
                            RangerHttpHelper.Companion.getInstance().getEndpoint("tyndallradio/smRadio.0/bandwidth.0", cnRangerListener);
                            break;
                        }
                        case "tyndallradio/smRadio.0/bandwidth.0": {
                            // RangerUtils converts the raw bandwidth value to its label before it
                            // is published.
                            String strBandwidth = RangerUtils.getBandwidth(responseBody);
                            publishResponse(CODE_SM_BANDWIDTH_DETECTED, strBandwidth);
                            RangerHttpHelper.Companion.getInstance().getEndpoint("tyndallradio/smRadio.0/selectedPci.0", cnRangerListener);
                            break;
                        }
                        case "tyndallradio/smRadio.0/selectedPci.0": {
                            publishResponse(CODE_SM_COLOR_CODE_DETECTED, responseBody);
                            RangerHttpHelper.Companion.getInstance().getEndpoint("tyndallradio/smRadio.0/imei.0", cnRangerListener);
                            break;
                        }
                        case "tyndallradio/smRadio.0/imei.0": {
                            publishResponse(CODE_SM_IMEI_DETECTED, responseBody);
                            break;
                        }
                    }
                } catch (Exception e) {
                    // Any exception while handling or chaining is reported as not detected, and no
                    // further request is made.
                    publishResponse(CODE_SM_NOT_DETECTED, "Not Detected");
                }
            }

        }

        @Override
        public void onFailure(Call<String> call, Throwable t) {
            // A network failure on any endpoint ends the chain with not detected.
            publishResponse(CODE_SM_NOT_DETECTED, "Not Detected");
        }
    };

    /**
     * A callback interface that all activities using this fragment must implement.
     */
    public interface SmStatusFragmentCallback {

        /**
         * Called with the state text and the fragment's device type, so the host can read the
         * state in the right device context.
         */
        void onSMStateChanged(String state, SMType smType);

        void onSMColorCodeDetected(String colorCode);

        void onSMFrequencyDetected(String frequency);

        void onSMBandwidthDetected(String bandwidth);

        void onSMImeiDetected(String val);

        /**
         * Receives error names, error messages or the literal "Not Detected".
         */
        void onSMNotDetected(String message);
    }
}
