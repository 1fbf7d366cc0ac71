/*
 * Checks that a failed connection is reported once with the fields set on the connect entry, by
 * filtering logged lines for one event id.
 */
package app.teldelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class TeldeLioReporterTest {
    private static List<String> events(String id) {
        // Reports are written off the test thread, so the loop runs first.
        Host.run(100); // the reports go out on the reporter's own thread
        return Host.log().stream().filter(l -> l.startsWith("I/HiView: " + id)).collect(Collectors.toList());
    }

    @Test
    public void failedConnectionIsReportedOnce() throws Exception {
        Host.system();
        ConnectDfxEntry entry = TeldeLioReporter.createConnectEntry();
        entry.setRecvBrand("APPLE");
        entry.setResultCode(5);

        TeldeLioReporter.reportConnectFailed();
        // The second call must add no second report.
        TeldeLioReporter.reportConnectFailed();

        List<String> lines = events("991912002");
        assertEquals(1, lines.size());
        assertTrue(lines.get(0), lines.get(0).contains("\"resultCode\":5"));
        assertTrue(lines.get(0), lines.get(0).contains("\"recvBrand\":\"APPLE\""));
        // isAccountLoggedIn is never set in this test, yet the report carries 1.
        assertTrue(lines.get(0), lines.get(0).contains("\"isAccountLoggedIn\":1"));
    }
}
