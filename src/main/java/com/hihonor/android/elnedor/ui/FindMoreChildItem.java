/*
 * Value object for one help entry: a constructor sets all five fields and the getters only read
 * them back, so an instance never changes after it is built.
 */
package com.hihonor.android.elnedor.ui;

/**
 * One help entry of the find-more page: a picture, its description and an optional link line.
 */
public class FindMoreChildItem {
    private int imageRes;
    private CharSequence description;
    private boolean urlVisible;
    private String urlDescription;
    private boolean hasLink;

    /**
     * Leaves every field at its Java default: image resource 0, no description or link text, and
     * both flags false.
     */
    public FindMoreChildItem() {
    }

    /**
     * Same as the five-argument form with hasLink set to false.
     */
    public FindMoreChildItem(int imageRes, CharSequence description, boolean urlVisible, String urlDescription) {
        this(imageRes, description, urlVisible, urlDescription, false);
    }

    public FindMoreChildItem(int imageRes, CharSequence description, boolean urlVisible, String urlDescription,
            boolean hasLink) {
        this.imageRes = imageRes;
        this.description = description;
        this.urlVisible = urlVisible;
        this.urlDescription = urlDescription;
        this.hasLink = hasLink;
    }

    public int getImageRes() {
        return imageRes;
    }

    public CharSequence getDescription() {
        return description;
    }

    public boolean isUrlVisible() {
        return urlVisible;
    }

    public String getUrlDescription() {
        return urlDescription;
    }

    public boolean hasLink() {
        return hasLink;
    }
}
