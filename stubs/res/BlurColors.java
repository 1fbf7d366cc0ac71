package res;

import com.hihonor.uikit.hnblurbasepattern.R;

/**
 * Stand-in holder of the UI kit's blur mask colours (top and bottom), from the kit's R.
 */
public final class BlurColors {
    public static final int maskColor = R.color.hnblur_mask;
    public static final int bottomMaskColor = R.color.hnblur_bottom_mask;

    private BlurColors() {
    }
}
