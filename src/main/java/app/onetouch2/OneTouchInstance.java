/*
 * A process-wide singleton that launches the touch-to-share animation screens and relays commands
 * to whichever screen is registered. A screen registers a UiCallback through
 * setShareResultCallback, and onCommandToUi forwards to it. While no callback is registered, only
 * the latest command is kept and replayed once one is set. Each show method first checks
 * isAnimationShowing: if a screen is already up, it only hands over the listener, and only on the
 * first such call. Otherwise it drops cached data, unregisters the callback and starts a fresh
 * activity task. The show methods return 1 when an activity was started and 0 otherwise.
 */
package app.onetouch2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import com.hihonor.android.talrorel.animation.ui.OneTouchReceiveActivity;
import com.hihonor.android.talrorel.animation.ui.OneTouchSendActivity;
import com.hihonor.android.talrorel.animation.ui.OneTouchUncertainActivity;
import com.hihonor.android.talrorel.animation.ui.ReceiveWithoutPreviewActivity;
import com.hihonor.android.talrorel.animation.ui.SendWithoutPreviewActivity;

import app.card.MibeLorManager;
import app.log.OneTouchLog;
import app.log.OtShareUtils;

import animation.AnimationCallback;
import app.callback.UiCallback;

import state.TriggerType;

public class OneTouchInstance {

    /**
     * Callback of the registered screen. Null means no screen is registered, which switches
     * onCommandToUi to caching.
     */
    private UiCallback shareCallback;

    private static OneTouchInstance sInstance;

    /**
     * Guards handing a listener to an already showing screen. It becomes false on the first such
     * hand-over, and nothing in this class sets it back, so later calls made while a screen is
     * showing only log.
     */
    private boolean isFirstEnter = true;

    /**
     * -1 marks an empty cache. Any other value means a command is waiting for a callback.
     */
    int cachedCmd = -1;

    int cachedSubCmd = -1;

    Bundle cachedBundle = null;

    private OneTouchInstance() {
    }

    /**
     * 获取OneTouchInstance类单例
     *
     * @return OneTouchInstance
     */
    public static synchronized OneTouchInstance getInstance() {
        // The method is synchronized, so concurrent first calls cannot create two instances.
        if (sInstance == null) {
            sInstance = new OneTouchInstance();
        }
        return sInstance;
    }

    /**
     * 设置回调
     *
     * @param shareCallback 动画传文件界面回调
     */
    public void setShareResultCallback(UiCallback shareCallback) {
        this.shareCallback = shareCallback;
        // Replay happens only for a non-null callback, so passing null unregisters without
        // consuming the cache.
        if (this.shareCallback != null && this.cachedCmd != -1) {
            OneTouchLog.info("OneTouchInstance", "setShareResultCallback, exit cache data, " +
                "cachedCmd: " + this.cachedCmd);
            // 回调不为空，且已缓存命令，重放缓存命令
            this.shareCallback.onCommandToUi(this.cachedCmd, this.cachedSubCmd,
                    this.cachedBundle);
            // Cleared after replay so the same command is not delivered again to a later callback.
            this.clearCacheData();
        }
    }

    private void clearCacheData() {
        OneTouchLog.info("OneTouchInstance", "setShareResultCallback, clear cache data, " +
            "cachedCmd: " + this.cachedCmd);
        // 清除缓存
        this.cachedCmd = -1;
        this.cachedSubCmd = -1;
        this.cachedBundle = null;
    }

    public int getShareState() {
        // Returns the registered screen's trigger type, or -1 when no screen is registered.
        if (shareCallback != null) {
            return shareCallback.getTriggerType();
        }
        return -1;
    }

    public boolean isAnimationShowing() {
        if (shareCallback != null) {
            return shareCallback.isAnimationShowing();
        }
        return false;
    }

    /**
     * 通知动画分享UI
     */
    public void onCommandToUi(int cmd, int subCmd, Bundle bundle) {
        // Without a callback only one command is held. If cmd 3 and then cmd 5 arrive before
        // registration, only 5 is replayed.
        if (this.shareCallback != null) {
            this.shareCallback.onCommandToUi(cmd, subCmd, bundle);
        } else {
            OneTouchLog.info("OneTouchInstance", "onCommandToUi, save cache data, " +
                "cmd: " + cmd);
            // 缓存命令
            this.cachedCmd = cmd;
            this.cachedSubCmd = subCmd;
            this.cachedBundle = bundle;
        }
    }

