/*
 * Reports send progress and outcome from the service back to the caller over Binder. For each call
 * the proxy writes the interface token, a flagged device info, one payload and a flagged bundle,
 * then sends them under the method's fixed code. The payload is an int for progress, completed,
 * failed and cancelled, and a string array for files ready. The stub reads the same layout back
 * and dispatches by code. Every proxy call falls back to the static default implementation only
 * when transact reports the code unhandled and that default is set.
 */
package share.api;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Progress and outcome callback passed to send. Codes are onProgress 1, onCompleted 2,
 * onFailed 3, onCancelled 4, onFilesReady 5; they do not follow declaration order, so a new method
 * needs an unused code that the receiving side also uses.
 */
public interface SendCallback extends IInterface {
    void onProgress(ShareDeviceInfo deviceInfo, int progress, Bundle data) throws RemoteException;

    void onFilesReady(ShareDeviceInfo deviceInfo, String[] pathList, Bundle bundle) throws RemoteException;

    void onCancelled(ShareDeviceInfo deviceInfo, int errorCode, Bundle data) throws RemoteException;

    void onFailed(ShareDeviceInfo deviceInfo, int errorCode, Bundle data) throws RemoteException;

    void onCompleted(ShareDeviceInfo deviceInfo, int successCount, Bundle data) throws RemoteException;

    abstract class SendCallbackStub extends Binder implements SendCallback {
        public SendCallbackStub() {
            // The descriptor attached here must match the token each proxy writes and the stub
            // enforces; a mismatch makes enforceInterface throw.
            attachInterface(this, "com.hihonor.android.elnedor.shareapi.SendCallback");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Turns the service's transactions into the calls, by the codes above, reading what the
         * proxy below writes.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString("com.hihonor.android.elnedor.shareapi.SendCallback");
                return true;
            }
            // Codes outside 1 to 5 go to Binder's own handling, which returns false for codes it
            // does not recognise and so tells the proxy the call was not handled.
            if (code < 1 || code > 5) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface("com.hihonor.android.elnedor.shareapi.SendCallback");
            // The device is read first for every code, matching the proxies, which all write its
            // flag and body before anything else.
            ShareDeviceInfo deviceInfo =
                data.readInt() != 0 ? ShareDeviceInfo.CREATOR.createFromParcel(data) : null;
            // Code 5 carries a string array where the other codes carry an int, so exactly one of
            // these two reads consumes the payload. For code 5, value stays 0; for the other
            // codes, pathList stays null. For example, onFailed with error 7 arrives as code 3,
            // value reads 7, and onFailed receives 7.
            String[] pathList = code == 5 ? data.createStringArray() : null;
            int value = code == 5 ? 0 : data.readInt();
            // The bundle comes last, after the payload. A change to the payload layout must be
            // made on both sides, or this flag would be read from the wrong position.
            Bundle bundle = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
            switch (code) {
                case 1: onProgress(deviceInfo, value, bundle); break;
                case 2: onCompleted(deviceInfo, value, bundle); break;
                case 3: onFailed(deviceInfo, value, bundle); break;
                case 4: onCancelled(deviceInfo, value, bundle); break;
                // Only code 5 can reach this branch, since the range check above already sent
                // every code outside 1 to 5 elsewhere.
                default: onFilesReady(deviceInfo, pathList, bundle); break;
            }
            reply.writeNoException();
            return true;
        }

