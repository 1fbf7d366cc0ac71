/*
 * Static helpers for sharing with devices that report the IOS share protocol: choosing a display
 * name for the local device, checking a peer's protocol, and splitting live photos into a still
 * image and a video before sending. convertLivePhotoUris drives the live-photo part. For each URI
 * it chooses a path by URI prefix, asks LivePhotoCore whether the item is a live photo, then has
 * it write a .jpg and .mp4 pair into the directory that getLivePhotoCachePath resolves.
 * deleteLivePhotoCacheDir removes that same directory, so it belongs after the converted files are
 * no longer needed. Every LivePhotoCore use creates and initialises a fresh instance, and the
 * class keeps no state between calls.
 */
package app.elnedor.utils;

import android.content.Context;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;

import com.hihonor.android.elnedor.common.ShareUtils;
import com.hihonor.android.os.SystemPropertiesEx;
import com.hihonor.nearbysdk.NearbyDevice;
import com.motion.core.LivePhotoCore;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.file.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * IosShareUtils
 */
public class IosShareUtils {
    /**
     * deleteLivePhotoCacheDir
     *
     * @param context context
     */
    public static void deleteLivePhotoCacheDir(Context context) {
        // A null context returns before the path is resolved, so nothing is deleted.
        if (context == null) {
            ElneDorLog.warn("[IOSTag] IosShareUtils", "[MagicRingTag] deleteLivePhotoCacheDir: context is null.");
            return;
        }
        ElneDorLog.info("[IOSTag] IosShareUtils", "[MagicRingTag] deleteLivePhotoCacheDir.");
        // This uses the same resolution as the conversion methods. When the livephoto/ directory
        // cannot be obtained, the fallback directory from ShareUtils.getFileSavedDir() is the one
        // handed to deleteDir.
        String livePhotoCachePath = getLivePhotoCachePath(context);
        CommTransUtils.deleteDir(livePhotoCachePath);
    }

    /**
     * getLocalDeviceName
     *
     * @param context context
     * @return localDeviceName
     */
    public static String getLocalDeviceName(Context context) {
        // A null context yields an empty string, and it is the only case in which every lookup is
        // skipped.
        if (context == null) {
            ElneDorLog.error("[IOSTag] IosShareUtils", "getBtName: context is null");
            return "";
        }

        // Five sources are tried in order, and the first non-empty one wins: the global
        // unified_device_name setting, the global device_name setting, the secure bluetooth_name
        // setting, the marketing-name property, then the product-model property. TextUtils.isEmpty
        // treats null and "" alike, so an unset setting falls through to the next source.
        String localDeviceName;
        localDeviceName = Settings.Global.getString(context.getContentResolver(), "unified_device_name");
        if (TextUtils.isEmpty(localDeviceName)) {
            ElneDorLog.info("[IOSTag] IosShareUtils", "getLocalDeviceName: try to get dev name");
            localDeviceName = Settings.Global.getString(context.getContentResolver(), "device_name");
        }
        if (TextUtils.isEmpty(localDeviceName)) {
            ElneDorLog.info("[IOSTag] IosShareUtils", "getLocalDeviceName: try to get bt name");
            localDeviceName = Settings.Secure.getString(context.getContentResolver(), "bluetooth_name");
        }
        if (TextUtils.isEmpty(localDeviceName)) {
            ElneDorLog.info("[IOSTag] IosShareUtils", "getLocalDeviceName: try to get marketing name");
            localDeviceName = SystemPropertiesEx.get("ro.config.marketing_name");
        }
        if (TextUtils.isEmpty(localDeviceName)) {
            ElneDorLog.info("[IOSTag] IosShareUtils", "getLocalDeviceName: try to get product name");
            // The last lookup passes a fixed default string as the value to use when the model
            // property is unset.
            localDeviceName = SystemPropertiesEx.get("ro.product.model", "EXAMPLE DEVICE");
        }
        ElneDorLog.info("[IOSTag] IosShareUtils", "getLocalDeviceName: dev name(" + localDeviceName + ")");
        return localDeviceName;
    }

