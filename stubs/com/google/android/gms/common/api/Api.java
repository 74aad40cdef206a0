// Stand-in for com.google.android.gms.common.api.Api (Google Play services, which no machine here has): names an API a GoogleApiClient is built
// with.
package com.google.android.gms.common.api;

public final class Api {
}
