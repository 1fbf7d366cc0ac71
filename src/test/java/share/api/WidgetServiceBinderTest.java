package share.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;

import host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The share API as an outside client uses it: its calls arrive as binder transactions at the
 * service's stub, and the discovery and send callbacks go back to the client's binders.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetServiceBinderTest {
    private static final String SERVICE = "com.hihonor.android.elnedor.shareapi.IHnShareWidgetServiceBinder";

    /** The outside client's callback binder: records "code device value" for each call it gets. */
    static class Client extends Binder {
        final List<String> calls = new ArrayList<>();
        final String descriptor;

        Client(String descriptor) {
            this.descriptor = descriptor;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            data.enforceInterface(descriptor);
            ShareDeviceInfo device = data.readInt() != 0 ? ShareDeviceInfo.CREATOR.createFromParcel(data) : null;
            String value = code == 5 && descriptor.endsWith("SendCallback")
                    ? Arrays.toString(data.createStringArray()) : descriptor.endsWith("SendCallback") ? "" + data.readInt() : "";
            calls.add(code + " " + (device == null ? null : device.getDeviceId()) + " " + value);
            reply.writeNoException();
            return true;
        }
    }

    /** The service side as the share service's binder would answer: found devices, then a send's outcome. */
    private final WidgetServiceBinder.WidgetServiceBinderStub service = new WidgetServiceBinder.WidgetServiceBinderStub() {
        @Override
        public int registerCallback(DiscoveryCallback callback, Bundle bundle) throws RemoteException {
            callback.onDeviceFound(new ShareDeviceInfo(1, "Laptop", "dev-42", 3, "HONOR", null), new Bundle());
            callback.onDeviceLost(new ShareDeviceInfo(0, "Ring", "ring-7", 9, "HONOR", null), null);
            return 0;
        }

        @Override
        public int queryStatus(Bundle bundle) {
            return 0;
        }

        @Override
        public int send(ShareDeviceInfo device, SendInfo sendInfo, SendCallback callback, Bundle bundle)
                throws RemoteException {
            callback.onProgress(device, 40, new Bundle());
            callback.onFilesReady(device, new String[] {"a.jpg", "b.txt"}, null);
            callback.onFailed(device, 7, null);
            callback.onCancelled(device, 8, null);
            callback.onCompleted(device, 2, null);
            return sendInfo == null ? -1 : 0;
        }
    };

    @Before
    public void setUp() {
        Host.system();
    }

    private int call(int code, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            service.transact(code, data, reply, 0);
            reply.readException();
            return reply.readInt();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Test
    public void discoveryAndSendCallbacksReachTheClient() throws RemoteException {
        Client discovery = new Client("com.hihonor.android.elnedor.shareapi.DiscoveryCallback");
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(SERVICE);
        data.writeStrongBinder(discovery);
        data.writeInt(0);
        assertEquals(0, call(1, data));
        assertEquals(Arrays.asList("1 dev-42 ", "2 ring-7 "), discovery.calls);

        Client sending = new Client("com.hihonor.android.elnedor.shareapi.SendCallback");
        data = Parcel.obtain();
        data.writeInterfaceToken(SERVICE);
        data.writeInt(1);
        new ShareDeviceInfo(1, "Laptop", "dev-42", 3, "HONOR", null).writeToParcel(data, 0);
        data.writeInt(1);
        new SendInfo().writeToParcel(data, 0);
        data.writeStrongBinder(sending);
        data.writeInt(0);
        assertEquals(0, call(3, data));
        // progress 1, files ready 5, failed 3, cancelled 4, completed 2: codes do not follow declaration order
        assertEquals(Arrays.asList("1 dev-42 40", "5 dev-42 [a.jpg, b.txt]", "3 dev-42 7", "4 dev-42 8",
                "2 dev-42 2"), sending.calls);
    }

    @Test
    public void aCallWithAnotherInterfaceTokenIsRefused() throws RemoteException {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken("some.other.Interface");
        data.writeInt(0);
        try {
            call(2, data);
            fail("the stub answered a call meant for another interface");
        } catch (SecurityException expected) {
            assertNotNull(expected.getMessage());
        }
    }
}
