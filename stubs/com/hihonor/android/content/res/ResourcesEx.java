package com.hihonor.android.content.res;

import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import host.Host;

/** Stand-in for the vendor's themed-icon lookup: the icon of the named package, null where it is not installed. */
public class ResourcesEx {
    public static Drawable getThemeDrawableByName(Resources resources, String packageName) {
        try {
            return Host.app().getPackageManager().getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
