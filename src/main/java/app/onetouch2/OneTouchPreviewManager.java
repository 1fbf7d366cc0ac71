/*
 * Drives the receive-side preview: showPreview looks up the layout's views, sizes the detail view,
 * fills the title and thumbnail, and then starts a chain of three animations. The enter animation
 * slides the container in from a screen edge, small and tilted. The move animation then settles it
 * at full scale and level. The last step fades in the title and detail view. A weakly held
 * PreviewCallback is told when the enter animation starts, when the move ends and when a button is
 * clicked. Confirming swaps the buttons for a progress button, which updateDownloadProgress then
 * advances by the change from the last reported value.
 */
package app.onetouch2;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.hihonor.uikit.hwbutton.widget.HwButton;
import com.hihonor.uikit.phone.hwimageview.widget.HwImageView;
import com.hihonor.uikit.phone.hwprogressbutton.widget.HwProgressButton;
import com.hihonor.uikit.phone.hwtextview.widget.HwTextView;

import app.callback.PreviewCallback;
import screen.DpConverter;
import app.log.OneTouchLog;
import app.log.OtShareUtils;
import app.preview.PreviewAnimationInfo;
import app.res3.DrawableRes;
import app.res3.IdRes;
import app.res3.ResourceIdsTertiary;
import app.res3.StringRes;
import app.util2.BitmapUtils;
import app.util2.ThumbUtils;
import app.util2.WindowUtils;
import ui.stackicon.StackIconView;

import java.lang.ref.WeakReference;

/**
 * All view fields stay null until showPreview binds them, so the animation and click paths only
 * work after that call.
 */
public class OneTouchPreviewManager implements View.OnClickListener {
    private static final String TAG = "OneTouchPreviewManager";

    private static final int TYPE_ONE_TO_PHONE = 1002;

    private static final int TYPE_BLUETOOTH = 1004;

    private static final long DURATION_MOVE_TO_DEST = 350;

    private static final int LAYOUT_OFFSET_DP = 10;

    private static final int ROTATION_ANGLE = 8;

    private static final long DURATION_FADE_ANIMATION = 450;

    private static final float SCALE_END = 0.7f;

    private static final float ALPHA_END = 1.0f;

    private static final float CURVE_P_ONE = 0.2f;

    private static final float CURVE_P_TWO = 0.78f;

    private static final float CURVE_Q_ONE = 0.85f;

    private static final float CURVE_Q_TWO = 1.0f;

    private static final int NUMBER_8 = 8;

    private static final int NUMBER_6 = 6;

    private static final int DEFAULT_PROGRESS_VALUE = 0;

    /**
     * Hidden by showPreview and made visible again when the enter animation starts.
     */
    View placeholderView;

    private HwImageView previewImage;

    private HwButton cancelButton;

    private HwButton confirmButton;

    private HwProgressButton progressButton;

    private View detailView;

    private HwTextView titleText;

    private FrameLayout previewContainer;

    /**
     * Set by setCallback; the animation listeners and onClick call get() on it without checking
     * the reference itself, so setCallback must run before showPreview. get() may return null once
     * the callback has been collected, and every use checks for that.
     */
    WeakReference<PreviewCallback> callbackRef;

    private PreviewAnimationInfo previewInfo;

    /**
     * Last cumulative progress seen, used to turn absolute progress into increments; showPreview
     * resets it to 0.
     */
    private int lastProgress = DEFAULT_PROGRESS_VALUE;

    /**
     * Stays -1 until showPreview copies the trigger type; 1002 changes the title, the width rule
     * and the detail fade, and 1004 skips the width rule.
     */
    private int previewType = -1;

    private Activity activity;

    public OneTouchPreviewManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * Posting to the container's queue defers the animation until the layout changes queued by
     * bindPreviewInfo have been handled, so getWidth and getHeight report the new size.
     */
    private void scheduleEnterAnimation() {
        if (previewContainer == null) {
            OneTouchLog.warn(TAG, "enterAnimation return by null");
            return;
        }
        previewContainer.post(this::playEnterAnimation);
    }

