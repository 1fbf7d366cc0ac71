/*
 * Defines a Binder call that passes a file record and an open file descriptor to another process.
 * Proxy writes each argument behind a presence flag and sends transaction 1. Stub.onTransact
 * rebuilds both objects and calls transferFileContent on the subclass. asInterface returns the
 * local Stub directly when the binder is in the same process, and wraps it in a Proxy otherwise,
 * and Default does nothing.
 */
package com.hihonor.print;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

public interface IHwPrintJobAdapter extends IInterface {
    void transferFileContent(FileInfo fileInfo, ParcelFileDescriptor fileDescriptor) throws RemoteException;

    public static abstract class Stub extends Binder implements IHwPrintJobAdapter {
        private static final String DESCRIPTOR = "com.hihonor.print.IHwPrintJobAdapter";

        static final int TRANSACTION_transferFileContent = 1;

        public static IHwPrintJobAdapter getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }

        public static boolean setDefaultImpl(IHwPrintJobAdapter impl) {
            if (Stub.Proxy.sDefaultImpl == null && impl != null) {
                Stub.Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public Stub() {
            attachInterface(this, "com.hihonor.print.IHwPrintJobAdapter");
        }

        public static IHwPrintJobAdapter asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iInterface = binder.queryLocalInterface("com.hihonor.print.IHwPrintJobAdapter");
            if (iInterface != null && iInterface instanceof IHwPrintJobAdapter)
                return (IHwPrintJobAdapter)iInterface;
            return new Stub.Proxy(binder);
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Only code 1 and the descriptor query are answered here. Every other code goes to
         * Binder.onTransact.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != 1) {
                if (code != 1598968902)
                    return super.onTransact(code, data, reply, flags);
                reply.writeString("com.hihonor.print.IHwPrintJobAdapter");
                return true;
            }
            FileInfo fileInfo;
            ParcelFileDescriptor parcelFileDescriptor;
            data.enforceInterface("com.hihonor.print.IHwPrintJobAdapter");
            // The record flag and record are read before the descriptor flag, which matches the
            // write order in Proxy.transferFileContent.
            if (data.readInt() != 0) {
                fileInfo = FileInfo.CREATOR.createFromParcel(data);
            } else {
                fileInfo = null;
            }
            if (data.readInt() != 0) {
                // The descriptor is rebuilt through ParcelFileDescriptor.CREATOR, so the file
                // handle crosses the process boundary inside the parcel rather than as a path.
                parcelFileDescriptor = ParcelFileDescriptor.CREATOR.createFromParcel(data);
            } else {
                parcelFileDescriptor = null;
            }
            transferFileContent(fileInfo, parcelFileDescriptor);
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements IHwPrintJobAdapter {
            public static IHwPrintJobAdapter sDefaultImpl;

            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return "com.hihonor.print.IHwPrintJobAdapter";
            }

            /**
             * Either argument may be null. Each null is sent as a single 0 flag, so a call with
             * both null writes the token followed by two 0 ints.
             */
            public void transferFileContent(FileInfo fileInfo, ParcelFileDescriptor fileDescriptor) throws RemoteException {
                Parcel parcel1 = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();
                try {
                    parcel1.writeInterfaceToken("com.hihonor.print.IHwPrintJobAdapter");
                    if (fileInfo != null) {
                        parcel1.writeInt(1);
                        fileInfo.writeToParcel(parcel1, 0);
                    } else {
                        parcel1.writeInt(0);
                    }
                    // The descriptor is written with flags 0, so writeToParcel does not close it
                    // and the caller still owns its copy after the call.
                    if (fileDescriptor != null) {
                        parcel1.writeInt(1);
                        fileDescriptor.writeToParcel(parcel1, 0);
                    } else {
                        parcel1.writeInt(0);
                    }
                    // The call waits for the reply. If the remote side does not handle code 1 and
                    // a fallback is set, the arguments are passed to the fallback instead.
                    boolean bool = this.mRemote.transact(1, parcel1, parcel2, 0);
                    if (!bool && IHwPrintJobAdapter.Stub.getDefaultImpl() != null) {
                        IHwPrintJobAdapter.Stub.getDefaultImpl().transferFileContent(fileInfo, fileDescriptor);
                        return;
                    }
                    parcel2.readException();
                    return;
                } finally {
                    // Both pooled parcels are released whether the transaction succeeds, falls
                    // back or throws.
                    parcel2.recycle();
                    parcel1.recycle();
                }
            }
        }
    }

    /**
     * Empty implementation whose asBinder is null, so it cannot be sent over Binder. It can serve
     * as the local fallback.
     */
    public static class Default implements IHwPrintJobAdapter {
        public IBinder asBinder() {
            return null;
        }

        public void transferFileContent(FileInfo fileInfo, ParcelFileDescriptor fileDescriptor) throws RemoteException {}
    }
}
