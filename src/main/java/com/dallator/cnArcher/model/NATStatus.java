/*
 * Lists three NAT states: disabled, enabled and error.
 */
package com.dallator.cnArcher.model;

public enum NATStatus {
    DISABLED,
    ENABLED,
    ERROR
}
