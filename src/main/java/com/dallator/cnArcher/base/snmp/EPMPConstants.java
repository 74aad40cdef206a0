/*
 * Declares the SNMP object identifiers that the snmp4j-based manager code addresses on a device,
 * as public static final OID constants built once when the class loads. Every identifier starts
 * with the well-known enterprises prefix 1.3.6.1.4.1 followed by 17713.21. Scalar values end in
 * the instance arc 0, while the preferred-list and connected-AP table columns stop at the column
 * arc, so a row index must be appended to reach a cell. ISnmpManager's get, set and scheduled get
 * methods take one OID of this kind, and getTable takes an array of column OIDs.
 */
package com.dallator.cnArcher.base.snmp;

import org.snmp4j.smi.OID;

/**
 * Static-only holder. Each member is a shared OID instance, and snmp4j OIDs are mutable, so build
 * an indexed or extended OID from a copy rather than by changing the constant itself.
 */
public class EPMPConstants {

	/**
	 * The constructor is private and throws, so even a reflective call that bypasses the private
	 * modifier fails, because the class has no instance state to set up.
	 */
	private EPMPConstants() {
		throw new IllegalStateException("Constants class");
	}
	/**
	 * Scalar OIDs here are built from int arrays, so each arc is an explicit integer. The trailing
	 * 0 is the SNMP instance suffix for a scalar, and a get on the same OID without it addresses
	 * the object type and returns no instance value.
	 */
	public static final OID wirelessInterfaceConnectionState = new OID(new int[]{ 1, 3, 6, 1, 4, 1, 17713, 21, 1, 2, 16, 0 });
	public static final OID cambiumDateTime = new OID(new int[] { 1, 3, 6, 1, 4, 1, 17713, 21, 1, 1, 3, 0 });

