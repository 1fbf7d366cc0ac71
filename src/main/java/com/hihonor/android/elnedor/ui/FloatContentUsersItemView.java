/*
 * Renders one nearby device as a round icon in a floating overlay, with a circular progress ring
 * and a completion animation. setDevice picks a print, custom-avatar, brand or default icon,
 * inflating each ViewStub only when it is first needed, and updateDeviceIcon later recolours or
 * swaps those icons. updateProgress drives the ring through animateProgress. On reaching 100 it
 * clears the ring, plays scale and fade animators that are built once and then reused, and starts
 * the tick drawable from a Timer that posts back to the UI thread. The views that onFinishInflate
 * looks up are used without null checks, so it must run before any of these calls.
 */
package com.hihonor.android.elnedor.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import app.brand.BrandResourceUtils;
import app.elnedor.utils.HwPrintUtils;
import app.elnedor.utils.ElneDorLog;
import app.elnedor.utils.ShareUiUtils;

import com.hihonor.android.elnedor.common.NearByDeviceEx;
import com.hihonor.android.instantshare.R;
import com.hihonor.uikit.phone.hwimageview.widget.HwImageView;

import interpolator.SlideInterpolator;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Float view of user's item
 */
public class FloatContentUsersItemView extends RelativeLayout {
    private static final String TAG = "FloatContentUsersItemView";
    /**
     * Loaded in init and shared by the progress, scale, fade and tick animators; it stays null if
     * the context was null or the resource lookup failed.
     */
    private Interpolator mInterpolator;
    /**
     * Set on the progress animator only in the 100 percent case of animateProgress.
     */
    private Interpolator mProgressInterpolator;
    /**
     * Besides forcing the circle's alpha to 0, a non-null value marks that all three fade sets
     * have already been built.
     */
    private AnimatorSet mFadeResetSet;
    private AnimatorSet mFadeInSet;
    private AnimatorSet mFadeOutSet;
    /**
     * Frame animation taken from the tick image's drawable; it stays null when that drawable is
     * not an AnimationDrawable, and the timer task checks for that.
     */
    private AnimationDrawable mTickAnimation;
    private AnimatorSet mIconScaleSet;
    private AnimatorSet mTickFadeSet;
    private AnimatorSet mDisappearAnimators;
    private AnimatorSet mAppearAnimators;
    /**
     * Rebuilt on every progress update; the previous one is cancelled first so two animators never
     * write the ring's progress at once.
     */
    private Animator mProgressAnimator;
    private CircleProgressView mProgressView;
    private RelativeLayout mSmallIconLayout;
    private CircleView mCircleView;
    private FrameLayout mIconSetLayout;
    private HwImageView mTickImageView;
    private Context mContext;
    /**
     * Last seen screen density, compared in onConfigurationChanged to decide whether the fixed dp
     * sizes must be converted again.
     */
    private int mDensityDpi;
    /**
     * Points at the icon inside whichever default-icon stub was inflated last; cleared in
     * onFinishInflate and on detach.
     */
    private UserIconView mUserIconView;
    private UserIconView mSmallIconView;
    /**
     * Each of these holds the view produced by inflating its stub; the orElse calls keep the
     * stored view whenever inflateViewStub yields nothing.
     */
    private View mTvIconView;
    private View mPadIconView;
    private View mCarIconView;
    private View mDefaultIconView;
    private View mPcIconView;
    private View mBrandIconView;
    private View mCustomIconView;
    /**
     * Timer and task delay the tick drawable's start after a completed transfer; both are
     * cancelled on detach.
     */
    private Timer mTimer;
    private TimerTask mTimerTask;

    /**
     * Used when the view is inflated from XML; child lookups wait until onFinishInflate.
     */
    public FloatContentUsersItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * With a null context it only logs, leaving mContext, mDensityDpi and both interpolators
     * unset.
     */
    private void init(Context context) {
        if (context == null) {
            ElneDorLog.logError(TAG, "context is null");
            return;
        }
        // A missing resource is logged and skipped, leaving the interpolators null while the
        // density is still recorded.
        try {
            // interpolators from the system framework resources
            mInterpolator = AnimationUtils.loadInterpolator(context, 34078724);
            mProgressInterpolator = AnimationUtils.loadInterpolator(context, 34078726);
        } catch (Resources.NotFoundException e) {
            ElneDorLog.logError(TAG, "init happened resources exception");
        }
        mContext = context;
        // Recorded so that a later configuration change can be compared against it.
        mDensityDpi = getResources().getConfiguration().densityDpi;
    }

