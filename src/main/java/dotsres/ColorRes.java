package dotsres;

import com.hihonor.uikit.hwdotspageindicator.R;

/**
 * Colours of the legacy dots indicator view, from the kit's R.
 */
public final class ColorRes {
    public static final int defaultUnselectedColor = R.color.hwdots_unselected;
    public static final int defaultSelectedColor = R.color.hwdots_selected;
    public static final int defaultTextColor = R.color.hwdots_num_text;

    private ColorRes() {
    }
}
