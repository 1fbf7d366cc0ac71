/*
 * Shows the same visual animation on the sending side and closes it as send commands arrive. Setup
 * in onCreate matches the receiving screen: the screen is woken, the layout and helpers are built,
 * and the screen registers as the share result callback. Commands posted to the main looper either
 * close the screen or start identification, depending on the command and its trigger type. An
 * animation timeout is routed through SendHandler to exit(), which refuses to close while the
 * animator is still inside its timeout window. onDestroy reports the end of the animation, clears
 * the static registrations if this is the latest screen, and resets a global setting.
 */
package com.hihonor.android.talrorel.animation.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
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

public class SendWithoutPreviewActivity extends HostActivity
    implements UiCallback, VisualEventListener {
    private final String tag = "SendWithoutPreviewActivity";

    private FrameLayout animationLayout;

    private BackColorChangeManager layoutAnimator;

    private OneTouchAudioManager dropHelper;

    private HapticEffectPlayer sliderHelper;

    private ScreenOnManager receiverHelper;

    private VisualWithoutPreviewManager animator;

    private RelativeLayout rootLayout;

    private PreviewHelper riseHelper;

    private LinearLayout visualContainer;

    private int exitType = -1;

    /**
     * Static, so it is shared by every instance; it must be set with setUiChangeListener before a
     * screen can report errors or the end of the animation.
     */
    private static AnimationCallback uiChangeListener;

    private static SendWithoutPreviewActivity currentInstance;

    /**
     * Built with the no-argument constructor while the activity is constructed, so its messages
     * run on that thread's looper, which for activities is the main thread.
     */
    private Handler handler = new SendHandler();

    private class SendHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            OneTouchLog.info(tag, "SendHander  handleMessage: " + msg.what);
            // 5001 and 5002 both lead to exit(), 5003 is accepted and ignored, and any other code
            // is only logged; this class itself sends only 5001, from onVisualTimeOut.
            switch (msg.what) {
                case 5001:
                case 5002:
                    exit();
                    break;
                case 5003:
                    break;
                default:
                    OneTouchLog.info(tag, "SendHander  invalid msg");
            }
        }
    }

    /**
     * Unlike the receiving screen, this screen fades out the background and stops the ring here,
     * before finish(), rather than in onDestroy. Inside the animator's timeout window the call
     * returns without closing, and nothing here retries it.
     */
    private void exit() {
        OneTouchLog.info(tag, "exit");
        if (animator != null && animator.isWithinTimeout()) {
            OneTouchLog.info(tag, "exit return for animation time too short");
            return;
        }
        if (layoutAnimator != null) {
            layoutAnimator.fadeOut();
        }
        if (dropHelper != null) {
            dropHelper.stopRing();
        }
        finish();
    }

    /**
     * Set ui change listener for activity
     * 
     * @param listener listener
     */
    public static void setUiChangeListener(AnimationCallback listener) {
        uiChangeListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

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
        if (visualContainer != null) {
            animator = new VisualWithoutPreviewManager(this, visualContainer, getWindowManager(),
                dropHelper, sliderHelper);
            animator.setEventListener(this);
            OneTouchLog.info(tag, "start show visual animation");
            layoutAnimator.fadeIn();
        }
        // Recorded so that onDestroy can tell whether a newer screen has replaced this one before
        // it clears the static state.
        currentInstance = this;
        OneTouchInstance.getInstance().setShareResultCallback(this);
    }


    /**
     * type is the trigger type sent with the command. Example: command 1002 with type
     * WITHOUT_PREVIEW goes to exit(), and with any other type the animator starts identification.
     * extras is dereferenced for 1002 and 100204, so those commands need a non-null bundle.
     */
    private void handleUiCommand(int command, Bundle extras, int type) {
        switch (command) {
            case 1001:
                break;
            case 100203:
                exit();
                break;
            case 100204:
            case 1002:
                OneTouchLog.info(tag, "onCommandToUi, show preview bundle : " + extras.toString());
                if (type == TriggerType.WITHOUT_PREVIEW) {
                    exit();
                } else if (animator != null) {
                    animator.startIdentification();
                }
                break;
            default:
                OneTouchLog.error(tag, "onReceiverStatusChange: type error");
        }
    }

    @Override
    public void onCommandToUi(final int command, final int type, final Bundle extras) {
        OneTouchLog.info(tag, "onCommandToUi cmd : " + command);
        // Posting to the main looper keeps exit(), finish() and the animator calls on the UI
        // thread.
        new Handler(Looper.getMainLooper())
            .post(() -> SendWithoutPreviewActivity.this.handleUiCommand(command, extras, type));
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
        // Forwards the error code -1500002 unchanged; without a registered listener, the error is
        // dropped.
        if (uiChangeListener != null) {
            uiChangeListener.onError(-1500002);
        }
    }

    @Override
    public void onVisualStartToRise() {
        OneTouchLog.info(tag, "onVisualStartToRise");
        if (riseHelper != null && animationLayout != null) {
            riseHelper.showPreview(animationLayout);
        }
    }

    @Override
    public void onVisualRiseToTop() {
        OneTouchLog.info(tag, "onVisualRiseToTop");
    }

    @Override
    public void onVisualRiseToHalf() {
        OneTouchLog.info(tag, "onVisualRiseToHalf");
    }

    @Override
    public void onVisualStartToDrop() {
        OneTouchLog.info(tag, "onVisualStartToDrop");
    }

    @Override
    public void onVisualDropToHalf() {
        OneTouchLog.info(tag, "onVisualDropToHalf");
    }

    @Override
    public void onVisualDropFinished() {
        OneTouchLog.info(tag, "onVisualDropFinished");
    }

    @Override
    public void onVisualTimeOut() {
        OneTouchLog.info(tag, "onVisualeTimeOut");
        if (handler != null) {
            // Goes through the handler, so exit() runs in a later message instead of inside the
            // animator callback, and the isWithinTimeout check still applies there.
            handler.sendEmptyMessage(5001);
        }
    }

    @Override
    public int getTriggerType() {
        return TriggerType.WITHOUT_PREVIEW;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        OneTouchLog.info(tag, "onDestroy");
        if (uiChangeListener != null) {
            // Passes true, where the receiving screen passes false, and is called before the
            // static listener is cleared.
            uiChangeListener.onAnimationEnd(true);
        }
        // Unless a newer screen has already taken over.
        if (currentInstance == this) {
            currentInstance = null;
            uiChangeListener = null;
            OneTouchInstance.getInstance().setShareResultCallback(null);
        }
        // Resets the global setting share_window_mode to 0 on every destroy, even when a newer
        // screen has already taken over.
        Settings.Global.putInt(getContentResolver(), "share_window_mode", 0);
        riseHelper = null;
    }
}
