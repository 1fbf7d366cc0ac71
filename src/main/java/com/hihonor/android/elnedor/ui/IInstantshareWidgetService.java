/*
 * Declares the service's call interface together with the Binder glue for both ends. Clients get
 * an implementation from Stub.asInterface: within the service's own process that is the Stub
 * subclass itself, and elsewhere it is a Proxy. Every Proxy method goes through call, which writes
 * each argument with Parcel.writeValue, runs a blocking transaction and reads back one value.
 * Stub.onTransact mirrors this: it reads the arguments with readValue in the same order, runs the
 * abstract method, then writes an exception header followed by the result, which is null for void
 * methods. Callback arguments cross as binders and are rewrapped on the service side.
 */
package com.hihonor.android.elnedor.ui;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.hihonor.android.elnedor.common.NearByDeviceEx;
import com.hihonor.android.elnedor.common.SendBean;

import java.util.List;

/**
 * The share service's interface for its clients (share panel, floating window, hotspot share).
 * WidgetService's binder implements it. Transaction codes follow the declaration order, from
 * send 1 to getConnectedIosDevice 29; every argument and result travels as a Parcel value.
 */
public interface IInstantshareWidgetService extends IInterface {
    String DESCRIPTOR = "com.hihonor.android.elnedor.ui.IInstantshareWidgetService";

    void send(NearByDeviceEx device, SendBean sendBean) throws RemoteException;

    void prepareSend(NearByDeviceEx device) throws RemoteException;

    void cancel(NearByDeviceEx device) throws RemoteException;

    void print(NearByDeviceEx device, SendBean sendBean) throws RemoteException;

    void startDiscovery() throws RemoteException;

    void stopDiscovery() throws RemoteException;

    void stopHotSpot() throws RemoteException;

    void setUiClientCount(int count) throws RemoteException;

    int openHotSpot() throws RemoteException;

    void registerHotSpotCallback(HotSpotCallback cb) throws RemoteException;

    void unregisterHotSpotCallback(HotSpotCallback cb) throws RemoteException;

    void registerActionCallback(ShareActionCallback cb) throws RemoteException;

    void unregisterActionCallback(ShareActionCallback cb) throws RemoteException;

    void enable() throws RemoteException;

    boolean isEnabled() throws RemoteException;

    void registerWidgetCallback(IWidgetCallback callback) throws RemoteException;

    void unregisterWidgetCallback(IWidgetCallback callback) throws RemoteException;

    void setBackGround(boolean isStop, boolean isLock, boolean needUi) throws RemoteException;

    void setShareViewStatus(String status) throws RemoteException;

    void elnedorRec() throws RemoteException;

    void changeIconAvatar(NearByDeviceEx deviceEx) throws RemoteException;

    void changeIconColor(NearByDeviceEx deviceEx) throws RemoteException;

    void changeSmallIconColor(NearByDeviceEx deviceEx) throws RemoteException;

    List<NearByDeviceEx> getSendingUserList() throws RemoteException;

    boolean isFileCirculationIdle() throws RemoteException;

    void removeCancelFailDev() throws RemoteException;

    boolean isShareIdValid(String shareId) throws RemoteException;

    boolean isConnectWithIOSDevice(String tag) throws RemoteException;

    NearByDeviceEx getConnectedIosDevice() throws RemoteException;

