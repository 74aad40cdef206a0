/*
 * Wraps a status reply's device list. data or devices is null when its key is absent.
 */
package com.dallator.cnArcher.model;

import java.util.ArrayList;

/**
 * Reply of the device status calls: {"data":{"devices":[...]}}.
 */
public class DeviceStatusResponse {
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private ArrayList<Device> devices;

        public ArrayList<Device> getDevices() {
            return devices;
        }
    }
}
