/*
 * Asks the user to accept permissions in a dialog built over a custom content layout. Agreeing
 * stores should_show_permission_dialogue as false and user_agree_permissions as true. It then
 * sends a CHANGE_DISCOVERABLE_STATUS intent with new_status 1 to a service in this same package,
 * and finishes. Cancel, dismissal and pausing only finish the activity and leave preferences
 * untouched.
 */
package com.hihonor.android.elnedor.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import com.hihonor.android.instantshare.R;

import app.elnedor.utils.ElneDorLog;

/**
 * class for user acceptance
 *
 */
public class PermissionRequestActivity extends Activity {
    private static final String TAG = "PermissionRequestActivity";

    /**
     * Each listener is an inner class, created once per instance, so it can reach the activity's
     * preferences and call finish.
     */
    private DialogInterface.OnClickListener agreeListener = new AgreeClickListener();
    private DialogInterface.OnClickListener cancelListener = new CancelClickListener();
    private DialogInterface.OnDismissListener dismissListener = new DismissListener();

    /**
     * listener for agree click
     */
    private class AgreeClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            SharedPreferences.Editor editor = getSharedPreferences(
                    "instantshare_pref", Context.MODE_PRIVATE).edit();
            editor.putBoolean("should_show_permission_dialogue",
                    false);
            editor.putBoolean("user_agree_permissions", true);
            // apply makes the values visible in memory at once and writes them to disk in the
            // background.
            editor.apply();
            // The preferences are updated before the service start is requested.
            openDiscoverable();
            finish();
        }
    }

    /**
     * listener for cancel clicked
     */
    private class CancelClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            finish();
        }
    }

    private class DismissListener implements DialogInterface.OnDismissListener {
        @Override
        public void onDismiss(DialogInterface dialog) {
            ElneDorLog.detailLog(TAG, "OnDismiss");
            // This also runs after either button dismisses the dialog. Calling finish again on a
            // finishing activity changes nothing.
            finish();
        }
    }

    private void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(PermissionRequestActivity.this);

        builder.setPositiveButton(getResources().getString(R.string.permission_alart_dialogue_agree_1), agreeListener);
        builder.setNegativeButton(getResources().getString(R.string.permission_alart_dialogue_cancel_1), cancelListener);
        builder.setOnDismissListener(dismissListener);

        final AlertDialog dialog = builder.create();
        View contentView = LayoutInflater.from(
                PermissionRequestActivity.this).inflate(
                        R.layout.layout_isntantshare_dialog_content, null);
        // Zero spacing on all four sides lets the content layout fill the dialog's custom area.
        dialog.setView(contentView, 0, 0, 0, 0);

        // The dialog is shown only while the activity is alive, because showing a window for a
        // finishing or destroyed activity fails.
        if (!isFinishing() && !isDestroyed()
                && !dialog.isShowing()) {
            dialog.show();
        }
    }

    private void openDiscoverable() {
        ElneDorLog.detailLog(TAG, "doOpenDiscoverable");
        Intent changeIntent = new Intent("com.hihonor.instantshare.action.CHANGE_DISCOVERABLE_STATUS");
        changeIntent.putExtra("new_status",
                1);
        // setPackage limits the intent to this app, so only its own service can receive it.
        changeIntent.setPackage(getPackageName());
        // Start failures are logged and swallowed, so the agreement stays saved and the agree
        // handler still finishes.
        try {
            startService(changeIntent);
        } catch (SecurityException ex) {
            ElneDorLog.logError(TAG, "startService occur SecurityException:" + ex.getLocalizedMessage());
        } catch (Exception ex) {
            ElneDorLog.logError(TAG, "startService occur some exception Exception");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title request must come before the dialog and any content are created.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        showDialog();
        ElneDorLog.detailLog(TAG, "onCreate");
    }

    @Override
    protected void onPause() {
        super.onPause();
        ElneDorLog.detailLog(TAG, "onPause");
        // Finishing on pause means leaving the screen counts as neither agree nor cancel, and no
        // preference is written.
        finish();
    }
}
