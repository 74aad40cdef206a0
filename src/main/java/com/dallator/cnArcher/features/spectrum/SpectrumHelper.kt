/*
 * Declares an empty singleton object that has no members.
 */
package com.dallator.cnArcher.features.spectrum

object SpectrumHelper
