/*
 * Gathers the relative resource paths used to read and act on a ranger device, each made of
 * slash-separated segments with indexed names. The paths are meant to follow
 * RangerHttpHelper.baseUrl, and getEndpointFromUrl reverses that by cutting the base off a full
 * URL so the rest can be compared with these constants. Scan-result paths are built per entry by
 * the SCAN functions instead of being stored as constants.
 */
package com.dallator.cnArcher.features.cnRanger

import com.dallator.cnArcher.utils.RangerHttpHelper

class EndPoints {

    companion object {

        /**
         * This cuts by length only and does not check the prefix: with a 20-character base and a
         * 35-character url, the last 15 characters come back. It throws if baseUrl is null or if
         * the url is shorter than the base.
         */
        fun getEndpointFromUrl(url: String): String {
            return url.substring(RangerHttpHelper.baseUrl!!.length, url.length)
        }

        /**
         * HOSTNAME and HOST_NAME hold the same path, so a stripped URL equals both.
         */
        const val SOFTWARE = "platform/host.0/softwareVersion.0"
        const val PRODUCT = "product/info.0/productName.0"
        const val HOSTNAME = "platform/host.0/hostName.0"
        const val MSN = "platform/host.0/serialNumber.0"
        const val IP_ADDRESS = "tyndallnetwork/lan.0/ipAddress.0/lanIpAddress.0"
        const val DNS_PRIMARY = "tyndallnetwork/wan.0/dns.0/dns1IpAddress.0"
        const val NET_MASK = "tyndallnetwork/lan.0/ipAddress.0/lanIpNetmask.0"
        const val GATEWAY = "tyndallnetwork/lan.0/ipAddress.0/lanGateway.0"

        /**
         * The .0 and .1 suffixes on the RSRP and SINR paths pick two separate readings under the
         * same statistics node.
         */
        const val BESTRSRP = "tyndallradio/statistics.0/bestrsrp.0"
        const val AVERAGE_RSRP = "tyndallradio/statistics.0/avgrsrp.0"
        const val RSRP_0 = "tyndallradio/statistics.0/rsrp.0"
        const val RSRP_1 = "tyndallradio/statistics.0/rsrp.1"

        const val RSRQ = "tyndallradio/statistics.0/rsrq.0"

        const val SINR_0 = "tyndallradio/statistics.0/sinr.0"
        const val SINR_1 = "tyndallradio/statistics.0/sinr.1"

        const val FREQUENCY = "tyndallradio/smRadio.0/selectedFrequency.0"
        const val PCI = "tyndallradio/smRadio.0/selectedPci.0"
        const val BANDWIDTH = "tyndallradio/smRadio.0/bandwidth.0"
        const val IMEI = "tyndallradio/smRadio.0/imei.0"
        const val IMSI = "tyndallradio/smRadio.0/imsi.0"
        const val ESN = "tyndallnetwork/lan.0/macAddress.0"

        const val REBOOT = "platform/host.0/reboot.0"
        const val FACTORY_RESET = "platform/host.0/factoryReset.0"

        const val LATITUDE = "tyndallgeneral/general.0/coordinates.0/latitude.0"
        const val LONGITUDE = "tyndallgeneral/general.0/coordinates.0/longitude.0"
        const val HEIGHT = "tyndallgeneral/general.0/coordinates.0/height.0"

        const val HOST_NAME = "platform/host.0/hostName.0"
        const val START_AP_SCANNING = "tyndallradio/smRadio.0/scanCmd.0/start.0"
        const val CHECK_SCAN_STATUS = "tyndallradio/smRadio.0/scanStatus.0"
        const val TX_POWER = "tyndallradio/statistics.0/txPower.0"
        const val CONN_STATE = "tyndallradio/smRadio.0/connectionStatusStr.0"
        const val UP_TIME = "tyndallradio/statistics.0/lteUptime.0"
        const val AP_DETECTED_COUNT = "tyndallradio/apScanResults.0/numberApDetected.0"
        const val CBRS_STATE = "tyndallcbrs/status.0/cbsdStateStr.0"
        const val SET_BBRIDGING = "tyndallnetwork/sm.0/mode.0"

        /**
         * These three paths address the cell priority element and list, and one of them clears the
         * list.
         */
        const val SET_AP_PRIORITY = "tyndallradio/apPriorityElement.0/addCell.0"
        const val ADD_TO_AP_PRIORITY_LIST = "tyndallradio/apPriorityList.0/pci.0"
        const val CLEAR_CELL_PRIORITY = "tyndallradio/apPriorityElement.0/clearPrioCellList.0"

        const val ANTENNA_TYPE = "tyndallradio/smRadio.0/antennaType.0"

        /**
         * This is a single-segment path, unlike the nested ones in the rest of this class.
         */
        const val RADIO_STATISTICS = "batch"

        /**
         * The entry number is put in as given, so SCAN_RSRP(3) yields
         * tyndallradio/apScanResults.0/scanEntry.3/rsrp.0, and nothing checks the range.
         */
        fun SCAN_RSRP(entry: Int): String = "tyndallradio/apScanResults.0/scanEntry." + entry + "/rsrp.0"
        fun SCAN_LCID(entry: Int): String = "tyndallradio/apScanResults.0/scanEntry." + entry + "/lcid.0"
        fun SCAN_RSRQ(entry: Int): String = "tyndallradio/apScanResults.0/scanEntry." + entry + "/rsrq.0"
        fun SCAN_CARRIER_FREEQUENCY(entry: Int): String = "tyndallradio/apScanResults.0/scanEntry." + entry + "/carrierFrequency.0"
        fun SCAN_BANDWIDTH(entry: Int): String = "tyndallradio/apScanResults.0/scanEntry." + entry + "/bandwidth.0"
        fun SCAN_PCI(entry: Int): String = "tyndallradio/apScanResults.0/scanEntry." + entry + "/pci.0"
        fun SCAN_PLMN(entry: Int): String = "tyndallradio/apScanResults.0/scanEntry." + entry + "/plmn.0"

    }
}
