/*
 * Gathers view ids from the generated R class under their own names, so that screens and helpers
 * can find views without importing R. The fields are sorted by name, ignoring case and
 * underscores. They hold ids only and have no behaviour.
 */
package app.res3;

import com.hihonor.android.instantshare.R;

/**
 * View ids of the one-touch screens, capsules and the stacked file icon.
 */
public final class IdRes {
    public static final int animation_container = R.id.animation_container;
    public static final int animation_layout = R.id.animation_layout;
    /**
     * bottomContainer and bottom_container come from different R.id entries, so they are distinct
     * ids rather than two spellings of one id.
     */
    public static final int bottomContainer = R.id.bottomContainer;
    public static final int bottom_container = R.id.bottom_container;
    public static final int cancelButton = R.id.cancelButton;
    public static final int child_animation = R.id.child_animation;
    public static final int child_image = R.id.child_image;
    public static final int confirmButton = R.id.confirmButton;
    public static final int content_layout = R.id.content_layout;
    public static final int detailView = R.id.detailView;
    public static final int deviceName = R.id.deviceName;
    public static final int deviceScrollView = R.id.deviceScrollView;
    public static final int dots_indicator = R.id.dots_indicator;
    public static final int drop_target_layout = R.id.drop_target_layout;
    public static final int fly_container = R.id.fly_container;
    public static final int frame_container = R.id.frame_container;
    public static final int group_icon = R.id.group_icon;
    public static final int group_indicator = R.id.group_indicator;
    public static final int group_title = R.id.group_title;
    public static final int guide_desc = R.id.guide_desc;
    public static final int guide_description = R.id.guide_description;
    public static final int guide_image = R.id.guide_image;
    public static final int guide_layout = R.id.guide_layout;
    public static final int guide_title = R.id.guide_title;
    public static final int help_text = R.id.help_text;
    public static final int iv_capsule_share_cancel = R.id.iv_capsule_share_cancel;
    public static final int iv_magic_share_thumb = R.id.iv_magic_share_thumb;
    public static final int lottie_view = R.id.lottie_view;
    public static final int magic_capsule_share_divider = R.id.magic_capsule_share_divider;
    public static final int one_touch_description = R.id.one_touch_description;
    public static final int one_touch_switch = R.id.one_touch_switch;
    public static final int otherDeviceList = R.id.otherDeviceList;
    public static final int otherDeviceTitle = R.id.otherDeviceTitle;
    public static final int portrait_only_view = R.id.portrait_only_view;
    /**
     * previewContainer and preview_container are likewise two separate ids, so a lookup must use
     * the one its layout defines.
     */
    public static final int previewContainer = R.id.previewContainer;
    public static final int previewFrame = R.id.previewFrame;
    public static final int previewImage = R.id.previewImage;
    public static final int previewPlaceholder = R.id.previewPlaceholder;
    public static final int previewRoot = R.id.previewRoot;
    public static final int preview_container = R.id.preview_container;
    public static final int preview_layout = R.id.preview_layout;
    public static final int progressButton = R.id.progressButton;
    public static final int root_layout = R.id.root_layout;
    public static final int sameDeviceList = R.id.sameDeviceList;
    public static final int sameDeviceTitle = R.id.sameDeviceTitle;
    public static final int scroll_view = R.id.scroll_view;
    public static final int scrollbar_view = R.id.scrollbar_view;
    /**
     * sendPreviewContainer is its own id, separate from both preview container ids above.
     */
    public static final int sendPreviewContainer = R.id.sendPreviewContainer;
    public static final int sendSourceView = R.id.sendSourceView;
    /**
     * The stacked icon has three indexed card and image pairs, numbered 0 to 2. Code that picks
     * one by index must stay within that range.
     */
    public static final int stack_icon_card_0 = R.id.stack_icon_card_0;
    public static final int stack_icon_card_1 = R.id.stack_icon_card_1;
    public static final int stack_icon_card_2 = R.id.stack_icon_card_2;
    public static final int stack_icon_image_0 = R.id.stack_icon_image_0;
    public static final int stack_icon_image_1 = R.id.stack_icon_image_1;
    public static final int stack_icon_image_2 = R.id.stack_icon_image_2;
    public static final int thumbContainer = R.id.thumbContainer;
    public static final int titleText = R.id.titleText;
    public static final int toolbar = R.id.toolbar;
    public static final int view_pager = R.id.view_pager;
    public static final int visual_container = R.id.visual_container;
    public static final int wave_layout = R.id.wave_layout;

    /**
     * A private constructor, so this class only holds constants and is never instantiated.
     */
    private IdRes() {
    }
}
