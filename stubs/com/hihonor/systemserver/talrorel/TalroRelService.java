package com.hihonor.systemserver.talrorel;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import sharemodel.ShareRequest;
import shareservice.IOneTouchShareCallback;
import shareservice.IOneTouchShareService;

/**
 * Stand-in for the system server's one-touch service as third-party apps bind it (the share SDK,
 * action SDK_BIND_ONE_TOUCH_SERVER): it keeps the one activated app with its callback and takes that
 * app's share requests, which it logs as it reads them off the parcel. Host.system() registers it.
 */
public class TalroRelService extends IOneTouchShareService.Stub {
    public static final ComponentName COMPONENT = new ComponentName("com.hihonor.systemserver",
            "com.hihonor.systemserver.talrorel.TalroRelService");

    public static final Intent INTENT = new Intent("com.hihonor.talrorel.action.SDK_BIND_ONE_TOUCH_SERVER")
            .setComponent(COMPONENT);

    private static final String TAG = "TalroRelService";

    private static TalroRelService instance;

    private String activePackage;

    private IOneTouchShareCallback client;

    public TalroRelService() {
        instance = this;
    }

    /** The service the host registered last. */
    public static TalroRelService instance() {
        return instance;
    }

    /** The package of the activated app, or null. */
    public synchronized String activePackage() {
        return activePackage;
    }

    @Override
    public synchronized int activate(int shareMode, String packageName, IOneTouchShareCallback callback,
            android.os.Bundle extra, String version) {
        if (TextUtils.isEmpty(packageName) || callback == null) {
            return -1;
        }
        activePackage = packageName;
        client = callback;
        Log.i(TAG, "activate " + packageName + " mode " + shareMode + " touchCapability "
                + (extra == null ? -1 : extra.getInt("touchCapability", -1)));
        return 0;
    }

    @Override
    public synchronized int deactivate() {
        if (client == null) {
            return -1;
        }
        Log.i(TAG, "deactivate " + activePackage);
        activePackage = null;
        client = null;
        return 0;
    }

    @Override
    public synchronized int share(ShareRequest request) throws RemoteException {
        if (client == null || request == null) {
            return -1;
        }
        Parcel parcel = Parcel.obtain();
        try {
            request.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            int type = parcel.readInt();
            CharSequence text = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(parcel);
            Log.i(TAG, "share from " + activePackage + ": type " + type + ", text " + text);
        } finally {
            parcel.recycle();
        }
        return 0;
    }
}
