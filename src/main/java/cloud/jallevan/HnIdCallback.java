/*
 * Receiving side of a binder callback interface through which an account service reports results.
 * Each result kind has its own method, and the abstract stub turns incoming transactions into
 * calls of those methods. The stub registers itself under its descriptor at construction, so a
 * same-process lookup finds the object directly. onTransact checks the interface token on every
 * call, reads the arguments in the order the sender wrote them, calls the matching method and
 * writes a no-exception reply.
 */
package cloud.jallevan;

import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface HnIdCallback extends IInterface {
    void onAccountInfo(int code, Bundle bundle) throws RemoteException;

    void onBundleResult(int code, Bundle bundle) throws RemoteException;

    void onIntentResult(int code, Intent intent) throws RemoteException;

    void onMessage(int code, String message) throws RemoteException;

    void onRequestError(int code, String message) throws RemoteException;

    void onStatusChanged(int code) throws RemoteException;

    void onTokenResult(int code, String message) throws RemoteException;

    void onUserInfo(int code, Bundle bundle) throws RemoteException;

    public static abstract class HnIdCallbackStub extends Binder implements HnIdCallback {
        /**
         * Registering here is what lets queryLocalInterface return this object instead of building
         * a proxy.
         */
        public HnIdCallbackStub() {
            attachInterface(this, "com.hihonor.cloudservice.IHnIDCallback");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // 1598968902 is the interface descriptor query
            if (code != 1598968902) {
                Bundle bundle = null;
                Intent intent = null;
                // Transaction codes: 1 bundle result, 2 intent result, 3 status change, 4 account
                // info, 5 token, 6 message, 7 user info, 8 request error. The sender must use the
                // same numbers.
                switch (code) {
                    case 1:
                        // Checks the interface token first, and rejects a parcel written for
                        // another interface.
                        data.enforceInterface("com.hihonor.cloudservice.IHnIDCallback");
                        int bundleResultCode = data.readInt();
                        // An int flag comes before each optional parcelable: 0 means null.
                        // Example: data [token, 7, 1, bundle] calls onBundleResult(7, bundle).
                        if (data.readInt() != 0) {
                            bundle = Bundle.CREATOR.createFromParcel(data);
                        }
                        onBundleResult(bundleResultCode, bundle);
                        reply.writeNoException();
                        return true;
                    case 2:
                        data.enforceInterface("com.hihonor.cloudservice.IHnIDCallback");
                        int intentResultCode = data.readInt();
                        if (data.readInt() != 0) {
                            intent = Intent.CREATOR.createFromParcel(data);
                        }
                        onIntentResult(intentResultCode, intent);
                        reply.writeNoException();
                        return true;
                    case 3:
                        data.enforceInterface("com.hihonor.cloudservice.IHnIDCallback");
                        // The status method takes a single int with no presence flag.
                        onStatusChanged(data.readInt());
                        reply.writeNoException();
                        return true;
                    case 4:
                        data.enforceInterface("com.hihonor.cloudservice.IHnIDCallback");
                        int accountInfoCode = data.readInt();
                        if (data.readInt() != 0) {
                            bundle = Bundle.CREATOR.createFromParcel(data);
                        }
                        onAccountInfo(accountInfoCode, bundle);
                        reply.writeNoException();
                        return true;
                    case 5:
                        data.enforceInterface("com.hihonor.cloudservice.IHnIDCallback");
                        // Java evaluates arguments left to right, so the int is read before the
                        // string, matching how they were written.
                        onTokenResult(data.readInt(), data.readString());
                        reply.writeNoException();
                        return true;
                    case 6:
                        data.enforceInterface("com.hihonor.cloudservice.IHnIDCallback");
                        onMessage(data.readInt(), data.readString());
                        reply.writeNoException();
                        return true;
                    case 7:
                        data.enforceInterface("com.hihonor.cloudservice.IHnIDCallback");
                        int userInfoCode = data.readInt();
                        if (data.readInt() != 0) {
                            bundle = Bundle.CREATOR.createFromParcel(data);
                        }
                        onUserInfo(userInfoCode, bundle);
                        reply.writeNoException();
                        return true;
                    case 8:
                        data.enforceInterface("com.hihonor.cloudservice.IHnIDCallback");
                        onRequestError(data.readInt(), data.readString());
                        reply.writeNoException();
                        return true;
                    // Unknown codes go to Binder.onTransact, which handles the framework's own
                    // transactions.
                    default:
                        return super.onTransact(code, data, reply, flags);
                }
            } else {
                // Answers with the descriptor so the caller can check which interface this binder
                // implements.
                reply.writeString("com.hihonor.cloudservice.IHnIDCallback");
                return true;
            }
        }
    }
}
