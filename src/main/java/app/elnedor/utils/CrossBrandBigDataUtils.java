/*
 * Turns what is being shared, and the local device and link state, into small integer codes,
 * mostly for reporting. Sent or received items flow into getReportDataType. It counts them by MIME
 * type or, failing that, by path suffix, then returns one code when every item falls into the same
 * category and 7 when they mix. The remaining methods each read one piece of state or map one
 * input value to a fixed code, and nothing is shared between calls.
 */
package app.elnedor.utils;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.hihonor.android.elnedor.common.ElneDorApplication;
import com.hihonor.android.elnedor.common.SendBean;
import com.hihonor.android.net.wifi.WifiManagerEx;
import com.hihonor.android.os.SystemPropertiesEx;

import app.brand.BrandComUtils;
import app.brand.BrandConstantUtils;
import jaldatix.JaldaTixGetter;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class CrossBrandBigDataUtils {

    /**
     * Maps each received path to a content URI through OneStepShareUtils.getUriForFile and drops
     * paths that yield null, so the count passed on is the number of URIs that resolved, not
     * uris.length. A null array gives -1.
     */
    public static int getReceiveFileDataType(Context context, String[] uris) {
        if (uris == null) {
            ElneDorLog.logInfo("CrossBrandBigDataUtils", "getReceiveFileDataType, uris is null");
            return -1;
        }
        // The size check comes before any path is resolved, so six paths give 10 even if none of
        // the files exists.
        if (uris.length > 5) {
            return 10;
        }
        List<Uri> uriList = new ArrayList<>();
        for (String uri : uris) {
            Uri tempUri = OneStepShareUtils.getUriForFile(uri);
            if (tempUri != null) {
                uriList.add(tempUri);
            }
        }
        ElneDorLog.logInfo("CrossBrandBigDataUtils", "getReceiveFileDataType, uriList:" + uriList.stream()
                .map(Uri::toString).collect(Collectors.joining(", ")));
        return getReportDataType(context, uriList, uriList.size());
    }

    /**
     * Plain text takes precedence over everything else and gives 6. Otherwise the items come from
     * the bean's explicit URI list or, when that list is null and the send type is not -1, from an
     * album query. With neither source the result is -1.
     */
    public static int getSendDataType(Context context, SendBean sendBean) {
        if (!TextUtils.isEmpty(sendBean.getStrText())) {
            return 6;
        }
        List<Uri> uriList = new ArrayList<>();
        List<Uri> tempUriList;
        int totalNum;
        if (sendBean.getUriList() != null) {
            totalNum = sendBean.getUriList().size();
            if (totalNum > 5) {
                return 10;
            }
            tempUriList = sendBean.getUriList();
        } else if (sendBean.getSendType() != -1){
            // The category counts are later compared against this bean value rather than against
            // the size of the list the album query returns.
            totalNum = (int) sendBean.getTotalNum();
            if (totalNum > 5) {
                return 10;
            }
            tempUriList = CommTransUtils.queryAlbumsUriList(context, sendBean);
        } else {
            return -1;
        }
        return getReportDataType(context, tempUriList, totalNum);
    }

    /**
     * Puts every URI into exactly one bucket and compares each bucket with totalNum; the first
     * bucket equal to totalNum decides, in the order image 1, video 2, plain file 3, vcard 4, note
     * 5, app 8, else 7. For example, two image/jpeg URIs plus one .mp4 with no MIME type give
     * image 2 and video 1 against totalNum 3, so 7 is returned.
     */
    private static int getReportDataType(Context context, List<Uri> uriList, int totalNum) {
        int imageCount = 0;
        int videoCount = 0;
        int normalFileCount = 0;
        int vcardCount = 0;
        int noteCount = 0;
        int appCount = 0;
        for (Uri uri : uriList) {
            // The resolver's MIME type is tried first; only when it is null or matches none of the
            // four prefixes does the path suffix decide.
            String mimeType = context.getContentResolver().getType(uri);
            ElneDorLog.detailLog("CrossBrandBigDataUtils", "getReportDataType, mimeType: " + mimeType);
            if (mimeType != null && (mimeType.startsWith("image/"))) {
                imageCount ++;
            } else if (mimeType != null && (mimeType.startsWith("video/"))) {
                videoCount ++;
            } else if (mimeType != null && (mimeType.startsWith("application/vnd.android.package-archive"))) {
                appCount ++;
            } else if (mimeType != null && (mimeType.startsWith("text/x-vcard"))) {
                vcardCount ++;
            } else {
                String path = uri.getPath();
                // A URI without a path is skipped and counted in no bucket, which leaves every
                // bucket short of totalNum.
                if (path == null) {
                    ElneDorLog.logError("CrossBrandBigDataUtils", "path is null");
                    continue;
                }
                ElneDorLog.detailLog("CrossBrandBigDataUtils", "uri path: " + path);
                String fileType = "";
                // The suffix keeps its leading dot, so "/x/a.hdoc" gives ".hdoc", the form used by
                // the literals below; a path with no dot gives an empty suffix.
                if (path.contains(".")) {
                    fileType = path.substring(path.lastIndexOf("."));
                }
                if (CommTransUtils.imageSuffixes.contains(fileType)) {
                    imageCount ++;
                } else if (CommTransUtils.videoSuffixes.contains(fileType)) {
                    videoCount ++;
                } else if (CommTransUtils.appSuffixes.contains(fileType)) {
                    appCount ++;
                } else if (".hdoc".equals(fileType)) {
                    noteCount ++;
                } else if (".vcf".equals(fileType)) {
                    vcardCount ++;
                } else {
                    normalFileCount ++;
                }
            }
        }
        ElneDorLog.logInfo("CrossBrandBigDataUtils", "getReportDataType, imageCount:" + imageCount
                + ", videoCount:" + videoCount + ", appCount:" + appCount  + ", noteCount: " + noteCount + ", vcardCount: " + vcardCount
                + ", normalFile: " + normalFileCount);
        if (imageCount == totalNum) {
            return 1;
        }
        if (videoCount == totalNum) {
            return 2;
        }
        if (normalFileCount == totalNum) {
            return 3;
        }
        if (vcardCount == totalNum) {
            return 4;
        }
        if (noteCount == totalNum) {
            return 5;
        }
        if (appCount == totalNum) {
            return 8;
        }
        return 7;
    }

    /**
     * 2 when JaldaTixGetter reports a logged-in account for the application context, otherwise 1.
     */
    public static int getSpecialDeviceType() {
        return JaldaTixGetter.getInstance(ElneDorApplication.getAppContext()).isAccountLoggedIn() ? 2 : 1;
    }

    /**
     * 2 for any nonzero mode reported by WifiManagerEx, 1 for mode 0.
     */
    public static int getWifiModeType() {
        return WifiManagerEx.getWifiMode(ElneDorApplication.getAppContext()) != 0 ? 2 : 1;
    }

    /**
     * 2 when the default Bluetooth adapter is enabled, otherwise 1.
     */
    public static int getBluetoothState() {
        return BluetoothAdapter.getDefaultAdapter().isEnabled() ? 2 : 1;
    }

    /**
     * Remaps only the first three modes, 0 to 101, 1 to 102 and 2 to 0; every other value passes
     * through unchanged, so 5 stays 5.
     */
    public static int convertConnectMode(int mode) {
        int convertedMode;
        if (mode == 0) {
            convertedMode = 101;
        } else if (mode == 1) {
            convertedMode = 102;
        } else if (mode == 2) {
            convertedMode = 0;
        } else {
            convertedMode = mode;
        }
        return convertedMode;
    }

    /**
     * Collapses device types into four codes: 1 and 2 give 2; 3, 6, 7, 9 and 254 give 1; 4 gives
     * 4; 5 gives 3. Any other value is logged as a warning and also gives 2.
     */
    public static int convertNearbyDeviceType(int deviceType) {
        ElneDorLog.logInfo("CrossBrandBigDataUtils", "convertNearbyDeviceType: " + deviceType);
        switch (deviceType) {
            case 1:
            case 2:
                return 2;
            case 3:
            case 6:
            case 7:
                return 1;
            case 4:
                return 4;
            case 5:
                return 3;
            case 9:
            case 254:
                return 1;
            default:
                ElneDorLog.logWarn("CrossBrandBigDataUtils", "illegal device type: " + deviceType);
                return 2;
        }
    }

    /**
     * Matches ro.build.characteristics case-sensitively: "default" gives 2, "tablet" 3, "tv" 4,
     * and an empty or other value -1. DeviceUtils.getDeviceCharacteristicCode uses the same three
     * codes but lowercases first and answers 2 instead of -1.
     */
    public static int getDeviceCharacteristicType() {
        String type = SystemPropertiesEx.get("ro.build.characteristics", "");
        if (TextUtils.isEmpty(type)) {
            return -1;
        }
        if ("default".equals(type)) {
            return 2;
        } else if ("tablet".equals(type)) {
            return 3;
        } else if ("tv".equals(type)) {
            return 4;
        } else {
            return -1;
        }
    }

    /**
     * Returns 3 only for particular product codes under two brand names and 2 for everything else,
     * including any other brand. The constants below are compared with the value
     * BrandComUtils.swapBytes16 returns, not with the raw productCode argument.
     */
    public static int getReceiveBrandType(int systemCode, int productCode) {
        String brandName = BrandConstantUtils.BrandType.nameForCode(systemCode);
        int revertProductCode = BrandComUtils.swapBytes16(productCode);
        switch (brandName) {
            case "XIAOMI":
                // && binds tighter than ||, so this is 0x3000 exactly or the half-open range from
                // 0x4000 up to 0x4EEE: 0x4EED gives 3, 0x4EEE gives 2.
                if (revertProductCode == 0x3000 || revertProductCode >= 0x4000 && revertProductCode < 0x4EEE) {
                    return 3;
                }
                return 2;
            case "OPPO":
                if (revertProductCode == 0x0407) {
                    return 3;
                }
                return 2;
            default:
                return 2;
        }
    }
}
