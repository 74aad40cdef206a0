// Stand-in for com.google.android.gms.tasks.OnFailureListener (Google Play services, which no machine here has).
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
