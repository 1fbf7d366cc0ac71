/*
 * Plays the send-side animation around a stacked thumbnail. setPreviewData finds the source view
 * and container, hides the source, hands the first bitmap's bytes to
 * CommandListener.onSetThumbToNearBy from a pooled task, and adds a StackIconView. showAnimation
 * posts a pop-up that slides, fades and scales the container to 0.95. Its listener reveals the
 * source, calls onSendPreviewStart, and at the end posts the fly stage. The fly stage shrinks the
 * container off one screen edge while tilting it and then straightening it, and calls
 * onSendPreviewEnd when done. setSendCallback and setPreviewData must run before showAnimation.
 */
package app.onetouch2;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.View;
import android.view.animation.PathInterpolator;
import android.widget.RelativeLayout;

import app.callback.CommandListener;
import app.log.OneTouchLog;
import app.preview.PreviewAnimationInfo;
import app.res3.IdRes;
import app.util2.BitmapUtils;
import app.util2.ThreadPoolManager;
import app.util2.WindowUtils;
import ui.stackicon.StackIconView;

import java.util.ArrayList;
import java.util.List;

public class OneTouchSendManager {
    private static final String TAG = "OneTouchSendManager";

    private static final long DURATION_SEND_ANIMATION_TOTAL = 500;

    private static final long DURATION_SEND_ANIMATION_FLY_UP_ROTATE = 300;

    private static final long DURATION_SEND_ANIMATION_FLY_DOWN_ROTATE = 150;

    private static final long DURATION_SEND_ANIMATION_POP_UP = 950;

    private static final long DURATION_SEND_ANIMATION_FADE_IN = 350;

    private Activity activity;

    private RelativeLayout previewContainer;

    private List<View> thumbnailViews;

    /**
     * Optional; every use below checks it for null.
     */
    CommandListener sendCallback;

    /**
     * Hidden by setPreviewData and shown when the pop-up animation starts.
     */
    View sourceView;

    public OneTouchSendManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * With no container, this reports the end at once so the owner still receives
     * onSendPreviewEnd. Otherwise playFlyAnimation is deferred to a later turn of the message
     * queue.
     */
    final void startFlyAnimation() {
        if (previewContainer == null) {
            OneTouchLog.warn(TAG, "flyAnimation return due to mPreviewContainer is null");
            if (sendCallback != null) {
                this.sendCallback.onSendPreviewEnd();
            }
            return;
        }
        previewContainer.postDelayed(this::playFlyAnimation, 0);
    }

