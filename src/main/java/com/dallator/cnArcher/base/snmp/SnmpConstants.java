/*
 * Holds the SNMP object identifiers and table tags that the SNMP layer uses to address values on a
 * radio. Each id is a snmp4j OID built once from an int array of arcs when the class loads. Every
 * id except two starts 1.3.6.1.4.1.161.19.3; those two, siteName and sysUptime, are standard
 * MIB-II system objects under 1.3.6.1.2.1.1. Ids ending in 0 name scalar instances that one get or
 * set can address. The nine without it, rfScanListFrequency and the eval columns, are table column
 * prefixes that need a row index or a walk.
 */
package com.dallator.cnArcher.base.snmp;

import org.snmp4j.smi.OID;

/**
 * Every field is static final, so each reference is fixed once the class loads, but an snmp4j OID
 * object can itself be changed, for example by append. Code that adds a row index to one of these
 * ids should add it to a new OID built from the constant. Otherwise the shared constant would keep
 * the index for every later caller in the program.
 */
public final class SnmpConstants {
   /**
    * A worked reading of one id: 1.3.6.1.4.1 is the standard private-enterprises prefix and
    * 161.19.3 follows it here. Then 2.1.131 picks the object, and the closing 0 is the SNMP
    * instance suffix that marks a scalar. That makes 13 arcs, the length of most ids in this
    * class.
    */
   public static final OID bandwidthScan = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 2, 1, 131, 0});
   public static final OID rfScanList = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 2, 1, 1, 0});
   /**
    * This id ends 156.1.1, not 0, so it names a table column rather than an instance. A get needs
    * the row index appended; with a row index of 3, for example, the request goes to ...156.1.1.3.
    * A walk over the prefix instead returns every row. rfScanList just above is a scalar at
    * 2.1.1.0.
    */
   public static final OID rfScanListFrequency = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 2, 1, 156, 1, 1});
   /**
    * The add and remove ids differ only in the arc before the 0, 53 here and 54 on the next line,
    * so a slip of one arc swaps the two operations.
    */
   public static final OID addCustomFreqList = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 3, 2, 53, 0});
   public static final OID removeCustomFreqList = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 3, 2, 54, 0});
   public static final OID platformVer = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 3, 1, 11, 0});
   public static final OID whispBoxP11FPGAType = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 3, 1, 31, 0});
   public static final OID boxDeviceType = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 3, 1, 6, 0});
   public static final OID colorCode = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 3, 2, 2, 0});
   public static final OID apEvalControl = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 2, 8, 3, 0});
   public static final OID scanCycleCount = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 2, 2, 147, 0});
   public static final OID currentBandwidth = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 2, 2, 122, 0});
   public static final OID rescan = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 2, 8, 2, 0});
   public static final OID sessionStatus = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 2, 2, 1, 0});
   public static final OID evalFrequency = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 2, 10, 1, 2});
   public static final OID evalChannelBandwidth = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 2, 10, 1, 3});
   public static final OID evalESN = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 2, 10, 1, 5});
   public static final OID evalBeaconReceivePowerCombined = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 2, 10, 1, 7});
   public static final OID evalColorCode = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 2, 10, 1, 32});
   public static final OID evalSectorUserCount = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 2, 10, 1, 34});
   public static final OID radioDbmInt = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 2, 2, 21, 0});
   public static final OID whispBoxEsn = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 3, 1, 3, 0});
   public static final OID cnMaestroEnable = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 3, 2, 257, 0});
   public static final OID cnMaestroUrl = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 3, 2, 258, 0});
   public static final OID camID = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 3, 2, 259, 0});
   public static final OID camOnboardKey = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 3, 2, 260, 0});
   /**
    * This id shares its final arc 260 with camOnboardKey just above and differs only in the 1
    * after 3.3, where camOnboardKey has 2. camAccID and camID, both ending 259, split the same
    * way, so an edit here has to keep that arc.
    */
   public static final OID cnMaestroStatus = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 3, 1, 260, 0});
   public static final OID lanipsm = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 2, 1, 3, 0});
   public static final OID lanMaskSm = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 2, 1, 4, 0});
   public static final OID defaultGwSm = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 2, 1, 5, 0});
   public static final OID networkAccess = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 2, 1, 6, 0});
   public static final OID landhcpstate = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 3, 2, 50, 0});
   public static final OID dnsIpState = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 3, 13, 1, 0});
   public static final OID dnsPrimaryMgmtIP = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 3, 13, 2, 0});
   public static final OID dnsAlternateMgmtIP = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 3, 13, 3, 0});
   public static final OID defaultIPAccessEnable = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 3, 2, 264, 0});
   /**
    * reboot, rebootIfRequired and updateDevice all sit under 3.3.3, at arcs 2, 4 and 6, apart from
    * the 3.3.1 and 3.3.2 ids around them.
    */
   public static final OID reboot = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 3, 3, 2, 0});
   public static final OID setDefaults = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 3, 2, 84, 0});
   public static final OID installationColorCode = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 3, 2, 123, 0});
   /**
    * These four are plain int tags, not OIDs, and their values 1 to 4 are distinct. They sit
    * between the OID fields. getTable takes one as its table id and hands it back to the
    * listener; it is never sent to the radio.
    */
   public static final int COLOR_CODE_TABLE_ID = 1;
   public static final int SCAN_AP_RESULT_TABLE_ID = 2;
   public static final int EVAL_AUTH_TABLE_ID = 3;
   public static final int RF_SCAN_LIST_TABLE_ID = 4;
   /**
    * currentColorCode, currentColorCodePri and currentChannelFreq take consecutive arcs 65, 66 and
    * 67 under 3.2.2. colorCode at 3.3.2.2.0 and installationColorCode at 3.3.2.123.0 are different
    * objects in another subtree.
    */
   public static final OID currentColorCode = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 2, 2, 65, 0});
   public static final OID currentChannelFreq = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 2, 2, 67, 0});
   public static final OID productTypeName = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 3, 1, 266, 0});
   public static final OID boxDeviceTypeID = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 3, 1, 7, 0});
   public static final OID boxFrequency = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 3, 1, 10, 0});
   public static final OID radioMSN = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 3, 1, 87, 0});
   public static final OID whispBoxSoftwareVer = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 3, 1, 1, 0});
   public static final OID latitude = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 3, 2, 88, 0});
   public static final OID longitude = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 3, 2, 89, 0});
   /**
    * This is the MIB-II sysName object, 1.3.6.1.2.1.1.5.0, outside the enterprise subtree. Any
    * agent that implements the standard system group answers it, whatever its vendor arcs.
    */
   public static final OID siteName = new OID(new int[]{1, 3, 6, 1, 2, 1, 1, 5, 0});
   public static final OID height = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 3, 2, 90, 0});
   /**
    * The 256 pair is not an offset of this pair. Arcs 9 and 7 become 168 and 167, so each id has
    * to be taken from its own line rather than derived from its partner.
    */
   public static final OID authKeyOption = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 2, 1, 9, 0});
   public static final OID authKeySm = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 2, 1, 7, 0});
   public static final OID authKeyOption256 = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 2, 1, 168, 0});
   public static final OID authKeySm256 = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 2, 1, 167, 0});
   /**
    * These seven ids fill arcs 4 to 10 under 3.2.7: phase1 4, phase2 5, authOuterId 6,
    * authPassword 7, authUsername 8, useRealm 9, realm 10. Declaration order does not follow arc
    * order, since username is listed before password.
    */
   public static final OID phase1 = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 2, 7, 4, 0});
   public static final OID phase2 = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 2, 7, 5, 0});
   public static final OID authOuterId = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 2, 7, 6, 0});
   public static final OID useRealm = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 2, 7, 9, 0});
   public static final OID realm = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 2, 7, 10, 0});
   public static final OID authUsername = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 2, 7, 8, 0});
   public static final OID authPassword = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 2, 7, 7, 0});
   public static final OID antType = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 3, 1, 116, 0});
   public static final OID evalAuthentication = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 2, 10, 1, 40});
   public static final OID evalAuthFail = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 2, 10, 1, 23});
   public static final OID antennaGain = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 3, 2, 14, 0});
   public static final OID naptEnable = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 2, 1, 19, 0});
   public static final OID natConnectionType = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 2, 1, 94, 0});
   public static final OID naptRemoteManage = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 2, 1, 141, 0});
   public static final OID naptPublicIP = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 2, 1, 13, 0});
   public static final OID naptPublicSubnetMask = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 2, 1, 14, 0});
   public static final OID naptPublicGatewayIP = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 2, 1, 15, 0});
   public static final OID dnsAutomatic = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 2, 1, 27, 0});
   /**
    * dnsAutomatic and these two take consecutive arcs 27 to 29 under 3.2.1. They are separate from
    * dnsPrimaryMgmtIP and dnsAlternateMgmtIP, which sit under 3.3.13.
    */
   public static final OID prefferedDNSIP = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 2, 1, 28, 0});
   public static final OID alternateDNSIP = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 2, 1, 29, 0});
   /**
    * The PPPoE ids use arcs 77 to 82 under 3.2.1 but are declared as 77, 79, 80, 78, 81, 82, so
    * the position of a field here says nothing about its arc.
    */
   public static final OID pppoeEnable = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 2, 1, 77, 0});
   public static final OID pppoeAccessConcentrator = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 2, 1, 79, 0});
   public static final OID pppoeServiceName = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 2, 1, 80, 0});
   public static final OID pppoeAuthenticationType = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 2, 1, 78, 0});
   public static final OID pppoeUserName = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 2, 1, 81, 0});
   public static final OID pppoePassword = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 2, 1, 82, 0});
   public static final OID ingressVID = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 2, 1, 55, 0});
   public static final OID managementVID = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 3, 2, 17, 0});
   public static final OID rebootIfRequired = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 3, 3, 4, 0});
   /**
    * This is the standard MIB-II sysUpTime, 1.3.6.1.2.1.1.3.0, whose value is in TimeTicks,
    * hundredths of a second. A reading of 360000 therefore equals 3600 seconds, one hour.
    */
   public static final OID sysUptime = new OID(new int[]{1, 3, 6, 1, 2, 1, 1, 3, 0});
   public static final OID dfsStatus = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 2, 2, 22, 0});
   public static final OID framePeriodCurrent = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 3, 1, 231, 0});
   /**
    * The Celsius and Fahrenheit readings are two objects at consecutive arcs 35 and 36. Neither is
    * computed from the other in this class.
    */
   public static final OID boxTemperatureC = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 3, 1, 35, 0});
   public static final OID boxTemperatureF = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 3, 1, 36, 0});
   public static final OID isMumimoSector = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 2, 2, 150, 0});
   public static final OID spectralFrequency = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 2, 2, 149, 0});
   public static final OID adaptRate = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 2, 2, 20, 0});
   public static final OID smSessionTimer = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 2, 2, 36, 0});
   public static final OID registeredToAp = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 2, 2, 9, 0});
   public static final OID currentColorCodePri = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 2, 2, 66, 0});
   public static final OID airDelayns = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 2, 2, 64, 0});
   /**
    * radioDbm at 2.2.8 differs from the horizontal and vertical readings at 2.2.117 and 2.2.118
    * and from radioDbmInt at 2.2.21. Each is its own object on the agent.
    */
   public static final OID radioDbm = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 2, 2, 8, 0});
   public static final OID signalStrengthRatio = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 2, 2, 108, 0});
   public static final OID signalToNoiseRatioSMVertical = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 2, 2, 95, 0});
   public static final OID signalToNoiseRatioSMHorizontal = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 2, 2, 106, 0});
   public static final OID radioDbmHorizontal = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 2, 2, 117, 0});
   public static final OID radioDbmVertical = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 2, 2, 118, 0});
   public static final OID beaconsPercentReceived = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 2, 2, 139, 0});
   public static final OID radioTxPwr = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 2, 2, 23, 0});
   public static final OID etherLinkStatus = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 3, 1, 9, 0});
   public static final OID dhcpLanIp = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 3, 1, 13, 0});
   public static final OID dhcpLanSubnetMask = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 3, 1, 14, 0});
   public static final OID dhcpLanGateway = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 3, 1, 15, 0});
   public static final OID camAccID = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 3, 1, 259, 0});
   public static final OID dhcpCip = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 2, 2, 10, 0});
   public static final OID dhcpCSMask = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 2, 2, 13, 0});
   public static final OID dhcpDfltRterIP = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 2, 2, 14, 0});
   public static final OID dhcpcdns1 = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 2, 2, 15, 0});
   public static final OID dhcpClientLease = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 2, 2, 12, 0});
   public static final OID pppoeSessionStatus = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 2, 2, 37, 0});
   public static final OID pppoeSessionID = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 2, 2, 38, 0});
   public static final OID pppoeIPCPAddress = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 2, 2, 39, 0});
   public static final OID pppoeACNameStatus = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 2, 2, 52, 0});
   public static final OID pppoeSvcNameStatus = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 2, 2, 53, 0});
   public static final OID linkTestModeBox = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 3, 18, 1, 5, 0});
   public static final OID linkTestDurationBox = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 3, 18, 1, 2, 0});
   public static final OID linkTestActionBox = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 3, 18, 1, 3, 0});
   public static final OID downLinkRateBox = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 3, 18, 2, 5, 0});
   public static final OID upLinkRateBox = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 3, 18, 2, 6, 0});
   public static final OID downLinkRateExtrapolatedBox = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 3, 18, 2, 53, 0});
   public static final OID upLinkRateExtrapolatedBox = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 3, 18, 2, 54, 0});
   public static final OID linkTestLastRunTime = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 3, 18, 2, 55, 0});
   public static final OID adaptRateLowPri = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 2, 2, 128, 0});
   public static final OID linkTestSNRCalculationBox = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 3, 18, 1, 6, 0});
   public static final OID signalToNoiseRatioDownLinkVerticalBox = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 3, 18, 2, 33, 0});
   public static final OID signalToNoiseRatioDownLinkHorizontalBox = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 3, 18, 2, 51, 0});
   public static final OID signalToNoiseRatioUpLinkVerticalBox = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 3, 18, 2, 34, 0});
   public static final OID signalToNoiseRatioUpLinkHorizontalBox = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 3, 18, 2, 52, 0});
   public static final OID actDwnLinkIndexBox = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 3, 18, 2, 9, 0});
   public static final OID upLinkEffBox = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 3, 18, 2, 12, 0});
   /**
    * updateDevice lives under 3.3.3 with the reboot ids, while updateStatus is at 3.3.1.88.0. The
    * two are separate objects whose arcs are not related.
    */
   public static final OID updateDevice = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 3, 3, 6, 0});
   public static final OID updateStatus = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 3, 1, 88, 0});
   public static final OID snmpMibPermission = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 3, 2, 9, 0});
   public static final OID applyConfigStatus = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 3, 1, 301, 0});
   public static final OID cbrsStatus = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 2, 2, 158, 0});
   /**
    * The timed duration and the action for spectrum analysis take adjacent arcs 220 and 221 under
    * 3.3.2.
    */
   public static final OID timedSpectrumAnalysisDurationBox = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 3, 2, 220, 0});
   public static final OID spectrumAnalysisActionBox = new OID(new int[]{1, 3, 6, 1, 4, 1, 161, 19, 3, 3, 2, 221, 0});
}
