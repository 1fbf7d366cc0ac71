package resources;

import com.hihonor.uikit.hnblurbasepattern.R;

/**
 * Stand-in holder of the UI kit's blur pattern view tag id, from the kit's R.
 */
public final class ViewTags {
    public static final int BLUR_TAG_KEY = R.id.hnblur_tag;

    private ViewTags() {
    }
}
