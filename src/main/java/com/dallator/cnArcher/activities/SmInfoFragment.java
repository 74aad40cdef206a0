/*
 * Builds one SMInfo for a subscriber module by chaining single requests, where each reply handler
 * stores one value and then issues the next request. startRequests picks the chain from the
 * SMType. ePMP runs hardware info, MSN, ESN, software, effective antenna gain and then minimum
 * antenna gain. PMP starts at platform version, other SNMP types start at product name, and
 * cnRanger walks HTTP endpoints through cnRangerListener. The listener field decides which handler
 * receives the replies to shared helpers such as getMSN, and the result or an error goes to the
 * attached activity through ISMInfoCollected.
 */
package com.dallator.cnArcher.activities;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.dallator.cnArcher.base.logger.Log;
import com.dallator.cnArcher.base.snmp.EPMPConstants;
import com.dallator.cnArcher.base.snmp.SNMPResponseListener;
import com.dallator.cnArcher.base.snmp.SnmpConstants;
import com.dallator.cnArcher.base.ui.CambiumBaseFragment;
import com.dallator.cnArcher.features.cnRanger.EndPoints;
import com.dallator.cnArcher.model.SMInfo;
import com.dallator.cnArcher.model.SMType;
import com.dallator.cnArcher.utils.EPMPUtils;
import com.dallator.cnArcher.utils.InstallerLog;
import com.dallator.cnArcher.utils.RangerHttpHelper;
import com.dallator.cnArcher.utils.Utility;

import java.util.Vector;

import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The instance is retained, so a request chain that is still running keeps this fragment, its
 * listeners and smInfo across activity recreation.
 */
public class SmInfoFragment extends CambiumBaseFragment {

    public static final String TAG = SmInfoFragment.class.getSimpleName();

    private ISMInfoCollected mInterface;

    /**
     * A single object that every handler writes into as replies arrive. startRequests does not
     * replace it, so values from an earlier run stay until a new reply overwrites them.
     */
    private volatile SMInfo smInfo = new SMInfo();
    private volatile SMType smType;

    /**
     * Set only in startRequests and read by every SNMP helper except getAntennaGain, so a helper's
     * reply goes to the handler chosen for the current type.
     */
    private SNMPResponseListener listener;

    /**
     * The hosting activity must implement this. onSuccess and onError forward to it only while the
     * fragment is attached.
     */
    public interface ISMInfoCollected {
        void onSMInfoCollected(SMInfo smInfo);
        void onSMInfoCollectedError(String errorMsg);
    }

    /**
     * The type is stored under "SM_TYPE" for onCreate to read. startRequests can later replace it
     * with the type it is given.
     */
    public static SmInfoFragment newInstance(SMType smType) {
        Bundle args = new Bundle();
        args.putSerializable("SM_TYPE", smType);
        SmInfoFragment fragment = new SmInfoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);

        // getArguments is null when the fragment was not built through newInstance, and this cast
        // would then throw.
        smType = (SMType) getArguments().getSerializable("SM_TYPE");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d(TAG, "onAttach");
        // Fails fast on attach, so an activity that cannot receive results is caught at once
        // rather than the results being dropped.
        if (getActivity() == null || !(getActivity() instanceof ISMInfoCollected)) {
            throw new IllegalStateException(
                    "Activity must implement the ISMInfoCollected interface.");
        }

