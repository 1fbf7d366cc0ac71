/*
 * Feeds frames built here into a receiving proxy channel and checks which bodies reach the session
 * listener. Each test opens a sender and a receiver channel built with one shared key. The sender
 * is used only to seal payloads. A frame is a 16-byte little-endian header of a fixed first word,
 * sequence, a zero word and sealed length, then the sealed bytes. Priority channels take frames
 * cut into slices, each with its own header.
 */
package channel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import app.nearby.Session;
import app.nearby.SessionImpl;
import app.nearby.TransferListener;

import host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The receive rules of a proxy channel: packet headers, sequence window, coalesced and split packets, slices. */
@RunWith(RobolectricTestRunner.class)
public class StubChannelTest {
    /**
     * Both channels get this same key, so the receiver can open what the sender seals.
     */
    private static final byte[] KEY = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);

    private final List<String> received = new ArrayList<>();
    private StubChannel sender;
    private StubChannel receiver;
    private SessionImpl session;

    @Before
    public void setUp() {
        Host.system();
    }

    private static StubChannel channel(long id, boolean priority) {
        // HAS_PRIORITY is the one property the tests vary; only the slice test opens with true.
        String prop = "{\"PEER_DEVICE_ID\":\"peer\",\"PEER_UID\":1,\"PEER_PID\":1,\"MY_BUS_NAME\":\"me\","
                + "\"GROUP_ID\":\"\",\"BUS_VERSION\":1,\"ROUTE_TYPE\":1,\"HAS_PRIORITY\":" + priority + "}";
        Parcel parcel = Parcel.obtain();
        parcel.writeLong(id);
        parcel.writeInt(0);
        parcel.writeByteArray(KEY);
        parcel.writeString(prop);
        parcel.writeInt(0);
        parcel.writeInt(-1);
        // Rewinds so the creator reads the fields from the start, in the order they were written.
        parcel.setDataPosition(0);
        StubChannel channel = StubChannel.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return channel;
    }

    private void open(boolean priority) {
        sender = channel(1, priority);
        receiver = channel(2, priority);
        session = new SessionImpl();
        // Frames given to this session go through the receiver channel, and its bodies reach the
        // listener below.
        session.setChannel(receiver);
        session.setEventListener((TransferListener) java.lang.reflect.Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {TransferListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onBodyReceived")) {
                        received.add(new String((byte[]) args[1], StandardCharsets.UTF_8));
                    }
                    // Methods returning int get 0 and all others null, so any listener call is
                    // answered without failing on unboxing a null.
                    return method.getReturnType() == int.class ? 0 : null;
                }));
    }

    /** A frame as a channel sends it: 16-byte little-endian header, then the sealed payload. */
    private byte[] frame(int seq, String text) {
        byte[] plain = text.getBytes(StandardCharsets.UTF_8);
        // The sequence is passed to encrypt as well as written into the header.
        byte[] sealed = sender.encrypt(plain, 0, plain.length, seq);
        ByteBuffer frame = ByteBuffer.allocate(16 + sealed.length).order(ByteOrder.LITTLE_ENDIAN);
        // For example, a 20-byte sealed payload gives a 36-byte frame.
        frame.putInt(0xBABEFACE).putInt(seq).putInt(0).putInt(sealed.length).put(sealed);
        return frame.array();
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] both = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, both, a.length, b.length);
        return both;
    }

    /** A priority-lane slice: lane, slice count, slice index, padding, then the slice's bytes. */
    private static byte[] slice(int count, int index, byte[] part) {
        ByteBuffer b = ByteBuffer.allocate(16 + part.length).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(0).putInt(count).putInt(index).putInt(0).put(part);
        return b.array();
    }

    @Test
    public void lateSequencesAreTakenOnceAndReplaysStayDroppedWhenTheWindowMoves() {
        open(false);
        receiver.receiveData(session, frame(1, "1"));
        receiver.receiveData(session, frame(3, "3"));
        // Late sequence 2 is still in the window, so it is delivered after 3, and the repeats of 2
        // and 3 that follow are dropped.
        receiver.receiveData(session, frame(2, "2"));
        receiver.receiveData(session, frame(2, "2"));
        receiver.receiveData(session, frame(3, "3"));
        assertEquals(Arrays.asList("1", "3", "2"), received);
        // the window holds 5000 sequences; the next one moves it on
        for (int seq = 4; seq <= 5001; seq++) {
            receiver.receiveData(session, frame(seq, Integer.toString(seq)));
        }
        // Once the window has moved past 10, that old sequence stays dropped, as does the repeat
        // of 5001.
        receiver.receiveData(session, frame(10, "10"));
        receiver.receiveData(session, frame(5001, "5001"));
        receiver.receiveData(session, frame(5002, "5002"));
        // Sequences 1 to 5001 give 5001 bodies, so 5001 sits at index 5000 and 5002 at index 5001.
        assertEquals(5002, received.size());
        assertEquals("5001", received.get(5000));
        assertEquals("5002", received.get(5001));
    }

    @Test
    public void aBadMagicOrATamperedPayloadIsRefused() {
        open(false);
        byte[] badMagic = frame(1, "one");
        badMagic[0] ^= 1;
        // One flipped bit in the first word makes receiveData return -1.
        assertEquals(-1, receiver.receiveData(session, badMagic));
        byte[] tampered = frame(2, "two");
        // One flipped byte at the end of the sealed payload also gives -1, and no body reaches the
        // listener.
        tampered[tampered.length - 1] ^= 1;
        assertEquals(-1, receiver.receiveData(session, tampered));
        assertTrue(received.isEmpty());
    }

    @Test
    public void coalescedAndSplitPacketsAreReassembled() {
        open(false);
        byte[] both = concat(frame(1, "first"), frame(2, "second"));
        byte[] third = frame(3, "third");
        // two whole frames and the first 10 bytes (a clipped header) of the next, then the rest
        assertEquals(0, receiver.receiveData(session, concat(both, Arrays.copyOf(third, 10))));
        assertEquals(Arrays.asList("first", "second"), received);
        // The clipped header was held back, not refused, and its rest completes the third frame.
        assertEquals(0, receiver.receiveData(session, Arrays.copyOfRange(third, 10, third.length)));
        assertEquals(Arrays.asList("first", "second", "third"), received);
    }

    @Test
    public void slicesJoinInOrderAndAnOutOfOrderSliceDropsTheMessage() {
        open(true);
        byte[] whole = frame(1, "sliced message");
        // The first slice holds the 16-byte frame header and 4 payload bytes, and the second holds
        // the rest.
        byte[] head = Arrays.copyOf(whole, 20);
        byte[] tail = Arrays.copyOfRange(whole, 20, whole.length);
        receiver.receiveData(session, slice(2, 0, head));
        receiver.receiveData(session, slice(2, 1, tail));
        assertEquals(Arrays.asList("sliced message"), received);

        byte[] next = frame(2, "lost");
        byte[] mid = Arrays.copyOfRange(next, 10, 20);
        // Slice 2 comes before slice 1, so this three-slice message is dropped and only the
        // earlier one remains.
        receiver.receiveData(session, slice(3, 0, Arrays.copyOf(next, 10)));
        receiver.receiveData(session, slice(3, 2, Arrays.copyOfRange(next, 20, next.length)));
        receiver.receiveData(session, slice(3, 1, mid));
        assertEquals(1, received.size());
    }

    @Test
    public void aHeaderWithNoPayloadLengthIsNotAHeader() {
        byte[] header = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(0xBABEFACE).putInt(1).putInt(0).putInt(0).array();
        // A zero in the length word makes parse return null, even with the right first word.
        assertNull(PacketHeader.parse(header, 0, 16));
    }
}
