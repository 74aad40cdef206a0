/*
 * Declares suspending Retrofit GETs for the current user, for managed accounts sorted by name, and
 * for site lists.
 */
package com.dallator.cnArcher.services

import com.dallator.cnArcher.features.cnPilot.CheckMSPResp
import com.dallator.cnArcher.features.cnPilot.MSPSitesResp
import com.dallator.cnArcher.features.cnPilot.ManagedAccountsResp

import retrofit2.http.GET
import retrofit2.http.Path

interface MSPService {
    @GET("user/me")
    suspend fun checkMSP(): CheckMSPResp

    @GET("msp/managed-accounts?sortedBy=name")
    suspend fun getManagedAccounts(): ManagedAccountsResp

    /**
     * Only this path starts with a slash, so it ignores the base URL's path. The others are
     * appended to it.
     */
    @GET("/0/{msp}/cn-srv/stats/system/sitelist")
    suspend fun getSitesForMSP(@Path("msp") domain: String): MSPSitesResp

    @GET("stats/system/sitelist")
    suspend fun getSites(): MSPSitesResp
}