    // modify the size of views
    private void resizeViews() {
        // mIconSetLayout and mProgressView
        mIconSetLayout.getLayoutParams().width = ShareUiUtils.dpToPx(getContext(), 44.0f);
        mIconSetLayout.getLayoutParams().height = ShareUiUtils.dpToPx(getContext(), 44.0f);
        View floatRelativeViewView = findViewById(R.id.float_relative_view);
        floatRelativeViewView.getLayoutParams().width = ShareUiUtils.dpToPx(getContext(), 44.0f);
        floatRelativeViewView.getLayoutParams().height = ShareUiUtils.dpToPx(getContext(),  44.0f);
        mProgressView.getLayoutParams().width = ShareUiUtils.dpToPx(getContext(), 44.0f);
        mProgressView.getLayoutParams().height = ShareUiUtils.dpToPx(getContext(), 44.0f);

        View floatUserIconView = findViewById(R.id.float_user_icon);
        floatUserIconView.getLayoutParams().width = ShareUiUtils.dpToPx(getContext(), 36.0f);
        floatUserIconView.getLayoutParams().height = ShareUiUtils.dpToPx(getContext(), 36.0f);

        View floatUserIconBigView = findViewById(R.id.float_user_icon_big);
        floatUserIconBigView.getLayoutParams().width = ShareUiUtils.dpToPx(getContext(), 36.0f);
        floatUserIconBigView.getLayoutParams().height = ShareUiUtils.dpToPx(getContext(), 36.0f);

        View floatTickImageView = findViewById(R.id.float_tick_image);
        floatTickImageView.getLayoutParams().width = ShareUiUtils.dpToPx(getContext(), 36.0f);
        floatTickImageView.getLayoutParams().height = ShareUiUtils.dpToPx(getContext(), 36.0f);

        View failedBadgeView = findViewById(R.id.failed_badge);
        failedBadgeView.getLayoutParams().width = ShareUiUtils.dpToPx(getContext(), 14.0f);
        failedBadgeView.getLayoutParams().height = ShareUiUtils.dpToPx(getContext(), 14.0f);
        View itemView = findViewById(R.id.float_user_item_view);
        itemView.getLayoutParams().width = ShareUiUtils.dpToPx(getContext(), 44.0f);
        itemView.getLayoutParams().height = ShareUiUtils.dpToPx(getContext(), 44.0f);
    }

    private void showDeviceIcon(NearByDeviceEx deviceEx, int deviceType) {
        // Choice order: an iOS device or type 7 gets a brand icon with brand id -2 and the small
        // icon layout, an MTA device gets its manufacturer's brand icon without the small layout,
        // and any other device first tries a custom avatar and then also gets a brand or default
        // icon.
        if (deviceEx.isIOSDevice() || deviceType == 7) {
            showBrandIcon(deviceEx, deviceType, -2, true);
        } else if (deviceEx.isMTADevice()) {
            showBrandIcon(deviceEx, deviceType, deviceEx.getNearbyDevice().getManufacturer(), false);
        } else {
            // custom icon
            setCustomAvatar(deviceEx, deviceType);
            if (deviceEx.isNewHonorDevice()) {
                showBrandIcon(deviceEx, deviceType, deviceEx.getNearbyDevice().getManufacturer(), true);
            } else if (deviceEx.getIsFileCirculation()) {
                // A file-circulation device that is not a new Honor device uses the fixed brand id
                // 140.
                showBrandIcon(deviceEx, deviceType, 140, true);
            } else {
                showDefaultIcon(deviceEx, deviceType);
            }
        }
    }

