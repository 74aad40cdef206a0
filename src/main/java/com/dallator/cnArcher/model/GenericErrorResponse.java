/*
 * Reads an error reply as nested objects: a static Error with code, message and a Cause, and a
 * Cause holding six string fields, the HTTP code among them. Only getters exist and no method
 * assigns a field, so every value is null unless written directly into the private fields.
 */
package com.dallator.cnArcher.model;

public class GenericErrorResponse {

    private Error error;

    public Error getError() {
        return error;
    }

    public static class Error {

        private String code;

        private String message;

        private Cause cause;

        public Cause getCause() {
            return cause;
        }

        public String getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }
    }

    /**
     * Inner rather than static, so each Cause is bound to an enclosing GenericErrorResponse
     * instance.
     */
    public class Cause {

        private String message;

        private String code;

        private String cause;

        private String httpCode;

        private String level;

        private String supportUrl;

        public String getMessage() {
            return message;
        }

        public String getCode() {
            return code;
        }

        public String getCause() {
            return cause;
        }

        public String getHttpCode() {
            return httpCode;
        }

        public String getLevel() {
            return level;
        }

        public String getSupportUrl() {
            return supportUrl;
        }
    }
}
