package res;

import com.hihonor.uikit.hwdotspageindicator.R;

/**
 * Size of an icon dot of the dots page indicator, from the kit's R.
 */
public final class DimenRes {
    public static final int dotIconHeight = R.dimen.hwdots_icon_height;

    private DimenRes() {
    }
}
