/*
 * Holds fixed SNMP object identifiers as snmp4j OID values on one singleton, each parsed from its
 * dotted string once, when the object is first used.
 */
package com.dallator.cnArcher.base.snmp

import org.snmp4j.smi.OID

object PTPConstants {

    val linkSessState = OID(".1.3.6.1.4.1.161.19.3.1.4.1.19.2")
    val radioColorCode = OID(".1.3.6.1.4.1.161.19.3.1.10.1.1.6.1")
    /**
     * Identifiers ending in .0 name the single instance of a scalar object, while the rest end in
     * a table row index.
     */
    val currentRadioFreqCarrier = OID(".1.3.6.1.4.1.161.19.3.1.7.37.0")
    val bandwidth = OID(".1.3.6.1.4.1.161.19.3.3.2.91.0")
    val bhTimingMode = OID(".1.3.6.1.4.1.161.19.3.3.2.10.0")
    val avgPowerLevelInt = OID(".1.3.6.1.4.1.161.19.3.1.4.1.93.2")
    val linkSignalStrengthRatio = OID(".1.3.6.1.4.1.161.19.3.1.4.1.86.2")
    val signalToNoiseRatioVertical = OID(".1.3.6.1.4.1.161.19.3.1.4.1.74.2")
    val signalToNoiseRatioHorizontal = OID(".1.3.6.1.4.1.161.19.3.1.4.1.84.2")
    val linkRadioDbmHorizontal = OID(".1.3.6.1.4.1.161.19.3.1.4.1.87.2")
    val linkRadioDbmVertical = OID(".1.3.6.1.4.1.161.19.3.1.4.1.88.2")
}
