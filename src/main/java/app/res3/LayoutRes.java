package app.res3;

import com.hihonor.android.instantshare.R;

/**
 * Layout of the stacked file icon.
 */
public final class LayoutRes {
    public static final int stack_icon_view = R.layout.stack_icon_view;

    private LayoutRes() {
    }
}
