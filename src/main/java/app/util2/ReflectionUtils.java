/*
 * Reads a field declared directly on the given class by name, ignoring its access modifier, and
 * returns null after logging any failure, such as a missing field.
 */
package app.util2;

import java.lang.reflect.Field;

import app.log.OneTouchLog;

public class ReflectionUtils {
    public static Object getFieldValue(Class clazz, String name, Object object) {
        try {
            Field field = clazz.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(object);
        } catch (Exception e) {
            OneTouchLog.error("ReflectionUtils", "getField invode field: " + e);
        }
        return null;
    }
}
