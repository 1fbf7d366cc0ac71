/*
 * Integer dimension resource ids that the card layout reads through Resources.getDimension for its
 * icon size, paddings and message start margin.
 */
package com.hihonor.uikit.hncardpattern.widget;

public final class CardDimens {
    public static final int ICON_SIZE = 2131165340;

    public static final int INNER_PADDING = 2131165343;

    public static final int CONTENT_PADDING = 2131165344;

    public static final int MESSAGE_MARGIN_START = 2131165358;
}
