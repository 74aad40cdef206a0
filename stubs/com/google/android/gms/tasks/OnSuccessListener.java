// Stand-in for com.google.android.gms.tasks.OnSuccessListener (Google Play services, which no machine here has).
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
