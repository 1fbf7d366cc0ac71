package com.hihonor.android.widget.card;

/**
 * Stand-in for the vendor's expandable card list callback: the list asks its adapter which card
 * group a group belongs to and how far the dividers are inset, for a group or for one of its children.
 */
public interface HnExpandableCardGroupCallback {
    int getCardGroupId(int groupPosition);

    int getDividerPaddingStart(int groupPosition);

    int getDividerPaddingEnd(int groupPosition);

    int getDividerPaddingStart(int groupPosition, int childPosition);

    int getDividerPaddingEnd(int groupPosition, int childPosition);
}
