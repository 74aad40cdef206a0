/*
 * Reads and writes onboarding flags in PrefManager: terms acceptance, app configuration, and the
 * version whose welcome pages were last seen.
 */
package com.dallator.cnArcher.features.welcome

import android.util.Log
import com.dallator.cnArcher.base.pref.PrefManager
import com.dallator.cnArcher.utils.ComparableVersion

object NewUserHelper {

    private fun getPrefManager() = PrefManager.getInstance()

    fun isTNCAccepted(): Boolean {
        return getPrefManager().getBoolean("IS_TNC_ACCEPTED")
    }

    fun isAppConfigured(): Boolean {
        return getPrefManager().getBoolean("IsApplicationConfigured")
    }

    fun setAppConfigured(flag: Boolean) {
        getPrefManager().putBoolean("IsApplicationConfigured", flag)
    }

    /**
     * True once the stored SeenVersion compares at or above the fixed version string, which
     * WelcomeActivity.openNextScreen stores when the welcome pages are left.
     */
    fun isNewVersionSeen(): Boolean {
        val seenVersion = ComparableVersion(getPrefManager().getString("SeenVersion"))
        val appVersion = ComparableVersion("cnArcher 1.6.16")
        Log.i("NewUserHelper", "appVersion: $appVersion seenVersion: $seenVersion")
        return seenVersion >= appVersion
    }
}
