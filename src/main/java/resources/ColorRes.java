package resources;

import com.hihonor.uikit.hwdotspageindicator.R;

/**
 * Colours of the dots page indicator, from the kit's R.
 */
public final class ColorRes {
    public static final int unselectedDot = R.color.hwdots_unselected;
    public static final int selectedDot = R.color.hwdots_selected;
    public static final int numText = R.color.hwdots_num_text;

    private ColorRes() {
    }
}