    private void initFadeAnimators() {
        // Built only once; every later call returns here and reuses the same three sets on
        // mCircleView's alpha.
        if (mFadeResetSet != null) {
            return;
        }
        mFadeResetSet = new AnimatorSet();
        final ObjectAnimator fadeResetAnimator = ObjectAnimator.ofFloat(mCircleView, "alpha", 0f, 0f);

        mFadeResetSet.setInterpolator(mInterpolator);
        mFadeResetSet.play(fadeResetAnimator);
        // The 1 ms reset pins alpha at 0, so the circle does not flash at full opacity when
        // startSuccessAnimators makes it visible.
        mFadeResetSet.setDuration(1);

        mFadeInSet = new AnimatorSet();
        final ObjectAnimator fadeInAnimator = ObjectAnimator.ofFloat(mCircleView, "alpha", 0f, 1.0f);

        mFadeInSet.setInterpolator(mInterpolator);
        // Starting 1 ms later lets the reset finish first; the fade-in then runs 300 ms.
        mFadeInSet.setStartDelay(1);
        mFadeInSet.play(fadeInAnimator);
        mFadeInSet.setDuration(300);

        mFadeOutSet = new AnimatorSet();
        final ObjectAnimator fadeOutAnimator = ObjectAnimator.ofFloat(mCircleView, View.ALPHA, 1f, 0f);

        mFadeOutSet.setInterpolator(mInterpolator);
        mFadeOutSet.play(fadeOutAnimator);
        // Fade-out waits 900 ms and runs 200 ms, so the circle is fully transparent about 1100 ms
        // after startSuccessAnimators.
        mFadeOutSet.setStartDelay(900);
        mFadeOutSet.setDuration(200);
    }

    /**
     * Returns true only when an avatar file in the app's private storage decodes to a bitmap and
     * the custom-icon stub view is available.
     */
    private boolean setCustomAvatar(NearByDeviceEx deviceEx, int deviceType) {
        String avatar = deviceEx.getAvatar();
        // A file-circulation device ignores its own avatar name and always reads the fixed file
        // name set below.
        if (deviceEx.getIsFileCirculation()) {
            avatar = "headImage.bmp";
        }

        ElneDorLog.detailLog(TAG, "Avatar=", avatar);
        if (avatar == null || mContext == null) {
            return false;
        }
        // try-with-resources closes the stream on every path; a missing file raises
        // FileNotFoundException, an IOException, so it ends up in the catch and returns false.
        try (FileInputStream inputStream = mContext.openFileInput(avatar)) {
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            // decodeStream returns null for data it cannot decode, which is reported as a failure
            // rather than shown.
            if (bitmap == null) {
                return false;
            }
            mCustomIconView = ShareUiUtils.inflateViewStub(R.id.float_custom_user_icon, this)
                    .orElse(mCustomIconView);
            if (mCustomIconView == null) {
                return false;
            }

            showCustomAvatar(deviceEx, deviceType, bitmap);
        } catch (IOException exception) {
            ElneDorLog.logError(TAG, "Set avatar Exception");
            return false;
        }
        return true;
    }

    /**
     * Show custom avatar
     *
     * @param deviceEx   deviceEx
     * @param deviceType deviceType
     * @param bitmap     custom image
     */
    private void showCustomAvatar(NearByDeviceEx deviceEx, int deviceType, Bitmap bitmap) {
        // Shows the decoded bitmap in the custom view and hides the default and brand icons.
        mCustomIconView.setVisibility(View.VISIBLE);
        UserIconAvatarView avatarView = mCustomIconView.findViewById(R.id.custom_user_icon_avatar);
        avatarView.setCircleImageBitmap(bitmap);
        // The small icon layout is revealed only while the failed badge is not visible.
        if (!ShareUiUtils.isViewVisible(findViewById(R.id.failed_badge))) {
            mSmallIconLayout.setVisibility(View.VISIBLE);
        }
        UserIconView userIconView = findViewById(R.id.float_user_icon_small_view);
        if (userIconView != null) {
            userIconView.setVisibility(View.VISIBLE);
        }
        // Hide the default and brand icons
        ShareUiUtils.setViewVisibility(mUserIconView, View.GONE);
        ShareUiUtils.setViewVisibility(mBrandIconView, View.GONE);
    }

