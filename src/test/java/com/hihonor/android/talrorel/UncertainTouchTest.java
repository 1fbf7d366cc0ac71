/*
 * Registers an account on the phone, adds two nearby peers, and reports each as an uncertain touch
 * under the same touch id, one second apart. The choice screen must list both, and after Tablet is
 * picked and the data arrives, the files must land in that peer's folder alone.
 */
package com.hihonor.android.talrorel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;

import com.hihonor.android.talrorel.animation.ui.OneTouchUncertainActivity;

import host.Host;

import org.junit.Test;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/** Two uncertain peers: the choice, and the files go to the one picked. */
public class UncertainTouchTest extends TouchTestBase {
    @Test
    public void twoUncertainPeersAreOfferedAndTheFilesGoToThePickedOne() throws Exception {
        AccountManager.get(Host.app()).addAccountExplicitly(new Account("70000", "com.hihonor.id"), null, null);
        File tablet = folder.newFolder("tablet");
        File phone = folder.newFolder("phone");
        Host.nearby().addPeer("Tablet", 1, "pad-01", tablet);
        Host.nearby().addPeer("Phone", 1, "ph-03", phone);
        bindTaskService();

        for (Bundle peer : Arrays.asList(device("pad-01", "Tablet", 2), device("ph-03", "Phone", 2))) {
            // Neither is certain; both are of this phone's account (70000 & 0xffff).
            peer.putBoolean("IsCertain", false);
            // 70000 is 0x11170, so masking it with 0xffff leaves 0x1170, which is 4464.
            peer.putInt("shortUserId", 4464);
            peer.putString("TouchDeviceId", peer.getString("Summary"));
            // Both reports carry touch id 7, the id the final success state is checked against.
            touch(2, String.format(SEND, 7), null, peer);
            Host.run(1000);
        }
        Host.run(1000);
        assertTrue(Host.top() instanceof OneTouchUncertainActivity);
        List<String> screen = Host.screen();
        assertTrue(screen.toString(), screen.containsAll(Arrays.asList("  Choose a device", "  Tablet", "  Phone")));

        assertTrue(Host.click("Tablet"));
        Host.run(1000);
        touch(3, "{}", files(photo, notes), null);
        runUntil("2 {\"touchId\":7,\"state\":2,\"errCode\":0}");
        assertSameFile(photo, new File(tablet, "photo.jpg"));
        assertSameFile(notes, new File(tablet, "notes.txt"));
        // The peer that was not picked must receive nothing.
        assertEquals(0, phone.list().length);
    }
}
