/*
 * Shows a confirm dialog that offers to restore the app whose path comes in the "app_path" extra.
 * Restore calls PackageManagerEx.scanInstallApk and, on success, jumps to the file manager.
 * Cancel, dismissing the dialog and pausing the activity all finish it. The isFinishing checks
 * stop finish from being called again when several of these paths run one after another.
 */
package com.hihonor.android.elnedor.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import app.elnedor.utils.ElneDorLog;
import app.elnedor.utils.ShareUiUtils;

import com.hihonor.android.app.PackageManagerEx;
import com.hihonor.android.instantshare.R;

public class RestoreAppDialogActivity extends Activity {
    private static final String TAG = "RestoreAppDialogActivity";

    /**
     * Becomes null when the intent has no "app_path"; doRestoreApp treats null and empty the same
     * way through TextUtils.isEmpty.
     */
    private String appPath = "";

    private AlertDialog dialog;

    private DialogInterface.OnDismissListener dismissListener;

    /**
     * Finishes the activity whenever the dialog goes away, including the dismiss that onDestroy
     * itself triggers; the isFinishing check keeps that from calling finish twice.
     */
    private class DialogDismissListener implements DialogInterface.OnDismissListener {
        private DialogDismissListener() {
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            if (!RestoreAppDialogActivity.this.isFinishing()) {
                RestoreAppDialogActivity.this.finish();
            }
        }
    }

    private void onCancelClicked(DialogInterface dialog, int whichButton) {
        if (!RestoreAppDialogActivity.this.isFinishing()) {
            RestoreAppDialogActivity.this.finish();
        }
    }

    /**
     * restoreApp already finishes the activity, so the check here usually finds it finishing.
     */
    private void onRestoreClicked(DialogInterface dialog, int whichButton) {
        restoreApp();
        if (!RestoreAppDialogActivity.this.isFinishing()) {
            RestoreAppDialogActivity.this.finish();
        }
    }
    /**
     * 恢复应用
     */
    private void restoreApp() {
        if (doRestoreApp()) {
            ShareUiUtils.jumpToHidisk();
        } else {
            ElneDorLog.logWarn(TAG, "doAgreeRestoreApp fail ");
        }
        if (!isFinishing()) {
            finish();
        }
    }

    /**
     * 进行应用恢复
     */
    private boolean doRestoreApp() {
        if (TextUtils.isEmpty(appPath)) {
            ElneDorLog.logWarn(TAG, "restore app path is invalid");
            return false;
        }
        // The result is returned unchanged; false makes restoreApp log a warning and skip the
        // jump.
        boolean isSucceed = PackageManagerEx.scanInstallApk(appPath);
        ElneDorLog.logInfo(TAG, "restore app isSucceed " + isSucceed);
        return isSucceed;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appPath = "";
        Intent appIntent = getIntent();
        if (appIntent != null) {
            appPath = appIntent.getStringExtra("app_path");
        }
        dismissListener = new DialogDismissListener();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.restore_filemanager_msg));
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> onCancelClicked(dialog, which));
        builder.setPositiveButton(R.string.restore, (dialog, which) -> onRestoreClicked(dialog, which));
        builder.setOnDismissListener(dismissListener);
        dialog = builder.create();
        dialog.show();
    }

    @Override
    protected void onDestroy() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!isFinishing()) {
            finish();
        }
    }
}
