/*
 * Checks that WidgetService discovery reports a nearby peer only after the user agreed on
 * PermissionRequestActivity. discover() adds a Laptop peer, binds the service with the UI action,
 * registers a callback that records each found device's name, and starts discovery. The first test
 * agrees before calling it; the second does not.
 */
package com.hihonor.android.elnedor.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;

import com.hihonor.android.elnedor.common.NearByDeviceEx;
import com.hihonor.android.elnedor.ui.IInstantshareWidgetService;
import com.hihonor.android.elnedor.ui.IWidgetCallback;
import com.hihonor.android.elnedor.ui.PermissionRequestActivity;

import host.Host;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WidgetServiceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Device names in the order onDeviceFound reports them.
     */
    private final List<String> found = new ArrayList<>();

    private void discover() throws Exception {
        // The peer's folder is empty, since only discovery is under test.
        Host.nearby().addPeer("Laptop", 3, "pc-01", folder.newFolder("laptop"));
        Intent intent = new Intent("com.hihonor.instantshare.action.START_HONORSHARE_SERVICE_UI")
                .setComponent(new ComponentName(Host.app(), WidgetService.class.getName()));
        IInstantshareWidgetService service = IInstantshareWidgetService.Stub.asInterface(
                Host.bindService(intent).onBind(intent));
        Host.run(1000);
        service.registerWidgetCallback(new IWidgetCallback.WidgetCallbackStub() {
            @Override
            public void onDeviceFound(NearByDeviceEx device) {
                found.add(device.getDeviceName());
            }

            // The other callbacks are left empty; only found devices matter here.
            @Override
            public void onDeviceDisappeared(NearByDeviceEx device) {
            }

            @Override
            public void onDeviceDisconnect(NearByDeviceEx device) {
            }

            @Override
            public void onEnableStatusChanged() {
            }

            @Override
            public void onMagicRingAvatarUpdate() {
            }

            @Override
            public void onMagicRingDevOffline(NearByDeviceEx device) {
            }

            @Override
            public void onMagicRingDevOnline(NearByDeviceEx device) {
            }

            @Override
            public void onTransStateChange(NearByDeviceEx device, int state, int value) {
            }
        });
        service.startDiscovery();
        // Two seconds of run time for discovery to report the peer.
        Host.run(2000);
    }

    @Test
    public void discoveryFindsTheDevicesInRangeOnceTheUserAgreed() throws Exception {
        Host.startActivity(new Intent().setComponent(
                new ComponentName(Host.app(), PermissionRequestActivity.class.getName())));
        // Agreement is given before discover(); the second test skips this step and finds nothing.
        assertTrue(Host.click("Agree"));
        discover();
        // List.of requires exactly one entry, so the Laptop is reported once.
        assertEquals(List.of("Laptop"), found);
    }

    @Test
    public void withoutTheUsersAgreementNoDeviceIsShown() throws Exception {
        discover();
        assertTrue(found.isEmpty());
    }
}
