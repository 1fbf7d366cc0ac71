/*
 * A permission screen under a toolbar. It adds PermissionFragment to the content frame only once
 * the current user is unlocked. The toolbar's up button calls navigateBack. With the share feature
 * on, that either finishes this activity or finishes the whole affinity, depending on the stored
 * "user_agree_permissions" flag; otherwise it just finishes.
 */
package com.hihonor.android.elnedor.ui.hnsync;

import android.app.ActionBar;
import android.content.Context;
import android.os.Bundle;
import android.os.UserManager;
import android.view.MenuItem;

import com.hihonor.android.elnedor.common.ElneDorConstants;
import com.hihonor.android.elnedor.ui.SafeAreaActivity;
import com.hihonor.android.instantshare.R;
import com.hihonor.android.widget.HwToolbar;

import app.capsule.PermissionFragment;
import app.elnedor.utils.DataReport;
import app.elnedor.utils.ElneDorLog;

/**
 * PermissionActivity
 *
 */
public class PermissionActivity extends SafeAreaActivity {
    private HwToolbar toolbar;

    private void navigateBack() {
        if (ElneDorConstants.honorShareEnabled) {
            finishAccordingToPermission();
        } else {
            finish();
        }
    }

    private void finishAccordingToPermission() {
        boolean honorSharePermissionsSwitch = getSharedPreferences("instantshare_pref", Context.MODE_PRIVATE)
                .getBoolean("user_agree_permissions", false);
        if (honorSharePermissionsSwitch) {
            ElneDorLog.detailLog("PermissionActivity",
                    "finish to settings activity,switch is " + honorSharePermissionsSwitch);
            finish();
        } else {
            ElneDorLog.detailLog("PermissionActivity", "finish to moreLink,switch is " + honorSharePermissionsSwitch);
            // finishAffinity also closes the activities below this one in the task that share its
            // affinity, not only this one.
            finishAffinity();
        }
    }

    private boolean isCurrentUserUnlocked() {
        Object usr = getSystemService(Context.USER_SERVICE);
        // The instanceof check is false for null, so a missing service counts as locked.
        if (usr != null && usr instanceof UserManager) {
            return ((UserManager) usr).isUserUnlocked();
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ElneDorLog.detailLog("PermissionActivity", " create");
        super.onCreate(savedInstanceState);
        if (ElneDorConstants.honorShareEnabled) {
            setTitle(R.string.honorpay_about);
        }
        setContentView(R.layout.layout_permission);
        UiUtil.adaptNotchWindow(this, getWindow(), true);
        UiUtil.applyDecorInsets(this);
        // While the user is still locked, no fragment is added and the content frame stays empty.
        if (isCurrentUserUnlocked()) {
            ElneDorLog.detailLog("PermissionActivity", "boot completed");
            PermissionFragment fragment = new PermissionFragment();
            getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
        }
        toolbar = findViewById(R.id.hntoolbar);
        // If the theme is not applied, the method returns early, so the up button and the report
        // below are skipped.
        if (!UiUtil.applyToolbarTheme(this, toolbar)) {
            return;
        }

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        DataReport.reportMsg(36);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the toolbar's up arrow; other items go to the default handling.
        if (item != null && item.getItemId() == android.R.id.home) {
            navigateBack();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
