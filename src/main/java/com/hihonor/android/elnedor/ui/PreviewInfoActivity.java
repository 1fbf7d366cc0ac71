/*
 * Shows the accept-or-reject prompt for an incoming share, then tracks receive and import progress
 * in a dialog until PreviewSessionManager reports completion or failure. onCreate reads the
 * session's BaseFilePreviewInfo and classifies it as apk, image, video, mixed media or plain
 * files, and handleIntent picks the first dialog from the intent extras. Button and dismiss
 * listeners move between dialogs by switching the mode flags before dismissing the old dialog, so
 * the old dialog's dismiss listener sees the new mode and does not finish the activity. Progress
 * callbacks are posted through a Handler to redraw the ring and the percentage text.
 */
package com.hihonor.android.elnedor.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.hihonor.android.elnedor.common.IntentUtils;
import com.hihonor.android.elnedor.common.ShareUtils;
import com.hihonor.android.elnedor.ui.hnsync.UiUtil;
import com.hihonor.android.instantshare.R;
import com.hihonor.nearbysdk.DTCP.fileinfo.BaseFilePreviewInfo;
import com.hihonor.nearbysdk.DTCP.fileinfo.MediaPreviewInfo;
import com.hihonor.uikit.hwscrollbarview.widget.HwScrollbarHelper;
import com.hihonor.uikit.hwscrollview.widget.HwScrollView;
import com.hihonor.uikit.phone.hwimageview.widget.HwImageView;
import com.hihonor.uikit.phone.hwscrollbarview.widget.HwScrollbarView;
import com.hihonor.uikit.phone.hwtextview.widget.HwTextView;

import java.text.NumberFormat;

import app.elnedor.utils.DataReport;
import app.elnedor.utils.ElneDorLog;
import app.elnedor.utils.ShareUiUtils;
import app.elnedor.utils.VibratorUtil;

/**
 * This activity hosts four alternative dialogs for one incoming share session: preview
 * (accept/reject), receive progress, import progress and cancel-import confirmation. setDialogType
 * keeps at most one of isAccepting, isImporting and isCancelImporting true. That flag chooses the
 * dialog text, the dialog adjusted on rotation, and what the dismiss listeners do. The activity is
 * the PreviewSessionManager callback, so every exit path calls releaseSession before finish to
 * unregister it.
 */
public class PreviewInfoActivity extends Activity implements PreviewSessionManager.ReceiveResultCallback {
    private static final String TAG = "PreviewInfoActivity";

    /**
     * Marks a progress extra as absent. onFinished and onFailed also reset previewProgress to it,
     * so releaseSession skips its final progress sync.
     */
    private static final int RECEIVE_PROGRESS_NONE = -1;

    private static final String KEY_PREVIEW_SESSION_ID = "previewSessionID";

    private static final String KEY_PREVIEW_PROGRESS = "previewProgress";

    private static final String KEY_IMPORT_PROGRESS = "importProgress";

    private static final String ACCEPT_ERROR_CODE = "acceptErrorCode";

    private static final String KEY_CANCEL_IMPORT = "cancelImport";

    private static final String SAVE_ACCEPT_STATE = "save_accept_state";

    private static final String KEY_NOTIFICATION_ID = "notification_id";

    private static final String CLOSE_SYSTEM_DIALOGS = "android.intent.action.CLOSE_SYSTEM_DIALOGS";

    private static final String SYSTEM_DIALOG_REASON_KEY = "reason";

    /**
     * Full scale for the progress ring: a progress of 100 fills it and reads as 100%.
     */
    private static final int PROGRESS_VALUE_MAX_ALL = 100;

    private AlertDialog previewDialog;

    private AlertDialog acceptDialog;

    private AlertDialog importDialog;

    private CircleProgressView progressView;

    private HwTextView progressValueText;

    private RoundImagerView previewImage;

    private RelativeLayout previewContainer;

    private HwImageView overlapImage;

    private HwImageView overlapBackShape;

    private View contentLayout;

    private HwScrollView previewScroll;

    private HwScrollbarView scrollbarView;

    private HwTextView infoText;

    /**
     * Mode flags. setDialogType writes them, and onCreate also writes isAccepting from the saved
     * state; all three false means the accept/reject prompt.
     */
    private boolean isAccepting;

    private boolean isImporting;

    private boolean isCancelImporting;

    /**
     * Content kind, filled by initPreviewInfoData and initMediaType. When media counts do not
     * cover every file, none of these is set and the text falls back to the generic file wording.
     */
    private boolean isFileType;

    private boolean isApkType;

    private boolean isVideoType;

    private boolean isImageType;

    private boolean isMultiType;

    private String sender;

    private String fileSize;

    /**
     * Latest preview progress. releaseSession hands it back to the session manager when the
     * activity exits.
     */
    private int previewProgress;

    private PreviewSessionManager sessionManager;

    private String sessionId;

    private Bitmap thumbnail;

    private BaseFilePreviewInfo previewInfo;

    /**
     * fileNum comes straight from the preview info. apkNum, imageNum and videoNum are read only
     * when fileNum is at most 500 and otherwise stay 0.
     */
    private int fileNum;

    private int apkNum;

    private int imageNum;

    private int videoNum;

    private Handler handler;

    private HwImageView previewBack;

    private HwImageView mediaBack;

    private HwImageView backShape;

    private HwImageView mediaIcon;

    private LayoutInflater inflater;

    private AlertDialog cancelImportDialog;

    private HwImageView appImage;

    private boolean isWideColor;

    /**
     * Set by the preview dialog's negative button before it finishes, so PreviewDismissListener
     * does not decline the session a second time.
     */
    private boolean isImportHidden;

    /**
     * Last import progress received. It is replayed when the user backs out of the cancel-import
     * confirmation.
     */
    private int lastProgressSent;

