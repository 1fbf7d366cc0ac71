/*
 * Pads an activity's content view left and right to match side safe-region insets from a device
 * extension API that is reached only through reflection. initRootView finds the content view, asks
 * the extension to set a display side mode on the window's layout parameters, then installs an
 * insets listener on the decor view. On each inset dispatch, the listener reads the safe insets
 * and copies their left and right values onto the content view. Where the extension classes are
 * absent, each reflective step logs and carries on, and no padding changes.
 */
package app.insets;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;

import log.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class HnUiUtil {
    private static final String TAG = "HnUiUtil";

    /**
     * 初始化RootView
     */
    public static ViewGroup initRootView(Activity activity) {
        Logger.d(TAG, "enter initOnApplyWindowInsets", true);
        // The content frame is the view that gets padded; if it is null, neither the mode nor the
        // listener is set.
        ViewGroup rootView = activity.getWindow().findViewById(android.R.id.content);
        if (rootView == null) {
            Logger.d(TAG, "rootView is null", true);
            return null;
        }
        //设置模式
        setDisplaySideMode(activity);
        //设置监听
        bindInsetsListener(rootView, activity);
        return rootView;
    }


    /**
     * 设置android:id="@+id/content"控件根据监听信息内边距
     */
    private static void bindInsetsListener(View rootView, Activity activity) {
        // The listener sits on the decor view, which receives the window insets, but pads the
        // content view it holds.
        activity.getWindow().getDecorView().setOnApplyWindowInsetsListener(new SafeInsetsListener(rootView));
    }

    /**
     * 设置模式
     */
    private static void setDisplaySideMode(Activity activity) {
        WindowManager.LayoutParams layoutParams = activity.getWindow().getAttributes();
        try {
            // The class is resolved by name at run time so this code still loads where it is
            // absent; that case is logged and the mode step is skipped.
            Class<?> layoutParamsExClass = Class.forName("com.hihonor.android.view.WindowManagerEx$LayoutParamsEx");
            // 创建 LayoutParamsEx 实例
            Object layoutParamsEx = layoutParamsExClass.getDeclaredConstructor(WindowManager.LayoutParams.class).newInstance(layoutParams);
            // 动态调用 setDisplaySideMode 方法
            Method setDisplaySideMode = layoutParamsExClass.getMethod("setDisplaySideMode", int.class);
            // The mode value 1 goes to a wrapper built around the window's current attributes.
            setDisplaySideMode.invoke(layoutParamsEx, 1);
        } catch (ClassNotFoundException e) {
            Logger.e(TAG, "ClassNotFoundException setDisplaySideMode", true);
        } catch (NoSuchMethodException e) {
            Logger.e(TAG, "NoSuchMethodException setDisplaySideMode", true);
        } catch (IllegalAccessException e) {
            Logger.e(TAG, "IllegalAccessException setDisplaySideMode", true);
        } catch (InstantiationException e) {
            Logger.e(TAG, "InstantiationException setDisplaySideMode", true);
        } catch (InvocationTargetException e) {
            Logger.e(TAG, "InvocationTargetException setDisplaySideMode", true);
        } catch (Throwable e) {
            Logger.e(TAG, "setDisplaySideMode--" + e.getClass().getSimpleName(), true);
        }

    }

    /**
     * Holds the view to pad; with a null view, the region is still read and logged but nothing is
     * padded.
     */
    private static class SafeInsetsListener implements View.OnApplyWindowInsetsListener {
        private View view;

        public SafeInsetsListener(View view) {
            this.view = view;
        }

        @Override
        public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
            Rect safeInset = null;
            try {
                Class<?> layoutParamsExClass = Class.forName("com.hihonor.android.view.WindowManagerEx$LayoutParamsEx");
                // 动态调用 getDisplaySideRegion 方法
                Method getDisplaySideRegionMethod = layoutParamsExClass.getMethod("getDisplaySideRegion", WindowInsets.class);
                // getDisplaySideRegion is static, hence the null receiver; it is given the insets
                // being dispatched.
                Object sideRegion = getDisplaySideRegionMethod.invoke(null, insets);

                if (sideRegion == null) {
                    Logger.d(TAG, "sideRegion is null", true);
                } else {
                    // 动态调用 getSafeInsets 方法
                    Class<?> displaySideRegionExClass = Class.forName("com.hihonor.android.view.DisplaySideRegionEx");
                    Method getSafeInsetsMethod = displaySideRegionExClass.getMethod("getSafeInsets");
                    // If getSafeInsets returns null, the field reads below throw, and the
                    // Throwable branch logs it.
                    safeInset = (Rect) getSafeInsetsMethod.invoke(sideRegion);

                    Logger.d(TAG, "sideRegion is not null, left: " + safeInset.left + ",right: " + safeInset.right, true);

                    if (view != null) {
                        // Top and bottom are set to zero, replacing any vertical padding the view
                        // had.
                        view.setPadding(safeInset.left, 0, safeInset.right, 0);
                    }
                }
            } catch (InvocationTargetException e) {
                Logger.e(TAG, "InvocationTargetException onApplyWindowInsets", true);
            } catch (NoSuchMethodException e) {
                Logger.e(TAG, "NoSuchMethodException onApplyWindowInsets", true);
            } catch (IllegalAccessException e) {
                Logger.e(TAG, "IllegalAccessException onApplyWindowInsets", true);
            } catch (ClassNotFoundException e) {
                Logger.e(TAG, "ClassNotFoundException onApplyWindowInsets", true);
            } catch (Throwable e) {
                Logger.e(TAG, "onApplyWindowInsets--" + e.getClass().getSimpleName(), true);
            }
            // A set listener replaces the view's own inset handling, so that default handling is
            // run here and its result returned whether or not padding changed.
            return v.onApplyWindowInsets(insets);
        }
    }
}
