/*
 * Stores and reads two passwords in the HwAssetManager asset store, telling them apart by an
 * ExtInfo tag of "old_password" or "current_password". getAssetHandler first finds the handle of
 * the newest entry with the wanted tag. getPassword then selects the entry by that handle, while
 * updatePassword either updates it or, when no handle exists, inserts a new one through
 * addPassword. Each query is first made under this app's package name and, when that fails or
 * finds nothing, repeated under legacyPackageName. A password found only under the legacy name is
 * copied back under this app's name, so later reads succeed on the first query.
 */
package com.hihonor.android.elnedor.hnsync;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.hihonor.android.app.ActivityManagerEx;
import com.hihonor.android.app.GtaPkgNameConstant;
import com.hihonor.android.security.hwassetmanager.HwAssetManager;
import com.hihonor.android.util.NoExtAPIException;

import app.elnedor.utils.ElneDorLog;

import java.util.List;
import java.util.Optional;

import org.json.JSONException;
import org.json.JSONObject;

class SyncAssetUtils {
    /**
     * Fallback app tag for entries stored under an earlier package name; selects and updates that
     * fail under the current package are retried with it.
     */
    private static final String legacyPackageName = "com." +
            GtaPkgNameConstant.GTA_PRODUCT_VENDOR_LOWER + ".android.instantshare";

    /**
     * Inserts a new entry whose user field is always "default_username". Returns 0 when
     * assetInsert reports code 0, and -1 for a non-zero code or a NoExtAPIException.
     */
    private static int addPassword(Context context, String pwd, boolean isOldPassword) {
        ElneDorLog.logInfo("HnSyncAssetUtils", "addPassword");
        Bundle parameter = new Bundle();
        parameter.putInt(HwAssetManager.BUNDLE_ASSETTYPE, 0);
        parameter.putString(HwAssetManager.BUNDLE_APPTAG, context.getPackageName());
        String extInfo = isOldPassword ? "old_password" : "current_password";
        // The password goes in the AEAD asset field, which getPassword later reads back from the
        // "AEADAsset" key.
        parameter.putString(HwAssetManager.BUNDLE_AEADASSET, pwd);
        parameter.putString(HwAssetManager.BUNDLE_BATCHASSET, "default_username");
        parameter.putString(HwAssetManager.BUNDLE_EXTINFO, extInfo);

        try {
            HwAssetManager.AssetResult ret = HwAssetManager.getInstance().assetInsert(context, parameter);
            if (ret.resultCode != 0) {
                ElneDorLog.logError("HnSyncAssetUtils", "addPassword: assetInsert fail: " + ret.resultCode);
                return -1;
            }
            ElneDorLog.detailLog("HnSyncAssetUtils", "result code: ", ret.resultCode, ", result info: ",
                    ret.resultInfo);
            return 0;
        } catch (NoExtAPIException e) {
            ElneDorLog.logError("HnSyncAssetUtils", "addPassword: assetInsert Exception: " + e.getMessage());
        }
        return -1;
    }

    /**
     * Each resultInfo item is a JSON string; an item that fails to parse or lacks "ExtInfo" is
     * logged and skipped, so the scan goes on to the next one.
     */
    private static boolean hasExtInfo(List<String> resultInfo, String extInfo) {
        for (String info : resultInfo) {
            try {
                if (extInfo.equals(new JSONObject(info).getString("ExtInfo"))) {
                    return true;
                }
            } catch (JSONException e) {
                ElneDorLog.logError("HnSyncAssetUtils", "hasExtInfo: JSONException: " + e.getMessage());
            }
        }
        return false;
    }

