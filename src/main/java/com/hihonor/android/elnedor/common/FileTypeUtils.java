/*
 * Classifies files for display and for image or video checks. getFileExtension returns the
 * lowercased text after the last dot. getIconResIdByFileType upper-cases a type and looks it up in
 * a static table of extension-to-drawable entries filled once in the class initializer, and
 * isKnownFileType tests membership in that table. isImageUri and isVideoUri first ask the
 * ContentResolver for a MIME type, and only when none is reported do they match the uri path
 * against IMAGE_PATTERN or VIDEO_PATTERN. The table is written only in the static block, so every
 * lookup shares it without any setup call.
 */
package com.hihonor.android.elnedor.common;

import android.content.Context;
import android.net.Uri;

import com.hihonor.android.instantshare.R;

import app.elnedor.utils.ElneDorLog;

import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Maps file extensions to icons and detects image and video uris.
 */
public class FileTypeUtils {
    /**
     * Used with matches(), so the whole path must fit: the leading .* takes any prefix, and the
     * extension must be the last thing in the string. CASE_INSENSITIVE lets "/a/B.JPG" match. This
     * list is separate from ICON_MAP; for example, HEIC gets the picture icon there but is not in
     * this pattern.
     */
    public static final Pattern IMAGE_PATTERN =
            Pattern.compile(".*\\.(jpg|jpeg|png|gif|bmp|tiff|webp)$", Pattern.CASE_INSENSITIVE);

    /**
     * Same whole-string, case-insensitive rule as IMAGE_PATTERN, so "/movies/clip.MP4" matches
     * while "/movies/clip.mp4.part" does not, because the extension must end the path.
     */
    public static final Pattern VIDEO_PATTERN =
            Pattern.compile(".*\\.(mp4|mkv|flv|avi|mov|wmv|webm|mpeg|mpg|3gp)$", Pattern.CASE_INSENSITIVE);
    /**
     * Keys are upper-case extensions without the dot; values are drawable ids. Lookups are exact
     * and case-sensitive, so callers must upper-case first, as getIconResIdByFileType does. A key
     * put twice keeps the later value.
     */
    private static final HashMap<String, Integer> ICON_MAP = new HashMap<>();
    private static final String TAG = "FileTypeUtils";

