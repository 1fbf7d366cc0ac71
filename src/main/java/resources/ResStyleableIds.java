/*
 * Gathers the generated styleable ids of the dots page indicator under short names, so the view
 * can read its XML attributes through them.
 */
package resources;

import com.hihonor.uikit.hwdotspageindicator.R;

/**
 * Styleable of the dots page indicator, from the kit's R.
 */
public final class ResStyleableIds {
    /**
     * This is the attribute array passed to obtainStyledAttributes. The int fields below are
     * indexes into the TypedArray it returns, not attribute ids, so they only work with this
     * array.
     */
    public static final int[] dotsPageIndicator = R.styleable.HwDotsPageIndicator;
    public static final int orientation = R.styleable.HwDotsPageIndicator_hwDotsOrientation;
    public static final int dotType = R.styleable.HwDotsPageIndicator_hwDotsType;
    public static final int hasShadow = R.styleable.HwDotsPageIndicator_hwDotsHasShadow;
    public static final int unselectedColor = R.styleable.HwDotsPageIndicator_hwDotsUnselectedColor;
    public static final int selectedColor = R.styleable.HwDotsPageIndicator_hwDotsSelectedColor;
    public static final int showAsDot = R.styleable.HwDotsPageIndicator_hwDotsShowAsDot;
    public static final int numTextColor = R.styleable.HwDotsPageIndicator_hwDotsNumTextColor;
    public static final int scaleFactor = R.styleable.HwDotsPageIndicator_hwDotsScaleFactor;
    public static final int startIcon = R.styleable.HwDotsPageIndicator_hwDotsStartIcon;
    public static final int endIcon = R.styleable.HwDotsPageIndicator_hwDotsEndIcon;
    public static final int customDrawable = R.styleable.HwDotsPageIndicator_hwDotsCustomDrawable;
    public static final int dotDiameter = R.styleable.HwDotsPageIndicator_hwDotsDiameter;

    private ResStyleableIds() {
    }
}
