/*
 * Checks that PC share turns itself off when no computer ever logs in: the daemon stops and the
 * notification goes.
 */
package com.hihonor.android.elnedor.hnsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PcShareTimeoutTest {
    @Test
    public void pcShareTurnsItselfOffWhenNoComputerLogsInBeforeItsTimeout() {
        PcShare.on();
        assertTrue(Host.hnsync().isRunning());
        // After on()'s five seconds the countdown reads 09:5x, so the timeout is about ten
        // minutes.
        assertTrue(Host.screen().toString(), Host.screen().get(1).startsWith("notification: PC sharing turns off in 09:5"));

        // 700 000 ms is 11 min 40 s, past that timeout.
        Host.run(700_000);
        assertFalse(Host.hnsync().isRunning());
        assertEquals("activity: none", String.join("|", Host.screen()));
    }
}
