package com.hihonor.android.elnedor.hnsync;

import android.content.ComponentName;
import android.content.Intent;

import com.hihonor.android.elnedor.service.SwitcherService;

import host.Host;

/** For the PC-share tests: PC share turned on as the quick switch does, on a secured WLAN. */
public final class PcShare {
    private PcShare() {
    }

    public static void on() {
        Host.prop("msc.config.sync_enabled", "true");
        Host.wifi("Home", false);
        Host.startService(new Intent("com.hihonor.instantshare.action.CHANGE_DISCOVERABLE_STATUS")
                .setComponent(new ComponentName(Host.app(), SwitcherService.class.getName()))
                .putExtra("share_mode_only", -2).putExtra("share_mode", 1));
        Host.run(5000);
    }
}
