package com.hihonor.android.pgmng.plug;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.RemoteException;

import com.hihonor.android.app.ActivityManagerEx;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the vendor's power-management service client. The app in front is the top task's
 * package (see ActivityManagerEx); the type of a package is what the power service has classed it
 * as (the host sets it), -1 for a package it has not classed.
 */
public class PowerKit {
    private static final PowerKit INSTANCE = new PowerKit();
    private static final Map<String, Integer> PKG_TYPES = new ConcurrentHashMap<>();

    public static PowerKit getInstance() {
        return INSTANCE;
    }

    public String getTopFrontApp(Context context) throws RemoteException {
        List<ActivityManager.RunningTaskInfo> tasks = ActivityManagerEx.getTasks(1);
        ComponentName top = tasks.isEmpty() ? null : tasks.get(0).topActivity;
        return top == null ? null : top.getPackageName();
    }

    public int getPkgType(Context context, String pkgName) throws RemoteException {
        Integer type = pkgName == null ? null : PKG_TYPES.get(pkgName);
        return type == null ? -1 : type;
    }

    /** Classes a package (the host's part). */
    public static void setPkgType(String pkgName, int type) {
        PKG_TYPES.put(pkgName, type);
    }
}
