package com.hihonor.android.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.os.RemoteException;

import host.Host;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the vendor's activity-manager extension. The current user, the tasks and the memory
 * figures come from the ActivityManager of the host; where the host has set no tasks, the task list
 * holds the top activity that the host shows.
 */
public class ActivityManagerEx {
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

    private static ActivityManager manager() {
        return (ActivityManager) Host.app().getSystemService(Context.ACTIVITY_SERVICE);
    }
}
