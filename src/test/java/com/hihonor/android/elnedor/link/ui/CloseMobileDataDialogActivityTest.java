/*
 * Checks the close-mobile-data confirmation dialog. Turn off finishes the dialog and starts
 * LinkWithIOSUtil's closeMobileData, as its log line shows. Cancel finishes it without that log
 * line.
 */
package com.hihonor.android.elnedor.link.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CloseMobileDataDialogActivityTest {
    /**
     * Starts the dialog activity and fails the test early if its question is not on screen.
     */
    private void open() {
        Host.startActivity(new Intent().setComponent(
                new ComponentName(Host.app(), CloseMobileDataDialogActivity.class.getName())));
        Host.run(100);
        assertTrue(Host.screen().contains("  Turn off mobile data?"));
    }

    @Test
    public void turnOffTurnsMobileDataOffAndCloses() {
        open();
        assertTrue(Host.click("Turn off"));
        Host.run(100);
        // A null top activity means the dialog has finished.
        assertNull(Host.top());
        assertTrue(Host.log().contains("I/ElneDor: LinkWithIOSUtil:closeMobileData start."));
    }

    @Test
    public void cancelClosesAndLeavesMobileDataOn() {
        open();
        assertTrue(Host.click("Cancel"));
        Host.run(100);
        assertNull(Host.top());
        assertFalse(Host.screen().contains("  Turn off mobile data?"));
        // The absent log line shows that Cancel never reached closeMobileData.
        assertFalse(Host.log().contains("I/ElneDor: LinkWithIOSUtil:closeMobileData start."));
    }
}
