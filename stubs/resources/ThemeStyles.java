package resources;

import com.hihonor.uikit.hnblurbasepattern.R;

/**
 * Stand-in holder of the UI kit's blur pattern default style, from the kit's R.
 */
public final class ThemeStyles {
    public static final int DEFAULT_STYLE_RES = R.style.Widget_HnBlurBasePattern;

    private ThemeStyles() {
    }
}
