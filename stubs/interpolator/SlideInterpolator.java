package interpolator;

import android.view.animation.PathInterpolator;

/**
 * Stand-in for the UI library's slide interpolator (package interpolator): a cubic Bezier curve that
 * starts fast and eases out.
 */
public class SlideInterpolator extends PathInterpolator {
    public SlideInterpolator() {
        super(0.4f, 0.0f, 0.2f, 1.0f);
    }
}
