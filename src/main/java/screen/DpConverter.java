package screen;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Widths on the screen's column grid: 4 columns below 600 dp, 8 below 840 dp, else 12, with margins
 * and gutters of 16 dp below 600 dp and 24 dp above.
 */
public class DpConverter {
    private final float density;
    private final float widthDp;

    public DpConverter(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        density = metrics.density;
        widthDp = metrics.widthPixels / metrics.density;
    }

    /**
     * The width in pixels that the given number of columns and the gutters between them take.
     */
    public float getValue(int columns) {
        int count = widthDp < 600 ? 4 : widthDp < 840 ? 8 : 12;
        float space = widthDp < 600 ? 16 : 24;
        float column = (widthDp - 2 * space - (count - 1) * space) / count;
        int used = Math.min(columns, count);
        return (used * column + (used - 1) * space) * density;
    }
}