    /**
     * Returns the AssetHandle of the matching entry nearest the end of the result list: with
     * entries tagged old, current, current at indexes 0 to 2, a request for the current password
     * returns the handle at index 2. Empty means a failed query, an exception, or no readable
     * entry with the tag.
     */
    private static Optional<String> getAssetHandler(Context context, boolean isOldPassword) {
        ElneDorLog.logInfo("HnSyncAssetUtils", "getAssetHandler");
        Bundle parameter = new Bundle();
        parameter.putInt(HwAssetManager.BUNDLE_ASSETTYPE, 0);
        parameter.putString(HwAssetManager.BUNDLE_APPTAG, context.getPackageName());
        parameter.putInt(HwAssetManager.BUNDLE_RESETFLAG, 1);
        String extInfo = isOldPassword ? "old_password" : "current_password";
        HwAssetManager.AssetResult assetResult;
        try {
            assetResult = HwAssetManager.getInstance().assetSelect(context, parameter);
            // No matching entry found under this package's tag, so the same query is retried under the
            // legacy package tag.
            if (assetResult.resultCode != 0 || assetResult.resultInfo.size() == 0
                    || !hasExtInfo(assetResult.resultInfo, extInfo)) {
                parameter.putString(HwAssetManager.BUNDLE_APPTAG, legacyPackageName);
                ElneDorLog.detailLog("HnSyncAssetUtils", "getAssetHandler: old package name");
                assetResult = HwAssetManager.getInstance().assetSelect(context, parameter);
                if (assetResult.resultCode != 0) {
                    ElneDorLog.logError("HnSyncAssetUtils", "getAssetHandler: assetSelect fail: "
                            + assetResult.resultCode);
                    return Optional.empty();
                }
                // The legacy result is not checked for the tag here; if no entry matches, the scan
                // below finds nothing and returns empty.
                if (assetResult.resultInfo == null) {
                    ElneDorLog.logError("HnSyncAssetUtils", "getAssetHandler: result.resultInfo is null");
                    return Optional.empty();
                }
            }
            ElneDorLog.detailLog("HnSyncAssetUtils", "getAssetHandler: result code: ", assetResult.resultCode,
                    ", result info: ", assetResult.resultInfo, ", size: ", assetResult.resultInfo.size());
        } catch (NoExtAPIException e) {
            ElneDorLog.logError("HnSyncAssetUtils", "getAssetHandler: assetSelect Exception: " + e.getMessage());
            return Optional.empty();
        }
        JSONObject handleObj;
        for (int i = assetResult.resultInfo.size() - 1; i >= 0; i--) {
            try {
                handleObj = new JSONObject(assetResult.resultInfo.get(i));
                if (extInfo.equals(handleObj.getString("ExtInfo"))) {
                    return Optional.of(handleObj.getString("AssetHandle"));
                }
            } catch (JSONException e) {
                ElneDorLog.logError("HnSyncAssetUtils", "getAssetHandler: JSONException: " + e.getMessage());
            }
        }
        return Optional.empty();
    }

    /**
     * Returns the "AEADAsset" field of the first entry selected by handle, or empty when the
     * context is null, no handle is found, both queries fail, or the JSON cannot be read.
     */
    public static Optional<String> getPassword(Context context, boolean isOldPassword) {
        ElneDorLog.logInfo("HnSyncAssetUtils", "getPassword");
        if (context == null) {
            ElneDorLog.logError("HnSyncAssetUtils", "getPassword: invalid parameters");
            return Optional.empty();
        }
        Optional<String> assetHandler = getAssetHandler(context, isOldPassword);
        if (!assetHandler.isPresent()) {
            ElneDorLog.logInfo("HnSyncAssetUtils", "getPassword: getAssetHandler fail");
            return Optional.empty();
        }

        Bundle parameter = new Bundle();
        parameter.putInt(HwAssetManager.BUNDLE_ASSETTYPE, 0);
        parameter.putInt(HwAssetManager.BUNDLE_RESETFLAG, 0);
        parameter.putString(HwAssetManager.BUNDLE_ASSETHANDLE, assetHandler.get());
        parameter.putString(HwAssetManager.BUNDLE_APPTAG, context.getPackageName());
        HwAssetManager.AssetResult assetResult;
        try {
            assetResult = HwAssetManager.getInstance().assetSelect(context, parameter);
            // A failed or empty result under this package repeats the same handle lookup under the
            // legacy tag.
            if (assetResult.resultCode != 0 || assetResult.resultInfo.size() == 0) {
                parameter.putString(HwAssetManager.BUNDLE_APPTAG, legacyPackageName);
                ElneDorLog.detailLog("HnSyncAssetUtils", "getPassword: old package name");
                assetResult = HwAssetManager.getInstance().assetSelect(context, parameter);
                if (assetResult.resultCode != 0) {
                    ElneDorLog.logError("HnSyncAssetUtils", "getPassword: assetSelect fail: "
                            + assetResult.resultCode);
                    return Optional.empty();
                }
                if (assetResult.resultInfo == null || assetResult.resultInfo.size() == 0) {
                    ElneDorLog.logError("HnSyncAssetUtils", "getPassword: result.resultInfo is null or empty");
                    return Optional.empty();
                }
                try {
                    String pwd = (new JSONObject(assetResult.resultInfo.get(0))).getString("AEADAsset");
                    // Copies the legacy password under this package's tag; the insert's return
                    // code does not affect the result, and the password is returned either way.
                    addPassword(context, pwd, isOldPassword);
                    return Optional.of(pwd);
                } catch (JSONException e) {
                    ElneDorLog.logError("HnSyncAssetUtils", "getPassword: JSONException: " + e.getMessage());
                }
                return Optional.empty();
            }
            try {
                return Optional.of((new JSONObject(assetResult.resultInfo.get(0))).getString("AEADAsset"));
            } catch (JSONException e) {
                ElneDorLog.logError("HnSyncAssetUtils", "getPassword: JSONException: " + e.getMessage());
            }
            return Optional.empty();
        } catch (NoExtAPIException e) {
            ElneDorLog.logError("HnSyncAssetUtils", "getPassword: assetSelect Exception: " + e.getMessage());
            return Optional.empty();
        }
    }

