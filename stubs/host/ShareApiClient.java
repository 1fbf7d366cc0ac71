package host;

import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for another app that uses the share API: it bound the share service with the action
 * com.hihonor.instantshare.action.YOYO_START_HONORSHARE_SERVICE and makes its calls as binder transactions,
 * as from its own process, with its own parcel layouts of the API's records. Its callback binders write
 * each call they get to the log (tag ShareApiClient) and to {@link #calls}.
 */
public final class ShareApiClient {
    public static final String ACTION = "com.hihonor.instantshare.action.YOYO_START_HONORSHARE_SERVICE";
    private static final String TAG = "ShareApiClient";
    private static final String API = "com.hihonor.android.elnedor.shareapi.";

    /** What the callbacks got, e.g. "found pc-01 Laptop", "lost pc-01", "progress 50", "ready [a.txt]". */
    public final List<String> calls = new CopyOnWriteArrayList<>();
    private final IBinder service;
    private final IBinder discovery;
    private final IBinder sending;

    public ShareApiClient(IBinder service) {
        this.service = service;
        this.discovery = new Callback("DiscoveryCallback");
        this.sending = new Callback("SendCallback");
    }

    /** An app whose callbacks are the given binders (e.g. the API's own stubs); {@link #calls} stays empty. */
    public ShareApiClient(IBinder service, IBinder discovery, IBinder sending) {
        this.service = service;
        this.discovery = discovery;
        this.sending = sending;
    }

    /** Binds the running service's share API, as the other app's bindService would hand it over. */
    public static ShareApiClient bind(android.app.Service running) {
        return new ShareApiClient(running.onBind(new Intent(ACTION).setComponent(
                new android.content.ComponentName(running, running.getClass()))));
    }

    /**
     * The start command's --shareapi ID: the other app binds the service the start bound, registers its
     * discovery callback, and after the wait sends the files to the device of that id and asks the status.
     */
    public static void run(String deviceId, List<Uri> uris, long wait) {
        List<android.app.Service> services = Host.services();
        ShareApiClient client = bind(services.get(services.size() - 1));
        try {
            client.register();
            Host.run(wait);
            client.send(deviceId, uris);
            Host.run(wait);
            client.queryStatus();
            Host.run(wait);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    /** registerCallback: discovery starts and the devices in range are reported. */
    public int register() throws RemoteException {
        Parcel data = start();
        data.writeStrongBinder(discovery);
        data.writeInt(0);
        return call(1, data);
    }

    /** queryStatus. */
    public int queryStatus() throws RemoteException {
        Parcel data = start();
        data.writeInt(0);
        return call(2, data);
    }

    /** send: the files go to the device of that id (kind 1, as a nearby device is found). */
    public int send(String deviceId, List<Uri> uris) throws RemoteException {
        Parcel data = start();
        data.writeInt(1);
        data.writeInt(1);
        data.writeString(deviceId);
        data.writeString(deviceId);
        data.writeInt(0);
        data.writeString("HONOR");
        data.writeBundle(null);
        data.writeInt(1);
        data.writeInt(-1); // SendInfo: type, uris, text, source, extras
        data.writeTypedList(uris);
        data.writeString(null);
        data.writeInt(0);
        data.writeBundle(null);
        data.writeStrongBinder(sending);
        data.writeInt(0);
        return call(3, data);
    }

    private static Parcel start() {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(API + "IHnShareWidgetServiceBinder");
        return data;
    }

    private int call(int code, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            service.transact(code, data, reply, 0);
            reply.readException();
            int result = reply.readInt();
            Log.i(TAG, "call " + code + " -> " + result);
            return result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /** A callback binder of the other app: reads each call in the API's parcel layout. */
    private final class Callback extends Binder {
        private final String name;

        Callback(String name) {
            this.name = name;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(API + name);
            String device = "null";
            if (data.readInt() != 0) {
                data.readInt();
                String deviceName = data.readString();
                device = data.readString() + " " + deviceName;
                data.readInt();
                data.readString();
                data.readBundle(getClass().getClassLoader());
            }
            String call;
            if (name.equals("DiscoveryCallback")) {
                call = (code == 1 ? "found " : code == 2 ? "lost " : code + " ") + device;
            } else {
                String[] names = {"", "progress ", "completed ", "failed ", "cancelled ", "ready "};
                call = (code < names.length ? names[code] : code + " ")
                        + (code == 5 ? Arrays.toString(data.createStringArray()) : data.readInt());
            }
            calls.add(call);
            Log.i(TAG, call);
            reply.writeNoException();
            return true;
        }
    }
}
