/*
 * Feeds three uncertain touches to an UncertainDeviceCollector and checks which devices its first
 * phase reports. Each touch is a Bundle with a device id, a short user id and IsCertain set to
 * false. Only onFirstPhaseDone records anything, as the device id joined with the user id the
 * collector passes. The phone's account is added through the shadow AccountManager, so only the
 * device whose short id matches it should come out, and only once.
 */
package device.collect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;

import app.log.TalroRelThread;

import host.Host;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Uncertain touches are gathered for 2.75 s; only devices of the phone's own account count. */
@RunWith(RobolectricTestRunner.class)
public class UncertainDeviceCollectorTest {
    private static Bundle touch(String deviceId, int shortUserId) {
        Bundle result = new Bundle();
        result.putString("TouchDeviceId", deviceId);
        result.putInt("shortUserId", shortUserId);
        result.putBoolean("IsCertain", false);
        return result;
    }

    @Test
    public void firstPhaseReportsTheSameAccountDevicesOnly() {
        Host.system();
        // User id 70000 has the short id 70000 & 65535 = 4464.
        shadowOf(AccountManager.get(Host.app())).addAccount(new Account("70000", "com.hihonor.id"));
        List<String> firstPhase = new ArrayList<>();
        UncertainDeviceCollector collector = new UncertainDeviceCollector(Host.app(),
                new UncertainDeviceCollector.CollectCallback() {
                    public void onCollectStart(int scene) {
                    }

                    public void onStageChanged(boolean isCollecting) {
                    }

                    public void onDeviceCollected(int scene, Map<Bundle, JSONObject> devices, int myUserId) {
                    }

                    public void onFirstPhaseDone(int scene, Map<Bundle, JSONObject> devices, int myUserId) {
                        devices.keySet().forEach(d -> firstPhase.add(d.getString("TouchDeviceId") + "@" + myUserId));
                    }

                    public void onTriggered(int scene, Bundle floatResult, JSONObject directDevices) {
                    }

                    public void onUserIdSwitched(int scene, int prevScene) {
                    }

                    public void onUserIdExpired(int scene) {
                    }
                });

        assertTrue(collector.tryToCollect(1, touch("pad", 4464), new JSONObject()));
        // Short id 5 differs from the account's 4464, so this device must not appear in the
        // report.
        assertTrue(collector.tryToCollect(1, touch("stranger", 5), new JSONObject()));
        // The same device touching again must not add a second entry: the expected list holds
        // "pad@4464" once.
        assertTrue(collector.tryToCollect(1, touch("pad", 4464), new JSONObject()));
        // Idling the collector's thread looper for exactly 2750 ms lets the collection window end,
        // and onFirstPhaseDone must have fired by then.
        shadowOf(TalroRelThread.getThreadLooper()).idleFor(Duration.ofMillis(2750));

        assertEquals(List.of("pad@4464"), firstPhase);
    }
}
