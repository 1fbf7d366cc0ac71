/*
 * Shows a lock-screen-level notice that the share switch will be closed later, and listens for the
 * switch result through the callback it registers with SwitcherService in onStart. Pressing the
 * button and dismissing the dialog both do the same three things: write 0 to the global setting
 * share_window_mode, clear the service callback and finish. Ticking the no-remind box before
 * pressing also stores should_show_dialogue_timeout_close as false. In onResult, a failed switch
 * finishes the activity, and a successful one replaces the open dialog with a fresh one. Pausing
 * unregisters the callback and finishes.
 */
package com.hihonor.android.elnedor.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.hihonor.android.elnedor.service.SwitcherService;
import com.hihonor.android.instantshare.R;

import app.elnedor.utils.ElneDorLog;
import widget.CheckBoxView;

public class LaterCloseSwitchAlertDialogActivity extends Activity
        implements SwitcherService.DiscoverDialogCallback {
    private static final String TAG = "LaterCloseSwitchAlertDialogActivity";

    private AlertDialog dialog;

    private CheckBoxView checkBox;

    /**
     * commit writes synchronously, so the no-remind choice is stored before finish. The settings
     * reset below happens whether or not the box is ticked.
     */
    private void onPositiveClick(DialogInterface dialog, int which) {
        if (checkBox.isChecked()) {
            SharedPreferences prefs =
                    getSharedPreferences(
                            "instantshare_pref", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("should_show_dialogue_timeout_close",
                    false);
            editor.commit();
        }
        Settings.Global.putInt(getContentResolver(), "share_window_mode",
                0);
        if (!isFinishing()) {
            SwitcherService.setDialogCallback(null);
            finish();
        }
    }

    private void onDialogDismiss(DialogInterface dialog) {
        Settings.Global.putInt(getContentResolver(), "share_window_mode",
                0);
        // Pressing the button also dismisses the dialog, which runs this method. The isFinishing
        // check keeps the callback clear and finish from running a second time.
        if (!isFinishing()) {
            SwitcherService.setDialogCallback(null);
            finish();
        }
    }

    private void showDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View customContent = inflater.inflate(R.layout.layout_later_close_share_switch, null);
        checkBox = (CheckBoxView) customContent.findViewById(R.id.first_use_checkbox_no_remind);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.alert_note_title);
        builder.setMessage(
                getResources()
                        .getString(
                                R.string.alert_close_all_switch_later_ext,
                                10));
        builder.setView(customContent);
        builder.setPositiveButton(
                R.string.alert_button_know,
                (dialog, which) -> onPositiveClick(dialog, which));
        builder.setOnDismissListener(
                (dialog) -> onDialogDismiss(dialog));

        dialog = builder.create();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // FLAG_FULLSCREEN hides the status bar while the dialog shows. TYPE_KEYGUARD_DIALOG is
            // the system window type for dialogs shown over the lock screen.
            window.setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
        }
        ElneDorLog.logInfo(TAG, "showDialog");
        dialog.show();
    }

    // callback when result of switch is available
    @Override
    public void onResult(boolean switchSuccess) {
        // Dismissing an existing dialog resets share_window_mode to 0 without finishing the
        // activity.
        if (dialog != null) {
            // The listener is removed before dismissing so onDialogDismiss does not finish the
            // activity. This lets the success branch below show a new dialog in the same instance.
            dialog.setOnDismissListener(null);
            dialog.dismiss();
            dialog = null;
            Settings.Global.putInt(getContentResolver(), "share_window_mode",
                    0);
        }
        // On failure the callback is cleared before finish so the service stops calling back into
        // this instance.
        if (!switchSuccess) {
            SwitcherService.setDialogCallback(null);
            finish();
        } else {
            showDialog();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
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
            // Unregistering before finishing stops the service from calling onResult on an
            // activity that is going away.
            SwitcherService.setDialogCallback(null);
            finish();
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        ElneDorLog.logInfo(TAG, TAG + " onStart");
        // The dialog is shown before the callback is registered, so a result that arrives
        // afterwards finds a dialog in place to dismiss.
        showDialog();
        SwitcherService.setDialogCallback(this);
    }
}
