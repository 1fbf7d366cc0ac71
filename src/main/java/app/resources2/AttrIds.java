package app.resources2;

import com.hihonor.android.instantshare.R;

/**
 * Styleable attribute arrays of the app's custom views, read by index.
 */
public final class AttrIds {
    /** InstantshareView: 0 isInGallery. */
    public static final int[] shareViewAttrs = R.styleable.InstantshareView;

    /** UserIconView: 0 transparent background, 1 show brand, 2 small icon. */
    public static final int[] userIconView = R.styleable.UserIconView;

    /** Share views (ShareUtils.getBooleanAttribute): 0 isInGallery, 1 shareFromThird. */
    public static final int[] styleableAttrs = R.styleable.ShareViewFlags;

    /** SpinnerPreference: 0 entries, 1 entry values. */
    public static final int[] spinnerPreferenceAttrs = R.styleable.SpinnerPreference;

    private AttrIds() {
    }
}