    /**
     * This resolves the live-photo cache directory as the livephoto/ subdirectory from
     * FileUtils.getFileCirculationDirPath. getLivePhotoMetaData, getLivePhotoMetaDataByUri and
     * deleteLivePhotoCacheDir all go through here, so they agree on one location.
     */
    private static String getLivePhotoCachePath(Context context) {
        if (context == null) {
            ElneDorLog.warn("[IOSTag] IosShareUtils", "[IOSTag] getLivePhotoCachePath: param is null.");
            // Both failure paths fall back to ShareUtils.getFileSavedDir().
            return ShareUtils.getFileSavedDir();
        }
        String fileDirPath = FileUtils.getFileCirculationDirPath(context, "livephoto/");
        // TextUtils.isEmpty treats both a null and an empty path from the lookup as failure.
        if (TextUtils.isEmpty(fileDirPath)) {
            ElneDorLog.warn("[IOSTag] IosShareUtils", "[IOSTag] getLivePhotoCacheDir: get dirPath failed.");
            fileDirPath = ShareUtils.getFileSavedDir();
        }
        return fileDirPath;
    }

    /**
     * getLivePhotoMediaId
     *
     * @param context context
     * @param uri     uri
     * @return mediaId
     */
    public static long getLivePhotoMediaId(Context context, Uri uri) {
        if (context == null || uri == null) {
            ElneDorLog.warn("[IOSTag] IosShareUtils", "getLivePhotoMediaId: param is null.");
            return -1;
        }

        long mediaId = -1;
        long result = -1;
        try {
            // Any other URI returns -1 without touching LivePhotoCore, and convertLivePhotoUris
            // reads that as "not a live photo" and keeps the URI unchanged.
            if (!uri.toString().startsWith("content://media/external/images/")) {
                return mediaId;
            }
            String[] uriSplitArray = uri.toString().split("/");
            if (uriSplitArray.length == 0) {
                ElneDorLog.warn("[IOSTag] IosShareUtils", "getLivePhotoMediaId: split error.");
                return result;
            }
            mediaId = Long.parseLong(uriSplitArray[uriSplitArray.length - 1]);
            // A parsed negative number, such as one from a segment "-5", is rejected, so a
            // negative return always means failure.
            if (mediaId < 0) {
                ElneDorLog.warn("[IOSTag] IosShareUtils", "getLivePhotoMediaId: can not get mediaId.");
                return result;
            }
            // LivePhotoCore.isLivePhoto takes a list, so the single id is wrapped in a one-element
            // list.
            List<Long> mediaIds = new ArrayList<>();
            mediaIds.add(mediaId);
            LivePhotoCore livePhotoCore = new LivePhotoCore();
            int ret = livePhotoCore.initCore(context);
            if (ret != 0) {
                ElneDorLog.error("[IOSTag] IosShareUtils", "getLivePhotoMediaId: initCore failed, ret: " + ret);
                return result;
            }
            // The map is keyed by media id. Only one id was queried, so any true entry means this
            // id is a live photo, and the parsed id becomes the result.
            HashMap<Long, Boolean> livePhotoMap = livePhotoCore.isLivePhoto(mediaIds);
            if (livePhotoMap == null || livePhotoMap.isEmpty()) {
                ElneDorLog.error("[IOSTag] IosShareUtils", "getLivePhotoMediaId: result map is empty.");
                return result;
            }
            for (Map.Entry<Long, Boolean> entry : livePhotoMap.entrySet()) {
                if (entry.getValue()) {
                    result = mediaId;
                    break;
                }
            }
        } catch (Exception e) {
            // Any exception leaves result at -1, because result is assigned only as the last step
            // before the break.
            ElneDorLog.warn("[IOSTag] IosShareUtils", "getLivePhotoMediaId: catch Exception: " + e);
        }

        return result;
    }

