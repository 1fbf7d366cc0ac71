/*
 * Builds and runs the animation that removes one ContentUsersItemView from the users list.
 * setTarget must run before start, because start plays the set built there. All three parts begin
 * together. The icon group shrinks from full size to 40% over 250 ms, and the icon group and the
 * info group each fade out over 200 ms.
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
 * Class for user disappear animation.
 */
public class DisappearAnimator extends UsersListAnimator {
    private static final String TAG = "DisappearAnimator";

    private AnimatorSet animatorSet;

    private Interpolator alphaInterpolator;

    private Interpolator scaleInterpolator;

    /**
     * Create a DisappearAnimator object.
     */
    public DisappearAnimator(Context context) {
        // If a resource lookup throws, the exception is logged and the failed interpolator and any
        // after it stay null.
        try {
            alphaInterpolator = AnimationUtils.loadInterpolator(context,
                    34078724);
            scaleInterpolator = AnimationUtils.loadInterpolator(context,
                    34078725);
        } catch (Resources.NotFoundException e) {
            ElneDorLog.logError(TAG, "ContentUsersListDisappearAnimator happened notFound exception");
        }
    }

    @Override
    public void setTarget(Object object) {
        // A target of any other type is logged and skipped, leaving animatorSet unchanged.
        if (!(object instanceof ContentUsersItemView)) {
            ElneDorLog.logError(TAG, "setTarget instanceof");
            return;
        }
        ContentUsersItemView usersItemView = (ContentUsersItemView) object;

        // scale
        View userIconSet = usersItemView.findViewById(R.id.user_icon_set);
        AnimatorSet as0 = new AnimatorSet();
        Animator animX0 = ObjectAnimator.ofFloat(userIconSet, "scaleX", 1f, 0.4f)
                .setDuration(250);
        animX0.setInterpolator(scaleInterpolator);

        Animator animY0 = ObjectAnimator.ofFloat(userIconSet, "scaleY", 1f, 0.4f)
                .setDuration(250);
        animY0.setInterpolator(scaleInterpolator);
        as0.play(animX0).with(animY0);

        AnimatorSet as1 = new AnimatorSet();
        Animator alpha = ObjectAnimator.ofFloat(userIconSet, "alpha", 1f, 0f).setDuration(200);
        alpha.setInterpolator(alphaInterpolator);
        as1.play(alpha);

        View userInfoSet = usersItemView.findViewById(R.id.user_info_set);
        AnimatorSet as2 = new AnimatorSet();
        Animator alpha0 = ObjectAnimator.ofFloat(userInfoSet, "alpha", 1f, 0f).setDuration(200);
        alpha0.setInterpolator(alphaInterpolator);
        as2.play(alpha0);

        animatorSet = new AnimatorSet();
        // All three sets run in parallel, so the fades end 50 ms before the shrink.
        animatorSet.play(as0).with(as1).with(as2);
    }

    @Override
    public void start() {
        animatorSet.start();
        ElneDorLog.debugLog(TAG, "start");
    }

    @Override
    public long getDuration() {
        // Matches the longest part, the 250 ms scale. The 200 ms fades finish inside it.
        return 250;
    }
}
