/*
 * Re-exports string resource ids from the generated R class as public static final int constants,
 * one holder per resource type, with no state or behaviour.
 */
package app.res3;

import com.hihonor.android.instantshare.R;

/**
 * Texts of the one-touch screens and capsules.
 */
public final class StringRes {
    /**
     * Constants are listed in ASCII order of their names, upper-case before lower-case, so
     * "oneTouchPhoneTitle" sorts ahead of "one_touch_desc". Only these first two names differ from
     * their resources by being upper-cased; every other constant keeps its resource's name
     * exactly.
     */
    public static final int SHARING_BUSY = R.string.sharing_busy;
    public static final int SHARING_FILE_BUSY = R.string.sharing_file_busy;
    public static final int applicationName = R.string.applicationName;
    public static final int deviceName = R.string.deviceName;
    public static final int group_collapsed_description = R.string.group_collapsed_description;
    public static final int group_expanded_description = R.string.group_expanded_description;
    /**
     * The gsensor, mac and nfc strings each come as a _desc and _title pair, sharing their prefix
     * with the gsensor_guide_page, mac_guide_page and nfc_guide_page layouts in LayoutRes.
     */
    public static final int gsensor_guide_desc = R.string.gsensor_guide_desc;
    public static final int gsensor_guide_title = R.string.gsensor_guide_title;
    public static final int local_biz_conflict_sender = R.string.local_biz_conflict_sender;
    public static final int mac_guide_desc = R.string.mac_guide_desc;
    public static final int mac_guide_title = R.string.mac_guide_title;
    public static final int magic_share_cannot_send_in_parallel = R.string.magic_share_cannot_send_in_parallel;
    public static final int magic_share_cannot_send_in_single_user = R.string.magic_share_cannot_send_in_single_user;
    public static final int magic_share_cannot_send_include_biz = R.string.magic_share_cannot_send_include_biz;
    public static final int magic_share_is_using = R.string.magic_share_is_using;
    public static final int magic_share_local_and_sender_busy = R.string.magic_share_local_and_sender_busy;
    public static final int magic_share_remote_busy = R.string.magic_share_remote_busy;
    public static final int magic_share_timeout = R.string.magic_share_timeout;
    public static final int magic_share_timeout_end = R.string.magic_share_timeout_end;
    public static final int magic_share_title = R.string.magic_share_title;
    public static final int magic_share_waiting_receiver = R.string.magic_share_waiting_receiver;
    public static final int nfc_guide_desc = R.string.nfc_guide_desc;
    public static final int nfc_guide_title = R.string.nfc_guide_title;
    public static final int nfc_settings_link = R.string.nfc_settings_link;
    public static final int oneTouchPhoneTitle = R.string.oneTouchPhoneTitle;
    public static final int one_touch_desc = R.string.one_touch_desc;
    public static final int one_touch_desc_nfc = R.string.one_touch_desc_nfc;
    public static final int one_touch_unsupported_toast = R.string.one_touch_unsupported_toast;
    public static final int print_no_file_tip = R.string.print_no_file_tip;
    public static final int settings_title = R.string.settings_title;
    public static final int uncertainDialogTitle = R.string.uncertainDialogTitle;

    /**
     * The private constructor stops instances; callers only read the static ids.
     */
    private StringRes() {
    }
}
