// Stand-in for com.google.android.gms.common.GooglePlayServicesRepairableException (Google Play services, which no machine here has): the
// Google Play services app is there but needs an update; never thrown by these stand-ins.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
