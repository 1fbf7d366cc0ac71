package resources;

import com.hihonor.uikit.hnblurbasepattern.R;

/**
 * Stand-in holder of the UI kit's blur pattern default mask colour, from the kit's R.
 */
public final class ThemeColors {
    public static final int DEFAULT_COLOR = R.color.hnblur_default;

    private ThemeColors() {
    }
}
