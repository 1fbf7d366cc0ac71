package com.hihonor.print;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Stand-in for the print SDK's print-status callback interface: the binder the app hands the print
 * service with a print request. Only its binder form is used by the app.
 */
public interface IHwPrintStatusCallback extends IInterface {
    abstract class Stub extends Binder implements IHwPrintStatusCallback {
        private static final String DESCRIPTOR = "com.hihonor.print.IHwPrintStatusCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IHwPrintStatusCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IHwPrintStatusCallback ? (IHwPrintStatusCallback) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