    static {
        // Entries are grouped roughly by drawable, but not strictly: 3GPP2 sits apart from the
        // later video block, and the mixed block further down also maps OGA and WPL to the audio
        // icon.
        ICON_MAP.put("3GPP2", R.drawable.hidisk_icon_video_grid_local);

        ICON_MAP.put("IMY", R.drawable.hidisk_icon_audio_grid_local);
        ICON_MAP.put("AAC", R.drawable.hidisk_icon_audio_grid_local);
        ICON_MAP.put("AMR", R.drawable.hidisk_icon_audio_grid_local);
        ICON_MAP.put("MID", R.drawable.hidisk_icon_audio_grid_local);
        ICON_MAP.put("MPGA", R.drawable.hidisk_icon_audio_grid_local);
        ICON_MAP.put("MXMF", R.drawable.hidisk_icon_audio_grid_local);
        ICON_MAP.put("RMVB", R.drawable.hidisk_icon_video_grid_local);
        ICON_MAP.put("RTTTL", R.drawable.hidisk_icon_audio_grid_local);
        ICON_MAP.put("RTX", R.drawable.hidisk_icon_audio_grid_local);
        ICON_MAP.put("SMF", R.drawable.hidisk_icon_audio_grid_local);
        ICON_MAP.put("WAV", R.drawable.hidisk_icon_audio_grid_local);
        ICON_MAP.put("WMA", R.drawable.hidisk_icon_audio_grid_local);
        ICON_MAP.put("OTA", R.drawable.hidisk_icon_audio_grid_local);
        ICON_MAP.put("XMF", R.drawable.hidisk_icon_audio_grid_local);
        ICON_MAP.put("OGG", R.drawable.hidisk_icon_audio_grid_local);
        ICON_MAP.put("PLS", R.drawable.hidisk_icon_audio_grid_local);
        ICON_MAP.put("QCP", R.drawable.hidisk_icon_audio_grid_local);
        ICON_MAP.put("MMF", R.drawable.hidisk_icon_audio_grid_local);
        ICON_MAP.put("RA", R.drawable.hidisk_icon_audio_grid_local);
        ICON_MAP.put("RAM", R.drawable.hidisk_icon_audio_grid_local);
        ICON_MAP.put("MIDI", R.drawable.hidisk_icon_audio_grid_local);
        ICON_MAP.put("M3U", R.drawable.hidisk_icon_audio_grid_local);
        ICON_MAP.put("M4A", R.drawable.hidisk_icon_audio_grid_local);
        ICON_MAP.put("M4B", R.drawable.hidisk_icon_audio_grid_local);
        ICON_MAP.put("M4P", R.drawable.hidisk_icon_audio_grid_local);
        ICON_MAP.put("AWB", R.drawable.hidisk_icon_audio_grid_local);
        ICON_MAP.put("MP2", R.drawable.hidisk_icon_audio_grid_local);
        ICON_MAP.put("MP3", R.drawable.hidisk_icon_audio_grid_local);
        ICON_MAP.put("AU", R.drawable.hidisk_icon_audio_grid_local);

        ICON_MAP.put("DOCX", R.drawable.hidisk_icon_doc_grid_local);
        ICON_MAP.put("DOC", R.drawable.hidisk_icon_doc_grid_local);
        ICON_MAP.put("DOCM", R.drawable.hidisk_icon_doc_grid_local);
        ICON_MAP.put("DOTM", R.drawable.hidisk_icon_doc_grid_local);
        ICON_MAP.put("WPT", R.drawable.hidisk_icon_doc_grid_local);

        ICON_MAP.put("XLS", R.drawable.hidisk_icon_xls_grid_local);
        ICON_MAP.put("XLSX", R.drawable.hidisk_icon_xls_grid_local);
        ICON_MAP.put("XLSM", R.drawable.hidisk_icon_xls_grid_local);
        ICON_MAP.put("XLTM", R.drawable.hidisk_icon_xls_grid_local);
        ICON_MAP.put("ET", R.drawable.hidisk_icon_xls_grid_local);

        ICON_MAP.put("PPS", R.drawable.hidisk_icon_ppt_grid_local);
        ICON_MAP.put("PPT", R.drawable.hidisk_icon_ppt_grid_local);
        ICON_MAP.put("PPTX", R.drawable.hidisk_icon_ppt_grid_local);
        ICON_MAP.put("PPTM", R.drawable.hidisk_icon_ppt_grid_local);
        ICON_MAP.put("PPSM", R.drawable.hidisk_icon_ppt_grid_local);
        ICON_MAP.put("POTM", R.drawable.hidisk_icon_ppt_grid_local);
        ICON_MAP.put("DPS", R.drawable.hidisk_icon_ppt_grid_local);
        ICON_MAP.put("DPT", R.drawable.hidisk_icon_ppt_grid_local);

        // Mixed group where each key picks its own drawable: RAR and ZIP get dedicated archive
        // icons, while TAR, TGZ and Z share the compress icon.
        ICON_MAP.put("MSG", R.drawable.hidisk_svg_unknown_doc_icon);
        ICON_MAP.put("GTAR", R.drawable.hidisk_icon_compress_grid_local);
        ICON_MAP.put("OGA", R.drawable.hidisk_icon_audio_grid_local);
        ICON_MAP.put("PDF", R.drawable.hidisk_icon_pdf_grid_local);
        ICON_MAP.put("RAR", R.drawable.hidisk_icon_rar_grid_local);
        ICON_MAP.put("RTF", R.drawable.hidisk_icon_doc_grid_local);
        ICON_MAP.put("TAR", R.drawable.hidisk_icon_compress_grid_local);
        ICON_MAP.put("TGZ", R.drawable.hidisk_icon_compress_grid_local);
        ICON_MAP.put("WPL", R.drawable.hidisk_icon_audio_grid_local);
        ICON_MAP.put("WPS", R.drawable.hidisk_icon_doc_grid_local);
        ICON_MAP.put("XHTML", R.drawable.hidisk_icon_xml_grid_local);
        ICON_MAP.put("Z", R.drawable.hidisk_icon_compress_grid_local);
        ICON_MAP.put("ZIP", R.drawable.hidisk_icon_zip_grid_local);

        // Keys mapped to hidisk_icon_unknown_grid_local, such as MPC, EXE, BIN and CLASS, get the
        // same result from getIconResIdByFileType as an unlisted type, but isKnownFileType still
        // returns true for them.
        ICON_MAP.put("MPC", R.drawable.hidisk_icon_unknown_grid_local);

        // Script and source-like types here and below use hidisk_svg_unknown_doc_icon, a different
        // drawable from the hidisk_icon_unknown_grid_local fallback.
        ICON_MAP.put("JS", R.drawable.hidisk_svg_unknown_doc_icon);
        ICON_MAP.put("JAR", R.drawable.hidisk_icon_compress_grid_local);
        ICON_MAP.put("GZ", R.drawable.hidisk_icon_compress_grid_local);
        ICON_MAP.put("EXE", R.drawable.hidisk_icon_unknown_grid_local);
        ICON_MAP.put("APK", R.drawable.hidisk_icon_application_grid_local);
        ICON_MAP.put("BIN", R.drawable.hidisk_icon_unknown_grid_local);
        ICON_MAP.put("CLASS", R.drawable.hidisk_icon_unknown_grid_local);

        ICON_MAP.put("PNG", R.drawable.hidisk_icon_picture_grid_local);
        ICON_MAP.put("RAW", R.drawable.hidisk_icon_picture_grid_local);
        ICON_MAP.put("WBMP", R.drawable.hidisk_icon_picture_grid_local);
        ICON_MAP.put("BMP", R.drawable.hidisk_icon_picture_grid_local);
        ICON_MAP.put("GIF", R.drawable.hidisk_icon_picture_grid_local);
        ICON_MAP.put("JPEG", R.drawable.hidisk_icon_picture_grid_local);
        ICON_MAP.put("JPG", R.drawable.hidisk_icon_picture_grid_local);
        ICON_MAP.put("JPE", R.drawable.hidisk_icon_picture_grid_local);
        ICON_MAP.put("CR2", R.drawable.hidisk_icon_picture_grid_local);
        ICON_MAP.put("PSD", R.drawable.hidisk_icon_picture_grid_local);
        ICON_MAP.put("HEIC", R.drawable.hidisk_icon_picture_grid_local);
        ICON_MAP.put("HEIF", R.drawable.hidisk_icon_picture_grid_local);
        ICON_MAP.put("DNG", R.drawable.hidisk_icon_picture_grid_local);

        ICON_MAP.put("C", R.drawable.hidisk_svg_unknown_doc_icon);
        ICON_MAP.put("CONF", R.drawable.hidisk_svg_unknown_doc_icon);
        ICON_MAP.put("CPP", R.drawable.hidisk_svg_unknown_doc_icon);
        ICON_MAP.put("H", R.drawable.hidisk_svg_unknown_doc_icon);
        ICON_MAP.put("HTM", R.drawable.hidisk_icon_html_grid_local);
        ICON_MAP.put("HTML", R.drawable.hidisk_icon_html_grid_local);
        ICON_MAP.put("JAVA", R.drawable.hidisk_svg_unknown_doc_icon);
        ICON_MAP.put("LOG", R.drawable.hidisk_icon_log_grid_local);
        ICON_MAP.put("PROP", R.drawable.hidisk_svg_unknown_doc_icon);
        ICON_MAP.put("RC", R.drawable.hidisk_svg_unknown_doc_icon);
        ICON_MAP.put("SH", R.drawable.hidisk_svg_unknown_doc_icon);
        ICON_MAP.put("TXT", R.drawable.hidisk_icon_text_grid_local);
        ICON_MAP.put("XML", R.drawable.hidisk_icon_xml_grid_local);

        ICON_MAP.put("M4U", R.drawable.hidisk_icon_video_grid_local);
        ICON_MAP.put("M4V", R.drawable.hidisk_icon_video_grid_local);
        ICON_MAP.put("MOV", R.drawable.hidisk_icon_video_grid_local);
        ICON_MAP.put("MP4", R.drawable.hidisk_icon_video_grid_local);
        ICON_MAP.put("MPE", R.drawable.hidisk_icon_video_grid_local);
        ICON_MAP.put("MPEG", R.drawable.hidisk_icon_video_grid_local);
        ICON_MAP.put("MPG4", R.drawable.hidisk_icon_video_grid_local);
        ICON_MAP.put("MKV", R.drawable.hidisk_icon_video_grid_local);
        ICON_MAP.put("WEBM", R.drawable.hidisk_icon_video_grid_local);
        ICON_MAP.put("3GPP", R.drawable.hidisk_icon_video_grid_local);
        ICON_MAP.put("ASF", R.drawable.hidisk_icon_video_grid_local);
        ICON_MAP.put("ASX", R.drawable.hidisk_icon_video_grid_local);
        ICON_MAP.put("AVI", R.drawable.hidisk_icon_video_grid_local);
        ICON_MAP.put("FLV", R.drawable.hidisk_icon_video_grid_local);
        ICON_MAP.put("M2TS", R.drawable.hidisk_icon_video_grid_local);

        // Subtitle formats are split between the two unknown drawables: SUB, ASS and SSA use the
        // svg doc icon, while SAMI, SMI and SRT use the grid unknown icon.
        ICON_MAP.put("EPUB", R.drawable.hidisk_icon_unknown_grid_local);
        ICON_MAP.put("EBK3", R.drawable.hidisk_icon_unknown_grid_local);
        ICON_MAP.put("SUB", R.drawable.hidisk_svg_unknown_doc_icon);
        ICON_MAP.put("ASS", R.drawable.hidisk_svg_unknown_doc_icon);
        ICON_MAP.put("SSA", R.drawable.hidisk_svg_unknown_doc_icon);
        ICON_MAP.put("SAMI", R.drawable.hidisk_icon_unknown_grid_local);
        ICON_MAP.put("SMI", R.drawable.hidisk_icon_unknown_grid_local);
        ICON_MAP.put("SRT", R.drawable.hidisk_icon_unknown_grid_local);
        ICON_MAP.put("SWF", R.drawable.hidisk_icon_unknown_grid_local);
        ICON_MAP.put("CAB", R.drawable.hidisk_icon_unknown_grid_local);
        ICON_MAP.put("CHM", R.drawable.hidisk_icon_chm_grid_local);
        ICON_MAP.put("UMD", R.drawable.hidisk_icon_unknown_grid_local);
        ICON_MAP.put("PDB", R.drawable.hidisk_icon_unknown_grid_local);
        ICON_MAP.put("JAD", R.drawable.hidisk_svg_unknown_doc_icon);
        ICON_MAP.put("DHTML", R.drawable.hidisk_icon_html_grid_local);
        ICON_MAP.put("SHTML", R.drawable.hidisk_icon_html_grid_local);

        // RM maps to the audio drawable here, while RMVB and RV map to the video one.
        ICON_MAP.put("AC3", R.drawable.hidisk_icon_audio_grid_local);
        ICON_MAP.put("MKA", R.drawable.hidisk_icon_audio_grid_local);
        ICON_MAP.put("FLAC", R.drawable.hidisk_icon_audio_grid_local);
        ICON_MAP.put("AIF", R.drawable.hidisk_icon_audio_grid_local);
        ICON_MAP.put("AIFF", R.drawable.hidisk_icon_audio_grid_local);
        ICON_MAP.put("AIFC", R.drawable.hidisk_icon_audio_grid_local);
        ICON_MAP.put("APE", R.drawable.hidisk_icon_audio_grid_local);
        ICON_MAP.put("3G2", R.drawable.hidisk_icon_video_grid_local);
        ICON_MAP.put("WMV", R.drawable.hidisk_icon_video_grid_local);
        ICON_MAP.put("MPG", R.drawable.hidisk_icon_video_grid_local);
        ICON_MAP.put("RM", R.drawable.hidisk_icon_audio_grid_local);
        ICON_MAP.put("3GP", R.drawable.hidisk_icon_video_grid_local);
        ICON_MAP.put("RV", R.drawable.hidisk_icon_video_grid_local);
        ICON_MAP.put("TS", R.drawable.hidisk_icon_video_grid_local);
        ICON_MAP.put("DIVX", R.drawable.hidisk_icon_video_grid_local);
        ICON_MAP.put("F4V", R.drawable.hidisk_icon_video_grid_local);

        ICON_MAP.put("WEBP", R.drawable.hidisk_icon_picture_grid_local);
        ICON_MAP.put("TIF", R.drawable.hidisk_icon_picture_grid_local);
        ICON_MAP.put("ICO", R.drawable.hidisk_icon_picture_grid_local);

        ICON_MAP.put("TEXT", R.drawable.hidisk_icon_text_grid_local);
        ICON_MAP.put("INI", R.drawable.hidisk_svg_unknown_doc_icon);
        ICON_MAP.put("VCS", R.drawable.hidisk_svg_unknown_doc_icon);
        ICON_MAP.put("ICS", R.drawable.hidisk_svg_unknown_doc_icon);
        ICON_MAP.put("JSP", R.drawable.hidisk_svg_unknown_doc_icon);
        ICON_MAP.put("ASP", R.drawable.hidisk_svg_unknown_doc_icon);
        ICON_MAP.put("PHP", R.drawable.hidisk_svg_unknown_doc_icon);

        ICON_MAP.put("DOTX", R.drawable.hidisk_icon_doc_grid_local);
        ICON_MAP.put("DOT", R.drawable.hidisk_icon_doc_grid_local);

        ICON_MAP.put("XLT", R.drawable.hidisk_icon_xls_grid_local);
        ICON_MAP.put("XLTX", R.drawable.hidisk_icon_xls_grid_local);
        ICON_MAP.put("CSV", R.drawable.hidisk_icon_xls_grid_local);

        ICON_MAP.put("POT", R.drawable.hidisk_icon_ppt_grid_local);
        ICON_MAP.put("POTX", R.drawable.hidisk_icon_ppt_grid_local);
        ICON_MAP.put("PPSX", R.drawable.hidisk_icon_ppt_grid_local);

        ICON_MAP.put("BZ", R.drawable.hidisk_icon_compress_grid_local);
        ICON_MAP.put("BZ2", R.drawable.hidisk_icon_compress_grid_local);
        ICON_MAP.put("7Z", R.drawable.hidisk_icon_7z_grid_local);
        ICON_MAP.put("VCF", R.drawable.hidisk_icon_vcard_grid_local);

        // ARW joins the picture group; DCF, K3G and MPO resolve to the unknown grid icon.
        ICON_MAP.put("DCF", R.drawable.hidisk_icon_unknown_grid_local);
        ICON_MAP.put("ARW", R.drawable.hidisk_icon_picture_grid_local);
        ICON_MAP.put("K3G", R.drawable.hidisk_icon_unknown_grid_local);
        ICON_MAP.put("MPO", R.drawable.hidisk_icon_unknown_grid_local);
    }

