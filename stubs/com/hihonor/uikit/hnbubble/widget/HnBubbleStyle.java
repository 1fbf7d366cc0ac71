package com.hihonor.uikit.hnbubble.widget;

/**
 * Stand-in for the vendor UI kit's HnBubbleStyle (com.hihonor.uikit.hnbubble.widget): the side of the
 * bubble its arrow is on.
 */
public class HnBubbleStyle {
    public enum ArrowDirection {
        TOP, BOTTOM
    }
}
