/*
 * Empty marker class with no members, state or behavior.
 */
package com.dallator.cnArcher;

@SuppressWarnings("unused")
public class DataBindingInfo {
}