    /**
     * getFileExtension
     *
     * @param filename filename
     * @return return file extension
     */
    public static String getFileExtension(String filename) {
        // Declared outside the condition so that the lastIndexOf result, assigned inside the &&
        // chain, can be reused by the next test and by the substring call.
        int index;
        // Short-circuit order matters: the null and empty checks run before lastIndexOf, and the
        // final test rejects a trailing dot. Only the last dot anywhere in the string counts, with
        // no path-separator handling. Examples: "photo.JPG" has index 5 < 8 and gives "jpg";
        // "a.tar.gz" gives "gz"; ".nomedia" has index 0 and gives "nomedia"; "notes." has index 5
        // == length-1 and falls through to "".
        if ((filename != null) && (filename.length() > 0) && ((index = filename.lastIndexOf('.')) > -1) &&
                (index < (filename.length() - 1))) {
            // The fixed English locale keeps lowercasing independent of the device locale, for
            // example the Turkish dotless i. The result is lowercase while ICON_MAP keys are
            // uppercase, so pass it to getIconResIdByFileType rather than isKnownFileType to find
            // an icon.
            return filename.substring(index + 1).toLowerCase(Locale.ENGLISH);
        }
        // Returned for null, empty, no-dot and trailing-dot input, so callers never receive null
        // from this method.
        return "";
    }

