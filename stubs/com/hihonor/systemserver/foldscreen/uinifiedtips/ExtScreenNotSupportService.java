package com.hihonor.systemserver.foldscreen.uinifiedtips;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

/**
 * Stand-in for the system server's fold-screen tip service ("not supported on the outer screen"),
 * registered by Host.system(). It answers the app's binder calls as the remote service would: a
 * registered listener's tip shows for the bundle's timeOut, then the service tells the listener that
 * the tip is hidden (state 7) and that it timed out (code 2).
 */
public class ExtScreenNotSupportService extends Binder {
    public static final ComponentName COMPONENT = new ComponentName("com.hihonor.systemserver",
            "com.hihonor.systemserver.foldscreen.uinifiedtips.ExtScreenNotSupportService");

    public static final Intent INTENT = new Intent(COMPONENT.getClassName()).setComponent(COMPONENT);

    private static final String TAG = "ExtScreenNotSupportService";

    private static final String DESCRIPTOR = "com.hihonor.foldscreen.IExtScreenNotSupportService";

    private static final String LISTENER = "com.hihonor.foldscreen.IExtScreenNotSupportListener";

    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != 1) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(DESCRIPTOR);
        Bundle bundle = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
        IBinder listener = data.readStrongBinder();
        if (listener == null) {
            return true;
        }
        long timeOut = bundle == null ? 0 : bundle.getLong("timeOut");
        boolean button = bundle != null && bundle.getBoolean("isNeedButton");
        Log.i(TAG, "tip shown for " + timeOut + " ms" + (button ? ", with a button" : ""));
        tell(listener, 7, true);
        handler.postDelayed(() -> {
            Log.i(TAG, "tip timed out");
            tell(listener, 7, false);
            tell(listener, 2, false);
        }, timeOut);
        return true;
    }

    private static void tell(IBinder listener, int code, boolean state) {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(LISTENER);
            if (code == 7) {
                data.writeInt(state ? 1 : 0);
            }
            listener.transact(code, data, reply, 0);
        } catch (RemoteException e) {
            Log.w(TAG, "listener gone");
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
