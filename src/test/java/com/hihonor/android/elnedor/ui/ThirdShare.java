package com.hihonor.android.elnedor.ui;

import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;

import host.Host;

import java.io.File;
import java.nio.file.Files;

/** The share sheet as another app opens it, for the tests of its jobs (one class a job: one process each). */
final class ThirdShare {
    private ThirdShare() {
    }

    static File file(File dir, String name, byte[] data) throws Exception {
        File file = new File(dir, name);
        Files.write(file.toPath(), data);
        return file;
    }

    static Intent share(String action, String type) {
        Host.prop("msc.config.sync_enabled", "true");
        return new Intent(action).setType(type)
                .setComponent(new ComponentName(Host.app(), ThirdShareActivity.class.getName()));
    }

    /** Opens the sheet on what was shared and turns sharing on, as a first-time user does. */
    static void open(Intent intent) {
        Host.startActivity(intent);
        Host.run(2000);
        assertTrue(Host.click("Turn on sharing"));
        Host.run(2000);
        assertTrue(Host.click("Agree"));
        Host.run(2000);
    }

    static boolean shows(String prefix) {
        return Host.screen().stream().anyMatch(line -> line.startsWith(prefix));
    }
}
