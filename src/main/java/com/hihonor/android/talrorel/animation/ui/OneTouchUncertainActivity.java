/*
 * Plays the full-screen send and receive animation for a share flow, lets the user pick among
 * uncertain target devices, and shows a preview of the shared content. Commands come in through
 * onCommandToUi and are posted to the SendHandler, so handleCommand, the delayed handler messages
 * and the state fields all change in order on the main thread. Preview data is built on a worker
 * thread from a ShareData or filled from a received bundle, then handed to the send or preview
 * manager. It is confirmed through onSetThumbToNearBy, which sets isPreviewReady and runs any show
 * request that was waiting. The static listener receives device choices, accept or reject
 * decisions, errors and animation start and end. exitSendActivity is the usual teardown path and
 * is guarded so that it finishes the activity once.
 */
package com.hihonor.android.talrorel.animation.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import com.hihonor.android.content.res.ResourcesEx;
import com.hihonor.uikit.hwscrollview.widget.HwScrollView;
import com.hihonor.uikit.hwtextview.widget.HwTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import animation.AnimationCallback;
import app.callback.CommandListener;
import app.callback.PreviewCallback;
import app.callback.UiCallback;
import app.callback.VisualEventListener;
import app.card.HostActivity;
import app.log.OneTouchLog;
import app.log.OtShareUtils;
import app.onetouch2.BackColorChangeManager;
import app.onetouch2.HapticEffectPlayer;
import app.onetouch2.OneTouchAudioManager;
import app.onetouch2.OneTouchBlurManager;
import app.onetouch2.OneTouchInstance;
import app.onetouch2.OneTouchPreviewManager;
import app.onetouch2.OneTouchSendManager;
import app.onetouch2.PlainVisualManager;
import app.onetouch2.PreviewHelper;
import app.onetouch2.ScreenOnManager;
import app.preview.PreviewAnimationInfo;
import app.res3.IdRes;
import app.res3.LayoutRes;
import app.res3.ResourceIdsSecondary;
import app.res3.StringRes;
import app.share.ShareData;
import state.TriggerType;
import app.util2.BitmapUtils;
import app.util2.GalleryShareUris;
import app.util2.ThreadPoolManager;
import app.util2.ThumbUtils;

/**
 * Acts as command listener, visual event listener, preview callback and UI callback at once; the
 * managers created in onCreate call back into it, and every path reads the same stage and
 * readiness fields.
 */
