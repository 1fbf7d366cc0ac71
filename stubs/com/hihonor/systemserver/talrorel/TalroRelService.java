package com.hihonor.systemserver.talrorel;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import app.share.ShareData;
import sharemodel.ShareRequest;
import shareservice.IOneTouchShareCallback;
import shareservice.IOneTouchShareService;

/**
 * Stand-in for the system server's one-touch service as third-party apps bind it (the share SDK,
 * action SDK_BIND_ONE_TOUCH_SERVER): it keeps the one activated app with its callback and takes that
 * app's share requests, which it logs as it reads them off the parcel. Host.system() registers it.
 * It is also the side that detects touches: the one-touch switch that the settings page starts it with
 * (START_ONE_TOUCH_SERVICE, key_switch_change 1 on, -1 off) is stored where the app reads it, and a touch
 * goes to the app's bound task service as a command (its callback registered first, the states it is told
 * logged), unless the switch is off.
 */
public class TalroRelService extends IOneTouchShareService.Stub {
    public static final ComponentName COMPONENT = new ComponentName("com.hihonor.systemserver",
            "com.hihonor.systemserver.talrorel.TalroRelService");

    public static final Intent INTENT = new Intent("com.hihonor.talrorel.action.SDK_BIND_ONE_TOUCH_SERVER")
            .setComponent(COMPONENT);

    /** How the settings page starts it with the switch's new state. */
    public static final Intent START = new Intent("com.hihonor.talrorel.action.START_ONE_TOUCH_SERVICE")
            .setComponent(COMPONENT);

    private static final String TAG = "TalroRelService";

    private static final String TASK = "com.hihonor.android.talrorel.IOneTouchTaskServiceBinder";

    private static IBinder registeredTask;

    /** The callback the app's task service tells the touch states to. */
    private static final Binder STATES = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != 1) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface("com.hihonor.android.talrorel.IOneTouchTaskServiceCallback");
            int state = data.readInt();
            Log.i(TAG, "state " + state + " " + data.readString());
            reply.writeNoException();
            return true;
        }
    };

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

    /** The settings page turned the one-touch switch: the value is stored in the global setting. */
    public static void start(Context context, Intent intent) {
        int state = intent.getIntExtra("key_switch_change", 0);
        Settings.Global.putInt(context.getContentResolver(), "one_touch_share_setting_state", state);
        Log.i(TAG, "one-touch switch " + (state == 1 ? "on" : "off"));
    }

    /** A touch: the command goes to the app's task service through its binder; none while the switch is off. */
    public static boolean touch(Context context, IBinder task, int flag, String json, ShareData data, Bundle extra)
            throws RemoteException {
        if (Settings.Global.getInt(context.getContentResolver(), "one_touch_share_setting_state", -1) != 1) {
            Log.i(TAG, "one-touch switch is off: touch " + flag + " not sent");
            return false;
        }
        Parcel in = Parcel.obtain();
        Parcel out = Parcel.obtain();
        try {
            if (task != registeredTask) {
                in.writeInterfaceToken(TASK);
                in.writeStrongBinder(STATES);
                task.transact(1, in, out, 0);
                out.readException();
                registeredTask = task;
                in.setDataSize(0);
                out.setDataSize(0);
            }
            in.writeInterfaceToken(TASK);
            in.writeInt(flag);
            in.writeString(json);
            in.writeInt(data == null ? 0 : 1);
            if (data != null) {
                data.writeToParcel(in, 0);
            }
            in.writeInt(extra == null ? 0 : 1);
            if (extra != null) {
                extra.writeToParcel(in, 0);
            }
            task.transact(3, in, out, 0);
            out.readException();
            return true;
        } finally {
            in.recycle();
            out.recycle();
        }
    }
}