	public static final OID cambiumSTAConnectedAP = new OID(new int[] { 1, 3, 6, 1, 4, 1, 17713, 21, 1, 2, 8, 0 });
	public static final OID cambiumHWInfo = new OID(new int[] { 1, 3, 6, 1, 4, 1, 17713, 21, 1, 1, 2, 0 });
	/**
	 * A declaration that wraps onto a second line is still one 12-arc OID, and the 0 on the
	 * continuation line is part of the array.
	 */
	public static final OID cambiumSTAConnectedRFFrequency = new OID(new int[] { 1, 3, 6, 1, 4, 1, 17713, 21, 1, 2, 1,
			0 });
	public static final OID cambiumSTAConnectedRFBandwidth = new OID(new int[] { 1, 3, 6, 1, 4, 1, 17713, 21, 1, 2, 2,
			0 });
	public static final OID cambiumEPMPMSN = new OID(new int[] { 1, 3, 6, 1, 4, 1, 17713, 21, 1, 1, 31, 0 });
	public static final OID cambiumESN = new OID(new int[] { 1, 3, 6, 1, 4, 1, 17713, 21, 1, 1, 30, 0 });
	public static final OID cambiumCurrentSWInfo = new OID(new int[] { 1, 3, 6, 1, 4, 1, 17713, 21, 1, 1, 1, 0 });
	public static final OID cambiumSystemUptime = new OID(new int[] { 1, 3, 6, 1, 4, 1, 17713, 21, 1, 1, 4, 0 });
	public static final OID cambiumDFSStatus = new OID(new int[] { 1, 3, 6, 1, 4, 1, 17713, 21, 1, 1, 6, 0 });
	public static final OID cambiumSTADistanceKm = new OID(new int[] { 1, 3, 6, 1, 4, 1, 17713, 21, 1, 2, 12, 0 });
	public static final OID cambiumSTADLSNR = new OID(new int[] { 1, 3, 6, 1, 4, 1, 17713, 21, 1, 2, 18, 0 });
	public static final OID cambiumSTADLRSSI = new OID(new int[] { 1, 3, 6, 1, 4, 1, 17713, 21, 1, 2, 3, 0 });
	public static final OID cambiumSTAConductedTXPower = new OID(new int[] { 1, 3, 6, 1, 4, 1, 17713, 21, 1, 2, 5, 0 });
	public static final OID cambiumEffectiveAntennaGain = new OID(new int[] { 1, 3, 6, 1, 4, 1, 17713, 21, 1, 1, 9, 0 });
	/**
	 * This OID and the next sit one arc deeper, with 13 arcs under .21.3 instead of .21.1, so they
	 * are not interchangeable with cambiumEffectiveAntennaGain even though the names overlap.
	 */
	public static final OID systemConfigMinAntGain = new OID(new int[] { 1, 3, 6, 1, 4, 1, 17713, 21, 3, 6, 1, 17, 0 });
	public static final OID wirelessInterfaceTDDAntennaGain = new OID(new int[] { 1, 3, 6, 1, 4, 1, 17713, 21, 3, 8, 2,
			7, 0 });
	public static final OID cambiumSTADownlinkMCSMode = new OID(new int[] { 1, 3, 6, 1, 4, 1, 17713, 21, 1, 2, 7, 0 });
	public static final OID cambiumSTAUplinkMCSMode = new OID(new int[] { 1, 3, 6, 1, 4, 1, 17713, 21, 1, 2, 6, 0 });
	public static final OID cambiumConnectedAPMACAddress = new OID(
			new int[] { 1, 3, 6, 1, 4, 1, 17713, 21, 1, 2, 19, 0 });
	public static final OID cambiumEffectiveSTANetworkMode = new OID(
			new int[] { 1, 3, 6, 1, 4, 1, 17713, 21, 1, 4, 4, 0 });
	public static final OID cambiumLANModeStatus = new OID(new int[] { 1, 3, 6, 1, 4, 1, 17713, 21, 1, 4, 11, 0 });
	public static final OID cambiumLANSpeedStatus = new OID(new int[] { 1, 3, 6, 1, 4, 1, 17713, 21, 1, 4, 12, 0 });
	public static final OID cambiumEffectiveDeviceIPAddress = new OID(
			new int[] { 1, 3, 6, 1, 4, 1, 17713, 21, 1, 4, 3, 0 });
	public static final OID cambiumEffectiveWANIPAddress = new OID(
			new int[] { 1, 3, 6, 1, 4, 1, 17713, 21, 1, 4, 8, 0 });
	public static final OID cambiumEffectiveDeviceLANNetMask = new OID(
			new int[] { 1, 3, 6, 1, 4, 1, 17713, 21, 1, 4, 5, 0 });
	public static final OID cambiumEffectiveDeviceDefaultGateWay = new OID(
			new int[] { 1, 3, 6, 1, 4, 1, 17713, 21, 1, 4, 6, 0 });
	public static final OID cambiumEffectiveDeviceDNSIPAddress = new OID(
			new int[] { 1, 3, 6, 1, 4, 1, 17713, 21, 1, 4, 7, 0 });
	public static final OID cambiumCnsServConsStat = new OID(new int[] { 1, 3, 6, 1, 4, 1, 17713, 21, 1, 4, 33, 0 });
	public static final OID cambiumCnsServAccountID = new OID(new int[] { 1, 3, 6, 1, 4, 1, 17713, 21, 1, 4, 34, 0 });

	/**
	 * Shares the .21.3.20 branch with the CNS URL, agent ID and agent password OIDs declared near
	 * the end of the class, at arcs 2, 3 and 4.
	 */
	public static final OID cambiumDeviceAgentEnable = new OID(new int[] { 1, 3, 6, 1, 4, 1, 17713, 21, 3, 20, 1, 0 });

	public static final OID wirelessInterfaceScanFrequencyBandwidth = new OID(
			new int[] { 1, 3, 6, 1, 4, 1, 17713, 21, 3, 8, 2, 32, 0 });
	/**
	 * The scan-list OIDs under .21.6.8 use arcs 1 to 5 for Five, Ten, Twenty, Forty and Eighty.
	 * They are declared as Five, Eighty, Ten, Twenty, Forty, so pick them by name, not by
	 * position.
	 */
	public static final OID wirelessInterfaceAttemptScanFrequencyListFive = new OID(
			new int[] { 1, 3, 6, 1, 4, 1, 17713, 21, 6, 8, 1, 0 });
	public static final OID wirelessInterfaceAttemptScanFrequencyListEighty = new OID(
			new int[] { 1, 3, 6, 1, 4, 1, 17713, 21, 6, 8, 5, 0 });
	public static final OID wirelessInterfaceAttemptScanFrequencyListTen = new OID(
			new int[] { 1, 3, 6, 1, 4, 1, 17713, 21, 6, 8, 2, 0 });
	public static final OID wirelessInterfaceAttemptScanFrequencyListTwenty = new OID(
			new int[] { 1, 3, 6, 1, 4, 1, 17713, 21, 6, 8, 3, 0 });
	public static final OID wirelessInterfaceAttemptScanFrequencyListForty = new OID(
			new int[] { 1, 3, 6, 1, 4, 1, 17713, 21, 6, 8, 4, 0 });
	/**
	 * The skip counter is arc 21 of the same .21.6.8 branch, well apart from the list arcs 1 to 5.
	 */
	public static final OID wirelessInterfaceAttemptScanFrequencySkipCounter = new OID(
			new int[] { 1, 3, 6, 1, 4, 1, 17713, 21, 6, 8, 21, 0 });