    /**
     * Built once in initListeners and handed to the AlertDialog.Builder of each dialog; what a
     * listener does is set by its class, not by the field name.
     */
    private DialogInterface.OnClickListener previewAcceptListener;

    private DialogInterface.OnClickListener previewRejectListener;

    private DialogInterface.OnDismissListener previewDismissListener;

    private DialogInterface.OnClickListener acceptHideListener;

    private DialogInterface.OnClickListener acceptCancelListener;

    private DialogInterface.OnDismissListener acceptDismissListener;

    private DialogInterface.OnClickListener importHideListener;

    private DialogInterface.OnClickListener importCancelListener;

    private DialogInterface.OnDismissListener importDismissListener;

    private DialogInterface.OnClickListener cancelImportContinueListener;

    private DialogInterface.OnClickListener cancelImportCancelListener;

    private DialogInterface.OnDismissListener cancelImportDismissListener;

    private CloseDialogReceiver closeDialogReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the accepting flag survives recreation; the import and cancel-import flags restart
        // as false.
        if (savedInstanceState != null) {
            isAccepting = savedInstanceState.getBoolean(SAVE_ACCEPT_STATE);
        }
        Configuration config = getResources().getConfiguration();
        isWideColor = config.isScreenWideColorGamut();
        ElneDorLog.detailLog(TAG, "wide color", isWideColor);
        if (isWideColor) {
            setWideColor(getWindow());
        }
        // Hides non-system overlay windows drawn over this activity while the prompt is up.
        getWindow().setHideOverlayWindows(true);
        handler = new Handler();

        // requestWindowFeature has to run before any content is added, so it stays ahead of dialog
        // creation.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        ShareUiUtils.setTransparentBars(getWindow());

        // 关闭状态栏广播
        closeDialogReceiver = new CloseDialogReceiver();
        IntentFilter closeDialogfilter = new IntentFilter(CLOSE_SYSTEM_DIALOGS);
        // Exported because the close-system-dialogs broadcast comes from the system; onDestroy
        // unregisters it.
        registerReceiver(closeDialogReceiver, closeDialogfilter, Context.RECEIVER_EXPORTED);

        sessionManager = PreviewSessionManager.getInstance(this);
        // The callback is registered before the intent check, so even the early exit below goes
        // through releaseSession to clear it.
        sessionManager.setReceiveResultCallback(this);
        // The listener fields must exist before handleIntent builds a dialog, because each builder
        // takes the field values at that moment.
        initListeners();

        inflater = LayoutInflater.from(this);

        Intent intent = getIntent();
        if (intent == null) {
            releaseSession();
            finish();
            return;
        }

