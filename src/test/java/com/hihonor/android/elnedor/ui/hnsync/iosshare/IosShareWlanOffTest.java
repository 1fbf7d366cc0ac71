package com.hihonor.android.elnedor.ui.hnsync.iosshare;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The iPhone share page with WLAN off; its own process, as the page's singletons keep the last run's hotspot. */
@RunWith(RobolectricTestRunner.class)
public class IosShareWlanOffTest {
    private Activity open() {
        Activity activity = Host.startActivity(new Intent().setComponent(
                new ComponentName(Host.app(), IosShareActivity.class.getName())));
        Host.run(2000);
        return activity;
    }

    private void scan(String iphone, String code) {
        Host.nearby().joinHotspot(iphone, code);
        Host.run(2000);
    }

    @Test
    public void withWlanOffNoCodeIsShown() {
        ((WifiManager) Host.app().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        open();
        assertNull(Host.qrCode());
        assertTrue(Host.screen().contains("  Code not working? Refresh"));
    }
}
