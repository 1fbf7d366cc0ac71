/*
 * Looks up service URLs through GrsApi after initialising it with a fixed app name and a country
 * code resolved for this device. The country code lives in one static field that the detect
 * methods overwrite in turn. The order is the product locale, then the msc.sys.country property,
 * then the SIM country, and finally "DE" when all three fail. resolveCountryCode uppercases the
 * result, and every getGrsUrl call repeats the whole resolution and SDK initialisation.
 */
package app.elnedor.utils;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.hihonor.android.os.SystemPropertiesEx;
import com.hihonor.framework.network.grs.GrsApi;
import com.hihonor.framework.network.grs.GrsBaseInfo;

import java.util.Locale;

public class GrsUtils {
    private static final String GRS_CURRENT_TAG = "GrsUtil";
    private static final String GRS_SHARE_APPNAME = "shareHonor";
    private static final String COUNTRY_DE = "DE";
    private static final String COUNTRY_CN = "cn";
    private static final String COUNTRY_EU = "eu";
    private static final String COUNTRY_LA = "la";
    private static final String COUNTRY_UK = "uk";
    private static final int COUNTRY_CODE_LENGTH = 2;
    /**
     * Shared by all detect methods; each assigns it, and a null or empty value after a step means
     * that step found nothing and the next one runs.
     */
    private static String countryCode = null;

    private static void resolveCountryCode(Context context) {
        detectCountryCode(context);
        if (!TextUtils.isEmpty(countryCode)) {
            countryCode = countryCode.toUpperCase(Locale.ENGLISH);
        }
        ElneDorLog.logInfo(GRS_CURRENT_TAG, "getCountryCode is " + countryCode);
    }

    /**
     * A product locale of zh and cn stops at the first step with "cn", which resolveCountryCode
     * turns into "CN". With no usable locale, vendor value or SIM country, the result is "DE".
     */
    private static void detectCountryCode(Context context) {
        detectLocaleCountryCode();
        if (!TextUtils.isEmpty(countryCode)) {
            ElneDorLog.logInfo(GRS_CURRENT_TAG, "getLocaleCountryCode is " + countryCode);
            return;
        }
        detectVendorCountryCode();
        if (!TextUtils.isEmpty(countryCode)) {
            ElneDorLog.logInfo(GRS_CURRENT_TAG, "getVendorCountryCode is " + countryCode);
            return;
        }
        detectSimCountryCode(context);
        if (!TextUtils.isEmpty(countryCode)) {
            ElneDorLog.logInfo(GRS_CURRENT_TAG, "getSimCountryCode is " + countryCode);
            return;
        }
        countryCode = COUNTRY_DE;
        ElneDorLog.logInfo(GRS_CURRENT_TAG, "CountryCode is DE for oversea");
    }

    private static void detectVendorCountryCode() {
        countryCode = SystemPropertiesEx.get("msc.sys.country", null);
        // The regional values eu, la and uk, in any case, count as no answer, so the SIM step gets
        // a chance.
        if (COUNTRY_EU.equalsIgnoreCase(countryCode)
                || COUNTRY_LA.equalsIgnoreCase(countryCode)
                || COUNTRY_UK.equalsIgnoreCase(countryCode)) {
            countryCode = null;
            ElneDorLog.logInfo(GRS_CURRENT_TAG, "getVendorCountryCode is eu or la,return null" + countryCode);
        } else {
            validateCountryCode();
        }
    }

    private static void detectSimCountryCode(Context context) {
        // "phone" is the telephony service name; if the service is absent or of another type,
        // countryCode keeps the null left by the vendor step.
        Object obj = context.getApplicationContext().getSystemService("phone");
        TelephonyManager telephonyManager = null;
        if (obj instanceof TelephonyManager) {
            telephonyManager = (TelephonyManager) obj;
        }
        if (telephonyManager != null) {
            countryCode = telephonyManager.getSimCountryIso();
        }
        validateCountryCode();
    }

    private static void detectLocaleCountryCode() {
        if (isChineseLocale()) {
            countryCode = COUNTRY_CN;
        } else {
            countryCode = null;
        }
    }

    private static void validateCountryCode() {
        // Accepts exactly two characters: "fr" stays, while "" or "fra" becomes null.
        if (countryCode == null || countryCode.length() != COUNTRY_CODE_LENGTH) {
            ElneDorLog.logInfo(GRS_CURRENT_TAG, "checkCodeLenth Invalid sCountryCode is " + countryCode);
            countryCode = null;
        }
    }

    /**
     * get url of service which serviceName and key defined.
     *
     * @param context app context
     * @param serviceName name of service
     * @param key key word of service
     * @return service url
     */
    public static String getGrsUrl(Context context, String serviceName, String key) {
        // Returns an empty string for a null context or an empty service name or key, without
        // touching the SDK; otherwise it returns whatever GrsApi.synGetGrsUrl gives.
        if (context == null) {
            ElneDorLog.logError(GRS_CURRENT_TAG, "get url from grs the context is null");
            return "";
        }
        if (TextUtils.isEmpty(serviceName) || TextUtils.isEmpty(key)) {
            ElneDorLog.logError(GRS_CURRENT_TAG, "get url from grs the serviceName or key is empty");
            return "";
        }
        // Initialisation must come before the lookup, because this is where the SDK receives the
        // country to resolve for.
        initGrsSdk(context);
        String urlBase = GrsApi.synGetGrsUrl(serviceName, key);
        ElneDorLog.logInfo(GRS_CURRENT_TAG, "get url from grs urlBase=" + urlBase);
        return urlBase;
    }

    private static void initGrsSdk(Context context) {
        GrsBaseInfo grsBaseInfo = new GrsBaseInfo();
        grsBaseInfo.setAppName(GRS_SHARE_APPNAME);
        resolveCountryCode(context);
        grsBaseInfo.setSerCountry(countryCode);
        GrsApi.grsSdkInit(context, grsBaseInfo);
    }

    /**
     * True only when the product locale properties are language zh and region cn, ignoring case;
     * these are build properties, not the user's current locale.
     */
    public static boolean isChineseLocale() {
        String country = SystemPropertiesEx.get("ro.product.locale.language", null);
        String region = SystemPropertiesEx.get("ro.product.locale.region", null);
        return COUNTRY_CN.equalsIgnoreCase(region) && "zh".equalsIgnoreCase(country);
    }
}
