package com.hihonor.android.app;

import android.content.Context;

/**
 * Stand-in for the vendor's status-bar extension: it keeps whether the notification panel is pulled
 * down; collapsePanels() closes it.
 */
public class StatusBarManagerEx {
    private static volatile boolean panelExpanded;

    public static boolean isNotificationsPanelExpand(Context context) {
        return panelExpanded;
    }

    public static void collapsePanels(Context context) {
        panelExpanded = false;
    }

    /** The user pulls the panel down (the host's part). */
    public static void expandNotificationsPanel(Context context) {
        panelExpanded = true;
    }
}
