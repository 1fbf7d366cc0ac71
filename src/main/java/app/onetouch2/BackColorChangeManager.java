/*
 * Dims a container with a black layer whose opacity animates between 0 and 0.4. The constructor
 * paints the container black and makes it fully transparent. After that, fadeIn shows the dim
 * layer and fadeOut hides it again. Both run 600 ms linear alpha animations on the same container.
 */
package app.onetouch2;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;

import app.log.OneTouchLog;

/**
 * Background color change manager
 *
 */
public class BackColorChangeManager {
    private static final String TAG = "BackColorChangeManager";

    /**
     * Both animations act on this container, and the class never replaces it after construction.
     */
    private ViewGroup container;

    /**
     * Constructor method of background color change manager
     *
     * @param container Background layer container
     */
    public BackColorChangeManager(ViewGroup container) {
        this.container = container;
        container.setBackgroundColor(Color.argb(255, 0, 0, 0));
        container.setAlpha(0f);
    }

    /**
     * Start enter animation
     */
    public void fadeIn() {
        OneTouchLog.info(TAG, "enter - start animation");
        // The animation always starts from 0 whatever the current alpha is, so calling this while
        // already dimmed first jumps back to transparent and then fades up.
        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(container, "alpha",
                0f, 0.4f);
        fadeIn.setDuration(600);
        fadeIn.setInterpolator(new LinearInterpolator());
        fadeIn.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                OneTouchLog.info(TAG, "enter - onAnimationCancel");
                // Pins the target alpha so that an interrupted fade still leaves the container at
                // 0.4 rather than at an in-between value.
                container.setAlpha(0.4f);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                OneTouchLog.info(TAG, "enter - onAnimationEnd");
                container.setAlpha(0.4f);
            }
        });
        fadeIn.start();
    }

    /**
     * Start exit animation
     */
    public void fadeOut() {
        OneTouchLog.info(TAG, "exit - start animation");
        // Mirrors fadeIn: it always starts at 0.4, so a call made in the middle of a fade-in first
        // snaps to 0.4.
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(container, "alpha",
                0.4f, 0f);
        fadeOut.setDuration(600);
        fadeOut.setInterpolator(new LinearInterpolator());
        fadeOut.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                OneTouchLog.info(TAG, "exit - onAnimationCancel");
                // Pins the container to fully transparent even when the fade-out is cut short.
                container.setAlpha(0f);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                OneTouchLog.info(TAG, "exit - onAnimationEnd");
                container.setAlpha(0f);
            }
        });
        fadeOut.start();
    }
}
