/*
 * Checks over the network whether the account is an MSP, then refreshes the local account and site
 * tables, and reports progress through LiveData. The returned LiveData starts in Progress. An IO
 * coroutine then fetches the managed accounts and each account's sites when MSP, then the regular
 * sites. It replaces both tables and posts Success with the MSP flag. Any exception posts Error
 * instead.
 */
package com.dallator.cnArcher.features.cnPilot

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.dallator.cnArcher.R
import com.dallator.cnArcher.database.AccountTable
import com.dallator.cnArcher.database.SiteTable
import com.dallator.cnArcher.extensions.getString
import com.dallator.cnArcher.model.ResultState
import com.dallator.cnArcher.services.MSPService
import com.dallator.cnArcher.utils.CNMaestroUtils
import com.dallator.cnArcher.utils.InstallerLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MSPViewModel(app: Application) : AndroidViewModel(app) {

    companion object {
        const val TAG = "MSPViewModel"
    }

    fun isMSPEnabled(): LiveData<ResultState<Boolean>> {
        val status = MutableLiveData<ResultState<Boolean>>()
        // Set synchronously so observers see Progress before the background work posts anything,
        // and it must run on the main thread.
        status.value = ResultState.Progress(getString(R.string.please_wait))
        // This scope is not tied to the ViewModel, so the work keeps running after the ViewModel
        // is cleared.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val config = CNMaestroUtils.getRetrofitConfig()
                val service = config.serviceRetrofit.create(MSPService::class.java)
                val isMSP = service.checkMSP().isMSP
                InstallerLog.i(TAG, "isMSP: $isMSP")
                val allSites = mutableListOf<Site>()
                if (isMSP) {
                    val resp = service.getManagedAccounts()
                    val accounts = resp.data.rows
                    InstallerLog.i(TAG, "Total MSP Accounts: ${accounts.size}")
                    val accountTable = AccountTable()
                    accountTable.deleteAll()
                    val updatedList = accounts.toMutableList()
                    // Prepends an empty-id entry labelled base_infra that only the table receives,
                    // because the site loop below uses the unmodified accounts list.
                    updatedList.add(0, Account("", getString(R.string.base_infra)))
                    accountTable.bulkInsert(updatedList)
                    for (thisAccount in accounts) {
                        val thisAccountId = thisAccount.mcid
                        val sites = service.getSitesForMSP(thisAccountId).data.sites
                        if (sites != null) {
                            InstallerLog.i(TAG, "MSP: ${thisAccount.mcid} > Sites:${sites.size}")
                            allSites.addAll(sites)
                        }
                    }
                }

                val sites = service.getSites().data.sites
                if (sites != null) {
                    InstallerLog.i(TAG, "Sites: ${sites.size}")
                    allSites.addAll(sites)
                }

                // Sites are replaced only after every fetch succeeds; a failure during site
                // fetching leaves the old site rows, though the account table is already
                // rewritten.
                SiteTable().apply {
                    deleteAll()
                    bulkInsert(allSites)
                }
                status.postValue(ResultState.Success(isMSP))
            } catch (e: Exception) {
                InstallerLog.e(TAG, e)
                status.postValue(ResultState.Error(e))
            }
        }
        return status
    }
}
