/*
 * Gathers drawable resource ids from the generated R class under shorter names, so callers use
 * these fields instead of R. Most file kinds come as a set of three: a background, a frame and an
 * icon. After those come icons with no background or frame of their own, one shared frame, and
 * card and command drawables.
 */
package app.res3;

import com.hihonor.android.instantshare.R;

/**
 * Drawable ids the one-touch screens and composite thumbnails use: each file kind's background, frame
 * and icon, the card backgrounds and the capsule, card and command icons.
 */
public final class DrawableRes {
    /**
     * Each kind's three constants share a prefix, for example VIDEO_BG, VIDEO_FRAME and
     * VIDEO_ICON.
     */
    public static final int DEFAULT_BG = R.drawable.ot_default_bg;
    public static final int DEFAULT_FRAME = R.drawable.ot_default_frame;
    public static final int DEFAULT_ICON = R.drawable.hidisk_icon_unknown_grid_local;
    public static final int VIDEO_BG = R.drawable.ot_video_bg;
    public static final int VIDEO_FRAME = R.drawable.ot_video_frame;
    public static final int VIDEO_ICON = R.drawable.hidisk_icon_video_grid_local;
    public static final int AUDIO_BG = R.drawable.ot_audio_bg;
    public static final int AUDIO_FRAME = R.drawable.ot_audio_frame;
    public static final int AUDIO_ICON = R.drawable.hidisk_icon_audio_grid_local;
    public static final int TEXT_BG = R.drawable.ot_text_bg;
    public static final int TEXT_FRAME = R.drawable.ot_text_frame;
    public static final int TEXT_ICON = R.drawable.hidisk_icon_text_grid_local;
    public static final int APK_BG = R.drawable.ot_apk_bg;
    public static final int APK_FRAME = R.drawable.ot_apk_frame;
    public static final int APK_ICON = R.drawable.hidisk_icon_application_grid_local;
    public static final int PDF_BG = R.drawable.ot_pdf_bg;
    public static final int PDF_FRAME = R.drawable.ot_pdf_frame;
    public static final int PDF_ICON = R.drawable.hidisk_icon_pdf_grid_local;
    public static final int SHEET_BG = R.drawable.ot_sheet_bg;
    public static final int SHEET_FRAME = R.drawable.ot_sheet_frame;
    public static final int SHEET_ICON = R.drawable.hidisk_icon_xls_grid_local;
    public static final int SLIDES_BG = R.drawable.ot_slides_bg;
    public static final int SLIDES_FRAME = R.drawable.ot_slides_frame;
    public static final int SLIDES_ICON = R.drawable.hidisk_icon_ppt_grid_local;
    public static final int WORD_BG = R.drawable.ot_word_bg;
    public static final int WORD_FRAME = R.drawable.ot_word_frame;
    public static final int WORD_ICON = R.drawable.hidisk_icon_doc_grid_local;
    public static final int ARCHIVE_BG = R.drawable.ot_archive_bg;
    public static final int ARCHIVE_FRAME = R.drawable.ot_archive_frame;
    public static final int ARCHIVE_ICON = R.drawable.hidisk_icon_zip_grid_local;
    /**
     * The KEY and HDOC kinds use ot_ drawables for all three of their constants, unlike the icons
     * of the kinds above.
     */
    public static final int KEY_BG = R.drawable.ot_key_bg;
    public static final int KEY_FRAME = R.drawable.ot_key_frame;
    public static final int KEY_ICON = R.drawable.ot_key_icon;
    public static final int HDOC_BG = R.drawable.ot_hdoc_bg;
    public static final int HDOC_FRAME = R.drawable.ot_hdoc_frame;
    public static final int HDOC_ICON = R.drawable.ot_hdoc_icon;
    /**
     * These four have only an icon here, with no background or frame of their own.
     */
    public static final int RAR_ICON = R.drawable.hidisk_icon_rar_grid_local;
    public static final int SEVENZ_ICON = R.drawable.hidisk_icon_7z_grid_local;
    public static final int HTML_ICON = R.drawable.hidisk_icon_html_grid_local;
    public static final int XML_ICON = R.drawable.hidisk_icon_xml_grid_local;
    /**
     * This frame is not tied to any file kind.
     */
    public static final int SHARED_FRAME = R.drawable.ot_shared_frame;
    /**
     * From here on, the field names keep the drawable's own spelling rather than the upper-case
     * form used above.
     */
    public static final int lightBackground = R.drawable.ot_light_background;
    public static final int darkBackground = R.drawable.ot_dark_background;
    public static final int close = R.drawable.ot_close;
    public static final int command_icon = R.drawable.ot_command_icon;
    public static final int command_icon_alt = R.drawable.ot_command_icon_alt;
    public static final int ic_group_collapsed = R.drawable.ot_ic_group_collapsed;
    public static final int ic_group_expanded = R.drawable.ot_ic_group_expanded;
    public static final int icsvg_public_honorshare_filled_60 = R.drawable.ot_icsvg_public_honorshare_filled_60;
    public static final int magic_capsule = R.drawable.ot_magic_capsule;
    public static final int progressButtonDrawable = R.drawable.ot_progress_button_drawable;

    /**
     * A private constructor, so this class only holds constants and is never instantiated.
     */
    private DrawableRes() {
    }
}
