/*
 * An immutable holder for two RSRP readings plus average and best values, all stored as strings.
 */
package com.dallator.cnArcher.features.cnRanger

class RangerAlignmentData(val rsrpV: String, val  rsrpH: String , val avrgRsrp: String, val bestRsrp: String)
