// Stand-in for com.google.android.gms.common.GooglePlayServicesNotAvailableException (Google Play services, which no machine here has): thrown
// where a feature needs the Google Play services app.
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
    public final int errorCode;

    public GooglePlayServicesNotAvailableException(int errorCode) {
        this.errorCode = errorCode;
    }
}