        /**
         * Returns null for a null binder, the attached local stub when the binder belongs to this
         * process, and a new proxy for a remote binder.
         */
        public static SendCallback asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface iInterface = iBinder.queryLocalInterface("com.hihonor.android.elnedor.shareapi.SendCallback");
            if (iInterface != null && iInterface instanceof SendCallback) {
                return (SendCallback) iInterface;
            }
            return new SendCallbackProxy(iBinder);
        }

        public static SendCallback getDefaultImpl() {
            return SendCallbackProxy.sDefaultImpl;
        }

        private static class SendCallbackProxy implements SendCallback {
            /**
             * Shared by all proxies through getDefaultImpl. A proxy calls it only when transact
             * returns false; while it is null, readException runs instead.
             */
            public static SendCallback sDefaultImpl;
            private IBinder remote;

            SendCallbackProxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override
            public void onProgress(ShareDeviceInfo deviceInfo, int progress, Bundle data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.hihonor.android.elnedor.shareapi.SendCallback");
                    if (deviceInfo != null) {
                        _data.writeInt(1);
                        deviceInfo.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Progress travels as a plain int in the slot between the device and the
                    // bundle, the slot the stub reads into value for code 1.
                    _data.writeInt(progress);
                    if (data != null) {
                        _data.writeInt(1);
                        data.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // A true result means the remote handled code 1, so readException rethrows any
                    // exception it reported. A false result with a fallback present replays the
                    // call locally with the same arguments.
                    if (remote.transact(1, _data, _reply, 0) || SendCallbackStub.getDefaultImpl() == null) {
                        _reply.readException();
                        return;
                    }
                    SendCallbackStub.getDefaultImpl().onProgress(deviceInfo, progress, data);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onFilesReady(ShareDeviceInfo deviceInfo, String[] pathList, Bundle bundle) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.hihonor.android.elnedor.shareapi.SendCallback");
                    if (deviceInfo != null) {
                        _data.writeInt(1);
                        deviceInfo.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // writeStringArray records null as a length of -1, which createStringArray on
                    // the stub side turns back into null, so a null pathList reaches onFilesReady
                    // as null.
                    _data.writeStringArray(pathList);
                    if (bundle != null) {
                        _data.writeInt(1);
                        bundle.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // The stub routes code 5 to onFilesReady through its default branch. No int is
                    // written here because the stub skips the int read for this code.
                    if (remote.transact(5, _data, _reply, 0) || SendCallbackStub.getDefaultImpl() == null) {
                        _reply.readException();
                        return;
                    }
                    SendCallbackStub.getDefaultImpl().onFilesReady(deviceInfo, pathList, bundle);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onCancelled(ShareDeviceInfo deviceInfo, int errorCode, Bundle data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.hihonor.android.elnedor.shareapi.SendCallback");
                    if (deviceInfo != null) {
                        _data.writeInt(1);
                        deviceInfo.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Cancellation reuses the int slot for its error code and is sent under code 4
                    // below.
                    _data.writeInt(errorCode);
                    if (data != null) {
                        _data.writeInt(1);
                        data.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    if (remote.transact(4, _data, _reply, 0) || SendCallbackStub.getDefaultImpl() == null) {
                        _reply.readException();
                        return;
                    }
                    SendCallbackStub.getDefaultImpl().onCancelled(deviceInfo, errorCode, data);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onFailed(ShareDeviceInfo deviceInfo, int errorCode, Bundle data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.hihonor.android.elnedor.shareapi.SendCallback");
                    if (deviceInfo != null) {
                        _data.writeInt(1);
                        deviceInfo.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeInt(errorCode);
                    if (data != null) {
                        _data.writeInt(1);
                        data.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // The stub hands the int written above to onFailed only because this call uses
                    // code 3. Sending it under another code would deliver the same number to a
                    // different callback.
                    if (remote.transact(3, _data, _reply, 0) || SendCallbackStub.getDefaultImpl() == null) {
                        _reply.readException();
                        return;
                    }
                    SendCallbackStub.getDefaultImpl().onFailed(deviceInfo, errorCode, data);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onCompleted(ShareDeviceInfo deviceInfo, int successCount, Bundle data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.hihonor.android.elnedor.shareapi.SendCallback");
                    if (deviceInfo != null) {
                        _data.writeInt(1);
                        deviceInfo.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // successCount fills the int slot. For example, onCompleted with 3 writes the
                    // flag, the device, 3 and the bundle flag, and the stub, seeing code 2, hands
                    // 3 to onCompleted.
                    _data.writeInt(successCount);
                    if (data != null) {
                        _data.writeInt(1);
                        data.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    if (remote.transact(2, _data, _reply, 0) || SendCallbackStub.getDefaultImpl() == null) {
                        _reply.readException();
                        return;
                    }
                    SendCallbackStub.getDefaultImpl().onCompleted(deviceInfo, successCount, data);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
