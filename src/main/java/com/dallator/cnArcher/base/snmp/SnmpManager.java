/*
 * Runs SNMP GET, SET and table reads against one device on UDP port 161, sharing a single
 * CommunityTarget held by a process-wide instance. getInstance creates that instance on first use.
 * Later calls update the target's address and community in place. Each request runs on
 * ScheduledExecutor and opens its own Snmp session. The session is closed by the response
 * callback, or on the spot if sending throws. When the "IsDemoMode" preference is true, every
 * request is handed to the superclass. SNMPResponse and SNMPTableResponse turn SNMP4J events into
 * calls on the caller's listener.
 */
package com.dallator.cnArcher.base.snmp;

import android.text.TextUtils;
import android.util.Log;

import com.dallator.cnArcher.base.concurrent.ScheduledExecutor;
import com.dallator.cnArcher.base.pref.PrefManager;
import com.dallator.cnArcher.utils.InstallerLog;
import com.dallator.cnArcher.utils.Utility;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.event.ResponseListener;
import org.snmp4j.smi.AbstractVariable;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.util.DefaultPDUFactory;
import org.snmp4j.util.TableEvent;
import org.snmp4j.util.TableListener;
import org.snmp4j.util.TableUtils;

public final class SnmpManager extends SnmpManagerDemo {

    private static final String TAG = SnmpManager.class.getSimpleName();
    /**
     * Static state shared by every caller; ipConnected and csConnected track the address and
     * community of the singleton's target, so getInstance can tell when either has changed.
     */
    private static volatile SnmpManager instance = null;
    private static volatile String ipConnected = null;

    private static final String PORT_NUMBER = "161";
    private static final String USR_HANDLED = "user_handle_object";
    private static volatile String csConnected = null;
    /**
     * Each object owns its own target, but set, get and getTable read the target of the object
     * they are called on.
     */
    private CommunityTarget communityTarget = new CommunityTarget();

    /**
     * With RETRY at 2, a request is sent up to three times, one first send and two retries, each
     * waiting TIME_OUT milliseconds.
     */
    private static final long TIME_OUT = 5000L;
    private static final int RETRY = 2;
    private static final int SNMP_VERSION = 1;

    /**
     * Used only through getInstance; a null or empty community falls back to "Canopy", and both
     * statics are recorded so later getInstance calls can compare against them.
     */
    private SnmpManager(String ip, String community) {
        if (TextUtils.isEmpty(community)) {
            csConnected = "Canopy";
        } else {
            csConnected = community;
        }
        // Setup community and destination address
        communityTarget.setCommunity(new OctetString(csConnected));
        communityTarget.setVersion(SNMP_VERSION);
        communityTarget.setAddress(new UdpAddress(ip + "/" + PORT_NUMBER));
        ipConnected = ip;
        communityTarget.setRetries(RETRY);
        communityTarget.setTimeout(TIME_OUT);
    }

    /**
     * Builds a separate object that getInstance does not track, and it leaves ipConnected and
     * csConnected unchanged. The community is used as given, with no "Canopy" fallback.
     */
    public static SnmpManager newInstance(String ip, String community) {
        return new SnmpManager(ip, community, null);
    }

    /**
     * The third argument only tells this constructor apart from the singleton one; it sets the
     * target without writing any static field.
     */
    private SnmpManager(String ip, String community, Object unUsed) {
        communityTarget.setCommunity(new OctetString(community));
        communityTarget.setVersion(SNMP_VERSION);
        communityTarget.setAddress(new UdpAddress(ip + "/" + PORT_NUMBER));
        communityTarget.setRetries(RETRY);
        communityTarget.setTimeout(TIME_OUT);
    }

    /**
     * Reads the singleton, so getInstance must have run at least once before this is called.
     */
    public static CommunityTarget getCommunityTarget() {
        return instance.communityTarget;
    }

    public static SnmpManager getInstance(String ip) {
        return getInstance(ip, null);
    }

    public static synchronized SnmpManager getInstance(String ip, String community) {
        if (Utility.isValidIP(ip)) {
            if (instance == null) {
                instance = new SnmpManager(ip, community);
            } else {
                if (!ipConnected.equals(ip)) {
                    InstallerLog.e(TAG, "changing IP to: " + ip);
                    instance.communityTarget.setAddress(new UdpAddress(ip + "/" + PORT_NUMBER));
                    ipConnected = ip;
                }
                if (!TextUtils.isEmpty(community) && !csConnected.equals(community)) {
                    InstallerLog.e(TAG, "changing CS to: " + community);
                    instance.communityTarget.setCommunity(new OctetString(community));
                    csConnected = community;
                }
            }
        } else {
            // An invalid IP throws even when an instance already exists, so callers passing user
            // input must be ready to catch IllegalArgumentException.
            throw new IllegalArgumentException("Provided argument " + ip + " is not a valid ip.");
        }
        return instance;
    }