    private void showDefaultIcon(NearByDeviceEx deviceEx, int deviceType) {
        // The same type groups are used in showBrandIcon, each group inflating its own stub; if a
        // stub yields no view, the method logs and returns early and leaves mUserIconView
        // unchanged.
        if (deviceType == 3 || deviceType == 254
                || deviceType == 6 || deviceType == 7
                || deviceType == 9) {
            mPcIconView = ShareUiUtils.inflateViewStub(R.id.float_default_user_icon_pc, this)
                    .orElse(mPcIconView);
            if (mPcIconView == null) {
                ElneDorLog.logWarn(TAG, "mPcIconView is null");
                return;
            }
            mUserIconView = mPcIconView.findViewById(R.id.icon_com_view);
            // Only type 6 in this group also gets brand id -3 on its icon.
            if (mUserIconView != null && deviceType == 6) {
                mUserIconView.setBrandId(-3);
            }
        } else if (deviceType == 4) {
            mTvIconView = ShareUiUtils.inflateViewStub(R.id.float_default_user_icon_tv,
                    FloatContentUsersItemView.this).orElse(mTvIconView);
            if (mTvIconView == null) {
                ElneDorLog.logWarn(TAG, "mTvIconView is null");
                return;
            }
            mUserIconView = mTvIconView.findViewById(R.id.icon_tv_view);
        } else if (deviceType == 5) {
            mPadIconView = ShareUiUtils.inflateViewStub(R.id.float_default_user_icon_pad,
                    FloatContentUsersItemView.this).orElse(mPadIconView);
            if (mPadIconView == null) {
                ElneDorLog.logWarn(TAG, "mPadIconView is null");
                return;
            }
            mUserIconView = mPadIconView.findViewById(R.id.icon_pad_view);
        } else if (deviceType == 10) {
            mCarIconView = ShareUiUtils.inflateViewStub(R.id.float_default_user_icon_car,
                    FloatContentUsersItemView.this).orElse(mCarIconView);
            if (mCarIconView == null) {
                ElneDorLog.logWarn(TAG, "mCarIconView is null");
                return;
            }
            mUserIconView = mCarIconView.findViewById(R.id.icon_car_view);
        } else {
            mDefaultIconView = ShareUiUtils.inflateViewStub(R.id.float_default_user_icon,
                    FloatContentUsersItemView.this).orElse(mDefaultIconView);
            if (mDefaultIconView == null) {
                ElneDorLog.logWarn(TAG, "mDefaultIconView is null");
                return;
            }
            mUserIconView = mDefaultIconView.findViewById(R.id.icon_default_view);
        }

        // Whichever branch ran, the chosen icon is shown with the device colour and the custom
        // avatar view is hidden.
        mUserIconView.setVisibility(View.VISIBLE);
        ElneDorLog.detailLog(TAG, "set DrawColor = ", deviceEx.getColor());
        mUserIconView.setDrawColor(deviceEx.getColor());
        ShareUiUtils.setViewVisibility(mCustomIconView, View.GONE);
    }

    private void initScaleAnimator() {
        // Built once; the icon set shrinks to 70% and returns to full size over 300 ms, starting 1
        // ms late to line up with the circle's fade-in.
        if (mIconScaleSet != null) {
            return;
        }
        mIconScaleSet = new AnimatorSet();
        final ObjectAnimator iconScaleXAnimator = ObjectAnimator.ofFloat(mIconSetLayout, "scaleX", 1.0f, 0.7f, 1.0f);
        final ObjectAnimator iconScaleYAnimator = ObjectAnimator.ofFloat(mIconSetLayout, "scaleY", 1.0f, 0.7f, 1.0f);

        mIconScaleSet.setInterpolator(mInterpolator);
        mIconScaleSet.playTogether(iconScaleXAnimator, iconScaleYAnimator);
        mIconScaleSet.setStartDelay(1);
        mIconScaleSet.setDuration(300);
    }

    /**
     * Animate progress
     *
     * @param percent percent
     */
    private void animateProgress(int percent, boolean isSuccess) {
        // Cancelling first stops two animators from writing the same progress property.
        if (mProgressAnimator != null) {
            mProgressAnimator.cancel();
        }
        // Animates from the ring's current value to percent, for example from 40 to 65 over 100
        // ms.
        mProgressAnimator = ObjectAnimator.ofFloat(mProgressView, "progress",
                mProgressView.getProgress(),
                percent);

        mProgressAnimator.setDuration(100);

        // The scale and fade sets are built only on the first call, while the tick animation is
        // set up again on every call.
        initScaleAnimator();
        initFadeAnimators();
        initTickAnimation();

        if (percent == 100) {
            ElneDorLog.detailLog(TAG, "Set progress success percent");
            mProgressAnimator.setInterpolator(mProgressInterpolator);
            // resetProgress cancels the animator created above, so at 100 the ring is set back to
            // 0 instead of animating up.
            resetProgress();
            startSuccessAnimators(isSuccess);
            mTimer = new Timer();
            mTimerTask = new TimerTask() {
                @Override
                public void run() {
                    // The timer runs on its own thread; the drawable is started on the UI thread.
                    post(() -> {
                        if (mTickAnimation != null) {
                            mTickAnimation.start();
                        }
                    });
                }
            };
            // The 300 ms delay matches the scale and fade-in durations, so the tick starts as
            // those finish.
            mTimer.schedule(mTimerTask, 300L);
        } else {
            mProgressAnimator.setInterpolator(mInterpolator);
            mProgressAnimator.start();
        }
    }

