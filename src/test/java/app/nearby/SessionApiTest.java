/*
 * Drives the session API end to end against a simulated data bus. Two session servers are created
 * in this app, and a session is opened from one to the other. Bytes or a file go over it, and then
 * it is closed or its device goes offline. Each server's listener puts what it hears into a
 * blocking queue, which the tests poll in order. Synchronous opens and closes go through a worker
 * thread, because the API refuses them on the main thread.
 */
package app.nearby;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import channel.SessionAttribute;

import host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SessionApiTest {
    /** What a session server's listener was told, in order. */
    static class Events implements TransferListener {
        /**
         * Holds sessions from getState, byte arrays from onBodyReceived and strings from
         * onSessionClosed, so a test tells the event kind by the element's type.
         */
        final BlockingQueue<Object> got = new LinkedBlockingQueue<>();

        /**
         * Recording the session here is how the tests see that a session reached this side; the 0
         * is the answer to the state query.
         */
        @Override public int getState(Session session) { got.add(session); return 0; }
        @Override public void onBodyReceived(Session session, byte[] body) { got.add(body); }
        @Override public void onSessionClosed(Session session) { got.add("closed " + session.getPeerDeviceId()); }
        @Override public void onResultCode(Session session, int code) { }
        @Override public void onDataWritten(Session session, byte[] data) { }
        @Override public void onDataRead(Session session, byte[] data) { }
        @Override public void onStateChanged(Session session, int state, int tag) { }
        @Override public void onHeaderReceived(Session session, byte[] header) { }
        @Override public void onRangeRequested(Session session, int code, int idx) { }
        @Override public void onRangeCompleted(Session session, int code, int idx) { }
        @Override public void onPayloadSent(Session session, byte[] data) { }
        @Override public void onRangeResumed(Session session, int code, int idx) { }
        @Override public void onRangeFailed(Session session, int code, int idx) { }

        Object next() throws InterruptedException {
            // Gives null after five seconds without an event, so a missing event fails an assert
            // instead of hanging the test.
            return got.poll(5, TimeUnit.SECONDS);
        }
    }

    private final Events sender = new Events();
    private final Events receiver = new Events();

    @Before
    public void setUp() {
        // Every device an open or offline test names must be on the bus first.
        for (String node : new String[] {"peer-01", "phone-9", "pad-3"}) {
            Host.dataBus().addDevice(node, null, false); // devices that run this same app
        }
    }

    /** Runs off the main thread, as the session API asks of its callers. */
    private static <T> T worker(Callable<T> call) throws Exception {
        // get waits at most 30 seconds and rethrows a failure of the call wrapped in an
        // ExecutionException.
        return Executors.newSingleThreadExecutor().submit(call).get(30, TimeUnit.SECONDS);
    }

    @Test
    public void opensASessionSendsBytesAndCloses() throws Exception {
        assertEquals(0, SessionApi.createSessionServer("com.example.share", "sender", sender));
        assertEquals(0, SessionApi.createSessionServer("com.example.share", "receiver", receiver));

        Session session = worker(() -> SessionApi.openSession("sender", "receiver", "peer-01", new SessionAttribute(1)));
        assertNotNull(session);
        assertEquals("sender", session.getName());
        assertEquals("peer-01", session.getPeerDeviceId());
        // Both servers' listeners hear of the new session, each on its own queue.
        assertTrue(receiver.next() instanceof Session);
        assertTrue(sender.next() instanceof Session);

        byte[] text = "hello over the bus".getBytes(StandardCharsets.UTF_8);
        assertTrue(session.sendBytes(text) >= 0);
        assertArrayEquals(text, (byte[]) receiver.next());

        assertEquals(0, session.leaseSession(10));
        // A second lease on the same session gives -1 where the first gave 0.
        assertEquals(-1, session.leaseSession(11));

        assertEquals(0, (int) worker(() -> SessionApi.closeSession(session)));
        // The receiver's own session reports its peer as local, and that is what its close notice
        // carries.
        assertEquals("closed local", receiver.next());
        // Once closed, sending gives a negative result and leasing gives -1.
        assertTrue(session.sendBytes(text) < 0);
        assertEquals(-1, session.leaseSession(5));
    }

    @Test
    public void aSynchronousOpenIsRefusedOnTheMainThread() {
        assertEquals(0, SessionApi.createSessionServer("com.example.share", "main-a", sender));
        assertEquals(0, SessionApi.createSessionServer("com.example.share", "main-b", receiver));
        // On the main thread the open returns null at once, the refusal is read back as a status
        // code, and no listener hears anything.
        assertNull(SessionApi.openSession("main-a", "main-b", "peer-01", new SessionAttribute(1)));
        assertEquals(600022, SessionApi.queryServerStatus());
        assertNull(sender.got.peek());
    }

    @Test
    public void anOpenToNoServerFailsWithTheOpenError() throws Exception {
        assertEquals(0, SessionApi.createSessionServer("com.example.share", "lonely", sender));
        assertNull(worker(() -> SessionApi.openSession("lonely", "nobody", "peer-01", new SessionAttribute(1))));
        // Opening to a server name nobody created fails with its own status code, not the
        // main-thread one.
        assertEquals(400003, SessionApi.queryServerStatus());
    }

    @Test
    public void aServerNameIsTakenOnceUntilRemoved() {
        assertEquals(0, SessionApi.createSessionServer("com.example.share", "twice", sender));
        // The same name is refused even with another listener, until it is removed.
        assertEquals(-1, SessionApi.createSessionServer("com.example.share", "twice", receiver));
        assertEquals(0, SessionApi.removeSessionServer("com.example.share", "twice"));
        assertEquals(0, SessionApi.createSessionServer("com.example.share", "twice", receiver));
    }

    @Test
    public void aFileArrivesInTheServersRootDirUnderALongNonLatinName() throws Exception {
        File root = new File(Host.app().getFilesDir(), "received");
        assertEquals(0, SessionApi.createSessionServer("com.example.share", "files-a", sender));
        // Only the receiving server gets a root directory, and files it receives land there under
        // the names the sender gives.
        assertEquals(0, SessionApi.createSessionServerWithRoot("com.example.share", "files-b", receiver, root.getPath()));
        Session session = worker(() -> SessionApi.openSession("files-a", "files-b", "peer-01", new SessionAttribute(1)));
        assertNotNull(session);
        File file = new File(Host.app().getCacheDir(), "note.txt");
        Files.write(file.toPath(), "some text".getBytes(StandardCharsets.UTF_8));
        // ten characters of three UTF-8 bytes each: the file list outgrows two bytes a character
        String name = "\u4f60\u597d\u4e16\u754c\u4f60\u597d\u4e16\u754c\u4f60\u597d.txt";
        // The paths and names are parallel lists, and 0 means the send was accepted, not that the
        // file has arrived.
        assertEquals(0, session.sendFile(Arrays.asList(file.getPath()), Arrays.asList(name)));
        File arrived = new File(root, name);
        Host.run(100); // the file goes over the bus's own thread
        assertEquals("some text", new String(Files.readAllBytes(arrived.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void aDeviceGoingOfflineClosesOnlyItsSessions() throws Exception {
        assertEquals(0, SessionApi.createSessionServer("com.example.share", "off-a", sender));
        assertEquals(0, SessionApi.createSessionServer("com.example.share", "off-b", receiver));
        Session toPhone = worker(() -> SessionApi.openSession("off-a", "off-b", "phone-9", new SessionAttribute(1)));
        Session toPad = worker(() -> SessionApi.openSession("off-a", "off-b", "pad-3", new SessionAttribute(1)));
        assertNotNull(toPhone);
        assertNotNull(toPad);

        Host.dataBus().deviceOffline("phone-9");
        Object closed;
        // Open notices still queued for the sender are skipped, so the first other event must be
        // the phone's close.
        while ((closed = sender.next()) instanceof Session) {
            // the open notices come first
        }
        assertEquals("closed phone-9", closed);
        assertTrue(toPad.isAlive());
    }
}
