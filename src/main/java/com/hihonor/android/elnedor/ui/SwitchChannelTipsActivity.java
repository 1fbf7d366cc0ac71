/*
 * Shows a tips dialog controlled by the "OpType" extra. 0 shows it unless it is already showing, 1
 * closes it, and negative values are ignored, although a new instance finishes at once. A handler
 * on its own thread closes the dialog 10 seconds after it appears. The OK button can save a "do
 * not show again" choice through BrandComUtils. ShareTaskManager's switch-channel-tips flag is set
 * to TRUE when the dialog shows and back to FALSE in onDestroy.
 */
package com.hihonor.android.elnedor.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;

import app.brand.BrandComUtils;
import app.elnedor.utils.ElneDorLog;

import com.hihonor.android.instantshare.R;

import share.task.ShareTaskManager;

import widget.CheckBoxView;

public class SwitchChannelTipsActivity extends Activity {
    private static final String TAG = "SwitchChannelTipsActivity";

    private static final int HAND_DELAY_QUIT_DIALOG_EVENT = 1;

    /**
     * Auto-close delay in milliseconds: 10000 is 10 seconds.
     */
    private static final int DIALOG_DELAY_QUIT_DISPLAY_DURATION = 10000;

    /**
     * Created once by initMsgHandler and stopped in onDestroy; handler uses its looper, so a timed
     * close runs on this thread and not on the main thread.
     */
    private HandlerThread handlerThread;

    private Handler handler;

    private Dialog dialog;

    private CheckBoxView checkBox;

    /**
     * Set to true after show and false in quitDialog; for OpType 0 it blocks a second dialog from
     * opening on top of the first.
     */
    private boolean isShowing = false;

    /**
     * Does nothing if already set up. It must run before showDialog, which uses handler without a
     * null check; onNewIntent relies on onCreate having called it.
     */
    private void initMsgHandler() {
        if (handler != null) {
            ElneDorLog.logWarn(TAG, "initMsgHandler: has init.");
            return;
        }
        ElneDorLog.logInfo(TAG, "initMsgHandler.");
        handlerThread = new HandlerThread("SwitchChannelTipsHandlerThread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == HAND_DELAY_QUIT_DIALOG_EVENT) {
                    ElneDorLog.logInfo(TAG, "handleMessage: HAND_DELAY_QUIT_DIALOG_EVENT.");
                    quitDialog();
                }
            }
        };
    }

    /**
     * Reached from the button, the dismiss listener, the timer, OpType 1 and onDestroy's dismiss,
     * so it can run more than once for a single dialog. Clearing the pending timer stops a later
     * close from firing.
     */
    private void quitDialog() {
        if (handler != null && handler.hasMessages(HAND_DELAY_QUIT_DIALOG_EVENT)) {
            handler.removeMessages(HAND_DELAY_QUIT_DIALOG_EVENT);
        }
        ElneDorLog.logInfo(TAG, "[SwitchChannelTipsTag] quitDialog");
        isShowing = false;
        finishAndRemoveTask();
    }

    private void showDialog() {
        ElneDorLog.logInfo(TAG, "[SwitchChannelTipsTag] showDialog");
        View view = LayoutInflater.from(this).inflate(R.layout.switch_channel_tips_dialog, null);
        checkBox = view.findViewById(R.id.not_show_again_checkbox);
        // When the layout has no checkbox, the activity ends before any dialog, timer or flag is
        // set.
        if (checkBox == null) {
            ElneDorLog.logError(TAG, "showDialog: mCheckBox is null.");
            finishAndRemoveTask();
            return;
        }
        dialog = new AlertDialog.Builder(this, 33947691).setView(view)
            .setPositiveButton(R.string.hnsync_recsys_tip_known, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The checkbox is read when the button is clicked; when unchecked, the saved
                    // preference is left as it is.
                    boolean isNotNeedShowAgain = SwitchChannelTipsActivity.this.checkBox.isChecked();
                    ElneDorLog.logInfo(TAG,
                        "[SwitchChannelTipsTag] showDialog: onClick: isNotNeedShowAgain: " + isNotNeedShowAgain);
                    if (isNotNeedShowAgain) {
                        BrandComUtils.setNotShowSwitchChannelDialog(getApplicationContext());
                    }
                    quitDialog();
                }
            }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    ElneDorLog.logInfo(TAG, "[SwitchChannelTipsTag] showDialog: onDismiss");
                    quitDialog();
                }
            }).create();
        dialog.show();
        isShowing = true;
        ShareTaskManager.getInstance().setSwitchChannelTips(Boolean.TRUE);
        // Removing any pending close first means the 10-second window starts over from this show.
        if (handler.hasMessages(HAND_DELAY_QUIT_DIALOG_EVENT)) {
            handler.removeMessages(HAND_DELAY_QUIT_DIALOG_EVENT);
        }
        handler.sendEmptyMessageDelayed(HAND_DELAY_QUIT_DIALOG_EVENT, DIALOG_DELAY_QUIT_DISPLAY_DURATION);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent == null) {
            ElneDorLog.logWarn(TAG, "onCreate: intent is null");
            finishAndRemoveTask();
            return;
        }
        // A missing extra gives -1, which counts as a negative value.
        int opType = intent.getIntExtra("OpType", -1);
        ElneDorLog.logInfo(TAG, "[SwitchChannelTipsTag] onCreate: opType: " + opType + ", isShowing: " + isShowing);
        if (opType < 0) {
            if (!isShowing) {
                finishAndRemoveTask();
            }
            return;
        }
        initMsgHandler();
        // OpType 0 while the dialog is showing, and any value above 1, only make sure the handler
        // exists.
        if (opType == 0 && !isShowing) {
            showDialog();
        } else if (opType == 1) {
            quitDialog();
        }
    }

    @Override
    protected void onDestroy() {
        ElneDorLog.logInfo(TAG, "onDestroy");
        // The flag is reset even when no dialog was ever shown.
        ShareTaskManager.getInstance().setSwitchChannelTips(Boolean.FALSE);
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (handlerThread != null) {
            // Stopping the looper also drops a close message that is still pending.
            handlerThread.quit();
            handlerThread = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent == null) {
            ElneDorLog.logWarn(TAG, "onNewIntent: intent is null");
            return;
        }
        int opType = intent.getIntExtra("OpType", -1);
        ElneDorLog.logInfo(TAG, "[SwitchChannelTipsTag] onNewIntent: opType: " + opType + ", isShowing: " + isShowing);
        if (opType < 0) {
            return;
        }
        if (opType == 0 && !isShowing) {
            showDialog();
        } else if (opType == 1) {
            quitDialog();
        }
    }
}