    /**
     * Takes the tick's frame animation from the image's drawable and builds the fade that hides
     * the tick image.
     */
    private void initTickAnimation() {
        mTickImageView.setImageResource(R.drawable.tick_gif);
        if (mTickImageView.getDrawable() instanceof AnimationDrawable) {
            mTickAnimation = (AnimationDrawable) mTickImageView.getDrawable();
        }

        mTickFadeSet = new AnimatorSet();
        final ObjectAnimator tickAnimator = ObjectAnimator.ofFloat(mTickImageView, View.ALPHA, 1f, 0f);

        mTickFadeSet.setInterpolator(mInterpolator);
        mTickFadeSet.play(tickAnimator);
        // Same 900 ms delay and 200 ms duration as the circle fade-out, so the tick and circle
        // disappear together.
        mTickFadeSet.setStartDelay(900);
        mTickFadeSet.setDuration(200);
    }

    /**
     * Loads the brand logo for brandId through BrandResourceUtils and passes the id to the icon
     * view.
     */
    private void showBrandIcon(NearByDeviceEx deviceEx, int deviceType, int brandId, boolean isOval) {
        ElneDorLog.logInfo(TAG, "showBrandIcon, brandId:" + brandId);
        mBrandIconView = ShareUiUtils.inflateViewStub(R.id.brand_user_icon, FloatContentUsersItemView.this)
                .orElse(mBrandIconView);
        if (mBrandIconView == null) {
            ElneDorLog.logWarn(TAG, "mBrandIconView is null");
            return;
        }
        // load brand logo
        final HwImageView brandLogoView = mBrandIconView.findViewById(R.id.icon_brand_logo);
        brandLogoView.setImageResource(BrandResourceUtils.getBrandLogoDrawable(brandId));
        final UserIconView iconView = mBrandIconView.findViewById(R.id.icon_brand_view);
        iconView.setBrandId(brandId);
        ShareUiUtils.setViewVisibility(mBrandIconView, View.VISIBLE);
        // The type groups match those in showDefaultIcon, and each group reveals its own device
        // glyph inside the brand view; any other type shows the phone glyph.
        if (deviceType == 3 || deviceType == 254
                || deviceType == 6 || deviceType == 7
                || deviceType == 9) {
            ShareUiUtils.setViewVisibility(mBrandIconView.findViewById(R.id.icon_pc), View.VISIBLE);
        } else if (deviceType == 4) {
            ShareUiUtils.setViewVisibility(mBrandIconView.findViewById(R.id.icon_tv), View.VISIBLE);
        } else if (deviceType == 5) {
            ShareUiUtils.setViewVisibility(mBrandIconView.findViewById(R.id.icon_pad), View.VISIBLE);
        } else if (deviceType == 10) {
            ShareUiUtils.setViewVisibility(mBrandIconView.findViewById(R.id.icon_car), View.VISIBLE);
        } else {
            ShareUiUtils.setViewVisibility(mBrandIconView.findViewById(R.id.icon_phone), View.VISIBLE);
        }
        // Only callers that pass isOval also reveal the small icon layout.
        if (isOval) {
            ShareUiUtils.setViewVisibility(mSmallIconLayout, View.VISIBLE);
        }
    }

    /**
     * Expects initScaleAnimator, initFadeAnimators and initTickAnimation to have run, as
     * animateProgress does, since it starts their sets directly.
     */
    private void startSuccessAnimators(boolean isSuccess) {
        // The alpha reset starts before the circle is made visible, so the visibility change
        // cannot show it at full opacity.
        mFadeResetSet.start();
        mCircleView.setVisibility(View.VISIBLE);
        mIconScaleSet.start();
        mFadeInSet.start();
        // Without isSuccess the circle and tick are never faded out and stay on screen.
        if (isSuccess) {
            mFadeOutSet.start();
            mTickFadeSet.start();
        }
    }

