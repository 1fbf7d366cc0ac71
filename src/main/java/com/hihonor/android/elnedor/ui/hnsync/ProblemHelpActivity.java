/*
 * Shows the problem-guide layout for a computer that cannot open the phone's share, inside the
 * safe-area window, with an up arrow that closes the screen. onCreate sets the layout, notch
 * handling and insets before it themes the toolbar. The action bar's title and up arrow are set
 * only when applyToolbarTheme reports success.
 */
package com.hihonor.android.elnedor.ui.hnsync;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.MenuItem;

import com.hihonor.android.elnedor.ui.SafeAreaActivity;
import com.hihonor.android.instantshare.R;
import com.hihonor.android.widget.HwToolbar;

/**
 * The problem guide for a Windows computer that cannot open the phone's share.
 */
public class ProblemHelpActivity extends SafeAreaActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_problem_help);
        UiUtil.adaptNotchWindow(this, getWindow(), true);
        UiUtil.applyDecorInsets(this);
        HwToolbar toolbar = findViewById(R.id.hntoolbar);
        // When the toolbar theme is not applied, the action bar is left as it is, so neither the
        // guide title nor the up arrow is set.
        if (!UiUtil.applyToolbarTheme(this, toolbar)) {
            return;
        }
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.problem_guide);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home (up) item finishes this activity; every other item, or a null item, goes to the
        // default handling.
        if (item != null && item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
