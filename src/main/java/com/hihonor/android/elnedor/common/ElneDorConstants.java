/*
 * Holds device and app flags, each computed once when the class loads, plus helpers for share and
 * print handling. Most values come from system properties, read through reflection on
 * android.os.SystemProperties or through SystemPropertiesEx, and each reader turns any failure
 * into false so that class loading does not fail. The print flag asks the PackageManager for the
 * newer print assistant package and falls back to the older print service and its splits.
 * fixCloneUserUris acts on a single Intent at call time and shares no state with the flags.
 */
package com.hihonor.android.elnedor.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.hihonor.android.os.SystemPropertiesEx;
import com.hihonor.android.os.UserHandleEx;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import app.elnedor.utils.ElneDorLog;

public class ElneDorConstants {
    /**
     * Both share flags run the same property read at class load, so they always hold the same
     * value.
     */
    public static final boolean honorShareEnabled = isHonorShareConfigEnabled();
    public static final boolean honorShareConfigEnabled = isHonorShareConfigEnabled();
    public static final boolean bcmChip = isBcmConnectivityChip();
    public static final boolean hwSyncEnabled = isHwSyncEnabled();
    /**
     * Reads the application context during static initialisation; if it is still null at that
     * moment, the null check below makes this flag false for the life of the process.
     */
    public static final boolean newHonorPrintEnabled = isNewHonorPrintEnabled(ElneDorApplication.getAppContext());
    public static final List<Integer> intentFlags = Arrays.asList(new Integer[]{
        51380480,
        51380481,
        51380482,
        51380992,
        51380993
    });

    /**
     * Rewrites the intent's URIs only when UserHandleEx gives the intent's content user hint a
     * custom label of 2. Reflection failures are logged and swallowed, so callers always get the
     * intent back with no exception.
     */
    public static void fixCloneUserUris(Intent intent) {
        try {
            // Hidden Intent APIs, reached through reflection.
            Object object = Class.forName("android.content.Intent").getMethod("getContentUserHint").invoke(intent);
            // A non-Integer result, including null, skips the rewrite.
            if (object instanceof Integer) {
                int intValue = (Integer) object;
                if (UserHandleEx.getCustomLabel(intValue) == 2) {
                    ElneDorLog.logInfo("ElneDorConstants", "share from clone user,need fix uri!");
                    Class.forName("android.content.Intent").getMethod("fixUris", Integer.TYPE).invoke(intent, intValue);
                }
            }
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | ClassNotFoundException e) {
            ElneDorLog.logWarn("ElneDorConstants", "Exception occurred while fixUris");
        }
    }

    /**
     * Reads the property with a default of false; a non-Boolean result or any reflection error
     * also gives false.
     */
    private static boolean isHwSyncEnabled() {
        try {
            Class<?> cls = Class.forName("android.os.SystemProperties");
            Object invoke = cls.getMethod("getBoolean", String.class, Boolean.TYPE).invoke(cls, "msc.config.sync_enabled", Boolean.FALSE);
            if (invoke instanceof Boolean) {
                return ((Boolean) invoke).booleanValue();
            }
            return false;
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | ClassNotFoundException unused) {
            ElneDorLog.logWarn("ElneDorConstants", "Exception occurred while getHwSyncEnabled");
            return false;
        }
    }

    private static boolean isBcmConnectivityChip() {
        try {
            Class<?> cls = Class.forName("android.os.SystemProperties");
            // An empty default means a missing property yields "" and therefore false.
            Object invoke = cls.getMethod("get", String.class, String.class).invoke(cls, "ro.connectivity.sub_chiptype", "");
            if (invoke instanceof String) {
                String str = (String) invoke;
                ElneDorLog.logInfo("ElneDorConstants", "chipType " + str);
                // The match is case-sensitive and on a substring, so "bcm4375" matches but
                // "BCM4375" does not.
                return str.contains("bcm");
            }
            return false;
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            ElneDorLog.logWarn("ElneDorConstants", "Exception occurred while check isBcmConnectivityChip");
            return false;
        }
    }

    /**
     * Returns true as soon as the newer package resolves; a missing package or a null PackageInfo
     * falls through to the older service check.
     */
    public static boolean isNewHonorPrintEnabled(Context context) {
        ElneDorLog.detailLog("ElneDorConstants", "check isNewHonorPrintEnabled, context: " + context);
        if (context == null) {
            return false;
        }
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo("com.hihonor.printassistant", 0);
            if (packageInfo != null) {
                ElneDorLog.detailLog("ElneDorConstants", "isNewHonorPrintEnabled: new packageInfo is not null,return true");
                return true;
            }
        } catch (PackageManager.NameNotFoundException unused) {
            ElneDorLog.logWarn("ElneDorConstants", "NameNotFoundException occurred");
        }
        return isOldHonorPrintEnabled(context);
    }

    private static boolean isOldHonorPrintEnabled(Context context) {
        ElneDorLog.detailLog("ElneDorConstants", "check isOldHonorPrintEnabled.");
        if (context == null) {
            return false;
        }
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo("com.hihonor.printservice", 0);
            if (packageInfo == null) {
                ElneDorLog.detailLog("ElneDorConstants", "old packageInfo is null");
                return false;
            }
            String[] strArr = packageInfo.splitNames;
            // A package with no splits at all counts as not enabled.
            if (strArr == null || strArr.length == 0) {
                return false;
            }
            // The old print service counts as enabled when its base split is installed.
            String lowerCase = "HonorPrintBase".toLowerCase(Locale.ROOT);
            // Compared case-insensitively in Locale.ROOT, so a split named "config.honorprintbase"
            // matches.
            for (String str : strArr) {
                if (str.toLowerCase(Locale.ROOT).contains(lowerCase)) {
                    ElneDorLog.detailLog("ElneDorConstants", "isOldHonorPrintEnabled return true");
                    return true;
                }
            }
            return false;
        } catch (PackageManager.NameNotFoundException unused) {
            ElneDorLog.logWarn("ElneDorConstants", "NameNotFoundException occurred");
            return false;
        }
    }

    public static boolean isHonorShareConfigEnabled() {
        try {
            // A missing property falls back to 1 and counts as enabled; only the exact value 1
            // enables it, so 0 or 2 both give false.
            return SystemPropertiesEx.getInt("msc.super_device.honor_share_config", 1) == 1;
        } catch (RuntimeException e) {
            ElneDorLog.logError("ElneDorConstants", "get tri state failed" + e.getMessage());
            return false;
        }
    }

    /** Connect failures (codes the share view shows as status 112, as mapErrorCode does). */
    public static final java.util.List<Integer> CONNECT_ERROR_CODES = java.util.Arrays.asList(1014, 1018);
}
