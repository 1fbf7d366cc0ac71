package com.hihonor.nearbysdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the nearby SDK's adapter (com.hihonor.nearbysdk.NearbyAdapter): binds the nearby service's
 * adapter side (package com.hihonor.nearby, action com.hihonor.nearby.NearbyAdapter) and hands the app an
 * adapter for authentication and the access point's state.
 */
public class NearbyAdapter {
    private static final String SERVICE_PACKAGE = "com.hihonor.nearby";
    private static final String SERVICE_ACTION = "com.hihonor.nearby.NearbyAdapter";
    private static final Map<Context, ServiceConnection> CONNECTIONS = new HashMap<>();

    private final INearbyAdapter service;

    private NearbyAdapter(INearbyAdapter service) {
        this.service = service;
    }

    /** Receives the adapter once the service is bound, or null when it cannot be bound. */
    public interface NAdapterGetCallback {
        void onAdapterGet(NearbyAdapter adapter);
    }

    public static void getNearbyAdapter(Context context, NAdapterGetCallback callback) {
        Context app = context.getApplicationContext();
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                INearbyAdapter service = INearbyAdapter.Stub.asInterface(binder);
                callback.onAdapterGet(service == null ? null : new NearbyAdapter(service));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        Intent intent = new Intent(SERVICE_ACTION).setPackage(SERVICE_PACKAGE);
        if (app.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            synchronized (CONNECTIONS) {
                ServiceConnection old = CONNECTIONS.put(app, connection);
                if (old != null) {
                    app.unbindService(old);
                }
            }
        } else {
            callback.onAdapterGet(null);
        }
    }

    public static void unbindAidlService(Context context) {
        Context app = context.getApplicationContext();
        ServiceConnection connection;
        synchronized (CONNECTIONS) {
            connection = CONNECTIONS.remove(app);
        }
        if (connection != null) {
            app.unbindService(connection);
        }
    }

    /** Registers the listener for the results of the given kind of authentication; 0 on success. */
    public int registerAuthentification(int type, AuthListener listener) {
        try {
            return service.registerAuthentification(type, listener);
        } catch (RemoteException e) {
            return -1;
        }
    }

    /** Starts authenticating the device; the id its result will carry, or -1 when nothing started. */
    public long startAuthentification(NearbyDevice device, int type) {
        try {
            return service.startAuthentification(device, type);
        } catch (RemoteException e) {
            return -1L;
        }
    }

    /** Whether the nearby service's access point is in use. */
    public boolean getApBusiness() {
        try {
            return service.getApBusiness();
        } catch (RemoteException e) {
            return false;
        }
    }
}
