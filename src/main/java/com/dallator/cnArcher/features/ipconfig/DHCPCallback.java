/*
 * Callback through which the DHCP test reports completion with a single flag.
 */
package com.dallator.cnArcher.features.ipconfig;

public interface DHCPCallback {
	void onDHCPTestComplete(boolean isDHCPAlreadyInProgress);
}
