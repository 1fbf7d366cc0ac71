/*
 * Re-exports layout resource ids from the generated R class as public static final int constants
 * in this holder, which has no state or behaviour of its own.
 */
package app.res3;

import com.hihonor.android.instantshare.R;

/**
 * Layouts of the stacked file icon, the one-touch settings and guide pages and the one-touch capsule.
 */
public final class LayoutRes {
    public static final int stack_icon_view = R.layout.stack_icon_view;
    public static final int activity_settings = R.layout.activity_settings;
    public static final int activity_settings_land = R.layout.activity_settings_land;
    public static final int gsensor_guide_page = R.layout.gsensor_guide_page;
    public static final int nfc_guide_page = R.layout.nfc_guide_page;
    public static final int mac_guide_page = R.layout.mac_guide_page;
    public static final int capsule_share_files = R.layout.capsule_share_files;
    public static final int capsule_share_for_timeout = R.layout.capsule_share_for_timeout;
    public static final int activity_one_touch_receive = R.layout.activity_one_touch_receive;
    public static final int activity_one_touch_send = R.layout.activity_one_touch_send;
    public static final int activity_without_preview = R.layout.activity_without_preview;
    /**
     * These three constants use camelCase while their layout resources keep underscores, so
     * searching by resource name needs the underscored form.
     */
    public static final int uncertainActivity = R.layout.uncertain_activity;
    public static final int uncertainDialog = R.layout.uncertain_dialog;
    public static final int uncertainDeviceItem = R.layout.uncertain_device_item;

    /**
     * The private constructor stops instances; only the static constants are read.
     */
    private LayoutRes() {
    }
}
