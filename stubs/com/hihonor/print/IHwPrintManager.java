package com.hihonor.print;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the print service's manager interface (print SDK): printer discovery, printing a job
 * with the app's job adapter and a status callback, and cancelling. The service and the app share the
 * host's process, so the binder is always the local object.
 */
public interface IHwPrintManager extends IInterface {
    void startDiscovery(IHwPrintDiscoveryCallback callback) throws RemoteException;

    void stopDiscovery(IHwPrintDiscoveryCallback callback) throws RemoteException;

    void print(HwPrintJob printJob, HwPrinterInfo printerInfo, IHwPrintJobAdapter adapter,
            IHwPrintJobChangeCallback callback) throws RemoteException;

    void cancelPrint(HwPrintJob printJob) throws RemoteException;

    abstract class Stub extends Binder implements IHwPrintManager {
        private static final String DESCRIPTOR = "com.hihonor.print.IHwPrintManager";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IHwPrintManager asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IHwPrintManager ? (IHwPrintManager) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
