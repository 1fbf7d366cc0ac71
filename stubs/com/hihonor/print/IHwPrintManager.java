package com.hihonor.print;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the print service's manager interface (com.hihonor.printservice, action
 * com.hihonor.print.PRINT_MANAGER_SERVICE): printer discovery, printing a job whose files the app
 * hands over through the job adapter, and cancelling a job. The Stub works in-process.
 */
public interface IHwPrintManager extends IInterface {
    void startDiscovery(IHwPrintDiscoveryCallback callback) throws RemoteException;

    void stopDiscovery(IHwPrintDiscoveryCallback callback) throws RemoteException;

    void print(HwPrintJob printJob, HwPrinterInfo printerInfo, IHwPrintJobAdapter jobAdapter,
            IHwPrintJobChangeCallback callback) throws RemoteException;

    void cancelPrint(HwPrintJob printJob) throws RemoteException;

    /** The Binder side; asInterface answers the local object (app and service share one process here). */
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
