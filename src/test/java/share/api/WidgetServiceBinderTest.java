/*
 * Drives WidgetService's share API through its binder, the way another app would, under
 * Robolectric. bind() binds the service, wraps the returned binder in a ShareApiClient and
 * registers, so peers already in Host.nearby() get reported as "found". Each peer gets its own
 * folder, and the tests read the sent files back from it. Callbacks are recorded in order, as
 * strings in client.calls or in a list the test owns. Host.run is called after each step so the
 * service's work and callbacks happen before the assertions.
 */
package share.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.hihonor.android.elnedor.service.WidgetService;

import host.Host;
import host.ShareApiClient;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The share API as another app uses it: it binds WidgetService with the share-API action and calls the
 * service's binder through transactions; the devices are the nearby stand-in's peers.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetServiceBinderTest {
    /**
     * The action selects the share API, and the explicit component makes the bind reach
     * WidgetService; onBind and onUnbind are both given this same intent.
     */
    private final Intent intent = new Intent(ShareApiClient.ACTION)
            .setComponent(new ComponentName(Host.app(), WidgetService.class.getName()));

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Kept from bind() so a test can later call onUnbind on the same instance.
     */
    private Service service;

    /**
     * The order matters: bind, wrap the binder, let the connection settle, then register, which
     * must return 0. The final run gives discovery time to report peers that were added before the
     * call.
     */
    private ShareApiClient bind() throws Exception {
        service = Host.bindService(intent);
        ShareApiClient client = new ShareApiClient(service.onBind(intent));
        Host.run(1000);
        assertEquals(0, client.register());
        Host.run(2000);
        return client;
    }

    /**
     * Sources go in the temporary folder's root while peers receive into subfolders, so a received
     * copy never overwrites its source; JUnit removes the folder after each test.
     */
    private File file(String name, byte[] bytes) throws Exception {
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    @Test
    public void anotherAppFindsThePeersSendsTwoFilesWholeToOneAndHearsOfALostOne() throws Exception {
        File laptop = folder.newFolder("laptop");
        Host.nearby().addPeer("Laptop", 3, "pc-01", laptop);
        Host.nearby().addPeer("Tablet", 2, "pad-02", folder.newFolder("tablet"));
        // A larger payload than the text file; seed 7 makes every run send the same bytes, which
        // the receiver's copy must match exactly.
        byte[] big = new byte[200_000];
        new Random(7).nextBytes(big);
        File a = file("a.txt", "first file".getBytes());
        File b = file("b.bin", big);
        ShareApiClient client = bind();
        // Both peers arrive as "found <id> <name>", in the order they were added.
        assertEquals(List.of("found pc-01 Laptop", "found pad-02 Tablet"), client.calls);

        client.calls.clear();
        assertEquals(0, client.send("pc-01", List.of(Uri.fromFile(a), Uri.fromFile(b))));
        Host.run(3000);
        assertArrayEquals("first file".getBytes(), Files.readAllBytes(new File(laptop, "a.txt").toPath()));
        assertArrayEquals(big, Files.readAllBytes(new File(laptop, "b.bin").toPath()));
        // The number of progress callbacks is not fixed, so the tail is read from the end. For
        // [progress 0, progress 50, progress 100, completed 2, ready [...]], n is 5 and n - 3 is
        // 2, which is "progress 100".
        int n = client.calls.size();
        assertEquals("progress 0", client.calls.get(0));
        assertEquals("progress 100", client.calls.get(n - 3));
        assertTrue(client.calls.get(n - 2), client.calls.get(n - 2).startsWith("completed "));
        // The received paths are listed in the order the URIs were sent.
        assertEquals("ready [" + new File(laptop, "a.txt") + ", " + new File(laptop, "b.bin") + "]", client.calls.get(n - 1));

        client.calls.clear();
        // Removing a peer yields exactly one "lost" callback carrying its id and name.
        Host.nearby().removePeer("pad-02");
        Host.run(500);
        assertEquals(List.of("lost pad-02 Tablet"), client.calls);

        // Once the other app unbinds, it hears of no more devices.
        service.onUnbind(intent);
        // A peer added after onUnbind produces no "found", so the recorded calls stay as they
        // were.
        Host.nearby().addPeer("Phone", 1, "ph-03", folder.newFolder("phone"));
        Host.run(500);
        assertEquals(List.of("lost pad-02 Tablet"), client.calls);
    }

    @Test
    public void anAppWhoseCallbacksAreTheApisOwnStubsHearsOfThePeerAndTheSend() throws Exception {
        Host.nearby().addPeer("Laptop", 3, "pc-01", folder.newFolder("laptop"));
        List<String> heard = new CopyOnWriteArrayList<>();
        // Subclasses of the API's own stub callbacks. onProgress records nothing, so only terminal
        // events appear in heard.
        DiscoveryCallback.DiscoveryCallbackStub discovery = new DiscoveryCallback.DiscoveryCallbackStub() {
            @Override
            public void onDeviceFound(ShareDeviceInfo deviceInfo, Bundle data) {
                heard.add("found " + deviceInfo.getDeviceId());
            }

            @Override
            public void onDeviceLost(ShareDeviceInfo deviceInfo, Bundle data) {
                heard.add("lost " + deviceInfo.getDeviceId());
            }
        };
        SendCallback.SendCallbackStub sending = new SendCallback.SendCallbackStub() {
            @Override
            public void onProgress(ShareDeviceInfo deviceInfo, int progress, Bundle data) {
            }

            @Override
            public void onFilesReady(ShareDeviceInfo deviceInfo, String[] pathList, Bundle bundle) {
                heard.add("ready " + pathList.length);
            }

            @Override
            public void onCancelled(ShareDeviceInfo deviceInfo, int errorCode, Bundle data) {
                heard.add("cancelled " + errorCode);
            }

            @Override
            public void onFailed(ShareDeviceInfo deviceInfo, int errorCode, Bundle data) {
                heard.add("failed " + errorCode);
            }

            @Override
            public void onCompleted(ShareDeviceInfo deviceInfo, int successCount, Bundle data) {
                heard.add("completed");
            }
        };
        service = Host.bindService(intent);
        ShareApiClient client = new ShareApiClient(service.onBind(intent), discovery, sending);
        Host.run(1000);
        assertEquals(0, client.register());
        Host.run(2000);
        // Only checks that the peer appears, without fixing the full list.
        assertTrue(heard.toString(), heard.contains("found pc-01"));

        heard.clear();
        assertEquals(0, client.send("pc-01", List.of(Uri.fromFile(file("a.txt", "first file".getBytes())))));
        Host.run(3000);
        // Completion comes before ready, and "ready 1" counts the single received path.
        assertEquals(List.of("completed", "ready 1"), heard);
    }

    @Test
    public void aSendToADeviceNotInRangeGoesNowhereAndAnUnreadableFileCancelsTheSend() throws Exception {
        File laptop = folder.newFolder("laptop");
        Host.nearby().addPeer("Laptop", 3, "pc-01", laptop);
        ShareApiClient client = bind();
        client.calls.clear();
        File a = file("a.txt", "first file".getBytes());

        // The code only warns of a device it has not reported: no callback, nothing sent.
        assertEquals(0, client.send("phone-99", List.of(Uri.fromFile(a))));
        Host.run(2000);
        assertEquals(List.of(), client.calls);
        // The only trace of the unknown device is this warning in the log.
        assertTrue(Host.log().contains("W/ElneDor: WidgetService:send, shareapi device not in mHnShareDeviceCache"));

        // A transfer error reaches the other app as onCancelled with the error (-2: the file could not be read).
        assertEquals(0, client.send("pc-01", List.of(Uri.fromFile(new File(folder.getRoot(), "missing.txt")))));
        Host.run(2000);
        assertEquals(List.of("cancelled -2"), client.calls);
        // Neither send left a file at the peer.
        assertEquals(0, laptop.list().length);
    }
}
