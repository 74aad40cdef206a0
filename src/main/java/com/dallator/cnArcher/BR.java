/*
 * Assigns each data binding property name a fixed int id, from 0 for _all up to 9.
 * DataBinderMapperImpl maps these same ids back to their names.
 */
package com.dallator.cnArcher;

public class BR {
    public static final int _all = 0;

    public static final int action = 1;

    public static final int actionParam = 2;

    public static final int actionValue = 3;

    public static final int details = 4;

    public static final int icon = 5;

    public static final int id = 6;

    public static final int selectable = 7;

    public static final int selected = 8;

    public static final int title = 9;
}
