package res;

import com.hihonor.uikit.hwdotspageindicator.R;

/**
 * Default style attribute of the dots page indicator, from the kit's R.
 */
public final class AttrRes {
    public static final int defaultIndicatorStyle = R.attr.hwDotsPageIndicatorStyle;

    private AttrRes() {
    }
}
