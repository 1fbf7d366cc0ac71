package dotsres;

import com.hihonor.uikit.hwdotspageindicator.R;

/**
 * Attributes of the legacy dots indicator view, from the kit's R.
 */
public final class AttrRes {
    public static final int themeAttr = R.attr.hwDotsPageIndicatorTheme;

    private AttrRes() {
    }
}
