package resources;

import com.hihonor.uikit.hwdotspageindicator.R;

/**
 * Drawables of the dots page indicator, from the kit's R.
 */
public final class ResDrawableIds {
    public static final int addIcon = R.drawable.hwdots_add_icon;

    private ResDrawableIds() {
    }
}
