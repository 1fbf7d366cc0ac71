/*
 * Checks the analytics facade through the host log. After init, events and page reports reach
 * their recorders, and a second init for the same app uploads the stored upgrade events. The
 * second test stores events under three keys and then repeats init. Only the keys built from the
 * app id and from a registered service name are uploaded and removed from the data map; an
 * unrelated key stays.
 */
package app.analytics;

import static org.junit.Assert.assertTrue;

import app.core.SdkManager;
import app.core.Service2;
import app.core.UpgradeDataManager;
import app.core.UpgradeEvent;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsFacadeTest {
    @Test
    public void eventsAndPagesAreRecordedAfterInit() {
        Host.system();
        AnalyticsFacade.getInstance().init(Host.app(), "app1");
        LinkedHashMap<String, String> events = new LinkedHashMap<>();
        events.put("count", "2");
        // The log line shows the arguments in order: id, version with a v prefix, category, then
        // the map's toString. Here that is "share_done v1 share {count=2}". LinkedHashMap keeps
        // insertion order, so the printed map is stable.
        AnalyticsFacade.getInstance().onEvent("share_done", 1, "share", events);
        AnalyticsFacade.getInstance().reportPage("ui.ShareActivity");

        assertTrue(Host.log().contains("I/EventRecorder: event share_done v1 share {count=2}"));
        assertTrue(Host.log().contains("I/PageReporter: page ui.ShareActivity"));
    }

    @Test
    public void aRepeatInitFlushesTheStoredKeysOfTheAppAndOfEachService() throws InterruptedException {
        Host.system();
        AnalyticsFacade.getInstance().init(Host.app(), "app2");
        SdkManager.getInstance().registerService("svc", new Service2() {
        });
        Map<String, Map<String, List<UpgradeEvent>>> data = new HashMap<>();
        // The app id plus -oper, the service name plus -maint, and a key with another prefix that
        // must be left alone.
        for (String key : new String[] {"app2-oper", "svc-maint", "other-oper"}) {
            UpgradeEvent event = new UpgradeEvent() {
            };
            event.setEventId(key);
            data.put(key, new HashMap<>(Collections.singletonMap("events", Collections.singletonList(event))));
        }
        UpgradeDataManager.getInstance().setUpgradeData(data, "app2", false);

        // This second init is the call under test; the first one only set up the facade.
        AnalyticsFacade.getInstance().init(Host.app(), "app2");

        Host.run(100); // the uploads go out on the reporting side's own thread
        List<String> uploaded = new ArrayList<>();
        for (String line : Host.log()) {
            if (line.startsWith("I/EventUploader: event ")) {
                // Splitting on spaces gives "I/EventUploader:", "event" and then the id, so index
                // 2 is the event id.
                uploaded.add(line.split(" ")[2]);
            }
        }
        assertTrue(uploaded.contains("app2-oper"));
        assertTrue(uploaded.contains("svc-maint"));
        // The data map is changed in place: the flushed keys are removed, so the size drops from 3
        // to 1 and only other-oper remains.
        assertTrue(data.containsKey("other-oper"));
        assertTrue(data.size() == 1);
    }
}
