package com.dallator.cnArcher.model;

/**
 * Reply of calls that only report success: {"data":{"success":true}}.
 */
public class GenericStatusResponse {
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private boolean success;

        public boolean isSuccess() {
            return success;
        }
    }
}
