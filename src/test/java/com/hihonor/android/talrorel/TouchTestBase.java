/*
 * Each subclass prepares the platform switches and two sample files in setUp, then binds the task
 * service. It calls touch with flag 1 for the trigger JSON, flag 2 with a found-device bundle, or
 * flag 3 with share data, and checks the outcome through states, runUntil and notifications. touch
 * and bindTaskService both go through Host.binder, so binding must come first.
 */
package com.hihonor.android.talrorel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;

import app.share.ShareData;

import com.hihonor.systemserver.talrorel.TalroRelService;

import host.Host;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

/** Touches as the system's touch service sends them to the bound task service; helpers of the touch tests. */
@RunWith(RobolectricTestRunner.class)
public abstract class TouchTestBase {
    /**
     * Formatted with the touch id. It says this side has a share intent and the peer has none, and
     * is the payload of the flag-2 touch once a device is found.
     */
    protected static final String SEND = "{touchId:%d,hasShareIntent:true,remoteHasIntent:false,kitBizId:1}";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Created fresh for each test under the temporary folder and compared byte for byte with what
     * a peer received.
     */
    protected File photo;

    protected File notes;

    @Before
    public void setUp() throws IOException {
        Host.prop("msc.super_device.one_touch", "1");
        Host.prop("msc.dynamic_display.capsule_support", "1");
        Settings.Global.putInt(Host.app().getContentResolver(), "one_touch_share_setting_state", 1);
        byte[] bytes = new byte[200_000];
        // A fixed seed gives the same 200,000 bytes on each run, and random content makes a
        // truncated or reordered copy fail assertSameFile.
        new Random(7).nextBytes(bytes);
        photo = folder.newFile("photo.jpg");
        Files.write(photo.toPath(), bytes);
        notes = folder.newFile("notes.txt");
        // These are 17 bytes, which together with the photo make the 200,017 bytes the receive
        // preview rounds to 200 kB.
        Files.write(notes.toPath(), "meeting at eight\n".getBytes());
    }

    protected static IBinder bindTaskService() {
        Host.bindService(new Intent("com.hihonor.talrorel.action.BIND_TASK_SERVICE")
                .setComponent(new ComponentName(Host.app(), TalroRelTaskService.class.getName())));
        return Host.binder();
    }

    /** A device the touch found: its summary is the nearby peer's id; trigger 1 NFC, 2 a touch. */
    protected static Bundle device(String id, String name, int trigger) {
        Bundle device = new Bundle();
        device.putString("Summary", id);
        device.putString("DeviceId", id);
        device.putString("DeviceName", name);
        device.putInt("DeviceType", 1);
        device.putInt("TriggerType", trigger);
        device.putBoolean("IsHonorDevice", true);
        return device;
    }

    protected static ShareData files(File... files) {
        ShareData data = new ShareData();
        // Each file becomes a file: URI, kept in argument order.
        data.setUris(Arrays.stream(files).map(Uri::fromFile).collect(Collectors.toList()));
        return data;
    }

    protected static boolean touch(int flag, String json, ShareData data, Bundle extra) throws RemoteException {
        // Returns what the service's touch returns. OneTouchSwitchTest expects false while the
        // switch is off.
        return TalroRelService.touch(Host.app(), Host.binder(), flag, json, data, extra);
    }

    /** The task states the app told the touch service, as it logged them. */
    protected static List<String> states() {
        // A logged line I/TalroRelService: state 2 {...} yields 2 {...}, so tests match the
        // leading number and the JSON together.
        return Host.log().stream().filter(line -> line.startsWith("I/TalroRelService: state "))
                .map(line -> line.substring("I/TalroRelService: state ".length())).collect(Collectors.toList());
    }

    /** Lets time pass until the app tells the touch service the state, at most 15 s. */
    protected static void runUntil(String state) {
        // The state is checked before each 500 ms step, so a state already logged costs no time.
        // 30 steps make the 15 s cap, and on timeout the message lists every state seen.
        for (int i = 0; i < 30 && !states().contains(state); i++) {
            Host.run(500);
        }
        assertTrue(states().toString(), states().contains(state));
    }

    protected static String notifications() {
        List<String> screen = Host.screen(); // the notifications come last, each with its card's texts
        int first = 0;
        // If no line starts with notification:, first ends at screen.size() and the joined sublist
        // is empty.
        while (first < screen.size() && !screen.get(first).startsWith("notification:")) {
            first++;
        }
        return String.join(" ", screen.subList(first, screen.size()));
    }

    protected void assertSameFile(File expected, File actual) throws IOException {
        // Reads both files whole. A missing received file throws NoSuchFileException instead of
        // failing the assertion.
        assertArrayEquals(Files.readAllBytes(expected.toPath()), Files.readAllBytes(actual.toPath()));
    }
}
