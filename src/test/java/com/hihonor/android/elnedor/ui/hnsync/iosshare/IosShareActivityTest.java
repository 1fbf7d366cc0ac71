/*
 * Drives the device-share page. open starts it and allows two seconds, and scan has a nearby phone
 * join the hotspot described by a QR code. The test checks that the code names a DIRECT- network,
 * that joining replaces the code with the connected device, and that disconnecting brings a
 * different code while the old one no longer connects. open and scan are static so the refresh and
 * WLAN-off tests reuse them.
 */
package com.hihonor.android.elnedor.ui.hnsync.iosshare;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import host.Host;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IosShareActivityTest {
    static Activity open() {
        Activity activity = Host.startActivity(new Intent().setComponent(
                new ComponentName(Host.app(), IosShareActivity.class.getName())));
        Host.run(2000);
        return activity;
    }

    static void scan(String iphone, String code) {
        Host.nearby().joinHotspot(iphone, code);
        Host.run(2000);
    }

    @Test
    public void anIphoneThatScansTheShownCodeConnectsAndDisconnectingShowsANewCode() throws Exception {
        Host.prop("msc.dynamic_display.capsule_support", "1");
        open();
        String code = Host.qrCode();
        // The code is JSON whose ssid field must start with DIRECT-, the prefix Wi-Fi Direct group
        // names carry.
        assertTrue(new JSONObject(code).getString("ssid").startsWith("DIRECT-"));

        scan("Toms-iPhone", code);
        List<String> screen = Host.screen();
        // While a device is connected no code is shown, so qrCode returns null.
        assertNull(Host.qrCode());
        assertTrue(screen.contains("  Toms-iPhone"));
        assertTrue(screen.contains("  Connected to Toms-iPhone"));

        assertTrue(Host.click("Disconnect"));
        Host.run(2000);
        screen = Host.screen();
        assertFalse(screen.contains("  Connected to Toms-iPhone"));
        assertFalse(screen.contains("toast: Connection failed."));
        assertNotNull(Host.qrCode());
        assertNotEquals(code, Host.qrCode());
        scan("Toms-iPhone", code); // that hotspot is closed
        assertFalse(Host.screen().contains("  Disconnect"));
    }
}
