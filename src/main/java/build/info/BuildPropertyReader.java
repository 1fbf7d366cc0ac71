/*
 * Reads Android system properties through reflection on SystemProperties.get(String, String) and
 * falls back to the given default when a listed reflective error occurs. One property value is
 * read once, when the class is initialized.
 */
package build.info;

import log.Logger;

import java.lang.reflect.InvocationTargetException;

public class BuildPropertyReader {
    /**
     * Evaluated during class initialization. It is the empty string when the property is unset or
     * reflection fails.
     */
    public static final String magicUiVersion = getSystemProperty("ro.build.version.magic", "");

    public static String getSystemProperty(String property, String defaultValue) {
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");

            // For a static method, invoke ignores the receiver, so passing the Class object there
            // has no effect.
            return (String) systemProperties.getDeclaredMethod("get", String.class, String.class).invoke(systemProperties, property, defaultValue);
        } catch (ClassNotFoundException e) {
            Logger.error("HnBuildEx", "An exception occurred while reading: MAGICUI_VERSION", true);
        } catch (NoSuchMethodException e) {
            Logger.error("HnBuildEx", "An exception occurred while reading: NoSuchMethodException", true);
        } catch (IllegalAccessException e) {
            Logger.error("HnBuildEx", "An exception occurred while reading: IllegalAccessException", true);
        } catch (IllegalArgumentException e) {
            Logger.error("HnBuildEx", "An exception occurred while reading: IllegalArgumentException", true);
        } catch (InvocationTargetException e) {
            Logger.error("HnBuildEx", "An exception occurred while reading: InvocationTargetException", true);
        } catch (ClassCastException e) {
            Logger.error("HnBuildEx", "An exception occurred while reading: ClassCastException", true);
        }

        // Reached only after one of the caught exceptions has been logged. Unchecked exceptions
        // outside the caught list still propagate.
        return defaultValue;
    }
}
