/*
 * Runs the full-screen receive animation for a one-touch share. It wakes the screen, builds the
 * wave, visual, preview, blur, audio and haptic helpers, and then reacts to commands arriving
 * through onCommandToUi, which reposts each one to the main looper so that handleUiCommand only
 * ever runs on the UI thread. A preview command fills previewData and starts the wave stage. The
 * visual manager later reports the start of the drop, and after a short delay ReceiveHandler shows
 * the preview in the drop target. uiStage records how far the flow got, so onDestroy can send
 * reject or receive to the static uiChangeListener before the last registered instance clears it.
 */
package com.hihonor.android.talrorel.animation.ui;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import animation.AnimationCallback;
import app.callback.PreviewCallback;
import app.callback.UiCallback;
import app.callback.VisualEventListener;
import app.log.IntentExtraUtils;
import app.log.OneTouchLog;
import app.log.OtShareUtils;
import app.onetouch2.BackColorChangeManager;
import app.onetouch2.HapticEffectPlayer;
import app.onetouch2.OneTouchAudioManager;
import app.onetouch2.OneTouchBlurManager;
import app.onetouch2.OneTouchInstance;
import app.onetouch2.OneTouchPreviewManager;
import app.onetouch2.PreviewHelper;
import app.onetouch2.ReceiveVisualManager;
import app.onetouch2.ScreenOnManager;
import app.preview.PreviewAnimationInfo;
import app.res3.IdRes;
import app.res3.LayoutRes;
import state.TriggerType;

