package reflect;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Stand-in for the vendor's reflection helper (package reflect): calls a method of a class named by
 * string, on the given object or statically when the object is null. Returns null when the class or
 * method is missing or the call fails.
 */
public final class ReflectUtils {
    private ReflectUtils() {
    }

    public static Object invokeMethod(Object target, String methodName, Class<?>[] paramTypes, Object[] params,
            String className) {
        try {
            Method method = Class.forName(className).getMethod(methodName, paramTypes);
            return method.invoke(target, params);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
                | InvocationTargetException | IllegalArgumentException e) {
            Log.w("ReflectUtils", "invokeMethod " + className + "." + methodName + " failed: " + e);
            return null;
        }
    }

    /** The public method of a class named by string, or null when the class or method is missing. */
    public static Method getMethod(String methodName, Class<?>[] paramTypes, String className) {
        try {
            return Class.forName(className).getMethod(methodName, paramTypes);
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            Log.w("ReflectUtils", "getMethod " + className + "." + methodName + " failed: " + e);
            return null;
        }
    }

    /** Calls a method found by getMethod; null when the call fails. */
    public static Object invokeMethodObject(Object target, Method method, Object[] params) {
        try {
            return method.invoke(target, params);
        } catch (IllegalAccessException | InvocationTargetException | IllegalArgumentException e) {
            Log.w("ReflectUtils", "invokeMethodObject " + method.getName() + " failed: " + e);
            return null;
        }
    }
}
