package com.hihonor.devicemanager.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.hihonor.devicemanager.utils.DMLog;

/**
 * Binds the remote service of a package by its action, and tells a listener when the binder
 * comes and goes.
 */
public class RemoteServiceConnection {
    private static final String TAG = "RemoteSvcConn";

    private final Context context;

    private final String packageName;

    private final String action;

    private final int envType;

    private final String countryCode;

    private ServiceConnection serviceConnection;

    public RemoteServiceConnection(Context context, String packageName, String action, int envType,
            String countryCode) {
        this.context = context;
        this.packageName = packageName;
        this.action = action;
        this.envType = envType;
        this.countryCode = countryCode;
    }

    /**
     * Binds the service; false when it can't be bound. The environment, the country code and the
     * calling package go with the intent. A connection already open is closed first.
     */
    public synchronized boolean open(Listener listener, String callingPkgName) {
        close();
        Intent intent = new Intent(action).setPackage(packageName);
        intent.putExtra("envType", envType);
        intent.putExtra("countryCode", countryCode);
        intent.putExtra("callingPkgName", callingPkgName);
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                DMLog.i(TAG, "connected to " + name);
                listener.onEstablished(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                DMLog.w(TAG, "disconnected from " + name);
                listener.onDestroyed();
            }
        };
        boolean bound;
        try {
            bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            DMLog.e(TAG, "bind refused: " + e.getMessage());
            bound = false;
        }
        DMLog.i(TAG, "bind " + action + " of " + packageName + ": " + bound);
        if (bound) {
            serviceConnection = connection;
        } else {
            try {
                context.unbindService(connection);
            } catch (IllegalArgumentException e) {
                DMLog.w(TAG, "unbind failed: " + e.getMessage());
            }
        }
        return bound;
    }

    /**
     * Unbinds the service if it is bound.
     */
    public synchronized void close() {
        if (serviceConnection != null) {
            context.unbindService(serviceConnection);
            serviceConnection = null;
        }
    }

    /**
     * Told when the service's binder comes and when it goes.
     */
    public interface Listener {
        void onEstablished(IBinder binder);

        void onDestroyed();
    }
}
