/*
 * Reads the device's CBRS status over SNMP and exposes it as LiveData that moves from Progress to
 * Success or Error.
 */
package com.dallator.cnArcher.features.ipconfig

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.dallator.cnArcher.base.snmp.SNMPResponseListener
import com.dallator.cnArcher.base.snmp.SnmpConstants
import com.dallator.cnArcher.base.snmp.SnmpManager
import com.dallator.cnArcher.model.ResultState
import com.dallator.cnArcher.utils.InstallerLog
import com.dallator.cnArcher.utils.Utility

import java.util.Vector

import org.snmp4j.smi.VariableBinding

class CBRSViewModel : ViewModel() {

    /**
     * Each call starts a new SNMP get and returns its own LiveData. Progress is set synchronously
     * so observers see it first, and the callbacks use postValue so they can deliver from any
     * thread.
     */
    fun isCBRSEnabled(): LiveData<ResultState<*>> {
        val cbrsLiveData = MutableLiveData<ResultState<*>>()
        cbrsLiveData.value = ResultState.Progress()
        SnmpManager.getInstance(Utility.readSMIP()).get(SnmpConstants.cbrsStatus, object : SNMPResponseListener {
            override fun onSNMPResponseReceived(variableBinding: Vector<out VariableBinding>) {
                InstallerLog.i(TAG, "onSNMPResponseReceived")
                var cbrsEnabled = false
                try {
                    // Only the string "1" in the first binding counts as enabled; any other value
                    // or an empty vector gives Success(false), not Error.
                    cbrsEnabled = (variableBinding[0].variable.toString() == "1")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                cbrsLiveData.postValue(ResultState.Success(cbrsEnabled))
            }

            override fun onSNMPErrorReceived(variableBinding: Vector<out VariableBinding>, error: String) {
                InstallerLog.e(TAG, "onSNMPErrorReceived: $error")
                cbrsLiveData.postValue(ResultState.Error(Throwable(error)))
            }
        })
        return cbrsLiveData
    }

    companion object {
        const val TAG = "CBRSViewModel"
    }
}
