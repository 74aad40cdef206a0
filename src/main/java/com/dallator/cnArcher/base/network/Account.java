/*
 * Nothing in the class sets data or redirectUrl, so both stay null unless the parsed reply fills
 * them.
 */
package com.dallator.cnArcher.base.network;

/**
 * Reply of "organizations/{id}/sso-url": {"data":{"redirectUrl":"..."}}.
 */
public class Account {
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private String redirectUrl;

        public String getRedirectUrl() {
            return redirectUrl;
        }
    }
}
