/*
 * Serves as a base for screens that log the user out of cnMaestro. doLogout rebuilds the service
 * Retrofit at the host's /cn-srv/ path and hands it to a new GenericCnMaestroAPIHelper, while
 * subclasses decide through logoutIfSessionExists when to log out.
 */
package com.dallator.cnArcher.base.network;

import android.net.Uri;
import android.text.TextUtils;

import com.dallator.cnArcher.base.ui.CambiumBaseActivity;
import com.dallator.cnArcher.utils.CNMaestroUtils;

public abstract class LogoutActivity extends CambiumBaseActivity {

    /*
    * logout the current user from cnMaestro
    * */
    public void doLogout(final boolean isPremises, GenericCnMaestroAPIHelper.Result result) {
        String baseURL = CNMaestroUtils.getFinalUrl();
        RetrofitConfig retrofitConfig = CNMaestroUtils.getRetrofitConfig(baseURL);
        // The request is only sent when a config exists, has no service Retrofit yet and the final
        // URL is non-empty; otherwise success is reported without any network call.
        if (retrofitConfig != null && retrofitConfig.getServiceRetrofit() == null && !TextUtils.isEmpty(baseURL)) {
            Uri uri = Uri.parse(baseURL);
            String scheme = uri.getScheme() + "://" + uri.getHost();
            retrofitConfig.setServiceRetrofit(retrofitConfig.getRetrofit(scheme + "/cn-srv/"));
            // A new helper per call starts its redirect counter at zero.
            new GenericCnMaestroAPIHelper().logout(retrofitConfig, result, isPremises);
        } else {
            result.success();
        }
    }

    /*
    * logout user if session is available
    * */
    protected abstract void logoutIfSessionExists();

}
