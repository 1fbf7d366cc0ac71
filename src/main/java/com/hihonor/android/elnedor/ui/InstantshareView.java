/*
 * A RelativeLayout share panel that switches between a default layout and a list of nearby devices
 * with per-device progress, plus hint and learn-more texts, in either a normal or a third-share
 * variant picked by setShareFromeThird before the view is attached. Host calls arrive as type
 * strings through reflactCall and become SendBean, Uri-list, text or view-status updates on the
 * ShareTransferCallback. A call made before that listener exists is held in one set of cache
 * fields and replayed by setViewEventListener. onAttachedToWindow runs initView, which binds the
 * child views, creates the view manager and may launch a guide activity; most public methods
 * dereference those children, so they rely on attach having happened first. Device add, remove and
 * progress calls drive visibility, the fade back to the default layout and the hint text, and
 * onDetachedFromWindow tears down the listener, the bubble and pending handler posts.
 */
package com.hihonor.android.elnedor.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Path;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Layout;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hihonor.android.elnedor.common.ElneDorConstants;
import com.hihonor.android.elnedor.common.NearByDeviceEx;
import com.hihonor.android.elnedor.common.SendBean;
import com.hihonor.android.instantshare.R;
import com.hihonor.uikit.hnbubble.widget.HnBubbleStyle;
import com.hihonor.uikit.hwbutton.widget.HwButton;
import com.hihonor.uikit.phone.hnbubble.widget.HnBubblePop;
import com.hihonor.uikit.phone.hwtextview.widget.HwTextView;

import app.log.OtShareUtils;

import reflect.ReflectUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import app.elnedor.utils.CommTransUtils;
import app.elnedor.utils.HiLogAuthUtils;
import app.elnedor.utils.HwPrintUtils;
import app.elnedor.utils.ElneDorLog;
import app.elnedor.utils.ShareUiUtils;

import app.brand.BrandComUtils;
import app.brand.BrandConstantUtils;

import talrorel.TalroRel;

import app.welrarex.HnLogger;

import app.resources2.AttrIds;

import jaldatix.JaldaTixGetter;

public class InstantshareView extends RelativeLayout {

    /**
     * Read once in the constructor from index 0 of the styled attributes, defaulting to false.
     * When true, backgrounds are made transparent and quick removals of file-circulation devices
     * are deferred.
     */
    private final boolean isInGallery;

    private HnBubblePop bubblePop;

    /**
     * One value shared by every instance and overwritten on each attach, so the most recently
     * attached view decides it; access goes through the synchronized static accessors.
     */
    private static boolean sInMultiWindowMode = false;

    /**
     * Display density from ShareUiUtils; the third-share remain-text layout uses ten of these
     * units as top padding.
     */
    private int spacingUnit;

    private ShareTransferCallback viewEventListener;

    private ContentDefaultLayout defaultLayout;

    private View userListLayout;

    private ContentUsersView userListView;

    private HwTextView sendingText;

    private HwTextView learnMoreText;

    private Runnable delayedRunnable;

    private Context context;

    private InstantShareViewManager viewManager;

    /**
     * Maps a device id to the System.currentTimeMillis() value when a file-circulation device was
     * added; removeUser takes the entry out and onDetachedFromWindow clears the map.
     */
    private ConcurrentHashMap<String, Long> deviceAddTimes = new ConcurrentHashMap<>();

    private RelativeLayout remainTextLayout;

    /**
     * Built lazily by createRemoveAnimator and reused for every later fade-out; addUserToListView
     * ends it early when a device arrives mid-fade.
     */
    private AnimatorSet removeAnimator;

    /**
     * True only when a printer is showing and the new print mode is off; it picks which hint
     * updateSendProgress restores.
     */
    private boolean isPrinterShowing;

    private HwButton firstButton;

    private HwButton secondButton;

    private LinearLayout buttonContainer;

    private LinearLayout buttonParent;

    private HwTextView thirdShareRemindText;

    private HwTextView thirdLearnMoreText;

    private boolean isThirdShare = false;

    /**
     * cachedCallType names the single pending call, so a later pending call overwrites an earlier
     * one. Normal calls keep their Object list in cachedParams; third-share calls keep cachedUris
     * or cachedText, with cachedQueryId and cachedSendType alongside.
     */
    private List<Object> cachedParams = null;

    private String cachedCallType = null;

    private List<Uri> cachedUris = null;

    private CharSequence cachedText = null;

    private String cachedQueryId;

    private int cachedSendType;

    private String sendDescription;

    /**
     * Last third-share ready hint, set only when a third-share data call reaches a listener;
     * updateSendProgress writes it back after non-cancel states.
     */
    private String readyText;

    /**
     * Holds the current hint id even in third share, where the text is not shown, so
     * setShowingPrinter can swap between the share and share-or-print variants.
     */
    private int remindTextId = R.string.click_user_icon_to_share_change;

    private boolean cachedDistributedFlag = false;

    private boolean isViewStopped = false;

