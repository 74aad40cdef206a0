package com.dallator.cnArcher.features.cnPilot

/**
 * Reply of user/me: whether the signed-in user is a managed service provider.
 */
data class CheckMSPResp(val isMSP: Boolean)
