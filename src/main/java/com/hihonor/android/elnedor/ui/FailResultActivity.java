/*
 * Shows one failure dialog for a receive error and finishes as soon as the user leaves it: the
 * neutral button, any dismissal and onPause all call finish(). onCreate reads the acceptErrorCode
 * extra, defaulting to 0, and showFailDialog picks the message from it. onDestroy dismisses the
 * dialog and clears the field.
 */
package com.hihonor.android.elnedor.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.hihonor.android.elnedor.common.IntentUtils;
import com.hihonor.android.instantshare.R;
import com.hihonor.uikit.phone.hwtextview.widget.HwTextView;

import app.elnedor.utils.ElneDorLog;
import app.elnedor.utils.ShareUiUtils;

public class FailResultActivity extends Activity {
    /**
     * Non-null once built, and showFailDialog returns early while it is set, so each activity
     * instance builds at most one dialog.
     */
    private AlertDialog failDialog;

    private DialogInterface.OnClickListener neutralClickListener;

    private DialogInterface.OnDismissListener dismissListener;

    /**
     * Example: -2012 shows the no-space text, 2004 keeps the layout's own text, and any other
     * code, including the default 0, shows the generic failure text.
     */
    private void showFailDialog(int errorCode) {
        ElneDorLog.detailLog("HnFailResultActivity", "createFailDailog errorCode:" + errorCode);
        if (failDialog != null) {
            return;
        }
        @SuppressLint("InflateParams") View view = LayoutInflater.from(this).inflate(
                R.layout.layout_fail_reason_display, null);
        HwTextView fail = view.findViewById(R.id.fail);
        if (errorCode == -2012) {
            fail.setText(getResources().getString(R.string.no_space_error_tip));
        } else if (errorCode != 2004) {
            // error code 2004 keeps the layout's own text
            fail.setText(getResources().getString(R.string.result_accept_fail));
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setNeutralButton(getResources().getString(R.string.error_dialogue_button_ok),
                neutralClickListener);
        builder.setOnDismissListener(dismissListener);
        failDialog = builder.create();
        // Zero spacing places the custom view flush with the dialog edges.
        failDialog.setView(view, 0, 0, 0, 0);
        // A dialog needs a live activity window, so nothing is shown once the activity is
        // finishing or destroyed.
        if (isFinishing() || isDestroyed() || failDialog.isShowing()) {
            return;
        }
        failDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(1);
        ShareUiUtils.setTransparentBars(getWindow());
        // The listeners must exist before showFailDialog, because the builder takes them when the
        // dialog is created.
        neutralClickListener = new FinishOnClickListener();
        dismissListener = new FinishOnDismissListener();
        int errorCode = IntentUtils.getIntExtra(getIntent(),
                "acceptErrorCode", 0);
        showFailDialog(errorCode);
    }

    @Override
    protected void onDestroy() {
        Dialog dialog = failDialog;
        if (dialog != null) {
            dialog.dismiss();
            failDialog = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen ends the activity, so the dialog never reappears on resume.
        finish();
    }

    private class FinishOnClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            FailResultActivity.this.finish();
        }
    }

    private class FinishOnDismissListener implements DialogInterface.OnDismissListener {

        @Override
        public void onDismiss(DialogInterface dialog) {
            FailResultActivity.this.finish();
        }
    }
}
