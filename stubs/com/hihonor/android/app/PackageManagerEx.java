package com.hihonor.android.app;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import host.Host;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the vendor's package-manager extension over preinstalled apps that the user removed
 * and can restore. The list of such apps is the property "ro.config.scan_install_list" (paths of
 * their APKs, separated by commas); scanInstallApk() installs the APK at a path through the
 * PackageManager of the host.
 */
public class PackageManagerEx {
    public static List<String> getScanInstallList() {
        List<String> paths = new ArrayList<>();
        for (String path : com.hihonor.android.os.SystemPropertiesEx.get("ro.config.scan_install_list").split(",")) {
            if (!path.trim().isEmpty()) {
                paths.add(path.trim());
            }
        }
        return paths;
    }

    public static boolean scanInstallApk(String path) {
        if (path == null || !new File(path).isFile() || !getScanInstallList().contains(path)) {
            return false;
        }
        PackageManager manager = Host.app().getPackageManager();
        PackageInfo info = manager.getPackageArchiveInfo(path, 0);
        if (info == null) {
            return false;
        }
        org.robolectric.Shadows.shadowOf(manager).installPackage(info);
        return true;
    }
}
