package res;

import com.hihonor.uikit.hnblurbasepattern.R;

/**
 * Stand-in holder of the UI kit's view tag ids under which the blur pattern keeps a view's original padding.
 */
public final class PaddingTagIds {
    public static final int paddingLeft = R.id.hnblur_padding_left;
    public static final int paddingTop = R.id.hnblur_padding_top;
    public static final int paddingRight = R.id.hnblur_padding_right;
    public static final int paddingBottom = R.id.hnblur_padding_bottom;

    private PaddingTagIds() {
    }
}