        mInterface = (ISMInfoCollected) getActivity();
    }

    @Override
    public void onDetach() {
        Log.d(TAG, "onDetach");
        // Cleared so that replies arriving after detach are ignored by onSuccess and onError
        // instead of reaching a stale activity.
        mInterface = null;
        super.onDetach();
    }

    /**
     * Starts the chain. Only the first request is sent here, and each reply handler triggers the
     * next one until onSuccess or onError ends it.
     */
    public void startRequests(SMType smType) {
        this.smType = smType;

        if (this.smType == SMType.ePMP) {
            this.listener = ePMPListener;
            getHardwareInfo();
        } else if (this.smType == SMType.PMP) {
            this.listener = pmpListener;
            getPlatformVersion();
        } else {
            // PTP runs the PMP chain from the product name; cnRanger goes over HTTP through
            // cnRangerListener and does not use the SNMP listener.
            this.listener = pmpListener;
            getProductName();
        }
    }

    private void getPlatformVersion() {
        getSnmpManager().get(SnmpConstants.platformVer, listener);
    }

    private void getBoxType() {
        getSnmpManager().get(SnmpConstants.whispBoxP11FPGAType, listener);
    }

    private void getProductName() {
        // cnRanger reads the product name over HTTP, and every later cnRanger step stays in
        // cnRangerListener's switch.
        if (smType == SMType.cnRanger) {
            RangerHttpHelper.Companion.getInstance().
                    getEndpoint("product/info.0/productName.0", cnRangerListener);
        } else {
            getSnmpManager().get(SnmpConstants.productTypeName, listener);
        }
    }

    private void getDeviceType() {
        getSnmpManager().get(SnmpConstants.boxDeviceTypeID, listener);
    }

    private void getFrequency() {
        getSnmpManager().get(SnmpConstants.boxFrequency, listener);
    }

    private void getMSN() {
        // ePMP and PMP keep the serial number under different OIDs, so each chain's handler has
        // its own branch that matches the OID asked for here.
        OID oid = smType == SMType.ePMP ? EPMPConstants.cambiumEPMPMSN : SnmpConstants.radioMSN;
        getSnmpManager().get(oid, listener);
    }

    private void getESN() {
        OID oid = smType == SMType.ePMP ? EPMPConstants.cambiumESN : SnmpConstants.whispBoxEsn;

        getSnmpManager().get(oid, listener);
    }

    private void getSoftware() {
        OID oid = smType == SMType.ePMP ? EPMPConstants.cambiumCurrentSWInfo :
                SnmpConstants.whispBoxSoftwareVer;

        getSnmpManager().get(oid, listener);
    }

    private void getHardwareInfo() {
        getSnmpManager().get(EPMPConstants.cambiumHWInfo, listener);
    }

    private void getAntType(){
        getSnmpManager().get(SnmpConstants.antType, listener);
    }

    private void onSuccess() {
        // Copied into a local so a detach between the null check and the call cannot clear the
        // reference in between.
        ISMInfoCollected mInterface = this.mInterface;
        if (mInterface != null) {
            mInterface.onSMInfoCollected(this.smInfo);
        }
    }

    private void onError(String errorMsg) {
        ISMInfoCollected mInterface = this.mInterface;
        if (mInterface != null) {
            mInterface.onSMInfoCollectedError(errorMsg);
        }
    }

    private SNMPResponseListener pmpListener = new SNMPResponseListener() {
        @Override
        public void onSNMPResponseReceived(Vector<? extends VariableBinding> vbs) {
            // Only the first binding is read, because each request asks for one OID.
            OID oid = vbs.get(0).getOid();
            String value = "" + vbs.get(0).getVariable();
            // Replies are dispatched by OID. A reply whose OID matches no branch ends the chain
            // with no callback.
            if (oid.equals(SnmpConstants.platformVer)) {
                InstallerLog.i(TAG, "platformVer: " + value);

                // A non-numeric reply is kept as -1. For example "15" gives 15, while "abc"
                // throws, is caught and gives -1.
                int platformVersion = -1;
                try {
                    platformVersion = Integer.valueOf(value);
                } catch (NumberFormatException  nfe) {
                    platformVersion = -1;
                }

                // The product code is fixed to "PMP" only on this branch. Chains that begin at
                // product name do not set it here.
                smInfo.setProductCode("PMP");
                smInfo.setPlatformVersion(platformVersion);
                getBoxType();
            } else if (oid.equals(SnmpConstants.whispBoxP11FPGAType)) {
                InstallerLog.i(TAG, "whispBoxP11FPGAType: " + value);

                smInfo.setBoxType(value);
                // For PMP this goes to the SNMP product-type request, because smType is not
                // cnRanger.
                getProductName();
            } else if (oid.equals(SnmpConstants.productTypeName)) {
                InstallerLog.i(TAG, "productTypeName: " + "Radio hardware model: " + value);

                smInfo.setProductType(value);
                getDeviceType();
            } else if (oid.equals(SnmpConstants.boxDeviceTypeID)) {
                InstallerLog.i(TAG, "boxDeviceTypeID: " + value);

                smInfo.setDeviceID(value);
                getFrequency();
            } else if (oid.equals(SnmpConstants.boxFrequency)) {
                InstallerLog.i(TAG, "boxFrequency: " + value);

                smInfo.setFrequency(value);
                getMSN();
            } else if (oid.equals(SnmpConstants.radioMSN)) {
                InstallerLog.i(TAG, "radioMSN: " + value);

                smInfo.setMsn(value);
                getESN();
            } else if (oid.equals(SnmpConstants.whispBoxEsn)) {
                InstallerLog.i(TAG, "whispBoxEsn: " + value);

                smInfo.setEsn(value);
                getSoftware();
            } else if (oid.equals(SnmpConstants.whispBoxSoftwareVer)) {
                InstallerLog.i(TAG, "whispBoxSoftwareVer: " + "Radio software version: " + value);

                smInfo.setSoftwareVersion(value);

                getAntType();

            } else if(oid.equals(SnmpConstants.antType)){
                InstallerLog.i(TAG, "antType: " + value);

                smInfo.setAntType(Utility.parseStringToInt(value));

                // Only 450b units with antenna type 0 make one more request for antenna gain
                // before completing. All others finish here.
                if(is450bDevice()) {
                    getAntennaGain();
                }else{
                    onSuccess();
                }
            } else if(oid.equals(SnmpConstants.antennaGain)) {
                InstallerLog.d(TAG, "antennaGain: " + value);
                smInfo.setAntenaGain(value);
                onSuccess();
            }
        }

        @Override
        public void onSNMPErrorReceived(Vector<? extends VariableBinding> vbs, String errorResponse) {
            OID oid = vbs.get(0).getOid();
            // Agent timeouts get an extra log entry for the OID. Every error, whatever its kind,
            // reports the same "Not Detected" to the activity.
            if (errorResponse.contains("Agent Timeout")) {
                logAgentTimeout(oid);
            }
            InstallerLog.e(TAG, oid.toString() + " ERR: " + errorResponse);
            onError("Not Detected");
        }
    };

    private SNMPResponseListener ePMPListener = new SNMPResponseListener() {
        @Override
        public void onSNMPResponseReceived(Vector<? extends VariableBinding> vbs) {
            OID oid = vbs.get(0).getOid();
            String value = vbs.get(0).getVariable().toString();
            // The ePMP product code is the raw hardware string, and the product type is derived
            // from it by EPMPUtils.
            if (oid.equals(EPMPConstants.cambiumHWInfo)) {
                InstallerLog.d(TAG, "cambiumHWInfo: " + value);
                smInfo.setProductCode(value);
                smInfo.setProductType(EPMPUtils.getProductType(value));
                getMSN();
            } else if (oid.equals(EPMPConstants.cambiumEPMPMSN)) {
                InstallerLog.d(TAG, "cambiumEPMPMSN: " + value);
                smInfo.setMsn(value);
                getESN();
            } else if (oid.equals(EPMPConstants.cambiumESN)) {
                InstallerLog.d(TAG, "cambiumESN: " + value);
                smInfo.setEsn(value);
                getSoftware();
            } else if (oid.equals(EPMPConstants.cambiumCurrentSWInfo)) {
                InstallerLog.d(TAG, "cambiumCurrentSWInfo: " + "Radio software version: " + value);
                smInfo.setSoftwareVersion(value);
                // The next two requests pass ePMPListener directly instead of the listener field,
                // so these replies always reach this handler.
                getSnmpManager().get(EPMPConstants.cambiumEffectiveAntennaGain, ePMPListener);
            } else if (oid.equals(EPMPConstants.cambiumEffectiveAntennaGain)) {
                InstallerLog.d(TAG, "cambiumEffectiveAntennaGain: " + value);
                smInfo.setAntenaGain(value);
                getSnmpManager().get(EPMPConstants.systemConfigMinAntGain, ePMPListener);
            } else if (oid.equals(EPMPConstants.systemConfigMinAntGain)) {
                InstallerLog.d(TAG, "systemConfigMinAntGain: " + value);
                smInfo.setMinAntennaGain(value);
                onSuccess();
            }
        }

        @Override
        public void onSNMPErrorReceived(Vector<? extends VariableBinding> vbs, String errorResponse) {
            OID oid = vbs.get(0).getOid();
            if (errorResponse.contains("Agent Timeout")) {
                logAgentTimeout(oid);
            }
            InstallerLog.e(TAG, oid.toString() + " ERR: " + errorResponse);
            onError("Not Detected");
        }
    };

    private Callback<String> cnRangerListener = new Callback<String>() {
        @Override
        public void onResponse(Call<String> call, Response<String> response) {
            // The endpoint path is recovered from the request URL. Encoded slashes are turned back
            // into "/" so it equals the case labels below.
            String curl = call.request().url().toString();
            String endpoint = EndPoints.Companion.
                    getEndpointFromUrl(curl).replaceAll("%2F", "/");
            try {
                // Quote characters are stripped from the body. A null body throws here and is
                // reported as "Not Detected" by the catch below.
                String responseBody = response.body().replace("\"", "");
                switch (endpoint) {
                    case "product/info.0/productName.0":
                        smInfo.setProductType(responseBody);
                        RangerHttpHelper.Companion.getInstance().
                                getEndpoint("platform/host.0/serialNumber.0", cnRangerListener);
                        break;
                    // Each case stores one value and requests the next endpoint, so this switch
                    // carries the whole cnRanger sequence.
                    case "platform/host.0/serialNumber.0":
                        smInfo.setMsn(responseBody);
                        RangerHttpHelper.Companion.getInstance().
                                getEndpoint("tyndallnetwork/lan.0/macAddress.0", cnRangerListener);
                        break;
                    case "tyndallnetwork/lan.0/macAddress.0":
                        // Line breaks are removed from the LAN MAC address before it is stored as
                        // the ESN.
                        smInfo.setEsn(responseBody.replace("\n",""));
                        RangerHttpHelper.Companion.getInstance().
                                getEndpoint("platform/host.0/softwareVersion.0", cnRangerListener);
                        break;
                    case "platform/host.0/softwareVersion.0":
                        smInfo.setSoftwareVersion(responseBody);
                        RangerHttpHelper.Companion.getInstance().
                                getEndpoint("tyndallradio/smRadio.0/imsi.0", cnRangerListener);
                        break;
                    // As the final case, no break is needed, and onSuccess ends the chain.
                    case "tyndallradio/smRadio.0/imsi.0":
                        smInfo.setIMSI(responseBody);
                        //Last one so Call Success
                        onSuccess();
                }
            } catch (Exception exception) {
                InstallerLog.e(TAG, "Fetching Ranger Info: " +
                        endpoint + " :Something Went Wrong");
                onError("Not Detected");
            }
        }

        @Override
        public void onFailure(Call<String> call, Throwable t) {
            // On failure the endpoint is only logged, so the encoded slashes are left in place.
            String curl = call.request().url().toString();
            String endpoint = EndPoints.Companion.getEndpointFromUrl(curl);
            InstallerLog.e(TAG, "Fetching Ranger Info: " + endpoint + " :" + t.getMessage());
            onError("Not Detected");
        }
    };

    /**
     * Returns the live object that the handlers fill in. Called before onSuccess, it may hold only
     * some of the values.
     */
    public SMInfo getSmInfo() {
        return this.smInfo;
    }

    /**
     * Sends to pmpListener directly, so the reply lands in the antennaGain branch whatever the
     * listener field holds.
     */
    public void getAntennaGain(){
        this.getSnmpManager().get(SnmpConstants.antennaGain, pmpListener);
    }

    public boolean is450bDevice(){
        // Whitespace is removed before matching. For example "PMP 450b Mid-Gain" becomes
        // "PMP450bMid-Gain", which contains "PMP450b". An antenna type other than 0, or an empty
        // product type, gives false.
        return (smInfo.getAntType() == 0 && !TextUtils.isEmpty(smInfo.getProductType()) && smInfo.getProductType().replaceAll("\\s+","").contains("PMP450b"));
    }

    public boolean is450bRetroDevice(){
        // Same test with the longer "PMP450bRetro" marker, so any device passing this check also
        // passes is450bDevice.
        return (smInfo.getAntType() == 0 && !TextUtils.isEmpty(smInfo.getProductType()) && smInfo.getProductType().replaceAll("\\s+","").contains("PMP450bRetro"));
    }

    public boolean isSMConnectorizedEPMP(){
        // True only when the stored gain string is exactly "0". A null gain or any other text
        // gives false.
        return("0".equals(smInfo.getAntenaGain())) ? true : false;
    }
}