    /**
     * getLivePhotoMetaData
     *
     * @param context context
     * @param mediaId mediaId
     * @return livePhotoUris
     */
    private static List<Uri> getLivePhotoMetaData(Context context, long mediaId) {
        // Asks LivePhotoCore to split the media id into a cover image and a video, and returns
        // their file URIs as a two-element list, cover first and video second. Any failure returns
        // an empty list, which convertLivePhotoUris treats as a failed conversion.
        List<Uri> livePhotoUris = new ArrayList<>();
        if (context == null || mediaId < 0) {
            ElneDorLog.error("[IOSTag] IosShareUtils", "getLivePhotoMetaData: param is null.");
            return livePhotoUris;
        }
        try {
            // Both output names share one suffix in HHmmss_SSS form. At 14:03:07.250 the files are
            // LivePhoto_140307_250.jpg and LivePhoto_140307_250.mp4 inside the cache directory.
            long currentTimeMillis = System.currentTimeMillis();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HHmmss_SSS");
            Date date = new Date(currentTimeMillis);
            String fileNamePostfix = simpleDateFormat.format(date);

            String livePhotoCacheDir = getLivePhotoCachePath(context);
            String coverFileName = "LivePhoto_" + fileNamePostfix + ".jpg";
            String videoFileName = "LivePhoto_" + fileNamePostfix + ".mp4";
            String coverFilePath = livePhotoCacheDir + "/" + coverFileName;
            String videoFilePath = livePhotoCacheDir + "/" + videoFileName;

            LivePhotoCore livePhotoCore = new LivePhotoCore();
            int ret = livePhotoCore.initCore(context);
            if (ret != 0) {
                ElneDorLog.warn("[IOSTag] IosShareUtils", "[IOSTag] getLivePhotoMetaData: initCore failed: " + ret);
                return livePhotoUris;
            }

            // The paths built above are passed in as targets. The URIs returned to the caller come
            // from the coverPath and videoPath fields of the JSON reply, not from coverFilePath
            // and videoFilePath.
            String mediaMetaData = livePhotoCore.getMediaMetaDataEx(mediaId, coverFilePath, videoFilePath);
            if (TextUtils.isEmpty(mediaMetaData)) {
                ElneDorLog.warn("[IOSTag] IosShareUtils", "[IOSTag] getLivePhotoMetaData: mediaMetaData is null.");
                return livePhotoUris;
            }
            JSONObject jsonObject = new JSONObject(mediaMetaData);
            // A missing errorCode defaults to -1 and counts as failure; only 0 leads to URIs.
            int errorCode = jsonObject.optInt("errorCode", -1);
            if (errorCode == 0) {
                // Whenever errorCode is 0, the list gets exactly two entries in cover-then-video
                // order.
                String coverPath = jsonObject.optString("coverPath", "");
                String videoPath = jsonObject.optString("videoPath", "");
                File coverFile = new File(coverPath);
                File videoFile = new File(videoPath);
                Uri coverUri = Uri.fromFile(coverFile);
                Uri videoUri = Uri.fromFile(videoFile);
                livePhotoUris.add(coverUri);
                livePhotoUris.add(videoUri);
            } else {
                ElneDorLog.warn("[IOSTag] IosShareUtils", "[IOSTag] getLivePhotoMetaData: error: " + errorCode);
            }
        } catch (NumberFormatException | JSONException e) {
            ElneDorLog.warn("[IOSTag] IosShareUtils", "[IOSTag] getLivePhotoMetaData catch:" + e);
        }
        return livePhotoUris;
    }

