package resources;

import com.hihonor.uikit.hwdotspageindicator.R;

/**
 * Strings of the dots page indicator, from the kit's R.
 */
public final class ResStringIds {
    public static final int numTextFontFamily = R.string.hwdots_font_family;

    private ResStringIds() {
    }
}
