/*
 * Shows a dialog about the password. The positive button opens ComputerNameActivity, and the
 * negative button finishes. A static flag lets other code check or set whether this dialog is up.
 * The activity finishes on pause or on dismiss, and onDestroy clears the flag only if a dialog was
 * built.
 */
package com.hihonor.android.elnedor.ui.hnsync;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import com.hihonor.android.instantshare.R;

import app.elnedor.utils.ElneDorLog;

/**
 * PasswordTipsActivity
 *
 */
public class PasswordTipsActivity extends Activity {
    /**
     * This flag is static, so it is shared by every instance in the process. showDialog and
     * markShown set it to true. onDestroy clears it, but only in an instance that built a dialog.
     */
    private static boolean shown;

    private AlertDialog dialog;

    private DialogInterface.OnDismissListener dismissListener = new PasswordDismissListener();

    private DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            Intent intent = new Intent(PasswordTipsActivity.this, ComputerNameActivity.class);
            // There is no finish here. AlertDialog closes after a button tap, and the dismiss
            // listener finishes the activity; the pause caused by the new activity also finishes
            // it.
            startActivity(intent);
        }
    };

    private DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            ElneDorLog.detailLog("PasswordTipsActivity", " OnClickNegativeButton");
            finish();
        }
    };

    private void showDialog() {
        if (dialog == null) {
            LayoutInflater inflater = LayoutInflater.from(this);
            View view = inflater.inflate(R.layout.password_tip_dialog, null);
            // The flag is set before the dialog is created, so isShown reports true even if the
            // guard below skips show.
            shown = true;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.password_tip_title);
            builder.setPositiveButton(getResources().getString(R.string.password_tip_positive), positiveListener);
            builder.setNegativeButton(getResources().getString(R.string.password_tip_negative), negativeListener);
            builder.setOnDismissListener(dismissListener);

            dialog = builder.create();
            dialog.setView(view, 0, 0, 0, 0);
            if (!this.isFinishing() && !this.isDestroyed() && !dialog.isShowing()) {
                dialog.show();
            }
        }
    }

    public static boolean isShown() {
        return shown;
    }

    private static void clearShown() {
        shown = false;
    }

    /**
     * Lets other code set the flag without opening this activity; it stays set until some
     * instance's onDestroy clears it.
     */
    public static void markShown() {
        shown = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        showDialog();
        ElneDorLog.detailLog("PasswordTipsActivity", "onCreate");
    }

    @Override
    protected void onDestroy() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
            // The flag is cleared only if this instance built a dialog; an instance that never did
            // leaves it unchanged.
            clearShown();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ElneDorLog.detailLog("PasswordTipsActivity", " onPause");
        finish();
    }

    private class PasswordDismissListener implements DialogInterface.OnDismissListener {
        @Override
        public void onDismiss(DialogInterface d) {
            ElneDorLog.detailLog("PasswordTipsActivity", " OnDismiss");
            finish();
        }
    }
}
