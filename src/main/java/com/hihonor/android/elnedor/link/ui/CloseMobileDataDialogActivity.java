/*
 * Hosts a bottom-anchored dialog that asks the user to turn mobile data off, inside an activity
 * whose own window is shrunk to zero size. onCreate sizes the window and sets the content, then
 * showDialog builds the dialog from a layout and wires its two buttons. Close turns mobile data
 * off, records that in LinkWithIosManager, and finishes; Cancel only finishes. The activity also
 * finishes whenever it is paused, and onDestroy dismisses the dialog so it does not outlive its
 * activity.
 */
package com.hihonor.android.elnedor.link.ui;

import app.link.LinkWithIosManager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.hihonor.android.elnedor.common.ElneDorApplication;
import com.hihonor.android.instantshare.R;
import com.hihonor.uikit.phone.hwbutton.widget.HwButton;

import app.capability.LinkWithIosUtil;

import app.elnedor.utils.ElneDorLog;

@Deprecated
public class CloseMobileDataDialogActivity extends Activity {
    private static final String TAG = "CloseMobileDataDialogActivity";

    private AlertDialog dialog;

    /**
     * Used on the failure paths of onCreate. It dismisses the dialog if one was created and then
     * ends the activity.
     */
    private void finishActivity() {
        ElneDorLog.detailLog(TAG, "finishActivity");
        if (dialog != null) {
            ElneDorLog.detailLog(TAG, "dialog is showing,dismiss");
            dialog.dismiss();
        }
        finish();
    }

    private void onCancelClick(View view) {
        ElneDorLog.logWarn(TAG, "cancelButton has been closed");
        // The isFinishing check skips a second finish() when onPause has already started finishing
        // the activity.
        if (!isFinishing()) {
            finish();
        }
    }

    private void onCloseClick(View view) {
        ElneDorLog.logWarn(TAG, "closeButton has been closed");
        // Turns mobile data off before the manager flag is set, so the flag is recorded only after
        // the close call has been made.
        LinkWithIosUtil.closeMobileData(ElneDorApplication.getContext());
        LinkWithIosManager.getInstance().setCloseMobileData(true);
        if (!isFinishing()) {
            finish();
        }
    }

    private void showDialog() {
        ElneDorLog.detailLog(TAG, "showDialog.");
        // Looks the dialog style up by name at runtime. getIdentifier returns 0 when the style is
        // absent, and the builder then falls back to the context's default alert theme.
        int styleResId =
            getResources().getIdentifier("androidhnext:style/Theme.Magic.Dialog.Alert", null, null);
        dialog = new AlertDialog.Builder(this, styleResId).create();
        // The dialog cannot be dismissed by an outside touch or by Back, so the two buttons, a
        // pause or destroy are the only ways out.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        View parent = LayoutInflater.from(this).inflate(R.layout.layout_close_mobile_data_ios_dialog, null);
        HwButton cancel = parent.findViewById(R.id.close_mobile_data_cancel);
        cancel.setOnClickListener(viewItem -> onCancelClick(viewItem));
        HwButton close = parent.findViewById(R.id.close_mobile_data_close);
        close.setOnClickListener(viewItem -> onCloseClick(viewItem));
        // Zero spacing on every side lets the inflated layout fill the dialog.
        dialog.setView(parent, 0, 0, 0, 0);

        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams lwp = window.getAttributes();
            // Anchors the dialog to the bottom centre, and FLAG_FULLSCREEN hides the status bar
            // while the dialog is shown.
            lwp.gravity = Gravity.BOTTOM | Gravity.CENTER;
            window.setAttributes(lwp);
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        if (window == null) {
            ElneDorLog.logError(TAG, "onCreate : window is null");
            finishActivity();
            return;
        }
        WindowManager.LayoutParams params = window.getAttributes();
        if (params != null) {
            // Zero width and height leave the hosting activity with no visible area, so only the
            // dialog appears.
            params.width = 0;
            params.height = 0;
            params.alpha = 1.0f;
            window.setAttributes(params);
        }
        // requestWindowFeature must run before setContentView; the framework throws if content has
        // already been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_ios_close_mobile_data);
        Intent intent = getIntent();
        // The intent's extras are never read; only a null intent aborts the screen.
        if (intent == null) {
            finishActivity();
            ElneDorLog.logError(TAG, "onCreate: intent is null ");
            return;
        }
        showDialog();
    }

    @Override
    protected void onDestroy() {
        // Dismissing before super.onDestroy keeps the dialog window from leaking past the
        // activity.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen ends the activity, so the dialog is never left waiting in the
        // background.
        if (!isFinishing()) {
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        ElneDorLog.logInfo(TAG, "CloseMobileDataDialogActivity onStart");
    }
}
