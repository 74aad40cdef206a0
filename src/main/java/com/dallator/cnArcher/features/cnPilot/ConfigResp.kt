/*
 * Wraps a response body holding one string field, foo.
 */
package com.dallator.cnArcher.features.cnPilot

data class ConfigResp(val foo: String)
