package dotsres;

import com.hihonor.uikit.hwdotspageindicator.R;

/**
 * Strings of the legacy dots indicator view, from the kit's R.
 */
public final class ResStringIds {
    public static final int fontFamily = R.string.hwdots_font_family;

    private ResStringIds() {
    }
}
