package com.dallator.cnArcher.base.network;

import java.util.List;

/**
 * The signed-in cnMaestro user: read from "user/me" (cloud) or the on-premises login reply; the
 * memberships and the chosen one are added while signing in.
 */
public class User {
    private String username;
    private List<Memberships> memberships;
    private Memberships activeMemberships;
    private int activeIndex;

    public String getUsername() {
        return username;
    }

    public List<Memberships> getMemberships() {
        return memberships;
    }

    public void setMemberships(List<Memberships> memberships) {
        this.memberships = memberships;
    }

    public Memberships getActiveMemberships() {
        return activeMemberships;
    }

    public void setActiveMemberships(Memberships activeMemberships) {
        this.activeMemberships = activeMemberships;
    }

    public void setActiveIndex(int activeIndex) {
        this.activeIndex = activeIndex;
    }

    @Override
    public String toString() {
        return "User{username=" + username + ", activeIndex=" + activeIndex + "}";
    }
}
