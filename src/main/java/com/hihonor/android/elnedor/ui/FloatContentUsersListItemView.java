/*
 * Renders one recipient row of a floating send panel: an icon view with progress, a title with the
 * device's display name, a status line and a cancel button. The parent list inflates the row, then
 * calls setDevice and setWidgetServiceBinder before feeding updateStatus with status codes.
 * onFinishInflate must have run first, because the methods that touch child views rely on the
 * lookups made there. updateStatus turns a code into a string through the static table and styles
 * it; status 1 drives the icon's progress and status 9 shows a transfer rate. updateFinishedStatus
 * sets the finished flag, which stops later rate text and lets the parent replace the row.
 */
package com.hihonor.android.elnedor.ui;

import android.content.Context;
import android.content.res.Resources;
import android.os.RemoteException;
import android.text.format.Formatter;
import android.text.style.TypefaceSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.RelativeLayout;

import com.hihonor.android.elnedor.common.NearByDeviceEx;
import com.hihonor.android.instantshare.R;
import com.hihonor.uikit.phone.hwimageview.widget.HwImageView;
import com.hihonor.uikit.phone.hwtextview.widget.HwTextView;

import java.util.HashMap;

import app.elnedor.utils.DataReport;
import app.elnedor.utils.ElneDorLog;
import app.elnedor.utils.ShareUiUtils;

public class FloatContentUsersListItemView extends RelativeLayout {
    /**
     * Maps each status code handled by applyStatus to a string resource, with several codes
     * sharing one string. Every code listed in applyStatus except 9 has an entry here, so the get
     * calls there always find a value.
     */
    private static final HashMap<Integer, Integer> stateTextIds = new HashMap<Integer, Integer>(14);
    /**
     * Kept from the constructor and used for resources, the theme wrapper and display-name
     * lookups.
     */
    private Context context;
    private HwTextView titleView;
    private HwTextView contentView;
    private HwImageView cancelView;
    /**
     * Set by setDevice or refreshDevice and null until then; cancelSending does nothing while it
     * is null.
     */
    private NearByDeviceEx device;
    private IInstantshareWidgetService widgetServiceBinder;
    private FloatContentUsersItemView userIconView;
    /**
     * Set only by updateFinishedStatus and never cleared in this class. The parent reads it to
     * decide whether a row for the same device may be replaced, and setSpeedTextState stops
     * writing rate text once it is set.
     */
    private boolean finished = false;

    static {
        stateTextIds.put(102, R.string.userlist_user_content_state_waiting);
        stateTextIds.put(103, R.string.userlist_user_content_state_sending);
        stateTextIds.put(104, R.string.userlist_user_content_state_reject);
        stateTextIds.put(11007, R.string.userlist_user_content_state_canceled);
        stateTextIds.put(105, R.string.userlist_user_content_state_canceled);
        stateTextIds.put(106, R.string.userlist_user_content_state_failure);
        stateTextIds.put(-1, R.string.userlist_user_content_state_failure);
        stateTextIds.put(11004, R.string.click_to_continue_print_text);
        stateTextIds.put(107, R.string.userlist_user_content_state_success);
        stateTextIds.put(108, R.string.userlist_user_content_state_preparing);
        stateTextIds.put(109, R.string.userlist_user_content_state_busy);
        stateTextIds.put(110, R.string.userlist_user_content_state_canceled_receiver);
        stateTextIds.put(111, R.string.userlist_user_content_state_send_queue);
        stateTextIds.put(112, R.string.userlist_user_content_state_failure);
        stateTextIds.put(115, R.string.userlist_user_content_state_failure);
    }

