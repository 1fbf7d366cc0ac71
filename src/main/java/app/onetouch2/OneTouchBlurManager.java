/*
 * Gives an activity's views a translucent backdrop in one of three ways: a 500 ms alpha fade of a
 * mask view, a static Gaussian-blurred screenshot set as a view background, or the window-level
 * blur of WindowManagerEx when the device reports that feature. The activity passed to the
 * constructor supplies resources and window attributes. The latest screenshot bitmap is held in
 * blurBitmap and is replaced on each screenshot call.
 */
package app.onetouch2;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.PathInterpolator;

import com.hihonor.android.screenrecorder.activities.SurfaceControlEx;
import com.hihonor.android.view.HnStaticBlurParamsEx;
import com.hihonor.android.view.WindowManagerEx;

import app.log.OneTouchLog;

public class OneTouchBlurManager {
    private Activity activity;

    private Bitmap blurBitmap;

    public OneTouchBlurManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * 设置背景蒙层透明度
     *
     * @param view     要设置透明度的view
     * @param progress 透明度
     */
    public void setEnable(final View view, boolean enable, float progress) {
        // Only enabling is animated. A false enable, or a missing activity or view, leaves the
        // view untouched.
        if (!enable || activity == null || view == null) {
            return;
        }
        OneTouchLog.info("OneTouchBlurManager",
                "setEnable enable: " + enable + ", progress: " + progress);
        view.setAlpha(0f);
        // Alpha runs from 0 up to progress, so progress is the final mask opacity: 0.6 ends with
        // the view 60% opaque.
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(view, "alpha", 0f, progress);
        objectAnimator.setDuration(500);
        // Symmetric ease-in-out curve, slow at both ends of the 500 ms.
        objectAnimator.setInterpolator(new PathInterpolator(0.42f, 0, 0.58f, 1f));
        objectAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Pins alpha at progress once the animator has finished.
                view.setAlpha(progress);
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                // The view is made visible only when the animation actually starts.
                view.setAlpha(0.4f);
                view.setVisibility(View.VISIBLE);
            }
        });
        objectAnimator.start();
    }

    /**
     * 设置背景模糊
     */
    public void setBlurBackground(View view) {
        // The screenshot is taken before the null checks, so blurBitmap is refreshed even when no
        // view or activity is present.
        HnStaticBlurParamsEx blurParams = new HnStaticBlurParamsEx(1f,
            1, 50,
            Color.TRANSPARENT, HnStaticBlurParamsEx.BlurMethod.Gaussian);
        blurBitmap = SurfaceControlEx.screenshot(new Rect(), 100, 100,
            0, blurParams);
        if (view == null || activity == null) {
            return;
        }
        // Alpha is reset to 0, so the blurred background stays hidden until the view's alpha is
        // raised, for example by setEnable.
        view.setAlpha(0f);
        view.setBackground(new BitmapDrawable(activity.getResources(), blurBitmap));
    }

    public void setWindowBlur(View view, boolean enable, float progress) {
        // With the feature on, the live window blur is set up. Otherwise only a fresh blurred
        // screenshot is stored in blurBitmap, and the view is not changed.
        if (WindowManagerEx.getBlurFeatureEnabled()) {
            OneTouchLog.info("OneTouchBlurManager", "setWindowBlur start:" + view.getWidth());
            WindowManager.LayoutParams wl = activity.getWindow().getAttributes();
            WindowManagerEx.LayoutParamsEx layoutParamsEx = new WindowManagerEx.LayoutParamsEx(wl);
            layoutParamsEx.addHwFlags(33554432);
            layoutParamsEx.setBlurStyle(100);
            // A transparent background lets the window blur behind the view show through.
            view.setBackground(new ColorDrawable(Color.TRANSPARENT));
            WindowManagerEx.setBlurEnabled(view, enable);
            // Blur progress, mask color and mode are applied only once the view is attached to its
            // window. A new listener is added on every call and is not removed here.
            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    OneTouchLog.info("OneTouchBlurManager", "setWindowBlur onViewAttachedToWindow");
                    WindowManagerEx.setBlurProgress(view, progress);
                    WindowManagerEx.setMaskColorEnabled(view, true);
                    WindowManagerEx.setBlurMode(view, 1);
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    OneTouchLog.info("OneTouchBlurManager", "setWindowBlur onViewDetachedFromWindow");
                }
            });
        } else {
            OneTouchLog.info("OneTouchBlurManager", "setWindowBlur getBlurFeatureEnabled false");
            HnStaticBlurParamsEx blurParams = new HnStaticBlurParamsEx(1f, 1,
                50, Color.TRANSPARENT, HnStaticBlurParamsEx.BlurMethod.Gaussian);
            blurBitmap = SurfaceControlEx.screenshot(new Rect(), 100, 100, 0,
                blurParams);
        }
    }
}
