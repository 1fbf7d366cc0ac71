package app.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.stream.Collectors;

/** The fold-screen tip: shown through the system's tip service, which is let go once the tip ends. */
@RunWith(RobolectricTestRunner.class)
public class MibeLorManagerTest {
    private static List<String> tipLog() {
        return Host.log().stream().filter(line -> line.contains("ExtScreenNotSupportService")
                || line.contains("MibeLorManager")).collect(Collectors.toList());
    }

    @Test
    public void tipShowsFiveSecondsThenTheServiceIsUnbound() {
        Host.system();
        MibeLorManager.getInstance().show(Host.app());
        Host.run(100);
        assertTrue(tipLog().contains("I/ExtScreenNotSupportService: tip shown for 5000 ms, with a button"));
        assertTrue(shadowOf(Host.app()).getUnboundServiceConnections().isEmpty());

        Host.run(5000);
        assertTrue(tipLog().contains("I/ExtScreenNotSupportService: tip timed out"));
        assertEquals(1, shadowOf(Host.app()).getUnboundServiceConnections().size());

        // Released, so the next tip binds again instead of using the dropped connection.
        MibeLorManager.getInstance().show(Host.app());
        Host.run(100);
        assertEquals(2, tipLog().stream().filter(line -> line.contains("tip shown")).count());
        assertEquals(1, shadowOf(Host.app()).getBoundServiceConnections().size());
    }
}
