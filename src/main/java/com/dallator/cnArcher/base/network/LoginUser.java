/*
 * Each reply fills only one field, user for the profile and data for the memberships, so the other
 * one stays null.
 */
package com.dallator.cnArcher.base.network;

import java.util.List;

/**
 * Reply of "user/me" ({"user":{...}}) and of "users/me/memberships" ({"data":{"memberships":[...]}}).
 */
public class LoginUser {
    private User user;
    private Data data;

    public User getUser() {
        return user;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        private List<Memberships> memberships;

        public List<Memberships> getMemberships() {
            return memberships;
        }
    }
}