    /**
     * getIconResIdByFileType
     *
     * @param fileType fileType
     * @return return resource id
     */
    public static int getIconResIdByFileType(String fileType) {
        // Null is logged and mapped to the unknown grid icon rather than thrown, so every input
        // yields a drawable id.
        if (fileType == null) {
            ElneDorLog.e(TAG, "getIconResIdByFileType, fileType is null");
            return R.drawable.hidisk_icon_unknown_grid_local;
        }
        // Upper-casing with the English locale makes "jpg", "Jpg" and "JPG" all hit the JPG key.
        // Both the membership test and the lookup use the reassigned parameter.
        fileType = fileType.toUpperCase(Locale.ENGLISH);
        // An unlisted type skips the lookup and returns the same fallback id as the branch below.
        if (isKnownFileType(fileType)) {
            if (FileTypeUtils.ICON_MAP == null) {
                return R.drawable.hidisk_icon_unknown_grid_local;
            }
            // Once containsKey has passed, this returns the stored id; for example "pdf" becomes
            // "PDF", which gives hidisk_icon_pdf_grid_local.
            return ICON_MAP.getOrDefault(fileType, R.drawable.hidisk_icon_unknown_grid_local);
        }
        return R.drawable.hidisk_icon_unknown_grid_local;
    }

