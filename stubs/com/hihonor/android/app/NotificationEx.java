package com.hihonor.android.app;

import android.app.Notification;

/**
 * Stand-in for the vendor's notification extension. A feature (such as the capsule data) is kept in
 * the notification's extras under its name, as text; the app name shown instead of the app's own
 * is Android's substitute app name.
 */
public class NotificationEx {
    public static void setHnFeature(Notification notification, String name, Object value) {
        notification.extras.putString(name, String.valueOf(value));
    }

    public static class Builder {
        public static void setAppName(Notification.Builder builder, String appName) {
            builder.getExtras().putString(Notification.EXTRA_SUBSTITUTE_APP_NAME, appName);
        }
    }
}
