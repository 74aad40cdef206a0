/*
 * Holds two public string constants, VIEW_PREF and LIST_STYLE, for shared use.
 */
package com.dallator.cnArcher.model;

public class Prefreance {

    public static final String VIEW_PREF = "views";
    public static final String LIST_STYLE = "LIST_STYLE";

}
