/*
 * Wraps Intent extra getters so that an extras bundle which fails to unparcel is logged and turned
 * into a fallback value instead of throwing into the caller. Each public getter returns the
 * fallback on a null intent. It then catches BadParcelableException and any other Exception
 * itself, or delegates to a getter that does. getStringExtra, getUri and getUris build on the
 * primitive wrappers, and getUris adds element filtering on top of getParcelableArrayListExtra.
 */
package com.hihonor.android.elnedor.common;

import android.content.Intent;
import android.net.Uri;
import android.os.BadParcelableException;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import app.elnedor.utils.ElneDorLog;

public class IntentUtils {
    private static final String TAG = "IntentUtils";

    /**
     * The intent is read only inside the try, since the platform unparcels the extras bundle
     * lazily on first access and that is where BadParcelableException surfaces. Any failure
     * returns defaultValue.
     */
    public static boolean getBooleanExtra(Intent intent, String name, boolean defaultValue) {
        boolean value = defaultValue;
        if (intent == null) {
            return value;
        }
        try {
            value = intent.getBooleanExtra(name, defaultValue);
        } catch (BadParcelableException ex) {
            ElneDorLog.logError(TAG, "BadParcelableException for getBooleanExtra from intent, name: " + name);
        } catch (Exception exception) {
            ElneDorLog.logError(TAG, "Exception for getBooleanExtra from intent, name: " + name);
        }
        return value;
    }

    public static CharSequence getCharSequenceExtra(Intent intent, String name) {
        if (intent == null) {
            return null;
        }
        CharSequence value = null;
        try {
            value = intent.getCharSequenceExtra(name);
        } catch (BadParcelableException ex) {
            ElneDorLog.logError(TAG, "BadParcelableException for getCharSequenceExtra from intent, name: " + name);
        } catch (Exception exception) {
            ElneDorLog.logError(TAG, "Exception for getCharSequenceExtra from intent, name: " + name);
        }
        return value;
    }

    public static int getIntExtra(Intent intent, String name, int defaultValue) {
        int value = defaultValue;
        if (intent == null) {
            return value;
        }
        try {
            value = intent.getIntExtra(name, defaultValue);
        } catch (BadParcelableException ex) {
            ElneDorLog.logError(TAG, "BadParcelableException for getIntExtra from intent, name: " + name);
        } catch (Exception exception) {
            ElneDorLog.logError(TAG, "Exception for getIntExtra from intent, name: " + name);
        }
        return value;
    }

    /**
     * Same pattern as getIntExtra, but with a fixed fallback of 10000 used both for a null intent
     * and for a missing key or failed read.
     */
    public static int getIntExtraForStartService(Intent intent, String name) {
        int value = 10000;
        if (intent == null) {
            return value;
        }
        try {
            value = intent.getIntExtra(name, 10000);
        } catch (BadParcelableException ex) {
            ElneDorLog.logError(TAG,
                "BadParcelableException for getIntExtraForStartService from intent, name: " + name);
        } catch (Exception exception) {
            ElneDorLog.logError(TAG,
                "Exception for getIntExtraForStartService from intent, name: " + name);
        }
        return value;
    }

    public static <Type extends Parcelable> ArrayList<Type> getParcelableArrayListExtra(Intent intent, String name) {
        if (intent == null) {
            return null;
        }
        ArrayList<Type> value = null;
        try {
            value = intent.getParcelableArrayListExtra(name);
        } catch (BadParcelableException ex) {
            ElneDorLog.logError(TAG,
                "BadParcelableException for getParcelableArrayListExtra from intent, name: " + name);
        } catch (Exception exception) {
            ElneDorLog.logError(TAG,
                "Exception for getParcelableArrayListExtra from intent, name: " + name);
        }
        return value;
    }

    /**
     * The result is unchecked: Type is erased, so a stored Parcelable of another class is returned
     * as is here, and only a cast at the caller's site can fail.
     */
    public static <Type extends Parcelable> Type getParcelableExtra(Intent intent, String name) {
        if (intent == null) {
            return null;
        }
        Type value = null;
        try {
            value = intent.getParcelableExtra(name);
        } catch (BadParcelableException ex) {
            ElneDorLog.logError(TAG,
                "BadParcelableException for getParcelableExtra from intent, name: " + name);
        } catch (Exception exception) {
            ElneDorLog.logError(TAG, "Exception for getParcelableExtra from intent, name: " + name);
        }
        return value;
    }

    /**
     * Delegates with a null default, so a null intent or a failed read gives null.
     */
    public static String getStringExtra(Intent intent, String name) {
        return IntentUtils.getStringExtraOrDefault(intent, name, null);
    }

    public static String getStringExtraOrDefault(Intent intent, String name, String defaultValue) {
        String value = defaultValue;
        if (intent == null) {
            return value;
        }
        try {
            value = intent.getStringExtra(name);
        } catch (BadParcelableException ex) {
            ElneDorLog.logError(TAG,
                "BadParcelableException for getStringExtra from intent, name: " + name);
        } catch (Exception exception) {
            ElneDorLog.logError(TAG, "Exception for getStringExtra from intent, name: " + name);
        }
        return value;
    }

    /**
     * The compiler-inserted cast to Uri happens inside this try. A parcelable extra of another
     * class therefore throws ClassCastException here, which is caught, and the method returns
     * null.
     */
    public static Uri getUri(Intent intent, String name) {
        try {
            return getParcelableExtra(intent, name);
        } catch (BadParcelableException ex) {
            ElneDorLog.logError(TAG, "BadParcelableException for getUri from intent, name: " + name);
        } catch (Exception exception) {
            ElneDorLog.logError(TAG, "Exception for getUri from intent, name: " + name);
        }
        return null;
    }

    /**
     * Returns a new empty list instead of null when no list is found. This covers a null intent, a
     * missing key, or a read already swallowed by getParcelableArrayListExtra.
     */
    public static List<Uri> getUris(Intent intent, String name) {
        ArrayList<Uri> value = null;
        try {
            value = getParcelableArrayListExtra(intent, name);
            if (value == null) {
                ElneDorLog.logInfo(TAG, "getUris list is null");
                return new ArrayList<>();
            }
            ((ArrayList<?>) value).removeIf(item -> isNotUri(item));
        } catch (BadParcelableException ex) {
            ElneDorLog.logError(TAG, "BadParcelableException for getUris from intent, name: " + name);
        } catch (Exception exception) {
            ElneDorLog.logError(TAG, "Exception for getUris from intent, name: " + name);
        }
        return value;
    }

    /**
     * The instanceof test also treats null elements as non-Uris, so getUris removes them too.
     */
    private static boolean isNotUri(Object item) {
        return !(item instanceof Uri);
    }
}
