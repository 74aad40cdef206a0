/*
 * Validation callback: success delivers CnRangerSimData, with a separate token-expired path.
 */
package com.dallator.cnArcher.features.cnPilot

import com.dallator.cnArcher.features.cnRanger.CnRangerSimData

interface ValidateMSNCallback : ErrorCallback{
    fun onSuccess(result: CnRangerSimData)
    fun onTokenExpired()
}