	// Device reboot & configuration factory reset & config save/apply OID
	public static final OID cambiumpmp80211DeviceReboot = new OID(new int[] { 1, 3, 6, 1, 4, 1, 17713, 21, 4, 1, 0 });
	/**
	 * The reboot, reset, save, apply and state OIDs have only 11 arcs, one fewer than the status
	 * scalars, because they hang directly off .21.4 with no group arc in between.
	 */
	public static final OID cambiumpmp80211ConfigurationReset = new OID(
			new int[] { 1, 3, 6, 1, 4, 1, 17713, 21, 4, 2, 0 });
	public static final OID cambiumpmp80211ConfigurationSave = new OID(
			new int[] { 1, 3, 6, 1, 4, 1, 17713, 21, 4, 3, 0 });
	public static final OID cambiumpmp80211ConfigurationApply = new OID(
			new int[] { 1, 3, 6, 1, 4, 1, 17713, 21, 4, 4, 0 });
	public static final OID cambiumpmp80211ConfigurationState = new OID(
			new int[] { 1, 3, 6, 1, 4, 1, 17713, 21, 4, 6, 0 });

	/**
	 * For the key, RADIUS and password OIDs, set(OID, Object, listener) sends a String as
	 * OctetString, an Integer as Integer32 and an InetAddress as IpAddress, and throws for any
	 * other type.
	 */
	public static final OID wirelessSecurityMethod = new OID(new int[] { 1, 3, 6, 1, 4, 1, 17713, 21, 3, 8, 2, 37, 0 });
	public static final OID wirelessInterfaceEncryptionKey = new OID(
			new int[] { 1, 3, 6, 1, 4, 1, 17713, 21, 3, 8, 2, 4, 0 });
	public static final OID wirelessRadiusUsername = new OID(
			new int[] { 1, 3, 6, 1, 4, 1, 17713, 21, 3, 8, 5, 8, 0 });
	public static final OID wirelessRadiusPassword = new OID(
			new int[] { 1, 3, 6, 1, 4, 1, 17713, 21, 3, 8, 5, 9, 0 });
	public static final OID useMACAddressAsWirelessRadiusUsername = new OID(
			new int[] { 1, 3, 6, 1, 4, 1, 17713, 21, 3, 8, 5, 10, 0 });
	public static final OID wirelessRadiusIdentityStr = new OID(
			new int[] { 1, 3, 6, 1, 4, 1, 17713, 21, 3, 8, 5, 6, 0 });
	public static final OID wirelessRadiusIdentityRealm = new OID(
			new int[] { 1, 3, 6, 1, 4, 1, 17713, 21, 3, 8, 5, 7, 0 });

	// Preferred list table columns
	public static final OID prefferedListTableEntryIndex = new OID(
			new int[] { 1, 3, 6, 1, 4, 1, 17713, 21, 3, 8, 3, 1, 1, 1 });
	/**
	 * Preferred-list columns have no trailing 0, because each is a column under the entry
	 * .21.3.8.3.1.1. A cell is addressed by appending the row index; for example, the SSID column
	 * with index 1 becomes ...21.3.8.3.1.1.2.1.
	 */
	public static final OID prefferedListTableEntrySSID = new OID(
			new int[] { 1, 3, 6, 1, 4, 1, 17713, 21, 3, 8, 3, 1, 1, 2 });
	public static final OID prefferedListTableEntryKEY = new OID(
			new int[] { 1, 3, 6, 1, 4, 1, 17713, 21, 3, 8, 3, 1, 1, 3 });
	public static final OID prefferedListTableSecurityMethod = new OID(
			new int[] { 1, 3, 6, 1, 4, 1, 17713, 21, 3, 8, 3, 1, 1, 4 });