    /**
     * 启动Intent
     *
     * @param context Context
     */
    public int showReceiveActivity(Context context, AnimationCallback listener, int triggerType) {
        // On a folding flip phone, MibeLorManager is shown instead of the receive screen, and 0 is
        // returned.
        if (OtShareUtils.isFlipPhoneFolding()) {
            OneTouchLog.error("OneTouchInstance", "showReceiveActivity: isFlipPhoneFolding");
            MibeLorManager.getInstance().show(context);
            return 0;
        }

        OneTouchLog.info("OneTouchInstance", "showReceiveActivity");

        // 如果界面已经显示，则不再启动界面
        if (isAnimationShowing()) {
            OneTouchLog.warn("OneTouchInstance",
                "showReceiveActivity : animation is showing,listener = "
                + listener + ", triggerType = " + triggerType + ", isFirstEnter = " + isFirstEnter);
            if (listener != null && isFirstEnter) {
                isFirstEnter = false;
                // NFC touches use the no-preview receive screen. Every other trigger type uses
                // OneTouchReceiveActivity, matching the class the intent would target.
                if (triggerType == TriggerType.NFC_TOUCH) {
                    ReceiveWithoutPreviewActivity.setUiChangeListener(listener);
                } else {
                    OneTouchReceiveActivity.setUiChangeListener(listener);
                }
                // 当来源改变时，要告知UI
                listener.onAnimationStart(false);
            }

            return 0;
        }

        // The cache is cleared before unregistering, so no command meant for the previous screen
        // is replayed to the new screen's callback.
        clearCacheData();
        setShareResultCallback(null);

        // NEW_TASK allows starting from a non-activity context. With CLEAR_TASK, any existing task
        // of the target is cleared first. EXCLUDE_FROM_RECENTS keeps that task out of the recents
        // list.
        Intent intent = new Intent("android.security.action.START_APP_SECURE")
                .addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        intent.putExtra("triggerType", triggerType);
        if (triggerType == TriggerType.NFC_TOUCH) {
            OneTouchLog.info("OneTouchInstance", "show receive activity without preview from nfc touch");
            intent.setClass(context, ReceiveWithoutPreviewActivity.class);
        } else {
            OneTouchLog.info("OneTouchInstance", "show receive activity without preview from g-sensor touch");
            intent.setClass(context, OneTouchReceiveActivity.class);
        }
        context.startActivity(intent);
        // The listener is registered after startActivity. Receive paths pass false to
        // onAnimationStart; send and uncertain paths pass true.
        if (listener != null) {
            if (triggerType == TriggerType.NFC_TOUCH) {
                ReceiveWithoutPreviewActivity.setUiChangeListener(listener);
            } else {
                OneTouchReceiveActivity.setUiChangeListener(listener);
            }
            // 当来源改变时，要告知UI
            listener.onAnimationStart(false);
        }

        return 1;
    }

    /**
     * 启动Intent
     *
     * @param context Context
     */
    public int showSendActivity(Context context, AnimationCallback listener, int triggerType) {
        OneTouchLog.info("OneTouchInstance", "showSendActivity");

        // 如果界面已经显示，则不再启动界面
        if (isAnimationShowing()) {
            OneTouchLog.warn("OneTouchInstance",
                "showSendActivity : animation is showing,listener = "
                + listener + ", triggerType = " + triggerType + ", isFirstEnter = " + isFirstEnter);
            if (listener != null && isFirstEnter) {
                isFirstEnter = false;
                if (triggerType == TriggerType.NFC_TOUCH) {
                    SendWithoutPreviewActivity.setUiChangeListener(listener);
                } else {
                    // The non-NFC send screen takes its listener through setAnimationCallback
                    // rather than setUiChangeListener.
                    OneTouchSendActivity.setAnimationCallback(listener);
                }
                // 当来源改变时，要告知UI
                listener.onAnimationStart(true);
            }

            return 0;
        }
        // Unlike the receive path, this writes share_window_mode = 1 to global settings before
        // launching, and there is no folding check.
        Settings.Global.putInt(context.getContentResolver(), "share_window_mode", 1);

        clearCacheData();
        setShareResultCallback(null);

        Intent intent = new Intent("android.security.action.START_APP_SECURE")
                .addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        intent.putExtra("triggerType", triggerType);
        if (triggerType == TriggerType.NFC_TOUCH) {
            OneTouchLog.info("OneTouchInstance", "show send activity without preview from nfc touch");
            intent.setClass(context, SendWithoutPreviewActivity.class);
        } else {
            OneTouchLog.info("OneTouchInstance", "show send activity without preview from g-sensor touch");
            intent.setClass(context, OneTouchSendActivity.class);
        }
        context.startActivity(intent);
        if (listener != null) {
            if (triggerType == TriggerType.NFC_TOUCH) {
                SendWithoutPreviewActivity.setUiChangeListener(listener);
            } else {
                OneTouchSendActivity.setAnimationCallback(listener);
            }
            // 当来源改变时，要告知UI
            listener.onAnimationStart(true);
        }

        return 1;
    }

