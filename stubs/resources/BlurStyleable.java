/*
 * Passing PATTERN_ATTRS to Context.obtainStyledAttributes gives a TypedArray in which each of the
 * other constants is the position of one attribute's value.
 */
package resources;

import com.hihonor.uikit.hnblurbasepattern.R;

/**
 * Stand-in holder of the UI kit's blur pattern styleable (its attributes and their indexes), from the kit's R.
 */
public final class BlurStyleable {
    public static final int[] PATTERN_ATTRS = R.styleable.HnBlurBasePattern;
    public static final int CORNER_RADIUS_TOP = R.styleable.HnBlurBasePattern_hnBlurTopCornerRadius;
    public static final int CORNER_RADIUS_BOTTOM = R.styleable.HnBlurBasePattern_hnBlurBottomCornerRadius;
    public static final int DIVIDER = R.styleable.HnBlurBasePattern_hnBlurDivider;
    public static final int BLUR_MASK_COLOR = R.styleable.HnBlurBasePattern_hnBlurMaskColor;
    public static final int MASK_COLOR_ALPHA = R.styleable.HnBlurBasePattern_hnBlurMaskColorAlpha;
    public static final int BOTTOM_BLUR_MASK_COLOR = R.styleable.HnBlurBasePattern_hnBlurBottomMaskColor;
    public static final int BOTTOM_MASK_COLOR_ALPHA = R.styleable.HnBlurBasePattern_hnBlurBottomMaskColorAlpha;
    public static final int BLUR_TYPE = R.styleable.HnBlurBasePattern_hnBlurType;
    public static final int BLUR_ENABLED = R.styleable.HnBlurBasePattern_hnBlurEnabled;
    public static final int CLIP_TO_PADDING = R.styleable.HnBlurBasePattern_hnBlurClipToPadding;
    public static final int USE_SINGLE_BLUR_CONTROLLER = R.styleable.HnBlurBasePattern_hnBlurUseSingleController;
    public static final int IGNORE_NULL_SCROLL_VIEW = R.styleable.HnBlurBasePattern_hnBlurIgnoreNullScrollView;
    public static final int AVOID_SPLIT_BAR = R.styleable.HnBlurBasePattern_hnBlurAvoidSplitBar;
    public static final int USE_INSETS_LISTENER = R.styleable.HnBlurBasePattern_hnBlurUseInsetsListener;
    public static final int APPLY_INSETS_TO_SELF = R.styleable.HnBlurBasePattern_hnBlurApplyInsetsToSelf;
    public static final int AVOID_WATERFALL = R.styleable.HnBlurBasePattern_hnBlurAvoidWaterfall;
    public static final int STATUS_BAR_BLUR_ENABLED = R.styleable.HnBlurBasePattern_hnBlurStatusBarBlurEnabled;

    private BlurStyleable() {
    }
}