    /**
     * Over 500 ms, the scale shrinks from 0.95, where the pop-up ended, to 0.06 horizontally and
     * 0.1 vertically, while the container translates by diff. The offset diff is the screen size
     * on the movement axis minus the container's left or top. In portrait, with a height of 2400
     * and top 600, translationY runs from 0 to -1800. The tilt goes to 20 degrees in the first 300
     * ms and back to 0 in the next 150 ms.
     */
    private void playFlyAnimation() {
        PropertyValuesHolder translateHolder;
        PropertyValuesHolder rotateHolderY;
        PropertyValuesHolder rotateHolderY1;
        float scale = 0.95f;
        // 缩放动画
        PropertyValuesHolder scaleHolderX = PropertyValuesHolder.ofFloat(View.SCALE_X, scale, 0.06f);
        PropertyValuesHolder scaleHolderY = PropertyValuesHolder.ofFloat(View.SCALE_Y, scale, 0.1f);
        // 屏幕高和宽
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        int height = metrics.heightPixels;
        int diff;
        int width = metrics.widthPixels;
        float rotateAngle = 20f;
        int rotation = WindowUtils.getRotation(activity);
        // Rotations 90 and 270 move along X with opposite signs; 0 and 180 move along Y. Unlisted
        // values use the rotation 0 case.
        switch(rotation) {
            case Surface.ROTATION_90:
                // 横屏90度
                diff = width - previewContainer.getLeft();
                translateHolder = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0, -diff);
                rotateHolderY = PropertyValuesHolder.ofFloat(View.ROTATION_Y, 0, -rotateAngle);
                rotateHolderY1 = PropertyValuesHolder.ofFloat(View.ROTATION_Y, -rotateAngle, 0);
                break;
            case Surface.ROTATION_270:
                // 横屏270度
                diff = width - previewContainer.getLeft();
                translateHolder = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0, diff);
                rotateHolderY = PropertyValuesHolder.ofFloat(View.ROTATION_Y, 0, rotateAngle);
                rotateHolderY1 = PropertyValuesHolder.ofFloat(View.ROTATION_Y, rotateAngle, 0);
                break;
            case Surface.ROTATION_180:
                // 竖屏180度
                diff = height - previewContainer.getTop();
                translateHolder = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0, diff);
                rotateHolderY = PropertyValuesHolder.ofFloat(View.ROTATION_X, 0, -rotateAngle);
                rotateHolderY1 = PropertyValuesHolder.ofFloat(View.ROTATION_X, -rotateAngle, 0);
                break;
            case Surface.ROTATION_0:
                // 竖屏
            default:
                diff = height - previewContainer.getTop();
                translateHolder = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0, -diff);
                rotateHolderY = PropertyValuesHolder.ofFloat(View.ROTATION_X, 0, rotateAngle);
                rotateHolderY1 = PropertyValuesHolder.ofFloat(View.ROTATION_X, rotateAngle, 0);
                break;
        }
        // 位移动画
        ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(previewContainer, translateHolder,
            scaleHolderX, scaleHolderY);
        objectAnimator.setDuration(DURATION_SEND_ANIMATION_TOTAL);
        objectAnimator.setInterpolator(new PathInterpolator(0.4f, 0.09f, 0.74f, 0.84f));

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(objectAnimator);

        // 向上飞行旋转
        ObjectAnimator objectAnimator1 = ObjectAnimator.ofPropertyValuesHolder(previewContainer, rotateHolderY);
        objectAnimator1.setDuration(DURATION_SEND_ANIMATION_FLY_UP_ROTATE);
        objectAnimator1.setInterpolator(new PathInterpolator(0.74f, 0f, 0.67f, 1.0f));

        // 向下飞行回转
        ObjectAnimator objectAnimator2 = ObjectAnimator.ofPropertyValuesHolder(previewContainer, rotateHolderY1);
        objectAnimator2.setDuration(DURATION_SEND_ANIMATION_FLY_DOWN_ROTATE);
        objectAnimator2.setInterpolator(new PathInterpolator(0.68f, 0f, 0.83f, 1f));

        // The tilt-up animator starts together with the move, which was already added to the set.
        // The tilt-back animator starts when the tilt-up ends, so it finishes at 450 ms, inside
        // the 500 ms move.
        animatorSet.play(objectAnimator1).with(objectAnimator);
        animatorSet.play(objectAnimator2).after(objectAnimator1);
        animatorSet.addListener(new FlyAnimationListener());
        animatorSet.start();
    }

    /**
     * onAnimationEnd also fires after a cancel, so onSendPreviewEnd is still delivered.
     */
    private class FlyAnimationListener extends AnimatorListenerAdapter {
        @Override
        public void onAnimationEnd(Animator animation) {
            OneTouchLog.info(TAG, "flyAnimation end");
            if (sendCallback != null) {
                sendCallback.onSendPreviewEnd();
            }
        }
    }

    /**
     * The start offset is applied before the animator starts, so no frame shows the container at
     * rest first. For rotation 90 the offset is the full width, for 270 the negative width, for
     * 180 the negative height, and for 0 a third of the height, using integer division: a 900 px
     * container starts at translationY 300. The container then slides to 0 and scales from 1 to
     * 0.95 over 950 ms. Alpha 0 to 1 is driven both by that animator and by a separate 350 ms
     * animator.
     */
    private void playShowAnimation() {
        PropertyValuesHolder translationPropertyValuesHolder;
        float[] position = new float[2];
        int rotation = WindowUtils.getRotation(activity);
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels; // 屏幕宽度
        float scale = 0.95f; // 缩放完成值
        PropertyValuesHolder scaleHolderX = PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, scale);
        PropertyValuesHolder scaleHolderY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, scale);
        PropertyValuesHolder alphaHolder = PropertyValuesHolder.ofFloat(View.ALPHA, 0f, 1f);

        switch (rotation) {
            case Surface.ROTATION_90:
                // 横屏90度
                position[0] = previewContainer.getWidth();
                position[1] = 0;
                previewContainer.setTranslationX(position[0]);
                translationPropertyValuesHolder = PropertyValuesHolder.ofFloat(View.TRANSLATION_X,
                    position[0], position[1]);
                break;
            case Surface.ROTATION_270:
                // 横屏270度
                position[0] = -previewContainer.getWidth();
                position[1] = 0;
                previewContainer.setTranslationX(position[0]);
                translationPropertyValuesHolder = PropertyValuesHolder.ofFloat(View.TRANSLATION_X,
                    position[0], position[1]);
                break;
            case Surface.ROTATION_180:
                // 竖屏180度
                position[1] = -previewContainer.getHeight();
                position[0] = 0;
                previewContainer.setTranslationY(position[1]);
                translationPropertyValuesHolder = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y,
                    position[1], position[0]);
                break;
            case Surface.ROTATION_0:
                // 竖屏
            default:
                position[1] = previewContainer.getHeight() / 3;
                position[0] = 0;
                previewContainer.setTranslationY(position[1]);
                translationPropertyValuesHolder = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y,
                    position[1], position[0]);
                break;
        }
        ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(previewContainer,
            translationPropertyValuesHolder, scaleHolderX, scaleHolderY, alphaHolder);
        objectAnimator.setDuration(DURATION_SEND_ANIMATION_POP_UP);
        objectAnimator.setInterpolator(new PathInterpolator(0.07f, 0.81f, 0.64f, 0.71f));
        ObjectAnimator objectAnimator1 = ObjectAnimator.ofPropertyValuesHolder(previewContainer,
            alphaHolder);
        objectAnimator1.setInterpolator(new PathInterpolator(0.2f, 0f, 0.2f, 1.0f));
        objectAnimator1.setDuration(DURATION_SEND_ANIMATION_FADE_IN);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(objectAnimator1).with(objectAnimator);
        animatorSet.addListener(new FadeAnimationListener());
        animatorSet.start();
    }

    /**
     * A null or recycled bitmap is rejected on the calling thread. The byte conversion and the
     * callback run inside the Runnable given to ThreadPoolManager.execute, and a null byte array
     * skips the callback.
     */
    private void uploadThumbnail(Bitmap bitmap) {
        // 生成缩略图
        if (bitmap == null || bitmap.isRecycled()) {
            OneTouchLog.warn(TAG, "bitmapToByteArray bitmap is null or recycled");
            return;
        }
        ThreadPoolManager.execute(new Runnable() {
            @Override
            public void run() {
                byte[] thumbArray = BitmapUtils.bitmapToByteArray(bitmap);
                if (sendCallback != null && thumbArray != null) {
                    OneTouchLog.info(TAG, "setThumbToNearBy: " + thumbArray.length + " byte");
                    sendCallback.onSetThumbToNearBy(thumbArray);
                }
            }
        });
    }

    /**
     * A null info returns before any view is looked up. After the source view is hidden and
     * thumbnailViews is reset, the method returns early if the container, source view or context
     * is missing, so no upload or stack view happens in that case.
     */
    public void setPreviewData(
        Context context, RelativeLayout previewView, PreviewAnimationInfo previewInfo) {
        // 填充缩略图数据
        if (previewInfo == null) {
            OneTouchLog.warn(TAG, "setPreviewData preview info is null or empty");
            return;
        }
        OneTouchLog.info(TAG, "set send preview data: " + previewInfo.toString());
        sourceView = previewView.findViewById(IdRes.sendSourceView);
        previewContainer = previewView.findViewById(IdRes.sendPreviewContainer);
        if (sourceView != null) {
            sourceView.setVisibility(View.INVISIBLE);
        }
        thumbnailViews = new ArrayList<>();
        if (previewContainer == null || sourceView == null || context == null) {
            return;
        }
        // 使用堆叠视图类构建照片缩略图
        Bitmap bitmap = previewInfo.getPreviewBitmaps()[0];
        // 上传缩略图
        uploadThumbnail(bitmap);
        StackIconView stackIconView = new StackIconView(
            context, bitmap, previewInfo.getFileCounts());
        View thumbStackView = stackIconView.buildView();
        previewContainer.addView(thumbStackView);
    }

    public void setSendCallback(CommandListener callback) {
        this.sendCallback = callback;
    }

    /**
     * Posting lets playShowAnimation read the container's size after layout. When the activity or
     * container is missing, this only logs, and neither callback fires.
     */
    public void showAnimation() {
        if (activity == null || previewContainer == null) {
            OneTouchLog.warn(TAG, "showAnimation return due to mActivity or mPreviewContainer is null");
        } else {
            previewContainer.post(this::playShowAnimation);
        }
    }

    /**
     * On start, sourceView is shown if setPreviewData found it. On end, including after
     * cancel, the fly stage is chained.
     */
    private class FadeAnimationListener extends AnimatorListenerAdapter {
        @Override
        public void onAnimationStart(Animator animator) {
            super.onAnimationStart(animator);
            OneTouchLog.info(TAG, "showAnimation - fade animation start");
            if (sourceView != null) {
                sourceView.setVisibility(View.VISIBLE);
            }
            if (sendCallback != null) {
                sendCallback.onSendPreviewStart();
            }
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            OneTouchLog.info(TAG, "showAnimation - fade animation end");
            // Leads into the fly stage, which ends with onSendPreviewEnd either after flying or at
            // once if the container is missing.
            startFlyAnimation();
        }
    }
}
