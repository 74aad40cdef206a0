// Stand-in for com.google.android.gms.common.api.PendingResult (Google Play services, which no machine here has): a result that the stand-ins
// have at hand at once, handed to the callback when it is set.
package com.google.android.gms.common.api;

public class PendingResult<R> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(result);
    }
}
