/*
 * Helpers for nearby devices that may be printers, and for opening a FAQ page through an
 * ACTION_VIEW intent. getLanguage reduces the configured locale to either "zh-cn" or "en-us".
 * skipToFaq combines that with a base URL from GrsUtils (or, when that is empty, from string
 * resources) and appends the given file name.
 */
package app.elnedor.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.hihonor.android.elnedor.common.NearByDeviceEx;
import com.hihonor.android.instantshare.R;

import java.util.Locale;

public class HwPrintUtils {

    /**
     * Get target device id.
     *
     * @param target which device used to get id
     * @return id string of target
     */
    public static String getDeviceId(NearByDeviceEx target) {
        if (target == null) {
            ElneDorLog.logError("HwPrintUtils", "getDeviceId, device is null");
            return "";
        }
        // A device counts as a printer when it carries printer info; then its printer id is used,
        // otherwise its plain address.
        if (isPrintDevice(target)) {
            return target.getHwPrinterInfo().getId().toString();
        } else {
            return target.getAddress();
        }
    }

    /**
     * check is the target is print device
     *
     * @param target the nearby device needed to check
     * @return true is print, else is not print device.
     */
    public static boolean isPrintDevice(NearByDeviceEx target) {
        if (target == null) {
            ElneDorLog.logError("HwPrintUtils", "isPrintDevice, nearByDeviceEx is null");
            return false;
        }
        return target.getHwPrinterInfo() != null;
    }

    private static String getLocaleTag(Context ctx) {
        // Uses only the first locale of the resource configuration; zh_TW gives "zh-tw" and en_US
        // gives "en-us".
        Locale locale = ctx.getResources().getConfiguration().getLocales().get(0);
        if (locale == null) {
            ElneDorLog.logError("HwPrintUtils", "locale is null");
            return "";
        }
        String language = locale.getLanguage();
        String country = locale.getCountry();
        return (language + "-" + country).toLowerCase(Locale.getDefault());
    }

    /**
     * get current language type
     *
     * @param context application context
     * @return language of current local
     */
    public static String getLanguage(Context context) {
        String langueType = "en-us";
        String languageTag = getLocaleTag(context);
        // Any tag containing "zh" except zh-tw and zh-hk maps to "zh-cn", so "zh-sg" gives "zh-cn"
        // while "fr-fr" keeps "en-us".
        if (languageTag.contains("zh")
                && !"zh-tw".equals(getLocaleTag(context))
                && !"zh-hk".equals(getLocaleTag(context))) {
            langueType = "zh-cn";
        }
        ElneDorLog.logInfo("HwPrintUtils", "[getLanguage] langueType=" + langueType);
        return langueType;
    }

    /**
     * Jump to faq.
     *
     * @param context Activity context used to start Activity faq
     * @param fileName file name of faq
     */
    @SuppressWarnings("squid:S1166")
    public static void skipToFaq(Context context, String fileName) {
        ElneDorLog.detailLog("HwPrintUtils", "skip to Faq");
        if (context == null) {
            ElneDorLog.detailLog("HwPrintUtils", "skipFaq, context is null");
            return;
        }
        try {
            String grsurlbase = GrsUtils.getGrsUrl(context, "com.hihonor.cloud.tips", "CDN");
            String language = getLanguage(context);
            String urlBase;
            // The base URL branch follows the product locale properties, while the language
            // segment follows the resource configuration, so the two can disagree.
            if (GrsUtils.isChineseLocale()) {
                if (TextUtils.isEmpty(grsurlbase)) {
                    // With no base from GrsUtils, a local string resource supplies it, giving for
                    // example that resource + "zh-cn" + fileName.
                    urlBase = context.getResources().getString(R.string.url_local) + language + fileName;
                } else {
                    String localeHima = context.getResources().getString(R.string.url_local_hima);
                    urlBase = grsurlbase + localeHima + language + fileName;
                }
            } else {
                if (TextUtils.isEmpty(grsurlbase)) {
                    urlBase = context.getResources().getString(R.string.url_oversea) + language + fileName;
                } else {
                    String oversea = context.getResources().getString(R.string.url_oversea_hima);
                    urlBase = grsurlbase + oversea + language + fileName;
                }
            }

            ElneDorLog.debugLog("HwPrintUtils", "Faq url = ", urlBase);
            Uri uri = Uri.parse(urlBase);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // NEW_TASK is required when context is not an Activity, since starting an activity
            // from any other context needs it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ElneDorLog.logError("HwPrintUtils", "skip to Faq exception" + e.getLocalizedMessage());
        } catch (Exception e) {
            ElneDorLog.logError("HwPrintUtils", "skip to Faq exception");
        }
    }
}
