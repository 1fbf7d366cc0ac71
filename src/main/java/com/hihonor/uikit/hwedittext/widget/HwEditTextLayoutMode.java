package com.hihonor.uikit.hwedittext.widget;

/**
 * Layout modes of HwEditTextLayout.
 */
public enum HwEditTextLayoutMode {
    /**
     * Order matters: the layout mode attribute value is used as the ordinal.
     */
    BUBBLE,
    LINEAR
}
