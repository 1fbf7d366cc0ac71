/*
 * Shows a one-time confirmation dialog before sharing is switched on. It uses the share state,
 * mode and skip-prompt values taken from the launching intent. Confirming stores whether the
 * dialog should appear again, passes those values to UiUtil.openDiscoverableFull, and may go on to
 * PermissionRequestSecondUseActivity. Every other way out writes the original share state back
 * through ShareUtils. The dismiss listener tells the two apart only by the confirmed flag, which
 * the positive button sets before the dialog closes.
 */
package com.hihonor.android.elnedor.ui.hnsync;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.hihonor.android.elnedor.common.IntentUtils;
import com.hihonor.android.elnedor.common.ShareUtils;
import com.hihonor.android.instantshare.R;
import com.hihonor.uikit.phone.hwcheckbox.widget.HwCheckBox;
import com.hihonor.uikit.phone.hwtextview.widget.HwTextView;

import app.elnedor.utils.ElneDorLog;
import app.elnedor.utils.ShareUiUtils;

import account.AccountInfoGetter;

public class PermissionRequestFirstUseActivity extends Activity {
    private static final String TAG = "PermissionRequestFirstUseActivity";

    private AlertDialog dialog;
    private DialogInterface.OnClickListener positiveListener = new PositiveClickListener();
    private DialogInterface.OnClickListener negativeListener = new NegativeClickListener();
    private DialogInterface.OnDismissListener dismissListener = new DismissListener();

    /**
     * Share state from the intent, -1 when the extra is absent; passed on when the user confirms
     * and written back on any other dismiss.
     */
    private int shareState;
    private int shareMode;
    private int skipDialogPrompt;
    /**
     * Set only by the positive button; DismissListener runs when the dialog closes after the click
     * and reads it to skip restoring the share state.
     */
    private boolean confirmed = false;
    private HwCheckBox checkBox;

    private class PositiveClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            ElneDorLog.debugLog(TAG, " OnClickPositiveButton");
            // A checked box means the dialog should not appear again, so the stored flag is its
            // inverse.
            boolean isChecked = checkBox.isChecked();

            SharedPreferences prefs = getSharedPreferences("instantshare_pref",
                Context.MODE_PRIVATE);
            // Both flags are read before anything is written. With their defaults (second-use
            // true, honor info false), a logged-in user who confirms is sent on to the second
            // dialog.
            boolean needShowDialogSecondUse = prefs.getBoolean("should_show_dialogue_second_use",
                true);
            boolean shouldGetHonorInfo = prefs.getBoolean("should_get_honor_info", false);

            Editor editor = prefs.edit();
            // if isChecked == true, no pop up anymore
            editor.putBoolean("should_show_dialogue_first_use", !isChecked);
            // commit writes synchronously, so the flag is stored before the activity finishes
            // below.
            editor.commit();

            UiUtil.openDiscoverableFull(getApplicationContext(), shareMode, true,
                skipDialogPrompt, shareState);
            // 确认后 dismiss 时不再恢复之前的状态
            confirmed = true;

            // Chains to the account dialog only when an account is logged in, that dialog was not
            // turned off, and account info was not already allowed.
            if (AccountInfoGetter.getInstance(getApplicationContext()).isAccountLoggedIn()
                && needShowDialogSecondUse && !shouldGetHonorInfo) {
                Intent intent = new Intent(getApplicationContext(),
                    PermissionRequestSecondUseActivity.class);
                startActivity(intent);
            }

