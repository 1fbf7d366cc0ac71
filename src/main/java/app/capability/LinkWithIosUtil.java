/*
 * Checks whether mobile data is active, can switch it off, and can collapse the status bar.
 * Mobile-data state is read through ReflectiveInvoker, which returns a plain Object when a call
 * fails, so each call site accepts only a Boolean result and otherwise logs and falls back to
 * false. closeMobileData first calls isMobileDataConnect. That method rules out wifi-only builds
 * and a SIM that is not ready before it queries ConnectivityManager. The outcome of the disable
 * call is kept in a static flag.
 */
package app.capability;

import android.content.Context;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import com.hihonor.android.app.StatusBarManagerEx;
import com.hihonor.android.os.SystemPropertiesEx;

import java.security.InvalidParameterException;

import app.elnedor.utils.ElneDorLog;

public class LinkWithIosUtil {

    private static final String superDeviceCapabilityLevel = SystemPropertiesEx.get("msc.super_device.capability_level", "0");

    /**
     * Records whether the last disable call in closeMobileData reported success. It is written
     * only when mobile data was found connected, so a later call made with data already off leaves
     * the previous value.
     */
    private static boolean mobileDataDisabled = false;

    /**
     * Performs no check; every call logs and reports true.
     */
    public static boolean checkCapability() {
        ElneDorLog.logInfo("LinkWithIOSUtil", "checkCapability default true.");
        return true;
    }

    /**
     * Synchronized on the class so two callers cannot interleave the connectivity check and the
     * disable step. A null context only logs a warning.
     */
    public static synchronized void closeMobileData(Context context) {
        if (context == null) {
            ElneDorLog.logWarn("LinkWithIOSUtil", "closeMobileData failed: illegal param");
            return;
        }
        ElneDorLog.logInfo("LinkWithIOSUtil", "closeMobileData start.");
        if (isMobileDataConnect(context)) {
            // disableDataConnectivity is looked up by name with no parameters, since null types
            // and null args both mean none. If the lookup or the call fails, ReflectiveInvoker
            // hands back a plain Object, which is treated as failure.
            Object returnObj = ReflectiveInvoker.invokeMethod((TelephonyManager) context.getSystemService("phone"),
                    "disableDataConnectivity", null, null);
            boolean isSuccess = returnObj instanceof Boolean ? (Boolean) returnObj : false;
            if (!(returnObj instanceof Boolean)) {
                ElneDorLog.logError("LinkWithIOSUtil", "closeMobileData error !");
            }
            ElneDorLog.logInfo("LinkWithIOSUtil", "closeMobileData result is: " + isSuccess);
            mobileDataDisabled = isSuccess;
            ElneDorLog.logInfo("LinkWithIOSUtil", "closeMobileData result is: " + mobileDataDisabled);
        }
    }

    /**
     * Logs whether the notification panel is expanded, then collapses the panels whatever that
     * value was.
     */
    public static void collapseStatusBar(Context context) {
        if (context == null) {
            ElneDorLog.logError("LinkWithIOSUtil", "collapseStatusBar :context is null");
            return;
        }
        boolean isStatusExpand = StatusBarManagerEx.isNotificationsPanelExpand(context);
        ElneDorLog.logInfo("LinkWithIOSUtil", "collapseStatusBar: " + isStatusExpand);
        StatusBarManagerEx.collapsePanels(context);
    }

    /**
     * Order matters: the wifi-only and SIM checks return false before the reflective query runs. A
     * null context is reported as true, not false.
     */
    public static boolean isMobileDataConnect(Context context) {
        if (context == null) {
            ElneDorLog.logError("LinkWithIOSUtil", "isMobileDataConnect:context is null");
            return true;
        }
        if (isWifiOnly(context)) {
            ElneDorLog.logInfo("LinkWithIOSUtil", "isMobileDataConnect:wifi-only rom");
            return false;
        }

        if (!isSimCardReady(context)) {
            ElneDorLog.logInfo("LinkWithIOSUtil", "SIM card state is not ready.");
            return false;
        }

        boolean isMobileAble = false;
        try {
            // A non-Boolean return, or an exception thrown by the call, leaves isMobileAble at
            // false.
            Object returnObj = ReflectiveInvoker.invokeMethod((ConnectivityManager) context.getSystemService("connectivity"),
                    "getMobileDataEnabled", null, null);
            isMobileAble = returnObj instanceof Boolean ? (Boolean) returnObj : isMobileAble;
            if (!(returnObj instanceof Boolean)) {
                ElneDorLog.logError("LinkWithIOSUtil", "getMobileDataEnabled error !");
            }
        } catch (InvalidParameterException e) {
            ElneDorLog.logError("LinkWithIOSUtil", "getMobileDataEnabled error, InvalidParameterException!");
        } catch (Exception e) {
            ElneDorLog.logError("LinkWithIOSUtil", "getMobileDataEnabled error !");
        }
        ElneDorLog.logInfo("LinkWithIOSUtil", "isMobileAble: " + isMobileAble);
        return isMobileAble;
    }

    /**
     * Only TelephonyManager.SIM_STATE_READY (5) counts as ready. Absent, locked or unknown states
     * all give false, as does a missing TelephonyManager.
     */
    private static boolean isSimCardReady(Context appContext) {
        ElneDorLog.logInfo("LinkWithIOSUtil", "Check SIM card state.");
        boolean isCardReady = false;
        TelephonyManager telephonyManager = (TelephonyManager) appContext.getSystemService("phone");
        if (telephonyManager == null) {
            ElneDorLog.logInfo("LinkWithIOSUtil", "telephonyManager is null,return");
            return false;
        }
        int simState = telephonyManager.getSimState();
        ElneDorLog.logInfo("LinkWithIOSUtil", "The mobile phone SIM state  " + simState);
        if (simState == 5) {
            isCardReady = true;
        }
        return isCardReady;
    }

    private static boolean isWifiOnly(Context context) {
        boolean isWifiOnly = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService("connectivity");
        if (connectivityManager == null) {
            return isWifiOnly;
        }
        // Asks ConnectivityManager.isNetworkSupported about TYPE_MOBILE (0); the build is
        // wifi-only when mobile networking is not supported.
        Object returnObj = ReflectiveInvoker.invokeMethod(connectivityManager,
                "isNetworkSupported",
                new Class[]{int.class},
                new Object[]{
                        0});
        if (returnObj instanceof Boolean) {
            // XOR with true negates the result: supported true gives false, and supported false
            // gives true. A failed call keeps the default false, so the device is then treated as
            // having mobile support.
            isWifiOnly = true ^ (Boolean) returnObj;
        } else {
            ElneDorLog.logError("LinkWithIOSUtil", "isWifiOnly error !");
        }
        return isWifiOnly;
    }
}
