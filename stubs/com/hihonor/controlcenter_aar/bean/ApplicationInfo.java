package com.hihonor.controlcenter_aar.bean;

/** Stand-in for the control center's description of the app a command is about: its package and activity. */
public class ApplicationInfo {
    private final String packageName;
    private final String activityName;

    public ApplicationInfo(String packageName, String activityName) {
        this.packageName = packageName;
        this.activityName = activityName;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getActivityName() {
        return activityName;
    }
}