    /**
     * getLivePhotoMetaDataByUri
     *
     * @param context context
     * @param uri     uri
     * @return livePhotoUris
     */
    private static List<Uri> getLivePhotoMetaDataByUri(Context context, Uri uri) {
        // Follows the same flow as getLivePhotoMetaData, but LivePhotoCore reads the source from
        // the URI itself. convertLivePhotoUris uses it for temp-file provider URIs, which carry no
        // MediaStore id.
        List<Uri> livePhotoUris = new ArrayList<>();
        if (context == null || uri == null) {
            ElneDorLog.error("[IOSTag] IosShareUtils", "getLivePhotoMetaDataByUri: param is null.");
            return livePhotoUris;
        }
        try {
            long currentTimeMillis = System.currentTimeMillis();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HHmmss_SSS");
            Date date = new Date(currentTimeMillis);
            String fileNamePostfix = simpleDateFormat.format(date);

            String livePhotoCacheDir = getLivePhotoCachePath(context);
            String coverFileName = "LivePhoto_" + fileNamePostfix + ".jpg";
            String videoFileName = "LivePhoto_" + fileNamePostfix + ".mp4";
            String coverFilePath = livePhotoCacheDir + "/" + coverFileName;
            String videoFilePath = livePhotoCacheDir + "/" + videoFileName;

            LivePhotoCore livePhotoCore = new LivePhotoCore();
            int ret = livePhotoCore.initCore(context);
            if (ret != 0) {
                ElneDorLog.warn("[IOSTag] IosShareUtils", "[IOSTag] getLivePhotoMetaDataByUri: initCore failed: " + ret);
                return livePhotoUris;
            }

            String mediaMetaData = livePhotoCore.getMediaMetaDataEx(uri, coverFilePath, videoFilePath);
            if (TextUtils.isEmpty(mediaMetaData)) {
                ElneDorLog.warn("[IOSTag] IosShareUtils", "[IOSTag] getLivePhotoMetaDataByUri: mediaMetaData is null.");
                return livePhotoUris;
            }
            JSONObject jsonObject = new JSONObject(mediaMetaData);
            int errorCode = jsonObject.optInt("errorCode", -1);
            if (errorCode == 0) {
                String coverPath = jsonObject.optString("coverPath", "");
                String videoPath = jsonObject.optString("videoPath", "");
                File coverFile = new File(coverPath);
                File videoFile = new File(videoPath);
                Uri coverUri = Uri.fromFile(coverFile);
                Uri videoUri = Uri.fromFile(videoFile);
                livePhotoUris.add(coverUri);
                livePhotoUris.add(videoUri);
            } else {
                ElneDorLog.warn("[IOSTag] IosShareUtils", "[IOSTag] getLivePhotoMetaDataByUri: error: " + errorCode);
            }
        } catch (NumberFormatException | JSONException e) {
            ElneDorLog.warn("[IOSTag] IosShareUtils", "[IOSTag] getLivePhotoMetaDataByUri catch:" + e);
        } catch (NoSuchMethodError e) {
            ElneDorLog.error("[IOSTag] IosShareUtils", "[IOSTag] getLivePhotoMetaDataByUri: catch NoSuchMethodError:" + e.getMessage());
        }
        return livePhotoUris;
    }

    /**
     * isIOSDevice
     *
     * @param nearbyDevice nearbyDevice
     * @return iosDevice
     */
    public static boolean isIOSDevice(NearbyDevice nearbyDevice) {
        // Returns true only when the share protocol equals "IOS" exactly, with case counted. A
        // null device or a null or empty protocol returns false.
        if (nearbyDevice == null) {
            ElneDorLog.warn("[IOSTag] IosShareUtils", "[IOSTag] isIOSDevice: device is null.");
            return false;
        }
        String shareProtocol = nearbyDevice.getShareProtocol();
        if (TextUtils.isEmpty(shareProtocol)) {
            ElneDorLog.warn("[IOSTag] IosShareUtils", "[IOSTag] isIOSDevice: shareProtocol is null.");
            return false;
        }
        ElneDorLog.info("[IOSTag] IosShareUtils", "[IOSTag] isIOSDevice shareProtocol:" + shareProtocol);
        return "IOS".equals(shareProtocol);
    }

    /**
     * Asks LivePhotoCore, through its Uri-based check, whether a temp-file URI is a live photo. An
     * init failure or a missing isLivePhotoEx method yields false, which convertLivePhotoUris
     * treats as an ordinary file.
     */
    private static boolean isLivePhoto(Context context, Uri uri) {
        if (context == null || uri == null) {
            ElneDorLog.error("[IOSTag] IosShareUtils", "[IOSTag] isLivePhoto: param is null.");
            return false;
        }
        try {
            LivePhotoCore livePhotoCore = new LivePhotoCore();
            int ret = livePhotoCore.initCore(context);
            if (ret != 0) {
                ElneDorLog.error("[IOSTag] IosShareUtils", "[IOSTag] isLivePhoto: initCore failed, ret: " + ret);
                return false;
            }
            boolean isLive = livePhotoCore.isLivePhotoEx(uri);
            return isLive;
        } catch (NoSuchMethodError e) {
            ElneDorLog.error("[IOSTag] IosShareUtils", "[IOSTag] isLivePhoto: catch NoSuchMethodError.");
            return false;
        }
    }