        // If the session id is unknown, previewInfo is null and initPreviewInfoData finishes the
        // activity.
        sessionId = IntentUtils.getStringExtra(intent, KEY_PREVIEW_SESSION_ID);
        previewInfo = sessionManager.getPreviewInfo(sessionId);
        initPreviewInfoData();
        handleIntent(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only isAccepting is saved. showPreviewDialog passes it back to setDialogType, so a
        // recreated prompt keeps the receiving text and its dismissal does not decline.
        if (isAccepting) {
            outState.putBoolean(SAVE_ACCEPT_STATE, true);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    // 横竖屏切换
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        ElneDorLog.detailLog(TAG, "onConfigurationChanged is land screen:", UiUtil.isLandscape(this));
        setDialogWindowAttrs();
        // The cancel-import dialog uses its own layout without image views, so overlap margins and
        // image sizes are recomputed only for the other dialogs, using the new orientation's
        // dimensions and aspect ratio.
        if (!isCancelImporting) {
            initOverlapView();
            initImageViewWidthAndHeight();
        }
    }

    /**
     * The dialog is built only once; repeated calls do nothing until onFinished or
     * onDestroy clears acceptDialog.
     */
    private void showAcceptDialog() {
        if (acceptDialog != null) {
            return;
        }
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setPositiveButton(
            getResources().getString(R.string.accept_info_hide), acceptHideListener);
        b.setNegativeButton(getResources()
                .getString(R.string.accept_info_cancel), acceptCancelListener);
        b.setOnDismissListener(acceptDismissListener);
        acceptDialog = b.create();

        // Inflates a fresh layout and points every shared view field (previewImage, infoText,
        // mediaIcon and the rest) at it, so the fields now belong to this dialog.
        View view = initPreviewInfoView();
        initPreviewImage();
        initOverlapView();
        // A null view means there was no inflater; initPreviewInfoView has already released the
        // session and finished.
        if (view == null) {
            return;
        }
        initProgressView(view);
        // Callers set isAccepting before calling, so getPreviewInfoText picks the receiving
        // wording here.
        infoText.setText(getPreviewInfoText());
        acceptDialog.setView(view, 0, 0, 0, 0);

        if (!isFinishing() && !isDestroyed() && !acceptDialog.isShowing()) {
            acceptDialog.show();
            // Sizing runs after show because resizeImageViews reads the scroll view's measured
            // width in a posted task that runs after layout.
            initImageViewWidthAndHeight();
        }
    }

    private void showCancelImportDialog() {
        ElneDorLog.detailLog(TAG, "Start create cancel import dialog.");
        // Builds a new dialog when none exists or the activity is going away. Otherwise the dialog
        // left from an earlier Cancel press is shown again with its existing view.
        if (cancelImportDialog == null || isFinishing() || isDestroyed()) {
            AlertDialog.Builder b = new AlertDialog.Builder(this);
            b.setPositiveButton(getResources().getString(R.string.continue_import_files),
                cancelImportContinueListener);
            b.setNegativeButton(
                    getResources().getString(R.string.cancel_import_files), cancelImportCancelListener);
            b.setOnDismissListener(cancelImportDismissListener);
            cancelImportDialog = b.create();

            initCancelImportView();

            if (!isFinishing() && !isDestroyed() && !cancelImportDialog.isShowing()) {
                ElneDorLog.detailLog(TAG, "Show cancel import dialog.");
                cancelImportDialog.show();
            }
        } else {
            cancelImportDialog.show();
        }
    }

    private void handleIntent(Intent intent) {
        // Extras are checked in a fixed order: preview progress beats import progress, which beats
        // cancel-import, and with none of them the prompt appears. For example, preview 30 and
        // import 80 together open the accept dialog at 30%.
        int previewProgress = IntentUtils.getIntExtra(intent, KEY_PREVIEW_PROGRESS, RECEIVE_PROGRESS_NONE);
        int importProgress = IntentUtils.getIntExtra(intent, KEY_IMPORT_PROGRESS, RECEIVE_PROGRESS_NONE);
        boolean cancelImport = IntentUtils.getBooleanExtra(intent, KEY_CANCEL_IMPORT, false);
        // 分类型弹框
        if (previewProgress != RECEIVE_PROGRESS_NONE) {
            this.previewProgress = previewProgress;
            // The mode is set before the dialog is built so the text and the dismiss listeners act
            // for that mode.
            setDialogType(true, false, false);
            showAcceptDialog();
            onPreviewProgress(previewProgress);
        } else if (importProgress != RECEIVE_PROGRESS_NONE) {
            setDialogType(false, true, false);
            showImportDialog();
            onProgress(importProgress);
        } else if (cancelImport) {
            setDialogType(false, false, true);
            showCancelImportDialog();
            // Cancels the notification that sent the cancel request when its id is given; -1 means
            // no id was passed.
            int notificationId = IntentUtils.getIntExtra(intent, KEY_NOTIFICATION_ID, -1);
            if (notificationId != -1) {
                ReceiverNotificationManager.getInstance(getApplicationContext()).getNotificationManager()
                    .cancel(notificationId);
            }
        } else {
            showPreviewDialog();
        }
    }

    private void showImportDialog() {
        ElneDorLog.detailLog(TAG, "Start create import dialog.");
        // The mode must already be importing here: dismissing the accept dialog fires
        // AcceptDismissListener, which finishes the activity unless isImporting is true. Every
        // caller runs setDialogType(false, true, false) first.
        if (acceptDialog != null) {
            acceptDialog.dismiss();
        }
        if (importDialog == null || isFinishing() || isDestroyed()) {
            AlertDialog.Builder b = new AlertDialog.Builder(this);
            b.setPositiveButton(
                getResources().getString(R.string.accept_info_hide), importHideListener);

            b.setNegativeButton(
                    getResources().getString(R.string.accept_info_cancel), importCancelListener);

            b.setOnDismissListener(importDismissListener);
            importDialog = b.create();

            View view = initPreviewInfoView();
            initPreviewImage();
            initOverlapView();
            if (view == null) {
                return;
            }
            initProgressView(view);
            infoText.setText(getPreviewInfoText());
            importDialog.setView(view, 0, 0, 0, 0);

            if (!isFinishing() && !isDestroyed() && !importDialog.isShowing()) {
                importDialog.show();
                initImageViewWidthAndHeight();
            }
        } else {
            // The reuse path keeps the old views, and only their sizes are recomputed for the
            // current orientation.
            importDialog.show();
            initImageViewWidthAndHeight();
        }
    }

    private void showPreviewDialog() {
        // Keeps a restored isAccepting and clears the other two flags. A second call changes only
        // the flags, because the dialog is built once.
        setDialogType(isAccepting, false, false);
        if (previewDialog != null) {
            return;
        }

        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setPositiveButton(
            getResources().getString(R.string.preview_info_accept), previewAcceptListener);
        b.setNegativeButton(getResources()
                .getString(R.string.preview_info_reject), previewRejectListener);
        b.setOnDismissListener(previewDismissListener);
        previewDialog = b.create();

        View view = initPreviewInfoView();
        initPreviewImage();
        initOverlapView();
        // inflater is assigned in onCreate before handleIntent runs, so initPreviewInfoView
        // returns a view here.
        previewDialog.setView(view, 0, 0, 0, 0);
        // 设置初始信息
        infoText.setText(getPreviewInfoText());
        if (!isFinishing() && !isDestroyed() && !previewDialog.isShowing()) {
            // Wide colour gamut is applied only to the activity window and to this preview dialog,
            // not to the accept or import dialogs.
            if (isWideColor) {
                ElneDorLog.detailLog(TAG, "Dialog set wide color");
                setWideColor(previewDialog.getWindow());
            }
            // The status bar collapse and the light vibration happen only when the prompt is
            // actually shown.
            ShareUtils.collapseStatusBar(getApplicationContext());
            VibratorUtil.vibrateSuccessLight(this);
            previewDialog.show();
            initImageViewWidthAndHeight();
        }
    }

    private String getPreviewInfoText() {
        String info;
        // While importing, the wording depends only on fileNum and ignores the content kind.
        if (isImporting) {
            return getResources().getQuantityString(R.plurals.importing_received_files, fileNum, fileNum);
        }

        // Each content kind uses a receiving string while accepting and a prompt string with the
        // sender otherwise. The plural form follows fileNum.
        if (isApkType) {
            if (isAccepting) {
                info = getResources().getString(R.string.receiving_app, fileSize);
            } else {
                String fileName = previewInfo.getFileName();
                info = getResources().getString(R.string.receive_app_info, sender, fileName, fileSize);
            }
            return info;
        } else if (isVideoType) {
            if (isAccepting) {
                String numberString = getResources().getQuantityString(R.plurals.vedio_number_receive, fileNum,
                        fileNum, fileNum);
                info = getResources().getString(R.string.receiving_files, numberString, fileSize);
            } else {
                String numberString = getResources().getQuantityString(R.plurals.vedio_number, fileNum, fileNum,
                        fileNum);
                info = getResources().getString(R.string.receive_vedio_info, sender, numberString, fileSize);
            }
            return info;
        } else if (isImageType) {
            if (isAccepting) {
                String numberString = getResources().getQuantityString(R.plurals.image_number_receive, fileNum,
                        fileNum, fileNum);
                info = getResources().getString(R.string.receiving_files, numberString, fileSize);
            } else {
                String numberString = getResources().getQuantityString(R.plurals.image_number, fileNum, fileNum,
                        fileNum);
                info = getResources().getString(R.string.receive_image_info, sender, numberString, fileSize);
            }
            return info;
        } else if (isMultiType) {
            if (isAccepting) {
                String numberString = getResources().getQuantityString(R.plurals.file_number_receive, fileNum,
                        fileNum, fileNum);
                info = getResources().getString(R.string.receiving_files, numberString, fileSize);
            } else {
                // The mixed-media prompt makes images and videos plural separately. For example,
                // imageNum 3 and videoNum 2 give a phrase for 3 images and one for 2 videos, plus
                // the total fileSize.
                String imgNumberString = getResources().getQuantityString(R.plurals.image_number, imageNum, imageNum,
                        imageNum);
                String videoNumberString = getResources().getQuantityString(R.plurals.vedio_number, videoNum, videoNum,
                        videoNum);
                info = getResources().getString(R.string.receive_media_info, sender, imgNumberString, videoNumberString,
                        fileSize);
            }
            return info;
        } else {
            // Plain files use this branch, as does media whose counts were not read (more than 500
            // files) or did not add up to fileNum.
            if (isAccepting) {
                String numberString = getResources().getQuantityString(R.plurals.file_number_receive, fileNum,
                        fileNum, fileNum);
                info = getResources().getString(R.string.receiving_files, numberString, fileSize);
            } else {
                String numberString = getResources().getQuantityString(R.plurals.file_number, fileNum, fileNum,
                        fileNum);
                info = getResources().getString(R.string.receive_files_info, sender, numberString, fileSize);
            }
            return info;
        }
    }

    private void handleCloseSystemDialogs() {
        // In any progress or confirmation mode the activity only leaves and sends no cancel. In
        // preview mode the session is declined, and the receiver then finishes the activity
        // itself.
        if (isAccepting || isImporting || isCancelImporting) {
            releaseSession();
            finish();
        } else {
            DataReport.reportCustomEvent(12);
            sessionManager.notifyDeclined(sessionId);
        }
    }

    private void initCancelImportView() {
        View cancelImportDialogView = null;
        if (inflater == null) {
            ElneDorLog.logError(TAG, "Init cancel import view return null !");
            releaseSession();
            finish();
            return;
        } else {
            // Uses a separate layout with no preview views, which is why the image sizing paths
            // skip the cancel-import mode.
            cancelImportDialogView = inflater.inflate(R.layout.layout_cancel_import_dialog, null);
        }
        cancelImportDialog.setView(cancelImportDialogView);
    }

    private void initListeners() {
        // Field names and class names do not line up. previewRejectListener gets
        // ImportHideListener (decline, mark hidden, finish), and acceptHideListener gets
        // PreviewRejectListener (leave without notifying the session manager).
        previewAcceptListener = new PreviewAcceptListener();

        previewRejectListener = new ImportHideListener();

        previewDismissListener = new PreviewDismissListener();

        acceptHideListener = new PreviewRejectListener();

        acceptCancelListener = new AcceptCancelListener();

        acceptDismissListener = new AcceptDismissListener();

        // The import dialog's positive button leaves while the import continues. Its negative
        // button opens the cancel-import confirmation.
        importHideListener = new ImportPositiveListener();

        importCancelListener = new ImportNegativeListener();

        importDismissListener = new ImportDismissListener();

        cancelImportContinueListener = new CancelImportPositiveListener();

        cancelImportCancelListener = new CancelImportNegativeListener();

        cancelImportDismissListener = new CancelImportDismissListener();
    }

    private void setDialogWindowAttrs() {
        // 获取dialog的LayoutParam
        Dialog targetDialog = null;
        // Picks the dialog for the current mode, in the order the flags are checked elsewhere:
        // accepting, importing, cancel-import, and otherwise the prompt.
        if (isAccepting) {
            targetDialog = acceptDialog;
        } else if (isImporting) {
            targetDialog = importDialog;
        } else if (isCancelImporting) {
            targetDialog = cancelImportDialog;
        } else {
            targetDialog = previewDialog;
        }

        if (targetDialog == null) {
            return;
        }
        Window win = targetDialog.getWindow();
        if (win == null) {
            return;
        }
        WindowManager.LayoutParams winParams = win.getAttributes();
        win.setAttributes(winParams);
    }

    // 获取预览UI
    private void initPreviewImage() {
        // The image area is hidden for plain files, during import, and for media without a
        // decodable thumbnail. An apk share stays visible even without a thumbnail because
        // showAppImage has a fallback icon.
        if (isFileType || isImporting || (thumbnail == null && !isApkType)) {
            previewContainer.setVisibility(View.GONE);
            previewImage.setVisibility(View.GONE);
            backShape.setVisibility(View.GONE);
        } else {
            if (isApkType) {
                showAppImage();
            } else if (isVideoType) {
                // Video shares add the media backdrop and icon on top of the thumbnail.
                mediaBack.setVisibility(View.VISIBLE);
                mediaIcon.setVisibility(View.VISIBLE);
                mediaBack.setImageDrawable(getResources().getDrawable(R.drawable.media_back, getTheme()));
            } else {
                // isImageType or isMultiType
                ElneDorLog.detailLog(TAG, "show imageType or mediaType");
            }
            previewImage.setImageBitmap(thumbnail);
            overlapImage.setImageBitmap(thumbnail);
        }
    }

    private void initImageViewWidthAndHeight() {
        // 检查预览信息界面UI不为空
        if (previewImage == null || previewBack == null || mediaBack == null || backShape == null
            || overlapImage == null || overlapBackShape == null || previewScroll == null) {
            ElneDorLog.logWarn(TAG, "initImageViewWidthAndHeight return");
            return;
        }
        // Posted to the scroll view so it runs after layout, when the measured width is known.
        previewScroll.post(() -> {
            resizeImageViews();
        });
        initScrollbarHeight();
    }

    private void initMediaType(int numMediaTotal) {
        ElneDorLog.logWarn(TAG, "mPreviewInfo is mediaType");
        // 获取媒体文件类型
        if (apkNum != 0) {
            isApkType = true;
        } else if (imageNum == numMediaTotal) {
            isImageType = true;
        } else if (videoNum == numMediaTotal) {
            isVideoType = true;
        } else {
            isMultiType = true;
        }
    }

    private void setOverlapImageMargin() {
        if (overlapImage == null || overlapBackShape == null) {
            return;
        }
        // The overlap image and its back shape get the same top margin so they stay aligned;
        // landscape uses its own dimension.
        int paddingTop = UiUtil.isLandscape(this) ? getResources().getDimensionPixelSize(
            R.dimen.overlap_image_land_margin_top) : getResources().getDimensionPixelSize(
            R.dimen.overlap_image_margin_top);
        ViewGroup.LayoutParams previewImageLp = overlapImage.getLayoutParams();
        if (previewImageLp instanceof RelativeLayout.LayoutParams) {
            ((RelativeLayout.LayoutParams) previewImageLp).setMargins(0, paddingTop, 0, 0);
        }
        ViewGroup.LayoutParams previewBackLp = overlapBackShape.getLayoutParams();
        if (previewBackLp instanceof RelativeLayout.LayoutParams) {
            ((RelativeLayout.LayoutParams) previewBackLp).setMargins(0, paddingTop, 0, 0);
        }
    }

    private void setContentPadding() {
        if (contentLayout == null) {
            return;
        }
        // Makes the same landscape or portrait choice as setOverlapImageMargin, applied as the
        // content layout's top padding.
        int paddingTop = UiUtil
            .isLandscape(this) ? getResources().getDimensionPixelSize(R.dimen.overlap_image_land_padding_top)
            : getResources().getDimensionPixelSize(R.dimen.overlap_image_padding_top);
        contentLayout.setPadding(0, paddingTop, 0, 0);
    }

    private void initOverlapView() {
        if (!isShowOverlap()) {
            return;
        }
        overlapImage.setVisibility(View.VISIBLE);
        // The overlap copy of the thumbnail is drawn at 30% opacity; initProgressView lowers it to
        // 10% once a progress ring is added.
        overlapImage.setAlpha(0.3f);
        overlapBackShape.setVisibility(View.VISIBLE);

        setContentPadding();
        setOverlapImageMargin();

        if (mediaIcon != null) {
            // Moves the media icon in from the left edge while the overlap layer is shown.
            int marLeft = getResources().getDimensionPixelSize(R.dimen.overlap_media_icon_margin_side);
            ViewGroup.LayoutParams layoutParams = mediaIcon.getLayoutParams();
            if (layoutParams instanceof RelativeLayout.LayoutParams) {
                ((RelativeLayout.LayoutParams) layoutParams).setMargins(marLeft, 0, 0, 0);
            }
        }
    }

    private View initPreviewInfoView() {
        if (inflater != null) {
            View view = inflater.inflate(R.layout.layout_previewinfo_display_content, null);
            previewImage = view.findViewById(R.id.previe_image);
            previewContainer = view.findViewById(R.id.preview_container);
            overlapImage = view.findViewById(R.id.overlap_image);
            overlapBackShape = view.findViewById(R.id.overlap_back_shape);
            contentLayout = view.findViewById(R.id.content_layout);
            previewScroll = view.findViewById(R.id.preview_scroll);
            infoText = view.findViewById(R.id.preview_info);
            previewBack = view.findViewById(R.id.preview_back);
            mediaBack = view.findViewById(R.id.media_back);
            backShape = view.findViewById(R.id.back_shape);
            mediaIcon = view.findViewById(R.id.media_icon);
            appImage = view.findViewById(R.id.app_image);
            scrollbarView = view.findViewById(R.id.scrollbar);
            // Ties the custom scrollbar to this layout's scroll view; initScrollbarHeight later
            // matches their heights.
            HwScrollbarHelper.bindScrollView(previewScroll, scrollbarView);
            return view;
        } else {
            ElneDorLog.detailLog(TAG, "initPreviewInfoView return null !");
        }
        // Reached only without an inflater; callers check for the null view.
        releaseSession();
        finish();
        return null;
    }

    private void initProgressView(View view) {
        previewContainer.setVisibility(View.VISIBLE);
        progressView = view.findViewById(R.id.accept_progress);
        CircleProgressView backgroundProgress = view.findViewById(R.id.accept_background_progress);
        // Two stacked rings: the background one is fixed at 100 in the back colour, and the
        // foreground one is advanced by updateProgress.
        backgroundProgress.setProgress(PROGRESS_VALUE_MAX_ALL);
        backgroundProgress.setBackColor(getResources().getColor(R.color.back_progress, getTheme()));
        backgroundProgress.setStroke(15.0f);
        backgroundProgress.setVisibility(View.VISIBLE);

        progressView.setStroke(15.0f);
        progressView.setVisibility(View.VISIBLE);

        progressValueText = view.findViewById(R.id.progress_value);
        progressValueText.setVisibility(View.VISIBLE);

        // The thumbnail and media icon are dimmed to 20% under the ring.
        previewImage.setAlpha(0.2f);
        mediaIcon.setAlpha(0.2f);
        if (isShowOverlap()) {
            previewBack.setVisibility(View.VISIBLE);
            overlapImage.setAlpha(0.1f);
        }
    }

    private void initPreviewInfoData() {
        if (previewInfo == null) {
            releaseSession();
            finish();
            return;
        }
        // Formatter turns the byte count into a localized size string, which is reused unchanged
        // in every text variant.
        fileSize = Formatter.formatFileSize(this, previewInfo.getFileSize());
        fileNum = previewInfo.getFileNum();
        sender = previewInfo.getSender();
        if (previewInfo instanceof MediaPreviewInfo) {
            MediaPreviewInfo mPreviewInfo = (MediaPreviewInfo) previewInfo;
            if (mPreviewInfo.getThumbnail() != null) {
                byte[] thumbnailData = mPreviewInfo.getThumbnail();
                // decodeByteArray returns null for data it cannot decode, which leaves thumbnail
                // null and hides the image area.
                thumbnail = BitmapFactory.decodeByteArray(thumbnailData, 0, thumbnailData.length);
            }
            // 最多包含500个文件的统计
            if (fileNum <= 500) {
                apkNum = mPreviewInfo.getApkNum();
                imageNum = mPreviewInfo.getImageNum();
                videoNum = mPreviewInfo.getVideoNum();
                int numMediaTotal = apkNum + imageNum + videoNum;
                ElneDorLog
                    .logWarn(TAG, "apkNum = " + apkNum + ", imageNum = " + imageNum + ", videoNum = " + videoNum
                        + ", totalNum = " + numMediaTotal);
                // For example, fileNum 6 with imageNum 4 and videoNum 1 gives a total of 5, which
                // is not 6, so no media kind is chosen and the generic file text is used.
                if (numMediaTotal == fileNum) {
                    initMediaType(numMediaTotal);
                } else {
                    ElneDorLog.logInfo(TAG, "sharing multiple albums");
                }
            }
        } else {
            ElneDorLog.logWarn(TAG, "mPreviewInfo is fileType");
            isFileType = true;
        }
    }

    private boolean isShowOverlap() {
        // 非文件 非安装包 非导入 非仅预览一个文件
        return !isFileType && !isApkType && fileNum > 1 && !isImporting && thumbnail != null;
    }

    private void scrollToBottom() {
        previewScroll.fullScroll(ScrollView.FOCUS_DOWN);
    }

    private void resizeImageViews() {
        // The width is the scroll view's measured width minus the dialog side padding. For
        // example, 1000 px with 48 px of padding gives 952 px for the main image views.
        int itemMargin = getResources().getDimensionPixelOffset(R.dimen.dialog_padding_start_and_end);
        int realWidth = previewScroll.getMeasuredWidth() - itemMargin;
        ElneDorLog.detailLog(TAG, "realWidth = ", realWidth);
        setImageViewSize(previewImage, realWidth, false);
        setImageViewSize(mediaBack, realWidth, false);
        setImageViewSize(backShape, realWidth, false);
        setImageViewSize(previewBack, realWidth, false);
        setImageViewSize(overlapImage, realWidth, true);
        setImageViewSize(overlapBackShape, realWidth, true);
        if (infoText != null) {
            // Scrolls to the bottom once the text has been laid out, so the info text stays in
            // view after resizing.
            infoText.post(() -> {
                scrollToBottom();
            });
        }
    }

    private void startImport() {
        ElneDorLog.detailLog(TAG, "Start create import dialog.");
        // The flag is set before showImportDialog, as that method requires, and progress 0 resets
        // the ring.
        setDialogType(false, true, false);
        showImportDialog();
        onProgress(0);
    }

    private void updateProgress(int progress) {
        // Both are null until a progress layout has been built, so earlier progress values are not
        // shown.
        if (progressView != null && progressValueText != null) {
            progressView.setProgress(progress);
            NumberFormat percent = NumberFormat.getPercentInstance();
            // The value is scaled to a fraction for the percent formatter. For example, 45 becomes
            // 0.45, shown as "45%" in an English locale.
            progressValueText.setText(percent.format((float) progress / (float) PROGRESS_VALUE_MAX_ALL));
        }
    }

    // 同步预览进度并解除回调
    private void releaseSession() {
        if (sessionManager != null) {
            // The sync is skipped when the progress is the sentinel, which is why onFinished and
            // onFailed reset previewProgress first.
            if (!TextUtils.isEmpty(sessionId) && previewProgress != RECEIVE_PROGRESS_NONE && previewInfo != null) {
                sessionManager.showPreviewProgressChanged(sessionId, previewProgress, previewInfo, false, true);
            }
            // From here on, session callbacks no longer reach this activity. A second call only
            // repeats the sync and the clearing.
            sessionManager.setReceiveResultCallback(null);
        }
    }

    private void releaseListeners() {
        // Only clears these fields, called from onDestroy after the dialogs are dismissed.
        if (previewAcceptListener != null) {
            previewAcceptListener = null;
        }
        if (previewRejectListener != null) {
            previewRejectListener = null;
        }
        if (previewDismissListener != null) {
            previewDismissListener = null;
        }
        if (acceptHideListener != null) {
            acceptHideListener = null;
        }
        if (acceptCancelListener != null) {
            acceptCancelListener = null;
        }
        if (acceptDismissListener != null) {
            acceptDismissListener = null;
        }
        if (importHideListener != null) {
            importHideListener = null;
        }
        if (importCancelListener != null) {
            importCancelListener = null;
        }
        if (importDismissListener != null) {
            importDismissListener = null;
        }
        if (cancelImportContinueListener != null) {
            cancelImportContinueListener = null;
        }
        if (cancelImportCancelListener != null) {
            cancelImportCancelListener = null;
        }
        if (cancelImportDismissListener != null) {
            cancelImportDismissListener = null;
        }
    }

    private void setDialogType(boolean accept, boolean importing, boolean cancelImport) {
        // callers pass at most one true value, and all false selects the prompt mode.
        isAccepting = accept;
        isImporting = importing;
        isCancelImporting = cancelImport;
    }

    private void setImageViewSize(HwImageView targetView, int realWidth, boolean reserve) {
        ViewGroup.LayoutParams params = targetView.getLayoutParams();
        // Reserve views (the overlap layers) take 90% of the width. For example, 600 px gives 540
        // px, then a height of 270 px in landscape (2:1) or 360 px in portrait (3:2). A
        // non-reserve view gets 300 px or 400 px.
        if (!reserve) {
            params.width = realWidth;
        } else {
            params.width = (int) (realWidth * 0.9f);
        }
        if (UiUtil.isLandscape(this)) {
            // 横屏宽:高=2:1
            params.height = (int) (params.width * 0.5f);
        } else {
            // 竖屏宽:高=3:2
            params.height = (int) (params.width * 0.6666667f);
        }
        targetView.setLayoutParams(params);
        // In landscape every resized view also scrolls the preview to its bottom.
        if (UiUtil.isLandscape(this)) {
            previewScroll.fullScroll(ScrollView.FOCUS_DOWN);
        }
    }

    private void initScrollbarHeight() {
        ViewGroup.LayoutParams params = scrollbarView.getLayoutParams();
        // Before the first layout the scroll view's height may still be 0, so the listener below
        // keeps copying it.
        params.height = previewScroll.getHeight();
        scrollbarView.setLayoutParams(params);
        previewScroll.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            boolean firstLayout = false;

            @Override
            public void onGlobalLayout() {
                // The listener removes itself the second time the heights match. If heights differ
                // on layout 1, they are copied; on layout 2 they match and firstLayout is set; on
                // layout 3 they match again and the listener is removed.
                if (previewScroll.getHeight() == scrollbarView.getHeight()) {
                    if (firstLayout) {
                        previewScroll.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                    firstLayout = true;
                    return;
                }
                ViewGroup.LayoutParams params = scrollbarView.getLayoutParams();
                params.height = previewScroll.getHeight();
                scrollbarView.setLayoutParams(params);
            }
        });
    }

