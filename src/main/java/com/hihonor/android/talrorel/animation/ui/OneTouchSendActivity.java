/*
 * Runs the send-side share animation screen. onCreate wakes the screen, locks portrait on screens
 * that are not large, builds the background-colour, audio, haptic, send and visual managers, and
 * registers itself as the share result callback. Outside commands reach onCommandToUi, which
 * reposts them to the main looper for handleCommandToUi. Preview data is built on a pool thread by
 * buildPreviewInfo and handed back through the SendHandler message MSG_SET_THUMB_NAIL. The flags
 * isPreviewReady and isPendingPreviewShow decide whether a fly request shows the preview at once
 * or waits for onSetThumbToNearBy. Every exit path goes through exitSendActivity.
 */
package com.hihonor.android.talrorel.animation.ui;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.hihonor.android.content.res.ResourcesEx;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import app.log.IntentExtraUtils;
import app.log.OneTouchLog;
import app.log.OtShareUtils;

import app.preview.PreviewAnimationInfo;

import app.res3.IdRes;
import app.res3.LayoutRes;

import app.share.ShareData;

import app.onetouch2.BackColorChangeManager;
import app.onetouch2.HapticEffectPlayer;
import app.onetouch2.OneTouchAudioManager;
import app.onetouch2.OneTouchInstance;
import app.onetouch2.OneTouchSendManager;
import app.onetouch2.PreviewHelper;
import app.onetouch2.ScreenOnManager;
import app.onetouch2.SendVisualManager;

import app.util2.BitmapUtils;
import app.util2.GalleryShareUris;
import app.util2.ThreadPoolManager;
import app.util2.ThumbUtils;

import animation.AnimationCallback;
import app.callback.CommandListener;
import app.callback.UiCallback;
import app.callback.VisualEventListener;

import state.TriggerType;

/**
 * Implements three listener interfaces and serves them all from one activity. previewInfo is
 * written from a pool thread (handlePreview), from a scheduled executor thread
 * (startSetThumbForOutTime) and from the main thread (MSG_VISUAL_SHOW_SCREEN_SHOT).
 */
public class OneTouchSendActivity extends AnimationBaseActivity implements UiCallback, VisualEventListener, CommandListener {

    /** 消息-1:退出分享发送界面 */
    private static final int MSG_EXIT_SEND_ANIMATION = 5001;

    /** 消息-2:退出分享发送界面 */
    private static final int MSG_TRANSFER_COMPLETED = 5002;

    /** 消息-3：显示预览信息 */
    private static final int MSG_SHOW_PREVIEW = 5003;

    /** 消息-4：设置预览缩略图 */
    private static final int MSG_SET_THUMB_NAIL = 5004;

    /** 消息-5：显示截屏预览 */
    private static final int MSG_VISUAL_SHOW_SCREEN_SHOT = 5005;

    /** 截屏预览的延迟时间 */
    private static final long TRANSFER_COMPLETED_INTERVAL = 1000;

    /** 发送界面根容器 */
    private FrameLayout frameContainer;

    /** 整个界面的背景渐变 */
    private LinearLayout bottomContainer;

    /** 背景色变化管理类 */
    private BackColorChangeManager backColorManager;

    /** 预览容器 */
    private RelativeLayout previewContainer;

    /** 分享发送管理 */
    private OneTouchSendManager sendManager;

    /** 发送动效管理 */
    private SendVisualManager visualManager;

    /**
     * Created in onCreate only to wake the screen. The reference is kept until onDestroy sets it
     * to null.
     */
    private ScreenOnManager screenOnManager;

    /** 音效播放 */
    private OneTouchAudioManager audioManager;

    private final String TAG = "OneTouchSendActivity";

    /** 分享发送的预览信息 */
    private PreviewAnimationInfo previewInfo;

    /** 分享发送活动标识 */
    private boolean isActive = false;

    /** 预览信息是否到位 */
    private boolean isPreviewReady = false;

    /** 待预览显示 */
    private boolean isPendingPreviewShow = false;

    /** 飞行动效容器 */
    private LinearLayout flyContainer;

    /** 分享预览 */
    private PreviewHelper previewHelper;

