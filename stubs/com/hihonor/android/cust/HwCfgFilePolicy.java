package com.hihonor.android.cust;

import com.hihonor.android.os.SystemPropertiesEx;

import java.io.File;

/**
 * Stand-in for the vendor's customisation-file lookup: a configuration file is looked for under the
 * customisation directories, the property "ro.config.cust_dirs" (separated by colons), the later
 * ones first; the first that has the file gives it, none gives null.
 */
public class HwCfgFilePolicy {
    public static File getCfgFile(String fileName, int type) {
        String[] dirs = SystemPropertiesEx.get("ro.config.cust_dirs").split(":");
        for (int i = dirs.length - 1; i >= 0; i--) {
            File file = new File(dirs[i], fileName);
            if (!dirs[i].isEmpty() && file.isFile()) {
                return file;
            }
        }
        return null;
    }
}
