/*
 * Keeps one-time prompt flags and a display counter for the brand features in the private
 * preferences file instantshare_brand_pref, plus a demo-device check and a 16-bit byte swap. Each
 * getShould... method reads a flag that defaults to true. Its matching set... method writes false
 * to the same key, so a prompt stays wanted until that setter has run once. The counter is read by
 * getShowHonorShareTimes and raised by increaseShowHonorShareTimes. Writes use apply, so the
 * cached value changes at once while the disk write finishes later.
 */
package app.brand;

import android.content.Context;
import android.content.SharedPreferences;

import com.hihonor.android.os.SystemPropertiesEx;

import app.elnedor.utils.ElneDorLog;

public class BrandComUtils {
    /**
     * Returns true on first use because the key is absent; it turns false only after
     * setShowBrandDialogOnce writes should_show_brand_dialog.
     */
    public static boolean getShouldShowBrandDialog(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("instantshare_brand_pref", Context.MODE_PRIVATE);
        boolean shouldShowBrandDialog = sharedPreferences.getBoolean("should_show_brand_dialog", true);
        ElneDorLog.logInfo("BrandComUtils", "getShouldShowBrandDialog: result=" + shouldShowBrandDialog);
        return shouldShowBrandDialog;
    }

    /**
     * Paired with setClickOneTouchRedDotOnce through should_show_one_touch_red_dot, a flag
     * separate from the one read by getShouldShowRedDot.
     */
    public static boolean getShouldShowOneTouchRedDot(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("instantshare_brand_pref", Context.MODE_PRIVATE);
        boolean shouldShowOneTouchRedDot = sharedPreferences.getBoolean("should_show_one_touch_red_dot", true);
        ElneDorLog.logInfo("BrandComUtils", "getShouldShowOneTouchRedDot: result=" + shouldShowOneTouchRedDot);
        return shouldShowOneTouchRedDot;
    }

    /**
     * Uses its own key in the shared file; among these methods only setClickRedDotOnce clears it.
     */
    public static boolean getShouldShowRedDot(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("instantshare_brand_pref", Context.MODE_PRIVATE);
        boolean shouldShowRedDot = sharedPreferences.getBoolean("should_show_red_dot", true);
        ElneDorLog.logInfo("BrandComUtils", "getShouldShowRedDot: result=" + shouldShowRedDot);
        return shouldShowRedDot;
    }

    /**
     * A null context yields false, the opposite of the stored default, so no dialog is asked for
     * when there is nothing to read from.
     */
    public static boolean getShouldShowSwitchChannelDialog(Context context) {
        if (context == null) {
            ElneDorLog.logWarn("BrandComUtils", "getShouldShowSwitchChannelDialog: context is null.");
            return false;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences("instantshare_brand_pref", Context.MODE_PRIVATE);
        boolean shouldShowSwitchChannelDialog = sharedPreferences.getBoolean("should_show_switch_channel_dialog", true);
        ElneDorLog.logInfo("BrandComUtils", "[SwitchChannelTipsTag] getShouldShowSwitchChannelDialog: result = " + shouldShowSwitchChannelDialog);
        return shouldShowSwitchChannelDialog;
    }

    /**
     * A null context gives 0, the same as an absent key; increaseShowHonorShareTimes never stores
     * more than 3.
     */
    public static int getShowHonorShareTimes(Context context) {
        if (context == null) {
            return 0;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences("instantshare_brand_pref", Context.MODE_PRIVATE);
        int showHonorShareTimes = sharedPreferences.getInt("show_honorshare_times", 0);
        ElneDorLog.logInfo("BrandComUtils", "getShowHonorShareTimes: " + showHonorShareTimes);
        return showHonorShareTimes;
    }

    /**
     * True when either property equals "demo" in any letter case, so vendor "DEMO" alone is
     * enough; unset properties fall back to the given default and do not match.
     */
    public static boolean isDemoDevice() {
        String vendor = SystemPropertiesEx.get("msc.sys.vendor", "");
        String country = SystemPropertiesEx.get("msc.sys.country", "");
        ElneDorLog.logInfo("BrandComUtils", "vendor:" + vendor + ",country:" + country);
        boolean isVendor = "demo".equalsIgnoreCase(vendor);
        boolean isCountry = "demo".equalsIgnoreCase(country);
        return isVendor || isCountry;
    }

    /**
     * Because apply updates the cached preferences first, a read right after this call already
     * sees false.
     */
    public static void setClickOneTouchRedDotOnce(Context context) {
        ElneDorLog.logInfo("BrandComUtils", "setClickOneTouchRedDotOnce");
        SharedPreferences sharedPreferences = context.getSharedPreferences("instantshare_brand_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putBoolean("should_show_one_touch_red_dot", false);
        edit.apply();
    }

    public static void setClickRedDotOnce(Context context) {
        ElneDorLog.logInfo("BrandComUtils", "setClickRedDotOnce");
        SharedPreferences sharedPreferences = context.getSharedPreferences("instantshare_brand_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putBoolean("should_show_red_dot", false);
        edit.apply();
    }

    /**
     * A null context is logged as a warning and nothing is written.
     */
    public static void setNotShowSwitchChannelDialog(Context context) {
        if (context == null) {
            ElneDorLog.logWarn("BrandComUtils", "setNotShowSwitchChannelDialog: context is null.");
            return;
        }
        ElneDorLog.logInfo("BrandComUtils", "[SwitchChannelTipsTag] setNotShowSwitchChannelDialog");
        SharedPreferences sharedPreferences = context.getSharedPreferences("instantshare_brand_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putBoolean("should_show_switch_channel_dialog", false);
        edit.apply();
    }

    /**
     * From this call on, getShouldShowBrandDialog returns false.
     */
    public static void setShowBrandDialogOnce(Context context) {
        ElneDorLog.logInfo("BrandComUtils", "setShowBrandDialogOnce");
        SharedPreferences sharedPreferences = context.getSharedPreferences("instantshare_brand_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putBoolean("should_show_brand_dialog", false);
        edit.apply();
    }

    /**
     * Increments only while the stored count is at most 2, so it caps at 3: 0 becomes 1, 2 becomes
     * 3, and at 3 nothing is written.
     */
    public static void increaseShowHonorShareTimes(Context context) {
        if (context == null) {
            return;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences("instantshare_brand_pref", Context.MODE_PRIVATE);
        int times = sharedPreferences.getInt("show_honorshare_times", 0);
        if (times <= 2) {
            times++;
            SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.putInt("show_honorshare_times", times);
            edit.apply();
        }
    }

    /**
     * Swaps the two low bytes and drops all higher bits: 0x1234 gives 0x3412, and 0x123456 gives
     * 0x5634 because only 0x34 and 0x56 survive. The result always lies between 0 and 0xFFFF, even
     * for negative input.
     */
    public static int swapBytes16(int i) {
        return ((i >> 8) & 0xff) | ((i & 0xff) << 8);
    }
}
