package app.resources2;

/**
 * Attribute sets read with obtainStyledAttributes, in the order the readers index them.
 */
public final class AttrIds {
    /** SpinnerPreference: 0 the entries array, 1 the values array. */
    public static final int[] spinnerPreferenceAttrs = {
        android.R.attr.entries, android.R.attr.entryValues
    };

    private AttrIds() {
    }
}