    public static String getCurrentCommunityString() {
        return csConnected;
    }

    /**
     * A null session means the Snmp constructor failed before assignment; close failures are
     * ignored because the request has already failed.
     */
    private static void closeQuietly(Snmp snmp) {
        if (snmp == null) {
            return;
        }
        //noinspection EmptyCatchBlock
        try {
            snmp.close();
        } catch (IOException e) {
        }
    }

    /**
     * The demo-mode preference is read on every call, so switching it takes effect on the next
     * request. The listener is invoked on the executor or SNMP4J thread, not the UI thread.
     */
    @Override
    public void set(final OID oid, final AbstractVariable value, final SNMPResponseListener responseListener) {
        if (PrefManager.getInstance().getBoolean("IsDemoMode")) {
            super.set(oid, value, responseListener);
        } else {

            ScheduledExecutor.getInstance().execute(() -> {
                PDU pdu = new PDU();
                pdu.add(new VariableBinding(new OID(oid), value));
                pdu.setType(PDU.SET);
                Snmp snmp = null;
                try {
                    // A fresh transport per request; listen() must run before send so the reply
                    // can be received. On success the session stays open until SNMPResponse closes
                    // it.
                    snmp = new Snmp(new DefaultUdpTransportMapping());
                    snmp.listen();
                    ResponseListener listener = new SNMPResponse(snmp, responseListener);
                    // USR_HANDLED is attached as the request's user handle and is not read back
                    // anywhere here.
                    snmp.send(pdu, communityTarget, USR_HANDLED, listener);
                } catch (Exception e) {
                    closeQuietly(snmp);
                    InstallerLog.e(TAG, e.getMessage());
                    // Failures before or during sending are reported with the request's own
                    // bindings, so the listener always learns which OID failed.
                    responseListener.onSNMPErrorReceived(pdu.getVariableBindings(), e.getMessage());
                }
            });
        }
    }

    /**
     * Same flow as set, but with a GET PDU whose binding carries only the OID.
     */
    @Override
    public void get(final OID oid, final SNMPResponseListener responseListener) {
        if (PrefManager.getInstance().getBoolean("IsDemoMode")) {
            super.get(oid, responseListener);
        } else {
            ScheduledExecutor.getInstance().execute(() -> {
                PDU pdu = new PDU();
                pdu.add(new VariableBinding(new OID(oid)));
                pdu.setType(PDU.GET);
                Snmp snmp = null;
                try {
                    snmp = new Snmp(new DefaultUdpTransportMapping());
                    snmp.listen();
                    ResponseListener listener = new SNMPResponse(snmp, responseListener);
                    snmp.send(pdu, communityTarget, USR_HANDLED, listener);
                } catch (Exception e) {
                    closeQuietly(snmp);
                    InstallerLog.e(TAG, e.getMessage());
                    responseListener.onSNMPErrorReceived(pdu.getVariableBindings(), e.getMessage());
                }
            });
        }
    }

    /**
     * Walks the columns in colIDs with GETBULK. The null lower and upper bounds request the whole
     * table. id is passed back to every listener call so a caller can tell concurrent tables
     * apart.
     */
    @Override
    public void getTable(final int id, final OID[] colIDs, final SNMPTableResponseListener responseListener) {
        if (PrefManager.getInstance().getBoolean("IsDemoMode")) {
            super.getTable(id, colIDs, responseListener);
        } else {
            ScheduledExecutor.getInstance().execute(() -> {
                Snmp snmp = null;
                try {
                    snmp = new Snmp(new DefaultUdpTransportMapping());
                    snmp.listen();
                    TableUtils utils = new TableUtils(snmp, new DefaultPDUFactory(PDU.GETBULK));
                    TableListener listener = new SNMPTableResponse(id, snmp, responseListener);
                    utils.getTable(communityTarget, colIDs, listener, USR_HANDLED, null, null);
                } catch (Exception e) {
                    closeQuietly(snmp);
                    InstallerLog.e(TAG, e.getMessage());
                    responseListener.onTableRetrieveError(id, e.getMessage());
                }
            });
        }
    }

    /**
     * Keeps the listener weakly, so a result that arrives after the caller has been collected is
     * logged and dropped.
     */
    private static class SNMPResponse implements ResponseListener {

        private final String TAG = "SNMP";
        private Snmp snmp;
        private WeakReference<SNMPResponseListener> responseListenerWeakReference;

        SNMPResponse(Snmp snmp, SNMPResponseListener responseListener) {
            this.snmp = snmp;
            responseListenerWeakReference = new WeakReference<>(responseListener);
        }