    public int showUncertainActivity(Context context, AnimationCallback listener,
        int triggerType) {
        OneTouchLog.info("OneTouchInstance", "showUncertainActivity");

        // 如果界面已经显示，则不再启动界面
        if (isAnimationShowing()) {
            OneTouchLog.warn("OneTouchInstance",
                "showUncertainActivity : animation is showing,"
                + "listener = " + listener + ", isFirstEnter = " + isFirstEnter);
            if (listener != null && isFirstEnter) {
                isFirstEnter = false;
                // The uncertain screen has a single class for every trigger type, so there is no
                // NFC branch here.
                OneTouchUncertainActivity.setOnUIChangeListener(listener);
                // 当来源改变时，要告知UI
                listener.onAnimationStart(true);
            }

            return 0;
        }
        Settings.Global.putInt(context.getContentResolver(), "share_window_mode", 1);

        clearCacheData();
        setShareResultCallback(null);

        Intent intent = new Intent("android.security.action.START_APP_SECURE")
            .addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        intent.putExtra("triggerType", triggerType);
        intent.setClass(context, OneTouchUncertainActivity.class);
        // Here the listener is registered and notified before startActivity, the reverse of the
        // receive and send paths.
        if (listener != null) {
            OneTouchUncertainActivity.setOnUIChangeListener(listener);
            // 当来源改变时，要告知UI
            listener.onAnimationStart(true);
        }
        context.startActivity(intent);

        return 1;
    }

    public int showOtherAnimationActivity(Context context, AnimationCallback listener,
        int receiveOrSendFlag, int triggerType) {
        if (OtShareUtils.isFlipPhoneFolding()) {
            OneTouchLog.error("OneTouchInstance", "showOtherReceiveActivity: isFlipPhoneFolding");
            MibeLorManager.getInstance().show(context);
            return 0;
        }

        // 如果界面已经显示，则不做处理
        if (isAnimationShowing()) {
            OneTouchLog.warn("OneTouchInstance",
                "showOtherAnimationActivity : "
                + "animation is showing,listener = " + listener);
            return 0;
        }

        // Cache and callback are reset before the flag is checked, so an unknown flag still clears
        // them even though no activity starts.
        clearCacheData();
        setShareResultCallback(null);
        Intent intent = new Intent("android.security.action.START_APP_SECURE")
            .addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        intent.putExtra("triggerType", triggerType);
        // Flag 1 opens the receive screen, 2 the send screen, and 3 the receive screen with
        // isEmptyState true. Any other value logs and returns 0.
        switch (receiveOrSendFlag) {
            case 1:
                OneTouchLog.info("OneTouchInstance", "showOtherAnimationActivity - OneTouchReceiveActivity");
                intent.setClass(context, OneTouchReceiveActivity.class);
                // The listener is passed on as given, even when it is null.
                OneTouchReceiveActivity.setUiChangeListener(listener);
                break;
            case 2:
                OneTouchLog.info("OneTouchInstance", "showOtherAnimationActivity - OneTouchSendActivity");
                intent.setClass(context, OneTouchSendActivity.class);
                OneTouchSendActivity.setAnimationCallback(listener);
                break;
            case 3:
                OneTouchLog.info("OneTouchInstance", "showOtherAnimationActivity - NOT_CONTENT");
                intent.setClass(context, OneTouchReceiveActivity.class);
                OneTouchReceiveActivity.setUiChangeListener(listener);
                intent.putExtra("isEmptyState", true);
                break;
            default:
                OneTouchLog.error("OneTouchInstance", "showOtherReceiveActivity - unknown animationType " +
                    receiveOrSendFlag);
                return 0;
        }
        context.startActivity(intent);

        // onAnimationStart always gets false here, including in the send case.
        if (listener != null) {
            listener.onAnimationStart(false);
        }
        return 1;
    }
}
