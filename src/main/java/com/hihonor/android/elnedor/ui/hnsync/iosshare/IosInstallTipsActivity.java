/*
 * Shows a title-less activity whose only visible UI is an alert dialog built from the
 * install-instructions layout with a single positive button. onCreate requests no title and then
 * shows the dialog. Both the button and any dismissal call finish(), so the activity lasts only as
 * long as the dialog.
 */
package com.hihonor.android.elnedor.ui.hnsync.iosshare;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import com.hihonor.android.instantshare.R;

import app.elnedor.utils.ElneDorLog;

public class IosInstallTipsActivity extends Activity {
    static final String TAG = "IosInstallTipsActivity";

    private DialogInterface.OnClickListener positiveClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            finish();
        }
    };

    private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            finish();
        }
    };

    private void showInstallDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton(getResources().getString(R.string.finish), positiveClickListener);
        builder.setOnDismissListener(dismissListener);

        AlertDialog dialog = builder.create();
        View dialogView = LayoutInflater.from(this).inflate(R.layout.layout_ios_install_content, null);
        dialog.setView(dialogView, 0, 0, 0, 0);
        // The dialog needs a live activity window, so showing is skipped once the activity is
        // finishing or destroyed.
        if (isFinishing() || isDestroyed() || dialog.isShowing()) {
            return;
        }
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before any content is set; setContentView is never called here.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        showInstallDialog();
        ElneDorLog.detailLog(TAG, "onCreate");
    }
}
