/*
 * Shows a non-cancelable system-alert dialog and reports the answer through
 * UiUtil.openHnsyncWithPrompt, with 1 as the first argument for the confirm button and 0 when the
 * dialog closes another way. While it is open, an observer registered for all users on the global
 * instantshare_state setting posts to ShareStateHandler. The handler closes the dialog without a 0
 * report. dismissHandled is the shared flag that keeps the dismiss listener from reporting after a
 * confirm or an observed change. onDestroy dismisses the dialog and unregisters the observer.
 */
package com.hihonor.android.elnedor.ui.hnsync;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.hihonor.android.elnedor.common.IntentUtils;
import com.hihonor.android.instantshare.R;

import app.capsule.UiStateObserver;

import java.lang.ref.WeakReference;

import app.elnedor.utils.ElneDorLog;

public class PermissionRequestPromptActivity extends Activity {
    private static final String TAG = "PermissionRequestPromptActivity";
    private static final int MSG_SHARE_STATE_CHANGE = 1;
    private AlertDialog dialog;
    private DialogInterface.OnClickListener positiveListener = new PositiveClickListener();
    private DialogInterface.OnClickListener negativeListener = new NegativeClickListener();
    private DialogInterface.OnDismissListener dismissListener = new DismissListener();
    private int shareState;
    /**
     * Set after show and cleared in onDismiss; stops showDialog from stacking a second dialog.
     */
    private boolean dialogShowing = false;
    /**
     * True once the outcome was already reported or the dialog was closed by a setting change;
     * DismissListener then skips the 0 report.
     */
    private boolean dismissHandled = false;
    private Handler handler;
    private UiStateObserver shareStateObserver;

    /**
     * Holds the activity only weakly, so a queued message does not keep a destroyed activity
     * reachable; messages arriving after collection are dropped.
     */
    private static class ShareStateHandler extends Handler {
        private final WeakReference<PermissionRequestPromptActivity> activityRef;

        ShareStateHandler(PermissionRequestPromptActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            PermissionRequestPromptActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case MSG_SHARE_STATE_CHANGE:
                    ElneDorLog.logInfo(TAG, "MSG_SHARE_STATE_CHANGE: " + msg.arg1);
                    // Only what equal to 1 is handled: it closes the dialog through dismissDialog,
                    // which marks the dismiss as handled first.
                    activity.dismissDialog();
                    break;
                default:
                    ElneDorLog.logError(TAG, "Exception case during handleMessage");
                    break;
            }
        }
    }

    private class PositiveClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            UiUtil.openHnsyncWithPrompt(getApplicationContext(), 1, 1);
            // Set before finish so the dismiss that follows does not also report 0.
            dismissHandled = true;
            PermissionRequestPromptActivity.this.finish();
        }
    }

    private class NegativeClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            PermissionRequestPromptActivity.this.finish();
        }
    }

    private class DismissListener implements DialogInterface.OnDismissListener {
        @Override
        public void onDismiss(DialogInterface dialogInterface) {
            ElneDorLog.debugLog(TAG, "OnDismiss");
            if (!dismissHandled) {
                UiUtil.openHnsyncWithPrompt(getApplicationContext(), 0, 1);
            }
            dialogShowing = false;
            PermissionRequestPromptActivity.this.finish();
        }
    }

    private void showDialog() {
        if (!dialogShowing) {
            View view = LayoutInflater.from(PermissionRequestPromptActivity.this)
                .inflate(R.layout.layout_settings_dialog_prompt, null);
            // Built on the application context, and the window is given the system alert type so
            // it does not depend on this activity's window token.
            AlertDialog.Builder builder = new AlertDialog.Builder(getApplication(),
                33947691);
            builder.setTitle(R.string.alert_note_title);
            builder.setView(view);
            builder.setPositiveButton(getResources().getString(R.string.hnsync_btn_confirm),
                positiveListener);
            // Cancel has no listener, so a tap only closes the dialog and DismissListener reports
            // 0.
            builder.setNegativeButton(getResources().getString(R.string.cancel), null);
            builder.setOnDismissListener(dismissListener);
            // Back and outside touches cannot close it. That leaves the two buttons, a share-state
            // change or onDestroy.
            builder.setCancelable(false);
            dialog = builder.create();
            Window window = dialog.getWindow();
            if (window != null) {
                window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            }
            dialog.show();
            dialogShowing = true;
        }
    }

    private void dismissDialog() {
        // The flag must be set before dismiss, because onDismiss reads it.
        dismissHandled = true;
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ElneDorLog.debugLog(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        showDialog();

        handler = new ShareStateHandler(this);
        Intent intent = getIntent();
        shareState = IntentUtils.getIntExtra(intent, "share_state",
            -1);

        // The observer is created once and posts to the handler made just above, so the handler
        // must exist first.
        if (shareStateObserver == null) {
            shareStateObserver = new UiStateObserver(this, handler);
            UiUtil.registerObserverForAllUsers(this, shareStateObserver,
                Settings.Global.getUriFor("instantshare_state"));
        }
    }

    @Override
    protected void onDestroy() {
        ElneDorLog.debugLog(TAG, "onDestroy");
        // If the dialog is still open, this dismiss reports 0 unless handled. Unregistering stops
        // further posts to the handler.
        if (dialog != null) {
            dialog.dismiss();
        }
        UiUtil.unregisterInstantShareObserver(this, shareStateObserver);
        shareStateObserver = null;
        super.onDestroy();
    }
}