        @Override
        public void onResponse(ResponseEvent responseEvent) {
            ((Snmp) responseEvent.getSource()).cancel(responseEvent.getRequest(), this);
            //noinspection EmptyCatchBlock
            try {
                snmp.close();
            } catch (IOException e) {
            }
            final PDU requestPDU = responseEvent.getRequest();
            PDU responsePDU = responseEvent.getResponse();
            SNMPResponseListener responseListener = responseListenerWeakReference.get();
            // SNMP4J gives a null response on timeout. Three outcomes follow: no error status
            // passes the bindings on, an error status passes them with its text, and no response
            // at all reports "Agent Timeout" with the request's bindings.
            if (responsePDU != null && responseListener != null) {
                int errorStatus = responsePDU.getErrorStatus();
                String errorText = responsePDU.getErrorStatusText();
                if (errorStatus == PDU.noError) {
                    responseListener.onSNMPResponseReceived(responsePDU.getVariableBindings());
                } else {
                    InstallerLog.e(TAG, responsePDU.toString());
                    responseListener.onSNMPErrorReceived(responsePDU.getVariableBindings(), errorText);
                }
            } else {
                if (responseListener != null) {
                    InstallerLog.e(TAG, "Agent Timeout " + requestPDU.toString());
                    responseListener.onSNMPErrorReceived(requestPDU.getVariableBindings(), "Agent Timeout");
                } else {
                    InstallerLog.d(TAG, "Response listener has garbage collected.");
                }
            }
        }

    }

    /**
     * Holds the listener strongly, unlike SNMPResponse, so the null checks only catch a null
     * passed to the constructor.
     */
    private static class SNMPTableResponse implements TableListener {

        private final String TAG = "SNMP";
        private int tableID;
        private Snmp snmp;
        private SNMPTableResponseListener listener;
        private boolean isTableTraversing;

        SNMPTableResponse(int tableID, Snmp snmp, SNMPTableResponseListener listener) {
            this.tableID = tableID;
            this.snmp = snmp;
            this.listener = listener;
        }

        /**
         * Returning true asks TableUtils for more rows; false stops the walk. Each column becomes
         * its value string, and a missing column stays null. Example: three columns with the
         * middle one absent give {"a", null, "c"}.
         */
        @Override
        public boolean next(TableEvent event) {
            isTableTraversing = true;
            if (listener == null) {
                InstallerLog.e(TAG, "SNMPTableResponseListener was garbage collected!");
                isTableTraversing = false;
                return false;
            }
            try {
                if (event != null) {
                    Log.v(TAG, event.toString());
                    String[] rowData = new String[event.getColumns().length];
                    for (int i = 0; i < rowData.length; i++) {
                        rowData[i] = event.getColumns()[i] == null ? null : event.getColumns()[i].toValueString();
                    }
                    listener.onRowReceived(tableID, rowData);
                    return true;
                } else {
                    listener.onTableRetrieveError(tableID, "SNMP Error: TableEvent Null");
                }
            } catch (Exception e) {
                InstallerLog.e(TAG, e);
                listener.onTableRetrieveError(tableID, e.getMessage());
            }
            // A null event or a thrown exception both end here, after the error has already been
            // reported.
            isTableTraversing = false;
            return false;

        }

        /**
         * Always closes the session first, so no session is left open whether or not a listener is
         * present.
         */
        @Override
        public void finished(TableEvent event) {
            isTableTraversing = false;
            //noinspection EmptyCatchBlock
            try {
                snmp.close();
            } catch (IOException e) {
            }
            if (listener == null) {
                InstallerLog.e(TAG, "SNMPTableResponseListener garbage collected!");
                return;
            }
            if (event != null) {
                // Status -1 is reported as an agent timeout and -4 as an exception; any other
                // non-OK status goes to the default branch with the event's error message.
                switch (event.getStatus()) {
                    case TableEvent.STATUS_OK:
                        InstallerLog.d(TAG, "Table retrieved successfully.");
                        listener.onTableFinished(tableID);
                        break;
                    case -1:
                        String msg = "Agent Timeout: " + event.getErrorMessage();
                        InstallerLog.e(TAG, msg);
                        listener.onTableRetrieveError(tableID, msg);
                        break;
                    case -4:
                        msg = "Exception: " + event.getException().getMessage();
                        InstallerLog.e(TAG, msg);
                        listener.onTableRetrieveError(tableID, msg);
                        break;
                    default:
                        msg = "Unknown Error: " + event.getErrorMessage();
                        InstallerLog.e(TAG, msg);
                        listener.onTableRetrieveError(tableID, msg);
                        break;
                }
            } else {
                InstallerLog.e(TAG, "TableEvent NULL");
                listener.onTableRetrieveError(tableID, "TableEvent NULL");
            }
        }

        /**
         * Reports the flag that next sets on entry and that both next (when it stops) and finished
         * clear.
         */
        @Override
        public boolean isFinished() {
            return isTableTraversing;
        }
    }

}
