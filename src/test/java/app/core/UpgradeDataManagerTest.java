/*
 * Checks how upgrade data is flushed by tag. The data map is handed to the manager, upgradeSpKey
 * is called with a tag, and the uploads are read back from the host log after the reporting thread
 * has run. The helpers build events whose payload is "p-" plus the id, one key per call. A normal
 * tag flushes its -oper, -maint and -diffprivacy keys in that order and only once, leaving the
 * tag's own key. The default tag flushes only its own key.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UpgradeDataManagerTest {
    private static UpgradeEvent event(String id) {
        UpgradeEvent event = new UpgradeEvent() {
        };
        event.setEventId(id);
        event.setPayload("p-" + id);
        return event;
    }

    private static void put(Map<String, Map<String, List<UpgradeEvent>>> data, String spKey, String... ids) {
        Map<String, List<UpgradeEvent>> inner = new HashMap<>();
        for (String id : ids) {
            // Each event goes into the inner map under the "events" entry.
            UpgradeEvent.addToMap(inner, event(id), "events");
        }
        data.put(spKey, inner);
    }

    private static List<String> uploads() {
        Host.run(100); // the uploads go out on the reporting side's own thread
        List<String> lines = new ArrayList<>();
        for (String line : Host.log()) {
            if (line.startsWith("I/EventUploader: ")) {
                lines.add(line);
            }
        }
        return lines;
    }

    @Test
    public void aTagFlushesItsThreeDerivedKeysOnceButNotItself() throws InterruptedException {
        Host.system();
        Map<String, Map<String, List<UpgradeEvent>>> data = new HashMap<>();
        for (String key : new String[] {"abc", "abc-oper", "abc-maint", "abc-diffprivacy", "xyz-oper"}) {
            put(data, key, key);
        }
        UpgradeDataManager.getInstance().setUpgradeData(data, "app1", true);

        UpgradeDataManager.getInstance().upgradeSpKey("abc", new HashMap<>());
        // The second call finds nothing left to flush: all three asserted lines come from the
        // first call.
        UpgradeDataManager.getInstance().upgradeSpKey("abc", new HashMap<>());
        List<String> lines = uploads();

        assertEquals(3, lines.size());
        // The line gives the id, app/key, index 0 and the payload, which is p- plus the id.
        assertTrue(lines.get(0).startsWith("I/EventUploader: event abc-oper of app1/abc-oper at 0: p-abc-oper"));
        assertTrue(lines.get(1).startsWith("I/EventUploader: event abc-maint of app1/abc-maint"));
        assertTrue(lines.get(2).startsWith("I/EventUploader: event abc-diffprivacy of app1/abc-diffprivacy"));
        // The -diffprivacy upload ends with diffPrivacy=true.
        assertTrue(lines.get(2).endsWith("diffPrivacy=true"));
        assertTrue(data.containsKey("abc"));
        assertTrue(data.containsKey("xyz-oper"));
        // Of the five keys, the three flushed ones are removed, leaving abc and xyz-oper.
        assertEquals(2, data.size());
    }

    @Test
    public void theDefaultTagFlushesOnlyItself() throws InterruptedException {
        Host.system();
        Map<String, Map<String, List<UpgradeEvent>>> data = new HashMap<>();
        put(data, "_default_config_tag", "d1", "d2");
        put(data, "_default_config_tag-oper", "o");
        // app2 shows up as the app part of each uploaded line.
        UpgradeDataManager.getInstance().setUpgradeData(data, "app2", false);

        UpgradeDataManager.getInstance().upgradeSpKey("_default_config_tag", new HashMap<>());
        List<String> lines = uploads();

        // Two events under the default tag give two lines, both at index 0. Its -oper key is
        // neither sent nor removed.
        assertEquals(2, lines.size());
        assertTrue(lines.get(0).startsWith("I/EventUploader: event d1 of app2/_default_config_tag at 0"));
        assertTrue(lines.get(1).startsWith("I/EventUploader: event d2 of app2/_default_config_tag at 0"));
        assertTrue(data.containsKey("_default_config_tag-oper"));
    }
}
