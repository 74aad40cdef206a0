/*
 * The version is reached through data, then server, then version. Each getter returns null when
 * its key is missing from the reply.
 */
package com.dallator.cnArcher.model;

/**
 * Reply of the cnMaestro "version" call: {"data":{"server":{"version":"2.2.0-r5"}}}.
 */
public class ServerVersionResponse {
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private Server server;

        public Server getServer() {
            return server;
        }
    }

    public static class Server {
        private String version;

        public String getVersion() {
            return version;
        }
    }
}
