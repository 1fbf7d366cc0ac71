/*
 * Defines a single-call Binder callback that reports an int status with a print-job object that
 * may be null. Proxy sends the status, a presence flag and the job as transaction 1.
 * Stub.onTransact reads them back in that order and calls onStatus on the subclass. asInterface
 * chooses between the in-process Stub and a new Proxy, and the static fallback and Default follow
 * the same pattern as the other interfaces.
 */
package com.hihonor.print;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IHwPrintJobChangeCallback extends IInterface {
    void onStatus(int status, HwPrintJob printJob) throws RemoteException;

    public static abstract class Stub extends Binder implements IHwPrintJobChangeCallback {
        private static final String DESCRIPTOR = "com.hihonor.print.IHwPrintJobChangeCallback";

        static final int TRANSACTION_onStatus = 1;

        public static IHwPrintJobChangeCallback getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }

        public static boolean setDefaultImpl(IHwPrintJobChangeCallback impl) {
            if (Stub.Proxy.sDefaultImpl == null && impl != null) {
                Stub.Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public Stub() {
            attachInterface(this, "com.hihonor.print.IHwPrintJobChangeCallback");
        }

        public static IHwPrintJobChangeCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iInterface = binder.queryLocalInterface("com.hihonor.print.IHwPrintJobChangeCallback");
            if (iInterface != null && iInterface instanceof IHwPrintJobChangeCallback)
                return (IHwPrintJobChangeCallback)iInterface;
            return new Stub.Proxy(binder);
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Handles code 1 and the descriptor query itself and hands every other code to
         * Binder.onTransact.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != 1) {
                if (code != 1598968902)
                    return super.onTransact(code, data, reply, flags);
                reply.writeString("com.hihonor.print.IHwPrintJobChangeCallback");
                return true;
            }
            HwPrintJob hwPrintJob;
            data.enforceInterface("com.hihonor.print.IHwPrintJobChangeCallback");
            // The status comes first and then the flag that says whether a job follows. For
            // example, int 2 then int 1 then the job's fields produce onStatus(2, job), while a 0
            // flag gives a null job.
            int status = data.readInt();
            if (data.readInt() != 0) {
                hwPrintJob = HwPrintJob.CREATOR.createFromParcel(data);
            } else {
                hwPrintJob = null;
            }
            onStatus(status, hwPrintJob);
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements IHwPrintJobChangeCallback {
            public static IHwPrintJobChangeCallback sDefaultImpl;

            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return "com.hihonor.print.IHwPrintJobChangeCallback";
            }

            /**
             * The job is written with writeToParcel, so the far side must rebuild it with
             * HwPrintJob.CREATOR, reading the fields in the same order.
             */
            public void onStatus(int status, HwPrintJob printJob) throws RemoteException {
                Parcel parcel1 = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();
                try {
                    parcel1.writeInterfaceToken("com.hihonor.print.IHwPrintJobChangeCallback");
                    parcel1.writeInt(status);
                    if (printJob != null) {
                        parcel1.writeInt(1);
                        printJob.writeToParcel(parcel1, 0);
                    } else {
                        parcel1.writeInt(0);
                    }
                    boolean bool = this.mRemote.transact(1, parcel1, parcel2, 0);
                    // If the remote object does not handle the code, the call is forwarded to the
                    // shared fallback when one has been set through Stub.setDefaultImpl.
                    if (!bool && IHwPrintJobChangeCallback.Stub.getDefaultImpl() != null) {
                        IHwPrintJobChangeCallback.Stub.getDefaultImpl().onStatus(status, printJob);
                        return;
                    }
                    // This rethrows any exception that the stub side wrote into the reply instead
                    // of its no-exception marker.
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
     * Does nothing on onStatus and returns a null binder, so it works only in the local process.
     */
    public static class Default implements IHwPrintJobChangeCallback {
        public IBinder asBinder() {
            return null;
        }

        public void onStatus(int status, HwPrintJob printJob) throws RemoteException {}
    }
}