	// AP List polling
	public static final OID cambiumAPListFlush = new OID(".1.3.6.1.4.1.17713.21.4.47.0");
	/**
	 * These two action OIDs are scalars, so they keep the .0 suffix, while the table, entry and
	 * column OIDs that follow do not. From here on, OIDs are parsed from dotted strings instead of
	 * int arrays.
	 */
	public static final OID cambiumForceSTARescan = new OID(".1.3.6.1.4.1.17713.21.4.39.0");
	/**
	 * The table and entry follow the SMI layout, where the entry is the table plus .1 and each
	 * column is the entry plus .n. So connectedAPSSID is cambiumSTAConnectedAPTable plus .1.1.
	 */
	public static final OID cambiumSTAConnectedAPTable = new OID(".1.3.6.1.4.1.17713.21.1.2.20");
	public static final OID cambiumSTAConnectedAPEntry = new OID(".1.3.6.1.4.1.17713.21.1.2.20.1");
	/**
	 * The 17 columns run .1 to .17 in declaration order. An array of these is the shape
	 * getTable(int, OID[], SNMPTableResponseListener) takes, and each row it reports arrives
	 * through onRowReceived as an Object[].
	 */
	public static final OID connectedAPSSID = new OID(".1.3.6.1.4.1.17713.21.1.2.20.1.1");
	public static final OID connectedAPBSSID = new OID(".1.3.6.1.4.1.17713.21.1.2.20.1.2");
	public static final OID connectedAPChannel = new OID(".1.3.6.1.4.1.17713.21.1.2.20.1.3");
	public static final OID connectedAPFrequency = new OID(".1.3.6.1.4.1.17713.21.1.2.20.1.4");
	public static final OID connectedAPBandwidth = new OID(".1.3.6.1.4.1.17713.21.1.2.20.1.5");
	public static final OID connectedAPRate = new OID(".1.3.6.1.4.1.17713.21.1.2.20.1.6");
	public static final OID connectedAPSNR = new OID(".1.3.6.1.4.1.17713.21.1.2.20.1.7");
	public static final OID connectedAPRSSI = new OID(".1.3.6.1.4.1.17713.21.1.2.20.1.8");
	public static final OID connectedAPNoise = new OID(".1.3.6.1.4.1.17713.21.1.2.20.1.9");
	public static final OID connectedAPINT = new OID(".1.3.6.1.4.1.17713.21.1.2.20.1.10");
	public static final OID connectedAPNEState = new OID(".1.3.6.1.4.1.17713.21.1.2.20.1.11");
	public static final OID connectedAPNEAge = new OID(".1.3.6.1.4.1.17713.21.1.2.20.1.12");
	public static final OID connectedAPScanAge = new OID(".1.3.6.1.4.1.17713.21.1.2.20.1.13");
	public static final OID connectedAPRemainingSTA = new OID(".1.3.6.1.4.1.17713.21.1.2.20.1.14");
	public static final OID connectedAPCAPS = new OID(".1.3.6.1.4.1.17713.21.1.2.20.1.15");
	public static final OID connectedAPAuthenticationMethod = new OID(".1.3.6.1.4.1.17713.21.1.2.20.1.16");
	public static final OID connectedAPMeetNEAttemptCriteria = new OID(".1.3.6.1.4.1.17713.21.1.2.20.1.17");

	// Link Test
	public static final OID cambiumLinkTestDuration = new OID(new int[] { 1, 3, 6, 1, 4, 1, 17713, 21, 6, 1, 1, 0 });
	/**
	 * Link-test scalars sit under .21.6.1: arcs 1, 2, 3 and 8 for duration, packet size, start and
	 * antenna, arc 4 for status, and arcs 6 and 7 for the uplink and downlink results.
	 */
	public static final OID cambiumLinkTestPckSize = new OID(new int[] { 1, 3, 6, 1, 4, 1, 17713, 21, 6, 1, 2, 0 });
	public static final OID cambiumLinkTestStartForMAC = new OID(new int[] { 1, 3, 6, 1, 4, 1, 17713, 21, 6, 1, 3, 0 });
	public static final OID cambiumLinkTestForceAnt = new OID(new int[] { 1, 3, 6, 1, 4, 1, 17713, 21, 6, 1, 8, 0 });
	/**
	 * Status and the two results are separate scalars, so each needs its own get; getAfterDelay or
	 * getAtFixedRate in ISnmpManager can schedule such reads.
	 */
	public static final OID cambiumLinkTestStatus = new OID(new int[] { 1, 3, 6, 1, 4, 1, 17713, 21, 6, 1, 4, 0 });
	public static final OID cambiumLinkTestResultUL = new OID(new int[] { 1, 3, 6, 1, 4, 1, 17713, 21, 6, 1, 6, 0 });
	public static final OID cambiumLinkTestResultDL = new OID(new int[] { 1, 3, 6, 1, 4, 1, 17713, 21, 6, 1, 7, 0 });

