package com.hihonor.android.elnedor.ui.hnsync.iosshare;

import static com.hihonor.android.elnedor.ui.hnsync.iosshare.IosShareActivityTest.open;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.wifi.WifiManager;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The iPhone share page with WLAN off; its own process, as the page's singletons keep the last run's hotspot. */
@RunWith(RobolectricTestRunner.class)
public class IosShareWlanOffTest {
    @Test
    public void withWlanOffNoCodeIsShown() {
        ((WifiManager) Host.app().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        open();
        assertNull(Host.qrCode());
        assertTrue(Host.screen().contains("  Code not working? Refresh"));
    }
}