    /**
     * Support depends only on the current user being user 0; any other user id returns false.
     */
    public static boolean isSupportAsset() {
        if (ActivityManagerEx.getCurrentUser() != 0) {
            ElneDorLog.logInfo("HnSyncAssetUtils", "isSupportAsset: not USER_SYSTEM");
            return false;
        }
        ElneDorLog.logInfo("HnSyncAssetUtils", "isSupportAsset");
        return true;
    }

    /**
     * Returns 0 on success and -1 on failure, matching addPassword. A null context or an empty or
     * null password is rejected before the store is touched.
     */
    public static int updatePassword(Context context, String pwd, boolean isOldPassword) {
        ElneDorLog.logInfo("HnSyncAssetUtils", "updatePassword");
        if (context == null || TextUtils.isEmpty(pwd)) {
            ElneDorLog.logError("HnSyncAssetUtils", "updatePassword: invalid parameters");
            return -1;
        }
        Optional<String> assetHandler = getAssetHandler(context, isOldPassword);
        // No existing entry has this tag, so one is inserted instead; the first call for each tag
        // creates the entry and later calls update it.
        if (!assetHandler.isPresent()) {
            ElneDorLog.logInfo("HnSyncAssetUtils", "updatePassword: getAssetHandler fail, try addPassword");
            return addPassword(context, pwd, isOldPassword);
        }
        Bundle parameter = new Bundle();
        parameter.putInt(HwAssetManager.BUNDLE_ASSETTYPE, 0);
        parameter.putString(HwAssetManager.BUNDLE_APPTAG, context.getPackageName());
        parameter.putString(HwAssetManager.BUNDLE_AEADASSET, pwd);
        parameter.putString(HwAssetManager.BUNDLE_BATCHASSET, "default_username");
        parameter.putString(HwAssetManager.BUNDLE_ASSETHANDLE, assetHandler.get());
        String extInfo = isOldPassword ? "old_password" : "current_password";
        parameter.putString(HwAssetManager.BUNDLE_EXTINFO, extInfo);
        try {
            HwAssetManager.AssetResult ret = HwAssetManager.getInstance().assetUpdate(context, parameter);
            // A non-zero code under this package retries the same update under the legacy tag;
            // only the second code decides the result.
            if (ret.resultCode != 0) {
                parameter.putString(HwAssetManager.BUNDLE_APPTAG, legacyPackageName);
                ret = HwAssetManager.getInstance().assetUpdate(context, parameter);
            }
            if (ret.resultCode != 0) {
                ElneDorLog.logError("HnSyncAssetUtils", "updatePassword: assetUpdate fail: " + ret.resultCode);
                return -1;
            }
            ElneDorLog.detailLog("HnSyncAssetUtils", "result code: ", ret.resultCode, ", result info: ",
                    ret.resultInfo);
            return 0;
        } catch (NoExtAPIException e) {
            ElneDorLog.logError("HnSyncAssetUtils", "updatePassword: assetUpdate Exception: " + e.getMessage());
            return -1;
        }
    }
}
