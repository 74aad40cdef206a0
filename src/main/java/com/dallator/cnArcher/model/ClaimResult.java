/*
 * Holds one parsed onboarding page, read from the top down: data, then devices and _metadata.
 */
package com.dallator.cnArcher.model;

import java.util.List;

/**
 * One page of the onboarding queue: {"data":{"devices":[...],"_metadata":{"totalCount":n}}}.
 */
public class ClaimResult {
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private List<Device> devices;
        private Metadata _metadata;

        public List<Device> getDevices() {
            return devices;
        }

        public Metadata get_metadata() {
            return _metadata;
        }
    }

    public static class Metadata {
        /**
         * Stays 0 when the reply carries no _metadata or no totalCount.
         */
        private int totalCount;

        public int getTotalCount() {
            return totalCount;
        }
    }
}
