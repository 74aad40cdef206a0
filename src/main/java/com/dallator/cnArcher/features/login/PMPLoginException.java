/*
 * Checked exception with no members of its own, told apart from others only by its class.
 */
package com.dallator.cnArcher.features.login;

public class PMPLoginException extends Exception {
}
