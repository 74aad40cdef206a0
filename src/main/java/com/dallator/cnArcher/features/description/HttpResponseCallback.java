/*
 * Callback for an HTTP request: onSuccess receives the status code and response headers, and
 * onError receives the code and a message.
 */
package com.dallator.cnArcher.features.description;

import java.util.HashMap;

public interface HttpResponseCallback {
    public void onSuccess(int responseCode, HashMap<String, String> headerList);

    public void onError(int responseCode, String mesage);
}
