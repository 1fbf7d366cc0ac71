/*
 * Shows a dialog that tells the user how to reach this device's shared folder. It fills in the
 * discovery name, account name and path from SambaServerManager, and colors those values.
 * showDialog builds and shows the dialog first and then calls fillTipsText, which writes into the
 * text view from the inflated layout. The single button saves whether the dialog should appear
 * again, based on the checkbox. The activity finishes on pause or on dismiss.
 */
package com.hihonor.android.elnedor.ui.hnsync;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import com.hihonor.android.elnedor.common.ElneDorConstants;
import com.hihonor.android.elnedor.hnsync.LinkDirectory2;
import com.hihonor.android.elnedor.hnsync.SambaServerManager;
import com.hihonor.android.instantshare.R;
import com.hihonor.uikit.phone.hwcheckbox.widget.HwCheckBox;
import com.hihonor.uikit.phone.hwtextview.widget.HwTextView;

import app.elnedor.utils.ElneDorLog;
import app.elnedor.utils.ShareUiUtils;

public class HnSyncTipsActivity extends Activity {
    private static final String TAG = "HnSyncTipsActivity";

    /**
     * Set in showDialog from the inflated layout; fillTipsText writes the final text into it.
     */
    HwTextView tipsText;

    private AlertDialog dialog;

    private HwCheckBox notShowCheckBox;

    private DialogInterface.OnClickListener positiveListener = new PositiveClickListener();

    private DialogInterface.OnDismissListener dismissListener = new TipsDismissListener();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        showDialog();
        ElneDorLog.detailLog(TAG, "onCreate");
    }

    @Override
    protected void onDestroy() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ElneDorLog.detailLog(TAG, " onPause");
        finish();
    }

    private void showDialog() {
        if (dialog == null) {
            LayoutInflater inflater = LayoutInflater.from(this);
            View view = inflater.inflate(R.layout.layout_dialog_hnsync, null);
            notShowCheckBox = view.findViewById(R.id.hnsync_tips_checkbox_not_show);
            tipsText = view.findViewById(R.id.hnsync_tips_text);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.alert_note_title);
            // The neutral button uses the listener that saves the checkbox state.
            builder.setNeutralButton(getResources().getString(R.string.error_dialogue_button_ok), positiveListener);
            builder.setOnDismissListener(dismissListener);

            dialog = builder.create();
            // The custom view is set with zero spacing on every side.
            dialog.setView(view, 0, 0, 0, 0);
            ShareUiUtils.setScreenSecurityFlag(dialog.getWindow(), true);
            if (!this.isFinishing() && !this.isDestroyed() && !dialog.isShowing()) {
                dialog.show();
            }
            // This runs after show; the text view already belongs to the dialog, so setting its
            // text updates the visible dialog.
            fillTipsText();
        }
    }

    /**
     * Builds three parts: a lead line chosen by chip type, then tip2, then tip3, each on its own
     * line. If either template lacks any of the three placeholders, the method returns before
     * setText, and the layout's own text stays.
     */
    private void fillTipsText() {
        SambaServerManager samServer = SambaServerManager.getInstance(this.getApplicationContext());
        String name = samServer.getDiscoveryName();
        LinkDirectory2 entry = samServer.getUserInfo();
        String account = entry.getName();
        int index1, index2, index3;
        String path;
        String text = getResources().getString(R.string.hnsync_open_tip2);
        // Each index is read after the earlier placeholders are replaced, so it points into the
        // text as it stands at that step. The spans rely on the placeholders appearing in order 1,
        // 2, 3. For example, with "A %1$s B %2$s" and name "PC": index1 is 2, and after the
        // replacement, index2 is 7.
        index1 = text.indexOf("%1$s");
        text = text.replace("%1$s", name);
        index2 = text.indexOf("%2$s");
        text = text.replace("%2$s", account);
        index3 = text.indexOf("%3$s");
        if (index1 < 0 || index2 < 0 || index3 < 0) {
            return;
        }
        // The path is read only once both the name and the account are in place. The same path
        // string is used again for the second template.
        path = entry.getPath();
        text = text.replace("%3$s", path);
        SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        int color = getResources().getColor(R.color.color_yalan);
        // Each span runs from a placeholder's index to the index plus the substituted value's
        // length, so exactly the inserted value is colored.
        ssb.setSpan(new ForegroundColorSpan(color), index1, index1 + name.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        ssb.setSpan(new ForegroundColorSpan(color), index2, index2 + account.length(),
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        ssb.setSpan(new ForegroundColorSpan(color), index3, index3 + path.length(),
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        text = getResources().getString(R.string.hnsync_open_tip3);
        index1 = text.indexOf("%1$s");
        text = text.replace("%1$s", name);
        index2 = text.indexOf("%2$s");
        text = text.replace("%2$s", account);
        index3 = text.indexOf("%3$s");
        if (index1 < 0 || index2 < 0 || index3 < 0) {
            return;
        }
        text = text.replace("%3$s", path);
        SpannableStringBuilder ssb2 = new SpannableStringBuilder(text);
        ssb2.setSpan(new ForegroundColorSpan(color), index1, index1 + name.length(),
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        ssb2.setSpan(new ForegroundColorSpan(color), index2, index2 + account.length(),
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        ssb2.setSpan(new ForegroundColorSpan(color), index3, index3 + path.length(),
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        SpannableStringBuilder appendSsb;
        // The chip flag picks which lead string comes before the two tips.
        if (ElneDorConstants.bcmChip) {
            appendSsb = new SpannableStringBuilder(getResources().getString(R.string.hnsync_open_offscr_tip1));
        } else {
            appendSsb = new SpannableStringBuilder(getResources().getString(R.string.hnsync_open_tip1));
        }
        // The result has three lines: the lead, then tip2, then tip3.
        appendSsb.append("\n").append(ssb).append("\n").append(ssb2);
        tipsText.setText(appendSsb);
    }

    private class PositiveClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            ElneDorLog.detailLog(TAG, " OnClickPositiveButton");
            // A checked box means "do not show again", so the stored flag is its inverse. commit
            // writes synchronously before finish runs.
            boolean notShow = notShowCheckBox.isChecked();
            SharedPreferences pref = HnSyncTipsActivity.this.getSharedPreferences("instantshare_pref",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("should_show_dialogue_hwsync", !notShow);
            editor.commit();

            finish();
        }
    }

    private class TipsDismissListener implements DialogInterface.OnDismissListener {
        @Override
        public void onDismiss(DialogInterface d) {
            ElneDorLog.detailLog(TAG, " OnDismiss");
            finish();
        }
    }
}
