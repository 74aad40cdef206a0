package com.dallator.cnArcher.features.cnPilot

/**
 * A managed account of an MSP, as listed by msp/managed-accounts and kept in AccountTable.
 */
data class Account(val mcid: String, val name: String)
