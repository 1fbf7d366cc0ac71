/*
 * Screen for editing the discovery name that SambaServerManager returns and stores. onCreate loads
 * the current name into the edit field. nameWatcher upper-cases every edit, runs
 * validateDisplayName, and turns the result into the save button state and an error tip. Save
 * passes the text to setDiscoveryName and closes only when that returns true; cancel and the home
 * button close without saving. Field setup runs inside a try block, so a failure there is logged
 * and toolbar setup still proceeds.
 */
package com.hihonor.android.elnedor.ui.hnsync;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;

import com.hihonor.android.elnedor.hnsync.SambaServerManager;
import com.hihonor.android.elnedor.ui.SafeAreaActivity;
import com.hihonor.android.instantshare.R;
import com.hihonor.android.widget.HwToolbar;
import com.hihonor.uikit.hwscrollbarview.widget.HwScrollbarHelper;
import com.hihonor.uikit.hwscrollview.widget.HwScrollView;
import com.hihonor.uikit.phone.hwbutton.widget.HwButton;
import com.hihonor.uikit.phone.hwedittext.widget.HwEditText;
import com.hihonor.uikit.phone.hwscrollbarview.widget.HwScrollbarView;
import com.hihonor.uikit.phone.hwtextview.widget.HwTextView;

import java.util.Locale;

import app.elnedor.utils.DataReport;
import app.elnedor.utils.ElneDorLog;

public class ComputerNameActivity extends SafeAreaActivity {
    /**
     * The three prompt strings are loaded in onCreate before the watcher is attached, because
     * afterTextChanged shows them.
     */
    private String firstLetterPrompt;
    private String illegalCharPrompt;
    private String longNamePrompt;

    private HwEditText nameEdit;
    private HwButton saveButton;
    private SambaServerManager adapter;
    private LinearLayout errorTipLayout;
    private HwTextView errorTipText;
    private HwToolbar toolbar;
    private HwScrollbarView scrollbar;

    private TextWatcher nameWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            String text = s.toString();
            // Validation runs on the upper-cased form, so lower-case input is accepted: "pc-1"
            // validates as "PC-1".
            String name = text.toUpperCase(Locale.ENGLISH);
            switch (validateDisplayName(name)) {
                case ERR_FIRST_LETTER:
                    saveButton.setEnabled(false);
                    errorTipLayout.setVisibility(View.VISIBLE);
                    errorTipText.setText(firstLetterPrompt);
                    break;
                case ERR_ILLEGAL_CHARACTER:
                    saveButton.setEnabled(false);
                    errorTipLayout.setVisibility(View.VISIBLE);
                    errorTipText.setText(illegalCharPrompt);
                    break;
                case ERR_NULL:
                    saveButton.setEnabled(false);
                    errorTipLayout.setVisibility(View.GONE);
                    break;
                case ERR_TOO_LONG_NAME:
                    saveButton.setEnabled(false);
                    errorTipLayout.setVisibility(View.VISIBLE);
                    errorTipText.setText(longNamePrompt);
                    break;
                case NO_ERR:
                    saveButton.setEnabled(true);
                    errorTipLayout.setVisibility(View.GONE);
                    break;
                default:
                    ElneDorLog.logError(TAG, "Exception case during displayNameValidityCheck");
                    break;
            }
            // When upper-casing changed the text, the field is rewritten. The watcher is removed
            // first so setText does not re-enter afterTextChanged, and it is added back after the
            // cursor moves to the end.
            if (!text.equals(name)) {
                nameEdit.removeTextChangedListener(this);
                nameEdit.setText(name);
                nameEdit.setSelection(s.length());
                nameEdit.addTextChangedListener(this);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };

    private static final String TAG = "ComputerNameActivity";

    /**
     * Status codes returned by validateDisplayName and switched on by nameWatcher.
     */
    private static final int ERR_TOO_LONG_NAME = -2;

    private static final int ERR_NULL = -3;

    private static final int ERR_ILLEGAL_CHARACTER = -4;

    private static final int ERR_FIRST_LETTER = -1;

    private static final int NO_ERR = 0;

    /**
     * Returns false when adapter is null, which the save listener treats as a failure and keeps
     * the page open.
     */
    private boolean saveDisplayName(String name) {
        return adapter != null && adapter.setDiscoveryName(name);
    }

