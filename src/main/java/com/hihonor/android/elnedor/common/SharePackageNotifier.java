/*
 * Listens for activity notifications delivered as a Bundle and feeds them to CapsuleManager. Only
 * when the target package is com.hihonor.android.internal.app does the source package become the
 * transfer session id, and the capsule is requested only if that target is not on top.
 */
package com.hihonor.android.elnedor.common;

import android.os.Bundle;

import com.hihonor.android.app.IHwActivityNotifierEx;

import app.capsule.CapsuleManager;

import app.elnedor.utils.ElneDorLog;

/**
 * get package feedback
 */
public class SharePackageNotifier extends IHwActivityNotifierEx {
    private static final String TAG = SharePackageNotifier.class.getSimpleName();

    @Override
    public void call(Bundle extras) {
        // Base handling runs first, even when extras is null.
        super.call(extras);
        if (extras == null) {
            ElneDorLog.logError(TAG, "extras is null");
            return;
        }
        String toPackageName = extras.getString("toPackage");
        if ("com.hihonor.android.internal.app".equals(toPackageName)) {
            String fromPackageName = extras.getString("fromPackage");
            CapsuleManager.getInstance().setTransferSessionId(fromPackageName);
            boolean isTop = extras.getBoolean("isTop");
            CapsuleManager.getInstance().setNeedShowCapsule(!isTop);
        }
    }
}
