/*
 * Builds and runs the animation that brings one ContentUsersItemView into the users list.
 * setTarget must run before start, because start plays the AnimatorSet that setTarget builds.
 * First the icon group fades in and grows from 40% to full size. Then the icon gets a short damped
 * pulse while the info group fades in. Each of the two phases takes 150 ms.
 */
package com.hihonor.android.elnedor.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

import com.hihonor.android.instantshare.R;

import app.elnedor.utils.ElneDorLog;

/**
 * Class for user appear animation.
 */
public class AppearAnimator extends UsersListAnimator {
    private static final String TAG = "AppearAnimator";

    private static final int ANIMATION_DURATION = 150;

    private AnimatorSet animatorSet;

    private Interpolator scaleInInterpolator;

    private Interpolator scaleOutInterpolator;

    private Interpolator alphaInterpolator;

    /**
     * Create AppearAnimator object.
     */
    public AppearAnimator(Context context) {
        // If a resource lookup throws, the error is logged and that field and any not yet loaded
        // stay null. ValueAnimator treats a null interpolator as linear timing.
        try {
            alphaInterpolator = AnimationUtils.loadInterpolator(context,
                    34078724);
            scaleInInterpolator = AnimationUtils.loadInterpolator(context,
                    34078726);
        } catch (Resources.NotFoundException e) {
            ElneDorLog.logError(TAG, "ContentUsersListAppearAnimator happened resources exception");
        }
        // Gives a peak of 0.1 and two full sine cycles over the animation, damped by e^(−6·t). The
        // worked value is at getInterpolation.
        scaleOutInterpolator = new DampedSineInterpolator(0.1f, 2, 6);
    }

    @Override
    public void setTarget(Object object) {
        // Any other target is logged and ignored, and animatorSet keeps its previous value.
        if (!(object instanceof ContentUsersItemView)) {
            ElneDorLog.logWarn(TAG, "target is not ContentUsersItemView");
            return;
        }
        ContentUsersItemView usersItemView = (ContentUsersItemView) object;

        View userIconSet = usersItemView.findViewById(R.id.user_icon_set);
        Animator animX0 = ObjectAnimator.ofFloat(userIconSet, "scaleX", 0.4f, 1f)
                .setDuration(ANIMATION_DURATION);
        animX0.setInterpolator(scaleInInterpolator);

        Animator animY0 = ObjectAnimator.ofFloat(userIconSet, "scaleY", 0.4f, 1f)
                .setDuration(ANIMATION_DURATION);
        animY0.setInterpolator(scaleInInterpolator);

        Animator alpha0 = ObjectAnimator.ofFloat(userIconSet, "alpha", 0f, 1f)
                .setDuration(ANIMATION_DURATION);
        alpha0.setInterpolator(alphaInterpolator);

        AnimatorSet as0 = new AnimatorSet();
        as0.play(animX0).with(animY0).with(alpha0);

        // end scale
        Animator animX1 = ObjectAnimator.ofFloat(userIconSet, "scaleX", 1f, 2f)
                .setDuration(ANIMATION_DURATION);
        // With this interpolator the 1→2 range only scales the damped sine, so the icon pulses
        // just above size 1 and ends at exactly 1.
        animX1.setInterpolator(scaleOutInterpolator);

        Animator animY1 = ObjectAnimator.ofFloat(userIconSet, "scaleY", 1f, 2f)
                .setDuration(ANIMATION_DURATION);
        animY1.setInterpolator(scaleOutInterpolator);

        AnimatorSet as1 = new AnimatorSet();
        as1.play(animX1).with(animY1);

        // alpha
        View userInfoSet = usersItemView.findViewById(R.id.user_info_set);
        // Hidden at once, so the info group stays invisible through phase one until its own
        // fade-in starts.
        userInfoSet.setAlpha(0f);
        AnimatorSet as2 = new AnimatorSet();
        Animator alpha = ObjectAnimator.ofFloat(userInfoSet, "alpha", 0f, 1f)
                .setDuration(ANIMATION_DURATION);
        alpha.setInterpolator(alphaInterpolator);
        as2.play(alpha);

        // as1 and as2 start together only after as0 ends, so the whole set lasts 150 + 150 ms.
        animatorSet = new AnimatorSet();
        animatorSet.play(as0).before(as1);
        animatorSet.play(as1).with(as2);
    }

    @Override
    public void start() {
        animatorSet.start();
    }

    @Override
    public long getDuration() {
        // 300 ms, the intro phase plus the pulse and fade phase that follows it.
        return ANIMATION_DURATION * 2;
    }

    /**
     * Interpolator for scale animation.
     */
    private static class DampedSineInterpolator implements Interpolator {
        private float amplitude;

        private float frequency;

        private float decay;

        DampedSineInterpolator(float amptd, float freq, float decayRatio) {
            amplitude = amptd;
            frequency = freq;
            decay = decayRatio;
        }

        @Override
        public float getInterpolation(float input) {
            // Both ends map to 0, so the animated property starts and ends at its start value.
            if (input <= 0.f || input >= 1.f) {
                return 0f;
            }

            // Example with the constructor values at input 0.125: sin(0.125 × 2 × 2π) = 1 and e^(6
            // × 0.125) ≈ 2.117. That gives about 0.047, so scaleX is 1 + 0.047 × (2 − 1) ≈ 1.05.
            return (float) (amplitude * Math.sin(frequency * input * 2 * Math.PI) / Math.exp(
                    decay * input));
        }
    }
}
