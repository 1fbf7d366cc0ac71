/*
 * Drives the share-service proxy against a fake one-touch client and checks what reaches it. setUp
 * wraps the client stub in a plain Binder whose onTransact forwards to the stub, so each proxy
 * call is marshalled into a Parcel and unmarshalled as a cross-process call would be. The client
 * records most callbacks as a text line in calls. A Receiver built from a device Bundle stands in
 * for the incoming transfer and supplies the sender's summary, protocol and type. The proxy is a
 * shared singleton, so the session set by sendPreviewInfo decides which later dispatchShare calls
 * are delivered.
 */
package app.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import app.onetouch.ipc.OneTouchWidgetCallback;

import com.hihonor.nearbysdk.DTCP.IDTCPReceiver;
import com.hihonor.nearbysdk.DTCP.ITransmitCallback;
import com.hihonor.nearbysdk.DTCP.fileinfo.BaseFilePreviewInfo;
import com.hihonor.nearbysdk.NearbyDevice;

import host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The share service's side of the one-touch client: what it tells the client about incoming shares. */
@RunWith(RobolectricTestRunner.class)
public class TalroRelInterfaceProxyTest {
    /** The one-touch client, reached as another process would reach it: through its binder. */
    private static class Client extends OneTouchWidgetCallback.OneTouchWidgetCallbackStub {
        /**
         * One line per recorded callback, in arrival order. isPackageBlocked is the only callback
         * that records nothing, so tests that count calls see the allowed checks but never the
         * blocked ones.
         */
        final List<String> calls = new ArrayList<>();
        /**
         * Extras of the last onWidgetUpdated call; a null Bundle sent by the proxy arrives here as
         * null.
         */
        Bundle lastExtras;
        /**
         * Both summaries start empty, so until a test sets them no sender summary matches and the
         * client neither blocks nor allows anyone.
         */
        String blockedSummary = "";
        String allowedSummary = "";

        @Override
        public boolean isPackageAllowed(String summary, String shareProtocol, int deviceType) {
            calls.add("allowed " + summary + " " + shareProtocol + " " + deviceType);
            // Allowed only on an exact summary match; while allowedSummary is still empty, the
            // check for "peer-7" returns false.
            return allowedSummary.equals(summary);
        }

        @Override
        public boolean isPackageBlocked(String summary, String shareProtocol, int deviceType) {
            return blockedSummary.equals(summary);
        }

        @Override
        public void onWidgetUpdated(String target, int state, int transferFileLength, Bundle extras) {
            calls.add("updated " + target + " " + state + " " + transferFileLength);
            lastExtras = extras;
        }

        @Override
        public void onWidgetSizeChanged(int removeSession, int virtualIdentifier) {
            // Recorded under the prefix ios, which is the line the allowed-sender test looks for.
            calls.add("ios " + removeSession + " " + virtualIdentifier);
        }

        @Override
        public void onWidgetDataChanged(Bundle extras) {
            calls.add("data");
        }

        @Override
        public void onWidgetClicked(String summary, int state, int progress) {
            calls.add("device " + summary + " " + state + " " + progress);
        }
    }

    /**
     * Transfer handle whose only behaviour is to report its sender; confirm, reject and
     * cancelReceive do nothing, so whatever the proxy calls on them changes no state.
     */
    private static class Receiver extends IDTCPReceiver.Stub {
        final NearbyDevice sender;

        Receiver(NearbyDevice sender) {
            this.sender = sender;
        }

        @Override
        public NearbyDevice getSenderDevice() {
            return sender;
        }

        @Override
        public void confirm(String saveDir, ITransmitCallback callback) {
        }

        @Override
        public void reject() {
        }

        @Override
        public void cancelReceive() {
        }
    }

    private final Client client = new Client();
    private final TalroRelInterfaceProxy proxy = TalroRelInterfaceProxy.getInstance();
    private Receiver receiver;

