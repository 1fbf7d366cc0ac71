/*
 * Asks a logged-in user whether account information may be fetched;
 * PermissionRequestFirstUseActivity launches it. Allowing stores should_get_honor_info true,
 * reports 1 through DataReport and updates JaldaTixGetter when needed. Forbidding stores false,
 * may turn off should_show_dialogue_second_use, reports 0 and clears stored account info. Each
 * write goes through saveBooleanPreference, which also timestamps changes to
 * should_get_honor_info. Closing any other way, including onPause finishing the activity, writes
 * nothing, so the first-use flow can show this dialog again.
 */
package com.hihonor.android.elnedor.ui.hnsync;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.hihonor.android.instantshare.R;
import com.hihonor.uikit.phone.hwcheckbox.widget.HwCheckBox;

import java.text.SimpleDateFormat;

import app.elnedor.utils.DataReport;
import app.elnedor.utils.ElneDorLog;
import app.elnedor.utils.ShareUiUtils;

import jaldatix.JaldaTixGetter;

/** 账号敏感授权弹窗 */
public class PermissionRequestSecondUseActivity extends Activity {
    private static final String TAG = "PermissionRequestSecondUseActivity";

    private AlertDialog dialog;
    private DialogInterface.OnClickListener positiveListener = new PositiveClickListener();
    private DialogInterface.OnClickListener negativeListener = new NegativeClickListener();
    private DialogInterface.OnDismissListener dismissListener = new DismissListener();

    /**
     * Read only by the forbid button; allowing ignores its state.
     */
    private HwCheckBox checkBox;

    private class PositiveClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            ElneDorLog.debugLog(TAG, " OnClickPositiveButton");
            // A true value is what stops the first-use dialog from launching this one again, since
            // its condition requires false.
            saveBooleanPreference("should_get_honor_info", true);
            DataReport.reportJaldaTixResult(1);
            // 需要时立即获取账号用户信息
            JaldaTixGetter getter = JaldaTixGetter.getInstance(getApplicationContext());
            // Fetches account information now only when the getter reports it out of date;
            // otherwise the stored copy stays.
            if (getter.isUpdateNeeded()) {
                getter.updateJaldaTix();
            }
            PermissionRequestSecondUseActivity.this.finish();
        }
    }

    private class NegativeClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            ElneDorLog.debugLog(TAG, " OnClickNegativeButton");
            // Checked turns off the second-use flag, which blocks the first-use chain even though
            // honor info stays false.
            boolean isChecked = checkBox.isChecked();
            // if isChecked == true, no pop up anymore
            saveBooleanPreference("should_show_dialogue_second_use", !isChecked);

            // record should_get_honor_info as false
            saveBooleanPreference("should_get_honor_info", false);

            DataReport.reportJaldaTixResult(0);
            JaldaTixGetter infoGetter = JaldaTixGetter.getInstance(getApplicationContext());
            // Forbidding also discards any account information fetched earlier, not just future
            // fetches.
            infoGetter.clearAccountInfo();
            PermissionRequestSecondUseActivity.this.finish();
        }
    }

    private class DismissListener implements DialogInterface.OnDismissListener {
        @Override
        public void onDismiss(DialogInterface dialogInterface) {
            ElneDorLog.debugLog(TAG, " OnDismiss");
            // No preference or report is written here, so a back press leaves every flag as it
            // was.
            PermissionRequestSecondUseActivity.this.finish();
        }
    }

    /**
     * commit writes synchronously, so each caller's values are stored before it calls finish.
     */
    private void saveBooleanPreference(String key, boolean value) {
        SharedPreferences prefs = getSharedPreferences("instantshare_pref",
            Context.MODE_PRIVATE);
        Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        // Only this key gets a timestamp, formatted to the second in local time by the pattern, so
        // both allow and forbid record when the choice was made.
        if ("should_get_honor_info".equals(key)) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String currentTime = simpleDateFormat.format(System.currentTimeMillis());
            editor.putString("should_get_honor_info_operate_time", currentTime);
        }
        editor.commit();
    }

    private void showDialog() {
        // Built at most once per instance; onDestroy clears the field.
        if (dialog == null) {
            View view = LayoutInflater.from(PermissionRequestSecondUseActivity.this)
                .inflate(R.layout.layout_settings_dialog_second_use, null);

            checkBox = view.findViewById(R.id.second_use_checkbox_get_id_head_picture);

            AlertDialog.Builder builder = new AlertDialog.Builder(PermissionRequestSecondUseActivity.this);

            builder.setPositiveButton(getResources().getString(R.string.click_to_always_allow),
                positiveListener);
            builder.setNegativeButton(getResources().getString(R.string.click_to_forbid),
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

        // The same landscape full-screen rule as the first-use dialog, reapplied on each
        // configuration change.
        if (UiUtil.isPhoneLandscape(this) && !UiUtil.isFoldScreenMode()) {
            ElneDorLog.debugLog(TAG, "to set landscape screen");
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        ShareUiUtils.setTransparentBars(getWindow());

        showDialog();
        ElneDorLog.debugLog(TAG, "onCreate");
    }

    @Override
    protected void onDestroy() {
        if (dialog != null) {
            // Dismissing only triggers DismissListener's finish; no answer is recorded.
            dialog.dismiss();
            dialog = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ElneDorLog.debugLog(TAG, TAG, " onPause");
        // Leaving the screen closes the activity with no answer stored, so the question can come
        // back after a later first-use confirm.
        PermissionRequestSecondUseActivity.this.finish();
    }
}
