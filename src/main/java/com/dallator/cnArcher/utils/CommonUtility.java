/*
 * Collects device helpers for network state, mobile-data availability and the Wi-Fi IP address,
 * plus getErrorMsg, which turns a failed Retrofit response into a display message. The network
 * helpers each query an Android system service or setting from the given Context and do not depend
 * on one another. getErrorMsg tries two error-body shapes in turn and falls back to the raw body
 * text.
 */
package com.dallator.cnArcher.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;

import com.dallator.cnArcher.model.GenericErrorResponse;
import com.dallator.cnArcher.model.LoginErrorResponse;
import com.google.gson.Gson;

import retrofit2.Response;

/**
 * Provides common method which will be useful in building the application
 */
public class CommonUtility {
    /**
     * Log tag used by the InstallerLog calls in getErrorMsg.
     */
    private static String TAG = CommonUtility.class.getSimpleName();

    /**
     * Reports any active connection, Wi-Fi or mobile, that is connected.
     */
    public static boolean isNetworkAvailable(final Context context) {
        final ConnectivityManager connectivityManager = ((ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }


    /**
     * Checks run cheapest first: airplane mode, then SIM readiness, then the mobile-data setting;
     * any failing check returns false.
     */
    public static boolean isMobileDataEnabled(final Context context) {
        // airplane mode check
        if (isAirplaneModeOn(context)) {
            return false;
        }
        // sim card check
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.
                TELEPHONY_SERVICE);
        if (telephonyManager.getSimState() != TelephonyManager.SIM_STATE_READY) {
            return false;
        }
        // mobile data enabled check
        boolean mobileDataEnabled;
        // From API 17 the mobile_data value is read from Settings.Global, earlier from
        // Settings.Secure; when the value is absent the default 1 treats data as enabled.
        if (Build.VERSION.SDK_INT >= 17) {
            mobileDataEnabled = Settings.Global.getInt(context.getContentResolver(),
                    "mobile_data", 1) == 1;
        } else {
            mobileDataEnabled = Settings.Secure.getInt(context.getContentResolver(),
                    "mobile_data", 1) == 1;
        }
        return mobileDataEnabled;
    }

    private static boolean isAirplaneModeOn(Context context) {
        return Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
    }


    public static String wifiIpAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
        String ipAddressString = Formatter.formatIpAddress(ipAddress);
        return ipAddressString;
    }

    /**
     * Tries the generic error shape first, giving "code,cause" or "code,message", e.g. code 401
     * with no cause and message Unauthorized yields "401,Unauthorized".
     */
    public static String getErrorMsg(Response response) {
        String responseBody = null;
        GenericErrorResponse errorResponse = null;
        try {
            // The error body can be read only once, so its text is kept in responseBody for the
            // second parse and the fallback.
            responseBody = response.errorBody().string();
            Gson gson = new Gson();
            errorResponse = gson.fromJson(responseBody, GenericErrorResponse.class);
        } catch (Exception ex) {
            InstallerLog.e(TAG, ex);
        }
        if (errorResponse != null && errorResponse.getError() != null) {
            GenericErrorResponse.Error errResponse = errorResponse.getError();
            // The code and its comma are omitted when there is no code; a nested cause's own cause
            // text wins over the message.
            String code = (errResponse.getCode() != null) ? (errResponse.getCode() + ",") : "";
            String message = (errResponse.getCause() != null) ? errResponse.getCause().getCause() :
                    errResponse.getMessage();
            return code + message;
        } else {
            // Second attempt parses the login error shape, returning its cause, else its message;
            // if parsing fails or yields no error, the exception is logged and control falls
            // through.
            try {
                Gson gson = new Gson();
                LoginErrorResponse errorResponseExISE = gson.fromJson(responseBody,
                        LoginErrorResponse.class);
                LoginErrorResponse.Error errResponse = errorResponseExISE.getError();
                String message = errResponse.getCause() != null ? errResponse.getCause() :
                        errResponse.getMessage();
                return message;
            } catch (Exception ex) {
                InstallerLog.e(TAG, "Error while parsing device status response errorbody");
            }
        }
        // Falls back to the raw error body text, which is null when the body could not be read at
        // all.
        return responseBody;
    }
}
