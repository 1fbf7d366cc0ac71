/*
 * Drives WidgetService's print path the way a client of IInstantshareWidgetService would. Setup
 * names two printers by property, agrees to the permission screen and binds with the UI action. It
 * then registers a callback that keeps found printers by name, and starts discovery. Each test
 * builds a SendBean of PDF files through files() and calls print() with one of those printers. It
 * reads the outcome from the screen, the print spool and the activities the app starts.
 */
package com.hihonor.android.elnedor.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import com.hihonor.android.elnedor.common.NearByDeviceEx;
import com.hihonor.android.elnedor.common.SendBean;
import com.hihonor.android.elnedor.ui.IInstantshareWidgetService;
import com.hihonor.android.elnedor.ui.IWidgetCallback;
import com.hihonor.android.elnedor.ui.PermissionRequestActivity;
import com.hihonor.print.manager.HwPrintManagerService;

import host.Host;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The error paths of printing through the share service, as the share panel calls it (the job itself:
 * ThirdSharePrintTest): a busy printer, a cancel from the notification, a file the printer refuses.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetServicePrintTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Filled only by onDeviceFound, keyed by printer name; devices without printer info are
     * skipped.
     */
    private final Map<String, NearByDeviceEx> printers = new HashMap<>();
    private IInstantshareWidgetService service;

    @Before
    public void discoverPrinters() throws Exception {
        // Two printers, looked up later by the names Office and Lab.
        Host.prop("print.printers", "Office,Lab");
        Host.startActivity(new Intent().setComponent(
                new ComponentName(Host.app(), PermissionRequestActivity.class.getName())));
        // Without this agreement discovery reports no device, as WidgetServiceTest shows.
        Host.click("Agree");
        Intent intent = new Intent("com.hihonor.instantshare.action.START_HONORSHARE_SERVICE_UI")
                .setComponent(new ComponentName(Host.app(), WidgetService.class.getName()));
        // onBind returns the service's binder, which asInterface turns into the interface used
        // below.
        service = IInstantshareWidgetService.Stub.asInterface(Host.bindService(intent).onBind(intent));
        Host.run(1000);
        service.registerWidgetCallback(new IWidgetCallback.WidgetCallbackStub() {
            @Override
            public void onDeviceFound(NearByDeviceEx device) {
                if (device.getHwPrinterInfo() != null) {
                    printers.put(device.getHwPrinterInfo().getName(), device);
                }
            }

            @Override
            public void onDeviceDisappeared(NearByDeviceEx device) {
            }

            @Override
            public void onDeviceDisconnect(NearByDeviceEx device) {
            }

            @Override
            public void onEnableStatusChanged() {
            }

            @Override
            public void onMagicRingAvatarUpdate() {
            }

            @Override
            public void onMagicRingDevOffline(NearByDeviceEx device) {
            }

            @Override
            public void onMagicRingDevOnline(NearByDeviceEx device) {
            }

            @Override
            public void onTransStateChange(NearByDeviceEx device, int state, int value) {
            }
        });
        // Discovery gets two seconds to report both printers before any test uses the map.
        service.startDiscovery();
        Host.run(2000);
    }

    /**
     * Writes each byte array to file<i>.pdf in the temporary folder and adds it to Host.media()
     * for its Uri. All the Uris are wrapped in one SendBean whose last argument is their count.
     */
    private SendBean files(byte[]... contents) throws Exception {
        List<Uri> uris = new ArrayList<>();
        for (int i = 0; i < contents.length; i++) {
            File file = new File(folder.getRoot(), "file" + i + ".pdf");
            Files.write(file.toPath(), contents[i]);
            uris.add(Host.media().add(file));
        }
        return new SendBean(uris, null, -1, 0L, uris.size());
    }

    @Test
    public void aBusyPrinterShowsTheNoticeAndAJobCancelledFromTheNotificationStops() throws Exception {
        // Two files, so a cancel can be checked against the second one.
        SendBean job = files("%PDF-1.4 one".getBytes(), "%PDF-1.4 two".getBytes());
        service.print(printers.get("Lab"), job);
        Host.run(500);
        // Sends the same job to Lab while the first is 500 ms in, which the printer reports as
        // busy.
        service.print(printers.get("Lab"), job);
        Host.run(200);
        assertTrue(Host.screen().toString(), Host.screen().contains("  The printer is busy. Try again later."));

        // Cancel from the notification must stop the job before its second file, file1.pdf,
        // reaches Lab's spool folder.
        assertTrue(Host.click("Cancel sending"));
        Host.run(3000);
        assertFalse(Host.screen().toString(), Host.screen().toString().contains("notification:"));
        assertFalse(new File(new File(HwPrintManagerService.spool(), "Lab"), "file1.pdf").exists());
    }

    @Test
    public void aFileThePrinterRefusesFailsTheJobAndTheNoticeOpensTheHelpPage() throws Exception {
        // The trailer's Encrypt entry marks the PDF as encrypted, which the printer refuses.
        service.print(printers.get("Office"), files("%PDF-1.4\ntrailer <</Encrypt 1 0 R>>".getBytes()));
        Host.run(2000);
        assertTrue(Host.screen().toString(), Host.screen().contains("notification: Printing failed | Touch to see why"));

        assertTrue(Host.click("Printing failed"));
        // Robolectric's shadow hands back the next activity intent the app started, here the one
        // from clicking the notification.
        Intent help = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals("https://help.example.com/global/en-us/print_failed.htm", help.getDataString());
    }
}
