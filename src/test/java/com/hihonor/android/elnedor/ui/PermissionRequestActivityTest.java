/*
 * Checks the consent dialog in PermissionRequestActivity. Agree stores consent and turns off the
 * flag for showing the dialog again. It also starts this app's service with a request to change
 * the discoverable status. Cancel stores nothing and starts no service, and both buttons finish
 * the activity.
 */
package com.hihonor.android.elnedor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PermissionRequestActivityTest {
    private Activity start() {
        Activity activity = Host.startActivity(new Intent().setComponent(
                new ComponentName(Host.app(), PermissionRequestActivity.class.getName())));
        Host.run(100);
        return activity;
    }

    @Test
    public void agreeStoresConsentAndAsksForDiscoverableStatus() {
        Activity activity = start();
        assertTrue(Host.screen().contains("  Agree"));
        assertTrue(Host.click("Agree"));
        SharedPreferences prefs = Host.app().getSharedPreferences("instantshare_pref", Context.MODE_PRIVATE);
        // Each default is the opposite of the expected value, so a missing key fails its check.
        assertTrue(prefs.getBoolean("user_agree_permissions", false));
        assertFalse(prefs.getBoolean("should_show_permission_dialogue", true));
        // Robolectric records the services started on the application. The first one must carry
        // the discoverable-status action, be addressed to this package and have new_status 1.
        Intent service = shadowOf(Host.app()).getNextStartedService();
        assertEquals("com.hihonor.instantshare.action.CHANGE_DISCOVERABLE_STATUS", service.getAction());
        assertEquals(Host.app().getPackageName(), service.getPackage());
        assertEquals(1, service.getIntExtra("new_status", 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelLeavesConsentUnset() {
        Activity activity = start();
        assertTrue(Host.click("Cancel"));
        // Uses contains rather than getBoolean so that a stored value of either kind would fail.
        assertFalse(Host.app().getSharedPreferences("instantshare_pref", Context.MODE_PRIVATE)
                .contains("user_agree_permissions"));
        // Null means that Cancel started no service at all.
        assertNull(shadowOf(Host.app()).getNextStartedService());
        assertTrue(activity.isFinishing());
    }
}
