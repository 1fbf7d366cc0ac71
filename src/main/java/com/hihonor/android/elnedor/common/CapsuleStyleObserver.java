/*
 * Caches the integer system setting category_capsule_style_service as a boxed value for callers of
 * getSettingValue. It fills in two hooks of UriChangeObserver: getObservedUri names that setting's
 * URI, and onUriChanged re-reads the setting into the field.
 */
package com.hihonor.android.elnedor.common;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;

import app.elnedor.utils.ElneDorLog;

public class CapsuleStyleObserver extends UriChangeObserver {
    private static final String TAG = CapsuleStyleObserver.class.getSimpleName();

    /**
     * Holds null until onUriChanged has read the setting successfully once. A failed read leaves
     * the previous value in place.
     */
    private Object capsuleStyleValue;

    public CapsuleStyleObserver(Handler handler, ContentResolver resolver, String uriKey) {
        super(handler, resolver, uriKey);
    }

    @Override
    protected Uri getObservedUri() {
        return Settings.System.getUriFor("category_capsule_style_service");
    }

    @Override
    protected void onUriChanged() {
        // A missing setting or any other read failure is only logged, so getSettingValue keeps
        // returning the last good value, or null if there never was one.
        try {
            capsuleStyleValue =
                Settings.System.getInt(getResolver(), "category_capsule_style_service");
        } catch (Settings.SettingNotFoundException e) {
            ElneDorLog.logError(TAG, "getSettingValue SettingNotFoundException");
        } catch (Exception exception) {
            ElneDorLog.logError(TAG, "getSettingValue exception");
        }
    }

    public Object getSettingValue() {
        return capsuleStyleValue;
    }
}
