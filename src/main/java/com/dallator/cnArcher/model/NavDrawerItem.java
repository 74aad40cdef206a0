/*
 * Stores one drawer entry's title, icon and text color as ints, fixed at construction and
 * read-only afterwards.
 */
package com.dallator.cnArcher.model;

import com.dallator.cnArcher.R;

/**
 * Navigation drawer item class
 */

public class NavDrawerItem {
    private int icon;
    private int title;
    private int txtColor;

    /**
     * Uses R.color.textColorBlack as the text color, so txtColor holds a color resource id.
     */
    public NavDrawerItem(int title, int icon) {
        this(title, icon, R.color.textColorBlack);
    }

    public NavDrawerItem(int title, int icon, int txtColor) {
        this.title = title;
        this.icon = icon;
        this.txtColor = txtColor;
    }

    public int getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }

    public int getTxtColor() {
        return txtColor;
    }
}
