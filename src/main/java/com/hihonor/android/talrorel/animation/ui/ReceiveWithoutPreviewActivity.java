/*
 * Shows the full-screen visual animation on the receiving side when there is no preview. onCreate
 * wakes the screen, sets the layout and builds the background fader, audio and haptic helpers.
 * When the visual container exists it also builds a VisualWithoutPreviewManager, which reports
 * each stage back through the VisualEventListener methods. The screen registers itself with
 * OneTouchInstance as the share result callback, so commands arrive through onCommandToUi and are
 * handled on the main looper. onDestroy stops the visuals, reports to the static AnimationCallback
 * and clears the static registrations if this is still the latest screen.
 */
package com.hihonor.android.talrorel.animation.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import app.card.HostActivity;
import app.log.OneTouchLog;
import app.log.OtShareUtils;
import app.onetouch2.BackColorChangeManager;
import app.onetouch2.HapticEffectPlayer;
import app.onetouch2.OneTouchAudioManager;
import app.onetouch2.OneTouchInstance;
import app.onetouch2.PreviewHelper;
import app.onetouch2.ScreenOnManager;
import app.onetouch2.VisualWithoutPreviewManager;
import app.res3.IdRes;
import app.res3.LayoutRes;

import animation.AnimationCallback;
import app.callback.UiCallback;
import app.callback.VisualEventListener;

import state.TriggerType;

public class ReceiveWithoutPreviewActivity extends HostActivity implements UiCallback, VisualEventListener {
    private static final String TAG = "ReceiveWithoutPreviewActivity";

    /**
     * Background layout: layoutAnimator fades it in and out, and riseHelper shows the preview over
     * it when the visual starts to rise.
     */
    private FrameLayout animationLayout;

    private BackColorChangeManager layoutAnimator;

    private OneTouchAudioManager dropHelper;

    private HapticEffectPlayer sliderHelper;

    private ScreenOnManager receiverHelper;

    private VisualWithoutPreviewManager animator;

    private RelativeLayout rootLayout;

    private PreviewHelper riseHelper;

    private LinearLayout visualContainer;

    /**
     * Chooses which listener call onDestroy makes: 1 or 3 gives onCancel, 2 gives onComplete, and
     * any other value gives neither.
     */
    private int exitType;

    /**
     * The most recently created screen; onDestroy compares against it so that an older screen's
     * teardown leaves a newer screen's registrations in place.
     */
    private static ReceiveWithoutPreviewActivity currentInstance;

    /**
     * Static, so it is shared by every instance. The latest screen's onDestroy clears it, so each
     * new screen needs setUiChangeListener called again before it can report anything.
     */
    private static AnimationCallback uiChangeListener;

    /**
     * Set callback for animation state change listener
     *
     * @param uiCallback uiCallback
     */
    public static void setUiChangeListener(AnimationCallback uiCallback) {
        OneTouchLog.info(TAG, "setOnUIChangeListener");
        uiChangeListener = uiCallback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OneTouchLog.info(TAG, "onCreate");
        OtShareUtils.makeBarsTransparent(getWindow());
        receiverHelper = new ScreenOnManager(this);
        receiverHelper.wakeUpScreen();
        setContentView(LayoutRes.activity_without_preview);
        animationLayout = findViewById(IdRes.animation_layout);
        layoutAnimator = new BackColorChangeManager(animationLayout);

        dropHelper = new OneTouchAudioManager(this);
        sliderHelper = new HapticEffectPlayer(this);

        rootLayout = findViewById(IdRes.root_layout);
        visualContainer = findViewById(IdRes.visual_container);
        riseHelper = new PreviewHelper();
        // Without the visual container no animator is built, so isAnimationShowing returns false,
        // the stop command finishes at once and the background never fades in.
        if (visualContainer != null) {
            animator = new VisualWithoutPreviewManager(this, visualContainer, getWindowManager(),
                dropHelper, sliderHelper);
            animator.setEventListener(this);
            OneTouchLog.info(TAG, "start show visual animation");
            layoutAnimator.fadeIn();
        }
        // Undone in onDestroy by setting the callback back to null, unless a newer screen has
        // registered since.
        currentInstance = this;
        OneTouchInstance.getInstance().setShareResultCallback(this);
    }

