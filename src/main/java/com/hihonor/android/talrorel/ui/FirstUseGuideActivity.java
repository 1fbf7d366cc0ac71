package com.hihonor.android.talrorel.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import app.res3.StringRes;

/**
 * The first-use guide the share panel shows once (action START_FIRST_USE_GUIDE): the guide page of
 * the extra "type", 1 phone to phone, 2 by NFC (to an iPhone), 3 phone to computer. Any other type
 * closes at once.
 */
public class FirstUseGuideActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        int type = getIntent().getIntExtra("type", 0);
        View guide = OneTouchHelpActivity.inflateGuidePage(this, getLayoutInflater(), page, type);
        if (guide == null) {
            finish();
            return;
        }
        setTitle(StringRes.settings_title);
        page.addView(guide);
        setContentView(page);
    }
}