    /**
     * Builds three 350 ms animators that run together. The translation starts one full container
     * size off an edge and ends at a 10 dp offset. The tilt is held at 8 degrees, because its
     * start and end are equal. The scale goes from 0.2 to 0.7. For rotation 0 with a 600 px
     * container at density 3, translationY runs from -600 to -30 (assuming dpToPx multiplies by
     * density).
     */
    private void playEnterAnimation() {
        PropertyValuesHolder translateHolder;
        PropertyValuesHolder rotateHolder;
        int rotation = WindowUtils.getRotation(activity);
        OneTouchLog.info(TAG, "enterAnimation rotation is " + rotation);

        // Rotations 90 and 270 move along X and tilt about Y with mirrored signs; 0 and 180 move
        // along Y. Any unlisted value falls through to the rotation 0 case.
        switch (rotation) {
            case Surface.ROTATION_90: // 横屏90度
                translateHolder = PropertyValuesHolder.ofFloat(View.TRANSLATION_X,
                    -previewContainer.getWidth(), -ThumbUtils.dpToPx(activity, LAYOUT_OFFSET_DP));
                rotateHolder = PropertyValuesHolder.ofFloat(View.ROTATION_Y, ROTATION_ANGLE, ROTATION_ANGLE);
                break;
            case Surface.ROTATION_270: // 横屏270度
                translateHolder = PropertyValuesHolder.ofFloat(View.TRANSLATION_X,
                    previewContainer.getWidth(), ThumbUtils.dpToPx(activity, LAYOUT_OFFSET_DP));
                rotateHolder = PropertyValuesHolder.ofFloat(View.ROTATION_Y, -ROTATION_ANGLE, -ROTATION_ANGLE);
                break;
            case Surface.ROTATION_180: // 竖屏180度
                translateHolder = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y,
                    previewContainer.getHeight(), ThumbUtils.dpToPx(activity, LAYOUT_OFFSET_DP));
                rotateHolder = PropertyValuesHolder.ofFloat(View.ROTATION_X, ROTATION_ANGLE, ROTATION_ANGLE);
                break;
            case Surface.ROTATION_0: // 竖屏
            default:
                translateHolder = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y,
                    -previewContainer.getHeight(), -ThumbUtils.dpToPx(activity, LAYOUT_OFFSET_DP));
                rotateHolder = PropertyValuesHolder.ofFloat(View.ROTATION_X, ROTATION_ANGLE, ROTATION_ANGLE);
                break;
        }

        // 缩放动画
        PropertyValuesHolder scaleHolderX = PropertyValuesHolder.ofFloat(View.SCALE_X, CURVE_P_ONE, SCALE_END);
        PropertyValuesHolder scaleHolderY = PropertyValuesHolder.ofFloat(View.SCALE_Y, CURVE_P_ONE, SCALE_END);
        // Start and end are both 1, so the container is forced fully opaque for the whole entry.
        PropertyValuesHolder alphaHolder = PropertyValuesHolder.ofFloat(View.ALPHA, ALPHA_END, ALPHA_END);
        ObjectAnimator acuteAnimator = ObjectAnimator.ofPropertyValuesHolder(previewContainer, translateHolder,
            alphaHolder);
        acuteAnimator.setDuration(DURATION_MOVE_TO_DEST);
        acuteAnimator.setInterpolator(new PathInterpolator(0.1f, 0, CURVE_P_ONE, CURVE_Q_TWO));

        ObjectAnimator scaleAnimator = ObjectAnimator.ofPropertyValuesHolder(previewContainer, scaleHolderX,
            scaleHolderY);
        scaleAnimator.setDuration(DURATION_MOVE_TO_DEST);
        scaleAnimator.setInterpolator(new PathInterpolator(CURVE_P_ONE, 0, CURVE_P_TWO, CURVE_Q_ONE));

        ObjectAnimator rotateUpAnimator = ObjectAnimator.ofPropertyValuesHolder(previewContainer, rotateHolder);
        rotateUpAnimator.setDuration(DURATION_MOVE_TO_DEST);

        AnimatorSet enterAnimatorSet = new AnimatorSet();
        enterAnimatorSet.playTogether(acuteAnimator, scaleAnimator, rotateUpAnimator);
        // The listener reveals the placeholder and notifies onPreviewStarted at the start; at the
        // end it starts playMoveToDestAnimation.
        enterAnimatorSet.addListener(new EnterAnimationListener());
        enterAnimatorSet.start();
    }

    /**
     * Continues from where the enter animation stops, over 450 ms: translation from the 10 dp
     * offset to 0, tilt from 8 degrees to 0, and scale from 0.7 to 1.0. The start values only line
     * up if the rotation is unchanged since the enter animation; otherwise the container jumps.
     */
    final void playMoveToDestAnimation() {
        PropertyValuesHolder translateHolder;
        PropertyValuesHolder rotateHolder;
        int rotation = WindowUtils.getRotation(activity);
        OneTouchLog.info(TAG, "moveToDestPostion rotation is " + rotation);
        switch (rotation) {
            case Surface.ROTATION_90: // 横屏90度
                translateHolder = PropertyValuesHolder.ofFloat(View.TRANSLATION_X,
                    -ThumbUtils.dpToPx(activity, LAYOUT_OFFSET_DP), 0);
                rotateHolder = PropertyValuesHolder.ofFloat(View.ROTATION_Y, ROTATION_ANGLE, 0);
                break;
            case Surface.ROTATION_270: // 横屏270度
                translateHolder = PropertyValuesHolder.ofFloat(View.TRANSLATION_X,
                    ThumbUtils.dpToPx(activity, LAYOUT_OFFSET_DP), 0);
                rotateHolder = PropertyValuesHolder.ofFloat(View.ROTATION_Y, -ROTATION_ANGLE, 0);
                break;
            case Surface.ROTATION_180: // 竖屏180度
                translateHolder = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y,
                    ThumbUtils.dpToPx(activity, LAYOUT_OFFSET_DP), 0);
                rotateHolder = PropertyValuesHolder.ofFloat(View.ROTATION_X, ROTATION_ANGLE, 0);
                break;
            case Surface.ROTATION_0: // 竖屏
            default:
                translateHolder = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y,
                    -ThumbUtils.dpToPx(activity, LAYOUT_OFFSET_DP), 0);
                rotateHolder = PropertyValuesHolder.ofFloat(View.ROTATION_X, ROTATION_ANGLE, 0);
                break;
        }
        // ALPHA_END is reused here only as the target scale of 1.0.
        PropertyValuesHolder scaleHolderX = PropertyValuesHolder.ofFloat(View.SCALE_X, SCALE_END, ALPHA_END);
        PropertyValuesHolder scaleHolderY = PropertyValuesHolder.ofFloat(View.SCALE_Y, SCALE_END, ALPHA_END);
        PropertyValuesHolder alphaHolder = PropertyValuesHolder.ofFloat(View.ALPHA, ALPHA_END, ALPHA_END);
        // 平移动画
        ObjectAnimator acuteAnimator = ObjectAnimator.ofPropertyValuesHolder(previewContainer, translateHolder,
            alphaHolder);
        acuteAnimator.setDuration(DURATION_FADE_ANIMATION);
        acuteAnimator.setInterpolator(new PathInterpolator(CURVE_P_ONE, 0, 0, CURVE_Q_TWO));

        // 缩放动画
        ObjectAnimator scaleAnimator = ObjectAnimator.ofPropertyValuesHolder(previewContainer, scaleHolderX,
            scaleHolderY);
        scaleAnimator.setDuration(DURATION_FADE_ANIMATION);
        scaleAnimator.setInterpolator(new PathInterpolator(0.16f, 0.19f, 0.57f, 1.0f));

        // 旋转动画(降落)
        ObjectAnimator rotateDownAnimator = ObjectAnimator.ofPropertyValuesHolder(previewContainer, rotateHolder);
        rotateDownAnimator.setDuration(DURATION_FADE_ANIMATION);
        rotateDownAnimator.setInterpolator(new PathInterpolator(0.4f, 0f, 0.4f, 1.0f));

        AnimatorSet moveAnimatorSet = new AnimatorSet();
        moveAnimatorSet.playTogether(acuteAnimator, scaleAnimator, rotateDownAnimator);
        moveAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                OneTouchLog.info(TAG, "moveToDestPostion onAnimationStart");
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                OneTouchLog.info(TAG, "moveToDestPostion onAnimationEnd");
                // The owner is told the preview is in place before the text fades in.
                PreviewCallback callback = callbackRef.get();
                if (callback != null) {
                    callback.onPreviewShowed();
                }
                fadeInContent();
            }
        });
        moveAnimatorSet.start();
    }

    /**
     * Skipped for the phone and Bluetooth types and for a null view. The cast needs the detail
     * view's parent to be a LinearLayout. The width and gravity are only applied through
     * setLayoutParams on a large screen or an expanded foldable. On a large screen, landscape uses
     * DpConverter's value for 8 and portrait its value for 6.
     */
    private void applyPreviewWidth(View detailView) {
        if (previewType == TYPE_ONE_TO_PHONE || previewType == TYPE_BLUETOOTH
            || detailView == null) {
            return;
        }
        // 根据设备设置detailview的宽度，因为外层是LinearLayout,所以用LinearLayout.LayoutParams
        DpConverter dpConverter = new DpConverter(activity);

        LinearLayout.LayoutParams textLayoutParams
            = (LinearLayout.LayoutParams) detailView.getLayoutParams();
        // Starts from the view's current measured width, which the branches below may replace.
        textLayoutParams.width = detailView.getWidth();
        textLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        if (OtShareUtils.isLargeScreen(activity)) {
            if (OtShareUtils.isLandscape(activity)) {
                textLayoutParams.width = (int) dpConverter.getValue(NUMBER_8);
            } else {
                textLayoutParams.width = (int) dpConverter.getValue(NUMBER_6);
            }
            detailView.setLayoutParams(textLayoutParams);
        } else if (OtShareUtils.isFoldExpanded()) {
            textLayoutParams.width = (int) dpConverter.getValue(NUMBER_6);
            detailView.setLayoutParams(textLayoutParams);
        }
    }

    /**
     * The phone type uses a fixed title. Other types use a plural string formatted with the file
     * count and total size.
     */
    @SuppressLint("StringFormatMatches")
    private void bindPreviewInfo() {
        if (previewInfo == null) {
            return;
        }
        OneTouchLog.info(TAG, "setPreviewInfoInView: " + previewInfo.toString());
        String previewTitle;
        if (previewType == TYPE_ONE_TO_PHONE) {
            previewTitle = activity.getResources().getString(StringRes.oneTouchPhoneTitle);
        } else {
            // The file count both selects the plural form and fills the first format argument; the
            // total size string fills the second.
            previewTitle = activity.getResources().getQuantityString(ResourceIdsTertiary.firstId,
                previewInfo.getFileCounts(), previewInfo.getFileCounts(), previewInfo.getAllFileSize());
        }
        titleText.setText(previewTitle);

        // 设置预览图的大小
        if (previewContainer != null) {
            // The container takes its width and height from BitmapUtils.getLayoutParams, and the
            // thumbnail is placed inside it.
            FrameLayout.LayoutParams imageLayoutParams = BitmapUtils.getLayoutParams(activity, false);
            ViewGroup.LayoutParams layoutParams = previewContainer.getLayoutParams();
            layoutParams.width = imageLayoutParams.width;
            layoutParams.height = imageLayoutParams.height;
            previewContainer.setLayoutParams(layoutParams);
        }

        // A missing array or a null first bitmap falls back to a generated default thumbnail,
        // clipped to the image view's background outline.
        if (previewInfo.getPreviewBitmaps() == null || previewInfo.getPreviewBitmaps()[0] == null) {
            OneTouchLog.info(TAG, "set default preview bitmap due to it's null from nearby");
            previewImage.setVisibility(View.VISIBLE);
            previewImage.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
            previewImage.setClipToOutline(true);

            Bitmap defaultBitmap = ThumbUtils.generateDefaultThumbnailBitmap(activity, null);
            previewImage.setImageBitmap(defaultBitmap);
        } else if (previewInfo.getFileCounts() <= 1 || previewContainer == null) {
            previewImage.setVisibility(View.VISIBLE);
            previewImage.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
            previewImage.setClipToOutline(true);
            previewImage.setImageBitmap(previewInfo.getPreviewBitmaps()[0]);
        } else { // 多个文件时 使用堆叠视图
            // For two or more files, the first bitmap and the count are given to StackIconView,
            // and its view is added to the container; previewImage is left unchanged in this
            // branch.
            StackIconView stackIconView = new StackIconView(
                activity, previewInfo.getPreviewBitmaps()[0], previewInfo.getFileCounts());
            View thumbStackView = stackIconView.buildView();
            previewContainer.addView(thumbStackView);
        }
        // Runs last, so the enter animation sees the sizes and thumbnail set above.
        scheduleEnterAnimation();
    }

    /**
     * Only acts when a size string and all three buttons exist. It hides cancel and confirm, shows
     * the progress button and blurs it. Because updateDownloadProgress requires the progress
     * button to be visible, progress reports are ignored until this has run.
     */
    private void showDownloadingState() {
        if (previewInfo == null || TextUtils.isEmpty(previewInfo.getAllFileSize())
            || cancelButton == null || confirmButton == null || progressButton == null) {
            return;
        }
        cancelButton.setVisibility(View.GONE);
        confirmButton.setVisibility(View.GONE);
        progressButton.setVisibility(View.VISIBLE);
        progressButton.setProgressButtonDrawable((DrawableRes.progressButtonDrawable));
        new OneTouchBlurManager(activity).setWindowBlur(progressButton, true, 0.8f);
    }

    /**
     * Fades the title and detail view from 0 to 1 together over 450 ms, sharing one alpha holder.
     * Returns without animating if either view is missing.
     */
    private void fadeInContent() {
        if (titleText == null || detailView == null) {
            return;
        }

        PropertyValuesHolder alphaHolder = PropertyValuesHolder.ofFloat(View.ALPHA, 0, ALPHA_END);
        ObjectAnimator titleAnimator = ObjectAnimator.ofPropertyValuesHolder(titleText, alphaHolder);
        titleAnimator.setDuration(DURATION_FADE_ANIMATION);
        titleAnimator.setInterpolator(new PathInterpolator(0.4f, 0f, 0.4f, 1.0f));

        ObjectAnimator detailViewAnimator = ObjectAnimator.ofPropertyValuesHolder(detailView, alphaHolder);
        detailViewAnimator.setDuration(DURATION_FADE_ANIMATION);
        detailViewAnimator.setInterpolator(new PathInterpolator(0.4f, 0f, 0.4f, 1.0f));

        AnimatorSet fadeAnimatorSet = new AnimatorSet();
        fadeAnimatorSet.playTogether(titleAnimator, detailViewAnimator);
        fadeAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                // Alpha is zeroed before the views become visible, so they do not flash at full
                // opacity. For the phone type, the detail view's visibility is left as the layout
                // set it, although its alpha is still animated.
                if (titleText != null) {
                    titleText.setAlpha(0);
                    titleText.setVisibility(View.VISIBLE);
                }
                if (previewType != TYPE_ONE_TO_PHONE && detailView != null) {
                    detailView.setAlpha(0);
                    detailView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Alpha is pinned to 1 at the end; onAnimationEnd also fires after a cancel, which
                // leaves the text opaque.
                super.onAnimationEnd(animation);
                if (titleText != null) {
                    titleText.setAlpha(ALPHA_END);
                }
                if (previewType != TYPE_ONE_TO_PHONE && detailView != null) {
                    detailView.setAlpha(ALPHA_END);
                }
            }
        });
        fadeAnimatorSet.start();
    }

    public void setCallback(PreviewCallback callback) {
        this.callbackRef = new WeakReference<>(callback);
    }

    public void showPreview(RelativeLayout previewView, PreviewAnimationInfo previewInfo) {
        OneTouchLog.info(TAG, "showPreview");
        // A null info returns before any view is bound, leaving the previous state in place.
        if (previewInfo == null) {
            OneTouchLog.warn(TAG, "previewInfo is null");
            return;
        }
        this.previewInfo = previewInfo;
        // 定位初始icon rect的点位置
        placeholderView = previewView.findViewById(IdRes.previewPlaceholder);
        if (placeholderView != null) {
            placeholderView.setVisibility(View.INVISIBLE);
        }
        // 设置布局style
        previewContainer = (FrameLayout) previewView.findViewById(IdRes.previewContainer);
        previewImage = previewView.findViewById(IdRes.previewImage);
        cancelButton = previewView.findViewById(IdRes.cancelButton);
        confirmButton = previewView.findViewById(IdRes.confirmButton);
        detailView = previewView.findViewById(IdRes.detailView);
        titleText = previewView.findViewById(IdRes.titleText);
        progressButton = previewView.findViewById(IdRes.progressButton);
        // Listeners are set without null checks, so the layout must contain both buttons.
        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        // 在enter动画开始前就隐藏标题,执行到fade-in动画的时候再设为可见
        if (titleText != null) {
            titleText.setVisibility(View.INVISIBLE);
        }
        if (this.previewInfo != null) {
            previewType = previewInfo.getTriggerType();
        }
        // previewType must be assigned before this call, because the width rule depends on it.
        // bindPreviewInfo then starts the animation chain.
        applyPreviewWidth(detailView);
        bindPreviewInfo();
        // Resetting the baseline makes the first progress report after a new preview count from 0.
        lastProgress = DEFAULT_PROGRESS_VALUE;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == IdRes.cancelButton) {
            PreviewCallback callback = this.callbackRef.get();
            if (callback != null) {
                callback.onCancelBtnClick();
            }
        } else if (view.getId() == IdRes.confirmButton) {
            PreviewCallback callback = this.callbackRef.get();
            if (callback != null) {
                callback.onReceiveBtnClick();
            }
            // The downloading state is shown after the callback runs, and only for confirm; cancel
            // just notifies.
            showDownloadingState();
        }
    }

    /**
     * Takes cumulative progress and sends the difference to the button. With lastProgress at 30
     * and progress 45, the button is incremented by 15 and lastProgress becomes 45. Negative
     * values are dropped, and so are all values while the progress button is not visible. A value
     * lower than the last one produces a negative increment.
     */
    public void updateDownloadProgress(int progress) {
        if (progress < DEFAULT_PROGRESS_VALUE || progressButton == null
            || progressButton.getVisibility() != View.VISIBLE) {
            return;
        }
        OneTouchLog.info(TAG, "update downLoading progress: " + progress);
        int progressIncrement = progress - lastProgress;
        lastProgress = progress;
        progressButton.incrementProgressBy(progressIncrement);
    }

    /**
     * Joins the enter stage to the move stage. onAnimationEnd also fires when the set is
     * cancelled, so the move still starts.
     */
    class EnterAnimationListener extends AnimatorListenerAdapter {
        @Override
        public void onAnimationStart(Animator animation) {
            super.onAnimationStart(animation);
            OneTouchLog.info(TAG, "enterAnimation onAnimationStart");
            if (placeholderView != null) {
                placeholderView.setVisibility(View.VISIBLE);
            }
            PreviewCallback handler = callbackRef.get();
            if (handler != null) {
                handler.onPreviewStarted();
            }
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            OneTouchLog.info(TAG, "enterAnimation onAnimationEnd");
            playMoveToDestAnimation();
        }
    }
}
