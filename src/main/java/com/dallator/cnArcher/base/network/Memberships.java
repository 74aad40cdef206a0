/*
 * Read-only holder: no setters exist, so every field keeps what parsing gave it, and the string
 * fields stay null when the reply omits them.
 */
package com.dallator.cnArcher.base.network;

/**
 * One account (organization) the user belongs to, from "users/me/memberships".
 */
public class Memberships {
    private Organization organization;

    public Organization getOrganization() {
        return organization;
    }

    public static class Organization {
        private String id;
        private String cambiumId;
        private String name;
        /**
         * As a primitive, a missing value in the reply reads as false.
         */
        private boolean active;

        public String getId() {
            return id;
        }

        public String getCambiumId() {
            return cambiumId;
        }

        public String getName() {
            return name;
        }

        public boolean isActive() {
            return active;
        }
    }
}
