/*
 * Reads a Ranger subscriber module's details over HTTP as a chain of single requests that all
 * share one callback. The callback works out which endpoint answered from the request URL, stores
 * the value, and requests the next endpoint. The chain runs product name, serial, MAC, software,
 * IMSI, IMEI and antenna type (then SM details are shown), bandwidth through uptime (then radio
 * details are shown), and LAN IP, DNS, gateway and netmask (then Ethernet details are shown).
 * Reboot and factory reset send a PUT and then poll the host name until the first reply, which
 * sets rebootCompleted and publishes success.
 */
package com.dallator.cnArcher.features.description;

import android.os.Bundle;

import com.dallator.cnArcher.features.cnRanger.EndPoints;
import com.dallator.cnArcher.model.SMType;
import com.dallator.cnArcher.utils.InstallerLog;
import com.dallator.cnArcher.utils.RangerHttpHelper;
import com.dallator.cnArcher.utils.RangerUtils;

import java.util.concurrent.Future;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RangerDescriptionFragment extends SMDescFragment {
    /**
     * Holds the host-name polling task started by getHostName so it can be cancelled; it is
     * separate from the inherited future that startExecutor fills.
     */
    protected Future rangerAccessFuture;

    /**
     * Handles the response to every request in this class, so the endpoint path, not the call
     * site, decides what each body means.
     */
    private Callback<String> cnRangerListener = new Callback<String>() {

        @Override
        public void onResponse(Call<String> call, Response<String> response) {
            String url = call.request().url().toString();
            // Turns encoded slashes back into "/" so the path matches the case labels, e.g.
            // "platform%2Fhost.0%2FserialNumber.0" becomes "platform/host.0/serialNumber.0".
            String url_frag = EndPoints.Companion.getEndpointFromUrl(url).replaceAll("%2F", "/");

            // A null body ends the chain at this step because no next request is sent; the next
            // productName poll starts it again from the top.
            if (response.body() == null) {
                return;
            }

            try {
                if (response.body() != null) {
                    // Removes every double quote, so a body of "\"abc\"" is stored as abc.
                    String body = response.body().replace("\"", "");
                    switch (url_frag) {
                        case "product/info.0/productName.0":
                            // smDetails is created only here, at the head of the chain; the later
                            // SM cases assume it exists, and if it were null the exception would
                            // be swallowed by the catch and the chain would stop.
                            if (smDetails == null) {
                                smDetails = new SMDetails();
                            }
                            // The first answered field shows the device is reachable, so the
                            // buttons are enabled at this point.
                            if (mActivity.get() != null) {
                                mActivity.get().enableButtons(true);
                            }

                            smDetails.setProduct(body);
                            RangerHttpHelper.Companion.getInstance().
                                    getEndpoint("platform/host.0/serialNumber.0", cnRangerListener);
                            break;
                        case "platform/host.0/serialNumber.0":
                            smDetails.setMsn(body);
                            RangerHttpHelper.Companion.getInstance().
                                    getEndpoint("tyndallnetwork/lan.0/macAddress.0", cnRangerListener);
                            break;
                        case "tyndallnetwork/lan.0/macAddress.0":
                            // The MAC address is stored with its line breaks removed.
                            smDetails.setEsn(body.replace("\n", ""));
                            RangerHttpHelper.Companion.getInstance().
                                    getEndpoint("platform/host.0/softwareVersion.0", cnRangerListener);
                            break;
                        case "platform/host.0/softwareVersion.0":
                            smDetails.setSoftware(body);
                            RangerHttpHelper.Companion.getInstance().
                                    getEndpoint("tyndallradio/smRadio.0/imsi.0", cnRangerListener);
                            break;
                        case "tyndallradio/smRadio.0/imsi.0":
                            smDetails.setImsi(body);
                            RangerHttpHelper.Companion.getInstance().
                                    getEndpoint("tyndallradio/smRadio.0/imei.0", cnRangerListener);
                            break;
                        case "tyndallradio/smRadio.0/imei.0":
                            smDetails.setImei(body);
                            RangerHttpHelper.Companion.getInstance().
                                    getEndpoint("tyndallradio/smRadio.0/antennaType.0", cnRangerListener);
                            break;
                        case "tyndallradio/smRadio.0/antennaType.0":
                            smDetails.setAntennaType(body);
                            // SM details are complete after the antenna type, so they are shown
                            // before the radio part of the chain goes on.
                            if (mActivity.get() != null) {
                                mActivity.get().showSMDetails(smDetails);
                            }
                            RangerHttpHelper.Companion.getInstance().
                                    getEndpoint("tyndallradio/smRadio.0/bandwidth.0", cnRangerListener);
                            break;
                        case "tyndallradio/smRadio.0/bandwidth.0":
                            String bwmHZ = RangerUtils.getBandwidth(body);
                            // A new RadioDetails is created each time bandwidth is read; every
                            // radio case after this one writes into that object.
                            radioDetails = new RadioDetails();
                            radioDetails.setBandwidth(bwmHZ);
                            RangerHttpHelper.Companion.getInstance().
                                    getEndpoint("tyndallradio/smRadio.0/selectedFrequency.0", cnRangerListener);
                            break;
                        case "tyndallradio/smRadio.0/selectedFrequency.0":
                            radioDetails.setChannel(body);
                            RangerHttpHelper.Companion.getInstance().
                                    getEndpoint("tyndallradio/smRadio.0/selectedPci.0", cnRangerListener);
                            break;
                        case "tyndallradio/smRadio.0/selectedPci.0":
                            radioDetails.setPci(body);
                            RangerHttpHelper.Companion.getInstance().
                                    getEndpoint("tyndallradio/statistics.0/txPower.0", cnRangerListener);
                            break;
                        case "tyndallradio/statistics.0/txPower.0":
                            radioDetails.setTransmitPower(body);
                            RangerHttpHelper.Companion.getInstance().
                                    getEndpoint("tyndallradio/statistics.0/rsrp.0", cnRangerListener);
                            break;
                        case "tyndallradio/statistics.0/rsrp.0":
                            radioDetails.setReceivePower(body);
                            RangerHttpHelper.Companion.getInstance().
                                    getEndpoint("tyndallradio/statistics.0/rsrp.1", cnRangerListener);
                            break;
                        case "tyndallradio/statistics.0/rsrp.1":
                            // Appends the second RSRP reading to the first, so "-80" then "-82"
                            // gives "-80/-82".
                            radioDetails.setReceivePower(radioDetails.getReceivePower() + "/" + body);
                            RangerHttpHelper.Companion.getInstance().
                                    getEndpoint("tyndallradio/statistics.0/sinr.0", cnRangerListener);
                            break;
                        case "tyndallradio/statistics.0/sinr.0":
                            // sinr.0 is stored as the vertical ratio and sinr.1 as the horizontal
                            // ratio.
                            radioDetails.setVerticalRatio(body);
                            RangerHttpHelper.Companion.getInstance().
                                    getEndpoint("tyndallradio/statistics.0/sinr.1", cnRangerListener);
                            break;
                        case "tyndallradio/statistics.0/sinr.1":
                            radioDetails.setHorizontalRatio(body);
                            RangerHttpHelper.Companion.getInstance().
                                    getEndpoint("tyndallradio/smRadio.0/connectionStatusStr.0", cnRangerListener);
                            break;
                        case "tyndallradio/smRadio.0/connectionStatusStr.0":
                            radioDetails.setSessionStatus(body.replace("\n", ""));
                            RangerHttpHelper.Companion.getInstance().
                                    getEndpoint("tyndallradio/statistics.0/lteUptime.0", cnRangerListener);
                            break;
                        // Uptime is the last radio field, so the LAN request is sent first and
                        // then the finished radio details are shown.
                        case "tyndallradio/statistics.0/lteUptime.0":
                            radioDetails.setUptime(body);
                            RangerHttpHelper.Companion.getInstance().
                                    getEndpoint("tyndallnetwork/lan.0/ipAddress.0/lanIpAddress.0", cnRangerListener);

                            if (mActivity.get() != null) {
                                mActivity.get().showRadioDetails(radioDetails);
                            }
                            break;
                        case "tyndallnetwork/lan.0/ipAddress.0/lanIpAddress.0":
                            ethDetails = new EthernetDetails();
                            ethDetails.setIp(body.replace(", ", "."));
                            RangerHttpHelper.Companion.getInstance().
                                    getEndpoint("tyndallnetwork/wan.0/dns.0/dns1IpAddress.0", cnRangerListener);
                            break;
                        case "tyndallnetwork/wan.0/dns.0/dns1IpAddress.0":
                            body = body.replace(", 00", "");
                            ethDetails.setDns(body.replace(", ", "."));
                            RangerHttpHelper.Companion.getInstance().
                                    getEndpoint("tyndallnetwork/lan.0/ipAddress.0/lanGateway.0", cnRangerListener);
                            break;
                        case "tyndallnetwork/lan.0/ipAddress.0/lanGateway.0":
                            ethDetails.setGateway(body.replace(", ", "."));
                            RangerHttpHelper.Companion.getInstance().
                                    getEndpoint("tyndallnetwork/lan.0/ipAddress.0/lanIpNetmask.0", cnRangerListener);
                            break;
                        // Netmask is the last step; no further request is sent, so the chain ends
                        // once the Ethernet details are shown.
                        case "tyndallnetwork/lan.0/ipAddress.0/lanIpNetmask.0":
                            ethDetails.setSubnetMask(body.replace(", ", "."));
                            if (mActivity.get() != null) {
                                mActivity.get().showEthernetDetails(ethDetails);
                            }
                            break;
                        // A reply to the reboot or factory-reset PUT starts host-name polling,
                        // which waits for the device to answer again.
                        case "platform/host.0/reboot.0":
                        case "platform/host.0/factoryReset.0":
                            getHostName();
                            break;
                        case "platform/host.0/hostName.0":
                            // Only the first host-name reply after a reboot request publishes
                            // success, even if more polled replies arrive before the cancel takes
                            // effect.
                            if (!rebootCompleted.get()) {
                                rebootCompleted.set(true);
                                stopRangerAccessExecutor();
                                publishSuccess();
                            }
                            break;
                    }
                }
            } catch (Exception e) {
                /*Do nothing.*/
            }

        }

        // Failures are ignored, so a failed request halts the chain at that step; any fixed-rate
        // poll still fires again.
        @Override
        public void onFailure(Call<String> call, Throwable t) {
        }
    };

    /**
     * Stores the SM type in the arguments Bundle under "SM_TYPE", where it can be read after the
     * fragment is recreated.
     */
    public static RangerDescriptionFragment newInstance(SMType type) {
        Bundle bundle = new Bundle();
        RangerDescriptionFragment fragment = new RangerDescriptionFragment();
        bundle.putSerializable("SM_TYPE", type);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void startExecutor() {
        // Polls productName with a period argument of 60; each reply restarts the whole chain and
        // refreshes all three detail views.
        future = RangerHttpHelper.Companion.getInstance().
                getAtFixedRate("product/info.0/productName.0",
                        "GET", cnRangerListener, 60L);
    }

    /**
     * Cancels any earlier host-name poll before starting a new one, so a reboot that follows a
     * reset does not leave two polls running.
     */
    private void getHostName() {
        stopRangerAccessExecutor();
        rangerAccessFuture = RangerHttpHelper.Companion.getInstance().
                getAtFixedRate("platform/host.0/hostName.0",
                        "GET", cnRangerListener, 60L);
    }

    void stopRangerAccessExecutor() {
        // cancel(false) lets a request that is already running finish instead of interrupting it.
        if (rangerAccessFuture != null && !rangerAccessFuture.isCancelled()) {
            rangerAccessFuture.cancel(false);
        }
    }

    /**
     * Runs the chain once from its first endpoint, without scheduling a repeat.
     */
    public void getValues() {
        RangerHttpHelper.Companion.getInstance().
                getEndpoint("product/info.0/productName.0", cnRangerListener);
    }

    @Override
    public void rebootSM(boolean enableBaudChange) {
        // The flag is cleared before the PUT so that the next host-name reply counts as the reboot
        // being done.
        rebootCompleted.set(false);
        InstallerLog.d(TAG, "Rebooting SM...");
        publishProgress("Rebooting SM...");
        RangerHttpHelper.Companion.getInstance().
                putEndPoint("platform/host.0/reboot.0", "4", cnRangerListener);
    }

    @Override
    public void factoryResetSM() {
        // Same reset as in rebootSM; the factory-reset reply then takes the same host-name path to
        // publish success.
        rebootCompleted.set(false);
        InstallerLog.d(TAG, "factory reseting ranger SM");
        publishProgress("Setting factory defaults on SM...");
        RangerHttpHelper.Companion.getInstance().
                putEndPoint("platform/host.0/factoryReset.0", "4", cnRangerListener);
    }
}