    private void setPrintDevice(NearByDeviceEx deviceEx) {
        // The print icon replaces the small icon layout and is inflated straight from its ViewStub
        // rather than through inflateViewStub.
        mSmallIconLayout.setVisibility(View.GONE);
        ViewStub viewStub = findViewById(R.id.float_default_user_icon_print);
        View printIcon = viewStub.inflate();
        UserIconView printIconView = printIcon.findViewById(R.id.icon_default_background);
        ElneDorLog.detailLog(TAG, "set print DrawColor = ", deviceEx.getColor());
        printIconView.setDrawColor(deviceEx.getColor());
    }

    private void setSendDevice(NearByDeviceEx deviceEx) {
        // Device type is read from the device and used for every icon choice in showDeviceIcon.
        int deviceType = deviceEx.getDeviceType();
        ElneDorLog.detailLog(TAG, "DeviceType :", deviceType);
        showDeviceIcon(deviceEx, deviceType);
    }

    /**
     * Is disappearAnimators animating
     *
     * @return true if disappearAnimators animating
     */
    public boolean isDisappearAnimating() {
        // Returns false until setDeviceChangeDisappearAnimator has created a set at least once.
        if (mDisappearAnimators != null) {
            return mDisappearAnimators.isRunning();
        } else {
            ElneDorLog.detailLog(TAG, "DisappearAnimators is null");
        }
        return false;
    }

    /**
     * Update device icon
     *
     * @param deviceEx deviceEx
     * @param type     type
     * @return true if update success
     */
    public boolean updateDeviceIcon(NearByDeviceEx deviceEx, int type) {
        // Returns true only when a view is newly shown: the default-icon fallback of type 1 or a
        // successful avatar load for type 3. Recolouring an icon that is already visible returns
        // false.
        boolean isUpdate = false;
        if (deviceEx == null || deviceEx.getNearbyDevice() == null) {
            return false;
        }
        int deviceType = deviceEx.getDeviceType();
        switch (type) {
            case 2:
                // Type 2 only recolours the small icon, and only while it is visible.
                if (ShareUiUtils.isViewVisible(mSmallIconView)) {
                    mSmallIconView.setDrawColor(deviceEx.getSmallIconColor());
                }
                break;
            case 1:
                if (ShareUiUtils.isViewVisible(mUserIconView)) {
                    mUserIconView.setDrawColor(deviceEx.getColor());
                } else if (!deviceEx.isNewHonorDevice() && !deviceEx.getIsFileCirculation()) {
                    showDefaultIcon(deviceEx, deviceType);
                    isUpdate = true;
                }
                break;
            case 3:
                // Type 3 retries the custom avatar, for example once the avatar file becomes
                // available.
                if (setCustomAvatar(deviceEx, deviceType)) {
                    isUpdate = true;
                }
                break;
            default:
                ElneDorLog.logWarn(TAG, "unknown type=" + type);
                break;
        }
        return isUpdate;
    }

    /**
     * Reset progress
     */
    public void resetProgress() {
        ElneDorLog.detailLog(TAG, "resetProgress");
        // The running animator is cancelled before zeroing, otherwise its next frame would write
        // progress back over the 0.
        if (mProgressAnimator != null) {
            mProgressAnimator.cancel();
        }
        if (mProgressView != null) {
            mProgressView.setProgress(0.0f);
        }
    }

