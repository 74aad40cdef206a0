/*
 * Reads a login error as an Error carrying cause and message strings; no method assigns them, so
 * both stay null unless filled directly.
 */
package com.dallator.cnArcher.model;

public class LoginErrorResponse {

    private Error error;

    public Error getError() {
        return error;
    }

    public static class Error {

        private String cause;
        public String getCause() {
            return cause;
        }
        private String message;
        public String getMessage() {
            return message;
        }
    }

}
