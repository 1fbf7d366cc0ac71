/*
 * A PopupWindow used for bubbles that, before the popup's window is shown, tries to switch on
 * window-level background blur through a platform extension class reached by reflection.
 * preInvokePopup wraps the given window layout params, adds a blur flag and applies a blur style.
 * The style is either set with setBlurGrade or resolved from light or dark mode. The public
 * dismiss() only notifies the registered listener. The window actually closes only through
 * dismissPopup().
 */
package com.hihonor.uikit.hnbubble.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import reflect.ReflectUtils;

import theme.ThemeUtils;

import app.welrarex.HnLogger;

/**
 * Bubble Window, used for Bubble background blurring
 *
 * @hide
 */
public class HnBubbleWindow extends PopupWindow {
    /**
     * Internal TAG
     */
    private static final String TAG = "HnBubbleWindow";

    private static final String WINDOW_MANAGER_EX_CLASS = "com.hihonor.android.view.WindowManagerEx";

    /**
     * Nested class name built from the outer extension class with the $ separator that reflection
     * needs for inner classes.
     */
    private static final String LAYOUT_PARAMS_EX_CLASS = WINDOW_MANAGER_EX_CLASS
            + "$LayoutParamsEx";

    // Get API for popupwindow blur feature
    private static final String BLUR_FEATURE_METHOD = "getBlurFeatureEnabled";

    // Adds hardware window flags
    private static final String ADD_HW_FLAGS_METHOD = "addHwFlags";

    // Sets blur style
    private static final String SET_BLUR_STYLE_METHOD = "setBlurStyle";

    // Window flag enabling blur
    private static final int BLUR_WINDOW_FLAG = 0x2000000;

    // Blur level
    private int blurGrade = -1;

    private Context context;

    private OnBubbleDismissListener dismissListener;

    HnBubbleWindow(View contentView, int width, int height, boolean focusable) {
        super(contentView, width, height, focusable);
        context = contentView.getContext();
    }

    private void updateBlurGrade() {
        if (context == null) {
            HnLogger.error(TAG, "getBlurGrade: Can't get current context");
            return;
        }
        // A grade already set, whether by setBlurGrade or by an earlier lookup, is kept, so the
        // night-mode check happens at most once per resolved value.
        if (blurGrade != -1) {
            return;
        }
        int isNightMode = context.getResources().getConfiguration().uiMode;
        context.getResources().getConfiguration();
        // Masks out the night bits of uiMode. Only UI_MODE_NIGHT_YES picks the dark constant;
        // night-no or undefined pick the light one.
        if ((isNightMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES) {
            Object constGrade = ReflectUtils.getFieldValue(null,
                    "STYLE_CARD_THICK_DARK", LAYOUT_PARAMS_EX_CLASS);
            // The static field is read with a null receiver. If the class or field is missing, or
            // the value is not an Integer, the grade stays -1.
            if (constGrade instanceof Integer) {
                blurGrade = (Integer) constGrade;
            }
        } else {
            Object constGrade = ReflectUtils.getFieldValue(null,
                    "STYLE_CARD_THICK_LIGHT", LAYOUT_PARAMS_EX_CLASS);
            if (constGrade instanceof Integer) {
                blurGrade = (Integer) constGrade;
            }
        }
    }

    protected void preInvokePopup(FrameLayout decorView, WindowManager.LayoutParams layoutParams) {
        if (decorView == null || layoutParams == null) {
            HnLogger.error(TAG, "preInvokePopup: decorView or layoutParams is empty");
            return;
        }

        // Themed packages get no blur, so the method returns before any reflection.
        if (ThemeUtils.isPackageInTheme(context.getResources(), context.getPackageName())) {
            HnLogger.error(TAG, "doBlurEffect: Package in theme");
            return;
        }

        Object blurResult = ReflectUtils.invokeMethod(null, BLUR_FEATURE_METHOD,
                null, null, WINDOW_MANAGER_EX_CLASS);
        // Blur is applied only when the extension reports the feature as Boolean true and the
        // device runs at least Android 14 (UPSIDE_DOWN_CAKE). A null or non-Boolean reply counts
        // as unavailable.
        if (!(blurResult instanceof Boolean)
                || !(Boolean) blurResult
                || Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            HnLogger.error(TAG, "preInvokePopup:Get PopupWindow's window blur ability fail");
            return;
        }
        Object layoutParamsEx = ReflectUtils.newInstance(LAYOUT_PARAMS_EX_CLASS,
                new Class[]{WindowManager.LayoutParams.class}, new Object[]{layoutParams});
        if (layoutParamsEx == null) {
            HnLogger.error(TAG, "preInvokePopup: Get layoutParamsEx fail");
            return;
        }

        // The flag is added even when no blur style can be resolved below.
        ReflectUtils.invokeMethod(layoutParamsEx, ADD_HW_FLAGS_METHOD,
                new Class[]{int.class}, new Object[]{BLUR_WINDOW_FLAG}, LAYOUT_PARAMS_EX_CLASS);
        updateBlurGrade();
        if (blurGrade != -1) {
            ReflectUtils.invokeMethod(layoutParamsEx, SET_BLUR_STYLE_METHOD,
                    new Class[]{int.class}, new Object[]{blurGrade}, LAYOUT_PARAMS_EX_CLASS);
        }
    }

    protected void setBlurGrade(int level) {
        // Only 0 to 9 are kept. For example, 5 is stored and later lookups keep it, while 12 or -3
        // reset the grade to -1, so the next preInvokePopup resolves it from night mode.
        if (level < 0 || level > 9) {
            blurGrade = -1;
        } else {
            blurGrade = level;
        }
    }

    void dismissPopup() {
        // The only path to PopupWindow's real dismiss. Callers use it once the listener has
        // finished its own handling.
        super.dismiss();
    }

    @Override
    public void dismiss() {
        // Outside touches or other framework-triggered dismiss calls land here and only notify the
        // listener. Without a listener nothing happens and the window stays open.
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
    }

    /**
     * OnBubbleDismissListener
     *
     * @hide
     */
    public interface OnBubbleDismissListener {
        /**
         * OnBubbleDismissListener
         */
        void onDismiss();
    }

    /**
     * set On Bubble Dismiss Listener
     *
     * @param listener dismiss Listener
     */
    public void setOnBubbleDismissListener(OnBubbleDismissListener listener) {
        dismissListener = listener;
    }
}
