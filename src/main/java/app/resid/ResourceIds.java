/*
 * Holds four emphasize color resource ids, set once at class load; the third and fourth are the
 * _dark variants of the first and second.
 */
package app.resid;

import com.hihonor.android.instantshare.R;

public final class ResourceIds {

    public static final int colorResFirst;
    public static final int colorResSecond;
    public static final int colorResThird;
    public static final int colorResFourth;

    static {
        colorResFirst = R.color.magic_color_emphasize_700;
        colorResSecond = R.color.magic_color_emphasize_800;
        colorResThird = R.color.magic_color_emphasize_700_dark;
        colorResFourth = R.color.magic_color_emphasize_800_dark;
    }

}