public class OneTouchUncertainActivity extends HostActivity implements CommandListener,
        VisualEventListener, PreviewCallback, UiCallback {
    private static final String TAG = "OneTouchUncertainActivity";

    /**
     * Matches the -1 default used when reading the trigger extra in onCreate, so a missing extra
     * leaves the trigger unset.
     */
    private static final int TRIGGER_EMPTY = -1;

    /**
     * Values that UI_COMMAND_SET_ACTION stores into actionType; sending is the default, and the
     * receive value turns on the accept or reject decision at exit and the delayed preview in
     * onVisualStartToDrop.
     */
    private static final int ACTION_SEND = 1;

    private static final int ACTION_RECEIVE = 3;

    /**
     * Receive progress: SEND once the long-press animation starts, PREVIEW when the delayed
     * preview message runs, RECEIVE after accepting or on download progress, and NONE again on a
     * stop command. exitSendActivity accepts or rejects only in SEND or PREVIEW.
     */
    private static final int UI_STAGE_NONE = 0;

    private static final int UI_STAGE_SEND = 1;

    private static final int UI_STAGE_PREVIEW = 2;

    private static final int UI_STAGE_RECEIVE = 3;

    /**
     * The only animation type showCombinedAnimation acts on; any other value is stored and logged.
     */
    private static final int ANIMATION_TO_PREVIEW = 1002;

    /**
     * Command codes dispatched by handleCommand; the value and bundle that come with each command
     * are read differently per command.
     */
    private static final int UI_COMMAND_SHOW_PREVIEW = 1002;

    private static final int UI_COMMAND_SHOW_RECEIVE_PREVIEW = 100201;

    private static final int UI_COMMAND_SHOW_PROGRESS = 100202;

    private static final int UI_COMMAND_STOP_UI = 100203;

    private static final int UI_COMMAND_SHOW_HEAD_ICON = 100205;

    private static final int UI_COMMAND_PREVIEW_DATA_READY = 100206;

    private static final int UI_COMMAND_SHOW_UI = 100207;

    private static final int UI_COMMAND_SEND_UI = 100208;

    private static final int UI_COMMAND_SHOW_DEVICE_DIALOG = 100209;

    private static final int UI_COMMAND_SHOW_DEVICES = 100210;

    private static final int UI_COMMAND_SET_ACTION = 100211;

    private static final int UI_COMMAND_START_PREVIEW = 100212;

    /**
     * The what codes for SendHandler messages; both finished codes lead to the same exit.
     */
    private static final int ANIMATION_FINISHED_HANDLER_CODE = 5001;

    private static final int ANIMATION_FINISHED_HANDLER_DELAY_CODE = 5002;

    private static final int ANIMATION_SHOW_TO_PREVIEW_HANDLER = 5003;

    private static final int ANIMATION_SET_PREVIEW_HANDLER = 5004;

    private static final int ANIMATION_SHOW_PREVIEW_HANDLER = 6003;

    /**
     * Delay in milliseconds, counted from the send-connected command, before a default thumbnail
     * is offered in place of a preview that has not arrived.
     */
    private static final long SEND_CONNECTED_ANIM_TIME = 1800L;

    /**
     * Delay in milliseconds between the visual starting to drop and the receive preview being
     * shown.
     */
    private static final long SEND_TO_PREVIEW_DELAY_TIME = 140L;

    /**
     * Thresholds for capping the device list height in setupUncertainDevices.
     */
    private static final int MAX_ITEM_COUNT = 5;

    private static final int MAX_VISIBLE_ITEM_COUNT = 4;

    /**
     * Error code passed to the listener's onError when the visual reports an error.
     */
    private static final int ERROR_NEARBY_ANIMATION_INVOKE = -1500002;

    /**
     * File type tags written into the preview bean for received files, shared text and links.
     */
    private static final int FILE_TYPE_FILE = 2;

    private static final int FILE_TYPE_TEXT = 5;

    private static final int FILE_TYPE_LINK = 6;

    /**
     * Static so it can be set before the activity exists; every instance shares it, and onDestroy
     * clears it only for the instance that is still current.
     */
    private static AnimationCallback sOnUIChangeListener;

    /**
     * The most recently created instance; onDestroy compares against it so that an older instance
     * being destroyed does not clear state a newer one relies on.
     */
    private static OneTouchUncertainActivity currentInstance;

    private int animationType = -1;

    private int triggerType = TRIGGER_EMPTY;

    /**
     * True from onCreate until onDestroy; isAnimationShowing reports it.
     */
    private boolean isActivityAlive = false;

    /**
     * Set only in onSetThumbToNearBy after the listener accepts a thumbnail; once true it blocks
     * further preview data and the default thumbnail.
     */
    private boolean isPreviewReady = false;

    /**
     * Records a show request that arrived before the preview was confirmed; onSetThumbToNearBy
     * performs it and clears the flag.
     */
    private boolean isPendingShowPreview = false;

    /**
     * Device choice dialog; a new device list replaces it, and it is dismissed on a choice, on
     * cancel, on an empty update or on exit.
     */
    private AlertDialog mDeviceDialog;

    private OneTouchAudioManager audioManager;

    private HapticEffectPlayer hapticPlayer;

    private PlainVisualManager visualManager;

    private BackColorChangeManager backColorManager;

    /**
     * Built during construction with the no-argument constructor, so it is bound to the looper of
     * the thread that creates the activity; every command and delayed message runs on that thread.
     */
    private final Handler sendHandler = new SendHandler();

    private OneTouchSendManager sendManager;

    private RelativeLayout mPreviewContainer;

    private PreviewHelper previewHelper;

    private OneTouchBlurManager blurManager;

    private LinearLayout previewRootLayout;

    private LinearLayout bottomContainerLayout;

    private FrameLayout previewContainerFrame;

    private LinearLayout thumbContainerLayout;

    private PreviewAnimationInfo previewAnimationInfoBean;

    private OneTouchPreviewManager previewManager;

    private ScreenOnManager screenOnManager;

    /**
     * Starts as send, so the show and send-connected commands do nothing until
     * UI_COMMAND_SET_ACTION changes it.
     */
    private int actionType = ACTION_SEND;

    private int uiStage = UI_STAGE_NONE;

    /**
     * Read from the preview command bundle. When true, the preview content is skipped and leaving
     * in receive mode accepts instead of rejecting.
     */
    private boolean isSameAccount = false;

    private OnBackInvokedCallback backInvokedCallback;

    /**
     * Runs the delayed and posted UI steps on the main thread; the early returns in some cases end
     * handleMessage just as break would.
     */
    private class SendHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case ANIMATION_FINISHED_HANDLER_CODE:
                case ANIMATION_FINISHED_HANDLER_DELAY_CODE:
                    OneTouchLog.info(TAG, "SendHandler  handleMessage: " + msg.what
                            + " , start exit");
                    exitSendActivity();
                    break;
                // Starts the send-side preview animation, only for a long-press trigger.
                case ANIMATION_SHOW_TO_PREVIEW_HANDLER:
                    if (triggerType == TriggerType.TRIGGER_LONGPRESS) {
                        OneTouchLog.info(TAG, "SendHandler  handleMessage: "
                                + msg.what + " , start preview showed");
                        if (sendManager != null && mPreviewContainer != null) {
                            sendManager.showAnimation();
                        }
                    }
                    break;
                // Hands the prepared bean to the send manager. It is skipped once a preview is
                // confirmed, so after that neither a late default thumbnail nor repeated data
                // reach the send manager.
                case ANIMATION_SET_PREVIEW_HANDLER:
                    if (isPreviewReady) {
                        OneTouchLog.warn(TAG, "SendHandler handleMessage, return due to preview is ready");
                        return;
                    }
                    if (mPreviewContainer == null || previewAnimationInfoBean == null) {
                        OneTouchLog.warn(TAG, "SendHandler handleMessage, return due to mPreviewContainer "
                                + "ormPreviewAnimationInfoBean is null");
                        return;
                    }
                    if (sendManager == null) {
                        OneTouchLog.warn(TAG, "SendHandler handleMessage, return due to mSendManager is null");
                        return;
                    }
                    sendManager.setPreviewData(OneTouchUncertainActivity.this,
                            mPreviewContainer, previewAnimationInfoBean);
                    break;
                // Posted from onVisualStartToDrop in receive mode. The stage moves to PREVIEW
                // before the same-account check, so a same-account exit still counts as preview
                // and accepts. The preview itself is shown only for other accounts, using the bean
                // reference captured when the message was sent.
                case ANIMATION_SHOW_PREVIEW_HANDLER:
                    if (triggerType != TriggerType.TRIGGER_LONGPRESS) {
                        return;
                    }
                    uiStage = UI_STAGE_PREVIEW;
                    if (isSameAccount) {
                        return;
                    }
                    PreviewAnimationInfo bean = (PreviewAnimationInfo) msg.obj;
                    if (previewManager != null && mPreviewContainer != null && bean != null) {
                        previewManager.showPreview(mPreviewContainer, bean);
                    }
                    break;
                default:
                    OneTouchLog.info(TAG, "SendHandler  invalid msg");
                    break;
            }
        }
    }

    /**
     * Must be set before the flow needs its callbacks; the value outlives any one instance until
     * the current one is destroyed.
     */
    public static void setOnUIChangeListener(AnimationCallback listener) {
        sOnUIChangeListener = listener;
    }

    /**
     * Each item view keeps its own bundle, so a click reports exactly the device that view was
     * inflated for.
     */
    private void bindDeviceItemClick(View deviceView, Bundle deviceBundle) {
        deviceView.setOnClickListener(view -> onDeviceItemClick(deviceBundle, view));
    }

    /**
     * Stores the requested type. For the preview type with a long-press trigger, it shows the
     * preview frame, starts the transition animation and marks the SEND stage; any other trigger
     * only records the type.
     */
    private void showCombinedAnimation(int animationType) {
        OneTouchLog.info(TAG, "showCombinedAnimation, old animationType " + this.animationType
                + " , new animationType " + animationType);
        this.animationType = animationType;
        if (this.animationType == ANIMATION_TO_PREVIEW) {
            if (triggerType == TriggerType.TRIGGER_LONGPRESS) {
                if (previewHelper != null) {
                    previewHelper.showPreview(previewContainerFrame);
                }
                if (visualManager != null) {
                    visualManager.startTransAnimation();
                }
                uiStage = UI_STAGE_SEND;
            }
        } else {
            OneTouchLog.info(TAG, "showCombinedAnimation, invalid animation type: " + this.animationType);
        }
    }

    /**
     * Reports the chosen device and closes the dialog; the activity keeps running for the rest of
     * the flow.
     */
    private void onDeviceItemClick(Bundle deviceBundle, View deviceView) {
        if (sOnUIChangeListener != null) {
            sOnUIChangeListener.onUncertainDeviceSelected(deviceBundle);
        }
        if (mDeviceDialog != null) {
            mDeviceDialog.dismiss();
        }
    }

    /**
     * Rebuilds both lists from scratch on each call, so repeated device updates replace the
     * entries rather than add to them. Returns early unless the dialog is showing, so callers must
     * show it first. Each bundle's shortUserId (default 0) is compared with the account id; the
     * caller's default of -1 keeps a missing id from matching a missing shortUserId.
     */
    private void setupUncertainDevices(AlertDialog dialog, ArrayList<Bundle> deviceParcelableArrayList,
            int honorAccountId) {
        if (!dialog.isShowing()) {
            return;
        }
        HwScrollView deviceListView = dialog.findViewById(IdRes.deviceScrollView);
        FrameLayout sameDeviceText = dialog.findViewById(IdRes.sameDeviceTitle);
        LinearLayout sameDeviceLayout = dialog.findViewById(IdRes.sameDeviceList);
        FrameLayout otherDeviceText = dialog.findViewById(IdRes.otherDeviceTitle);
        LinearLayout otherDeviceLayout = dialog.findViewById(IdRes.otherDeviceList);
        if (deviceListView == null || sameDeviceText == null || sameDeviceLayout == null || otherDeviceText == null
                || otherDeviceLayout == null) {
            return;
        }
        sameDeviceLayout.removeAllViews();
        otherDeviceLayout.removeAllViews();
        for (Bundle bundle : deviceParcelableArrayList) {
            View deviceItemView = View.inflate(this, LayoutRes.uncertainDeviceItem, null);
            int deviceShortId = bundle.getInt("shortUserId", 0);
            String device = bundle.getString("DeviceName", "");
            HwTextView deviceNameView = deviceItemView.findViewById(IdRes.deviceName);
            // An item whose layout lacks the name view is dropped entirely, so it is neither
            // clickable nor counted.
            if (deviceNameView != null) {
                deviceNameView.setText(device);
                bindDeviceItemClick(deviceItemView, bundle);
                OneTouchLog.info(TAG, "setupUncertainDevices: localId=" + honorAccountId + ", remoteId=" + deviceShortId);
                if (honorAccountId == deviceShortId) {
                    sameDeviceLayout.addView(deviceItemView);
                } else {
                    otherDeviceLayout.addView(deviceItemView);
                }
            }
        }
        int sameCount = sameDeviceLayout.getChildCount();
        int otherCount = otherDeviceLayout.getChildCount();
        // Both section titles stay hidden whatever the counts are.
        sameDeviceText.setVisibility(View.GONE);
        otherDeviceText.setVisibility(View.GONE);
        ViewGroup.LayoutParams params = deviceListView.getLayoutParams();
        int oldHeight = params.height;
        // Cap the list height when there are too many devices to show at once
        if (sameCount == 0 && otherCount > MAX_ITEM_COUNT) {
            params.height = getResources().getDimensionPixelSize(ResourceIdsSecondary.firstId);
        } else if (sameCount > MAX_ITEM_COUNT && otherCount == 0) {
            params.height = getResources().getDimensionPixelSize(ResourceIdsSecondary.firstId);
        } else if (sameCount > 0 && otherCount > 0 && sameCount + otherCount >= MAX_VISIBLE_ITEM_COUNT) {
            params.height = getResources().getDimensionPixelSize(ResourceIdsSecondary.firstId);
        } else {
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        // A layout pass is requested only when the height really changed.
        if (oldHeight != params.height) {
            deviceListView.requestLayout();
        }
    }

    /**
     * Not cancelable, so back presses and outside touches leave it open; from the dialog itself,
     * only a device item or the cancel button (which unselects and exits) closes it.
     */
    private AlertDialog createUncertainDialog() {
        View dialogView = View.inflate(this, LayoutRes.uncertainDialog, null);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(StringRes.uncertainDialogTitle).setView(dialogView)
                .setNegativeButton(android.R.string.cancel,
                        (dialogInterface, i) -> onDialogCancelClick(dialogInterface, i)).create();
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * Runs on the scheduler thread. It builds one default thumbnail and posts the field write and
     * SET_PREVIEW message to the handler, so the bean field is written only on the main thread. A
     * preview confirmed in the meantime makes this return early, and the handler checks readiness
     * again.
     */
    private void setDefaultThumbOnTimeout() {
        if (isPreviewReady) {
            OneTouchLog.info(TAG, "startSetThumbForOutTime thumb set done");
            return;
        }
        Bitmap bitmap = ThumbUtils.generateDefaultThumbnailBitmap(this, null);
        if (bitmap != null) {
            OneTouchLog.info(TAG, "start set default thumbnail due to out time");
            PreviewAnimationInfo bean = new PreviewAnimationInfo();
            bean.setPreviewBitmaps(new Bitmap[] {bitmap});
            bean.setFileCounts(1);
            sendHandler.post(() -> {
                previewAnimationInfoBean = bean;
                sendHandler.sendEmptyMessage(ANIMATION_SET_PREVIEW_HANDLER);
            });
        }
    }

    // Falls back to a default thumbnail if no preview arrives in time
    private void scheduleDefaultThumb() {
        // A new executor is made for each call and shut down right after scheduling. Under the
        // default policy of the scheduled thread pool, the delayed task still runs once and the
        // thread then ends instead of lingering.
        ScheduledExecutorService scheduledExecutorService = null;
        try {
            scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
            scheduledExecutorService.schedule(
                    this::setDefaultThumbOnTimeout, SEND_CONNECTED_ANIM_TIME, TimeUnit.MILLISECONDS);
        } finally {
            if (scheduledExecutorService != null) {
                scheduledExecutorService.shutdown();
            }
        }
    }

    /**
     * Guarded by isFinishing and isDestroyed, so once the first call's finish() has run, any later
     * trigger returns at once: stop, timeout, cancel or onStop. Before finishing, it fades the
     * background, stops the ring, cancels the visual and, in receive mode, settles the pending
     * decision.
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
        if (visualManager != null) {
            visualManager.cancel(false);
        }
        if (actionType == ACTION_RECEIVE) {
            OneTouchLog.info(TAG, "exit, ui stage=" + uiStage);
            // Only SEND and PREVIEW settle here: another account is rejected and the same account
            // is accepted. In RECEIVE the user has already accepted, and in NONE a stop command
            // already ended the flow.
            if (uiStage == UI_STAGE_SEND || uiStage == UI_STAGE_PREVIEW) {
                if (sOnUIChangeListener != null && !isSameAccount) {
                    OneTouchLog.info(TAG, "onDestroy, reject receive");
                    sOnUIChangeListener.onReject();
                }
                if (isSameAccount && sOnUIChangeListener != null) {
                    OneTouchLog.info(TAG, "onDestroy, receive");
                    sOnUIChangeListener.onReceive();
                }
            }
        }
        // An open device dialog means no device was picked, so the listener is told before the
        // dialog closes.
        if (mDeviceDialog != null && mDeviceDialog.isShowing()) {
            if (sOnUIChangeListener != null) {
                sOnUIChangeListener.onUncertainDeviceUnselected();
            }
            mDeviceDialog.dismiss();
        }
        finish();
    }

    /**
     * Only the first uri yields a thumbnail, name and type, while the count covers the whole list;
     * for three uris the bean holds one thumbnail and a count of 3.
     */
    private void createPreviewInfoBean(List<Uri> list, PreviewAnimationInfo info) {
        if (list == null || list.isEmpty()) {
            OneTouchLog.warn(TAG, "createPreviewInfoBean, return uriList is null or empty");
            return;
        }
        if (info == null) {
            OneTouchLog.warn(TAG, "createPreviewInfoBean, return previewInfoBean is null");
            return;
        }
        Bitmap[] thumbnailBitmap = new Bitmap[]{ThumbUtils.generateFileThumbnailBitmap(this, list.get(0))};
        int[] fileTypes = new int[1];
        String[] fileNames = new String[]{
                ThumbUtils.getFileName(this, list.get(0))
        };

        fileTypes[0] = ThumbUtils.getFileType(this, fileNames[0]);
        info.setPreviewBitmaps(thumbnailBitmap);
        info.setFileTypes(fileTypes);
        info.setFileNames(fileNames);
        info.setFileCounts(list.size());
    }

    /**
     * Fills the bean as a link: the link type, the bundle's title as the name, and a bitmap
     * composed from the thumbnail, the title and the theme icon of the calling package. A recycled
     * bitmap leaves the bean unchanged; the caller sets the count either way.
     */
    private void createBeanByThumbNailBitmap(Bundle bundle, PreviewAnimationInfo bean,
            Bitmap thumbNailBitmap) {
        if (bundle == null) {
            OneTouchLog.warn(TAG, "createBeanByThumbNailBitmap, return bundle is null");
            return;
        }
        if (bean == null) {
            OneTouchLog.warn(TAG, "createBeanByThumbNailBitmap, return previewAnimationInfoBean is null");
            return;
        }
        if (thumbNailBitmap == null) {
            OneTouchLog.warn(TAG, "createBeanByThumbNailBitmap, return thumbNailBitmap is null");
            return;
        }
        if (!thumbNailBitmap.isRecycled()) {
            bean.setFileTypes(new int[] {FILE_TYPE_LINK});
            String title = bundle.getString("title");
            bean.setFileNames(new String[] {title});
            String callPkgName = bundle.getString("callPkgName", "");
            OneTouchLog.info(TAG, "handlePreview, callPkgName: " + callPkgName);
            bean.setPreviewBitmaps(new Bitmap[] {BitmapUtils.createLinkBitmap(this, thumbNailBitmap, title,
                    ResourcesEx.getThemeDrawableByName(getResources(), callPkgName))});
        }
    }

    /**
     * Picks a preview source in this order: thumbnail bytes; a thumbnail uri with a title (both
     * become links); a thumbnail uri alone; or the uri list, falling back to gallery uris from the
     * extras. Shared text is the fallback when no uri is found. Runs on a worker thread and
     * returns null only for null data.
     */
    private PreviewAnimationInfo buildPreviewInfoBean(ShareData intent) {
        if (intent == null) {
            OneTouchLog.info(TAG, "handlePreview, OneTouchData is null");
            return null;
        }
        PreviewAnimationInfo bean = new PreviewAnimationInfo();
        Bundle bundle = intent.getExtras();
        OneTouchLog.info(TAG, "handlePreview, dataType = " + intent.getType());

        List<Uri> list;
        // If the bytes do not decode, BitmapFactory returns null, the helper returns early and the
        // bean carries only a count of 1.
        if (bundle != null && bundle.get("thumbnail") instanceof byte[]) {
            OneTouchLog.info(TAG, "handlePreview, to show with thumbnail by byte");
            byte[] thumbBytes = (byte[]) bundle.get("thumbnail");
            Bitmap bitmap = BitmapFactory.decodeByteArray(thumbBytes, 0, thumbBytes.length);
            createBeanByThumbNailBitmap(bundle, bean, bitmap);
            bean.setFileCounts(1);
            return bean;
        } else if (bundle != null && bundle.get("thumbnailUri")
                instanceof Uri) {
            OneTouchLog.info(TAG, "handlePreview, to show with thumbnail uri");
            if (!TextUtils.isEmpty(bundle.getString("title"))) {
                OneTouchLog.info(TAG, "handlePreview, to show with title and thumbnail uri by file");
                Bitmap bitmap = ThumbUtils.generateFileThumbnailBitmap(
                        this, (Uri) bundle.get("thumbnailUri"));
                createBeanByThumbNailBitmap(bundle, bean, bitmap);
                bean.setFileCounts(1);
                return bean;
            } else {
                OneTouchLog.info(TAG, "handlePreview, to show with thumbnail by uri directly");
                // Wrapped in a one-element list so this uri goes through the same path as the uri
                // list, including the text fallback check below.
                list = new ArrayList<Uri>();
                list.add((Uri) bundle.get("thumbnailUri"));
                createPreviewInfoBean(list, bean);
            }
        } else {
            OneTouchLog.info(TAG, "handlePreview, to show with thumbnail by urilist");
            list = intent.getUris();
            if (list == null || list.isEmpty()) {
                OneTouchLog.info(TAG, "handlePreview, to show gallery data");
                // The gallery lookup replaces an empty uri list; if it also yields nothing,
                // createPreviewInfoBean logs and returns, and the text fallback applies.
                list =  GalleryShareUris.getImageUriList(this, bundle);
            }
            createPreviewInfoBean(list, bean);
        }
        // No uris to preview, fall back to showing the shared text
        if (list == null || list.isEmpty()) {
            OneTouchLog.info(TAG, "handlePreview, uriList is null or empty");
            // Converts the CharSequence to a String; empty or missing text leaves the bean with no
            // content.
            String text = intent.getText() == null ? null : String.valueOf(intent.getText());
            if (!TextUtils.isEmpty(text)) {
                OneTouchLog.info(TAG, "handlePreview, to show text");
                bean.setSendText(text);
                bean.setFileNames(new String[] {text});
                bean.setFileTypes(new int[] {FILE_TYPE_TEXT});
                bean.setPreviewBitmaps(new Bitmap[] {ThumbUtils.generateTextThumbnailBitmap(this, text)});
                bean.setFileCounts(1);
            }
        }
        return bean;
    }

    /**
     * Called on a worker thread. Only the bean is built here; the post moves the field write and
     * the SET_PREVIEW message to the main thread together, so the handler always sees the new
     * bean.
     */
    private void updatePreviewInfo(ShareData shareData) {
        PreviewAnimationInfo bean = buildPreviewInfoBean(shareData);
        sendHandler.post(() -> {
            previewAnimationInfoBean = bean;
            sendHandler.sendEmptyMessage(ANIMATION_SET_PREVIEW_HANDLER);
        });
    }

    /**
     * Runs on the main thread from the preview command. For the same account, the content is
     * skipped and only the animation starts. Otherwise the bean is created if missing, which keeps
     * a sender icon set earlier by the head-icon command, and is filled from the bundle as a
     * single file entry.
     */
    private void handlePreviewBundle(Bundle bundle) {
        if (bundle == null) {
            OneTouchLog.info(TAG, "handlePreview return due to bundle is null");
            return;
        }
        if (isSameAccount) {
            OneTouchLog.info(TAG, "handlePreview return due to same account");
            showCombinedAnimation(ANIMATION_TO_PREVIEW);
            return;
        }
        String fileSize = bundle.getString("fileSize");
        int fileNum = bundle.getInt("fileNum");
        String senderName = bundle.getString("senderName");
        String senderDeviceName = bundle.getString("sendDeviceName");
        boolean isFolder = bundle.getBoolean("isFileType", false);
        Bitmap bitmap = bundle.getParcelable("thumbNail");
        int apkNum = bundle.getInt("apkNum");
        int imageNum = bundle.getInt("imageNum");
        int videoNum = bundle.getInt("videoNum");
        String fileName = bundle.getString("fileName", "");
        OneTouchLog.info(TAG, "bitmap=" + bitmap + ", fileSize=" + fileSize + ", fileNum=" + fileNum + ", senderName="
                + senderName + ", isFileType=" + isFolder + ", apkNum=" + apkNum
                + ", imageNum=" + imageNum + ", videoNum=" + videoNum);
        Bitmap[] thumbnailBitmap = new Bitmap[] {bitmap};
        if (previewAnimationInfoBean == null) {
            previewAnimationInfoBean = new PreviewAnimationInfo();
        }
        previewAnimationInfoBean.setPreviewBitmaps(thumbnailBitmap);
        previewAnimationInfoBean.setAllFileSize(fileSize);
        // This file name marks app data, which is shown as one item whatever fileNum says.
        if ("otShare_tmp_appdata.txt".equals(fileName)) {
            OneTouchLog.info(TAG, "handlePreview is app data type");
            previewAnimationInfoBean.setFileCounts(1);
        } else {
            previewAnimationInfoBean.setFileCounts(fileNum);
        }
        previewAnimationInfoBean.setSenderName(senderName);
        previewAnimationInfoBean.setSenderDeviceName(senderDeviceName);
        previewAnimationInfoBean.setFileNames(new String[] {fileName});
        int[] fileTypes = new int[] {FILE_TYPE_FILE};
        previewAnimationInfoBean.setFileTypes(fileTypes);
        showCombinedAnimation(ANIMATION_TO_PREVIEW);
    }

    /**
     * Moves the bitmap decoding and uri lookups in buildPreviewInfoBean off the main thread.
     */
    private void postPreviewData(ShareData intent) {
        if (intent == null) {
            OneTouchLog.info(TAG, "handlePreview, OneTouchData is null");
            return;
        }
        OneTouchLog.info(TAG, "handlePreview enter");
        ThreadPoolManager.execute(() -> updatePreviewInfo(intent));
    }

    /**
     * Runs on the main thread through onCommandToUi, so commands are handled in the order they
     * were posted. What type means depends on the command: a trigger type, a progress value or an
     * action.
     */
    private void handleCommand(int handleCommand, int type, Bundle bundle) {
        switch (handleCommand) {
            case UI_COMMAND_SHOW_PREVIEW:
            case UI_COMMAND_SHOW_RECEIVE_PREVIEW:
                OneTouchLog.info(TAG, "onReceiverStatusChange: UI_COMMAND_SHOW_PREVIEW");
                // A click trigger closes at once with finish(), bypassing exitSendActivity;
                // onDestroy still tells the listener the animation ended.
                if (type == TriggerType.TRIGGER_CLICK) {
                    finish();
                } else {
                    if (bundle != null) {
                        OneTouchLog.info(TAG, "onReceiverStatusChange: UI_COMMAND_SHOW_PREVIEW"
                                + " bundle: " + bundle + "  value: " + type);
                        // Stored as an int where 1 means the same account; any other or missing
                        // value counts as a different account.
                        isSameAccount = bundle.getInt("isSameAccount", 0) == 1;
                        handlePreviewBundle(bundle);
                    }
                }
                break;
            case UI_COMMAND_SHOW_PROGRESS:
                // Here type carries the progress value; the stage moves to RECEIVE only when a
                // preview manager exists, after which the exit no longer rejects.
                OneTouchLog.info(TAG, "onReceiverStatusChange: UI_COMMAND_PROGRESS: " + type);
                if (previewManager != null) {
                    uiStage = UI_STAGE_RECEIVE;
                    previewManager.updateDownloadProgress(type);
                }
                break;
            case UI_COMMAND_STOP_UI:
                OneTouchLog.info(TAG, "onCommandToUi, stop animation ui");
                if (bundle != null) {
                    OneTouchLog.info(TAG, "onReceiverStatusChange: UI_COMMAND_STOP_UI -- "
                            + bundle);
                }
                // needToExit makes isFinishingOrDestroyed true, so visual callbacks that arrive
                // later are ignored. Resetting the stage means the exit below neither accepts nor
                // rejects.
                uiStage = UI_STAGE_NONE;
                if (visualManager != null) {
                    visualManager.setNeedToExit(true);
                }
                // While the visual is within its minimum time or its final timeout is pending,
                // this returns without exiting, and the activity stays until another exit path
                // runs.
                if (visualManager != null && visualManager.isNoMinTimeRunning()) {
                    OneTouchLog.info(TAG, "exit return for animation time too short");
                    return;
                }
                if (visualManager != null && visualManager.isFinalTimeoutPending()) {
                    OneTouchLog.info(TAG, "trans animation running, waiting auto exit");
                    return;
                }
                exitSendActivity();
                break;
            case UI_COMMAND_SHOW_HEAD_ICON:
                OneTouchLog.info(TAG, "onReceiverStatusChange: UI_COMMAND_SHOW_HEAD_ICON");
                if (bundle != null) {
                    // The sender icon may arrive before the preview bundle, so the bean is created
                    // here if needed; images that fail to decode or have zero size are ignored.
                    byte[] headByte = bundle.getByteArray("profilePicture");
                    if (headByte == null || headByte.length == 0) {
                        OneTouchLog.info(TAG, "onReceiverStatusChange return due to headByte is null or empty");
                        break;
                    }
                    Bitmap bitmap = BitmapFactory.decodeByteArray(headByte, 0, headByte.length);
                    if (bitmap != null && bitmap.getHeight() > 0 && bitmap.getWidth() > 0) {
                        if (previewAnimationInfoBean == null) {
                            previewAnimationInfoBean = new PreviewAnimationInfo();
                        }
                        previewAnimationInfoBean.setSenderBitmap(bitmap);
                    }
                }
                break;
            case UI_COMMAND_SHOW_DEVICE_DIALOG: {
                // An empty or missing device list leaves the UI unchanged.
                ArrayList<Bundle> deviceParcelableArrayList = bundle.getParcelableArrayList(
                        "devices");
                if (deviceParcelableArrayList == null || deviceParcelableArrayList.isEmpty()) {
                    break;
                }
                int honorAccountId = bundle.getInt("honorAccountId", -1);
                OneTouchLog.info(TAG, "onCommandToUi shortId=" + honorAccountId);
                // A single device of the own account is picked without asking
                if (deviceParcelableArrayList.size() == 1
                        && deviceParcelableArrayList.get(0).getInt(
                        "shortUserId", 0) == honorAccountId) {
                    if (sOnUIChangeListener != null) {
                        sOnUIChangeListener.onUncertainDeviceSelected(deviceParcelableArrayList.get(0));
                    }
                } else {
                    // The dialog is shown before setupUncertainDevices because that method does
                    // nothing while the dialog is hidden; a new dialog replaces any stored
                    // reference.
                    mDeviceDialog = createUncertainDialog();
                    mDeviceDialog.show();
                    setupUncertainDevices(mDeviceDialog, deviceParcelableArrayList, honorAccountId);
                }
                break;
            }
            case UI_COMMAND_SHOW_DEVICES:
                // Refreshes an open dialog with a new list. An empty list closes it and reports no
                // selection, a missing list is ignored, and nothing happens when no dialog was
                // opened.
                if (mDeviceDialog != null) {
                    ArrayList<Bundle> devices = bundle.getParcelableArrayList("devices");
                    if (devices != null) {
                        if (devices.isEmpty()) {
                            mDeviceDialog.dismiss();
                            if (sOnUIChangeListener != null) {
                                sOnUIChangeListener.onUncertainDeviceUnselected();
                            }
                        } else {
                            int honorAccountId = bundle.getInt("honorAccountId", -1);
                            setupUncertainDevices(mDeviceDialog, devices, honorAccountId);
                        }
                    }
                }
                break;
            // Ignored in send mode, so UI_COMMAND_SET_ACTION must arrive first. For a long press,
            // the show runs now through the handler, or waits in isPendingShowPreview until
            // onSetThumbToNearBy confirms the thumbnail.
            case UI_COMMAND_SHOW_UI: {
                if (isFinishingOrDestroyed()) {
                    OneTouchLog.warn(TAG, "onCommandToUi, show fly animation return for finishing or destroyed");
                    return;
                }
                if (actionType == ACTION_SEND) {
                    OneTouchLog.warn(TAG, "onCommandToUi, send connected return, action: " + actionType);
                    return;
                }
                OneTouchLog.info(TAG, "onCommandToUi, show fly animation type is " + type);
                if (type == TriggerType.TRIGGER_LONGPRESS) {
                    OneTouchLog.info(TAG, "onCommandToUi, show fly animation preview ready: " + isPreviewReady);
                    if (isPreviewReady) {
                        if (previewAnimationInfoBean != null) {
                            Message messageDelay = new Message();
                            messageDelay.what = ANIMATION_SHOW_TO_PREVIEW_HANDLER;
                            messageDelay.obj = previewAnimationInfoBean;
                            sendHandler.sendMessageDelayed(messageDelay, 0);
                        }
                    } else {
                        isPendingShowPreview = true;
                    }
                }
                break;
            }
            // After the connection in receive mode, schedules the default thumbnail when no
            // preview is confirmed yet; the readiness checks cover a preview that arrives within
            // the delay.
            case UI_COMMAND_SEND_UI: {
                if (isFinishingOrDestroyed()) {
                    OneTouchLog.warn(TAG, "onCommandToUi, send connected return for finishing or destroyed");
                    return;
                }
                if (actionType == ACTION_SEND) {
                    OneTouchLog.warn(TAG, "onCommandToUi, send connected return, action: " + actionType);
                    return;
                }
                OneTouchLog.info(TAG, "onCommandToUi, send connected, preview ready: " + isPreviewReady);
                if (!isPreviewReady) {
                    scheduleDefaultThumb();
                }
                break;
            }
            // Only a long-press trigger builds preview data; the parcel stored under this key is
            // processed on a worker thread.
            case UI_COMMAND_PREVIEW_DATA_READY:
                if (isFinishingOrDestroyed()) {
                    OneTouchLog.warn(TAG, "onCommandToUi, ready data return for finishing or destroyed");
                    return;
                }
                if (triggerType != TriggerType.TRIGGER_LONGPRESS || bundle == null) {
                    break;
                }
                OneTouchLog.info(TAG, "onCommandToUi, ready data bundle : " + bundle);
                ShareData oneTouchData = bundle.getParcelable("TalroRelData");
                if (oneTouchData == null) {
                    break;
                }
                OneTouchLog.info(TAG, "onCommandToUi, ready data talroRelData : " + oneTouchData);
                postPreviewData(oneTouchData);
                break;
            case UI_COMMAND_START_PREVIEW:
                showCombinedAnimation(ANIMATION_TO_PREVIEW);
                break;
            // Here type is the action value, ACTION_SEND or ACTION_RECEIVE, which gates later
            // commands and the exit decision.
            case UI_COMMAND_SET_ACTION:
                OneTouchLog.info(TAG, "onCommandToUi: set action: " + type);
                actionType = type;
                break;
            default:
                break;
        }
    }

    /**
     * Cancelling the dialog counts as no device selected and leaves the whole flow.
     */
    private void onDialogCancelClick(DialogInterface dialogInterface, int i) {
        if (sOnUIChangeListener != null) {
            sOnUIChangeListener.onUncertainDeviceUnselected();
        }
        exitSendActivity();
    }

    /**
     * When the final timeout is pending, back goes through the full exit. Otherwise the device
     * selection is cancelled first and then the full exit runs.
     */
    private void onBackInvoked() {
        OneTouchLog.debug(TAG, "onBackInvoked");
        if (visualManager.isFinalTimeoutPending()) {
            exitSendActivity();
            return;
        }
        if (sOnUIChangeListener != null) {
            sOnUIChangeListener.onUncertainDeviceUnselected();
        }
        exitSendActivity();
    }

    /**
     * Also true after a stop command set needToExit, so callbacks treat a stopping flow as already
     * gone.
     */
    private boolean isFinishingOrDestroyed() {
        boolean isVisualNeedToExit = visualManager != null && visualManager.getNeedToExit();
        return isVisualNeedToExit || isFinishing() || isDestroyed();
    }

    /**
     * In receive mode with another account, the activity stays for the user's decision; otherwise
     * the end of the drop ends the activity.
     */
    @Override
    public void onVisualDropFinished() {
        OneTouchLog.info(TAG, "onVisualDropFinished");
        if (actionType == ACTION_RECEIVE && !isSameAccount) {
            return;
        }
        exitSendActivity();
    }

    @Override
    public int getTriggerType() {
        return triggerType;
    }

    @Override
    public void onCancelBtnClick() {
        OneTouchLog.info(TAG, "onCancelBtnClick");
        exitSendActivity();
    }

    @Override
    public void onVisualDropToHalf() {
        if (isFinishingOrDestroyed()) {
            OneTouchLog.warn(TAG, "onVisualDropToHalf return for finishing or destroyed");
            return;
        }
        OneTouchLog.info(TAG, "onVisualDropToHalf");
    }

    @Override
    public void onVisualRiseToHalf() {
        if (isFinishingOrDestroyed()) {
            OneTouchLog.warn(TAG, "onVisualRiseToHalf return for finishing or destroyed");
            return;
        }
        OneTouchLog.info(TAG, "onVisualRiseToHalf");
    }

    @Override
    public void onVisualRiseToTop() {
        if (isFinishingOrDestroyed()) {
            OneTouchLog.warn(TAG, "onVisualRiseToTop return for finishing or destroyed");
            return;
        }
        OneTouchLog.info(TAG, "onVisualRiseToTop");
    }

    /**
     * In receive mode, the preview is scheduled 140 ms later with the bean reference held now; the
     * handler then sets the PREVIEW stage.
     */
    @Override
    public void onVisualStartToDrop() {
        if (isFinishingOrDestroyed()) {
            OneTouchLog.warn(TAG, "onVisualStartToDrop return for finishing or destroyed");
            return;
        }
        OneTouchLog.info(TAG, "onVisualStartToDrop");
        if (actionType == ACTION_RECEIVE) {
            Message messageDelay = new Message();
            messageDelay.what = ANIMATION_SHOW_PREVIEW_HANDLER;
            messageDelay.obj = previewAnimationInfoBean;
            sendHandler.sendMessageDelayed(messageDelay, SEND_TO_PREVIEW_DELAY_TIME);
        }
    }

    @Override
    public void onVisualStartToRise() {
        if (isFinishingOrDestroyed()) {
            OneTouchLog.warn(TAG, "onVisualStartToRise return for finishing or destroyed");
            return;
        }
        OneTouchLog.info(TAG, "onVisualStartToRise");
    }

    /**
     * Goes through the handler so the exit runs on the main thread, after any commands already
     * queued.
     */
    @Override
    public void onVisualTimeOut() {
        OneTouchLog.info(TAG, "onVisualeTimeOut");
        sendHandler.sendEmptyMessage(ANIMATION_FINISHED_HANDLER_CODE);
    }

    /**
     * May be called from any thread; posting keeps handleCommand and the fields it changes on the
     * main thread.
     */
    @Override
    public void onCommandToUi(int command, int value, Bundle data) {
        sendHandler.post(() -> handleCommand(command, value, data));
    }

    /**
     * Order matters here. The content view is set before the view lookups, the trigger type is
     * read before the visual manager that takes it, and the audio and haptic players exist before
     * they are passed in. The visual manager and its fade-in are set up when the bottom container
     * is found.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Portrait is locked only when the screen is not large.
        if (!OtShareUtils.isLargeScreen(this)) {
            OneTouchLog.info(TAG, "this device is pad");
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        OtShareUtils.makeBarsTransparent(getWindow());
        screenOnManager = new ScreenOnManager(this);
        screenOnManager.wakeUpScreen();
        setContentView(LayoutRes.uncertainActivity);
        triggerType = getIntent().getIntExtra("triggerType", -1);
        OneTouchLog.info(TAG, "send animation created, triggerType: " + triggerType);
        isActivityAlive = true;
        previewContainerFrame = findViewById(IdRes.previewFrame);
        previewRootLayout = findViewById(IdRes.previewRoot);
        thumbContainerLayout = findViewById(IdRes.thumbContainer);
        blurManager = new OneTouchBlurManager(this);
        blurManager.setBlurBackground(previewRootLayout);
        audioManager = new OneTouchAudioManager(this);
        hapticPlayer = new HapticEffectPlayer(this);
        mPreviewContainer = findViewById(IdRes.previewContainer);
        sendManager = new OneTouchSendManager(this);
        sendManager.setSendCallback(this);
        previewManager = new OneTouchPreviewManager(this);
        previewManager.setCallback(this);
        bottomContainerLayout = findViewById(IdRes.bottomContainer);
        previewHelper = new PreviewHelper();
        backColorManager = new BackColorChangeManager(thumbContainerLayout);
        if (bottomContainerLayout != null) {
            visualManager = new PlainVisualManager(this,
                    triggerType, bottomContainerLayout, getWindowManager(), audioManager, hapticPlayer);
            visualManager.setListener(this);
            OneTouchLog.info(TAG, "start show visual animation");
            if (backColorManager != null) {
                backColorManager.fadeIn();
            }
        }
        // Recorded so that onDestroy of an older instance can tell it has been superseded.
        currentInstance = this;
        OneTouchInstance.getInstance().setShareResultCallback(this);
        visualManager.setNeedToExit(false);
        // Kept in a field so that the same callback object can be unregistered in onDestroy.
        backInvokedCallback = this::onBackInvoked;
        getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT, backInvokedCallback);
    }

    /**
     * Leaving the foreground ends the flow through the exit path, which settles the receive
     * decision and dismisses the dialog.
     */
    @Override
    protected void onStop() {
        super.onStop();
        OneTouchLog.info(TAG, "onStop");
        exitSendActivity();
    }

    /**
     * Reports the end to the listener, resets the flags and drops the manager references. The
     * shared listener and result callback are cleared only if this is still the current instance.
     * It also writes 0 to the global share_window_mode setting and releases the thread pool.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        OneTouchLog.info(TAG, "onDestroy");
        if (sOnUIChangeListener != null) {
            sOnUIChangeListener.onAnimationEnd(true);
        }
        isActivityAlive = false;
        isPreviewReady = false;
        isPendingShowPreview = false;
        visualManager = null;
        sendManager = null;
        previewManager = null;
        blurManager = null;
        hapticPlayer = null;
        audioManager = null;
        screenOnManager = null;
        mDeviceDialog = null;
        // Unless a newer screen has already taken over.
        if (currentInstance == this) {
            currentInstance = null;
            sOnUIChangeListener = null;
            OneTouchInstance.getInstance().setShareResultCallback(null);
        }
        Settings.Global.putInt(getContentResolver(), "share_window_mode", 0);
        ThreadPoolManager.release();
        if (backInvokedCallback != null) {
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(backInvokedCallback);
        }
    }

    /**
     * Reports the alive flag, true between onCreate and onDestroy.
     */
    @Override
    public boolean isAnimationShowing() {
        return isActivityAlive;
    }

    /**
     * The listener's onThumbnailSet decides whether the thumbnail is taken. Only on success is the
     * preview marked ready, a deferred show performed and the listener told the data is ready.
     * Later calls return at once, and a null thumb or a missing listener changes nothing.
     */
    @Override
    public void onSetThumbToNearBy(byte[] thumb) {
        if (isFinishingOrDestroyed()) {
            OneTouchLog.warn(TAG, "onSetThumbToNearBy return for finishing or destroyed");
            return;
        }
        OneTouchLog.info(TAG, "onSetThumbToNearBy");
        if (isPreviewReady) {
            return;
        }
        if (sOnUIChangeListener != null && thumb != null) {
            boolean isSetThumbSuccess = sOnUIChangeListener.onThumbnailSet(thumb);
            OneTouchLog.info(TAG, "onSetThumbToNearBy set thumb result: " + isSetThumbSuccess);
            if (!isSetThumbSuccess) {
                return;
            }
            isPreviewReady = true;
            if (isPendingShowPreview) {
                OneTouchLog.info(TAG, "onSetThumbToNearBy show preview from cache");
                if (sendManager != null && mPreviewContainer != null) {
                    sendManager.showAnimation();
                }
                isPendingShowPreview = false;
            }
            sOnUIChangeListener.onPreviewDataReady();
        }
    }

    /**
     * Forwards visual failures to the listener with the fixed error code.
     */
    @Override
    public void onVisualError() {
        if (isFinishingOrDestroyed()) {
            OneTouchLog.warn(TAG, "onAnimationinvokeErr return for finishing or destroyed");
            return;
        }
        OneTouchLog.info(TAG, "onAnimationinvokeErr");
        if (sOnUIChangeListener != null) {
            sOnUIChangeListener.onError(ERROR_NEARBY_ANIMATION_INVOKE);
        }
    }

    /**
     * Announces the animation start, then switches to the preview animation, which acts only for a
     * long press.
     */
    @Override
    public void onSendPreviewStart() {
        if (isFinishingOrDestroyed()) {
            OneTouchLog.warn(TAG, "onSendPreviewStart return for finishing or destroyed");
            return;
        }
        OneTouchLog.info(TAG, "onSendPreviewStart");
        if (sOnUIChangeListener != null) {
            sOnUIChangeListener.onAnimationStart(true);
        }
        showCombinedAnimation(ANIMATION_TO_PREVIEW);
    }

    @Override
    public void onSendPreviewEnd() {
        if (isFinishingOrDestroyed()) {
            OneTouchLog.warn(TAG, "onSendPreviewEnd return for finishing or destroyed");
            return;
        }
        OneTouchLog.info(TAG, "onSendPreviewEnd");
        if (sOnUIChangeListener != null) {
            sOnUIChangeListener.onAnimationEnd(true);
        }
    }

    /**
     * Accepting moves the stage to RECEIVE, so a later exit neither rejects nor accepts again;
     * with no listener, nothing changes.
     */
    @Override
    public void onReceiveBtnClick() {
        OneTouchLog.info(TAG, "onReceiveBtnClick, sOnUIChangeListener = " + sOnUIChangeListener);
        if (sOnUIChangeListener != null) {
            sOnUIChangeListener.onReceive();
            uiStage = UI_STAGE_RECEIVE;
        }
    }

    /**
     * Turns on the background blur at full strength when a preview begins.
     */
    @Override
    public void onPreviewStarted() {
        OneTouchLog.info(TAG, "onPreviewStarted");
        if (blurManager != null) {
            blurManager.setEnable(previewRootLayout, true, 1.0f);
        }
    }

    /**
     * The visual is cancelled because the preview is now on screen.
     */
    @Override
    public void onPreviewShowed() {
        OneTouchLog.info(TAG, "onPreviewShowed");
        if (visualManager != null) {
            visualManager.cancel(false);
        }
    }
}
