/*
 * Writes authentication events through HiLog.authPrintf, but only on builds whose msc.sys.vendor
 * property contains "cta"; on other builds printAuthLog logs a detail line and returns.
 */
package app.elnedor.utils;

import android.content.Context;

import com.hihonor.android.app.HiLog;
import com.hihonor.android.app.HiLogLabel;
import com.hihonor.android.instantshare.R;
import com.hihonor.android.os.SystemPropertiesEx;

public class HiLogAuthUtils {

    /**
     * Read once when the class loads, so later changes to the property are not seen.
     */
    private static boolean isCtaVendor = SystemPropertiesEx.get("msc.sys.vendor", "").contains("cta");

    /**
     * Print authentication log
     *
     * @param name name of log
     * @param msg information of print
     * @param context context of caller, may be null
     */
    public static synchronized void printAuthLog(String name, String msg, Context context) {
        // Synchronized on the class, so concurrent callers write one at a time.
        if (!isCtaVendor) {
            ElneDorLog.detailLog("ElneDor", "hiLogAuthPrintf is not cta");
            return;
        }
        try {
            final int TYPE_MODULE = 0;
            final int APP_ID_SYS_SHARE = 0xD003CE3;
            HiLogLabel label = new HiLogLabel(TYPE_MODULE, APP_ID_SYS_SHARE, "ElneDor");
            // A null context gives an empty apk name instead of failing.
            String apkName = context != null ? context.getResources()
                    .getString(R.string.apk_name_1) : "";
            HiLog.authPrintf(label, apkName, "HonorShare", "com.hihonor.android.instantshare",
                    name, msg);
        } catch (NoClassDefFoundError | NoSuchMethodError e) {
            ElneDorLog.logError("ElneDor", "hiLogAuthPrintf occur error");
        }
    }
}
