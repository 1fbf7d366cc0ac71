/*
 * Receiving side of a Binder interface with three calls: register a callback, unregister it, and
 * send a command. onTransact checks the caller's interface token, reads the arguments in a fixed
 * order, then calls the abstract method a subclass implements and writes an empty no-exception
 * reply. Transaction 1 registers, 2 unregisters and 3 carries an int flag, a string, an optional
 * ShareData and an optional Bundle. A client must write these fields in exactly this order for the
 * reads to line up.
 */
package com.hihonor.android.talrorel;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import app.share.ShareData;

public interface IOneTouchTaskServiceBinder extends IInterface {
    void sendCommand(int flag, String msg, ShareData data, Bundle extra) throws RemoteException;
    void registerCallback(IOneTouchTaskServiceCallback callback) throws RemoteException;
    void unregisterCallback(IOneTouchTaskServiceCallback callback) throws RemoteException;

    abstract class OneTouchTaskServiceBinderStub extends Binder implements IOneTouchTaskServiceBinder {

        public OneTouchTaskServiceBinderStub() {
            // Registering the descriptor makes queryLocalInterface with the same string return
            // this object, so in-process callers skip marshalling.
            attachInterface(this, "com.hihonor.android.talrorel.IOneTouchTaskServiceBinder");
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the framework's descriptor query with the same string used for token
                // checks.
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString("com.hihonor.android.talrorel.IOneTouchTaskServiceBinder");
                    return true;
                case 1:
                    // enforceInterface throws SecurityException when the token written by the
                    // caller differs from this descriptor, so mismatched clients never reach the
                    // handlers.
                    data.enforceInterface("com.hihonor.android.talrorel.IOneTouchTaskServiceBinder");
                    // A null binder in the parcel gives a null callback here, and registerCallback
                    // receives that null unchanged.
                    IOneTouchTaskServiceCallback callback = IOneTouchTaskServiceCallback.CallbackStub.asInterface(data.readStrongBinder());
                    registerCallback(callback);
                    reply.writeNoException();
                    return true;
                case 2:
                    data.enforceInterface("com.hihonor.android.talrorel.IOneTouchTaskServiceBinder");
                    IOneTouchTaskServiceCallback callback2 = IOneTouchTaskServiceCallback.CallbackStub.asInterface(data.readStrongBinder());
                    unregisterCallback(callback2);
                    reply.writeNoException();
                    return true;
                case 3:
                    data.enforceInterface("com.hihonor.android.talrorel.IOneTouchTaskServiceBinder");
                    int msgFlag = data.readInt();
                    String msg = data.readString();
                    ShareData shareData;
                    // Presence marker: a nonzero int means a ShareData follows in the parcel, and
                    // zero means null with no payload to read.
                    if (data.readInt() != 0) {
                        shareData = ShareData.CREATOR.createFromParcel(data);
                    } else {
                        shareData = null;
                    }
                    Bundle extra;
                    // Same marker scheme for the Bundle; it is read after ShareData, so swapping
                    // the two reads would misparse every command.
                    if (data.readInt() != 0) {
                        extra = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        extra = null;
                    }
                    sendCommand(msgFlag, msg, shareData, extra);
                    reply.writeNoException();
                    return true;
                default:
                    // Unknown codes go to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
