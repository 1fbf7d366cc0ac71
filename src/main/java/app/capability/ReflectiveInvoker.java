/*
 * Calls a public method by name through reflection and absorbs lookup and invocation failures. For
 * a null target or a caught failure it returns a fresh plain Object, so callers must test the
 * result with instanceof.
 */
package app.capability;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectiveInvoker {

    public static Object invokeMethod(Object obj, String methodName, Class<?>[] paramsType, Object[] params) {
        if (obj == null) {
            Log.w("InvokeMethodHelper", "invokeMethod obj is null");
            return new Object();
        }
        Object result;
        try {
            // getMethod finds only public methods, inherited ones included; a null paramsType
            // selects a no-argument method.
            Method method = obj.getClass().getMethod(methodName, paramsType);
            result = method.invoke(obj, params);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            Log.w("InvokeMethodHelper", "invokeMethod exception" + e);
            result = new Object();
        }
        return result;
    }
}
