/*
 * Five status constants, APPLIED through FAILED, with no fields or behaviour.
 */
package com.dallator.cnArcher.model;

public enum ConfigStatus {

    APPLIED, SKIPPED, NO_CONFIG, NO_CN_MAESTRO, FAILED
}
