/*
 * Holds a Find More group's title and icon resource id; the empty constructor leaves the title
 * null and the icon 0.
 */
package com.hihonor.android.elnedor.ui;

public class FindMoreGroup {
    private String title;
    private int iconRes;

    public FindMoreGroup() {
    }

    public int getIconRes() {
        return iconRes;
    }

    public String getTitle() {
        return title;
    }
    public FindMoreGroup(int icon, String title) {
        this.iconRes = icon;
        this.title = title;
    }
}
