/*
 * Declares a Binder callback for events where an external screen is not supported, along with a
 * stub that turns incoming transactions into calls on those callbacks. The stub checks each
 * parcel's interface token and then calls the callback matching the transaction code. Only code 7
 * carries an argument.
 */
package app.mibelor.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ExtScreenNotSupportListener extends IInterface {
    void onNotSupportStateChanged(boolean notSupported) throws RemoteException;

    void onEnterNotSupport() throws RemoteException;

    void onExitNotSupport() throws RemoteException;

    void onSwitchStart() throws RemoteException;

    void onSwitchEnd() throws RemoteException;

    void onHoverChanged() throws RemoteException;

    void onStateReset() throws RemoteException;

    /**
     * Attaching under the descriptor lets queryLocalInterface in the same process return this
     * object directly instead of a proxy.
     */
    abstract class ListenerStub extends Binder implements ExtScreenNotSupportListener {
        private static final String sDescripter = "com.hihonor.foldscreen.IExtScreenNotSupportListener";

        public ListenerStub() {
            attachInterface(this, sDescripter);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // INTERFACE_TRANSACTION is answered in the else branch by writing the descriptor,
            // which lets a caller check which interface the binder implements.
            if (code != INTERFACE_TRANSACTION) {
                // The codes follow neither the declaration order nor any other visible pattern: 1
                // onSwitchEnd, 2 onSwitchStart, 3 onStateReset, 4 onExitNotSupport, 5
                // onHoverChanged, 6 onEnterNotSupport, 7 onNotSupportStateChanged. The sender must
                // use exactly these numbers.
                switch (code) {
                    case 1:
                        // enforceInterface rejects a parcel whose token differs from the
                        // descriptor before any callback runs.
                        data.enforceInterface(sDescripter);
                        onSwitchEnd();
                        reply.writeNoException();
                        return true;
                    case 2:
                        data.enforceInterface(sDescripter);
                        onSwitchStart();
                        reply.writeNoException();
                        return true;
                    case 3:
                        data.enforceInterface(sDescripter);
                        onStateReset();
                        reply.writeNoException();
                        return true;
                    case 4:
                        data.enforceInterface(sDescripter);
                        onExitNotSupport();
                        reply.writeNoException();
                        return true;
                    case 5:
                        data.enforceInterface(sDescripter);
                        onHoverChanged();
                        reply.writeNoException();
                        return true;
                    case 6:
                        data.enforceInterface(sDescripter);
                        onEnterNotSupport();
                        reply.writeNoException();
                        return true;
                    case 7:
                        data.enforceInterface(sDescripter);
                        // Any nonzero int becomes true, so 1 or -1 gives true and 0 gives false.
                        onNotSupportStateChanged(data.readInt() != 0);
                        reply.writeNoException();
                        return true;
                    default:
                        // Codes the switch does not know fall through to Binder's default
                        // handling.
                        return super.onTransact(code, data, reply, flags);
                }
            } else {
                reply.writeString(sDescripter);
                return true;
            }
        }

        @Override
        public IBinder asBinder() {
            // The stub is itself the Binder, so it returns itself.
            return this;
        }
    }
}
