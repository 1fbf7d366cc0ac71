/*
 * Shows the first-use privacy dialog and records the user's answer in preferences, global settings
 * and ShareUtils state. onCreate reads share_state, share_mode, skip_dialog_prompt and new_status
 * from the launching intent, defaulting to -1, -1, 0 and 0. It then shows a lock-screen-level
 * dialog whose text comes from ShareUiUtils and whose scrollbar is bound to its scroll view.
 * Agreeing saves the consent flags and the checkbox choice, opens discoverability with the intent
 * values, enables BLE and returns RESULT_OK. Declining records refusal and returns
 * RESULT_CANCELED. Because an AlertDialog button also dismisses the dialog, the dismiss listener
 * runs after both buttons and reads agreed to decide which resets to apply.
 */
package com.hihonor.android.elnedor.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.hihonor.android.elnedor.common.BluetoothLeSwitch;
import com.hihonor.android.elnedor.common.ShareUtils;
import com.hihonor.android.elnedor.ui.hnsync.UiUtil;
import com.hihonor.android.instantshare.R;
import com.hihonor.uikit.hwscrollview.widget.HwScrollView;
import com.hihonor.uikit.phone.hwcheckbox.widget.HwCheckBox;
import com.hihonor.uikit.phone.hwscrollbarview.widget.HwScrollbarView;
import com.hihonor.uikit.phone.hwtextview.widget.HwTextView;

import java.text.SimpleDateFormat;

import app.elnedor.utils.GrsUtils;
import app.elnedor.utils.ElneDorLog;
import app.elnedor.utils.ShareUiUtils;

/**
 * PermissionRequest First Use Activity
 */
public class PermissionRequestFirstUseActivity extends Activity {
    private static final String TAG = "PermissionRequestFirstUseActivity";

    private AlertDialog dialog;

    private HwCheckBox checkBox;

    private int shareState;

    private int shareMode;

    private int skipDialogPrompt;

    private HwScrollView scrollView;

    private HwScrollbarView scrollbarView;

    private DialogInterface.OnClickListener agreeListener = new AgreeClickListener();
    private DialogInterface.OnClickListener negativeListener = new NegativeClickListener();
    private DialogInterface.OnDismissListener dismissListener = new DismissListener();

    /**
     * Copied from the intent's new_status extra. It is passed unchanged to openDiscoverableFull
     * and compared against 2 in the dismiss listener.
     */
    private int discoverState = 0;

    /**
     * Set only by the agree button. The dismiss listener runs after the button handler, so this
     * flag tells it which way the user answered.
     */
    private boolean agreed = false;