	// Network settings
	public static final OID networkMode = new OID(new int[] { 1, 3, 6, 1, 4, 1, 17713, 21, 3, 4, 1, 0 });
	/**
	 * networkMode has 12 arcs, whereas the address-mode, bridge, VLAN, WAN and
	 * management-interface OIDs below carry one more arc for their group, such as .3.4.7 for
	 * bridge and .3.4.3 for WAN.
	 */
	public static final OID networkLanIPAddressMode = new OID(new int[] { 1, 3, 6, 1, 4, 1, 17713, 21, 3, 4, 2, 1, 0 });
	public static final OID networkBridgeIPAddr = new OID(new int[] { 1, 3, 6, 1, 4, 1, 17713, 21, 3, 4, 7, 2, 0 });
	public static final OID networkBridgeNetmask = new OID(new int[] { 1, 3, 6, 1, 4, 1, 17713, 21, 3, 4, 7, 3, 0 });
	public static final OID networkBridgeGatewayIP = new OID(new int[] { 1, 3, 6, 1, 4, 1, 17713, 21, 3, 4, 7, 4, 0 });
	public static final OID networkBridgeDNSIPAddrPrimary = new OID(
			new int[] { 1, 3, 6, 1, 4, 1, 17713, 21, 3, 4, 7, 7, 0 });
	public static final OID networkBridgeDNSIPAddrSecondary = new OID(
			new int[] { 1, 3, 6, 1, 4, 1, 17713, 21, 3, 4, 7, 8, 0 });
	/**
	 * The management VLAN group is .3.4.4 and the data VLAN group is .3.4.5, each with arc 1 for
	 * enable and arc 2 for the VID.
	 */
	public static final OID mgmtVLANEnable = new OID(new int[] { 1, 3, 6, 1, 4, 1, 17713, 21, 3, 4, 4, 1, 0 });
	public static final OID mgmtVLANVID = new OID(new int[] { 1, 3, 6, 1, 4, 1, 17713, 21, 3, 4, 4, 2, 0 });
	public static final OID dataVLANEnable = new OID(new int[] { 1, 3, 6, 1, 4, 1, 17713, 21, 3, 4, 5, 1, 0 });
	public static final OID dataVLANVID = new OID(new int[] { 1, 3, 6, 1, 4, 1, 17713, 21, 3, 4, 5, 2, 0 });
	/**
	 * WAN group .21.3.4.3 uses arc 1 for the address mode, arcs 2 to 4 for address, netmask and
	 * gateway, arcs 7 and 8 for DNS, and arcs 9 to 14 for the PPPoE settings.
	 */
	public static final OID networkWanIPAddressMode = new OID(new int[] { 1, 3, 6, 1, 4, 1, 17713, 21, 3, 4, 3, 1, 0 });
	public static final OID networkWanIPAddr = new OID(new int[] { 1, 3, 6, 1, 4, 1, 17713, 21, 3, 4, 3, 2, 0 });
	public static final OID networkWanNetmask = new OID(new int[] { 1, 3, 6, 1, 4, 1, 17713, 21, 3, 4, 3, 3, 0 });
	public static final OID networkWanGatewayIP = new OID(new int[] { 1, 3, 6, 1, 4, 1, 17713, 21, 3, 4, 3, 4, 0 });
	public static final OID networkWanDNSIPAddrPrimary = new OID(
			new int[] { 1, 3, 6, 1, 4, 1, 17713, 21, 3, 4, 3, 7, 0 });
	public static final OID networkWanDNSIPAddrSecondary = new OID(
			new int[] { 1, 3, 6, 1, 4, 1, 17713, 21, 3, 4, 3, 8, 0 });
	public static final OID networkWanPPPoE = new OID(new int[] { 1, 3, 6, 1, 4, 1, 17713, 21, 3, 4, 3, 9, 0 });
	public static final OID networkWanPPPoEUsername = new OID(new int[] { 1, 3, 6, 1, 4, 1, 17713, 21, 3, 4, 3, 10, 0 });
	public static final OID networkWanPPPoEPassword = new OID(new int[] { 1, 3, 6, 1, 4, 1, 17713, 21, 3, 4, 3, 11, 0 });
	public static final OID networkWanPPPoEAC = new OID(new int[] { 1, 3, 6, 1, 4, 1, 17713, 21, 3, 4, 3, 12, 0 });
	public static final OID networkWanPPPoEService = new OID(new int[] { 1, 3, 6, 1, 4, 1, 17713, 21, 3, 4, 3, 13, 0 });
	public static final OID networkWanPPPoEAuth = new OID(new int[] { 1, 3, 6, 1, 4, 1, 17713, 21, 3, 4, 3, 14, 0 });
	/**
	 * The management interface group .21.3.4.20 is declared in arc order 1, 6, 7, 8, then 2, 3, so
	 * arcs do not rise with declaration order.
	 */
	public static final OID mgmtIFEnable = new OID(new int[] { 1, 3, 6, 1, 4, 1, 17713, 21, 3, 4, 20, 1, 0 });
	public static final OID mgmtIFIPAddr = new OID(new int[] { 1, 3, 6, 1, 4, 1, 17713, 21, 3, 4, 20, 6, 0 });
	public static final OID mgmtIFNetmask = new OID(new int[] { 1, 3, 6, 1, 4, 1, 17713, 21, 3, 4, 20, 7, 0 });
	public static final OID mgmtIFGateway = new OID(new int[] { 1, 3, 6, 1, 4, 1, 17713, 21, 3, 4, 20, 8, 0 });
	public static final OID mgmtIFVLAN = new OID(new int[] { 1, 3, 6, 1, 4, 1, 17713, 21, 3, 4, 20, 2, 0 });
	public static final OID mgmtIFVID = new OID(new int[] { 1, 3, 6, 1, 4, 1, 17713, 21, 3, 4, 20, 3, 0 });
    public static final OID cambiumDeviceAgentCNSURL = new OID(new int[] { 1, 3, 6, 1, 4, 1, 17713, 21, 3, 20, 2, 0 });
    public static final OID cambiumCNSDeviceAgentID = new OID(new int[] { 1, 3, 6, 1, 4, 1, 17713, 21, 3, 20, 3, 0 });
    public static final OID cambiumCNSDeviceAgentPassword = new OID(new int[] { 1, 3, 6, 1, 4, 1, 17713, 21, 3, 20, 4, 0 });
    /**
     * System config scalars sit under .21.3.6.1: device name at arc 2, and latitude, longitude and
     * height at 6, 7 and 8. systemConfigMinAntGain, declared earlier, is arc 17 of the same
     * branch.
     */
    public static final OID systemConfigDeviceName = new OID(new int[] { 1, 3, 6, 1, 4, 1, 17713, 21, 3, 6, 1, 2, 0 });
    public static final OID systemDeviceLocLatitude = new OID(new int[] { 1, 3, 6, 1, 4, 1, 17713, 21, 3, 6, 1, 6, 0 });
    public static final OID systemDeviceLocLongitude = new OID(new int[] { 1, 3, 6, 1, 4, 1, 17713, 21, 3, 6, 1, 7, 0 });
    public static final OID systemDeviceLocHeight = new OID(new int[] { 1, 3, 6, 1, 4, 1, 17713, 21, 3, 6, 1, 8, 0 });
    /**
     * Arc 1 of the bridge group .21.3.4.7, whose address, netmask, gateway and DNS members are
     * declared with the network settings above.
     */
    public static final OID networkBridgeIPAddressMode = new OID(new int[] { 1, 3, 6, 1, 4, 1, 17713, 21, 3, 4, 7, 1, 0 });

    /**
     * Restore status and restore error are arcs 21 and 22 of .21.6.4, a branch no other constant
     * here uses.
     */
    public static final OID cambiumFullCfgRestoreStatus = new OID(new int[] {1, 3, 6, 1, 4, 1, 17713, 21, 6, 4, 21, 0});

	public static final OID cambiumFullCfgRestoreError = new OID(new int[] {1, 3, 6, 1, 4, 1, 17713, 21, 6, 4, 22, 0});

}
