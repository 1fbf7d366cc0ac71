/*
 * Lets a view report a custom touchable region to its window by hooking ViewTreeObserver's
 * OnComputeInternalInsetsListener through reflection. registerInsetsListener builds a dynamic
 * proxy for that interface, backed by InsetsInvocationHandler, adds it to the view's tree observer
 * and returns the proxy. The caller keeps that object and later passes the same one to
 * unregisterInsetsListener. Each time the window computes insets, the handler asks the
 * TouchableRegionProvider for a rectangle and writes it into the insets info; reflection failures
 * are logged and become an empty result or a no-op.
 */
package app.elnedor.utils;

import android.graphics.Rect;
import android.graphics.Region;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Optional;

public class FloatBallViewUtils {

    /**
     * Returns the registered proxy, or empty when either argument is null or the interface or add
     * method cannot be reached; only a non-empty result means a listener was added.
     */
    public static Optional<Object> registerInsetsListener(View view, TouchableRegionProvider adapter) {
        if (view == null) {
            ElneDorLog.detailLog("FloatBallViewUtil", "registerOnComputeInternalInsetsListener , params view is null");
            return Optional.empty();
        }
        if (adapter == null) {
            ElneDorLog.detailLog("FloatBallViewUtil", "registerOnComputeInternalInsetsListener , params adapter is null");
            return Optional.empty();
        }
        try {
            ElneDorLog.detailLog("FloatBallViewUtil", "registerOnComputeInternalInsetsListener");
            Class<?> listenerInterface = Class.forName("android.view.ViewTreeObserver$OnComputeInternalInsetsListener");
            // The interface is reached only by name, so it is implemented through Proxy rather
            // than a class; every call on the proxy is routed to the handler's invoke.
            Object listener = Proxy.newProxyInstance(listenerInterface.getClassLoader(), new Class[]{listenerInterface}, new InsetsInvocationHandler(adapter));
            ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
            // getMethod finds a public add method on the observer's runtime class or its
            // supertypes.
            Method addOnComputeInternalInsetsListener =
                    viewTreeObserver.getClass().getMethod("addOnComputeInternalInsetsListener", listenerInterface);
            addOnComputeInternalInsetsListener.invoke(viewTreeObserver, listener);
            return Optional.of(listener);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            ElneDorLog.logError("FloatBallViewUtil", "registerOnComputeInternalInsetsListener error");
            return Optional.empty();
        }
    }

    /**
     * The listener must be the object returned by registerInsetsListener, since the handler's
     * equals matches only that same proxy instance.
     */
    public static void unregisterInsetsListener(View view, Object listener) {
        ElneDorLog.detailLog("FloatBallViewUtil", "unRegisterOnComputeInternalInsetsListener::listener=" + listener);
        if (view == null) {
            ElneDorLog.logError("FloatBallViewUtil", "unRegisterOnComputeInternalInsetsListener , params view is null");
            return;
        }
        if (listener == null) {
            ElneDorLog.logError("FloatBallViewUtil", "unRegisterOnComputeInternalInsetsListener , params listener is null");
            return;
        }
        try {
            Class<?> listenerInterface = Class.forName("android.view.ViewTreeObserver$OnComputeInternalInsetsListener");
            ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
            Method removeComputeInternalInsetsListener =
                    viewTreeObserver.getClass().getDeclaredMethod("removeOnComputeInternalInsetsListener", listenerInterface);
            removeComputeInternalInsetsListener.invoke(viewTreeObserver, listener);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            ElneDorLog.logError("FloatBallViewUtil", "unRegisterOnComputeInternalInsetsListener error");
        }
    }

    /**
     * Queried on every inset computation, so it should return the region as it is at that moment.
     */
    public interface TouchableRegionProvider {
        Rect getTouchableRegion();
    }

    /**
     * Handles onComputeInternalInsets, and equals by identity. Every other proxied call returns null.
     */
    static class InsetsInvocationHandler implements InvocationHandler {
        // touchable insets mode that uses the touchable region
        private static final Object INSETS_TOUCHABLE_MODE = 3;

        /**
         * Supplied at registration and checked for null on each onComputeInternalInsets call
         * rather than at construction.
         */
        private TouchableRegionProvider mAdapter;

        private InsetsInvocationHandler(TouchableRegionProvider adapter) {
            mAdapter = adapter;
        }

        /**
         * For onComputeInternalInsets, args[0] is the insets info object: its touchableRegion is
         * replaced with the provider's rectangle, and its touchable-insets mode is then set so
         * that region is used.
         */
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            if (method == null || args == null) {
                ElneDorLog.logError("FloatBallViewUtil", "MyInvocationHandler invoke, method or args is null");
                return null;
            }
            if (!"onComputeInternalInsets".equals(method.getName())) {
                // Identity equality means an equals comparison against this listener matches only
                // the exact proxy handed out at registration.
                if ("equals".equals(method.getName()) && args.length == 1) {
                    return proxy == args[0];
                }
                return null;
            }
            if (args.length < 1 || mAdapter == null) {
                ElneDorLog.logError("FloatBallViewUtil", "MyInvocationHandler invoke, mAdapter is null or args.length < 1");
                return null;
            }
            try {
                Object insetsInfo = args[0];
                // touchableRegion is read as a public field; if it is not a Region, the region
                // update is skipped but the mode is still set.
                Field field = insetsInfo.getClass().getField("touchableRegion");
                Object touchableRegion = field.get(insetsInfo);
                if (touchableRegion instanceof Region) {
                    Rect updatedRegionRect = mAdapter.getTouchableRegion();
                    Region updatedRegion = (Region) touchableRegion;
                    // Region.set(Rect) replaces the whole region with that single rectangle,
                    // discarding what was there before.
                    updatedRegion.set(updatedRegionRect);
                }
                Method setTouchableInsets = insetsInfo.getClass().getMethod("setTouchableInsets", int.class);
                // INSETS_TOUCHABLE_MODE is typed as Object so it goes straight into
                // Method.invoke's varargs, which unboxes it for the int parameter.
                return setTouchableInsets.invoke(insetsInfo, INSETS_TOUCHABLE_MODE);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | NoSuchFieldException e) {
                ElneDorLog.logError("FloatBallViewUtil", "MyInvocationHandler invoke error");
            }
            return null;
        }
    }
}
