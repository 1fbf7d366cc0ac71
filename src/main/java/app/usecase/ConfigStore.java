/*
 * Keeps process-wide settings in one lazily created singleton, with a separate map for each value
 * type and a weakly held Context. Callers write values with the put methods and read them back
 * with the matching getters. Each getter returns a fixed default when its key was never stored.
 */
package app.usecase;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ConfigStore {

    private static ConfigStore instance;
    /**
     * Held weakly so this singleton does not keep a Context alive; it stays null until setContext
     * is called.
     */
    private WeakReference<Context> contextRef;

    private Map<String, List<String>> listValues = new HashMap<>();
    private Map<String, Long> longValues = new HashMap<>();
    private Map<String, Boolean> booleanValues = new HashMap<>();
    private Map<String, Integer> intValues = new HashMap<>();

    private ConfigStore() {
        contextRef = null;
    }

    public static synchronized ConfigStore getInstance() {
        if (instance == null) {
            instance = new ConfigStore();
        }
        return instance;
    }


    public Context getContext() {
        // Returns null in two cases: setContext was never called, or the referenced Context has
        // already been collected.
        if (contextRef == null || contextRef.get() == null) {
           return null;
        }
        return contextRef.get();
    }

    public void setContext(Context context) {
        // Each call replaces the previous reference; passing null makes getContext return null.
        this.contextRef = new WeakReference<>(context);
    }

    public void putInt(String key, int value) {
        intValues.put(key, value);
    }

    public void putLong(String key, long value) {
        longValues.put(key, value);
    }

    public void putBoolean(String key, boolean value) {
        booleanValues.put(key, value);
    }

    /**
     * The list reference itself is stored under a fixed key, so later changes the caller makes to
     * that list are visible through the getter.
     */
    public void putPackageNamesNotUseApk(List<String> urlReachableList) {
        listValues.put("packageNamesNotUseApk", urlReachableList);
    }

    public boolean getBoolean(String key) {
       // A missing key yields true, not false, so getBoolean("x") is true until putBoolean("x",
       // false) is called.
       return booleanValues.containsKey(key) ?  booleanValues.get(key) : true;
    }

    public int getInt(String key) {
        // A missing key yields 0, so a stored 0 and an absent key look the same.
        return intValues.containsKey(key) ?  intValues.get(key) : 0;
    }

    public List<String> getPackageNamesNotUseApk() {
        // Returns null if putPackageNamesNotUseApk was never called.
        return listValues.get("packageNamesNotUseApk");
    }

    public long getLong(String key) {
        return longValues.containsKey(key) ? longValues.get(key) : 0L;
    }
}
