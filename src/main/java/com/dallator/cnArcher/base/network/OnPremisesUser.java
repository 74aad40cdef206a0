package com.dallator.cnArcher.base.network;

/**
 * JSON body of the on-premises login: {"email":"...","password":"..."}.
 */
public class OnPremisesUser {
    private final String email;
    private final String password;

    public OnPremisesUser(String email, String password) {
        this.email = email;
        this.password = password;
    }
}