    private void setWideColor(Window win) {
        // Only windows that exist are switched; a null window is logged and left as is.
        if (win != null) {
            win.setColorMode(ActivityInfo.COLOR_MODE_WIDE_COLOR_GAMUT);
        } else {
            ElneDorLog.logWarn(TAG, "setwidecolor win null");
        }
    }

    private void showAppImage() {
        previewImage.setVisibility(View.GONE);
        backShape.setVisibility(View.GONE);
        // The app icon is shown only on the prompt; while accepting it is not made visible and the
        // progress ring takes its place.
        if (!isAccepting) {
            appImage.setVisibility(View.VISIBLE);
            if (thumbnail != null) {
                appImage.setImageBitmap(thumbnail);
            } else {
                appImage.setImageDrawable(getResources()
                    .getDrawable(R.drawable.hidisk_icon_application_grid_local, getTheme()));
            }
        }
    }

    private void postProgress(int progress) {
        // handler was created in onCreate on the main thread, so updateProgress touches the views
        // there whatever thread the session manager calls from.
        handler.post(() -> updateProgress(progress));
    }

    private class PreviewAcceptListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            ElneDorLog.detailLog(TAG, "mIsShowAcceptDialog = true");
            // Accepting is set before the prompt is dismissed so PreviewDismissListener does not
            // decline; the accept dialog then replaces the prompt.
            setDialogType(true, false, false);
            DataReport.reportCustomEvent(11);
            sessionManager.notifyAccepted(sessionId);
            previewDialog.dismiss();
            showAcceptDialog();
        }
    }

    /**
     * This runs on every dismissal of the preview dialog, including back and outside touches.
     * Unless accepting, already declined by the negative button, or the activity is already
     * finishing, the session is declined here.
     */
    private class PreviewDismissListener implements DialogInterface.OnDismissListener {
        @Override
        public void onDismiss(DialogInterface dialog) {
            if (!isAccepting && !isFinishing()) {
                ElneDorLog.logWarn(TAG, "PreviewDialog on Dismiss");
                if (!isImportHidden) {
                    DataReport.reportCustomEvent(12);
                    sessionManager.notifyDeclined(sessionId);
                    releaseSession();
                    isImportHidden = false;
                    finish();
                }
            }
        }
    }

    private class ImportHideListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Declines the way the dismiss path does, then marks the decline as done so the
            // dismissal that follows does not repeat it.
            DataReport.reportCustomEvent(12);
            sessionManager.notifyDeclined(sessionId);
            releaseSession();
            isImportHidden = true;
            finish();
        }
    }

    private class AcceptDismissListener implements DialogInterface.OnDismissListener {
        @Override
        public void onDismiss(DialogInterface dialog) {
            // Staying in importing mode lets showImportDialog dismiss this dialog without ending
            // the activity. Any other dismissal ends the activity without sending a cancel.
            if (!isImporting) {
                releaseSession();
                finish();
            }
        }
    }

    private class AcceptCancelListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Cancels the running receive; event 14 is also reported when the cancel-import
            // confirmation is accepted.
            DataReport.reportCustomEvent(14);
            sessionManager.notifyCancelled(sessionId);
            releaseSession();
            finish();
        }
    }

    private class PreviewRejectListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Used as the accept dialog's positive button. It leaves without notifying the session
            // manager, only clearing the callback.
            releaseSession();
            finish();
        }
    }

    private class ImportPositiveListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            ElneDorLog.detailLog(TAG, "Import positive click listener.");
            // Leaves the import dialog while the import goes on; no cancel is sent.
            releaseSession();
            finish();
        }
    }

    private class ImportNegativeListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            ElneDorLog.detailLog(TAG, "Import negative click listener.");
            // Switches to cancel-import before dismissing, so ImportDismissListener keeps the
            // activity alive for the confirmation.
            setDialogType(false, false, true);
            if (importDialog != null) {
                ElneDorLog.detailLog(TAG, "Import dialog dismiss.");
                importDialog.dismiss();
            }
            showCancelImportDialog();
        }
    }

    private class ImportDismissListener implements DialogInterface.OnDismissListener {
        @Override
        public void onDismiss(DialogInterface dialog) {
            ElneDorLog.detailLog(TAG, "Import dialog dismiss listener.");
            // Ends the activity on any import-dialog dismissal except the switch to the
            // confirmation.
            if (!isCancelImporting) {
                releaseSession();
                finish();
            }
        }
    }

    private class CancelImportPositiveListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            ElneDorLog.detailLog(TAG, "Cancel import positive click listener.");
            // Switches back to importing before dismissing so CancelImportDismissListener does not
            // finish. onProgress then redraws the reused import dialog at the last value received,
            // for example 62% instead of 0.
            setDialogType(false, true, false);
            if (cancelImportDialog != null) {
                cancelImportDialog.dismiss();
            }
            showImportDialog();
            onProgress(lastProgressSent);
        }
    }

    private class CancelImportNegativeListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            ElneDorLog.detailLog(TAG, "Cancel import negative click listener.");
            // The cancel is confirmed, so the session manager is told to cancel and the activity
            // closes.
            DataReport.reportCustomEvent(14);
            sessionManager.notifyCancelled(sessionId);
            releaseSession();
            finish();
        }
    }

    private class CancelImportDismissListener implements DialogInterface.OnDismissListener {
        @Override
        public void onDismiss(DialogInterface dialog) {
            ElneDorLog.detailLog(TAG, "Cancel import dialog dismiss listener.");
            // Ends the activity unless the dismissal is the switch back to the import dialog.
            if (!isImporting) {
                releaseSession();
                finish();
            }
        }
    }

    @Override
    public void onShowNotification(Context context) {
        ElneDorLog.detailLog(TAG, "Start import data.");
        // Posted so that startImport builds and shows dialogs on the main thread.
        handler.post(() -> {
                startImport();
            }
        );
    }

    @Override
    public void onFailed(int errorCode) {
        ElneDorLog.logWarn(TAG, "send fail : errCode = " + errorCode);
        // Any code other than -2002 opens FailResultActivity with the code under
        // "acceptErrorCode"; -2002 just closes.
        if(errorCode != -2002) {
            Intent intent = new Intent(this, FailResultActivity.class);
            intent.putExtra(ACCEPT_ERROR_CODE, errorCode);
            startActivity(intent);
        }
        // Reset so releaseSession does not push a stale preview progress after a failure.
        previewProgress = RECEIVE_PROGRESS_NONE;
        releaseSession();
        finish();
    }


    @Override
    public void onPreviewProgress(int progress) {
        // Stored so that releaseSession can hand the last value back on exit.
        previewProgress = progress;
        postProgress(progress);
    }

    @Override
    public void onProgress(int progress) {
        postProgress(progress);
        // Stored so the cancel-import confirmation can restore the ring when the user continues.
        lastProgressSent = progress;
    }

    @Override
    public void onFinished() {
        // Nulling acceptDialog lets onDestroy skip it.
        if (acceptDialog != null) {
            acceptDialog.dismiss();
            acceptDialog = null;
        }
        previewProgress = RECEIVE_PROGRESS_NONE;
        releaseSession();
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The cancel-import layout has no image views to size.
        if (!isCancelImporting) {
            initImageViewWidthAndHeight();
        }
    }

    @Override
    protected void onDestroy() {
        ElneDorLog.detailLog(TAG, "onDestory");
        // Every dialog is dismissed and dropped before super.onDestroy, so no dialog window
        // outlives the activity.
        if (previewDialog != null) {
            previewDialog.dismiss();
            previewDialog = null;
        }

        if (acceptDialog != null) {
            acceptDialog.dismiss();
            acceptDialog = null;
        }

        if (importDialog != null) {
            importDialog.dismiss();
            importDialog = null;
        }

        if (cancelImportDialog != null) {
            cancelImportDialog.dismiss();
            cancelImportDialog = null;
        }

        if (closeDialogReceiver != null) {
            // Pairs with the registerReceiver call in onCreate, which runs before any early exit.
            unregisterReceiver(closeDialogReceiver);
        }

        releaseListeners();
        // The app image is released only when a decoded thumbnail was set on it.
        if (appImage != null && thumbnail != null) {
            ShareUiUtils.releaseImageView(appImage);
            appImage = null;
        }
        super.onDestroy();
    }

    class CloseDialogReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the "homekey" and "recentapps" reasons act; any other reason, or a missing one,
            // leaves the dialogs up.
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if (CLOSE_SYSTEM_DIALOGS.equals(action)) {
                String reason = IntentUtils.getStringExtra(intent, SYSTEM_DIALOG_REASON_KEY);
                if (reason != null) {
                    if ("homekey".equals(reason)) {
                        ElneDorLog.detailLog(TAG, "HOME KEY");
                        // handleCloseSystemDialogs may already have finished the activity;
                        // releaseSession and finish are repeated regardless, so in prompt mode the
                        // decline is followed by leaving.
                        PreviewInfoActivity.this.handleCloseSystemDialogs();
                        PreviewInfoActivity.this.releaseSession();
                        PreviewInfoActivity.this.finish();
                    } else if ("recentapps".equals(reason)) {
                        ElneDorLog.detailLog(TAG, "RECENT APPS");
                        PreviewInfoActivity.this.handleCloseSystemDialogs();
                        PreviewInfoActivity.this.releaseSession();
                        PreviewInfoActivity.this.finish();
                    } else {
                        ElneDorLog.detailLog(TAG, "Nothing To Do");
                    }
                }
            }
        }
    }
}
