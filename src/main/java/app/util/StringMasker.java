/*
 * Shortens a string for logging to its first and last few characters around one asterisk. Null or
 * empty input becomes "empty".
 */
package app.util;

import android.text.TextUtils;

public class StringMasker {
    public static String mask(String input) {
        if (TextUtils.isEmpty(input)) {
            return "empty";
        }
        StringBuilder sb = new StringBuilder();
        String highlightStr;
        // For 12 or more chars, "abcdefghijkl" gives "abcd*ijkl". For 6 to 11 chars, "abcdef"
        // gives "ab*ef". For 3 to 5 chars, "abc" gives "a*c". Shorter input stays whole between
        // asterisks, so "ab" gives "*ab*".
        if (input.length() >= 12) {
            highlightStr = input.substring(0, 4) + "*" + input.substring(input.length() - 4);
        } else if (input.length() >= 6) {
            highlightStr = input.substring(0, 2) + "*" + input.substring(input.length() - 2);
        } else if (input.length() >= 3) {
            highlightStr = input.charAt(0) + "*" + input.substring(input.length() - 1);
        } else {
            highlightStr = "*" + input + "*";
        }
        sb.append(highlightStr);
        return sb.toString();
    }
}