    @Before
    public void setUp() {
        Host.system();
        // Every transaction on this binder is forwarded to the client stub. asInterface finds no
        // local interface on a plain Binder and hands back a proxy that writes arguments into
        // Parcels instead of calling the stub directly.
        IBinder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return client.transact(code, data, reply, flags);
            }
        };
        proxy.setShareService(OneTouchWidgetCallback.OneTouchWidgetCallbackStub.asInterface(remote));
        // The sender as the nearby layer describes it: summary "peer-7", protocol "dtcp" and type
        // 1 are the values the allowed and blocked checks later receive.
        Bundle device = new Bundle();
        device.putString("Summary", "peer-7");
        device.putString("DeviceName", "Mia's phone");
        device.putString("ShareProtocol", "dtcp");
        device.putInt("DeviceType", 1);
        receiver = new Receiver(new NearbyDevice(device));
    }

    @Test
    public void previewOfAnIncomingShareReachesTheClient() {
        BaseFilePreviewInfo preview = new BaseFilePreviewInfo("Mia", "file", "notes.txt", 2048, 1, "", "");
        // With the fourth argument false and the last true, the client gets state 101 with length
        // 0 and a full preview. The preview holds the file name, count, sender name, the device
        // name from the Bundle, same-account flag 1, the file-type flag and the protocol.
        assertTrue(proxy.sendPreviewInfo(Host.app(), "session-1", preview, false, receiver, true));

        assertEquals("updated session-1 101 0", client.calls.get(client.calls.size() - 1));
        Bundle extras = client.lastExtras;
        assertEquals("notes.txt", extras.getString("fileName"));
        assertEquals(1, extras.getInt("fileNum"));
        assertEquals("Mia", extras.getString("senderName"));
        assertEquals("Mia's phone", extras.getString("sendDeviceName"));
        assertEquals(1, extras.getInt("isSameAccount"));
        assertTrue(extras.getBoolean("isFileType"));
        assertEquals("dtcp", extras.getString("ShareProtocol"));
        // The session just previewed becomes the proxy's current target.
        assertTrue(proxy.isCurrentTarget("session-1"));
    }

    @Test
    public void stateOfAnotherSessionIsNotSent() {
        BaseFilePreviewInfo preview = new BaseFilePreviewInfo("Mia", "file", "notes.txt", 2048, 1, "", "");
        // Previewing session-1 makes it the current target; the calls this causes are cleared, so
        // the next assertions see only what dispatchShare sends.
        proxy.sendPreviewInfo(Host.app(), "session-1", preview, true, receiver, false);
        client.calls.clear();

        // A state for session-2 is refused with false and never reaches the client. The same state
        // for session-1 is delivered as "updated session-1 102 10", with the null extras passed
        // through unchanged.
        assertFalse(proxy.dispatchShare("session-2", 102, 10, null));
        assertTrue(client.calls.isEmpty());
        assertTrue(proxy.dispatchShare("session-1", 102, 10, null));
        assertEquals("updated session-1 102 10", client.calls.get(0));
        assertNull(client.lastExtras);
    }

    @Test
    public void newOneTouchPreviewCarriesOnlyTheAccountAndSenderKind() {
        BaseFilePreviewInfo preview = new BaseFilePreviewInfo("Mia", "file", "notes.txt", 2048, 1, "", "");
        // Compared with the first preview, the fourth argument true and the last false give a
        // Bundle without fileName and with isSameAccount 0. NearbyDevType is 1, the DeviceType the
        // sender's Bundle carried.
        proxy.sendPreviewInfo(Host.app(), "session-3", preview, true, receiver, false);

        Bundle extras = client.lastExtras;
        assertEquals(0, extras.getInt("isSameAccount"));
        assertFalse(extras.containsKey("fileName"));
        assertEquals(1, extras.getInt("NearbyDevType"));
    }

    @Test
    public void receiveIsRejectedOnlyForTheSenderTheClientBlocks() {
        // isNeedRejectReceive asks the client with the receiver's sender summary, so only a
        // blocked summary equal to "peer-7" rejects. A null receiver is never rejected.
        client.blockedSummary = "peer-7";
        assertTrue(proxy.isNeedRejectReceive(receiver));
        client.blockedSummary = "peer-8";
        assertFalse(proxy.isNeedRejectReceive(receiver));
        assertFalse(proxy.isNeedRejectReceive(null));
    }

    @Test
    public void iosLinkStateGoesOnlyToAnAllowedSender() {
        // The proxy first asks isPackageAllowed; with no allowed summary the answer is false and
        // only that check is recorded. Once "peer-7" is allowed, the second send records the check
        // again and then the status. calls then holds allowed, allowed, "ios 1 5", so the status
        // sits at index 2.
        proxy.sendIosConnectStatus(receiver.sender, 1, 5);
        assertEquals(List.of("allowed peer-7 dtcp 1"), client.calls);
        client.allowedSummary = "peer-7";
        proxy.sendIosConnectStatus(receiver.sender, 1, 5);
        assertEquals("ios 1 5", client.calls.get(2));
    }
}
