package com.hihonor.android.util;

import android.app.ActivityManager;
import android.content.Context;

import host.Host;

/** Stand-in for the vendor's memory-info reader: the device's total RAM, as the ActivityManager reports it. */
public class MemInfoReaderEx {
    private long totalSize;

    public void readMemInfo() {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ((ActivityManager) Host.app().getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
        totalSize = info.totalMem;
    }

    public long getTotalSize() {
        return totalSize;
    }
}