    /**
     * Runs deferred removals on the main looper; all of its pending messages are dropped on
     * detach.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * constructor
     *
     * @param context context
     * @param attrs attrs
     */
    public InstantshareView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        TypedArray typedAttributes = context.obtainStyledAttributes(attrs, AttrIds.shareViewAttrs);
        isInGallery = typedAttributes.getBoolean(0, false);
        // The TypedArray is recycled as soon as the one boolean is read.
        typedAttributes.recycle();
        ElneDorLog.detailLog("ShareView", "isInGallery2 ", isInGallery);
    }

    /**
     * check if the showing text is the cancel-share hint
     *
     * @return true if matched
     */
    private boolean isTextCancelShare() {
        // The displayed text may be a spanned CharSequence, so both sides are compared as plain
        // strings against the cancel-share resource.
        CharSequence currentText = sendingText.getText();
        if (currentText == null) {
            return false;
        }
        String cancelText = getResources().getText(R.string.click_user_icon_to_cancel_share).toString();
        return Objects.equals(cancelText, currentText.toString());
    }

    /**
     * check if the text is ellipsized
     *
     * @param textView textView
     * @return true if ellipsized
     */
    private boolean isTextEllipsized(TextView textView) {
        // A null layout, before the first layout pass, counts as not ellipsized; only the last
        // line is inspected, because that is where an end ellipsis appears when lines are capped.
        Layout layout = textView.getLayout();
        if (layout != null) {
            int lines = layout.getLineCount();
            if (lines > 0 && layout.getEllipsisCount(lines - 1) > 0) {
                return true;
            }
        }
        return false;
    }

    private void onThirdLearnMoreClick(View view) {
        FindMoreActivity.launch(getContext());
    }

    private void onLearnMoreClick(View view) {
        FindMoreActivity.launch(getContext());
    }

    private void updateBubbleOnConfigChange() {
        // Nothing to realign unless the bubble exists and is currently showing.
        if (bubblePop == null || !bubblePop.isShowing()) {
            return;
        }
        ElneDorLog.logInfo("ShareView", "onConfigurationChanged, update bubble");
        bubblePop.updateBubble();
        adjustBubbleDirection();
    }

    private void removeUserDelayed(NearByDeviceEx device) {
        // Runs 100 ms after removeUser deferred it, so the emptiness check is repeated here
        // against the list as it stands then.
        userListView.refreshItem(device);
        if (userListView.isEmpty() && userListView.getVisibility() == View.VISIBLE) {
            if (removeAnimator == null) {
                createRemoveAnimator();
            }
            removeAnimator.start();
        }
    }

    private void updateViewHeight() {
        // The third-share layout keeps its own height; only the normal panel is reset to the
        // dimension resource.
        if (isThirdShare) {
            return;
        }
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        layoutParams.height = context.getResources().getDimensionPixelOffset(R.dimen.instantshare_view_height);
        setLayoutParams(layoutParams);
    }

    private void updateRemainTextPadding() {
        RelativeLayout remainTextViewParent = findViewById(R.id.layout_remain_text_third_share);
        if (remainTextViewParent == null) {
            return;
        }
        // Only the top is padded, by ten density units; for example a spacingUnit of 3 gives 30
        // px.
        remainTextViewParent.setPadding(0, spacingUnit * 10, 0, 0);
    }

    private void tryShowCrossBrandTips() {
        if (isThirdShare) {
            return;
        }
        // The counter rises on every call before it is checked, so the tips need at least a second
        // showing: the first attach reads 1 and returns at the check below, the second reads 2 and
        // launches.
        BrandComUtils.increaseShowHonorShareTimes(context);
        if (BrandConstantUtils.supportShareWithIOS
                && BrandConstantUtils.supportShareWithMTA
                && (BrandComUtils.getShouldShowBrandDialog(context) || BrandComUtils.isDemoDevice())) {
            int showHonorShareTimes = BrandComUtils.getShowHonorShareTimes(context);
            ElneDorLog.logInfo("ShareView", "try show CrossBrandTipsActivity, " + showHonorShareTimes);
            // With the flag conditions true but fewer than two showings, neither the tips nor the
            // first-use guide is launched.
            if (showHonorShareTimes < 2) {
                return;
            }
            // The same global share_window_mode value of 1 is written before either the tips or
            // the guide activity starts.
            Settings.Global.putInt(context.getContentResolver(), "share_window_mode", 1);
            ShareUiUtils.saveGuideTime(context);
            Intent intent = new Intent(context, CrossBrandTipsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            BrandComUtils.setShowBrandDialogOnce(context);
        } else {
            showFirstUseGuide();
        }
    }

    private void showFirstUseGuide() {
        TalroRel talroRel = TalroRel.getInstance();
        // The guide needs TalroRel support and the main user; otherwise no guide check or settings
        // write happens.
        if (!talroRel.isSupported() || !OtShareUtils.isMainUser()) {
            return;
        }
        long lastGuideShow = ShareUiUtils.getGuideTime(context);
        // 两天内只展示一次引导
        if (lastGuideShow > 0 && System.currentTimeMillis() - lastGuideShow < 172800000L) {
            ElneDorLog.logInfo("ShareView", "last guide show time was not 2 day ago");
            return;
        }
        Intent intent = new Intent("com.hihonor.android.talrorel.action.START_FIRST_USE_GUIDE");
        boolean hasSupportNfc = false;
        // The guide is marked shown whenever shouldShowIosGuide is true, even without NFC, so on
        // such devices it is used up and later calls go on to the type 1 and type 3 checks.
        if (ShareUiUtils.shouldShowIosGuide(context)) {
            ShareUiUtils.markIosGuideShown(context);
            hasSupportNfc = context.getPackageManager().hasSystemFeature("android.hardware.nfc");
        }
        // Order of choice is type 2, then type 1, then type 3 on non-tablets; each branch saves
        // the guide time so the two-day gate applies next time, and when none matches the method
        // returns before touching settings.
        if (hasSupportNfc) {
            ElneDorLog.logInfo("ShareView", "need show one touch ios guide");
            ShareUiUtils.saveGuideTime(context);
            intent.putExtra("type", 2);
        } else if (ShareUiUtils.shouldShowHnPhoneGuide(context)) {
            ElneDorLog.logInfo("ShareView", "need show one touch Hn phone guide");
            ShareUiUtils.saveGuideTime(context);
            ShareUiUtils.markHnPhoneGuideShown(context);
            intent.putExtra("type", 1);
        } else if (ShareUiUtils.shouldShowMacGuide(context) && !OtShareUtils.isTablet()) {
            ElneDorLog.logInfo("ShareView", "need show one touch mac guide");
            ShareUiUtils.saveGuideTime(context);
            ShareUiUtils.markMacGuideShown(context);
            intent.putExtra("type", 3);
        } else {
            return;
        }
        Settings.Global.putInt(context.getContentResolver(), "share_window_mode", 1);
        // The guide activity is addressed by explicit package and class, and NEW_TASK is needed
        // because the context may not be an Activity.
        intent.setClassName("com.hihonor.android.instantshare",
                "com.hihonor.android.talrorel.ui.FirstUseGuideActivity");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private void createRemoveAnimator() {
        ElneDorLog.detailLog("ShareView", "disview removeUserFromListView isEmpty");
        // With a single value, the default layout fades from its current alpha to 1 while the list
        // fades from 1 to 0; both run 400 ms after a 250 ms delay and are played together.
        Animator animator = ObjectAnimator.ofFloat(defaultLayout, "alpha", 1.0f).setDuration(400);
        animator.setStartDelay(250);
        Animator alphaAnimator = ObjectAnimator.ofFloat(userListView, "alpha", 1.0f, 0.0f).setDuration(400);
        alphaAnimator.setStartDelay(250);
        removeAnimator = new AnimatorSet();
        removeAnimator.play(animator).with(alphaAnimator);
        removeAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // This also runs synchronously when addUserToListView calls end(). The list alpha
                // is reset to 1 so the next time the list is shown it is not left invisible.
                super.onAnimationEnd(animation);
                userListView.setVisibility(View.GONE);
                userListView.setAlpha(1.0f);
                remainTextLayout.setVisibility(GONE);
                if (isThirdShare) {
                    setThirdShareRemindTextVisible(View.GONE);
                }
                defaultLayout.setVisibility(View.VISIBLE);
                ElneDorLog.detailLog("ShareView", "mRemoveAnimator end");
            }
        });
    }

    private void adjustBubbleDirection() {
        int[] location = new int[2];
        // location[1] is the top of this view in window coordinates, used as the anchor's vertical
        // position.
        getLocationInWindow(location);

        int displayHeightPixels = this.getResources().getDisplayMetrics().heightPixels;
        int anchorViewHeight = getMeasuredHeight();
        int anchorViewLocationY = location[1];
        int bubbleHeight = bubblePop.getMeasuredHeight();

        ElneDorLog.detailLog("ShareView", "updateDirection：displayHeight: " + displayHeightPixels
                + ", anchorView height:" + anchorViewHeight + ", anchorView locationY:"
                + anchorViewLocationY + ", bubble height:" + bubbleHeight);

        // If the space under the anchor cannot hold the bubble, the arrow is set to BOTTOM; for
        // example display 2400, top 1900, height 300 and bubble 250 give 2450 > 2400, so BOTTOM.
        if (displayHeightPixels < anchorViewHeight + bubbleHeight + anchorViewLocationY) {
            ElneDorLog.detailLog("ShareView", "updateDirection to bottom");
            bubblePop.setAnchorView(InstantshareView.this).setArrowDirection(HnBubbleStyle.ArrowDirection.BOTTOM);
        } else {
            ElneDorLog.detailLog("ShareView", "updateDirection to top");
            bubblePop.setAnchorView(InstantshareView.this).setArrowDirection(HnBubbleStyle.ArrowDirection.TOP);
        }
        // The 1 dp arrow gap is applied and the bubble updated before the blur is applied, so the
        // blur uses the current bubble path; button widths are then rebalanced inside it.
        bubblePop.setArrowPointSpace(ShareUiUtils.dpToPx(context, 1.0f));
        bubblePop.updateBubble();
        applyBubbleBlur(bubblePop);
        adjustButtonWidths();
    }

    private void adjustButtonWidths() {
        // Buttons that were never bound leave the layout as it is.
        if (firstButton == null || secondButton == null) {
            return;
        }

        boolean isFirstTextEllipsized = isTextEllipsized(firstButton);
        boolean isSecondTextEllipsized = isTextEllipsized(secondButton);

        // 如果按钮文字省略，动态处理布局
        if (isFirstTextEllipsized || isSecondTextEllipsized) {
            // The first button's natural width is recorded while both buttons are still laid out
            // side by side.
            int firstBtnMeasuredWidth = firstButton.getMeasuredWidth();

            // 隐藏第一个按钮，重新测量按钮容器
            firstButton.setVisibility(View.GONE);
            // Width is buttonParent's measured width minus the total horizontal bubble margin, and
            // height is the container's current measured height, both forced EXACTLY.
            int newWidthSpec =
                    MeasureSpec.makeMeasureSpec(buttonParent.getMeasuredWidth() - getResources()
                            .getDimensionPixelSize(R.dimen.hnbubble_button_total_margin_horizontal),
                                    MeasureSpec.EXACTLY);
            int heightSpec = MeasureSpec.makeMeasureSpec(buttonContainer.getMeasuredHeight(), MeasureSpec.EXACTLY);
            buttonContainer.measure(newWidthSpec, heightSpec);

            // Re-measured with the first button gone, the second button shows whether it still
            // truncates on its own and what width it wants alone.
            isSecondTextEllipsized = isTextEllipsized(secondButton);
            int secondBtnMeasuredWidth = secondButton.getMeasuredWidth();
            // The first button comes back; the measure pass without it only served to read the
            // second button's width.
            firstButton.setVisibility(View.VISIBLE);

            int sharedSpace = buttonContainer.getMeasuredWidth();
            int maxWidthPerButton = sharedSpace / 2;

            /* 两个按钮都省略或都不窄于一半宽度时各占一半，
            否则较窄的按钮保持原宽，另一个按钮使用剩余宽度 */
            if ((isFirstTextEllipsized && isSecondTextEllipsized)
                    || (firstBtnMeasuredWidth >= maxWidthPerButton && secondBtnMeasuredWidth >= maxWidthPerButton)) {
                secondButton.setMaxWidth(maxWidthPerButton);
                firstButton.setMaxWidth(maxWidthPerButton);
            } else if (firstBtnMeasuredWidth < secondBtnMeasuredWidth) {
                secondButton.setMaxWidth(sharedSpace - firstBtnMeasuredWidth);
            } else {
                firstButton.setMaxWidth(sharedSpace - secondBtnMeasuredWidth);
            }
        }
    }

    private void setLearnMoreVisible(int visibility) {
        if (learnMoreText == null) {
            return;
        }
        learnMoreText.setVisibility(visibility);
    }

    private void setThirdLearnMoreVisible(int visibility) {
        if (thirdLearnMoreText == null) {
            return;
        }
        thirdLearnMoreText.setVisibility(visibility);
    }

    private void setRemindText(String text) {
        // thirdShareRemindText is bound only in third share, so in the normal layout this does
        // nothing.
        if (thirdShareRemindText != null) {
            thirdShareRemindText.setText(text);
        }
    }

    // 状态5~8分别表示以B、KB、MB、GB为单位的大小
    private boolean setRemindTextByUnit(int state, int size) {
        // Returns true for states 5 to 8 so updateSendProgress stops after updating the text. The
        // 1024L factor makes the product a long: state 8 with size 4 gives 4 × 1024³ = 4294967296,
        // past the int range.
        switch (state) {
            case 5:
                setThirdShareRemindTextBySize(size);
                break;
            case 6:
                setThirdShareRemindTextBySize(size * 1024L);
                break;
            case 7:
                setThirdShareRemindTextBySize(size * 1024L * 1024L);
                break;
            case 8:
                setThirdShareRemindTextBySize(size * 1024L * 1024L * 1024L);
                break;
            default:
                return false;
        }
        return true;
    }

    private Optional<Activity> getActivity() {
        // Only a parent whose context is an Activity itself yields a value; a wrapped context
        // gives empty, which onAttachedToWindow reads as not in multi-window mode.
        ViewParent parent = this.getParent();
        if (parent == null) {
            return Optional.empty();
        }

        if (!(parent instanceof View)) {
            return Optional.empty();
        }

        Context parentContext = ((View) parent).getContext();
        if (parentContext == null) {
            return Optional.empty();
        }

        if (parentContext instanceof Activity) {
            return Optional.of((Activity) parentContext);
        } else {
            return Optional.empty();
        }
    }

    private boolean fillSendBean(List<Object> params, SendBean bean) {
        // Expected layout: index 0 send type, 1 item count, 2 total size, 3 query uri, 4 query id,
        // and for type 2 also 5 album count uri and 6 album items uri.
        long imageCount = ShareUiUtils.toLongOrDefault(params.get(1));
        long playTime = ShareUiUtils.toLongOrDefault(params.get(2));
        String queryUri = ShareUiUtils.toStringOrNull(params.get(3));
        String queryId = ShareUiUtils.toStringOrNull(params.get(4));
        // A value of -1 in either count or size rejects the whole bean.
        if (imageCount == -1 || playTime == -1) {
            ElneDorLog.logError("ShareView", "Check send count and len invalid.");
            return false;
        }
        // The query id must be non-empty and the query uri must pass
        // ShareUiUtils.isGalleryProviderUri.
        if (TextUtils.isEmpty(queryId) || !ShareUiUtils.isGalleryProviderUri(queryUri)) {
            ElneDorLog.logError("ShareView", "Check provider uri invalid.");
            return false;
        }
        bean.setTotalNum(imageCount);
        bean.setTotalSize(playTime);
        bean.setSelectedQueryUri(queryUri);
        bean.setSelectedQueryId(queryId);
        // Album uris are only required when the send type is not 1.
        if (bean.getSendType() == 1) {
            return true;
        }
        // Indexes 5 and 6 are read only for type 2, which doSetShareInfo admits only with seven
        // entries.
        String albumUri = ShareUiUtils.toStringOrNull(params.get(5));
        String albumId = ShareUiUtils.toStringOrNull(params.get(6));
        if (TextUtils.isEmpty(albumUri) || TextUtils.isEmpty(albumId)) {
            ElneDorLog.logError("ShareView", "Send by album provider uri invalid.");
            return false;
        }
        bean.setAlbumCountUri(albumUri);
        bean.setAlbumItemsUri(albumId);
        return true;
    }

    /*
     * apply blur effect to the bubble through reflection
     * @param pop bubble
     */
    private void applyBubbleBlur(HnBubblePop pop) {
        // The three blur setters are static methods reached by reflection with a null receiver;
        // without a bubble path they are skipped, and the one bubble radius is passed for both
        // radius arguments.
        if (pop.getBubblePath() == null) {
            HnLogger.error("ShareView", "doBubblePopBlurEffect: Set blur outline failed");
            return;
        }
        ReflectUtils.invokeMethod(null, "setOutlinePath", new Class[]{View.class, Path.class},
                new Object[]{pop, pop.getBubblePath()}, "com.hihonor.android.view.ViewEx");
        ReflectUtils.invokeMethod(null, "setBlurEnabled", new Class[]{View.class, boolean.class},
                new Object[]{pop, true}, "com.hihonor.android.view.ViewEx");
        ReflectUtils.invokeMethod(null, "setBlurCornerRadius", new Class[]{View.class, int.class, int.class},
                new Object[]{pop, pop.getBubbleRadius(), pop.getBubbleRadius()},
                        "com.hihonor.android.view.ViewEx");
    }

    private void doSetShareInfo(List<Object> params, boolean isDistributedGallery) {
        // Raw params are cached before any validation; the checks below run when
        // setViewEventListener replays the call.
        if (viewEventListener == null) {
            ElneDorLog.logError("ShareView", "SetShareInfo listener is null.");
            cachedCallType = "setShareInfo";
            cachedParams = params;
            cachedDistributedFlag = isDistributedGallery;
            return;
        }

        if (params == null || params.isEmpty()) {
            ElneDorLog.logError("ShareView", "Input params invalid.");
            return;
        }
        int paramCount = params.size();
        if (!(params.get(0) instanceof Integer)) {
            ElneDorLog.logError("ShareView", "Params sendType invalid.");
            return;
        }
        int sendType = (Integer) params.get(0);
        ElneDorLog.detailLog("ShareView", "Set share info params size = ", paramCount);
        HiLogAuthUtils.printAuthLog("doSetShareInfoUris", "读取媒体影音数据", context);
        // Only two shapes pass: five entries with type 1, or seven with type 2. For example [1,
        // 12L, 2048L, uri, "q1"] passes the shape check, while type 2 with five entries is
        // rejected.
        if (!(paramCount == 5 && sendType == 1)
                && !(paramCount == 7 && sendType == 2)) {
            ElneDorLog.logError("ShareView", "Params len invalid.");
            return;
        }
        // The bean starts with zero count and size; fillSendBean fills it, and on failure it is
        // dropped without reaching the listener.
        SendBean bean = new SendBean(null, null, sendType, 0L, 0L);
        bean.setDistributedGalleryState(isDistributedGallery);
        bean.setFromThirdShare(false);
        if (!fillSendBean(params, bean)) {
            ElneDorLog.logError("ShareView", "Check params invalid.");
            return;
        }
        ElneDorLog.detailLog("ShareView", "Set share info sendBean : ", bean);
        viewEventListener.setSendBean(bean);
    }

    private void doSetShareInfoText(List<Object> mDataParams) {
        ElneDorLog.detailLog("ShareView", "doSetShareInfoText listener = ", viewEventListener);
        if (viewEventListener == null) {
            ElneDorLog.detailLog("ShareView", "doSetShareInfoText listener is null");
            cachedCallType = "setShareInfoText";
            cachedParams = mDataParams;
        } else {
            // With a listener, an empty list does nothing; only the first element is used, and it
            // must be a CharSequence.
            if (mDataParams.size() > 0) {
                Object temTextObj = mDataParams.get(0);
                if (!(temTextObj instanceof CharSequence)) {
                    ElneDorLog.debugLog("ShareView", "doSetShareInfoUris error Uri", temTextObj);
                    return;
                }
                CharSequence text = (CharSequence) temTextObj;
                viewEventListener.setShareText(text, false);
            }
        }
    }

    private void setFindMoveTextVisible(int error) {
        if (isThirdShare) {
            return;
        }
        switch (error) {
            // For these codes the learn-more link is hidden and the sending text shown.
            case 102:
            case 103:
            case 108:
                setLearnMoreVisible(View.GONE);
                sendingText.setVisibility(View.VISIBLE);
                break;
            case -1:
            case 104:
            case 105:
            case 106:
            case 107:
            case 109:
            case 110:
            case 113:
            case 114:
                setLearnMoreVisible(View.VISIBLE);
                // When both brand flags are set, this group hides both the sending text and the
                // learn-more link, overriding the VISIBLE set just above.
                if (BrandConstantUtils.supportShareWithIOS && BrandConstantUtils.supportShareWithMTA) {
                    sendingText.setVisibility(View.GONE);
                    setLearnMoreVisible(View.GONE);
                }
                break;
            default:
                break;
        }
    }

    /**
     * set sharing view in third app
     *
     * @param isThirdShare isThirdShare
     */
    public void setShareFromeThird(boolean isThirdShare) {
        // initView reads this flag during attach, so it must be set before the view is attached to
        // choose the third-share layout.
        this.isThirdShare = isThirdShare;
    }

    /**
     * set is showing printer flag
     *
     * @param showingPrinter 当前是否在显示打印机的标记
     */
    void setShowingPrinter(boolean showingPrinter) {
        // defaultLayout is bound only by initView, so this must follow attach.
        defaultLayout.setShowingPrinter(showingPrinter);
        boolean newPrintEnabled = ElneDorConstants.isNewHonorPrintEnabled(context);
        // With the new print mode on, the printer hint is never chosen.
        isPrinterShowing = !newPrintEnabled && showingPrinter;
        if (isPrinterShowing) {
            if (remindTextId == R.string.click_user_icon_to_share_change) {
                setRemindTextId(R.string.apply_share_or_print_change);
            }
        } else {
            if (remindTextId == R.string.apply_share_or_print_change) {
                setRemindTextId(R.string.click_user_icon_to_share_change);
            }
        }
    }

    /**
     * 设置事件监听器
     *
     * @param viewEventListener 事件监听器
     */
    public void setViewEventListener(ShareTransferCallback viewEventListener) {
        // Needs a non-null listener, since onStartView is called on it unconditionally at the end,
        // and bound child views from initView.
        this.viewEventListener = viewEventListener;
        defaultLayout.setIconClickListener(viewEventListener);
        userListView.setItemClickListener(this.viewEventListener);
        // 处理监听器设置前缓存的调用
        if (cachedParams != null && cachedCallType != null) {
            if (cachedCallType.equals("setShareInfoUris")) {
                doSetShareInfoUris(cachedParams, cachedDistributedFlag);
                cachedParams = null;
                cachedCallType = null;
            } else if (cachedCallType.equals("setShareInfoText")) {
                doSetShareInfoText(cachedParams);
                cachedCallType = null;
                cachedParams = null;
            } else if (cachedCallType.equals("setShareInfo")) {
                doSetShareInfo(cachedParams, cachedDistributedFlag);
                cachedParams = null;
                cachedCallType = null;
            } else if (cachedCallType.equals("onSetShareViewStatus")) {
                doSetViewStatus(cachedParams);
                cachedParams = null;
                cachedCallType = null;
            } else {
                ElneDorLog.detailLog("ShareView", "mCacheType not support ");
            }
        }

        // third share
        if (cachedCallType != null) {
            if (cachedCallType.equals("setShareInfoUris") && cachedUris != null) {
                doSetShareInfoUrisThird(cachedUris, cachedQueryId, cachedSendType);
                cachedUris = null;
                cachedCallType = null;
            } else if (cachedCallType.equals("setShareInfoText") && cachedText != null) {
                doSetShareInfoTextThird(cachedText);
                cachedCallType = null;
                cachedText = null;
            } else {
                ElneDorLog.detailLog("ShareView", "third share, mCacheType not support ");
            }
        }
        // The listener starts once it is set, whether or not a cached call was replayed.
        this.viewEventListener.onStartView();
    }

    /**
     * 按方法名分发调用
     *
     * @param type type
     * @param mDataParams mDataParams
     */
    public void reflactCall(String type, List<Object> mDataParams) {
        ElneDorLog.detailLog("ShareView", "reflactCall with two param");
        // An empty scene list makes the distributed-gallery flag false.
        reflactCall(type, mDataParams, new ArrayList<>());
    }

    /**
     * 按方法名分发调用
     *
     * @param type type
     * @param mDataParams mDataParams
     * @param sceneParams sceneParams
     */
    public void reflactCall(String type, List<Object> mDataParams, List<Object> sceneParams) {
        ElneDorLog.detailLog("ShareView", "reflactCall", type);
        if (mDataParams == null) {
            ElneDorLog.logWarn("ShareView", "reflactCall params=null");
            // Null data becomes an empty list before dispatch; unknown types, including the "init"
            // sent by initView, fall to the default branch and only log.
            mDataParams = new ArrayList<>(0);
        }
        if (type == null) {
            ElneDorLog.logError("ShareView", "reflactCall, method is null");
            return;
        }
        switch (type) {
            case "setShareInfoUris":
                boolean isDistributedGallery = parseDistributedFlag(sceneParams);
                doSetShareInfoUris(mDataParams, isDistributedGallery);
                ElneDorLog.detailLog("ShareView", "params size = ", mDataParams.size());
                break;
            case "setShareInfoText":
                doSetShareInfoText(mDataParams);
                break;
            case "setShareInfo":
                doSetShareInfo(mDataParams, parseDistributedFlag(sceneParams));
                break;
            case "onStopView":
                stopView();
                break;
            case "onSetShareViewStatus":
                doSetViewStatus(mDataParams);
                break;
            case "onStartView":
                startView();
                break;
            default:
                break;
        }
    }

    /**
     * Only a Boolean first element counts: [true] gives true, while ["true"] or [] give false.
     */
    private boolean parseDistributedFlag(List<Object> sceneParams) {
        boolean isDistributedGallery = false;
        if (sceneParams == null) {
            ElneDorLog.detailLog("ShareView", "sceneParams is null!");
            return false;
        }
        if (sceneParams.size() <= 0) {
            ElneDorLog.detailLog("ShareView", "sceneParams.size() <= 0");
            return false;
        }
        if (sceneParams.get(0) instanceof Boolean) {
            isDistributedGallery = (Boolean) sceneParams.get(0);
            ElneDorLog.detailLog("ShareView", "isDistributedGallery", isDistributedGallery);
        }

        return isDistributedGallery;

    }

    public void doSetShareInfoUrisThird(List<Uri> params, String selectedQueryId, int sendType) {
        ElneDorLog.detailLog("ShareView", "doSetShareInfoUris ThirdShare params = ", params);
        // Without a listener the Uri list, query id and send type are cached for
        // setViewEventListener to replay.
        if (viewEventListener == null) {
            cachedCallType = "setShareInfoUris";
            cachedUris = params;
            cachedQueryId = selectedQueryId;
            cachedSendType = sendType;
        } else {
            viewEventListener.setShareUris(params, false, selectedQueryId, sendType, true);

            // setShareUris is called even for a null or empty list. Only the ready text falls back
            // to a count of 0.
            if (params != null && !params.isEmpty()) {
                // The plural follows the count; for example three Uris select the quantity form
                // for 3 and format 3 into the text.
                readyText = getResources().getQuantityString(R.plurals.hw_share_third_ready_description,
                        params.size(), params.size());
            } else {
                readyText = getResources().getQuantityString(R.plurals.hw_share_third_ready_description, 0, 0);
            }
            setRemindText(readyText);
        }

    }

    public void doSetShareInfoUris(List<Object> mDataParams, boolean isDistributedGallery) {
        if (mDataParams == null) {
            ElneDorLog.logError("ShareView", "doSetShareInfoUris, params is null");
            return;
        }
        // A null list returns before caching, so nothing is replayed for it.
        if (viewEventListener == null) {
            ElneDorLog.detailLog("ShareView", "doSetShareInfoUris listener is null");
            cachedCallType = "setShareInfoUris";
            cachedParams = mDataParams;
            cachedDistributedFlag = isDistributedGallery;
        } else {

            ElneDorLog.detailLog("ShareView", "doSetShareInfoUris params size = ", mDataParams.size());
            HiLogAuthUtils.printAuthLog("doSetShareInfoUris", "读取媒体影音数据", context);
            List<Uri> listUri = new ArrayList<Uri>(0);
            // Entries that are not Uri are skipped rather than failing the call. An all-invalid
            // list still reaches setShareUris as an empty list.
            for (Object temUriObj : mDataParams) {
                if (!(temUriObj instanceof Uri)) {
                    ElneDorLog.debugLog("ShareView", "doSetShareInfoUris error Uri", temUriObj);
                    continue;
                }
                Uri uri = (Uri) temUriObj;
                listUri.add(uri);
            }
            // The normal path sends no query id, send type 0 and a false third-share flag.
            viewEventListener.setShareUris(listUri, isDistributedGallery, null, 0, false);
        }
    }

    public void doSetShareInfoTextThird(CharSequence text) {
        ElneDorLog.detailLog("ShareView", "doSetShareInfoText ThirdShare listener = ", viewEventListener,
                ", params = ", text);
        if (viewEventListener == null) {
            cachedCallType = "setShareInfoText";
            cachedText = text;
        } else {
            viewEventListener.setShareText(text, true);
            if (text == null || text.length() == 0) {
                readyText = getResources().getQuantityString(R.plurals.hw_share_third_ready_description, 0, 0);
            } else {
                // Non-empty text counts as one item for the ready hint; null or empty text counts
                // as zero.
                readyText = getResources().getQuantityString(R.plurals.hw_share_third_ready_description, 1, 1);
            }
            setRemindText(readyText);
        }
    }

    /**
     * 是否处于多窗口模式
     *
     * @return 多窗口模式时返回true.
     */
    public static synchronized boolean isInMultiWindowMode() {
        return sInMultiWindowMode;
    }

    /**
     * 设置多窗口模式标记
     *
     * @param inMultiWindowMode 是否处于多窗口模式
     */
    public static synchronized void setInMultiWindowMode(boolean inMultiWindowMode) {
        sInMultiWindowMode = inMultiWindowMode;
    }

    /**
     * 用户列表可见时刷新文件流转头像
     */
    public void refreshUserList() {
        if (userListView == null) {
            return;
        }
        // The avatars are refreshed only while the list is showing.
        if (userListView.getVisibility() == View.GONE) {
            return;
        }
        userListView.refreshFileCirculationAvatars();
    }

    /**
     * 提示文案
     *
     * @param id 要展示的提示文案的ID
     */
    private void setRemindTextId(int id) {
        // The id is stored even in third share, where sendingText is left untouched.
        remindTextId = id;
        if (!isThirdShare) {
            sendingText.setText(getResources().getText(id));
        }
    }

    /*
     * 按文件大小设置第三方分享的发送描述
     *
     * @param size 文件大小
     */
    private void setThirdShareRemindTextBySize(long size) {
        // The byte count is formatted with Formatter.formatFileSize and inserted into the
        // send-description string.
        sendDescription = getResources().getString(R.string.hw_share_third_send_description,
                Formatter.formatFileSize(context, size));
        setRemindText(sendDescription);
    }

    private void setThirdShareRemindTextVisible(int visible) {
        if (thirdShareRemindText != null) {
            thirdShareRemindText.setVisibility(visible);
        }
    }

    /**
     * 删除设备
     *
     * @param dev 需要删除的设备
     */
    public void removeUser(NearByDeviceEx dev) {
        // A missing add time defaults to 99 ms, which is under the 100 ms limit. Example: added at
        // t=1000 and removed at t=1040 gives 40, so a gallery file-circulation device has its
        // removal posted 100 ms later.
        Long addTime = deviceAddTimes.remove(dev.getDeviceId());
        long duration = addTime == null ? 99 : (System.currentTimeMillis() - addTime);
        if (isInGallery && dev.getIsFileCirculation() && duration < 100) {
            mainHandler.postDelayed(() -> removeUserDelayed(dev), 100);
            ElneDorLog.logInfo("ShareView", "removeUser delay,deviceId = "
                + CommTransUtils.maskNodeId(dev.getDeviceId()) + "device:" + CommTransUtils.maskNodeId(
                            dev.getDeviceName()));
        } else {
            userListView.refreshItem(dev);
        }
        // 列表已空且仍可见时，切回默认界面
        if (userListView.isEmpty() && userListView.getVisibility() == View.VISIBLE) {
            if (removeAnimator == null) {
                createRemoveAnimator();
            }
            removeAnimator.start();
            ElneDorLog.detailLog("ShareView", "mRemoveAnimator start");
        }
    }

    /**
     * 返回传送进行中的UI界面
     *
     * @param infos 正在传送的设备
     */
    public void resumeUsersToListView(List<NearByDeviceEx> infos) {
        // Shows the same list state as addUserToListView but fills it with devices that already
        // have a status; it does not end a running fade-out.
        if (infos == null) {
            ElneDorLog.logError("ShareView", "resumeUsersToListView, deviceInfos is null");
            return;
        }
        // 隐藏默认界面
        defaultLayout.setVisibility(View.GONE);
        // 在图库中时背景设为透明
        if (isInGallery) {
            userListView.setBackgroundColor(Color.TRANSPARENT);
            findViewById(R.id.layout_remain_text).setBackgroundColor(Color.TRANSPARENT);
            findViewById(R.id.layout_remain_text_third_share).setBackgroundColor(Color.TRANSPARENT);
        }
        // 设置用户列表和提示文字界面显示
        remainTextLayout.setVisibility(View.VISIBLE);
        // The sending text shows unless both brand flags are set, and the cancel-share hint always
        // shows.
        if (!(BrandConstantUtils.supportShareWithIOS && BrandConstantUtils.supportShareWithMTA)
                || isTextCancelShare()) {
            sendingText.setVisibility(View.VISIBLE);
        }
        if (shouldShowRemindText()) {
            setLearnMoreVisible(View.VISIBLE);
        }
        userListView.setVisibility(View.VISIBLE);
        // 第三方分享需要显示了解更多和提示文案
        if (isThirdShare) {
            setThirdLearnMoreVisible(View.VISIBLE);
            setThirdShareRemindTextVisible(View.VISIBLE);
        }
        for (NearByDeviceEx dev : infos) {
            userListView.addItemWithStatus(dev);
        }
    }

    /**
     * 显示默认界面
     */
    public void showDefaultLayout() {
        // Outside the gallery the default layout gets its solid background; both alphas are reset
        // in case a fade was interrupted.
        if (!isInGallery) {
            defaultLayout.setBackgroundColor(getResources().getColor(R.color.layout_background_no_gallery));
        }
        userListView.setAlpha(1.0f);
        defaultLayout.setAlpha(1.0f);
        userListView.setVisibility(View.GONE);
        remainTextLayout.setVisibility(View.GONE);
        sendingText.setVisibility(View.GONE);
        setLearnMoreVisible(View.GONE);
        defaultLayout.setVisibility(View.VISIBLE);
        defaultLayout.showDefaultState();
        // 第三方分享需要同时隐藏了解更多和提示文案
        if (isThirdShare) {
            setThirdLearnMoreVisible(View.GONE);
            setThirdShareRemindTextVisible(View.GONE);
        }
    }

    /**
     * 显示不带背景的默认界面
     */
    public void showDefaultLayoutNoBg() {
        userListView.setAlpha(1.0f);
        defaultLayout.setAlpha(1.0f);
        userListView.setVisibility(View.GONE);
        remainTextLayout.setVisibility(View.GONE);
        sendingText.setVisibility(View.GONE);
        setLearnMoreVisible(View.GONE);
        defaultLayout.setVisibility(View.VISIBLE);
        // Unlike showDefaultLayout, this shows the scanning state and clears the background
        // resource, turning it transparent in the gallery.
        defaultLayout.showScanningState();
        defaultLayout.setBackgroundResource(0);
        if (isInGallery) {
            defaultLayout.setBackgroundColor(Color.TRANSPARENT);
        }
        if (isThirdShare) {
            setThirdLearnMoreVisible(View.GONE);
            setThirdShareRemindTextVisible(View.GONE);
        }
    }

    /**
     * 更新设备的发送状态
     *
     * @param dev 设备
     * @param state 状态码
     * @param value 状态附带的数值
     */
    public void updateSendProgress(NearByDeviceEx dev, int state, int value) {
        // States 5 to 8 only carry a size for the third-share text and never reach the list.
        if (setRemindTextByUnit(state, value)) {
            return;
        }
        userListView.updateItemProgress(dev, state, value);
        // State 9 updates the item progress only and leaves texts and link visibility as they are.
        if (state == 9) {
            return;
        }
        setFindMoveTextVisible(state);
        // 状态102/103且不是打印设备时提示点击取消，其他情况恢复默认提示
        if ((state == 103 || state == 102) && !HwPrintUtils.isPrintDevice(dev)) {
            setRemindTextId(R.string.click_user_icon_to_cancel_share);
            return;
        }
        // Non-cancel states restore the third-share ready text, then choose the normal hint: 11004
        // gives continue-print, otherwise the printer or plain share hint.
        setRemindText(readyText);
        if (state == 11004) {
            setRemindTextId(R.string.click_to_continue_print);
        } else {
            if (isPrinterShowing) {
                setRemindTextId(R.string.apply_share_or_print_change);
            } else {
                setRemindTextId(R.string.click_user_icon_to_share_change);
            }
        }
    }

    /*
     * 交换消息处理Handler
     * @param handler handler
     * @return 分享Handler
     */
    public Handler exchangeHandler(Handler handler) {
        ElneDorLog.logInfo("ShareView", "exchangeHandler");
        // viewManager is created in initView, so before attach this returns null and the handler
        // passed in is not stored.
        if (viewManager == null) {
            ElneDorLog.logWarn("ShareView", "mViewManager null,maybe not inited");
            return null;
        }
        viewManager.setResolveHandler(handler);
        return viewManager.getShareHandler();
    }

    /**
     * 获取设备是否正在发送的状态.
     *
     * @return 返回true.表示正在发送，否则反之
     */
    public boolean isDevicesInSendingStatus() {
        ElneDorLog.detailLog("ShareView", "Get device sending status.");
        // Only a ContentUsersListView can report active items; any other list type reports false.
        if (userListView instanceof ContentUsersListView) {
            return ((ContentUsersListView) userListView).hasActiveUserItem();
        }
        return false;
    }

    /**
     * 检查分享Id是否有效
     *
     * @param shareId 分享Id
     * @return 有效时返回true，未设置监听器时也返回true.
     */
    public boolean isShareIdValid(String shareId) {
        ElneDorLog.detailLog("ShareView", "Check whether share id is valid.");
        // An empty id is always invalid; with no listener yet, any non-empty id is accepted.
        if (TextUtils.isEmpty(shareId)) {
            return false;
        }
        if (viewEventListener != null) {
            return viewEventListener.isShareIdValid(shareId);
        }
        return true;
    }

    /**
     * 添加用户到界面列表
     *
     * @param dev 添加的设备
     */
    public void addUserToListView(NearByDeviceEx dev) {
        if (dev == null) {
            ElneDorLog.logError("ShareView", "addUserToListView, device is null");
            return;
        }
        // 在移出界面过程中，第一个用户添加进来，需要停止Animator
        if (removeAnimator != null && removeAnimator.isStarted()) {
            ElneDorLog.detailLog("ShareView", "mRemoveAnimator end ");
            // end() runs onAnimationEnd at once, hiding the list and showing the default layout;
            // the lines below show the list again, so this must come first.
            removeAnimator.end();
        }
        // 隐藏默认界面
        defaultLayout.setVisibility(View.GONE);
        // 在图库中时背景设为透明
        if (isInGallery) {
            userListView.setBackgroundColor(Color.TRANSPARENT);
            findViewById(R.id.layout_remain_text).setBackgroundColor(Color.TRANSPARENT);
            findViewById(R.id.layout_remain_text_third_share).setBackgroundColor(Color.TRANSPARENT);
        }
        userListView.setVisibility(View.VISIBLE);
        remainTextLayout.setVisibility(View.VISIBLE);
        // Same visibility rule as in resumeUsersToListView.
        if (!(BrandConstantUtils.supportShareWithIOS && BrandConstantUtils.supportShareWithMTA)
                || isTextCancelShare()) {
            sendingText.setVisibility(View.VISIBLE);
        }
        if (shouldShowRemindText()) {
            setLearnMoreVisible(View.VISIBLE);
        }
        // 如果流转设备特殊处理
        if (dev.getIsFileCirculation()) {
            ElneDorLog.detailLog("ShareView", "[MagicRingTag] addMagicRingToListView: "
                + CommTransUtils.maskName(dev.getDeviceName()) + ", " + CommTransUtils.maskNodeId(dev.getDeviceId())
                    + ", DevType: " + dev.getDeviceType());
            // File-circulation devices are located through findItemView rather than added, and
            // their add time is stored for removeUser's 100 ms check.
            userListView.findItemView(dev);
            deviceAddTimes.put(dev.getDeviceId(), System.currentTimeMillis());
        } else {
            userListView.addItem(dev);
        }
        // 第三方分享需要显示了解更多和提示文案
        if (isThirdShare) {
            setThirdLearnMoreVisible(View.VISIBLE);
            setThirdShareRemindTextVisible(View.VISIBLE);
        }
        userListLayout.setVisibility(View.VISIBLE);
    }

    private boolean shouldShowRemindText() {
        // Third share uses its own learn-more view, and the cancel hint replaces the link.
        if (isThirdShare) {
            return false;
        }
        if (isTextCancelShare()) {
            return false;
        }
        // Otherwise the link shows unless both brand flags are set.
        return !BrandConstantUtils.supportShareWithIOS
                || !BrandConstantUtils.supportShareWithMTA;
    }

    /**
     * 恢复View，与stopView()配套
     */
    public void startView() {
        isViewStopped = false;
        if (viewEventListener != null) {
            viewEventListener.onStartView();
        }
    }

    private void doSetViewStatus(List<Object> mDataParams) {
        ElneDorLog.detailLog("ShareView", "Set share view status.");
        // Params are cached before validation; the view status must convert to a non-empty string
        // through ShareUiUtils.toStringOrNull.
        if (viewEventListener == null) {
            ElneDorLog.logError("ShareView", "Set share view status listener is null.");
            cachedCallType = "onSetShareViewStatus";
            cachedParams = mDataParams;
            return;
        }
        if (mDataParams == null || mDataParams.isEmpty()) {
            ElneDorLog.logError("ShareView", "Set view status input params is invalid.");
            return;
        }
        Object viewStatusObj = mDataParams.get(0);
        String viewStatus = ShareUiUtils.toStringOrNull(viewStatusObj);
        if (TextUtils.isEmpty(viewStatus)) {
            ElneDorLog.logError("ShareView", "Input param view status invalid.");
            return;
        }
        viewEventListener.setViewStatus(viewStatus);
    }

    /**
     * 暂停View，与startView()配套
     */
    public void stopView() {
        isViewStopped = true;
        if (viewEventListener != null) {
            viewEventListener.onStopView();
        }
    }

    /**
     * 添加到窗口时记录多窗口模式并初始化
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Optional<Activity> activity = getActivity();
        // Written into the shared static flag on every attach; false when no Activity is found.
        setInMultiWindowMode(activity.isPresent() && activity.get().isInMultiWindowMode());
        // initView runs on each attach, so a re-attach rebinds children, creates a new view
        // manager and counts another showing for the tips.
        initView();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Third share recomputes the density unit and padding; the normal panel resets its height
        // and posts the bubble update so it runs after layout with fresh measurements.
        if (isThirdShare) {
            spacingUnit = ShareUiUtils.getDisplayDensity(context);
            updateRemainTextPadding();
        } else {
            updateViewHeight();
            // 布局完成后更新气泡
            post(() -> updateBubbleOnConfigChange());
        }
    }

    /**
     * 从窗口移除时通知监听器并清理回调和气泡
     */
    @Override
    protected void onDetachedFromWindow() {
        ElneDorLog.detailLog("ShareView", "onDetachedFromWindow");
        // Clearing the add times makes a later attach start with no timings.
        deviceAddTimes.clear();
        if (viewEventListener != null) {
            // The listener is told to destroy before the background update is requested.
            viewEventListener.onDestroy();
            viewEventListener.updateBackground(true, true);
        }
        if (delayedRunnable != null) {
            removeCallbacks(delayedRunnable);
        }
        if (bubblePop != null && bubblePop.isShowing()) {
            ElneDorLog.detailLog("ShareView", "onDetachedFromWindow, dismiss bubble");
            bubblePop.dismiss();
        }
        // Drops any pending deferred removals so they cannot run on a detached view.
        mainHandler.removeCallbacksAndMessages(null);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onFinishInflate() {
        // Children are not bound here; binding waits for onAttachedToWindow.
        super.onFinishInflate();
    }

    @Override
    public void setEnabled(boolean enabled) {
        // A disabled panel is drawn at 20% opacity, and the state is passed down to the bound
        // children.
        if (!enabled) {
            setAlpha(0.2f);
        } else {
            setAlpha(1.0f);
        }
        if (userListView != null) {
            userListView.setEnabled(enabled);
        }
        if (defaultLayout != null) {
            defaultLayout.setEnabled(enabled);
        }
        super.setEnabled(enabled);
    }

    private void initView() {
        ElneDorLog.detailLog("ShareView", "init");
        // The tips check comes first and reads isThirdShare, which must already be set.
        tryShowCrossBrandTips();
        spacingUnit = ShareUiUtils.getDisplayDensity(context);
        // Each branch binds its own views: learnMoreText only in the normal layout,
        // thirdLearnMoreText and thirdShareRemindText only in third share.
        if (isThirdShare) {
            initThirdShareViews();
            if (thirdLearnMoreText != null) {
                thirdLearnMoreText.setOnClickListener(v -> onThirdLearnMoreClick(v));
            }
        } else {
            initDefaultViews();
            // The listener may still be null here; setViewEventListener sets it again on both
            // children.
            defaultLayout.setIconClickListener(viewEventListener);
            JaldaTixGetter.getInstance(context).setHintView(learnMoreText);
            learnMoreText.setOnClickListener(v -> onLearnMoreClick(v));
        }

        viewManager = new InstantShareViewManager(this, context);
        defaultLayout.setViewStatusInterface(new InstantshareUiHolder(this));
        userListView.setItemClickListener(viewEventListener);
        userListView.setViewStatusInterface(new InstantshareUiHolder(this));
        // Dispatches "init" with null data, which reflactCall turns into an empty list and sends
        // to its default branch.
        reflactCall("init", null);
        updateViewHeight();
        JaldaTixGetter.getInstance(context).setNickNameView(sendingText);
        // The default hint; in third share only the id is stored.
        setRemindTextId(R.string.click_user_icon_to_share_change);
    }

    private void initThirdShareViews() {
        defaultLayout = findViewById(R.id.layout_content_default_third_share);
        // The normal-layout counterpart is hidden so only the third-share set is visible.
        findViewById(R.id.layout_content_default).setVisibility(View.GONE);
        userListView = findViewById(R.id.listview_content_user_list_third_share);
        userListLayout = findViewById(R.id.layout_content_user_list_third_share);
        findViewById(R.id.layout_content_user_list).setVisibility(View.GONE);
        updateRemainTextPadding();
        findViewById(R.id.layout_remain_text).setVisibility(GONE);
        findViewById(R.id.tv_sending).setVisibility(View.GONE);
        findViewById(R.id.textview_learn_more).setVisibility(View.GONE);
        remainTextLayout = findViewById(R.id.layout_remain_text_third_share);
        sendingText = findViewById(R.id.tv_sending_third_share);
        // LinkMovementMethod makes link spans in the sending text respond to taps.
        sendingText.setMovementMethod(LinkMovementMethod.getInstance());
        thirdLearnMoreText = findViewById(R.id.third_share_textView_learn_more);
        thirdShareRemindText = findViewById(R.id.elnedor_send_text_view);
        findViewById(R.id.bottom_line).setVisibility(View.GONE);
        if (BrandConstantUtils.supportShareWithIOS
                && BrandConstantUtils.supportShareWithMTA) {
            if (thirdLearnMoreText != null) {
                thirdLearnMoreText.setText(R.string.click_to_learn_find_devices);
                sendingText.setText(R.string.state_finding2);
            }
        }
    }

    private void initDefaultViews() {
        defaultLayout = findViewById(R.id.layout_content_default);
        findViewById(R.id.layout_content_default_third_share).setVisibility(View.GONE);
        userListView = (ContentUsersView) findViewById(R.id.listview_content_user_list);
        userListLayout = findViewById(R.id.layout_content_user_list);
        findViewById(R.id.layout_content_user_list_third_share).setVisibility(View.GONE);
        remainTextLayout = findViewById(R.id.layout_remain_text);
        sendingText = findViewById(R.id.tv_sending);
        learnMoreText = findViewById(R.id.textview_learn_more);
        // A themed context resolves the highlight color used for the learn-more link.
        Context mThemedContext = new ContextThemeWrapper(getContext(), 33947656);
        int color = mThemedContext.getColor(R.color.attr_high_light_color);
        learnMoreText.setTextColor(color);
        if (BrandConstantUtils.supportShareWithIOS
                && BrandConstantUtils.supportShareWithMTA) {
            // With both brand flags set, the link text changes and it starts hidden.
            if (learnMoreText != null) {
                learnMoreText.setText(R.string.click_to_learn_find_devices);
                learnMoreText.setVisibility(View.GONE);
            }
        }
    }
}
