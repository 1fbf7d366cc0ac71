/*
 * Drives DeviceManager against a DeviceManagerService fed from setting strings: three devices,
 * where the PC has an online type and the pad is offline, plus one property of the local phone.
 * Most tests first go through connect(), which binds, idles the main looper so the connection is
 * delivered, and waits for the ready callback. They then read devices, write a property and watch
 * the observer, or check the error codes for calls made before connecting, on the main thread,
 * after the service dies or with a malformed id. The last test puts a forwarding binder between
 * manager and service, so every call is marshalled through parcels.
 */
package com.hihonor.devicemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.UserManager;

import com.hihonor.devicemanager.observer.DeviceObserver;
import com.hihonor.iconnect.DeviceManagerService;

import host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class DeviceManagerTest {
    private DeviceManager manager;

    @Before
    public void setUp() {
        // Each device setting is read back by the tests below as node id, then udid, product type,
        // name and an optional online type after the "=".
        DeviceManagerService.setting("device", "phone-node-0001=udid-local-0001,Phone,My phone");
        DeviceManagerService.setting("device", "pc-node-0002=udid-pc-0002,PC,Office PC,COAP_ONLINE");
        DeviceManagerService.setting("device", "pad-node-0003=udid-pad-0003,Pad,Old pad");
        // Gives node phone-node-0001 a "status" property of 0 in the DccFileCirculation group,
        // which later tests read and overwrite.
        DeviceManagerService.setting("devprop", "phone-node-0001/DccFileCirculation/status=0");
        Host.system();
        // A new manager per test; it stays unconnected until the test calls connect(), which
        // callsBeforeConnectFailWithServiceNotConnect relies on.
        manager = new DeviceManager(Host.app());
    }

    /** Connects and waits for the ready callback. */
    private void connect() throws InterruptedException {
        CountDownLatch ready = new CountDownLatch(1);
        // No connect callback is given, only the ready one; connect must return true for the bind
        // to be under way.
        assertTrue(manager.connect(null, ready::countDown));
        // The service connection is delivered on the main looper, so the looper has to be idled
        // before the ready latch can count down; the 5 s wait only guards against a hang.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ready.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void connectsToTheServiceAndBecomesReady() throws Exception {
        connect();
        assertTrue(manager.hasConnected());
        assertTrue(manager.checkServiceUsable());
        assertEquals(1, manager.exchangeVersion());
    }

    @Test
    public void readsTheLocalDeviceAndAPeerByUdid() throws Exception {
        connect();
        Device local = manager.getLocalDevice();
        assertEquals("phone-node-0001", local.getNodeId());
        assertEquals(DeviceProductType.Phone, local.getDeviceProductType());
        Device peer = manager.getDeviceByUdid("udid-pc-0002");
        assertEquals("pc-node-0002", peer.getNodeId());
        // The PC counts as online because its setting carries COAP_ONLINE, which also comes back
        // as its only online type.
        assertEquals(OnlineStatus.Online, peer.getOnlineStatus());
        assertEquals(Arrays.asList(OnlineType.COAP_ONLINE), peer.getOnlineType());
        // name and udid are asked of the service, off the main thread
        List<String> asked = Executors.newSingleThreadExecutor().submit(
                () -> Arrays.asList(peer.getDeviceName(), peer.getUdid())).get();
        assertEquals(Arrays.asList("Office PC", "udid-pc-0002"), asked);
    }

    @Test
    public void writingAPropertyTellsTheWatcher() throws Exception {
        connect();
        BlockingQueue<String> updated = new LinkedBlockingQueue<>();
        // Only onDeviceUpdated records anything; the blocking queue lets the test wait up to 5 s
        // for the update, which is expected to carry the local node id.
        manager.registerDeviceObserver(new DeviceObserver() {
            @Override
            public void onDeviceOnline(String nodeId, String cloudId) {
            }

            @Override
            public void onDeviceOffline(String nodeId, String cloudId) {
            }

            @Override
            public void onDeviceRegistered(String cloudId, String registerId) {
            }

            @Override
            public void onDeviceUnregistered(String nodeId, String cloudId) {
            }

            @Override
            public void onDeviceUpdated(String nodeId, String cloudId) {
                updated.add(nodeId);
            }
        });
        Device local = manager.getLocalDevice();
        // The read, write and re-read run on a worker thread because property calls on the main
        // thread throw, as the next test shows; status goes from 0 to 2, and the re-read must
        // return 2.
        Object read = Executors.newSingleThreadExecutor().submit(() -> {
            Property status = local.getProperty("DccFileCirculation", "status");
            status.setPropertyValue(2);
            local.setProperty("DccFileCirculation", status);
            return local.getProperty("DccFileCirculation", "status").getPropertyValue();
        }).get();
        assertEquals(2, read);
        assertEquals("phone-node-0001", updated.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void remoteCallsAreRefusedOnTheMainThreadUntilTheCheckIsOff() throws Exception {
        connect();
        Device local = manager.getLocalDevice();
        try {
            // With the main-thread check on, a property read throws
            // NOT_ALLOW_IN_MAIN_THREAD_ERROR.
            local.getProperty("DccFileCirculation", "status");
            fail("read on the main thread");
        } catch (DeviceException e) {
            assertEquals(ErrorCode.NOT_ALLOW_IN_MAIN_THREAD_ERROR, e.getErrorCode());
        }
        // A name read on the main thread does not throw; it comes back empty until the check is
        // turned off, after which the configured "My phone" is returned.
        assertEquals("", local.getDeviceName());
        manager.setMainThreadCheckStatus(false);
        assertEquals(0, local.getProperty("DccFileCirculation", "status").getPropertyValue());
        assertEquals("My phone", local.getDeviceName());
    }

    @Test
    public void callsBeforeConnectFailWithServiceNotConnect() {
        // connect() is never called here, so device calls must fail with SERVICE_NOT_CONNECT.
        assertFalse(manager.hasConnected());
        try {
            manager.getLocalDevice();
            fail("no service yet");
        } catch (DeviceException e) {
            assertEquals(ErrorCode.SERVICE_NOT_CONNECT, e.getErrorCode());
        }
    }

    @Test
    public void aLockedUserDoesNotConnect() {
        // With the user locked, connect returns false, and the ready callback, which fails the
        // test if it runs, must never be called even after the looper is idled.
        Shadows.shadowOf(Host.app().getSystemService(UserManager.class)).setUserUnlocked(false);
        assertFalse(manager.connect(null, () -> fail("ready while locked")));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertFalse(manager.hasConnected());
    }

    @Test
    public void theServiceDyingDropsTheConnection() throws Exception {
        CountDownLatch ready = new CountDownLatch(1);
        CountDownLatch gone = new CountDownLatch(1);
        manager.connect(new DeviceManager.ServiceConnectCallback() {
            @Override
            public void onConnect() {
            }

            @Override
            public void onDisconnect() {
                gone.countDown();
            }
        }, ready::countDown);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ready.await(5, TimeUnit.SECONDS));
        // Simulates the service going away by calling onServiceDisconnected on every connection
        // the app has bound; the manager must then call onDisconnect, report not connected and
        // refuse calls.
        for (ServiceConnection connection : Shadows.shadowOf(Host.app()).getBoundServiceConnections()) {
            connection.onServiceDisconnected(new ComponentName(DeviceManagerService.PACKAGE, "Service"));
        }
        assertTrue(gone.await(5, TimeUnit.SECONDS));
        assertFalse(manager.hasConnected());
        try {
            manager.getLocalDevice();
            fail("service gone");
        } catch (DeviceException e) {
            assertEquals(ErrorCode.SERVICE_NOT_CONNECT, e.getErrorCode());
        }
    }

    @Test
    public void aClientComingAfterTheServiceIsReadyIsToldAtOnce() throws Exception {
        connect();
        // A second manager connects while the service is already up; connect() still requires its
        // ready callback within 5 s.
        manager = new DeviceManager(Host.app());
        connect();
        assertTrue(manager.hasConnected());
    }

    @Test
    public void deviceQueriesSelectByIdAndOnlineStatus() throws Exception {
        connect();
        // Three devices are configured; the online list keeps the phone and the PC in setting
        // order and leaves out the offline pad.
        assertEquals(3, manager.getDevices().size());
        assertEquals(OnlineStatus.Offline, manager.getDevice("pad-node-0003").getOnlineStatus());
        assertEquals(Arrays.asList("phone-node-0001", "pc-node-0002"),
                manager.getOnlineDevices().stream().map(Device::getNodeId).collect(Collectors.toList()));
        assertEquals("pc-node-0002", manager.getDevice("pc-node-0002").getNodeId());
        // An unknown but well-formed id returns null, while an id containing a space is rejected
        // with INVALID_ARGUMENT.
        assertNull(manager.getDevice("no-such-node"));
        try {
            manager.getDevice("bad id");
            fail("id with a space");
        } catch (DeviceException e) {
            assertEquals(ErrorCode.INVALID_ARGUMENT, e.getErrorCode());
        }
    }

    /**
     * The service seen through a binder of another process: every call and notification crosses
     * as parcels, and what the service fills into a request comes back into the caller's.
     */
    @Test
    public void readsAndWritesAcrossAProcessBoundary() throws Exception {
        DeviceManagerService.setting("device", "phone-node-0001=udid-local-0001,Phone,My phone");
        DeviceManagerService.setting("devprop", "phone-node-0001/DccFileCirculation/status=0");
        IBinder service = new DeviceManagerService();
        // Forwards each transaction to the service's transact, so arguments and results pass
        // through Parcel objects as they would from another process.
        Binder elsewhere = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return service.transact(code, data, reply, flags);
            }
        };
        // Makes binding with the service's action and package return the wrapping binder, so
        // connect() below goes through it.
        Shadows.shadowOf(Host.app()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(DeviceManagerService.ACTION).setPackage(DeviceManagerService.PACKAGE),
                new ComponentName(DeviceManagerService.PACKAGE, "Service"), elsewhere);
        connect();
        // Turned off so this test can call from the main thread; the calls still cross the
        // wrapping binder.
        manager.setMainThreadCheckStatus(false);
        BlockingQueue<String> updated = new LinkedBlockingQueue<>();
        manager.registerDeviceObserver(new DeviceObserver() {
            @Override
            public void onDeviceOnline(String nodeId, String cloudId) {
            }

            @Override
            public void onDeviceOffline(String nodeId, String cloudId) {
            }

            @Override
            public void onDeviceRegistered(String cloudId, String registerId) {
            }

            @Override
            public void onDeviceUnregistered(String nodeId, String cloudId) {
            }

            @Override
            public void onDeviceUpdated(String nodeId, String cloudId) {
                updated.add(nodeId);
            }
        });
        Device local = manager.getLocalDevice();
        assertEquals("udid-local-0001", local.getUdid());
        // Writes status 1 with a new Property and reads it back through the parcels; the update
        // notification has to cross the same boundary to reach the observer.
        local.setProperty("DccFileCirculation", new Property("status", 1));
        assertEquals(1, local.getProperty("DccFileCirculation", "status").getPropertyValue());
        assertEquals("phone-node-0001", updated.poll(5, TimeUnit.SECONDS));
    }
}
