/*
 * Reads boolean and int extras from an Intent without letting unparcelling errors escape. Each
 * getter returns the default for a null intent. When reading the extras throws, it logs the key
 * and still returns the default.
 */
package app.log;

import android.content.Intent;
import android.os.BadParcelableException;

public class IntentExtraUtils {

    public static boolean getBooleanExtraSafe(Intent intent, String key, boolean defaultValue) {
        boolean state = defaultValue;
        if (intent == null) {
            return defaultValue;
        }
        try {
            // Extras are unparcelled on first access, so a malformed bundle can throw
            // BadParcelableException here. Any other exception is caught as well.
            state = intent.getBooleanExtra(key, defaultValue);
        } catch (BadParcelableException e) {
            OneTouchLog.error("IntentUtils", "BadParcelableException for getBooleanExtra from intent, name: " + key);
        } catch (Exception e2) {
            OneTouchLog.error("IntentUtils", "Exception for getBooleanExtra from intent, name: " + key);
        }
        return state;
    }

    public static int getIntExtraSafe(Intent intent, String key, int defaultValue) {
        int extra = defaultValue;
        if (intent == null) {
            return defaultValue;
        }
        try {
            extra = intent.getIntExtra(key, defaultValue);
        } catch (BadParcelableException e) {
            OneTouchLog.error("IntentUtils", "BadParcelableException for getIntExtra from intent, name: " + key);
        } catch (Exception e2) {
            OneTouchLog.error("IntentUtils", "Exception for getIntExtra from intent, name: " + key);
        }
        return extra;
    }
}
