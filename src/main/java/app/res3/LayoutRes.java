package app.res3;

import com.hihonor.android.instantshare.R;

/**
 * Layouts of the one-touch screens, guide pages, preview cards and capsule.
 */
public final class LayoutRes {
    public static final int capsule_share_files = R.layout.capsule_share_files;
    public static final int capsule_share_for_timeout = R.layout.capsule_share_for_timeout;

    private LayoutRes() {
    }
}