    /**
     * Checks run in a fixed order and the first failure wins: empty, first character not A to Z,
     * longer than 15, then any later character outside A to Z, 0 to 9 and "-". For example, "9AB"
     * gives ERR_FIRST_LETTER and "A_B" gives ERR_ILLEGAL_CHARACTER. A 16-character name starting
     * "A_" gives ERR_TOO_LONG_NAME, because length is tested before the characters. Lower-case
     * letters fail the range checks, so callers pass upper-cased text.
     */
    public int validateDisplayName(String name) {
        if (name.isEmpty()) {
            return ERR_NULL;
        }

        if (name.charAt(0) < 'A' || name.charAt(0) > 'Z') {
            return ERR_FIRST_LETTER;
        }

        if (name.length() > 15) {
            return ERR_TOO_LONG_NAME;
        }

        for (int i = 1; i < name.length(); i++) {
            char ch = name.charAt(i);
            if ((ch < 'A' || ch > 'Z') && ch != '-' && (ch < '0' || ch > '9')) {
                return ERR_ILLEGAL_CHARACTER;
            }
        }
        return NO_ERR;
    }

    /**
     * Any exception while loading strings, views or the manager is caught and logged, which can
     * leave later fields unset; the toolbar setup below still runs.
     */
    @SuppressLint("StringFormatMatches")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ElneDorLog.debugLog(TAG, " onCreate");
        UiUtil.adaptNotchWindow(this, getWindow(), true);
        UiUtil.applyDecorInsets(this);
        try {
            firstLetterPrompt = getString(R.string.prompt_first_letter);
            illegalCharPrompt = getString(R.string.prompt_illegal_character);
            longNamePrompt = getString(R.string.prompt_long);
            setContentView(R.layout.layout_settings_device_name);
            adapter = SambaServerManager.getInstance(getApplicationContext());
            nameEdit = findViewById(R.id.name);
            // getDiscoveryName is read twice, once for the text and once to place the cursor at
            // its end.
            nameEdit.setText(adapter.getDiscoveryName());
            nameEdit.requestFocus();
            int discoverLength = adapter.getDiscoveryName().length();
            nameEdit.setSelection(discoverLength);
            nameEdit.addTextChangedListener(nameWatcher);
            nameEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
            // The 1 and 15 match the length limits in validateDisplayName.
            String promptString =
                    String.format(getString(R.string.display_name_prompt),
                            1, 15);
            HwTextView textView = findViewById(R.id.prompt);
            textView.setText(promptString);

            errorTipLayout = (LinearLayout)findViewById(R.id.error_tip_linear_layout);
            errorTipLayout.setVisibility(View.GONE);
            errorTipText = (HwTextView)findViewById(R.id.error_tip_text_view);

            HwButton cancelButton = findViewById(R.id.cancel);
            saveButton = findViewById(R.id.save);
            // Starts disabled because the initial setText ran before nameWatcher was attached; the
            // first edit sets the real state.
            saveButton.setEnabled(false); // default disabled
            cancelButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    DataReport.reportMsg(30);
                    finish();
                }
            });

            saveButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The text sent is the field as shown, which the watcher has already
                    // upper-cased.
                    String name = nameEdit.getText().toString();
                    ElneDorLog.debugLog(TAG, "setDiscoveryName: ", name);
                    DataReport.reportMsg(25);
                    // The page closes only when saveDisplayName succeeds.
                    if (saveDisplayName(name)) {
                        finish();
                    } else {
                        ElneDorLog.logError(TAG, "setDiscoveryName failed");
                    }
                }
            });
        } catch (Exception e) {
            ElneDorLog.logError(TAG, "Error Exception");
        }

        // Returns early, without the action bar title or scroll bar, if the toolbar is missing or
        // cannot be themed.
        toolbar = (HwToolbar)findViewById(R.id.hntoolbar);
        if (toolbar == null) {
            ElneDorLog.logError(TAG, " Layout HwToolbar is null");
            return;
        }
        if (!UiUtil.applyToolbarTheme(this, toolbar)) {
            return;
        }

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.hn_sync_display);
        }

        // Add scroll bar
        HwScrollView edit_container =
                (HwScrollView)findViewById(R.id.edit_container);
        scrollbar = (HwScrollbarView)findViewById(R.id.device_name_scrollbar);
        HwScrollbarHelper.bindScrollView(edit_container, scrollbar);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item != null && item.getItemId() == android.R.id.home) {
            // 点击返回键退出设置页面
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reports through DataReport each time the screen becomes visible.
     */
    @Override
    public void onStart() {
        super.onStart();
        DataReport.reportMsg(29);
    }
}
