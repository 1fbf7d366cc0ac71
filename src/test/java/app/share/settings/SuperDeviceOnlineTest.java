/*
 * Checks which peers the sharing widget service reports as online. The device manager is seeded
 * with the local device and four peers, each peer with file circulation switch, version and MAC
 * properties. The test then accepts the permission screen, binds the service through its interface
 * and registers a callback that records the names of devices reported online. Only Tablet and
 * Laptop are expected. The peer with no online state and the one at version 1.00 are both left
 * out.
 */
package app.share.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;

import com.hihonor.android.elnedor.common.NearByDeviceEx;
import com.hihonor.android.elnedor.service.WidgetService;
import com.hihonor.android.elnedor.ui.IInstantshareWidgetService;
import com.hihonor.android.elnedor.ui.IWidgetCallback;
import com.hihonor.android.elnedor.ui.PermissionRequestActivity;
import com.hihonor.iconnect.DeviceManagerService;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SuperDeviceOnlineTest {
    private final List<String> online = new ArrayList<>();

    @Test
    public void theShareServiceShowsTheOnlineDevicesThatTheDeviceManagerKnows() throws Exception {
        Host.prop("msc.super_device.capability_level", "1");
        // A device entry is the node id, then udid, type and name, and the local device carries no
        // online state.
        DeviceManagerService.setting("device", "node-1=udid-1,Phone,MyPhone");
        for (String peer : new String[] {"node-2=udid-2,Pad,Tablet,COAP_ONLINE", "node-3=udid-3,PC,Laptop,BLE_ONLINE",
                "node-4=udid-4,PC,OldLaptop,COAP_ONLINE", "node-5=udid-5,Pad,AwayPad"}) {
            String node = peer.split("=")[0];
            DeviceManagerService.setting("device", peer);
            DeviceManagerService.setting("devprop", node + "/DccFileCirculation/switch=2");
            DeviceManagerService.setting("devprop", node + "/DccFileCirculation/version=" + (node.equals("node-4") ? "1.00" : "2.00"));
            // charAt(5) is the node's digit, so node-2 gets a MAC ending in 02.
            DeviceManagerService.setting("devprop", node + "/wakeupService/btMac=AA:BB:CC:DD:EE:0" + node.charAt(5));
        }
        Host.startActivity(new Intent().setComponent(new ComponentName(Host.app(), PermissionRequestActivity.class.getName())));
        // The permission prompt is agreed to before the service is bound.
        assertTrue(Host.click("Agree"));
        Intent intent = new Intent("com.hihonor.instantshare.action.START_HONORSHARE_SERVICE_UI")
                .setComponent(new ComponentName(Host.app(), WidgetService.class.getName()));
        // onBind gives the service's binder, and asInterface wraps it for direct calls.
        IInstantshareWidgetService service = IInstantshareWidgetService.Stub.asInterface(Host.bindService(intent).onBind(intent));
        // Lets the service finish its start work before the callback is registered.
        Host.run(1000);
        service.registerWidgetCallback(new IWidgetCallback.WidgetCallbackStub() {
            @Override public void onDeviceFound(NearByDeviceEx device) { }
            @Override public void onDeviceDisappeared(NearByDeviceEx device) { }
            @Override public void onDeviceDisconnect(NearByDeviceEx device) { }
            @Override public void onEnableStatusChanged() { }
            @Override public void onMagicRingAvatarUpdate() { }
            @Override public void onMagicRingDevOffline(NearByDeviceEx device) { }
            @Override public void onMagicRingDevOnline(NearByDeviceEx device) {
                online.add(device.getDeviceName());
            }
            @Override public void onTransStateChange(NearByDeviceEx device, int state, int value) { }
        });
        service.startDiscovery();
        Host.run(2000);
        // Report order is not fixed, so names are sorted before comparing.
        online.sort(null);
        assertEquals(List.of("Laptop", "Tablet"), online);
    }
}
