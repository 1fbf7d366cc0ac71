package com.hihonor.android.app;

import android.os.Bundle;

/**
 * Stand-in for the vendor's activity-switch notifier: the system calls call() with the switch
 * (fromPackage, toPackage, isTop) on the notifiers registered with it.
 */
public class IHwActivityNotifierEx {
    public void call(Bundle extras) {
    }
}
