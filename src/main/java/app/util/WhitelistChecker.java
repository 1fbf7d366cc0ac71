/*
 * Decides whether the installed nearby package appears in a bundled whitelist and has a suitable
 * version. isWhitelisted reads a JSON whitelist from the app's assets and matches its signatures
 * against the nearby package's certificate hash from SystemUtils. getNearbyVersionName reads the
 * version only when that check passes, and isNearbyCompatible then parses it through
 * parseVersionPart.
 */
package app.util;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WhitelistChecker {
    // Checks the bundled whitelist for an entry whose signature matches the installed nearby package.
    public static boolean isWhitelisted(Context context) {
        if (context == null) {
            context = SystemUtils.getAppContext();
            if (context == null) {
                return false;
            }
        }
        try (InputStream stream = context.getAssets().open("com_hihonor_nearby_whitelist.json")){
            // This throws NameNotFoundException when the nearby package is not installed, and the
            // catch turns that into false before any parsing happens.
            context.getPackageManager().getPackageInfo("com.hihonor.nearby", 0);
            byte[] data = new byte[stream.available()];
            int read = stream.read(data);
            if (read <= 0) {
                return false;
            }
            JSONArray whitelist = new JSONObject(new String(data, StandardCharsets.UTF_8)).getJSONArray("whitelist");
            for (int i = 0; i < whitelist.length(); i++) {
                JSONObject entry = (JSONObject) whitelist.get(i);
                // Only entries whose packageName equals the fixed marker string are considered.
                // Their signature is compared case-insensitively with the hex digest, which is
                // recomputed for each such entry.
                if (!(entry == null || 
                        !entry.optString("packageName", "").equals("honor_system_signal"))) {
                    if (entry.optString("signature", "").equalsIgnoreCase(SystemUtils.getPackageSignature(context, "com.hihonor.nearby"))) {
                        return true;
                    }
                }
            }
            return false;
        } catch (IOException | PackageManager.NameNotFoundException | JSONException e) {
            return false;
        }
    }

    public static int getBuildNumber(String versionName) {
        return parseVersionPart(versionName, 2);
    }

    public static int getRevisionNumber(String versionName) {
        return parseVersionPart(versionName, 3);
    }

    public static String getNearbyVersionName(Context context) {
        if (!isWhitelisted(context)) {
            return null;
        }
        try {
            return context.getPackageManager().getPackageInfo("com.hihonor.nearby", 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static int parseVersionPart(String versionName, int version) {
        // The index picks one of exactly four dot-separated parts. For example, "12.0.100.1005"
        // yields 100 for index 2 and 1005 for index 3. Any other shape, a bad index or a
        // non-numeric part gives -1.
        if (version < 0 || version > 3) {
            return -1;
        }
        String[] split = versionName.split("\\.");
        if (split.length != 4) {
            return -1;
        }
        try {
            return Integer.parseInt(split[version]);
        } catch (Exception e) {
            return -1;
        }
    }

    public static boolean isNearbyCompatible(Context context) {
        String nearbyVersionName = getNearbyVersionName(context);
        return nearbyVersionName != null && getBuildNumber(nearbyVersionName) == 100 && getRevisionNumber(nearbyVersionName) >= 1000;
    }
}