    /**
     * Service end: the service subclasses Stub and implements the abstract methods;
     * attachInterface lets asInterface return this object directly to callers in the same process.
     */
    abstract class Stub extends Binder implements IInstantshareWidgetService {
        /**
         * readValue needs a class loader to rebuild parcelable values such as NearByDeviceEx from
         * the class name that writeValue stores; this one class's loader serves every read on both
         * the Stub side and the Proxy side.
         */
        private static final ClassLoader LOADER = Stub.class.getClassLoader();

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Uses the same lookup as HotSpotCallback.Stub.asInterface: null for null, the local
         * object when one is found, and a Proxy otherwise.
         */
        public static IInstantshareWidgetService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IInstantshareWidgetService) {
                return (IInstantshareWidgetService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * The readers below cast whatever readValue returns, so a value of another type throws
         * ClassCastException. Each code must therefore read exactly the types, in exactly the
         * order, that its Proxy method writes.
         */
        private static NearByDeviceEx device(Parcel data) {
            return (NearByDeviceEx) data.readValue(LOADER);
        }

        private static SendBean bean(Parcel data) {
            return (SendBean) data.readValue(LOADER);
        }

        private static boolean bool(Parcel data) {
            return (Boolean) data.readValue(LOADER);
        }

        private static String string(Parcel data) {
            return (String) data.readValue(LOADER);
        }

        /**
         * Callback objects arrive as raw binders, because call replaces each IInterface argument
         * with its asBinder result before writing it.
         */
        private static IBinder binder(Parcel data) {
            return (IBinder) data.readValue(LOADER);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes below 1 or above 29 go to Binder's default handling, so the default branch
            // below only ever handles code 29.
            if (code < 1 || code > 29) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            // Stays null for void methods. Methods with a result box it here: the int from
            // openHotSpot becomes an Integer, and a boolean becomes a Boolean.
            Object result = null;
            switch (code) {
                case 1: send(device(data), bean(data)); break;
                case 2: prepareSend(device(data)); break;
                case 3: cancel(device(data)); break;
                case 4: print(device(data), bean(data)); break;
                case 5: startDiscovery(); break;
                case 6: stopDiscovery(); break;
                case 7: stopHotSpot(); break;
                case 8: setUiClientCount((Integer) data.readValue(LOADER)); break;
                case 9: result = openHotSpot(); break;
                // Each binder is rewrapped with its own interface's Stub.asInterface. A callback
                // from another process becomes that interface's Proxy, while one from this process
                // stays the original object.
                case 10: registerHotSpotCallback(HotSpotCallback.Stub.asInterface(binder(data))); break;
                case 11: unregisterHotSpotCallback(HotSpotCallback.Stub.asInterface(binder(data))); break;
                case 12: registerActionCallback(ShareActionCallback.Stub.asInterface(binder(data))); break;
                case 13: unregisterActionCallback(ShareActionCallback.Stub.asInterface(binder(data))); break;
                case 14: enable(); break;
                case 15: result = isEnabled(); break;
                case 16: registerWidgetCallback(IWidgetCallback.WidgetCallbackStub.asInterface(binder(data))); break;
                case 17: unregisterWidgetCallback(IWidgetCallback.WidgetCallbackStub.asInterface(binder(data))); break;
                // Java evaluates arguments left to right, so the three reads yield isStop, isLock
                // and needUi in the order the Proxy writes them.
                case 18: setBackGround(bool(data), bool(data), bool(data)); break;
                case 19: setShareViewStatus(string(data)); break;
                case 20: elnedorRec(); break;
                case 21: changeIconAvatar(device(data)); break;
                case 22: changeIconColor(device(data)); break;
                case 23: changeSmallIconColor(device(data)); break;
                case 24: result = getSendingUserList(); break;
                case 25: result = isFileCirculationIdle(); break;
                case 26: removeCancelFailDev(); break;
                case 27: result = isShareIdValid(string(data)); break;
                case 28: result = isConnectWithIOSDevice(string(data)); break;
                default: result = getConnectedIosDevice(); break;
            }
            // The reply always holds an exception header followed by one value, even for void
            // methods where that value is null; Proxy.call reads the two in that order.
            reply.writeNoException();
            reply.writeValue(result);
            return true;
        }

        /**
         * Client end for a service in another process; each method passes its code and arguments
         * to call, then casts or unboxes the single value returned.
         */
        private static class Proxy implements IInstantshareWidgetService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /** Sends the call and returns the result value (null for void methods). */
            private Object call(int code, Object... args) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    for (Object arg : args) {
                        // Each argument is written as a self-describing value. An IInterface, such
                        // as a callback being registered, is replaced by its binder so the service
                        // can call back into it.
                        data.writeValue(arg instanceof IInterface ? ((IInterface) arg).asBinder() : arg);
                    }
                    // Flags 0 make this a blocking two-way transaction: the caller waits until the
                    // service has run the method and filled reply.
                    remote.transact(code, data, reply, 0);
                    // Rethrows any exception recorded in the reply header before the result value
                    // is read.
                    reply.readException();
                    return reply.readValue(LOADER);
                } finally {
                    // Both parcels are recycled whatever happens, including a failed transact; the
                    // returned value has already been read out of reply, so it no longer depends
                    // on them.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void send(NearByDeviceEx device, SendBean sendBean) throws RemoteException {
                call(1, device, sendBean);
            }

            @Override
            public void prepareSend(NearByDeviceEx device) throws RemoteException {
                call(2, device);
            }

            @Override
            public void cancel(NearByDeviceEx device) throws RemoteException {
                call(3, device);
            }

            @Override
            public void print(NearByDeviceEx device, SendBean sendBean) throws RemoteException {
                call(4, device, sendBean);
            }

            @Override
            public void startDiscovery() throws RemoteException {
                call(5);
            }

            @Override
            public void stopDiscovery() throws RemoteException {
                call(6);
            }

            @Override
            public void stopHotSpot() throws RemoteException {
                call(7);
            }

            @Override
            public void setUiClientCount(int count) throws RemoteException {
                call(8, count);
            }

            @Override
            public int openHotSpot() throws RemoteException {
                // The service boxed the int result as an Integer, so the cast and unboxing recover
                // it. The boolean results of codes 15, 25, 27 and 28 come back the same way as
                // Boolean.
                return (Integer) call(9);
            }

            @Override
            public void registerHotSpotCallback(HotSpotCallback cb) throws RemoteException {
                call(10, cb);
            }

            @Override
            public void unregisterHotSpotCallback(HotSpotCallback cb) throws RemoteException {
                call(11, cb);
            }

            @Override
            public void registerActionCallback(ShareActionCallback cb) throws RemoteException {
                call(12, cb);
            }

            @Override
            public void unregisterActionCallback(ShareActionCallback cb) throws RemoteException {
                call(13, cb);
            }

            @Override
            public void enable() throws RemoteException {
                call(14);
            }

            @Override
            public boolean isEnabled() throws RemoteException {
                return (Boolean) call(15);
            }

            @Override
            public void registerWidgetCallback(IWidgetCallback callback) throws RemoteException {
                call(16, callback);
            }

            @Override
            public void unregisterWidgetCallback(IWidgetCallback callback) throws RemoteException {
                call(17, callback);
            }

            @Override
            public void setBackGround(boolean isStop, boolean isLock, boolean needUi) throws RemoteException {
                // The three flags are written in parameter order, matching the three reads for
                // code 18 in onTransact.
                call(18, isStop, isLock, needUi);
            }

            @Override
            public void setShareViewStatus(String status) throws RemoteException {
                call(19, status);
            }

            @Override
            public void elnedorRec() throws RemoteException {
                call(20);
            }

            @Override
            public void changeIconAvatar(NearByDeviceEx deviceEx) throws RemoteException {
                call(21, deviceEx);
            }

            @Override
            public void changeIconColor(NearByDeviceEx deviceEx) throws RemoteException {
                call(22, deviceEx);
            }

            @Override
            public void changeSmallIconColor(NearByDeviceEx deviceEx) throws RemoteException {
                call(23, deviceEx);
            }

            @SuppressWarnings("unchecked")
            @Override
            public List<NearByDeviceEx> getSendingUserList() throws RemoteException {
                // readValue rebuilds the list and each device in it with LOADER; the cast is
                // unchecked because the parcel does not carry the element type.
                return (List<NearByDeviceEx>) call(24);
            }

            @Override
            public boolean isFileCirculationIdle() throws RemoteException {
                return (Boolean) call(25);
            }

            @Override
            public void removeCancelFailDev() throws RemoteException {
                call(26);
            }

            @Override
            public boolean isShareIdValid(String shareId) throws RemoteException {
                return (Boolean) call(27, shareId);
            }

            @Override
            public boolean isConnectWithIOSDevice(String tag) throws RemoteException {
                return (Boolean) call(28, tag);
            }

            @Override
            public NearByDeviceEx getConnectedIosDevice() throws RemoteException {
                // A null result on the service side comes back as null here; a device comes back
                // as a new object rebuilt from the parcel.
                return (NearByDeviceEx) call(29);
            }
        }
    }
}
