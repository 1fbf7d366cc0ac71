/*
 * Decides whether a received file is a shared link or app-data payload and, if so, acts on it. It
 * reads the file named by the first path as JSON and builds either a view Intent for a link or an
 * Intent with a custom action for app data. If no activity resolves that Intent, it opens an app
 * store page for the package named in the JSON "callPkgName" field. Otherwise it pins the Intent
 * to that package when the package is among the matches, then starts the Intent. In both launch
 * paths the received file is deleted only after the start succeeds.
 */
package app.event;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import app.file.FileUtils;
import app.elnedor.utils.ElneDorLog;
import app.log.OtShareUtils;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OneTouchRecvFileManager {

    /**
     * Application context stored by each isTalroRelFile call that passes its null checks; the
     * private helpers use their own context parameter instead of this field.
     */
    private Context context;

    private static volatile OneTouchRecvFileManager instance;

    /**
     * Lazily creates the single instance; the method-level lock keeps concurrent first calls from
     * creating two instances.
     */
    public static synchronized OneTouchRecvFileManager getInstance() {
        if (instance == null) {
            instance = new OneTouchRecvFileManager();
        }
        return instance;
    }

    /**
     * Returns true only when the file was recognised and either an activity or the app store was
     * started. Only pathArray[0] is read as the JSON file, and pathArray[1] is used only as an
     * app-data fallback. A null context, a null or empty array, an unknown file-name prefix, empty
     * content or invalid JSON all return false without launching anything.
     */
    public boolean isTalroRelFile(Context mContext, String[] pathArray) {
        if (mContext == null || pathArray == null || pathArray.length == 0) {
            return false;
        }
        context = mContext.getApplicationContext();
        String path = pathArray[0];
        String fileName = FileUtils.getFileNameByPath(path);
        if (fileName == null) {
            return false;
        }

        // The type is chosen by file-name prefix alone. For example, "otShare_tmp_appdata_x"
        // selects the app-data branch, and a name with neither prefix returns false before the
        // file is read.
        boolean isLink = fileName.startsWith("otShare_tmp_link");
        boolean isAppData = fileName.startsWith("otShare_tmp_appdata");
        if (!isLink && !isAppData) {
            return false;
        }
        File file = new File(path);
        String content = FileUtils.readJsonStr(file);
        if (TextUtils.isEmpty(content)) {
            ElneDorLog.logError("OneTouchRecvFileManager", "isTalroRelFile, content null");
            return false;
        }
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(content);
        } catch (JSONException e) {
            ElneDorLog.logError("OneTouchRecvFileManager", "isTalroRelFile, JSONException");
            return false;
        }
        Intent intent = null;
        if (isLink) {
            ElneDorLog.logInfo("OneTouchRecvFileManager", "isTalroRelFile, share link");
            intent = buildLinkIntent(jsonObject);
        } else if (isAppData) {
            ElneDorLog.logInfo("OneTouchRecvFileManager", "isTalroRelFile, share appdata");
            intent = buildAppDataIntent(pathArray, jsonObject);
        }
        if (intent == null) {
            return false;
        }

        // Defaults to "", which matches no package name, so the Intent stays unpinned, and the
        // store fallback refuses an empty package.
        String callPkgName = jsonObject.optString("callPkgName", "");
        PackageManager packageManager = mContext.getPackageManager();
        // MATCH_ALL asks for every matching activity without platform filtering, so an empty list
        // means nothing on the device can handle the Intent.
        List<ResolveInfo> resolveInfos =
            packageManager.queryIntentActivities(intent, PackageManager.MATCH_ALL);
        if (resolveInfos.isEmpty()) {
            boolean hasInstall = OtShareUtils.checkAppInstalled(mContext, callPkgName);
            ElneDorLog.logWarn("OneTouchRecvFileManager", "not match app, callPkgName: " + callPkgName +
                (hasInstall ? " has install, try update" : " not install, try install"));
            // No handler exists, so the sender's package is sent to the app store instead; the
            // result reflects whether the store page opened, not whether anything was installed.
            return installFromAppStore(mContext, callPkgName, intent, path);
        }

        // Pins the Intent to callPkgName only when that package is one of the resolved handlers.
        // Otherwise the Intent is left implicit and the system picks among the handlers.
        for (ResolveInfo resolveInfo : resolveInfos) {
            ActivityInfo info = resolveInfo.activityInfo;
            if (info != null) {
                if (callPkgName.equals(info.packageName)) {
                    ElneDorLog.logInfo("OneTouchRecvFileManager", "callPkgName:" + callPkgName + " match intent");
                    intent.setPackage(callPkgName);
                    break;
                }
            }
        }
        return tryStartActivity(mContext, intent, path);
    }

    /**
     * The received file is deleted only when startActivity does not throw. On a SecurityException
     * or ActivityNotFoundException the file is kept and false is returned.
     */
    private boolean tryStartActivity(Context context, Intent intent, String path) {
        if (context == null || intent == null) {
            ElneDorLog.logError("OneTouchRecvFileManager", "tryStartTargetActivity params null");
            return false;
        }
        try {
            context.startActivity(intent);
            ElneDorLog.logInfo("OneTouchRecvFileManager", "tryStartTargetActivity success");
            FileUtils.deleteFile(path);
            return true;
        } catch (SecurityException e) {
            ElneDorLog.logError("OneTouchRecvFileManager", "tryStartTargetActivity SecurityException");
        } catch (ActivityNotFoundException e) {
            ElneDorLog.logError("OneTouchRecvFileManager", "tryStartTargetActivity ActivityNotFoundException");
        }
        return false;
    }

    /**
     * Deletes the received file only when the store page was opened, so a failed attempt leaves
     * the file in place.
     */
    private boolean installFromAppStore(Context context, String pkgName, Intent intent, String path) {
        if (context == null || TextUtils.isEmpty(pkgName)) {
            ElneDorLog.logError("OneTouchRecvFileManager", "installAppFromAppstore: param is null.");
            return false;
        }
        boolean result = openAppStore(context, pkgName);
        if (result) {
            FileUtils.deleteFile(path);
        }
        return result;
    }

    @SuppressLint("WrongConstant")
    private boolean openAppStore(Context context, String pkgName) {
        if (context == null || TextUtils.isEmpty(pkgName)) {
            ElneDorLog.logError("OneTouchRecvFileManager", "popupHonorAppStore: param is null.");
            return false;
        }
        boolean result = false;
        try {
            // The store's details URI carries the package id plus a fixed caller parameter. The
            // Intent is pinned to one store package, so a device without that package raises
            // ActivityNotFoundException and the method returns false.
            Uri uri = Uri.parse("market://details?id=" + pkgName + "&caller=com.hihonor.android.talrorel");
            Intent intent = new Intent("android.intent.action.VIEW", uri);
            intent.setPackage("com.hihonor.appmarket");
            // NEW_TASK allows the start from a context that is not an activity; CLEAR_TOP reuses
            // an existing store activity in that task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            ElneDorLog.logInfo("OneTouchRecvFileManager", "popupHonorAppStore: Go to AppStore install " + pkgName);
            context.startActivity(intent);
            result = true;
        } catch (SecurityException sex) {
            ElneDorLog.logError("OneTouchRecvFileManager", "popupHonorAppStore: catch SecurityException.");
        } catch (ActivityNotFoundException aex) {
            ElneDorLog.logError("OneTouchRecvFileManager", "popupHonorAppStore: catch ActivityNotFoundException.");
        }
        return result;
    }

    /**
     * Turns the JSON "data" string into an ACTION_VIEW Intent. It returns null when "data" is
     * missing or empty, which makes the caller return false.
     */
    private Intent buildLinkIntent(JSONObject jsonObject) {
        String uri = jsonObject.optString("data");
        if (TextUtils.isEmpty(uri)) {
            ElneDorLog.logWarn("OneTouchRecvFileManager", "getLinkTypeIntent, data null");
            return null;
        }
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(uri));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Uses the JSON "action" as the Intent action and requires a value for the "APP_DATA" extra.
     * The JSON "data" string is used first, then pathArray[1]. For example,
     * {"action":"A","data":""} with two paths puts pathArray[1] in "APP_DATA", while a single path
     * returns null.
     */
    private Intent buildAppDataIntent(String[] pathArray, JSONObject jsonObject) {
        String action = jsonObject.optString("action");
        if (TextUtils.isEmpty(action)) {
            ElneDorLog.logWarn("OneTouchRecvFileManager", "isTalroRelFile, action null");
            return null;
        }

        Intent intent = new Intent();
        intent.setAction(action);
        String appDataString = jsonObject.optString("data");
        if (!TextUtils.isEmpty(appDataString)) {
            intent.putExtra("APP_DATA", appDataString);
        } else if (pathArray.length > 1 && pathArray[1] != null) {
            ElneDorLog.logWarn("OneTouchRecvFileManager", "getLinkTypeIntent, pathList > 1");
            intent.putExtra("APP_DATA", pathArray[1]);
        } else {
            ElneDorLog.logWarn("OneTouchRecvFileManager", "getLinkTypeIntent, appdata null");
            return null;
        }
        // CATEGORY_DEFAULT is needed because implicit activity starts only match filters that
        // declare the default category.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