    /**
     * Static, so all instances share one callback. It is set through setAnimationCallback and
     * receives start, end, error, thumbnail and preview-ready events. onDestroy clears it only
     * when the destroyed instance is still currentInstance.
     */
    private static AnimationCallback animationCallback;

    /**
     * Holds the most recently created instance. onDestroy compares against it, so an older screen
     * destroyed after a newer one starts does not clear the newer screen's callback or share
     * registration.
     */
    private static OneTouchSendActivity currentInstance;

    /**
     * Records the last command id passed to showCombinedAnimation. It is used only for logging.
     */
    private int animationType = -1;  // Default value

    /**
     * Created in onCreate and passed to SendVisualManager. onDestroy sets it to null.
     */
    private HapticEffectPlayer hapticPlayer;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity,
     * which is the main thread. Messages sent from pool or executor threads are therefore handled
     * on the main thread.
     */
    private Handler handler = new SendHandler();

    /**
     * isActive is set in onCreate and cleared in onDestroy, so this reports the activity's
     * lifetime rather than whether an animation is visible at the moment.
     */
    @Override
    public boolean isAnimationShowing(){
        return isActive;
    }

    /**
     * Dispatches the five MSG_ ids. Each id runs on the main thread, so the cases may touch views
     * and managers directly.
     */
    private class SendHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Both ids lead to the same exit. exitSendActivity's own guard makes repeated exit
                // messages harmless.
                case MSG_TRANSFER_COMPLETED:
                case MSG_EXIT_SEND_ANIMATION:
                    OneTouchLog.info(TAG, "SendHander  handleMessage: " + msg.what + " , start exit");
                    exitSendActivity();
                    break;
                // Acts only for the preview trigger type. message.obj is not read here;
                // sendManager shows whatever data it last received through setPreviewData.
                case MSG_SHOW_PREVIEW:
                    if (triggerType == TriggerType.TYPE_PREVIEW) {
                        OneTouchLog.info(TAG, "SendHander  handleMessage: " + msg.what + " , start preview showed");
                        if (sendManager != null && previewContainer != null) {
                            sendManager.showAnimation();
                        }
                    }
                    break;
                // Applies a previewInfo that was built off the main thread. The isPreviewReady
                // check stops a late default thumbnail from the 1800 ms timeout path from
                // replacing a thumbnail that is already set. This case never sets isPreviewReady
                // itself.
                case MSG_SET_THUMB_NAIL:
                    if (isPreviewReady) {
                        OneTouchLog.warn(TAG, "SendHander handleMessage, return due to preview is ready");
                        return;
                    }
                    if (previewContainer == null || previewInfo == null) {
                        OneTouchLog.warn(TAG, "SendHander handleMessage, return due to mPreviewContainer or"
                                + "mPreviewAnimationInfoBean is null");
                        return;
                    }
                    if (sendManager == null) {
                        OneTouchLog.warn(TAG, "SendHander handleMessage, return due to mSendManager is null");
                        return;
                    }
                    sendManager.setPreviewData(OneTouchSendActivity.this, previewContainer, previewInfo);
                    break;
                // Posted 1000 ms after onCreate for animation commands that are not in the empty
                // state. Builds a one-entry preview from getCommandBitmap with file type 2 and
                // file count 0, or 3 when triggerType is 1004. It then pushes the preview, marks
                // it ready and starts the animation.
                case MSG_VISUAL_SHOW_SCREEN_SHOT:
                    previewInfo = new PreviewAnimationInfo();
                    final int[] types = new int[1];
                    final Bitmap[] thumbs = new Bitmap[1];
                    thumbs[0] = getCommandBitmap();
                    types[0] = 2;
                    previewInfo.setPreviewBitmaps(thumbs);
                    previewInfo.setFileTypes(types);
                    previewInfo.setFileCounts(0);
                    if (triggerType == 1004){
                        previewInfo.setFileCounts(3);
                    }
                    // sendManager is used here without a null check. onDestroy removes this
                    // message before setting sendManager to null, so a pending copy cannot run
                    // after destroy.
                    sendManager.setPreviewData(OneTouchSendActivity.this, previewContainer, previewInfo);
                    isPreviewReady = true;
                    sendManager.showAnimation();
                    break;
                default:
                    OneTouchLog.info(TAG, "SendHander  invalid msg");
                    break;
            }
        }
    }

    /**
     * Fills the bean with a single link-style preview. The file type is 6, the file name is the
     * "title" extra, and the icon is the theme drawable for callPkgName, falling back to the app
     * icon. BitmapUtils.createLinkBitmap combines these into one bitmap. On any null argument or a
     * recycled bitmap the bean is left untouched, although callers still set its count to 1.
     */
    private void createBeanByThumbNailBitmap(Bundle bundles, PreviewAnimationInfo previewAnimationInfoBean,
            Bitmap thumbNailBitmap) {
        if (bundles == null) {
            OneTouchLog.warn(TAG, "createBeanByThumbNailBitmap, return bundle is null");
            return;
        }
        if (previewAnimationInfoBean == null) {
            OneTouchLog.warn(TAG, "createBeanByThumbNailBitmap, return previewAnimationInfoBean is null");
            return;
        }
        if (thumbNailBitmap == null) {
            OneTouchLog.warn(TAG, "createBeanByThumbNailBitmap, return thumbNailBitmap is null");
            return;
        }
        if (!thumbNailBitmap.isRecycled()) {
            previewAnimationInfoBean.setFileTypes(new int[] {6});
            String title = bundles.getString("title");
            previewAnimationInfoBean.setFileNames(new String[] {title});
            // Defaults to "" when the extra is missing, so the icon lookups receive a non-null
            // name.
            String pkgName = bundles.getString("callPkgName", "");
            OneTouchLog.info(TAG, "handlePreview, callPkgName: " + pkgName);
            Drawable drawable = ResourcesEx.getThemeDrawableByName(getResources(), pkgName);
            if (drawable == null) {
                drawable = BitmapUtils.getAppIcon(this, pkgName);
            }
            Bitmap iconBitmap = BitmapUtils.createLinkBitmap(this, thumbNailBitmap, title, drawable);
            previewAnimationInfoBean.setPreviewBitmaps(new Bitmap[] {iconBitmap});
        }
    }

    /**
     * Only the first Uri supplies the thumbnail, name and type; the count records the whole list.
     * For example, 5 Uris give one thumbnail of uriList.get(0) and fileCounts 5. A null or empty
     * list leaves the bean unchanged.
     */
    private void createPreviewInfoBean(List<Uri> uriList, PreviewAnimationInfo previewInfoBean) {
        if (uriList == null || uriList.size() == 0) {
            OneTouchLog.warn(TAG, "createPreviewInfoBean, return uriList is null or empty");
            return;
        }
        if (previewInfoBean == null) {
            OneTouchLog.warn(TAG, "createPreviewInfoBean, return previewInfoBean is null");
            return;
        }
        final Bitmap[] thumbs = new Bitmap[1];
        final int[] types = new int[1];
        final String[] names = new String[1];
        thumbs[0] = ThumbUtils.generateFileThumbnailBitmap(this, uriList.get(0));
        names[0] = ThumbUtils.getFileName(this, uriList.get(0));
        // The type is derived from the resolved file name, not from the Uri, so the name lookup
        // must come first.
        types[0] = ThumbUtils.getFileType(this, names[0]);
        previewInfoBean.setPreviewBitmaps(thumbs);
        previewInfoBean.setFileTypes(types);
        previewInfoBean.setFileNames(names);
        previewInfoBean.setFileCounts(uriList.size());
    }

    /**
     * finish() makes isFinishing() true, so once one path has started the exit, later calls from
     * timeout, drop-finished, stop-command or onStop return early instead of fading out and
     * stopping the ring a second time.
     */
    private void exitSendActivity() {
        if (isFinishing() || isDestroyed()) {
            OneTouchLog.warn(TAG, "exit send activity return for finishing or destroyed");
            return;
        }
        OneTouchLog.info(TAG, "exit send activity");
        if (backColorManager != null) {
            backColorManager.fadeOut();
        }
        if (audioManager != null) {
            audioManager.stopRing();
        }
        finish();
    }

    /**
     * Moves bitmap decoding and thumbnail generation onto ThreadPoolManager. The result is stored
     * in previewInfo, and MSG_SET_THUMB_NAIL then applies it on the main thread.
     */
    private void handlePreview(final ShareData shareData) {
        if (shareData == null) {
            OneTouchLog.info(TAG, "handlePreview, OneTouchData is null");
            return;
        }
        OneTouchLog.info(TAG, "handlePreview enter");
        ThreadPoolManager.execute(new Runnable() {
            @Override
            public void run() {
                previewInfo = buildPreviewInfo(shareData);
                handler.sendEmptyMessage(MSG_SET_THUMB_NAIL);
            }
        });
    }

    // 在后台线程中构造预览信息
    private PreviewAnimationInfo buildPreviewInfo(final ShareData shareData) {
        if (shareData == null) {
            OneTouchLog.info(TAG, "handlePreview, OneTouchData is null");
            return null;
        }
        // The sources are tried in this order: a byte[] "thumbnail" extra; a "thumbnailUri" with a
        // non-empty title; a "thumbnailUri" alone; the ShareData Uris; gallery Uris from the
        // extras; and finally the share text when no Uri is found.
        List<Uri> uriList;
        PreviewAnimationInfo resBean = new PreviewAnimationInfo();
        Bundle bundles = shareData.getExtras();
        OneTouchLog.info(TAG, "handlePreview, dataType = " + shareData.getType());
        if (bundles != null && bundles.get("thumbnail") instanceof byte[]) {
            OneTouchLog.info(TAG, "handlePreview, to show with thumbnail by byte");
            byte[] bytes = (byte[]) bundles.get("thumbnail");
            // decodeByteArray returns null for bytes it cannot decode. createBeanByThumbNailBitmap
            // then returns early, leaving the bean without bitmaps even though its count becomes
            // 1.
            Bitmap thumbNailBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            createBeanByThumbNailBitmap(bundles, resBean, thumbNailBitmap);
            resBean.setFileCounts(1);
            return resBean;
        }
        // 分享入口下发了一个缩略图uri
        if (bundles != null && bundles.get("thumbnailUri") instanceof Uri) {
            OneTouchLog.info(TAG, "handlePreview, to show with thumbnail uri");
            // A non-empty title selects the link-style preview built from a file thumbnail.
            // Without a title, the Uri is treated as an ordinary single-file share.
            if (!TextUtils.isEmpty(bundles.getString("title"))) {
                OneTouchLog.info(TAG, "handlePreview, to show with title and thumbnail uri by file");
                // 说明是需要生成的文件类型缩略图
                Bitmap thumbNailBitmap = ThumbUtils.generateFileThumbnailBitmap(this,
                        (Uri) bundles.get("thumbnailUri"));
                createBeanByThumbNailBitmap(bundles, resBean, thumbNailBitmap);
                resBean.setFileCounts(1);
                return resBean;
            } else {
                OneTouchLog.info(TAG, "handlePreview, to show with thumbnail by uri directly");
                // Wrapping the single Uri in a list makes the text check below see a non-empty
                // list and skip the text preview.
                uriList = new ArrayList<>();
                uriList.add((Uri) bundles.get("thumbnailUri"));
                createPreviewInfoBean(uriList, resBean);
            }
        } else {
            OneTouchLog.info(TAG, "handlePreview, to show with thumbnail by urilist");
            uriList = shareData.getUris();
            // uriList为空时，从图库数据中获取
            if (uriList == null || uriList.size() == 0) {
                OneTouchLog.info(TAG, "handlePreview, to show gallery data");
                uriList = GalleryShareUris.getImageUriList(this, bundles);
            }
            createPreviewInfoBean(uriList, resBean);
        }
        // Only the Uri-list branches reach this point, because the byte-array and titled-Uri
        // branches return earlier. For example, no Uris, no gallery Uris and the text "hello" give
        // file type 5, file name "hello", count 1 and a text-rendered thumbnail.
        if (uriList == null || uriList.size() == 0) {
            OneTouchLog.info(TAG, "handlePreview, uriList is null or empty");
            String sendText = shareData.getText() == null ? null : String.valueOf(shareData.getText());
            if (!TextUtils.isEmpty(sendText)) {
                OneTouchLog.info(TAG, "handlePreview, to show text");
                // 说明传过来的是文本内容
                resBean.setSendText(sendText);
                resBean.setFileNames(new String[] {sendText});
                resBean.setFileTypes(new int[] {5});
                final Bitmap[] thumbs = new Bitmap[1];
                thumbs[0] = ThumbUtils.generateTextThumbnailBitmap(this, sendText);
                resBean.setPreviewBitmaps(thumbs);
                resBean.setFileCounts(1);
            }
        }
        // When there are neither Uris nor text, the bean is returned with nothing set.
        return resBean;
    }

    /**
     * Becomes true once the visual manager has been told to exit, or once the activity is
     * finishing or destroyed. Callbacks and commands use it to drop events that arrive too late.
     */
    private boolean isInvalidState() {
        return (visualManager != null && visualManager.getNeedToExit()) || isFinishing() || isDestroyed();
    }

    /**
     * Runs on the main thread because onCommandToUi posts it there. Apart from 100203, each
     * command that acts is ignored once isInvalidState is true.
     */
    private void handleCommandToUi(int commandId, Bundle bundle, int type) {
        switch (commandId) {
            case 1001:
                if (isInvalidState()) {
                    OneTouchLog.warn(TAG, "onCommandToUi, empty state return for finishing or destroyed");
                    return;
                }
                // showCombinedAnimation acts only on 1002, so for 1001 it records animationType
                // and logs an invalid type.
                showCombinedAnimation(commandId);
                break;
            case 1002:
            case 100204:
                OneTouchLog.info(TAG, "onCommandToUi, show preview animation do nothing");
                break;
            // The exit flag is set before the minimum-time check, so isInvalidState blocks other
            // commands even while the exit is deferred. When the animation has not run long
            // enough, this method does not retry; the finish then comes from another path such as
            // onVisualDropFinished, onVisualTimeOut or onStop.
            case 100203:
                OneTouchLog.info(TAG, "onCommandToUi, stop animation ui");
                if (bundle != null) {
                    OneTouchLog.info(TAG, "onReceiverStatusChange: UI_COMMAND_STOP_UI -- " + bundle.toString());
                }
                if (visualManager != null) {
                    visualManager.setNeedToExit(true);
                }
                // 动画运行时间过短时暂不退出
                if (visualManager != null && visualManager.isNoMinTimeRunning()) {
                    OneTouchLog.info(TAG, "exit return for animation time too short");
                    return;
                }
                exitSendActivity();
                break;
            // Used only for the preview trigger type. Reads the ShareData parcelable stored under
            // "TalroRelData" and starts the asynchronous preview build.
            case 100206:
                if (isInvalidState()) {
                    OneTouchLog.warn(TAG, "onCommandToUi, ready data return for finishing or destroyed");
                    return;
                }
                if (triggerType != TriggerType.TYPE_PREVIEW || bundle == null) {
                    break;
                }
                OneTouchLog.info(TAG, "onCommandToUi, ready data bundle : " + bundle.toString());
                ShareData shareData = bundle.getParcelable("TalroRelData");
                if (shareData != null) {
                    OneTouchLog.info(TAG, "onCommandToUi, ready data talroRelData : " + shareData.toString());
                    // 后续生成缓存的异步操作
                    handlePreview(shareData);
                }
                break;
            case 100207:
                if (isInvalidState()) {
                    OneTouchLog.warn(TAG, "onCommandToUi, show fly animation return for finishing or destroyed");
                    return;
                }
                OneTouchLog.info(TAG, "onCommandToUi, show fly animation type is " + type);
                // Checks the command's type argument, not the activity's triggerType.
                if (type == TriggerType.TYPE_PREVIEW) {
                    OneTouchLog.info(TAG, "onCommandToUi, show fly animation preview ready: " + isPreviewReady);
                    // When the preview is ready, a zero-delay message shows it after the current
                    // message finishes. Otherwise the pending flag defers the show until
                    // onSetThumbToNearBy accepts a thumbnail.
                    if (isPreviewReady) {
                        if (previewInfo != null) {
                            Message message = new Message();
                            message.what = MSG_SHOW_PREVIEW;
                            message.obj = previewInfo;
                            if (handler != null) {
                                handler.sendMessageDelayed(message, 0);
                            }
                        }
                    } else {
                        isPendingPreviewShow = true;
                    }
                }
                break;
            case 100208:
                if (isInvalidState()) {
                    OneTouchLog.warn(TAG, "onCommandToUi, send connected return for finishing or destroyed");
                    return;
                }
                OneTouchLog.info(TAG, "onCommandToUi, send connected, preview ready: " + isPreviewReady);
                // Without preview data by connection time, a default thumbnail is scheduled 1800
                // ms later as a fallback.
                if (!isPreviewReady) {
                    scheduleDefaultThumbnail();
                }
                break;
            default:
                OneTouchLog.error(TAG, "onReceiverStatusChange: type error");
                break;
        }
    }

    /**
     * Runs on the scheduler thread, not the main thread. It builds a default one-bitmap preview
     * with count 1 and sends MSG_SET_THUMB_NAIL, where isPreviewReady is checked again on the main
     * thread. If no default bitmap is produced, nothing happens.
     */
    private void startSetThumbForOutTime() {
        if (isPreviewReady) {
            OneTouchLog.info(TAG, "startSetThumbForOutTime thumb set done");
            return;
        }
        Bitmap bitmap = ThumbUtils.generateDefaultThumbnailBitmap(this, null);
        if (bitmap != null) {
            OneTouchLog.info(TAG, "start set default thumbnail due to out time");
            PreviewAnimationInfo bean = new PreviewAnimationInfo();
            final Bitmap[] thumbs = new Bitmap[1];
            thumbs[0] = bitmap;
            bean.setPreviewBitmaps(thumbs);
            bean.setFileCounts(1);
            previewInfo = bean;
            handler.sendEmptyMessage(MSG_SET_THUMB_NAIL);
        }
    }

    /**
     * The static callback outlives the activity instances until onDestroy of the current instance
     * clears it.
     */
    public static void setAnimationCallback(AnimationCallback callback) {
        animationCallback = callback;
    }

    /**
     * Only id 1002 acts, and only when the trigger type is preview or the base class reports an
     * animation command. It shows the preview in frameContainer and starts the transition
     * animation. onSendPreviewStart is the caller that passes 1002.
     */
    private void showCombinedAnimation(int commandId) {
        OneTouchLog.info(TAG, "showCombinedAnimation, old animationType " + animationType
                + " , new animationType " + commandId);
        animationType = commandId;
        if (commandId == 1002) {
            if (triggerType == TriggerType.TYPE_PREVIEW || isAnimationCommand()) {
                if (previewHelper != null) {
                    previewHelper.showPreview(frameContainer);
                }
                if (visualManager != null) {
                    visualManager.startTransAnimation();
                }
            }
        } else {
            OneTouchLog.info(TAG, "showCombinedAnimation, invalid animation type: " + animationType);
        }
    }

    /**
     * Each call creates its own single-thread scheduler. Calling shutdown() straight after
     * schedule() still lets the delayed task run, because ScheduledThreadPoolExecutor by default
     * executes existing delayed tasks after shutdown. The thread then ends once the task has run.
     */
    private void scheduleDefaultThumbnail() {
        ScheduledExecutorService scheduledExecutorService = null;
        try {
            scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
            scheduledExecutorService.schedule(() -> {
                startSetThumbForOutTime();
            }, 1800, TimeUnit.MILLISECONDS);
        } finally {
            if (scheduledExecutorService != null) {
                scheduledExecutorService.shutdown();
            }
        }
    }

    /**
     * Once the state guard passes, reports the fixed code -1500002 to the shared callback.
     */
    @Override
    public void onVisualError() {
        if (isInvalidState()) {
            OneTouchLog.warn(TAG, "onAnimationinvokeErr return for finishing or destroyed");
            return;
        }
        OneTouchLog.info(TAG, "onAnimationinvokeErr");
        if (animationCallback != null) {
            animationCallback.onError(-1500002);
        }
    }

    /**
     * May be called from any thread, including from onCreate itself. Posting to a fresh
     * main-looper handler puts handleCommandToUi and the state it touches on the main thread, and
     * a call made during onCreate runs after onCreate returns.
     */
    @Override
    public void onCommandToUi(final int cmd, final int type, final Bundle bundle) {
        OneTouchLog.info(TAG, "onCommandToUi cmd : " + cmd);
        new Handler(Looper.getMainLooper()).post(() -> handleCommandToUi(cmd, bundle, type));
    }

    /**
     * Has no isInvalidState guard, so the callback is always notified. exitSendActivity's own
     * check prevents a second finish.
     */
    @Override
    public void onVisualDropFinished() {
        OneTouchLog.info(TAG, "onVisualDropFinished");
        if (animationCallback != null) {
            animationCallback.onVisualDropFinished();
        }
        exitSendActivity();
    }

    /**
     * This stage callback and the rise and drop callbacks after it only log once the state guard
     * passes.
     */
    @Override
    public void onVisualStartToRise() {
        if (isInvalidState()) {
            OneTouchLog.warn(TAG, "onVisualStartToRise return for finishing or destroyed");
            return;
        }
        OneTouchLog.info(TAG, "onVisualStartToRise");
    }

    @Override
    public void onVisualRiseToTop() {
        if (isInvalidState()) {
            OneTouchLog.warn(TAG, "onVisualRiseToTop return for finishing or destroyed");
            return;
        }
        OneTouchLog.info(TAG, "onVisualRiseToTop");
    }

    @Override
    public void onVisualRiseToHalf() {
        if (isInvalidState()) {
            OneTouchLog.warn(TAG, "onVisualRiseToHalf return for finishing or destroyed");
            return;
        }
        OneTouchLog.info(TAG, "onVisualRiseToHalf");
    }

    @Override
    public void onVisualDropToHalf() {
        if (isInvalidState()) {
            OneTouchLog.warn(TAG, "onVisualDropToHalf return for finishing or destroyed");
            return;
        }
        OneTouchLog.info(TAG, "onVisualDropToHalf");
    }

    @Override
    public void onVisualStartToDrop() {
        if (isInvalidState()) {
            OneTouchLog.warn(TAG, "onVisualStartToDrop return for finishing or destroyed");
            return;
        }
        OneTouchLog.info(TAG, "onVisualStartToDrop");
    }

    /**
     * Routes the exit through the handler, so it runs on the main thread even when the visual
     * manager calls from elsewhere. It relies on exitSendActivity's guard rather than on
     * isInvalidState.
     */
    @Override
    public void onVisualTimeOut() {
        OneTouchLog.info(TAG, "onVisualeTimeOut");
        if (handler != null) {
            handler.sendEmptyMessage(MSG_EXIT_SEND_ANIMATION);
        }
    }

    /**
     * Reports the start with true and then triggers the 1002 preview-plus-transition animation.
     */
    @Override
    public void onSendPreviewStart() {
        if (isInvalidState()) {
            OneTouchLog.warn(TAG, "onSendPreviewStart return for finishing or destroyed");
            return;
        }
        OneTouchLog.info(TAG, "onSendPreviewStart");
        if (animationCallback != null) {
            animationCallback.onAnimationStart(true);
        }
        showCombinedAnimation(1002);
    }

    @Override
    public void onSendPreviewEnd() {
        if (isInvalidState()) {
            OneTouchLog.warn(TAG, "onSendPreviewEnd return for finishing or destroyed");
            return;
        }
        OneTouchLog.info(TAG, "onSendPreviewEnd");
    }

    /**
     * triggerType comes from the base class. onCreate fills it from the "triggerType" intent
     * extra, defaulting to -1.
     */
    @Override
    public int getTriggerType() {
        return triggerType;
    }

    /**
     * Passes the raw thumbnail bytes to the shared callback. Only a true result marks the preview
     * ready, flushes a pending fly request and then signals onPreviewDataReady. For example, if
     * 100207 arrived first, the pending flag is set; once bytes are accepted here, showAnimation
     * runs and the flag is cleared.
     */
    @Override
    public void onSetThumbToNearBy(byte[] bytes) {
        if (isInvalidState()) {
            OneTouchLog.warn(TAG, "onSetThumbToNearBy return for finishing or destroyed");
            return;
        }
        OneTouchLog.info(TAG, "onSetThumbToNearBy");
        // 预览信息已经到位
        if (isPreviewReady) {
            return;
        }
        if (OneTouchSendActivity.animationCallback == null || bytes == null){
            return;
        }
        boolean result = animationCallback.onThumbnailSet(bytes);
        OneTouchLog.info(TAG, "onSetThumbToNearBy set thumb result: " + result);
        if (!result) {
            return;
        }
        isPreviewReady = true;
        if (isPendingPreviewShow){
            OneTouchLog.info(TAG, "onSetThumbToNearBy show preview from cache");
            if (sendManager != null && previewContainer != null) {
                sendManager.showAnimation();
            }
            isPendingPreviewShow = false;
        }
        animationCallback.onPreviewDataReady();
    }

    /**
     * setContentView must run before the findViewById calls. triggerType is read before
     * SendVisualManager is built because its constructor takes it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!OtShareUtils.isLargeScreen(this)) {
            OneTouchLog.info(TAG, "this device is not pad");
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        OtShareUtils.makeBarsTransparent(getWindow());
        screenOnManager = new ScreenOnManager(this);
        screenOnManager.wakeUpScreen();
        setContentView(LayoutRes.activity_one_touch_send);

        triggerType = getIntent().getIntExtra("triggerType", -1);
        OneTouchLog.info(TAG, "send animation created, triggerType: " + triggerType);
        isActive = true;
        frameContainer = findViewById(IdRes.frame_container);
        bottomContainer = findViewById(IdRes.bottom_container);
        audioManager = new OneTouchAudioManager(this);
        hapticPlayer = new HapticEffectPlayer(this);
        previewContainer = findViewById(IdRes.preview_container);
        sendManager = new OneTouchSendManager(this);
        sendManager.setSendCallback(this);

        flyContainer = findViewById(IdRes.fly_container);
        previewHelper = new PreviewHelper();
        backColorManager = new BackColorChangeManager(bottomContainer);
        // The visual manager, and with it the colour fade-in, is set up only when fly_container
        // exists in the layout.
        if (flyContainer != null) {
            visualManager = new SendVisualManager(this, triggerType,
                    flyContainer, getWindowManager(), audioManager, hapticPlayer);
            visualManager.setListener(this);
            OneTouchLog.info(TAG, "start show visual animation");
            if (backColorManager != null) {
                backColorManager.fadeIn();
            }
        }

        // Registers this activity for share results. onDestroy clears the registration, unless a
        // newer screen has registered since.
        currentInstance = this;
        OneTouchInstance.getInstance().setShareResultCallback(this);
        // Clears the exit flag so isInvalidState lets this screen's commands through.
        visualManager.setNeedToExit(false);
        // In the empty state, a stop command is posted at once. Otherwise the screenshot preview
        // is shown after TRANSFER_COMPLETED_INTERVAL, which is 1000 ms.
        if (isAnimationCommand()) {
            boolean isEmptyState = IntentExtraUtils.getBooleanExtraSafe(getIntent(), "isEmptyState", false);
            if (isEmptyState) {
                onCommandToUi(100203, 0, null);
            } else {
                handler.sendEmptyMessageDelayed(MSG_VISUAL_SHOW_SCREEN_SHOT, TRANSFER_COMPLETED_INTERVAL);
            }
        }
    }

    /**
     * Reports the end and resets the flags. The screenshot message is removed before sendManager
     * is set to null, because that case uses sendManager without a check, whereas the other
     * handler cases check for null. Shared static state is cleared only when this instance is
     * still the current one.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        OneTouchLog.info(TAG, "onDestroy");
        if (animationCallback != null) {
            animationCallback.onAnimationEnd(true);
        }
        isActive = false;
        isPreviewReady = false;
        isPendingPreviewShow = false;
        handler.removeMessages(MSG_VISUAL_SHOW_SCREEN_SHOT);
        visualManager = null;
        sendManager = null;
        audioManager = null;
        screenOnManager = null;
        hapticPlayer = null;
        if (currentInstance == this) {
            currentInstance = null;
            animationCallback = null;
            OneTouchInstance.getInstance().setShareResultCallback(null);
        }
        // Resets the global "share_window_mode" setting to 0 on every destroy.
        Settings.Global.putInt(getContentResolver(), "share_window_mode", 0);
        ThreadPoolManager.release();
    }

    /**
     * Only logs; pausing does not end the animation.
     */
    @Override
    protected void onPause() {
        super.onPause();
        OneTouchLog.info(TAG, "onPause");
    }

    /**
     * Leaving the foreground ends the send screen. If an earlier path already called finish, the
     * guard in exitSendActivity makes this a no-op.
     */
    @Override
    protected void onStop() {
        super.onStop();
        OneTouchLog.info(TAG, "onStop");
        exitSendActivity();
    }
}
