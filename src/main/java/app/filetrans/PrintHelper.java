/*
 * Launches an external print-preview activity, either with file paths or with content URIs, and
 * checks whether that print-service package is installed. Both preview methods build an explicit
 * intent for the same package and activity, differing in action and extras, and pass it to
 * safeStartActivity. safeStartActivity ignores a null context or intent and only logs launch
 * failures, so no launch result reaches callers. isVendorPrintEnabled is separate; nothing here
 * calls it before launching.
 */
package app.filetrans;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.util.ArrayList;

import app.elnedor.utils.ElneDorLog;

/**
 * 打印预览调用的封装类
 *
 */
public class PrintHelper {
    /**
     * 打印服务包名
     */
    private static final String PRINT_SERVICE_PACKAGE = "com.hihonor.printassistant";

    /**
     * 打印服务类名
     */
    private static final String PRINT_SERVICE_CLASS = "com.hihonor.print.ui.preview.PrintPreviewActivity";
    /** 打印预览接口,支持URI */
    private static final String PRINT_PREVIEW_ACTION = "com.hihonor.print.acton.PREVIEW";
    /** 打印预览接口,支持文件路径 */
    private static final String PRINT_PREVIEW_ACTION2 = "com.hihonor.print.acton.PREVIEW2";
    /**
     * Returns true only when the package manager finds the print-service package. A missing
     * package raises an exception, which is logged and yields false.
     */
    public static boolean isVendorPrintEnabled(Context context) {
        if (context == null) {
            return false;
        } else {
            PackageManager pm = context.getPackageManager();
            try {
                PackageInfo info = pm.getPackageInfo(PRINT_SERVICE_PACKAGE, 0);
                if (info != null) {
                    return true;
                }
            } catch (Exception e) {
                ElneDorLog.logError("PrintHelper", " isVendorPrintEnabled  exception " + e.getClass());
            }
            return false;
        }
    }

    /**
     * Catches the three failure types that startActivity can raise here and only logs them, so a
     * failed launch ends silently.
     */
    private static void safeStartActivity(Context context, Intent intent) {
        if (context != null && intent != null) {
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                ElneDorLog.logError("PrintHelper", "utils safeStartActivity ActivityNotFoundException");
            } catch (IllegalStateException e) {
                ElneDorLog.logError("PrintHelper", "start Activity, IllegalStateException");
            } catch (SecurityException e) {
                ElneDorLog.logError("PrintHelper", "start Activity, SecurityException");
            }
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a context that is not an
     * Activity. The paths travel as a string list under "filePathList", with the second preview
     * action.
     */
    public static void openPreviewWithPaths(Context context, ArrayList<String> photoPaths, String remoteDeviceId) {
        Intent previewIntent = new Intent();
        previewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        previewIntent.setClassName(PRINT_SERVICE_PACKAGE, PRINT_SERVICE_CLASS);
        previewIntent.setAction(PRINT_PREVIEW_ACTION2);
        previewIntent.putExtra("enter_type", "file_circulation");
        previewIntent.putExtra("device_id", remoteDeviceId);
        previewIntent.putStringArrayListExtra("filePathList", photoPaths);
        PrintHelper.safeStartActivity(context, previewIntent);
    }

    /**
     * Shares content URIs with the preview activity, so read access has to reach the print-service
     * package before the launch.
     */
    public static void openPreviewWithUris(Context context, ArrayList<Uri> uris, String remoteDeviceId) {
        Intent previewIntent = new Intent();
        previewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        previewIntent.setClassName(PRINT_SERVICE_PACKAGE, PRINT_SERVICE_CLASS);
        // The intent's grant flag covers only URIs in the intent's data or clip data, not an
        // extras list, so each URI is granted to the print-service package directly.
        for (Uri uri : uris) {
            context.grantUriPermission("com.hihonor.printassistant", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        previewIntent.setAction(PRINT_PREVIEW_ACTION);
        previewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        previewIntent.putExtra("enter_type", "file_circulation");
        previewIntent.putExtra("device_id", remoteDeviceId);
        previewIntent.putParcelableArrayListExtra("choose_uri", uris);
        PrintHelper.safeStartActivity(context, previewIntent);
    }
}
