/*
 * Picks the package name to use: the fixed nearby name when WhitelistChecker reports a compatible
 * install, otherwise what SystemUtils.getPackageName returns, and logs the choice.
 */
package app.util;

import android.content.Context;
import android.util.Log;

public class PackageResolver {
    public static String resolvePackageName(Context context) {
        String pkgName = WhitelistChecker.isNearbyCompatible(context) ? "com.hihonor.nearby" : SystemUtils.getPackageName();
        Log.i("getPackage", "use package " + pkgName);
        return pkgName;
    }
}