    /**
     * Update progress in animation
     *
     * @param percent percent
     * @param errorId errorId
     */
    public void updateProgress(int percent, int errorId, boolean isSuccess) {
        // Updates with a non-zero errorId or a percent of 0 are dropped, so the ring is cleared
        // only by resetProgress; isSuccess matters only when percent reaches 100.
        if (errorId == 0 && percent != 0) {
            animateProgress(percent, isSuccess);
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only a density change triggers resizeViews; a rotation at the same density leaves the
        // sizes alone.
        if (mDensityDpi != newConfig.densityDpi) {
            ElneDorLog.detailLog(TAG, "onConfigurationChanged Dpi changed");
            mDensityDpi = newConfig.densityDpi;
            resizeViews();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancels the timer and task so a pending tick start is not posted after detach, and drops
        // the icon references.
        super.onDetachedFromWindow();
        ElneDorLog.detailLog(TAG, "recycleResources");
        if (mUserIconView != null) {
            mUserIconView = null;
        }
        if (mSmallIconView != null) {
            mSmallIconView = null;
        }
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
    }

    @Override
    protected void onFinishInflate() {
        // Looks up the views that later methods use without null checks, so it must finish before
        // setDevice or updateProgress is called.
        super.onFinishInflate();
        mProgressView = findViewById(R.id.float_user_progress);
        mCircleView = findViewById(R.id.float_user_circle);
        mIconSetLayout = findViewById(R.id.float_user_icon_set);
        mSmallIconLayout = findViewById(R.id.float_user_icon_small_layout);
        mTickImageView = findViewById(R.id.float_tick_image);
        mUserIconView = null;
        mSmallIconView = null;
    }

    /**
     * Set device
     *
     * @param deviceEx deviceEx
     */
    public void setDevice(NearByDeviceEx deviceEx) {
        if (deviceEx == null) {
            return;
        }
        // HwPrintUtils decides between the print icon and the send-device icon path, and the two
        // paths use different stubs.
        if (HwPrintUtils.isPrintDevice(deviceEx)) {
            setPrintDevice(deviceEx);
        } else {
            setSendDevice(deviceEx);
        }
    }

    /**
     * set devices change animator
     *
     * @param isLeft: Whether is at the left side
     */
    public void setDeviceChangeAppearAnimator(boolean isLeft) {
        // A new set is created on every call, replacing the previous one.
        mAppearAnimators = new AnimatorSet();

        // Offset is 20% of 44 dp; at scale 3, 132 px times 0.2 gives 26.4 px.
        float translationParam = ShareUiUtils.dpToPx(mContext, 44.0f) * 0.2f;

        // With isLeft the item enters from +26.4 px to 0, otherwise from -26.4 px, while it also
        // scales from 0.6 to 1 and fades in over 250 ms.
        ObjectAnimator transitionParamAnimator = isLeft ? ObjectAnimator.ofFloat(this,
                        "translationX", translationParam, 0)
                : ObjectAnimator.ofFloat(this, "translationX", -translationParam, 0);

        ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(this, "scaleX",
                0.6f, 1.0f);
        ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(this, "scaleY",
                0.6f, 1.0f);

        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(this, "alpha", 0, 1.0f);

        mAppearAnimators.setInterpolator(new SlideInterpolator());
        mAppearAnimators.playTogether(alphaAnimator, scaleXAnimator, scaleYAnimator, transitionParamAnimator);
        mAppearAnimators.setStartDelay(1);
        mAppearAnimators.setDuration(250L);
        mAppearAnimators.start();
        ElneDorLog.detailLog(TAG, "Device change appear animators start");
    }

    /**
     * set devices change animator
     *
     * @param isLeft: Whether is at the left side
     */
    public void setDeviceChangeDisappearAnimator(boolean isLeft) {
        // Stored so that isDisappearAnimating can report whether this set is still running.
        mDisappearAnimators = new AnimatorSet();
        float translationParam = ShareUiUtils.dpToPx(mContext, 44.0f) * 0.2f;

        // Mirrors the appear animation: with isLeft the item moves from 0 to -26.4 px, otherwise
        // to +26.4 px, while it shrinks to 0.6 and fades out.
        ObjectAnimator transitionParamAnimator = isLeft ? ObjectAnimator.ofFloat(this,
                        "translationX", 0, -translationParam)
                : ObjectAnimator.ofFloat(this, "translationX", 0, translationParam);

        ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(this, "scaleX", 1.0f,
                0.6f);
        ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(this, "scaleY", 1.0f,
                0.6f);

        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(this, "alpha", 1.0f, 0);

        mDisappearAnimators.setInterpolator(new SlideInterpolator());
        mDisappearAnimators.playTogether(scaleXAnimator, scaleYAnimator, transitionParamAnimator, alphaAnimator);
        mDisappearAnimators.setStartDelay(1);
        mDisappearAnimators.setDuration(250L);
        mDisappearAnimators.start();
        ElneDorLog.detailLog(TAG, "Device change disappear animators start");
    }
}
