/*
 * Checks that the help screen, with sync enabled and Wi-Fi given, spells out the phone's network
 * name.
 */
package com.hihonor.android.elnedor.ui.hnsync.help;

import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {
    @Test
    public void theWindowsHelpGivesTheNetworkAddressOfThePhone() {
        Host.prop("msc.config.sync_enabled", "true");
        Host.wifi("Home", false);
        Host.startActivity(new Intent().setComponent(new ComponentName(Host.app(), HelpActivity.class.getName())));
        Host.run(1000);
        // Each eight-backslash run in the source becomes two escaped backslashes in the regex, so
        // the text must show two literal backslashes before the prefix and its digits. (?s) lets
        // .* span line breaks inside one screen text.
        assertTrue(Host.screen().toString(), Host.screen().stream()
                .anyMatch(line -> line.matches("(?s).*enter \\\\\\\\HONOR-\\d+ in the address bar.*")));
    }
}