    // 上报转换结果
    private static void reportConvertResult(int convertResult, int fileNum, int totalFileSize) {
        // The second argument is fixed at 1. fileNum and totalFileSize arrive already doubled by
        // convertLivePhotoUris.
        CrossBrandBigDataReporter.reportLivePhotoConvertResult(
                convertResult, 1, fileNum, totalFileSize);
    }

    /**
     * convertLivePhotoUris
     *
     * @param context context
     * @param uris    uris
     * @return originalUris
     */
    public static List<Uri> convertLivePhotoUris(Context context, List<Uri> uris) {
        // Returns a new list in which each live photo that converts is replaced in place by its
        // cover and video file URIs. Every other URI, including a live photo whose conversion
        // failed, is copied unchanged, so input order is kept. For a null or empty input or a null
        // context, the input list itself is returned, not a copy.
        List<Uri> originalUris = new ArrayList<>();
        if (context == null || uris == null || uris.isEmpty()) {
            return uris;
        }
        int totalLiveNum = 0;
        int successLiveNum = 0;
        for (Uri uri : uris) {
            // 兼容uri和mediaId两种格式
            if (uri != null && uri.toString().startsWith("content://com.hihonor.android.internal.app.tempFiles/")) {
                // Temp-file provider URIs use the Uri-based LivePhotoCore calls. A null entry
                // skips this branch and reaches getLivePhotoMediaId, which returns -1, so the null
                // is copied through.
                boolean isLivePhoto = isLivePhoto(context, uri);
                if (!isLivePhoto) {
                    originalUris.add(uri);
                    continue;
                }
                // totalLiveNum counts every item found to be a live photo. successLiveNum counts
                // only those whose cover and video came back, and the gap between the two decides
                // the reported result.
                totalLiveNum += 1;
                List<Uri> livePhotoUris = getLivePhotoMetaDataByUri(context, uri);
                if (livePhotoUris.isEmpty()) {
                    originalUris.add(uri);
                    continue;
                }
                successLiveNum += 1;
                originalUris.addAll(livePhotoUris);
                // The continue keeps a temp-file URI from also being tried as a MediaStore id
                // below.
                continue;
            }
            // Every other URI is checked by media id. A result of -1 covers both non-image URIs
            // and images that are not live photos.
            long mediaId = getLivePhotoMediaId(context, uri);
            if (mediaId < 0) {
                originalUris.add(uri);
                continue;
            }
            totalLiveNum += 1;
            List<Uri> livePhotoUris = getLivePhotoMetaData(context, mediaId);
            if (livePhotoUris.isEmpty()) {
                originalUris.add(uri);
                continue;
            }
            successLiveNum += 1;
            originalUris.addAll(livePhotoUris);
        }

        // Nothing is reported when no live photo was found.
        if (totalLiveNum > 0) {
            // 乘以2是因为分图片和视频文件数量统计
            int fileNum = totalLiveNum * 2;
            // Both counts are doubled per photo. With 3 live photos of which 2 converted, fileNum
            // is 6, totalFileSize is 4 and the result is -1. The result is 0 only when every
            // detected live photo converted.
            int totalFileSize = successLiveNum * 2;
            int result = 0;
            if (totalLiveNum != successLiveNum) {
                result = -1;
            }
            // The copy is effectively final so the lambda can capture it. The report runs on the
            // shared thread pool, so the list is returned without waiting for the report.
            int finalResult = result;
            ThreadPoolUtil.getInstance().execute(() -> {
                reportConvertResult(finalResult, fileNum, totalFileSize);
            });
        }

        return originalUris;
    }
}
