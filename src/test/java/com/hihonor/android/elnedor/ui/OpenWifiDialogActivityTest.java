/*
 * Drives the WLAN prompt through its static listener, which adds each reported choice to a list.
 * Each way out must report exactly one value and finish the activity. Only turning WLAN on with
 * "Don't remind me again" ticked writes the preference.
 */
package com.hihonor.android.elnedor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OpenWifiDialogActivityTest {
    /**
     * Holds one entry per listener call, so a test checks both the value and that it was reported
     * only once.
     */
    private final List<Boolean> results = new ArrayList<>();

    private Activity start() {
        // The listener is set before the activity starts so it is in place when a button or
        // dismissal reports; because setListener is static, each test replaces the listener.
        OpenWifiDialogActivity.setListener(results::add);
        Activity activity = Host.startActivity(new Intent().setComponent(
                new ComponentName(Host.app(), OpenWifiDialogActivity.class.getName())));
        Host.run(100);
        return activity;
    }

    private SharedPreferences prefs() {
        return Host.app().getSharedPreferences("instantshare_pref", Context.MODE_PRIVATE);
    }

    @Test
    public void openWithNoRemindReportsTrueAndStopsAsking() {
        Activity activity = start();
        assertTrue(Host.screen().contains("  Sharing needs WLAN. Turn on WLAN?"));
        assertTrue(Host.click("Don't remind me again"));
        assertTrue(Host.click("Turn on"));
        assertEquals(Arrays.asList(true), results);
        assertTrue(activity.isFinishing());
        // Turning on with the box ticked stores should_show_open_wifi as false; the default of
        // true makes a missing key fail.
        assertFalse(prefs().getBoolean("should_show_open_wifi", true));
    }

    @Test
    public void cancelWithNoRemindStoresNothing() {
        start();
        Host.click("Don't remind me again");
        assertTrue(Host.click("Cancel"));
        assertEquals(Arrays.asList(false), results);
        // Cancel with the box ticked must leave the key out entirely, not even stored as true.
        assertFalse(prefs().contains("should_show_open_wifi"));
    }

    @Test
    public void dismissWithoutButtonReportsFalseOnce() {
        Activity activity = start();
        // Dismissing the dialog without a button must still report false, only once, and finish
        // the activity.
        ShadowDialog.getLatestDialog().dismiss();
        Host.run(100);
        assertEquals(Arrays.asList(false), results);
        assertTrue(activity.isFinishing());
    }
}
