package com.hihonor.android.elnedor.ui;

import android.animation.Animator;
import android.animation.TimeInterpolator;

import app.elnedor.utils.ElneDorLog;

/**
 * Base class used for animations on user icons
 */
public abstract class UsersListAnimator extends Animator {
    /**
     * Only the start delay is stored; subclasses build their own animators, so the interpolator
     * passed here is only logged.
     */
    private long startDelay;

    @Override
    public long getStartDelay() {
        return startDelay;
    }

    @Override
    public void setInterpolator(TimeInterpolator value) {
        ElneDorLog.debugLog("UsersListAnimator", "setInterpolator");
    }

    @Override
    public boolean isRunning() {
        ElneDorLog.debugLog("UsersListAnimator", "isRunning");
        return false;
    }

    /**
     * The duration is ignored; returns this animator.
     */
    @Override
    public Animator setDuration(long duration) {
        return this;
    }

    /**
     * Set start delay of the animation.
     */
    @Override
    public void setStartDelay(long delay) {
        startDelay = delay;
    }
}
