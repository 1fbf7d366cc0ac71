package resources;

import com.hihonor.uikit.hnblurbasepattern.R;

/**
 * Stand-in holder of the UI kit's blur pattern default style attribute, from the kit's R.
 */
public final class ThemeAttrs {
    public static final int DEFAULT_STYLE_ATTR = R.attr.hnBlurBasePatternStyle;

    private ThemeAttrs() {
    }
}