    public FloatContentUsersListItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatContentUsersListItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        attachContext(context);
    }

    /**
     * Asks the remote service to cancel the transfer to this device. If the binder or device is
     * not set yet it logs and returns; a RemoteException is logged and swallowed, so the click
     * handler still goes on to hide the button.
     */
    private void cancelSending() {
        ElneDorLog.detailLog("FloatContentUsersListItemView", "cancel");
        if (widgetServiceBinder == null || device == null) {
            ElneDorLog.logError("FloatContentUsersListItemView",
                "mWidgetServiceBinder or device is null");
            return;
        }
        try {
            widgetServiceBinder.cancel(device);
        } catch (RemoteException e) {
            ElneDorLog.logError("FloatContentUsersListItemView", "cancel exception");
        }
    }

    private void attachContext(Context context) {
        this.context = context;
    }

    /**
     * The cancel button is hidden whether or not the remote call succeeded, so this row cannot
     * send a second cancel.
     */
    private void onCancelClicked(View v) {
        ElneDorLog.logInfo("FloatContentUsersListItemView", "CANCEL: " + device);
        cancelSending();
        cancelView.setVisibility(View.GONE);
        DataReport.reportClickAction("stop");
    }

    /**
     * Chooses the text and its style from the status: style 0 is the primary look and style 1 the
     * secondary look used for canceled and failure-type codes. Canceled codes and codes 107 and
     * 108 also reset the icon's progress. For example, status 110 shows its string in style 1 and
     * resets progress, while status 9 with size 2048 goes to setSpeedTextState. Codes not listed,
     * including 1, leave the text unchanged.
     */
    private void applyStatus(int status, int size) {
        // Small progress values of status 1 produce no text change
        if (status == 1 && size > 0 && size < 100) {
            return;
        }
        switch (status) {
            case 102:
            case 103:
            case 111:
                String waitingText = getResources().getString(stateTextIds.get(status));
                showStatusText(waitingText, 0);
                break;
            case 9:
                setSpeedTextState(size);
                break;
            case 11007:
            case 105:
            case 110:
                String canceledText = getResources().getString(stateTextIds.get(status));
                showStatusText(canceledText, 1);
                userIconView.resetProgress();
                break;
            case 104:
            case 109:
            case 106:
            case -1:
            case 11004:
            case 112:
            case 115:
                String failedText = getResources().getString(stateTextIds.get(status));
                showStatusText(failedText, 1);
                break;
            case 108:
            case 107:
                String finishedText = getResources().getString(stateTextIds.get(status));
                showStatusText(finishedText, 0);
                userIconView.resetProgress();
                break;
            default:
        }
    }

    /**
     * Gives the icon's sub-views fixed pixel sizes from dimension resources; the icon set uses the
     * layout dimension for width but the progress dimension for height. It is called from
     * onFinishInflate right after userIconView is looked up, so the null check covers a layout
     * without that child.
     */
    private void updateIconSizes() {
        if (userIconView == null || context == null || context.getResources() == null) {
            ElneDorLog.logError(
                "FloatContentUsersListItemView",
                "mUserIconView or context is null: " + userIconView + context);
            return;
        }
        Resources res = context.getResources();
        ShareUiUtils.setViewSize(userIconView.findViewById(R.id.float_user_progress),
                res.getDimensionPixelOffset(R.dimen.float_progress_icon_progress),
                res.getDimensionPixelOffset(R.dimen.float_progress_icon_progress));
        ShareUiUtils.setViewSize(userIconView.findViewById(R.id.float_user_icon_big),
                res.getDimensionPixelOffset(R.dimen.float_progress_icon_big_icon),
                res.getDimensionPixelOffset(R.dimen.float_progress_icon_big_icon));
        ShareUiUtils.setViewSize(userIconView.findViewById(R.id.float_user_icon_small_layout),
                context.getResources()
                    .getDimensionPixelOffset(R.dimen.float_progress_icon_small_icon),
                context.getResources()
                    .getDimensionPixelOffset(R.dimen.float_progress_icon_small_icon));
        ShareUiUtils.setViewSize(userIconView.findViewById(R.id.failed_badge),
                context.getResources()
                    .getDimensionPixelOffset(R.dimen.float_progress_icon_failed_icon),
                context.getResources()
                    .getDimensionPixelOffset(R.dimen.float_progress_icon_failed_icon));
        ShareUiUtils.setViewSize(userIconView.findViewById(R.id.float_user_icon_set),
            res.getDimensionPixelOffset(R.dimen.float_progress_icon_layout),
            res.getDimensionPixelOffset(R.dimen.float_progress_icon_progress));
    }

    /**
     * Every status text is announced for accessibility; only the rate text from setSpeedTextState
     * goes through applyText without an announcement.
     */
    private void showStatusText(String sendText, int sendTextStyle) {
        applyText(sendText, sendTextStyle, true);
    }

    // Show the text in primary or secondary style and announce it for accessibility
    // if showDesc is true.
    private void applyText(String sendText, int sendTextStyle, boolean showDesc) {
        contentView.setText(sendText);

        // Resolves the font and color attributes below against a fixed theme rather than whatever
        // theme the host context carries.
        ContextThemeWrapper themeWrapper =
                new ContextThemeWrapper(context, 33947656);
        // Any style other than 0 or 1 keeps the previous typeface and color and only logs a
        // warning; the text itself has already been set.
        if (sendTextStyle == 0) {
            applyTextStyle(themeWrapper, 33620208, 33620227);
        } else if (sendTextStyle == 1) {
            applyTextStyle(themeWrapper, 33620207,
                    android.R.attr.textColorSecondary);
        } else {
            ElneDorLog.logWarn("FloatContentUsersListItemView",
                    "Unknown sendTextStyle: " + sendTextStyle + ", sendText: " + sendText);
        }

        if (showDesc) {
            announceForAccessibility(sendText);
        }
    }

    /**
     * Resolves the font attribute to a string resource naming a font family, wraps it in a
     * TypefaceSpan to obtain the Typeface, then resolves the color attribute to a color resource.
     * The context parameter shadows the field; applyText passes the theme wrapper here.
     * resolveAttribute is asked to follow references, so resourceId names the final resource.
     */
    private void applyTextStyle(
            Context context,
            int fontAttrId,
            int colorAttrId) {
        if (context == null) {
            return;
        }
        Resources.Theme theme = context.getTheme();
        if (theme == null) {
            return;
        }
        Resources resources = context.getResources();
        if (resources == null) {
            return;
        }

        TypedValue typedValue = new TypedValue();
        theme.resolveAttribute(fontAttrId, typedValue, true);
        TypefaceSpan typefaceSpan = new TypefaceSpan(resources.getString(typedValue.resourceId));
        contentView.setTypeface(typefaceSpan.getTypeface());

        typedValue = new TypedValue();
        theme.resolveAttribute(colorAttrId, typedValue, true);
        contentView.setTextColor(resources.getColor(typedValue.resourceId));
    }

    /**
     * The size is a byte count per second; formatFileSize turns it into a localized size string
     * and "/s" is appended. It is written in primary style and not announced.
     */
    private void setSpeedTextState(int size) {
        if (isFinished()) {
            return;
        }
        String speed = Formatter.formatFileSize(context, size) + "/s";
        applyText(speed, 0, false);
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * Null is ignored and the old device kept. The stored device is always replaced otherwise, but
     * the title is rewritten only when updateDeviceIcon reports that it changed the icon.
     */
    public void refreshDevice(NearByDeviceEx device, int connectType) {
        if (device == null) {
            ElneDorLog.logWarn("FloatContentUsersListItemView", "refreshDevice, device is null");
            return;
        }
        this.device = device;
        if (userIconView.updateDeviceIcon(device, connectType)) {
            titleView.setText(ShareUiUtils.getDeviceDisplayName(context, device));
        }
    }

    // Update finish status to reset progress, show the failed badge if needed and hide cancel.
    public void updateFinishedStatus(boolean isSucceeded) {
        // The flag is set before the views change. A failure hides the small icon layout and shows
        // the failed badge; both outcomes reset progress and hide cancel.
        finished = true;
        if (isSucceeded) {
            userIconView.findViewById(R.id.failed_badge)
                .setVisibility(View.GONE);
        } else {
            userIconView.findViewById(R.id.float_user_icon_small_layout)
                .setVisibility(View.GONE);
            userIconView.findViewById(R.id.failed_badge)
                .setVisibility(View.VISIBLE);
        }
        userIconView.resetProgress();
        ElneDorLog.logInfo("FloatContentUsersListItemView", "updateFinishedStatus:" + isSucceeded);
        cancelView.setVisibility(View.GONE);
    }

    /**
     * sizeOrReason goes to applyStatus for the text, and for status 1 it is also passed to the
     * icon as progress together with whether ShareUiUtils deems the device eligible. For example,
     * status 1 with value 50 leaves the text alone and only moves the icon's progress to 50.
     */
    public void updateStatus(int status, int sizeOrReason) {
        ElneDorLog.detailLog(
            "FloatContentUsersListItemView",
            "status:",
            status,
            "value:",
            sizeOrReason);
        applyStatus(status, sizeOrReason);
        if (status == 1) {
            userIconView.updateProgress(
                sizeOrReason,
                ShareUiUtils.isNearbyDeviceEligible(device),
                true);
        }
    }

    @Override
    protected void onFinishInflate() {
        ElneDorLog.logInfo("FloatContentUsersListItemView", "onFinishInflate");
        super.onFinishInflate();
        // These lookups depend on the item layout containing these ids; later methods use the
        // fields without null checks, except updateIconSizes.
        userIconView = findViewById(R.id.float_layout_content_user_icon);
        titleView = findViewById(R.id.float_user_title);
        contentView = findViewById(R.id.float_user_content);
        cancelView = findViewById(R.id.float_user_cancel);
        cancelView.setOnClickListener(this::onCancelClicked);
        updateIconSizes();
    }

    /**
     * Initial binding of a row; a null device is logged and leaves the row untouched.
     */
    public void setDevice(NearByDeviceEx device) {
        if (device == null) {
            ElneDorLog.logError("FloatContentUsersListItemView", "addUser, device is null");
            return;
        }
        this.device = device;
        ElneDorLog.detailLog("FloatContentUsersListItemView", "addUser:setDevice");
        userIconView.setDevice(device);
        titleView.setText(ShareUiUtils.getDeviceDisplayName(context, device));
    }

    public void setWidgetServiceBinder(IInstantshareWidgetService binder) {
        widgetServiceBinder = binder;
    }
}
