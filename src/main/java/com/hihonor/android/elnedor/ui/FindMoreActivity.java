/*
 * Shows a help screen that lists the kinds of devices this sharing feature can reach, each as an
 * expandable group with an illustrated explanation. onCreate builds two parallel lists, groups and
 * their children, under the same brand and print flags. It then hands both lists to an adapter and
 * expands every group. The static launch entry sets the global "share_window_mode" setting to 1,
 * and onStop sets it back to 0, so the flag marks while this screen is in front. A blur pattern
 * around the list swaps the toolbar background as its top blur turns on and off.
 */
package com.hihonor.android.elnedor.ui;

import android.app.ActionBar;
import android.app.KeyguardManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.hihonor.android.elnedor.common.ElneDorConstants;
import com.hihonor.android.elnedor.ui.hnsync.UiUtil;
import com.hihonor.android.instantshare.R;
import com.hihonor.android.widget.ExpandableListView;
import com.hihonor.android.widget.HwToolbar;
import com.hihonor.uikit.hnblurbasepattern.widget.BlurEventCallback;
import com.hihonor.uikit.hnblurbasepattern.widget.BlurHelper;
import com.hihonor.uikit.hnblurbasepattern.widget.HnBlurBasePattern;

import app.brand.BrandConstantUtils;
import app.elnedor.utils.DataReport;
import app.elnedor.utils.ElneDorLog;
import app.elnedor.utils.ShareUiUtils;

import java.util.ArrayList;

public class FindMoreActivity extends SafeAreaActivity {
    private static final String TAG = "FindMoreActivity";
    /**
     * Groups and children are added under identical conditions and in identical order, so both
     * lists have the same length and position i of one matches position i of the other.
     */
    private ArrayList<FindMoreGroup> mGroupItems = new ArrayList<>();
    private ArrayList<FindMoreChildItem> mChildItems = new ArrayList<>();
    private HnBlurBasePattern hwBlurPattern;
    /**
     * Toolbar background captured in onCreate, before any blur callback fires, so it can be
     * restored when the top blur turns off.
     */
    private Drawable mToolbarDrawable;

    /**
     * Links list scrolling to the blur pattern; the callback is registered only when the layout
     * actually holds a blur pattern view.
     */
    private void setupBlurCallback(ExpandableListView listView) {
        BlurHelper.attachScrollListener(listView, hwBlurPattern);
        if (hwBlurPattern != null) {
            hwBlurPattern.setBlurCallBack(new BlurEventCallback() {
                @Override
                public void onBottomBlurEnabled() {
                }

                @Override
                public void onTopBlurDisabled() {
                    // Restores the original toolbar background saved in onCreate.
                    findViewById(R.id.hntoolbar).setBackground(mToolbarDrawable);
                }

                @Override
                public void onBottomBlurDisabled() {

                }

                @Override
                public void onTopBlurEnabled() {
                    // A transparent toolbar lets the blurred content show through while the top
                    // blur is active.
                    findViewById(R.id.hntoolbar).setBackground(new ColorDrawable(Color.TRANSPARENT));
                }
            });
        }
    }

