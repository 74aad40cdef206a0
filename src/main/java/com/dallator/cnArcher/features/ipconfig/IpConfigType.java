package com.dallator.cnArcher.features.ipconfig;

/**
 * Enum which contains the IP Configuration Type
 */
public enum IpConfigType {/*DHCP value should be 1*/
	DHCP, STATIC, PPPOE;

	/**
	 * This method returns the integer value for IpConfig type
	 *
	 * @return int
	 */
	public int getValue() {
		// Ordinal is not used: DHCP maps to 1, PPPOE to 2, STATIC to 0.
		if (this == DHCP) {
			return 1;
		} else if (this == PPPOE) {
			return 2;
		} else {
			return 0;
		}
	}
}
