/*
 * Layout resource ids that the card layout inflates as its template, picked by an hncard_type
 * value of 0, 1 or 2.
 */
package com.hihonor.uikit.hncardpattern.widget;

public final class CardLayouts {
    public static final int TEMPLATE_TYPE_2 = 2131492939;

    public static final int TEMPLATE_TYPE_1 = 2131492940;

    public static final int TEMPLATE_TYPE_0 = 2131492941;
}
