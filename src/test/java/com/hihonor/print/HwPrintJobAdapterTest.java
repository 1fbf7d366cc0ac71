/*
 * Checks the print manager service end to end. setUp configures two printers through a system
 * property, binds the service by explicit class and idles the main looper so onServiceConnected
 * stores the manager. The test then discovers printers, builds a job from two cache files and
 * prints it through an HwPrintJobAdapter. Finally it checks the reported states, the final
 * progress and the service's log lines.
 */
package com.hihonor.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;

import host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
public class HwPrintJobAdapterTest {
    private IHwPrintManager manager;

    @Before
    public void setUp() {
        // Printers are listed comma-separated; the assertions below show that "/USB" after a name
        // sets that printer's type.
        Host.prop("print.printers", "Office printer,Lab printer/USB");
        Host.system();
        Intent intent = new Intent("com.hihonor.print.PRINT_MANAGER_SERVICE")
                .setClassName("com.hihonor.printservice", "com.hihonor.print.manager.HwPrintManagerService");
        Host.app().bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                manager = IHwPrintManager.Stub.asInterface(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Until the looper is idled, the connection callback has not run and manager would still
        // be null when a test starts.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Writes a file of size zero bytes into the app cache dir and returns its file Uri; only the
     * name and length show up in the log checks.
     */
    private static Uri file(String name, int size) throws Exception {
        File file = new File(Host.app().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        return Uri.fromFile(file);
    }

    /** Printers are found, and a two-file job is pulled file by file through the adapter and ends completed. */
    @Test
    public void printsJobThroughAdapter() throws Exception {
        List<HwPrinterInfo> found = new ArrayList<>();
        manager.startDiscovery(new IHwPrintDiscoveryCallback.Stub() {
            @Override
            public void onPrinterStatusChange(int status, HwPrinterInfo printerInfo) {
                found.add(printerInfo);
            }
        });
        // Asserted right after the call, so discovery must report both printers before
        // startDiscovery returns.
        assertEquals(2, found.size());
        assertEquals("USB", found.get(1).getPrinterType());

        // The job covers two files, 12000 and 300 bytes, for the first printer with 2 copies,
        // matching the "12000 bytes, 2 copies" log line expected below.
        HwPrintJob job = HwPrintJob.create(Host.app(), new Uri[] {file("a.pdf", 12000), file("b.jpg", 300)},
                found.get(0).getId(), 2);
        BlockingQueue<Integer> states = new LinkedBlockingQueue<>();
        manager.print(job, found.get(0), new HwPrintJobAdapter(Host.app(), job), new IHwPrintJobChangeCallback.Stub() {
            @Override
            public void onStatus(int status, HwPrintJob printJob) {
                states.add(status);
            }
        });
        Host.run(3000);
        assertEquals(HwPrintJob.STATE_STARTED, (int) states.poll());
        // The first status must be STARTED and the last COMPLETED; statuses in between are not
        // checked, and toArray reads the last one without draining the queue.
        assertEquals(HwPrintJob.STATE_COMPLETED, (int) states.toArray()[states.size() - 1]);
        assertEquals(1f, job.getProgress(), 0f);
        StringBuilder log = new StringBuilder();
        // Joins the service's log messages for its tag, so each expected line can be searched for
        // and the whole log shown if the check fails.
        ShadowLog.getLogsForTag("HwPrintManagerService").forEach(item -> log.append(item.msg).append('\n'));
        assertTrue(log.toString(), log.toString().contains("printed a.pdf (12000 bytes, 2 copies) on Office printer"));
        assertTrue(log.toString(), log.toString().contains("printed b.jpg (300 bytes"));
    }
}
