/*
 * Shows a title-less activity whose only content is a dialog recommending a feature. onCreate
 * records whether the layout is right-to-left, then showDialog builds the view through
 * initDialogView and shows the dialog. The description ends with a tappable link that starts an
 * external tips activity by intent. The positive button reports "goto" through
 * HnSyncTipsReportService and opens SettingsActivity. The activity finishes when it pauses or the
 * dialog is dismissed, and onDestroy dismisses the dialog, so the two never outlive each other.
 */
package com.hihonor.android.elnedor.ui.hnsync;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import com.hihonor.android.instantshare.R;
import com.hihonor.uikit.phone.hwedittext.widget.HwEditText;
import com.hihonor.uikit.phone.hwimageview.widget.HwImageView;

import app.elnedor.utils.ElneDorLog;

public class HnSyncRecTipsActivity extends Activity {
    private static final String TAG = "HnSyncRecTipsActivity";

    private static final String JUMP_ACTION = "com.hihonor.tips.JUMP_TO_TIPS";

    private static final String JUMP_CATEGORY = Intent.CATEGORY_DEFAULT;

    private static final String JUMP_PACKAGE = "com.hihonor.suggestion";

    private static final String JUMP_DATA = "SF-10044641_f001";

    // Theme used to resolve the highlight color of the link text
    private static final int HIGHLIGHT_THEME = 33947656;

    /**
     * The application context is kept for the locale check and for starting the report service and
     * SettingsActivity from the button listener.
     */
    private Context appContext;

    private AlertDialog dialog;

    /**
     * Filled by initDialogView, which showDialog calls before attaching this view to the new
     * dialog.
     */
    private View dialogView = null;

    private HwEditText descriptionView;

    private HwImageView imageView;

    private DialogInterface.OnDismissListener dismissListener = new RecTipsDismissListener();

    private DialogInterface.OnClickListener clickListener = new GotoSettingsClickListener();

    /**
     * Set once in onCreate before showDialog runs; initDialogView reads it to mirror the image.
     */
    private boolean isRtl = false;

    private JumpToTipsSpan jumpSpan = new JumpToTipsSpan();

    /**
     * A single Intent is reused on every tap of the link. Each tap sets the same category,
     * package, extra and flags on it again.
     */
    private final Intent jumpIntent = new Intent(JUMP_ACTION);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ElneDorLog.detailLog(TAG, "onCreate");
        appContext = this.getApplicationContext();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // This must run before showDialog, because initDialogView decides on mirroring from isRtl.
        if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            isRtl = true;
        }
        showDialog();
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
        // Any pause ends the activity, including leaving for SettingsActivity or the tips page, so
        // the dialog is not shown again on return.
        finish();
    }

    private void showDialog() {
        // The null check makes repeat calls do nothing once a dialog exists.
        if (dialog == null) {
            initDialogView();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setOnDismissListener(dismissListener);
            // With no listener, this button only closes the dialog; the dismiss listener then
            // finishes the activity.
            builder.setNegativeButton(R.string.hnsync_recsys_tip_known, null);
            builder.setPositiveButton(R.string.hnsync_recsys_tip_enable, clickListener);
            dialog = builder.create();
            dialog.setView(dialogView);
            // The dialog is not shown if the activity is already finishing or destroyed, or if it
            // is already showing.
            if (!this.isFinishing() && !this.isDestroyed() && !dialog.isShowing()) {
                dialog.show();
            }
        }
    }

    /**
     * Passes op as a string extra to HnSyncTipsReportService, which does the reporting off the UI
     * thread.
     */
    private void reportOperation(Context context, String op) {
        Intent service = new Intent(context, HnSyncTipsReportService.class);
        service.putExtra("op", op);
        context.startService(service);
    }

    private void initDialogView() {
        ElneDorLog.detailLog(TAG, "initDialogView");
        LayoutInflater inflater = LayoutInflater.from(this);
        dialogView = inflater.inflate(R.layout.layout_hnsync_recommand_tips, null);

        if (isRtl) {
            ElneDorLog.detailLog(TAG, "image view need RTL");
            imageView = dialogView.findViewById(R.id.hnsync_recommand_tips_image);
            // A scale of -1 on the x axis mirrors the image horizontally for right-to-left
            // layouts.
            imageView.setScaleX(-1.0f);
        }

        descriptionView = dialogView.findViewById(R.id.hnsync_recommand_tips_description);

        SpannableStringBuilder str =
                new SpannableStringBuilder(getResources().getString(R.string.hnsync_recsys_tip_content));
        String linkText = getResources().getString(R.string.hnsync_recsys_tip_detail);
        SpannableStringBuilder spanLinkText = new SpannableStringBuilder(linkText);
        // The span covers the whole link text. For example, a 7-character link gets the range 0 to
        // 7.
        spanLinkText.setSpan(jumpSpan, 0, linkText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        // Appending a Spanned keeps its span, so the click target ends up after the body text and
        // one space.
        str.append(" ").append(spanLinkText);
        // In Spanish locales, a period is added after the link.
        if (UiUtil.isSpanishLocale(appContext)) {
            str.append(".");
        }
        descriptionView.setText(str);
        // LinkMovementMethod is needed for taps to reach the ClickableSpan; without it, the link
        // draws but does nothing.
        descriptionView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private class RecTipsDismissListener implements DialogInterface.OnDismissListener {
        @Override
        public void onDismiss(DialogInterface d) {
            ElneDorLog.detailLog(TAG, " OnDismiss");
            // Every way of closing the dialog (either button, back, or a touch outside) ends up
            // here and finishes the activity.
            finish();
        }
    }

    private class GotoSettingsClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            ElneDorLog.detailLog(TAG, " OnClickPositiveButton");
            // The report is started before navigating, using the application context.
            reportOperation(appContext, "goto");
            Intent intent = new Intent(appContext, SettingsActivity.class);
            startActivity(intent);
            finish();
        }
    }

    private class JumpToTipsSpan extends ClickableSpan {
        @Override
        public void onClick(View view) {
            // setPackage limits the target to one package. NEW_TASK is set on the intent.
            jumpIntent.addCategory(JUMP_CATEGORY);
            jumpIntent.setPackage(JUMP_PACKAGE);
            jumpIntent.putExtra("featureID", JUMP_DATA);
            jumpIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                // If no activity in that package handles the action, the error is only logged and
                // the dialog stays open.
                startActivity(jumpIntent);
            } catch (ActivityNotFoundException e) {
                ElneDorLog.logError(TAG, "error onClick ActivityNotFound");
            }
        }

        @Override
        public void updateDrawState(TextPaint dp) {
            if (dp == null) {
                return;
            }
            super.updateDrawState(dp);
            int colorHighLight = new ContextThemeWrapper(HnSyncRecTipsActivity.this, HIGHLIGHT_THEME)
                    .getColor(R.color.attr_high_light_color);
            dp.setColor(colorHighLight);
            dp.setUnderlineText(false);
        }
    }
}
