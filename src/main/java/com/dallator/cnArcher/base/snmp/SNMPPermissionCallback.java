package com.dallator.cnArcher.base.snmp;

/**
 * An interface that defines callback methods for SNMP permission changes
 */
public interface SNMPPermissionCallback {
	/**
	 * granted reports the current permission state; failures arrive through onSNMPPermissionError
	 * with the same flag.
	 */
	void onSNMPPermissionChanged(boolean granted);

	void onSNMPPermissionError(boolean granted, String error);
}
