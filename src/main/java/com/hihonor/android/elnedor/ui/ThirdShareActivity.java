/*
 * Takes SEND and SEND_MULTIPLE intents from other apps and passes them to
 * InstantShareContainerView through setShareFileInfo. Any other action, a null intent or a missing
 * view exits the activity. onCreate picks a layout by screen shape, sets up the toolbar, sets the
 * window flags for the orientation and calls handleIntent last. onNewIntent replaces the stored
 * intent and handles it again, and onStop cancels the share on the view.
 */
package com.hihonor.android.elnedor.ui;

import android.app.ActionBar;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;
import android.widget.LinearLayout;

import app.elnedor.utils.ElneDorLog;
import app.elnedor.utils.ShareUiUtils;

import com.hihonor.android.elnedor.common.ElneDorConstants;
import com.hihonor.android.elnedor.ui.hnsync.UiUtil;
import com.hihonor.android.instantshare.R;
import com.hihonor.android.widget.HwToolbar;

public class ThirdShareActivity extends SafeAreaActivity {
    private static final String TAG = "ThirdShareActivity";

    private LinearLayout contentLayout;

    private InstantShareContainerView shareView;

    private HwToolbar toolbar;

    private void handleIntent() {
        Intent intent = getIntent();
        if (intent == null || this.shareView == null) {
            exitActivity();
            return;
        }
        // Runs on every intent, including ones the action check then rejects.
        ElneDorConstants.fixCloneUserUris(intent);
        String action = intent.getAction();
        ElneDorLog.detailLog(TAG, "action = ", action);
        if (!Intent.ACTION_SEND.equals(action) && !Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            exitActivity();
        } else {
            this.shareView.setShareFileInfo(intent);
        }
    }

    private void exitActivity() {
        // Clearing the intent first means getIntent returns null after the activity exits.
        setIntent(null);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setHideOverlayWindows(true);
        UiUtil.applyDecorInsets(this);
        if (ShareUiUtils.isNearSquareScreen(getApplicationContext(), this)) {
            setContentView(R.layout.activity_third_share_big_screen);
        } else {
            setContentView(R.layout.activity_third_share);
        }
        this.toolbar = (HwToolbar) findViewById(R.id.hntoolbar);
        // Returning here happens before shareView is looked up and before handleIntent runs.
        if (!UiUtil.applyToolbarTheme(this, this.toolbar)) {
            return;
        }
        ActionBar bar = getActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
        }
        this.contentLayout = (LinearLayout) findViewById(R.id.layout_content);
        setRingArea(this.contentLayout);
        this.shareView = (InstantShareContainerView) findViewById(R.id.instantshare_view);
        Window windowCreate = getWindow();
        // A null window also skips handleIntent.
        if (windowCreate == null) {
            ElneDorLog.logWarn(TAG, "windowCreate null");
            return;
        }
        ShareUiUtils.setSideDisplayMode(windowCreate);
        if (UiUtil.isLandscape(getApplicationContext())) {
            // 1024 is WindowManager FLAG_FULLSCREEN, used in landscape; 2048 is
            // FLAG_FORCE_NOT_FULLSCREEN, used in portrait.
            windowCreate.setFlags(1024, 1024);
        } else {
            windowCreate.setFlags(2048, 2048);
        }
        handleIntent();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item == null) {
            ElneDorLog.logError(TAG, "onOptionsItemSelected, item is null");
            return false;
        }
        if (item.getItemId() == android.R.id.home) {
            exitActivity();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop() {
        ElneDorLog.detailLog(TAG, "onStop");
        if (this.shareView != null) {
            this.shareView.cancelShare();
        }
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent before handleIntent, because handleIntent reads it through
        // getIntent.
        setIntent(intent);
        handleIntent();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        ElneDorLog.detailLog(TAG, "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
        Window windowConfig = getWindow();
        if (windowConfig == null) {
            ElneDorLog.logWarn(TAG, "windowConfig is null");
            return;
        }
        ShareUiUtils.setSideDisplayMode(windowConfig);
        if (UiUtil.isLandscape(getApplicationContext())) {
            // The opposite flag is cleared before the new one is set, so after a rotation only one
            // of the two is set.
            windowConfig.clearFlags(2048);
            windowConfig.setFlags(1024, 1024);
            return;
        }
        windowConfig.clearFlags(1024);
        windowConfig.setFlags(2048, 2048);
    }
}