            PermissionRequestFirstUseActivity.this.finish();
        }
    }

    private class NegativeClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            ElneDorLog.debugLog(TAG, " OnClickNegativeButton");
            PermissionRequestFirstUseActivity.this.finish();
        }
    }

    /**
     * 监听 dismiss 事件, 恢复开关到之前的状态
     */
    private class DismissListener implements DialogInterface.OnDismissListener {
        @Override
        public void onDismiss(DialogInterface dialogInterface) {
            ElneDorLog.debugLog(TAG, " OnDismiss");
            // A cancel, a back press, onPause finishing the activity, or onDestroy's dismiss all
            // arrive here with confirmed false. They put back the intent's share state, which is
            // -1 when the intent carried none.
            if (!confirmed) {
                ShareUtils.putShareState(getApplicationContext(), shareState);
            }
            PermissionRequestFirstUseActivity.this.finish();
        }
    }

    private void showDialog() {
        // The dialog is built at most once per instance; onDestroy clears the field.
        if (dialog == null) {
            View view = LayoutInflater.from(PermissionRequestFirstUseActivity.this)
                .inflate(R.layout.layout_settings_dialog_first_use, null);
            SharedPreferences pref = getSharedPreferences("instantshare_pref",
                Context.MODE_PRIVATE);
            int promptValue = pref.getInt("hwsync_sdcard_permission_prompt", 0);
            boolean hasMounted = ShareUtils.hasRemovableStorageMounted(this);
            // && binds tighter than ||, so this reads (mounted and value 0) or value 1. A value of
            // 0 with storage mounted becomes 2, and 1 becomes 2 whether mounted or not. A value of
            // 0 without storage, or 2, stays unchanged.
            if (hasMounted
                && promptValue == 0
                || promptValue == 1) {
                Editor editor = pref.edit();
                editor.putInt("hwsync_sdcard_permission_prompt", 2);
                editor.commit();
            }

            HwTextView hwTextView = view.findViewById(R.id.first_use_text_view);
            // The message text follows the same removable-storage check, independent of the stored
            // prompt value.
            if (hasMounted) {
                hwTextView.setText(getString(R.string.ui_new_alert_content));
            } else {
                hwTextView.setText(getString(R.string.ui_alert_content_start));
            }

            checkBox = view.findViewById(R.id.first_use_checkbox_get_id_head_picture);
            AlertDialog.Builder builder = new AlertDialog.Builder(PermissionRequestFirstUseActivity.this);
            builder.setTitle(R.string.notification_closed_button_open_p);

            builder.setPositiveButton(getResources().getString(R.string.ui_new_enable),
                positiveListener);
            builder.setNegativeButton(getResources().getString(R.string.cancel),
                negativeListener);
            builder.setOnDismissListener(dismissListener);
            dialog = builder.create();

            dialog.setView(view, 0, 0, 0, 0);
            // Keeps a dialog window from being attached to an activity that is already going away.
            if (!isFinishing() && !isDestroyed() && !dialog.isShowing()) {
                dialog.show();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Full screen applies only to a phone in landscape outside fold screen mode; otherwise the
        // flag is cleared so the status bar returns.
        if (UiUtil.isPhoneLandscape(this) && !UiUtil.isFoldScreenMode()) {
            ElneDorLog.debugLog(TAG, "onConfigurationChanged to set landscape screen");
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            ElneDorLog.debugLog(TAG, "onConfigurationChanged to set port screen");
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (UiUtil.isPhoneLandscape(this) && !UiUtil.isFoldScreenMode()) {
            ElneDorLog.debugLog(TAG, "to set landscape screen");
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        ShareUiUtils.setTransparentBars(getWindow());

        Intent intent = getIntent();
        // Missing extras default to -1 for state and mode and 0 for the skip prompt; the listeners
        // later pass these on unchanged.
        shareState = IntentUtils.getIntExtra(intent, "share_state",
            -1);
        shareMode = IntentUtils.getIntExtra(intent, "share_mode", -1);
        skipDialogPrompt = IntentUtils.getIntExtra(intent,
            "skip_dialog_prompt", 0);

        // The extras must be read before the dialog exists, because its listeners use them.
        showDialog();

        ElneDorLog.debugLog(TAG, "onCreate");
    }

    @Override
    protected void onDestroy() {
        // Dismissing here fires DismissListener, so leaving without confirming still restores the
        // share state.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ElneDorLog.debugLog(TAG, " onPause");
        // Any pause, such as switching apps, closes the activity; the resulting dismiss counts as
        // a cancel unless the user had already confirmed.
        PermissionRequestFirstUseActivity.this.finish();
    }
}
