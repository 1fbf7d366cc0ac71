/*
 * Hosts HnSyncSettingsFragment in the content frame under a themed toolbar, with an up arrow that
 * closes the screen. onCreate sets the layout first so that content_frame and the toolbar exist.
 * It then adapts the window, puts in the fragment and themes the toolbar last.
 */
package com.hihonor.android.elnedor.ui.hnsync;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.MenuItem;

import com.hihonor.android.elnedor.ui.SafeAreaActivity;
import com.hihonor.android.instantshare.R;
import com.hihonor.android.widget.HwToolbar;

import app.elnedor.utils.ElneDorLog;

/**
 * The sharing settings screen: the toolbar over HnSyncSettingsFragment.
 */
public class SettingsActivity extends SafeAreaActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ElneDorLog.detailLog("SettingsActivity", " create");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_permission);
        UiUtil.adaptNotchWindow(this, getWindow(), true);
        UiUtil.applyDecorInsets(this);
        // replace drops any fragment already in content_frame, so a recreated activity still shows
        // a single settings fragment.
        getFragmentManager().beginTransaction().replace(R.id.content_frame, new HnSyncSettingsFragment()).commit();
        HwToolbar toolbar = findViewById(R.id.hntoolbar);
        // The fragment is committed before this check, so the settings still appear when the
        // toolbar theme fails; only the up arrow is skipped.
        if (!UiUtil.applyToolbarTheme(this, toolbar)) {
            return;
        }
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item != null && item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
