/*
 * Callback interface through which the service reports a state code and a package string back to
 * its client. asInterface returns the local object when the binder lives in the same process;
 * otherwise it wraps the binder in a proxy. The proxy marshals notifyState as transaction 1 with
 * the interface token, the int and the string, then rethrows any exception sent back. If the
 * remote side does not handle the transaction and a static default implementation is set, the call
 * goes to that default instead.
 */
package com.hihonor.android.talrorel;

public interface IOneTouchTaskServiceCallback extends android.os.IInterface {

    void notifyState(int stateFlag, String invokerPackage) throws android.os.RemoteException;

    abstract class CallbackStub extends android.os.Binder implements IOneTouchTaskServiceCallback {

        public static IOneTouchTaskServiceCallback asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // Returns the implementation itself when the binder was attached in this process with
            // this descriptor, making the call a direct method call.
            android.os.IInterface iin = obj.queryLocalInterface("com.hihonor.android.talrorel.IOneTouchTaskServiceCallback");
            if (((iin != null) && (iin instanceof IOneTouchTaskServiceCallback))) {
                return ((IOneTouchTaskServiceCallback) iin);
            }
            // A new proxy is created on each call for remote binders.
            return new CallbackStub.CallbackProxy(obj);
        }

        public static IOneTouchTaskServiceCallback getDefaultImpl() {
            return CallbackStub.CallbackProxy.defaultImpl;
        }

        private static class CallbackProxy implements IOneTouchTaskServiceCallback {
            private android.os.IBinder remote;

            CallbackProxy(android.os.IBinder iBinder) {
                remote = iBinder;
            }

            public void notifyState(int stateFlag, String invokerPackage) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.hihonor.android.talrorel.IOneTouchTaskServiceCallback");
                    _data.writeInt(stateFlag);
                    _data.writeString(invokerPackage);
                    // Flags 0 make this a synchronous call that blocks until the reply parcel is
                    // filled.
                    boolean _status = remote.transact(1, _data, _reply, 0);
                    // A false status means the remote did not handle code 1; the default
                    // implementation, if set, then gets the same arguments and the reply is not
                    // read.
                    if ((!_status && (CallbackStub.getDefaultImpl() != null))) {
                        CallbackStub.getDefaultImpl().notifyState(stateFlag, invokerPackage);
                        return;
                    }
                    // Rethrows an exception the remote side wrote into the reply.
                    _reply.readException();
                } finally {
                    // Recycling in finally returns both parcels to the pool even when transact
                    // throws RemoteException.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public android.os.IBinder asBinder() {
                return remote;
            }

            /**
             * Static and shared by every proxy; while it is null there is no fallback.
             */
            public static IOneTouchTaskServiceCallback defaultImpl;
        }
    }
}
