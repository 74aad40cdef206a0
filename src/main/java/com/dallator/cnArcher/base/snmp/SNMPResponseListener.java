package com.dallator.cnArcher.base.snmp;

import java.util.Vector;

import org.snmp4j.smi.VariableBinding;

/**
 * An interface that defines callback methods for SNMP responses
 */
public interface SNMPResponseListener {

	/**
	 * callback method for handling results.
	 *
	 * @param result The result of the response including the requested info.
	 */
	void onSNMPResponseReceived(Vector<? extends VariableBinding> result);

	/**
	 * callback method for handling errors.
	 *
	 * @param result The whole result of the response including the error
	 * @param error a detailed error message
	 */
	void onSNMPErrorReceived(Vector<? extends VariableBinding> result, String error);
}