    private class AgreeClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            ElneDorLog.detailLog(TAG, "OnClickPositiveButton");
            // The checkbox decides two things below: the should_get_honor_info preference, and
            // whether the share-id permission state is 1 or -1.
            boolean shouldAquireShareId = checkBox.isChecked();
            SharedPreferences prefs = getSharedPreferences(
                    "instantshare_pref", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("should_show_dialogue_first_use", false);
            editor.putBoolean("agree_notice_in_nfc_version", true);
            editor.putBoolean("should_get_honor_info", shouldAquireShareId);
            editor.putBoolean("no_more_remind", true);
            // The time is formatted as year-month-day followed by 24-hour hours:minutes:seconds,
            // in the default locale and time zone.
            editor.putString("should_get_honor_info_operate_time",
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(System.currentTimeMillis()));
            editor.putBoolean("user_agree_permissions", true);
            // commit writes synchronously, so consent is on disk before discoverability is opened
            // below.
            editor.commit();
            ElneDorLog.detailLog(TAG, "saved SharedPreferences data. mDiscoverState = " + discoverState);

            // The intent values go through unchanged. If the share_mode extra was absent, -1 is
            // passed.
            UiUtil.openDiscoverableFull(
                    getApplicationContext(), shareMode, true, skipDialogPrompt, discoverState);
            BluetoothLeSwitch.enableBle(getApplicationContext());
            if (shouldAquireShareId) {
                ShareUtils.putShareIdPermissionState(getApplicationContext(), 1);
            } else {
                ShareUtils.putShareIdPermissionState(getApplicationContext(), -1);
            }
            ShareUtils.putPrivacyPermissionState(getApplicationContext(), 1);
            // isTimeoutCloseEnabled returns true unless LaterCloseSwitchAlertDialogActivity stored
            // false through its no-remind box. Only in that case is share_window_mode reset right
            // away on agreement.
            if (!isTimeoutCloseEnabled()) {
                Settings.Global.putInt(getContentResolver(),
                        "share_window_mode",
                        0);
            }
            // agreed must be set before finish, so the dismiss listener that runs next sees the
            // agreement.
            agreed = true;
            setResult(RESULT_OK);
            finish();
        }
    }

    private class NegativeClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            ElneDorLog.detailLog(TAG, "click PermissionNegativeButton");
            Settings.Global.putInt(getContentResolver(), "share_window_mode",
                            0);
            SharedPreferences prefs = getSharedPreferences(
                        "instantshare_pref", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // Refusal is stored with commit, so it is on disk before the result is returned.
            editor.putBoolean("user_agree_permissions", false);
            editor.commit();
            ShareUtils.putPrivacyPermissionState(getApplicationContext(), -1);
            setResult(RESULT_CANCELED);
            finish();
       }
    }

    private class DismissListener implements DialogInterface.OnDismissListener {
        @Override
        public void onDismiss(DialogInterface dialog) {
            ElneDorLog.detailLog(TAG, " OnDismiss");
            // When agreed is true and timeout close is still enabled, share_window_mode is left
            // alone. When agreed is false, share_window_mode is always reset to 0.
            if (!agreed || !isTimeoutCloseEnabled()) {
                Settings.Global.putInt(getContentResolver(),
                        "share_window_mode",
                        0);
            }
            // A dismissal without agreement writes -1 through putElneDorState unless discoverState
            // is 2. For example, new_status 0 followed by cancel writes -1.
            if (!agreed && discoverState != 2) {
                ShareUtils.putElneDorState(getApplicationContext(), -1);
            }
            finish();
        }
    }

    private void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(PermissionRequestFirstUseActivity.this);
        builder.setPositiveButton(getResources().getString(R.string.agree_btn), agreeListener);
        builder.setNegativeButton(getResources().getString(R.string.cancel), negativeListener);
        builder.setOnDismissListener(dismissListener);

        dialog = builder.create();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
        }

        View contentView = LayoutInflater.from(
                PermissionRequestFirstUseActivity.this).inflate(
                R.layout.layout_permission_request_first_use, null);
        HwTextView permissionMain = (HwTextView) contentView.findViewById(R.id.permission_main);
        permissionMain.setText(ShareUiUtils.getPrivacyDescription(getApplicationContext(), "Dialog"));
        // Zero spacing on all four sides lets the content layout fill the dialog's custom area.
        dialog.setView(contentView, 0, 0, 0, 0);
        checkBox = (HwCheckBox) contentView.findViewById(
                R.id.first_use_checkbox_get_id_head_picture);

        scrollView = (HwScrollView) contentView.findViewById(R.id.scrollview);
        scrollbarView = (HwScrollbarView) contentView.findViewById(R.id.scrollbar);
        // Runs after both views are found, since it reads the scroll content and binds the two
        // views together.
        adjustScrollbar();

        // Only for a Chinese locale is the box pre-ticked. Otherwise it keeps the state the layout
        // gives it.
        if (GrsUtils.isChineseLocale()) {
            checkBox.setChecked(true);
        }
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    private boolean isTimeoutCloseEnabled() {
        SharedPreferences prefs = getSharedPreferences(
                "instantshare_pref", Context.MODE_PRIVATE);
        // Defaults to true when the key has never been written.
        return prefs.getBoolean("should_show_dialogue_timeout_close", true);
    }

    private void adjustScrollbar() {
        ViewGroup.LayoutParams layoutParams = scrollbarView.getLayoutParams();
        if (scrollView.getChildAt(0) != null) {
            // The bar's height is set to the bottom edge of the scroll view's first child, which
            // is the full height of the content. If the scroll view has no child, the layout's own
            // height is kept.
            layoutParams.height = scrollView.getChildAt(0).getBottom();
        }
        scrollbarView.setLayoutParams(layoutParams);
        com.hihonor.uikit.hwscrollbarview.widget.HwScrollbarHelper.bindScrollView(scrollView, scrollbarView);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Fullscreen applies only in phone landscape outside fold-screen mode. Rotating back to
        // portrait clears the flag.
        if (UiUtil.isPhoneLandscape(this) && !UiUtil.isFoldScreenMode()) {
            ElneDorLog.detailLog(TAG, "onConfigurationChanged to set landscape screen");
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            ElneDorLog.detailLog(TAG, "onConfigurationChanged to set port screen");
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (UiUtil.isPhoneLandscape(this) && !UiUtil.isFoldScreenMode()) {
            ElneDorLog.detailLog(TAG, "to set landscape screen");
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // No-title is requested in both orientations, and before showDialog, because window
        // features must be set before content.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ShareUiUtils.setTransparentBars(getWindow());
        Intent intent = getIntent();
        if (intent != null) {
            shareState = intent.getIntExtra("share_state", -1);
            shareMode = intent.getIntExtra("share_mode", -1);
            skipDialogPrompt = intent.getIntExtra("skip_dialog_prompt", 0);
            discoverState = intent.getIntExtra("new_status", 0);
        } else {
            shareState = -1;
            shareMode = -1;
            skipDialogPrompt = 0;
            discoverState = 0;
        }
        showDialog();
        ElneDorLog.detailLog(TAG, "onCreate");
    }

    @Override
    protected void onDestroy() {
        // If no button was pressed, the dialog is still showing. Dismissing it here runs
        // DismissListener with agreed false, which applies the refusal resets.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
        ElneDorLog.detailLog(TAG, "onStop");
        // Finishing on stop means leaving the screen without answering goes through onDestroy and
        // the dismiss listener as a non-agreement.
        finish();
    }
}