public class OneTouchReceiveActivity extends AnimationBaseActivity implements UiCallback, VisualEventListener,
        PreviewCallback {
    private static final String TAG = "OneTouchReceiveActivity";

    // 0: stopped, 1: wave animation, 2: preview shown, 3: receiving
    private int uiStage;

    private LinearLayout contentLayout;

    private LinearLayout previewLayout;

    private FrameLayout waveLayout;

    private RelativeLayout dropTargetLayout;

    private LinearLayout animationLayout;

    /**
     * Created in onCreate only when animation_layout is found, so every use null-checks it. It
     * reports back through the VisualEventListener methods of this activity.
     */
    private ReceiveVisualManager animationController;

    private PreviewAnimationInfo previewData;

    private Handler handler;

    private PreviewHelper waveAnimator;

    private BackColorChangeManager backgroundAnimator;

    private OneTouchAudioManager displayHelper;

    private ScreenOnManager windowHelper;

    private HapticEffectPlayer gestureHelper;

    /**
     * Shows the preview inside dropTargetLayout and takes download progress; this activity is its
     * PreviewCallback.
     */
    private OneTouchPreviewManager dropController;

    private OneTouchBlurManager previewAnimator;

    private int animationType = -1;

    /**
     * Static, so it outlives any single activity and can be set before the activity starts.
     * onDestroy clears it only when the destroyed instance is still currentInstance.
     */
    private static AnimationCallback uiChangeListener;

    /**
     * Holds the most recently created instance, so an older screen destroyed after a newer one was
     * created leaves the newer registration in place.
     */
    private static OneTouchReceiveActivity currentInstance;

    /**
     * Set true in onCreate and false in onDestroy. handleUiCommand drops commands while it is
     * false, for example commands posted just before destruction.
     */
    private boolean alive = false;

    /**
     * Taken from the isSameAccount bundle int, where only 1 counts. When true, a shown preview
     * finishes the screen with shouldReceive set, and onDestroy rejects only while the visual
     * animation is still showing.
     */
    private boolean sameAccount = false;

    /**
     * Set only in onPreviewShowed for the same account, so that onDestroy calls onReceive when the
     * stage is 1 or 2.
     */
    private boolean shouldReceive = false;

    public OneTouchReceiveActivity() {
        // The no-argument Handler binds to the looper of the creating thread, and the framework
        // constructs activities on the main thread, so messages are handled there.
        handler = new ReceiveHandler();
    }

    /**
     * subCmd means something different for each command: the trigger type for a preview, the exit
     * reason for a stop, and the raw value handed to updateDownloadProgress for progress.
     */
    private void handleUiCommand(int cmd, Bundle param, int subCmd) {
        if (!isAnimationShowing()) {
            OneTouchLog.error(TAG, "onCommandToUi, already destroy, return!");
            return;
        }
        switch (cmd) {
            case 1002:
            case 100201:
                OneTouchLog.info(TAG, "onReceiverStatusChange: UI_COMMAND_SHOW_PREVIEW");
                // A canceled preview just closes the screen; onDestroy then reports according to
                // uiStage.
                if (subCmd == TriggerType.PREVIEW_CANCELED) {
                    finish();
                } else {
                    if (param == null) {
                        return;
                    }
                    OneTouchLog.info(TAG, "onReceiverStatusChange: UI_COMMAND_SHOW_PREVIEW bundle: " + param.toString()
                            + "  value: " + subCmd);
                    // A missing key defaults to 0, which reads as a different account.
                    sameAccount = (param.getInt("isSameAccount", 0) == 1);
                    handlePreview(param);
                }

                return;
            case 100203:
                OneTouchLog.info(TAG, "onReceiverStatusChange: UI_COMMAND_STOP_UI");
                if (param != null) {
                    OneTouchLog.info(TAG, "onReceiverStatusChange: UI_COMMAND_STOP_UI -- " + param.toString());
                }
                // Marking the exit first lets the visual manager wind down even when finish is
                // skipped below.
                if (animationController != null) {
                    animationController.setNeedToExit(true);
                }
                // Resetting the stage to 0 keeps onDestroy from sending the stage 1 or 2 reject or
                // receive for a stopped flow.
                uiStage = 0;
                // For subCmd 200001, or while the minimum animation time is still running, finish
                // is skipped here. The screen stays open until another path, such as
                // onVisualTimeOut, onStop or message 6005, finishes it.
                if (subCmd == 200001 && animationController != null
                        && animationController.isNoEmptyTouchRunning()) {
                    OneTouchLog.info(TAG, "empty touch exit return for animation time too short");
                    return;
                }
                if (animationController != null && animationController.isNoMinTimeRunning()) {
                    OneTouchLog.info(TAG, "exit return for animation time too short");
                    return;
                }
                finish();
                return;
            case 100205:
                OneTouchLog.info(TAG, "onReceiverStatusChange: UI_COMMAND_SHOW_HEAD_ICON");
                if (param != null) {
                    byte[] headByte = param.getByteArray("profilePicture");
                    // A null or empty array ends handling with no change.
                    if (headByte == null || headByte.length == 0) {
                        OneTouchLog.info(TAG, "onReceiverStatusChange return due to headByte is null or empty");
                        return;
                    }
                    Bitmap headBitmap = BitmapFactory.decodeByteArray(headByte, 0, headByte.length);
                    // Only a decodable bitmap with a positive size is stored. previewData is
                    // created lazily, so the icon can arrive before or after the preview bundle,
                    // and handlePreview keeps it.
                    if (headBitmap != null && headBitmap.getHeight() > 0 && headBitmap.getWidth() > 0) {
                        if (previewData == null) {
                            this.previewData = new PreviewAnimationInfo();
                        }
                        this.previewData.setSenderBitmap(headBitmap);
                    }
                }
                return;
            case 100202:
                OneTouchLog.info(TAG, "onReceiverStatusChange: UI_COMMAND_PROGRESS: " + subCmd);
                // Progress is taken only once the drop controller exists. Stage 3 stops onDestroy
                // from sending a reject or receive.
                if (this.dropController != null) {
                    uiStage = 3;
                    dropController.updateDownloadProgress(subCmd);
                }
                return;
            default:
                OneTouchLog.error(TAG, "onReceiverStatusChange: type error");
                return;
        }
    }

    /**
     * Sets the listener notified of UI changes.
     *
     * @param callback OnUIChangeListener
     */
    public static void setUiChangeListener(AnimationCallback callback) {
        OneTouchLog.info(TAG, "setOnUIChangeListener");
        OneTouchReceiveActivity.uiChangeListener = callback;
    }

    /**
     * Only type 1002 is handled: it shows the wave in waveLayout, starts the visual transition and
     * moves to stage 1. Any other value is stored in animationType and logged, with no other
     * effect.
     */
    private void showCombinedAnimation(int type) {
        OneTouchLog.info(TAG, "showCombinedAnimation - animationType: " + type);
        this.animationType = type;
        if (type == 1002) {
            OneTouchLog.info(TAG, "showCombinedAnimation start wave animation");
            if (waveAnimator != null) {
                waveAnimator.showPreview(waveLayout);
            }
            if (animationController != null) {
                animationController.startTransAnimation();
            }
            uiStage = 1;
        } else {
            OneTouchLog.info(TAG, "showCombinedAnimation, invalid animation type: " + animationType);
        }
    }

    private void handlePreview(Bundle data) {
        if (data == null) {
            OneTouchLog.info(TAG, "handlePreview return due to bundle is null");
            return;
        }
        String allFileSize = data.getString("fileSize");
        int fileCount = data.getInt("fileNum");
        String senderName = data.getString("senderName");
        String sendDeviceName = data.getString("sendDeviceName");
        boolean isFileType = data.getBoolean("isFileType", false);
        // The thumbnail may be null; it is still wrapped in a one-element array.
        Bitmap thumb = (Bitmap) data.getParcelable("thumbNail");
        int apkCount = data.getInt("apkNum");
        int imageCount = data.getInt("imageNum");
        int videoCount = data.getInt("videoNum");
        String fileName = data.getString("fileName", "");
        OneTouchLog.info(TAG, "bitmap=" + thumb + ", fileSize=" + allFileSize + ", fileNum="
                + fileCount + ", senderName=" + senderName + ", isFileType=" + isFileType
                + ", apkNum=" + apkCount + ", imageNum=" + imageCount + ", videoNum="
                + videoCount);

        if (previewData == null) {
            this.previewData = new PreviewAnimationInfo();
        }
        this.previewData.setPreviewBitmaps(new Bitmap[]{thumb});
        this.previewData.setAllFileSize(allFileSize);
        // For this fixed file name the count is forced to 1, so fileNum 3 still shows 1.
        if ("otShare_tmp_appdata.txt".equals(fileName)) {
            OneTouchLog.info(TAG, "handlePreview is app data type");
            previewData.setFileCounts(1);
        } else {
            previewData.setFileCounts(fileCount);
        }
        previewData.setSenderName(senderName);
        previewData.setSenderDeviceName(sendDeviceName);
        previewData.setFileNames(new String[]{fileName});
        previewData.setTriggerType(triggerType);
        // The preview always describes a single name and a single file type 2, whatever the
        // per-type counts are.
        previewData.setFileTypes(new int[]{2});
        showCombinedAnimation(1002);
    }

    @Override
    public void onVisualDropFinished() {
        OneTouchLog.info(TAG, "onVisualDropFinished, is same account: " + sameAccount);
        if (uiChangeListener != null) {
            uiChangeListener.onVisualDropFinished();
        }
        // When launched by an animation command, the screen closes itself 2000 ms after the drop
        // finishes, through message 6005.
        if (isAnimationCommand()) {
            handler.sendEmptyMessageDelayed(6005, 2000);
        }
    }

    @Override
    public void onReceiveBtnClick() {
        OneTouchLog.info(TAG, "onReceiveBtnClick, sOnUIChangeListener = " + uiChangeListener);
        if (uiChangeListener != null) {
            uiChangeListener.onReceive();
            // Stage 3 is set only if a listener took the click; without one the stage is left as
            // it was.
            uiStage = 3;
        }
    }

    @Override
    public void onVisualStartToDrop() {
        OneTouchLog.info(TAG, "onVisualStartToDrop");
        // The message carries the current previewData reference, which can still be null if no
        // preview command has arrived. ReceiveHandler shows it 140 ms later.
        Message msg = new Message();
        msg.what = 6003;
        msg.obj = previewData;
        if (handler != null) {
            handler.sendMessageDelayed(msg, 140);
        }

    }

    @Override
    public void onVisualTimeOut() {
        OneTouchLog.info(TAG, "onVisualeTimeOut");
        finish();
    }

    @Override
    public void onVisualRiseToHalf() {
        OneTouchLog.info(TAG, "onVisualRiseToHalf");
    }

    @Override
    public void onCancelBtnClick() {
        OneTouchLog.info(TAG, "onCancelBtnClick");
        finish();
    }

    @Override
    public int getTriggerType() {
        return this.triggerType;
    }

    @Override
    public void onPreviewStarted() {
        OneTouchLog.info(TAG, "onPreviewStarted");
        if (previewAnimator != null) {
            previewAnimator.setEnable(previewLayout, true, 1.0f);
        }
    }

    @Override
    public void onVisualStartToRise() {
        OneTouchLog.info(TAG, "onVisualStartToRise");
    }

    @Override
    public void onCommandToUi(int cmd, int subCmd, Bundle param) {
        OneTouchLog.info(TAG, "onCommandToUi cmd : " + cmd);
        // Callers may be on any thread. Reposting keeps all view and field access on the main
        // thread, and the arguments are passed through unchanged.
        new Handler(Looper.getMainLooper()).post(() -> handleUiCommand(cmd, param, subCmd));
    }

    @Override
    public boolean isAnimationShowing() {
        return alive;
    }

    @Override
    public void onVisualDropToHalf() {
        OneTouchLog.info(TAG, "onVisualDropToHalf");
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        OneTouchLog.info(TAG, "onCreate");
        // Screens that are not large are locked to portrait.
        if (!OtShareUtils.isLargeScreen(this)) {
            OneTouchLog.info(TAG, "this device is not pad");
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        OtShareUtils.makeBarsTransparent(getWindow());
        windowHelper = new ScreenOnManager(this);
        windowHelper.wakeUpScreen();
        setContentView(LayoutRes.activity_one_touch_receive);
        // alive is set before any command can be handled, including the immediate stop further
        // down.
        alive = true;
        // A missing extra gives -1. The value feeds ReceiveVisualManager, the previews and
        // getTriggerType.
        triggerType = getIntent().getIntExtra("triggerType", -1);
        OneTouchLog.info(TAG, "receive animation created, triggerType: " + triggerType);
        waveLayout = (FrameLayout) findViewById(IdRes.wave_layout);
        previewLayout = (LinearLayout) findViewById(IdRes.preview_layout);
        contentLayout = (LinearLayout) findViewById(IdRes.content_layout);
        previewAnimator = new OneTouchBlurManager(this);
        previewAnimator.setBlurBackground(previewLayout);
        displayHelper = new OneTouchAudioManager(this);
        gestureHelper = new HapticEffectPlayer(this);
        dropTargetLayout = (RelativeLayout) findViewById(IdRes.drop_target_layout);
        dropController = new OneTouchPreviewManager(this);
        dropController.setCallback(this);
        animationLayout = (LinearLayout) findViewById(IdRes.animation_layout);
        waveAnimator = new PreviewHelper();
        backgroundAnimator = new BackColorChangeManager(contentLayout);
        // Without this layout there is no visual manager, so no visual callbacks arrive and the
        // background is not faded in.
        if (animationLayout != null) {
            animationController = new ReceiveVisualManager(this, this.triggerType, animationLayout,
                    this.getWindowManager(), this.displayHelper, this.gestureHelper);
            animationController.setListener(this);
            OneTouchLog.info(TAG, "start show visual animation");
            if (backgroundAnimator != null) {
                backgroundAnimator.fadeIn();
            }
        }
        // Registers this activity for share results. onDestroy clears the registration with null,
        // unless a newer screen has registered since.
        currentInstance = this;
        OneTouchInstance.getInstance().setShareResultCallback(this);
        // An animation-command launch either stops at once in the empty state, through the same
        // posted stop path, or starts the wave after 1000 ms through message 6004.
        if (isAnimationCommand()) {
            if (IntentExtraUtils.getBooleanExtraSafe(getIntent(), "isEmptyState", false)) {
                onCommandToUi(100203, 0, null);
            } else {
                handler.sendEmptyMessageDelayed(6004, 1000);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        OneTouchLog.info(TAG, "onDestroy, ui stage=" + uiStage);
        // Removing pending messages keeps the delayed 6003, 6004 and 6005 messages from acting on
        // a destroyed activity.
        handler.removeCallbacksAndMessages(null);

        if (backgroundAnimator != null) {
            backgroundAnimator.fadeOut();
        }
        if (displayHelper != null) {
            displayHelper.stopRing();
        }
        // The showing state is read before cancel is called, so the same-account reject reflects
        // the state at destruction.
        boolean isAnimationShowing = animationController != null && animationController.getShowing();
        if (uiChangeListener != null && sameAccount && isAnimationShowing) {
            OneTouchLog.info(TAG, "same account reject when animation showing");
            uiChangeListener.onReject();
        }
        if (animationController != null) {
            animationController.cancel(false);
        }
        alive = false;
        // Stages 1 and 2 mean receiving never started. A different-account receiver gets a reject,
        // and a same-account receiver whose preview was shown gets a receive.
        if (uiStage == 1 || uiStage == 2) {
            if (uiChangeListener != null && !sameAccount) {
                OneTouchLog.info(TAG, "onDestroy, reject receive");
                uiChangeListener.onReject();
            }
            if (shouldReceive && uiChangeListener != null) {
                OneTouchLog.info(TAG, "onDestroy, receive");
                uiChangeListener.onReceive();
            }
        }
        // onAnimationEnd(false) is reported on every destroy while a listener is set.
        if (uiChangeListener != null) {
            uiChangeListener.onAnimationEnd(false);
        }
        previewAnimator = null;
        animationController = null;
        dropController = null;
        displayHelper = null;
        windowHelper = null;
        gestureHelper = null;
        // Shared state is cleared only by the instance that registered last, so a newer screen
        // keeps its listener and its share-result callback.
        if (currentInstance == this) {
            currentInstance = null;
            uiChangeListener = null;
            OneTouchInstance.getInstance().setShareResultCallback(null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        OneTouchLog.info(TAG, "onPause");
    }

    @Override
    protected void onStop() {
        super.onStop();
        boolean isScreenOn = OtShareUtils.isScreenInteractive(this);
        boolean isAnimationShowing = animationController != null && animationController.getShowing();
        OneTouchLog.info(TAG, "onStop isScreenOn is " + isScreenOn + ", isAnimationShowing is " + isAnimationShowing);
        // The screen finishes if the animation is showing or the screen is interactive. If the
        // screen is off and no animation is showing, the activity stays.
        if (isAnimationShowing || isScreenOn) {
            finish();
        }
    }


    @Override
    public void onPreviewShowed() {
        OneTouchLog.info(TAG, "onPreviewShowed");
        // The visual animation is cancelled once the preview is on screen, whatever the account.
        if (animationController != null) {
            animationController.cancel(false);
        }
        if (sameAccount) {
            shouldReceive = true;
            finish();
        }
    }

    @Override
    public void onReceiveFailed() {
        if (uiChangeListener != null) {
            // Any receive failure is forwarded as this single fixed code.
            uiChangeListener.onError(-1500002);
        }
    }

    @Override
    public void onVisualRiseToTop() {
        OneTouchLog.info(TAG, "onVisualRiseToTop");
    }

    /**
     * A non-static inner class, so it reads and writes the activity's fields directly on the main
     * thread.
     */
    private class ReceiveHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            OneTouchLog.info(TAG, "ReceiveHander  handleMessage: " + msg.what);
            switch (msg.what) {
                case 6003:
                    // Peer-send uses the object captured in onVisualStartToDrop. If that is null,
                    // nothing is shown but the stage still becomes 2.
                    if (triggerType == TriggerType.PEER_SEND) {
                        uiStage = 2;
                        PreviewAnimationInfo previewInfo = (PreviewAnimationInfo) msg.obj;
                        if (dropController != null && dropTargetLayout != null && previewInfo != null) {
                            dropController.showPreview(dropTargetLayout, previewInfo);
                        }
                    } else if (isAnimationCommand()) {
                        uiStage = 2;
                        PreviewAnimationInfo previewInfo = new PreviewAnimationInfo();
                        previewInfo.setPreviewBitmaps(new Bitmap[]{getCommandBitmap()});
                        previewInfo.setTriggerType(triggerType);
                        previewInfo.setFileTypes(new int[]{2});
                        if (dropController != null && dropTargetLayout != null) {
                            dropController.showPreview(dropTargetLayout, previewInfo);
                        }
                    }
                    break;
                case 6004:// 开始单收动画
                    showCombinedAnimation(1002);
                    break;
                // Queued by onVisualDropFinished, 2000 ms after the drop.
                case 6005:
                    finish();
                    break;
                default:
                    OneTouchLog.info(TAG, "ReceiveHander invalid msg");
                    break;
            }
        }
    }
}