    /**
     * Builds the PC help text: paragraph one (step 1, the URL and a copy label) gets a clickable,
     * blue, non-underlined span over the copy label, and paragraph two (step 2) follows on a new
     * line.
     */
    private CharSequence buildPcHelpText() {
        String url = getString(R.string.url_workstation);
        String copy = getString(R.string.help_share_pc_copy);
        String copyText = getString(R.string.help_share_pc_content_1, 1, url, copy);

        // Uses the last occurrence so a copy label that also appears earlier in the sentence is
        // not the one marked; the formatted text must contain the label, or start is -1. For
        // example, if the label is 4 characters long and last starts at index 30, the span covers
        // 30 to 34.
        int start = copyText.lastIndexOf(copy);
        int end = start + copy.length();

        // The second paragraph is appended after copyText, so start and end, measured on copyText
        // alone, still point at the same characters.
        SpannableString spannableString = new SpannableString(new StringBuilder(copyText)
                .append(System.lineSeparator())
                .append(getString(R.string.help_share_pc_content_2, 2)));
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                ElneDorLog.detailLog(TAG, "onClick copy");
                ClipboardManager clipboardManager =
                        (ClipboardManager) getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboardManager != null) {
                    // Tapping the label copies the URL itself, not the label text.
                    ClipData clip = ClipData.newPlainText("share_copy_label", url);
                    clipboardManager.setPrimaryClip(clip);
                }
            }

            @Override
            public void updateDrawState(TextPaint textPaint) {
                if (textPaint == null) {
                    ElneDorLog.logError(TAG, "textPaint is null on updateDrawState");
                    return;
                }
                // Keeps the link colour from the ForegroundColorSpan below but drops the default
                // link underline.
                textPaint.setUnderlineText(false);
            }
        }, start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(getColor(
                com.hihonor.uikit.hnbubble.R.color.magic_functional_blue)), start, end,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        return spannableString;
    }

    /**
     * Adds three to five groups: phone always, iOS only with MTA support, PC and TV always, and
     * printer only when the new print flow is off.
     */
    private void addGroupItems() {
        int resId = BrandConstantUtils.supportShareWithIOS ? R.string.help_share_phonetitle_new : R.string.help_share_phonetitle;
        mGroupItems.add(new FindMoreGroup(R.drawable.ic_phonepad_find, getResources().getString(resId)));
        if (BrandConstantUtils.supportShareWithMTA) {
            mGroupItems.add(new FindMoreGroup(R.drawable.ic_phonepad_find, getResources().getString(R.string.help_share_ios_title)));
        }
        mGroupItems.add(new FindMoreGroup(R.drawable.ic_pc_find, getResources().getString(R.string.help_share_pctitle_new)));
        mGroupItems.add(new FindMoreGroup(R.drawable.ic_tv_find, getResources().getString(R.string.help_share_tvtitle)));
        if (!ElneDorConstants.newHonorPrintEnabled) {
            mGroupItems.add(new FindMoreGroup(R.drawable.icon_printer_find, getResources().getString(R.string.help_share_print)));
        }
    }

    /**
     * Must mirror addGroupItems exactly, in both conditions and order; adding or reordering one
     * list without the other shifts every later child onto the wrong group.
     */
    private void addChildItems() {
        // add phone item
        int resId = BrandConstantUtils.supportShareWithIOS ? R.string.help_share_phonepad_new : R.string.help_share_phonepad;
        mChildItems.add(new FindMoreChildItem(R.drawable.find_phonepad, getResources().getString(resId), false, null));
        if (BrandConstantUtils.supportShareWithMTA) {
            mChildItems.add(new FindMoreChildItem(R.drawable.qr_ios_download, getResources().getString(R.string.help_share_ios_message), false, null));
        }
        // add pc item
        mChildItems.add(new FindMoreChildItem(R.drawable.find_pc_new, buildPcHelpText(), false,
                null, true));

        // add tv item
        mChildItems.add(new FindMoreChildItem(R.drawable.find_tv, getResources().getString(R.string.help_share_tv), false, null));
        // add printer item
        if (!ElneDorConstants.newHonorPrintEnabled) {
            // The printer child is the only one built with the flag true and an extra string.
            mChildItems.add(new FindMoreChildItem(R.drawable.find_printer,
                getResources().getString(R.string.help_print_content), true, getResources().getString(R.string.show_printer_type)));
        }
    }

    /**
     * Null context is logged and ignored; NEW_TASK is needed because the caller may not be an
     * Activity.
     */
    public static void launch(Context context) {
        if (context == null) {
            ElneDorLog.logError(TAG, "context is null");
            return;
        }
        Intent intent = new Intent(context, FindMoreActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        // Set only after startActivity is called; onStop clears it back to 0.
        Settings.Global.putInt(context.getContentResolver(), "share_window_mode", 1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ElneDorLog.detailLog(TAG, "onCreate");
        // Reports that the learn-more page was opened, using event code 27.
        DataReport.reportLearnMore(27);

        Object object = getSystemService(Context.KEYGUARD_SERVICE);
        // If no KeyguardManager is available, onCreate stops here and no layout is set.
        if (!(object instanceof KeyguardManager)) {
            ElneDorLog.logError(TAG, "could not get mKeyguardManager");
            return;
        }
        KeyguardManager keyguardManager = (KeyguardManager) object;
        if (keyguardManager.isKeyguardLocked()) {
            ElneDorLog.detailLog(TAG, "inKeyguardRestrictedInputMode");
            // On a secure lock the window asks to dismiss the keyguard; on a non-secure lock it
            // shows over the lock screen and explicitly requests dismissal.
            if (keyguardManager.isDeviceSecure()) {
                ElneDorLog.detailLog(TAG, "isDeviceSecure");
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            } else {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
                keyguardManager.requestDismissKeyguard(this, null);
            }
        }

        // The window feature must be requested before setContentView, or the request throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_find_more);

        // The light status bar flag is used only outside night mode, so status icons stay readable
        // against a light background; both branches draw the layout behind the system bars.
        if (Configuration.UI_MODE_NIGHT_YES == (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        // 应用toolbar主题
        if (!UiUtil.applyToolbarTheme(this, (HwToolbar) findViewById(R.id.hntoolbar))) {
            // If the toolbar theme cannot be applied, the blur pattern, action bar and list are
            // never set up.
            return;
        }
        hwBlurPattern = findViewById(R.id.hn_blur_pattern);
        mToolbarDrawable = findViewById(R.id.hntoolbar).getBackground();

        // 通过ActionBar设置back键
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getResources().getString(R.string.enable_honor_share));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        addGroupItems();
        addChildItems();
        FindMoreExpandableAdapter findMoreExpandableAdapter = new FindMoreExpandableAdapter(mGroupItems, mChildItems, this);

        ExpandableListView mExpandableListView = findViewById(R.id.learnmore_list);
        setupBlurCallback(mExpandableListView);
        mExpandableListView.setGroupIndicator(null);
        mExpandableListView.setAdapter(findMoreExpandableAdapter);
        // Every group starts expanded, so all device explanations are visible at once.
        for (int i = 0; i < mGroupItems.size(); i++) {
            mExpandableListView.expandGroup(i);
        }
        boolean isLargeScreen = ShareUiUtils.isLargeScreen(this);
        // Notch and inset handling applies only in landscape on screens that are not large.
        if (UiUtil.isLandscape(this) && !isLargeScreen) {
            UiUtil.adaptNotchWindow(this, getWindow(), true);
            UiUtil.applyDecorInsets(this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item == null) {
            return false;
        }
        // The up arrow enabled on the action bar arrives as android.R.id.home and simply closes
        // this screen.
        if (item.getItemId() == android.R.id.home) {
            ElneDorLog.detailLog(TAG, "back press ,finish");
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop() {
        super.onStop();
        ElneDorLog.logInfo(TAG, "onStop");
        // Resets the flag set in launch whenever the screen leaves the foreground, even though
        // launch may not be called again when the screen returns.
        Settings.Global.putInt(getContentResolver(), "share_window_mode", 0);
    }
}
