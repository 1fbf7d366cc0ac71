package com.hihonor.android.security.hwassetmanager;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the vendor's secure asset store (passwords kept by the system for an app). Assets live
 * in this process, each under the app tag it was stored with and a handle the store gives it. A select
 * by tag lists the handles and extra infos; a select by handle gives the asset itself.
 */
public class HwAssetManager {
    public static final String BUNDLE_ASSETTYPE = "AssetType";
    public static final String BUNDLE_APPTAG = "AppTag";
    public static final String BUNDLE_AEADASSET = "AEADAsset";
    public static final String BUNDLE_BATCHASSET = "BatchAsset";
    public static final String BUNDLE_EXTINFO = "ExtInfo";
    public static final String BUNDLE_ASSETHANDLE = "AssetHandle";
    public static final String BUNDLE_RESETFLAG = "ResetFlag";

    private static final HwAssetManager INSTANCE = new HwAssetManager();
    private final List<JSONObject> assets = new ArrayList<>();

    public static HwAssetManager getInstance() {
        return INSTANCE;
    }

    public synchronized AssetResult assetInsert(Context context, Bundle parameter) {
        String tag = parameter.getString(BUNDLE_APPTAG);
        String asset = parameter.getString(BUNDLE_AEADASSET);
        if (tag == null || asset == null) {
            return new AssetResult(-1, null);
        }
        JSONObject entry = new JSONObject();
        try {
            entry.put(BUNDLE_APPTAG, tag);
            entry.put(BUNDLE_ASSETHANDLE, UUID.randomUUID().toString());
            entry.put(BUNDLE_AEADASSET, asset);
            entry.put(BUNDLE_BATCHASSET, parameter.getString(BUNDLE_BATCHASSET, ""));
            entry.put(BUNDLE_EXTINFO, parameter.getString(BUNDLE_EXTINFO, ""));
        } catch (JSONException e) {
            return new AssetResult(-1, null);
        }
        assets.add(entry);
        List<String> info = new ArrayList<>();
        info.add(entry.optString(BUNDLE_ASSETHANDLE));
        return new AssetResult(0, info);
    }

    public synchronized AssetResult assetSelect(Context context, Bundle parameter) {
        String tag = parameter.getString(BUNDLE_APPTAG);
        String handle = parameter.getString(BUNDLE_ASSETHANDLE);
        boolean listOnly = parameter.getInt(BUNDLE_RESETFLAG, 0) == 1;
        List<String> info = new ArrayList<>();
        for (JSONObject entry : assets) {
            if (!entry.optString(BUNDLE_APPTAG).equals(tag)
                    || (handle != null && !entry.optString(BUNDLE_ASSETHANDLE).equals(handle))) {
                continue;
            }
            if (!listOnly) {
                info.add(entry.toString());
                continue;
            }
            try {
                info.add(new JSONObject().put(BUNDLE_ASSETHANDLE, entry.optString(BUNDLE_ASSETHANDLE))
                        .put(BUNDLE_EXTINFO, entry.optString(BUNDLE_EXTINFO)).toString());
            } catch (JSONException e) {
                return new AssetResult(-1, null);
            }
        }
        return new AssetResult(0, info);
    }

    public synchronized AssetResult assetUpdate(Context context, Bundle parameter) {
        String tag = parameter.getString(BUNDLE_APPTAG);
        String handle = parameter.getString(BUNDLE_ASSETHANDLE);
        for (JSONObject entry : assets) {
            if (entry.optString(BUNDLE_APPTAG).equals(tag) && entry.optString(BUNDLE_ASSETHANDLE).equals(handle)) {
                try {
                    entry.put(BUNDLE_AEADASSET, parameter.getString(BUNDLE_AEADASSET, entry.optString(BUNDLE_AEADASSET)));
                    entry.put(BUNDLE_BATCHASSET, parameter.getString(BUNDLE_BATCHASSET, entry.optString(BUNDLE_BATCHASSET)));
                    entry.put(BUNDLE_EXTINFO, parameter.getString(BUNDLE_EXTINFO, entry.optString(BUNDLE_EXTINFO)));
                } catch (JSONException e) {
                    return new AssetResult(-1, null);
                }
                List<String> info = new ArrayList<>();
                info.add(handle);
                return new AssetResult(0, info);
            }
        }
        return new AssetResult(-1, null);
    }

    public static class AssetResult {
        public final int resultCode;
        public final List<String> resultInfo;

        AssetResult(int resultCode, List<String> resultInfo) {
            this.resultCode = resultCode;
            this.resultInfo = resultInfo;
        }
    }
}