    /**
     * Runs on the main thread after onCommandToUi posts it. 1001 and 1003 are ignored, 1002,
     * 100201 and 100202 are only logged, and only 100203 can close the screen.
     */
    private void handleUiCommand(int command) {
        switch (command) {
            case 1001:
            case 1003:
                return;

            case 1002:
            case 100201:
                OneTouchLog.info(TAG, "onReceiverStatusChange: UI_COMMAND_SHOW_PREVIEW");
                return;

            case 100202:
                OneTouchLog.info(TAG, "onReceiverStatusChange: UI_COMMAND_PROGRESS");
                return;

            case 100203:
                OneTouchLog.info(TAG, "onReceiverStatusChange: UI_COMMAND_STOP_UI");
                // While the animator is still inside its timeout window, the stop command is
                // dropped rather than queued, and nothing in this method retries it.
                if (animator != null && animator.isWithinTimeout()) {
                    OneTouchLog.info(TAG, "exit return for animation time too short");
                    return;
                }
                exitType = 0;
                finish();
                return;

            default:
                OneTouchLog.error(TAG, "onReceiverStatusChange: type error");
        }

    }

    @Override
    public void onCommandToUi(final int command, int triggerType, Bundle bundle) {
        OneTouchLog.info(TAG, "onCommandToUi cmd : " + command);
        // Posting to the main looper keeps finish() and the animator calls on the UI thread,
        // whatever thread delivered the command.
        new Handler(Looper.getMainLooper())
            .post(() -> ReceiveWithoutPreviewActivity.this.handleUiCommand(command));
    }

    @Override
    public boolean isAnimationShowing() {
        if (animator != null) {
            return animator.isShowing();
        }
        return false;
    }

    // / animator callback start
    @Override
    public void onVisualError() {
        if (uiChangeListener != null) {
            // Forwards the error code -1500002 to the shared listener; if no listener is
            // registered, the error goes unreported.
            uiChangeListener.onError(-1500002);
        }
    }

    @Override
    public void onVisualStartToRise() {
        OneTouchLog.info(TAG, "onVisualStartToRise");
        if (riseHelper != null && animationLayout != null) {
            // riseHelper is set to null in onDestroy, and this check keeps a late animator
            // callback from using it.
            riseHelper.showPreview(animationLayout);
        }
    }

    @Override
    public void onVisualRiseToTop() {
        OneTouchLog.info(TAG, "onVisualRiseToTop");
    }

    @Override
    public void onVisualRiseToHalf() {
        OneTouchLog.info(TAG, "onVisualRiseToHalf");
    }

    @Override
    public void onVisualStartToDrop() {
        OneTouchLog.info(TAG, "onVisualStartToDrop");
    }

    @Override
    public void onVisualDropToHalf() {
        OneTouchLog.info(TAG, "onVisualDropToHalf");
    }

    @Override
    public void onVisualDropFinished() {}

    @Override
    public void onVisualTimeOut() {
        OneTouchLog.info(TAG, "onVisualeTimeOut");
        // Finishes directly, skipping the isWithinTimeout check that the stop command applies, and
        // leaves exitType unchanged.
        finish();
    }

    @Override
    public int getTriggerType() {
        // Returns the same constant however the screen was started.
        return TriggerType.WITHOUT_PREVIEW;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        OneTouchLog.info(TAG, "onDestroy");

        // Fades the background, stops the ring and cancels the animation before any listener call,
        // so the listener is told only after the visuals have stopped.
        if (layoutAnimator != null) {
            layoutAnimator.fadeOut();
        }
        if (dropHelper != null) {
            dropHelper.stopRing();
        }

        if (animator != null) {
            animator.cancel();
        }
        // Example: exitType 2 gives onComplete and then onAnimationEnd(false); exitType 0 gives
        // only onAnimationEnd(false).
        switch (exitType) {
            case 1:
            case 3:
                if (uiChangeListener != null) {
                    uiChangeListener.onCancel();
                }
                break;
            case 2:
                if (uiChangeListener != null) {
                    uiChangeListener.onComplete();
                }
                break;
            default:
                break;
        }
        if (uiChangeListener != null) {
            // Always passes false here, whereas the sending screen passes true.
            uiChangeListener.onAnimationEnd(false);
        }
        // Cleared after onUiDestroyed so the static field keeps no listener once this screen is
        // gone, unless a newer screen has already taken over.
        if (currentInstance == this) {
            currentInstance = null;
            uiChangeListener = null;
            OneTouchInstance.getInstance().setShareResultCallback(null);
        }
        riseHelper = null;
    }

}