    /**
     * isImageUri
     *
     * @param context context
     * @param uri     uri
     * @return return whether is an image
     */
    public static boolean isImageUri(Context context, Uri uri) {
        // A missing context or uri returns false with a log line, before any ContentResolver call.
        if (context == null || uri == null) {
            ElneDorLog.e(TAG, "isFileImageByUri but invalid params");
            return false;
        }

        // The provider-reported MIME type wins when present. A content uri reported as image/png
        // counts as an image even without a file extension, and one reported as application/pdf
        // does not, even if its path ends in .jpg.
        String type = context.getContentResolver().getType(uri);
        if (type != null) {
            return type.startsWith("image/");
        }
        String uriPath = uri.getPath();
        if (uriPath == null) {
            return false;
        }
        try {
            // Any exception thrown while matching is logged, and the method then ends with false.
            Matcher matcher = IMAGE_PATTERN.matcher(uriPath);
            return matcher.matches();
        } catch (RuntimeException runtimeException) {
            ElneDorLog.e(TAG, "isFileImageByUri runtimeException");
        } catch (Exception ex) {
            ElneDorLog.e(TAG, "isFileImageByUri exception");
        }
        // Reached only after a caught exception; a normal match returns from inside the try.
        return false;
    }

    /**
     * isVideoUri
     *
     * @param context context
     * @param uri     uri
     * @return return whether is a video
     */
    public static boolean isVideoUri(Context context, Uri uri) {
        if (context == null || uri == null) {
            ElneDorLog.e(TAG, "isFileVideoByUri but invalid params");
            return false;
        }

        // Mirrors isImageUri with the video/ prefix: a reported type decides on its own, so
        // audio/mp4 gives false even for a path ending in .mp4.
        String type = context.getContentResolver().getType(uri);
        if (type != null) {
            return type.startsWith("video/");
        }
        // Fallback path check; for example, "/DCIM/clip.MOV" matches VIDEO_PATTERN
        // case-insensitively.
        String uriPath = uri.getPath();
        if (uriPath == null) {
            return false;
        }
        try {
            Matcher matcher = VIDEO_PATTERN.matcher(uriPath);
            return matcher.matches();
        } catch (RuntimeException runtimeException) {
            ElneDorLog.e(TAG, "isFileVideoByUri runtimeException");
        } catch (Exception ex) {
            ElneDorLog.e(TAG, "isFileVideoByUri exception");
        }
        return false;
    }

    /**
     * isKnownFileType
     *
     * @param key key
     * @return return whether is known FileType
     */
    public static boolean isKnownFileType(String key) {
        // Null is logged and answered with false instead of being passed to containsKey.
        if (key == null) {
            ElneDorLog.e(TAG, "isKnownFileType, key is null");
            return false;
        }
        // Exact, case-sensitive key test: "PDF" is known, "pdf" is not. getIconResIdByFileType
        // upper-cases before calling this; direct callers must do the same.
        return FileTypeUtils.ICON_MAP.containsKey(key);
    }
}
