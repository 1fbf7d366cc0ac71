/*
 * Defines a single-call Binder callback that delivers an int status together with a printer record
 * that may be null. A Proxy wraps a binder from another process, writes the status, a presence
 * flag and the record, and sends transaction 1. On the far side Stub.onTransact reads the same
 * values in the same order and calls onPrinterStatusChange on the subclass. asInterface avoids
 * parceling when the binder lives in the caller's process, and Default does nothing.
 */
package com.hihonor.print;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IHwPrintDiscoveryCallback extends IInterface {
    void onPrinterStatusChange(int status, HwPrinterInfo printerInfo) throws RemoteException;

    /**
     * A subclass of this Stub is the object whose binder IHwPrintDiscovery.Proxy.startDiscovery
     * writes into its parcel.
     */
    public static abstract class Stub extends Binder implements IHwPrintDiscoveryCallback {
        private static final String DESCRIPTOR = "com.hihonor.print.IHwPrintDiscoveryCallback";

        static final int TRANSACTION_onPrinterStatusChange = 1;

        public static IHwPrintDiscoveryCallback getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }

        /**
         * Only the first non-null fallback is kept. Any later call returns false and changes
         * nothing.
         */
        public static boolean setDefaultImpl(IHwPrintDiscoveryCallback impl) {
            if (Stub.Proxy.sDefaultImpl == null && impl != null) {
                Stub.Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public Stub() {
            attachInterface(this, "com.hihonor.print.IHwPrintDiscoveryCallback");
        }

        public static IHwPrintDiscoveryCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iInterface = binder.queryLocalInterface("com.hihonor.print.IHwPrintDiscoveryCallback");
            if (iInterface != null && iInterface instanceof IHwPrintDiscoveryCallback)
                return (IHwPrintDiscoveryCallback)iInterface;
            return new Stub.Proxy(binder);
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Codes other than 1 and the descriptor query go to Binder.onTransact, which handles
            // or rejects them.
            if (code != 1) {
                if (code != 1598968902)
                    return super.onTransact(code, data, reply, flags);
                reply.writeString("com.hihonor.print.IHwPrintDiscoveryCallback");
                return true;
            }
            HwPrinterInfo hwPrinterInfo;
            data.enforceInterface("com.hihonor.print.IHwPrintDiscoveryCallback");
            // The status is read before the presence flag because Proxy writes the status first.
            // For example, status 3 with a null printer arrives as int 3 then int 0, and the
            // method gets (3, null).
            int status = data.readInt();
            if (data.readInt() != 0) {
                hwPrinterInfo = HwPrinterInfo.CREATOR.createFromParcel(data);
            } else {
                hwPrinterInfo = null;
            }
            onPrinterStatusChange(status, hwPrinterInfo);
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements IHwPrintDiscoveryCallback {
            public static IHwPrintDiscoveryCallback sDefaultImpl;

            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return "com.hihonor.print.IHwPrintDiscoveryCallback";
            }

            /**
             * The record is optional: a null printerInfo sends only a 0 flag after the status.
             */
            public void onPrinterStatusChange(int status, HwPrinterInfo printerInfo) throws RemoteException {
                Parcel parcel1 = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();
                try {
                    parcel1.writeInterfaceToken("com.hihonor.print.IHwPrintDiscoveryCallback");
                    parcel1.writeInt(status);
                    if (printerInfo != null) {
                        parcel1.writeInt(1);
                        printerInfo.writeToParcel(parcel1, 0);
                    } else {
                        parcel1.writeInt(0);
                    }
                    boolean bool = this.mRemote.transact(1, parcel1, parcel2, 0);
                    // When the remote object does not handle code 1, the shared fallback from
                    // setDefaultImpl gets the call if one is set. Otherwise readException checks
                    // the reply.
                    if (!bool && IHwPrintDiscoveryCallback.Stub.getDefaultImpl() != null) {
                        IHwPrintDiscoveryCallback.Stub.getDefaultImpl().onPrinterStatusChange(status, printerInfo);
                        return;
                    }
                    parcel2.readException();
                    return;
                } finally {
                    parcel2.recycle();
                    parcel1.recycle();
                }
            }
        }
    }

    /**
     * Empty methods with a null binder, fit only for local use such as the setDefaultImpl
     * fallback.
     */
    public static class Default implements IHwPrintDiscoveryCallback {
        public IBinder asBinder() {
            return null;
        }

        public void onPrinterStatusChange(int status, HwPrinterInfo printerInfo) throws RemoteException {}
    }
}
