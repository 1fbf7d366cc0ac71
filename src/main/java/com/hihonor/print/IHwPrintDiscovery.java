/*
 * Defines a Binder interface with six calls that carry print jobs, printer records and callback
 * binders from one process to another. A caller gets an implementation from Stub.asInterface,
 * which returns a Stub in the same process or wraps a remote binder in Stub.Proxy. Proxy writes
 * each call's arguments into a Parcel and sends it with a numbered transaction. On the receiving
 * side Stub.onTransact reads the arguments back in the same order and runs the abstract method.
 * Callbacks are sent as strong binders so the far side can call back through their own Stub
 * classes, and Default supplies empty methods.
 */
package com.hihonor.print;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.print.PrintJobInfo;

public interface IHwPrintDiscovery extends IInterface {
    void cancelPrint(PrintJobInfo printJobInfo) throws RemoteException;

    void startDiscovery(IHwPrintDiscoveryCallback callback) throws RemoteException;

    void startPrint(PrintJobInfo printJobInfo, IHwPrintStatusCallback callback) throws RemoteException;

    /**
     * The interval is carried as a long exactly as given; neither Proxy nor Stub checks or
     * converts it.
     */
    void startTrackDevice(HwPrinterInfo printerInfo, long interval, ITrackedDeviceInfoChange listener) throws RemoteException;

    void stopDiscovery() throws RemoteException;

    void stopTrackDevice(HwPrinterInfo printerInfo) throws RemoteException;

    /**
     * Stub is the receiving end: a subclass implements the six methods, and onTransact turns each
     * incoming Parcel into a call on them.
     */
    public static abstract class Stub extends Binder implements IHwPrintDiscovery {
        private static final String DESCRIPTOR = "com.hihonor.print.IHwPrintDiscovery";

        /**
         * Proxy sends these transaction numbers and onTransact matches them as literals, so a
         * number changed here must also be changed in both of those places.
         */
        static final int TRANSACTION_cancelPrint = 6;

        static final int TRANSACTION_startDiscovery = 1;

        static final int TRANSACTION_startPrint = 5;

        static final int TRANSACTION_startTrackDevice = 3;

        static final int TRANSACTION_stopDiscovery = 2;

        static final int TRANSACTION_stopTrackDevice = 4;

        /**
         * Returns the fallback implementation that Proxy calls when a transaction is not handled
         * by the remote side. It is null until setDefaultImpl succeeds.
         */
        public static IHwPrintDiscovery getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }

        /**
         * Only the first non-null implementation is stored, and the method returns true only then.
         * Later calls, and calls with null, leave the stored value unchanged and return false.
         */
        public static boolean setDefaultImpl(IHwPrintDiscovery impl) {
            if (Stub.Proxy.sDefaultImpl == null && impl != null) {
                Stub.Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public Stub() {
            // Registering this object under the descriptor lets queryLocalInterface in asInterface
            // find it when caller and Stub share a process.
            attachInterface(this, "com.hihonor.print.IHwPrintDiscovery");
        }

        /**
         * A null binder gives null. A binder whose local interface is this type is returned as it
         * is, so calls stay in-process with no parceling. Any other binder is wrapped in a new
         * Proxy.
         */
        public static IHwPrintDiscovery asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iInterface = binder.queryLocalInterface("com.hihonor.print.IHwPrintDiscovery");
            if (iInterface != null && iInterface instanceof IHwPrintDiscovery)
                return (IHwPrintDiscovery)iInterface;
            return new Stub.Proxy(binder);
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Returns true for every code it handles and passes unknown codes to Binder.onTransact.
         * Each handled call checks the interface token, reads the arguments in Proxy's write
         * order, runs the method and writes a no-exception marker for Proxy's readException.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // This code is answered by writing only the descriptor string, without checking the
            // token or reading arguments.
            if (code != 1598968902) {
                ITrackedDeviceInfoChange iTrackedDeviceInfoChange;
                long l;
                HwPrinterInfo hwPrinterInfo;
                IHwPrintDiscoveryCallback iHwPrintDiscoveryCallback;
                PrintJobInfo printJobInfo;
                IHwPrintStatusCallback iHwPrintStatusCallback;
                switch (code) {
                    default:
                        return super.onTransact(code, data, reply, flags);
                    case 6:
                        data.enforceInterface("com.hihonor.print.IHwPrintDiscovery");
                        // Proxy writes an int flag before each nullable parcelable: 0 means null
                        // and nothing follows, anything else means the object follows. A Proxy
                        // call with a null job therefore reaches cancelPrint as null.
                        if (data.readInt() != 0) {
                            printJobInfo = PrintJobInfo.CREATOR.createFromParcel(data);
                        } else {
                            printJobInfo = null;
                        }
                        cancelPrint(printJobInfo);
                        reply.writeNoException();
                        return true;
                    case 5:
                        data.enforceInterface("com.hihonor.print.IHwPrintDiscovery");
                        if (data.readInt() != 0) {
                            printJobInfo = PrintJobInfo.CREATOR.createFromParcel(data);
                        } else {
                            printJobInfo = null;
                        }
                        // A null binder from the parcel gives a null callback here, because
                        // asInterface returns null for null.
                        iHwPrintStatusCallback = IHwPrintStatusCallback.Stub.asInterface(data.readStrongBinder());
                        startPrint(printJobInfo, iHwPrintStatusCallback);
                        reply.writeNoException();
                        return true;
                    case 4:
                        data.enforceInterface("com.hihonor.print.IHwPrintDiscovery");
                        if (data.readInt() != 0) {
                            hwPrinterInfo = HwPrinterInfo.CREATOR.createFromParcel(data);
                        } else {
                            hwPrinterInfo = null;
                        }
                        stopTrackDevice(hwPrinterInfo);
                        reply.writeNoException();
                        return true;
                    case 3:
                        data.enforceInterface("com.hihonor.print.IHwPrintDiscovery");
                        if (data.readInt() != 0) {
                            hwPrinterInfo = HwPrinterInfo.CREATOR.createFromParcel(data);
                        } else {
                            hwPrinterInfo = null;
                        }
                        // The long is read after the printer record and before the listener
                        // binder, which is the order Proxy.startTrackDevice writes them. Changing
                        // either side alone would mis-read the parcel.
                        l = data.readLong();
                        iTrackedDeviceInfoChange = ITrackedDeviceInfoChange.Stub.asInterface(data.readStrongBinder());
                        startTrackDevice(hwPrinterInfo, l, iTrackedDeviceInfoChange);
                        reply.writeNoException();
                        return true;
                    case 2:
                        data.enforceInterface("com.hihonor.print.IHwPrintDiscovery");
                        stopDiscovery();
                        reply.writeNoException();
                        return true;
                    // Code 1 leaves the switch instead of returning, so startDiscovery is handled
                    // by the statements after the switch.
                    case 1:
                        break;
                }
                data.enforceInterface("com.hihonor.print.IHwPrintDiscovery");
                iHwPrintDiscoveryCallback = IHwPrintDiscoveryCallback.Stub.asInterface(data.readStrongBinder());
                startDiscovery(iHwPrintDiscoveryCallback);
                reply.writeNoException();
                return true;
            }
            reply.writeString("com.hihonor.print.IHwPrintDiscovery");
            return true;
        }

        /**
         * Proxy is the client end for a binder in another process. Each method packs its
         * arguments, makes a transaction that waits for the reply, and rethrows any exception the
         * remote side sent back.
         */
        private static class Proxy implements IHwPrintDiscovery {
            /**
             * This field is static, so one fallback set through Stub.setDefaultImpl is shared by
             * every Proxy of this interface.
             */
            public static IHwPrintDiscovery sDefaultImpl;

            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return "com.hihonor.print.IHwPrintDiscovery";
            }

            public void startDiscovery(IHwPrintDiscoveryCallback callback) throws RemoteException {
                IBinder iBinder;
                Parcel parcel1 = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();
                try {
                    // The interface token is written first because the receiving onTransact calls
                    // enforceInterface before it reads anything else.
                    parcel1.writeInterfaceToken("com.hihonor.print.IHwPrintDiscovery");
                    if (callback != null) {
                        iBinder = callback.asBinder();
                    } else {
                        iBinder = null;
                    }
                    parcel1.writeStrongBinder(iBinder);
                    // Flags 0 make the call wait for the reply. A false result means the remote
                    // object did not handle code 1.
                    boolean bool = this.mRemote.transact(1, parcel1, parcel2, 0);
                    // If the remote did not handle the code and a fallback is set, the call is
                    // repeated on the fallback and the reply parcel is not read. With no fallback,
                    // readException runs on the reply as usual.
                    if (!bool && IHwPrintDiscovery.Stub.getDefaultImpl() != null) {
                        IHwPrintDiscovery.Stub.getDefaultImpl().startDiscovery(callback);
                        return;
                    }
                    parcel2.readException();
                    return;
                } finally {
                    parcel2.recycle();
                    parcel1.recycle();
                }
            }

            public void stopDiscovery() throws RemoteException {
                Parcel parcel1 = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();
                try {
                    parcel1.writeInterfaceToken("com.hihonor.print.IHwPrintDiscovery");
                    boolean bool = this.mRemote.transact(2, parcel1, parcel2, 0);
                    if (!bool && IHwPrintDiscovery.Stub.getDefaultImpl() != null) {
                        IHwPrintDiscovery.Stub.getDefaultImpl().stopDiscovery();
                        return;
                    }
                    parcel2.readException();
                    return;
                } finally {
                    parcel2.recycle();
                    parcel1.recycle();
                }
            }

            /**
             * Write order example: a null printerInfo with interval 500 writes the token, int 0,
             * long 500, then the listener binder or null. Stub case 3 reads them back in that same
             * order.
             */
            public void startTrackDevice(HwPrinterInfo printerInfo, long interval, ITrackedDeviceInfoChange listener) throws RemoteException {
                IBinder iBinder;
                Parcel parcel1 = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();
                try {
                    parcel1.writeInterfaceToken("com.hihonor.print.IHwPrintDiscovery");
                    if (printerInfo != null) {
                        parcel1.writeInt(1);
                        printerInfo.writeToParcel(parcel1, 0);
                    } else {
                        parcel1.writeInt(0);
                    }
                    parcel1.writeLong(interval);
                    if (listener != null) {
                        iBinder = listener.asBinder();
                    } else {
                        iBinder = null;
                    }
                    parcel1.writeStrongBinder(iBinder);
                    boolean bool = this.mRemote.transact(3, parcel1, parcel2, 0);
                    if (!bool && IHwPrintDiscovery.Stub.getDefaultImpl() != null) {
                        IHwPrintDiscovery.Stub.getDefaultImpl().startTrackDevice(printerInfo, interval, listener);
                        return;
                    }
                    parcel2.readException();
                    return;
                } finally {
                    parcel2.recycle();
                    parcel1.recycle();
                }
            }

            public void stopTrackDevice(HwPrinterInfo printerInfo) throws RemoteException {
                Parcel parcel1 = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();
                try {
                    parcel1.writeInterfaceToken("com.hihonor.print.IHwPrintDiscovery");
                    if (printerInfo != null) {
                        parcel1.writeInt(1);
                        printerInfo.writeToParcel(parcel1, 0);
                    } else {
                        parcel1.writeInt(0);
                    }
                    boolean bool = this.mRemote.transact(4, parcel1, parcel2, 0);
                    if (!bool && IHwPrintDiscovery.Stub.getDefaultImpl() != null) {
                        IHwPrintDiscovery.Stub.getDefaultImpl().stopTrackDevice(printerInfo);
                        return;
                    }
                    parcel2.readException();
                    return;
                } finally {
                    parcel2.recycle();
                    parcel1.recycle();
                }
            }

            public void startPrint(PrintJobInfo printJobInfo, IHwPrintStatusCallback callback) throws RemoteException {
                IBinder iBinder;
                Parcel parcel1 = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();
                try {
                    parcel1.writeInterfaceToken("com.hihonor.print.IHwPrintDiscovery");
                    if (printJobInfo != null) {
                        parcel1.writeInt(1);
                        printJobInfo.writeToParcel(parcel1, 0);
                    } else {
                        parcel1.writeInt(0);
                    }
                    if (callback != null) {
                        iBinder = callback.asBinder();
                    } else {
                        iBinder = null;
                    }
                    parcel1.writeStrongBinder(iBinder);
                    boolean bool = this.mRemote.transact(5, parcel1, parcel2, 0);
                    if (!bool && IHwPrintDiscovery.Stub.getDefaultImpl() != null) {
                        IHwPrintDiscovery.Stub.getDefaultImpl().startPrint(printJobInfo, callback);
                        return;
                    }
                    parcel2.readException();
                    return;
                } finally {
                    parcel2.recycle();
                    parcel1.recycle();
                }
            }

            /**
             * A null job is sent as a single 0 flag, and cancelPrint on the far side then receives
             * null.
             */
            public void cancelPrint(PrintJobInfo printJobInfo) throws RemoteException {
                Parcel parcel1 = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();
                try {
                    parcel1.writeInterfaceToken("com.hihonor.print.IHwPrintDiscovery");
                    if (printJobInfo != null) {
                        parcel1.writeInt(1);
                        printJobInfo.writeToParcel(parcel1, 0);
                    } else {
                        parcel1.writeInt(0);
                    }
                    boolean bool = this.mRemote.transact(6, parcel1, parcel2, 0);
                    if (!bool && IHwPrintDiscovery.Stub.getDefaultImpl() != null) {
                        IHwPrintDiscovery.Stub.getDefaultImpl().cancelPrint(printJobInfo);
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
     * Every method does nothing and asBinder returns null, so an instance cannot be sent over
     * Binder as a callback. It can still be passed to setDefaultImpl.
     */
    public static class Default implements IHwPrintDiscovery {
        public IBinder asBinder() {
            return null;
        }

        public void cancelPrint(PrintJobInfo printJobInfo) throws RemoteException {}

        public void startDiscovery(IHwPrintDiscoveryCallback callback) throws RemoteException {}

        public void startPrint(PrintJobInfo printJobInfo, IHwPrintStatusCallback callback) throws RemoteException {}

        public void startTrackDevice(HwPrinterInfo printerInfo, long interval, ITrackedDeviceInfoChange listener) throws RemoteException {}

        public void stopDiscovery() throws RemoteException {}

        public void stopTrackDevice(HwPrinterInfo printerInfo) throws RemoteException {}
    }
}
