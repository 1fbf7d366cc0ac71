package com.hihonor.android.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.Debug;
import android.os.RemoteException;

import host.Host;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the vendor's activity-manager extension. The current user, the tasks and the memory
 * figures come from the ActivityManager of the host; where the host has set no tasks, the task list
 * holds the top activity that the host shows. The activity notifiers registered in this process (a new
 * Application is a new process) hear of each switch of the activity in front, which the host reports.
 */
public class ActivityManagerEx {
    private static final Set<IHwActivityNotifierEx> NOTIFIERS = new LinkedHashSet<>();
    private static Application process;
    private static ComponentName front;

    public static int getCurrentUser() {
        return ActivityManager.getCurrentUser();
    }

    public static List<ActivityManager.RunningTaskInfo> getTasks(int maxNum) {
        List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<>(manager().getRunningTasks(maxNum));
        Activity top = Host.top();
        if (tasks.isEmpty() && top != null && maxNum > 0) {
            ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
            task.topActivity = top.getComponentName();
            task.baseActivity = top.getComponentName();
            task.numActivities = 1;
            tasks.add(task);
        }
        return tasks;
    }

    public static List<ActivityManager.RunningTaskInfo> getVisibleTasks() {
        return getTasks(Integer.MAX_VALUE);
    }

    public static long[] getProcessPss(int[] pids) throws RemoteException {
        Debug.MemoryInfo[] infos = manager().getProcessMemoryInfo(pids);
        long[] pss = new long[infos.length];
        for (int i = 0; i < infos.length; i++) {
            pss[i] = infos[i] == null ? 0 : infos[i].getTotalPss();
        }
        return pss;
    }

    /** The windowing mode of the activity's window, as its configuration tells it. */
    public static int getActivityWindowMode(Activity activity) {
        return activity.getResources().getConfiguration().windowConfiguration.getWindowingMode();
    }

    /** The notifier hears of each switch of the activity in front; one registered twice is kept once. */
    public static void registerHwActivityNotifier(IHwActivityNotifierEx notifier) {
        process();
        NOTIFIERS.add(notifier);
    }

    /**
     * The host: that activity comes to the front, either the app's own that the host then shows on top
     * (isTop), or one of another app that the app opened. The notifiers get fromPackage, toPackage and isTop.
     */
    public static void switchTo(ComponentName to, boolean isTop) {
        process();
        if (to == null || to.equals(front)) {
            return;
        }
        Bundle extras = new Bundle();
        extras.putString("fromPackage", front == null ? null : front.getPackageName());
        extras.putString("toPackage", to.getPackageName());
        extras.putBoolean("isTop", isTop);
        front = to;
        for (IHwActivityNotifierEx notifier : new ArrayList<>(NOTIFIERS)) {
            notifier.call(extras);
        }
    }

    private static void process() {
        if (process != Host.app()) {
            process = Host.app();
            NOTIFIERS.clear();
            front = null;
        }
    }

    private static ActivityManager manager() {
        return (ActivityManager) Host.app().getSystemService(Context.ACTIVITY_SERVICE);
    }
}
