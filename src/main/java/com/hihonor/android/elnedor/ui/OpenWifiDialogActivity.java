/*
 * Asks the user whether to turn on Wi-Fi and reports the answer through a static
 * WifiDialogListener that callers set with setListener. Each onStart builds a lock-screen-level
 * dialog with two custom buttons that share one click handler. The open button reports true; the
 * cancel button, or dismissing without a click, reports false. Every exit path writes 0 to the
 * global setting share_window_mode and finishes, and pausing also finishes the activity. The
 * no-remind box is saved as should_show_open_wifi false only when the user chooses open.
 */
package com.hihonor.android.elnedor.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.hihonor.android.instantshare.R;
import com.hihonor.uikit.phone.hwbutton.widget.HwButton;

import app.elnedor.utils.ElneDorLog;
import widget.CheckBoxView;

/**
 * Dialog for user to choose open WIFI
 *
 */
public class OpenWifiDialogActivity extends Activity {
    /**
     * Listener for the user's choice in the dialog
     *
     */
    public interface WifiDialogListener {
        /**
         * result of the user's choice
         * @param opened whether the user chose to open WIFI
         */
        void onResult(boolean opened);
    }

    private static final String TAG = "OpenWifiDialogActivity";

    /**
     * Being static, it is not tied to one instance and stays set until setListener replaces it. A
     * null listener is simply skipped.
     */
    private static WifiDialogListener listener;

    private AlertDialog dialog;

    private CheckBoxView checkBox;

    /**
     * Set by either button. After a click, finish leads to onDestroy, which dismisses the dialog
     * and runs the dismiss listener. This flag keeps that listener from sending a second result.
     */
    private boolean buttonClicked = false;

    public static void setListener(WifiDialogListener listener) {
        OpenWifiDialogActivity.listener = listener;
    }

    /**
     * show the dialog.
     */
    private void showDialog() {
        ElneDorLog.detailLog(TAG, "showDialog");
        LayoutInflater inflater = LayoutInflater.from(this);
        View customContent = inflater.inflate(R.layout.layout_open_wifi_dialog, null);
        checkBox = (CheckBoxView) customContent.findViewById(R.id.first_use_checkbox_no_remind);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.apk_name_1);
        builder.setMessage(R.string.open_wifi_dialog_tips);
        builder.setView(customContent);
        final View.OnClickListener saveData = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buttonClicked = true;
                // Both buttons share this handler, and the view id tells them apart. Any view
                // other than the open button counts as a refusal.
                boolean enableState = (view.getId() == R.id.open_wifi_button_open);
                // For example, ticking the box and pressing cancel gives enableState false, so
                // nothing is stored and the dialog can be offered again.
                if (checkBox.isChecked() && enableState) {
                    SharedPreferences prefs =
                            getSharedPreferences(
                                    "instantshare_pref", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean(
                            "should_show_open_wifi", false);
                    editor.commit();
                }
                if (listener != null) {
                    listener.onResult(enableState);
                }
                Settings.Global.putInt(getContentResolver(),
                        "share_window_mode",
                        0);
                // The guard skips a second finish when the activity is already ending.
                if (!isFinishing()) {
                    finish();
                }
            }
        };

        HwButton button = customContent.findViewById(R.id.open_wifi_button_cancel);
        button.setOnClickListener(saveData);

        HwButton button2 = customContent.findViewById(R.id.open_wifi_button_open);
        button2.setOnClickListener(saveData);
        builder.setOnDismissListener(
                (dialog) -> {
                    // Without this check, the dismiss triggered from onDestroy after a click would
                    // deliver false even after the user chose open.
                    if (!buttonClicked) {
                        if (listener != null) {
                            listener.onResult(false);
                        }
                    }
                    // The reset runs on every dismissal, including the one that follows a button
                    // click.
                    Settings.Global.putInt(getContentResolver(),
                            "share_window_mode",
                            0);
                    if (!isFinishing()) {
                        finish();
                    }
                });
        dialog = builder.create();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
        }
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This reset runs once per instance, while onStart may build a new dialog each time it
        // runs.
        buttonClicked = false;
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
        // Leaving the foreground ends the activity. The dialog is then dismissed in onDestroy,
        // which reports false if no button was pressed.
        if (!isFinishing()) {
            finish();
        }
    }

    ;

    @Override
    protected void onStart() {
        super.onStart();
        ElneDorLog.logInfo(TAG, TAG + " onStart");
        // Building the dialog here rather than in onCreate means a restarted instance shows a new
        // dialog.
        showDialog();
    }
}
