/*
 * Masks a string for display by keeping a short prefix and the last two characters, with one
 * asterisk between them.
 */
package app.filetrans;

import android.text.TextUtils;

public class DataMasker {
    public static String maskMiddle(String data) {
        if (!TextUtils.isEmpty(data) && data.length() >= 5) {
            // Examples: "abcdefgh" gives "abcd*gh"; "abcde" gives "ab*de" because the prefix is
            // capped at length minus three. Null, empty or shorter input is returned unchanged.
            return data.substring(0, Math.min(4, data.length() - 3)) + "*" + data.substring(data.length() - 2);
        } else {
            return data;
        }
    }
}
