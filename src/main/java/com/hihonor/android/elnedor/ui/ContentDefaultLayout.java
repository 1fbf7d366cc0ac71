/*
 * Hosts the share panel's icon, title and content text, and switches it between a default state
 * (state 1) and a scanning state (state 2). onFinishInflate looks up the child views, reads
 * whether Bluetooth is restricted and binds the learn-more links for either the third-party or the
 * normal flavour, chosen by a layout attribute. A tap on the panel calls the registered
 * ShareTransferCallback once, plays the scanning animation and schedules a return to the default
 * state one second later. showScanningState instead schedules the learn-more links after three
 * seconds. One Handler carries both delayed runnables, and each state change cancels them first,
 * so an older timer cannot override a newer state.
 */
package com.hihonor.android.elnedor.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Animatable;
import android.os.Handler;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.hihonor.android.app.admin.DeviceRestrictionManager;
import com.hihonor.android.elnedor.common.ShareUtils;
import com.hihonor.android.instantshare.R;
import com.hihonor.android.talrorel.ui.OneTouchHelpActivity;
import com.hihonor.uikit.phone.hwimageview.widget.HwImageView;
import com.hihonor.uikit.phone.hwtextview.widget.HwTextView;

import app.brand.BrandConstantUtils;
import app.elnedor.utils.ElneDorLog;
import app.log.OtShareUtils;
import talrorel.TalroRel;

public class ContentDefaultLayout extends RelativeLayout {

    private ShareTransferCallback iconClickListener;

    /**
     * Set by the first handled tap so the callback and the scale animation fire only once; both
     * showDefaultState and showScanningState clear it.
     */
    private boolean iconClicked;

    private HwImageView iconView;

    private HwTextView contentView;

    private Context context;

    private RelativeLayout defaultLayout;

    private InstantshareUi viewStatusInterface;

    private HwTextView learnMoreView;

    private HwTextView learnMoreOtView;

    private HwTextView thirdLearnMoreView;

    private final DeviceRestrictionManager restrictionManager =
        new DeviceRestrictionManager();

    private RelativeLayout iconLayout;

    /**
     * Clickability as the caller asked for it, kept apart from the real View flag so setEnabled
     * can combine it with the enabled state.
     */
    private volatile boolean clickable;

    /**
     * True when the restriction manager reports Bluetooth disabled; it dims the texts, swaps in a
     * different content string and keeps the panel unclickable.
     */
    private boolean shareDisabled;

    /**
     * Read from a layout attribute once, at construction; it selects which learn-more views are
     * bound, shown and hidden.
     */
    private final boolean shareFromThird;

    private HwImageView scaleBackgroundView;

    /**
     * 0 until a state is shown, 1 after showDefaultState, 2 after showScanningState;
     * onWindowVisibilityChanged and setShowingPrinter branch on it.
     */
    private int state = 0;

    private HwTextView titleView;

    private View.OnClickListener clickListener = new ScanIconClickListener();

    /**
     * Created with the constructing thread's Looper, so both runnables run on that thread,
     * normally the UI thread.
     */
    private Handler handler = new Handler();

    /**
     * Fires one second after the last panel tap and puts the panel back into the default state.
     */
    private Runnable scanningRunnable = () -> showScanningView();

    /**
     * Fires three seconds into scanning and reveals the learn-more links.
     */
    private Runnable timeoutRunnable = () -> {
        onDiscoverTimeout();
    };

    public ContentDefaultLayout(Context paramContext, AttributeSet paramAttributeSet) {
        this(paramContext, paramAttributeSet, 0);
    }

    public ContentDefaultLayout(Context paramContext,
        AttributeSet paramAttributeSet, int paramInt) {
        super(paramContext, paramAttributeSet, paramInt);
        context = paramContext;
        shareFromThird = ShareUtils.getBooleanAttribute(paramContext,
            paramAttributeSet);
    }

    /**
     * The restricted-Bluetooth string takes priority. Otherwise the text is the brand list,
     * replaced by the third-party scan hint when this is the third-party flavour and either
     * cross-platform flag is off. When sharing is enabled on a supported main user, the content
     * view is hidden instead and keeps its old text.
     */
    private void updateContentText() {
        boolean isShareEnabled = ShareUtils.isShareEnabled(context);
        if (shareDisabled) {
            String resources = getResources().getString(R.string.text_wlandirect01);
            contentView.setText(resources);
            return;
        }
        String resources2 = getResources().getString(R.string.share_brand_list);
        if (isShareEnabled) {
            if (shareFromThird
                && (!BrandConstantUtils.supportShareWithIOS || !BrandConstantUtils.supportShareWithMTA)) {
                resources2 = getResources().getString(R.string.hw_share_third_text_turn_scan);
            }

            if (TalroRel.getInstance().isSupported() && OtShareUtils.isMainUser()) {
                contentView.setVisibility(GONE);
                return;
            }
        }
        contentView.setText(resources2);
    }

    private void updateIconSize() {
        if (iconView == null) {
            return;
        }
        float displayDensity = getResources().getDisplayMetrics().density;
        // The icon size is fixed in dp and rounded to pixels. At density 3.0 the width is 93.51 +
        // 0.5, giving 94 px, and the height is 69.45 + 0.5, giving 69 px.
        iconView.getLayoutParams()
            .width = (int) ((31.17F * displayDensity) + 0.5f);
        iconView.getLayoutParams()
            .height = (int) ((displayDensity * 23.15F) + 0.5f);
        iconView.requestLayout();
    }

    private void showLearnMoreViews() {
        // The third-party flavour shows nothing on timeout and keeps its content text visible.
        if (shareFromThird) {
            return;
        }

        if (learnMoreView != null) {
            learnMoreView.setVisibility(VISIBLE);
        }
        if (TalroRel.getInstance()
            .isSupported() && OtShareUtils.isMainUser()) {
            if (learnMoreOtView != null) {
                learnMoreOtView.setVisibility(VISIBLE);
            }
        }
        // The content text is hidden even when neither learn-more view exists.
        contentView.setVisibility(GONE);
    }

    private void playIconScaleAnimation() {
        // Grows the background view to 1.5 times its size on both axes together over one second;
        // the scale is not reset here, and showScanningState hides the view.
        ObjectAnimator objectAnimatorX = ObjectAnimator.ofFloat(scaleBackgroundView, "scaleX",
            1.0F, 1.5F);
        ObjectAnimator objectAnimatorY = ObjectAnimator.ofFloat(scaleBackgroundView, "scaleY",
            1.0F, 1.5F);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(objectAnimatorX)
            .with(objectAnimatorY);
        animatorSet.setDuration(1000L);
        animatorSet.start();
    }

    private int getRealPaddingLeft() {
        // Padding that centres the icon within one user-item slot: an item width of 100 px and an
        // icon width of 60 px give 20 px on each side.
        int iconWidthPadding = getResources().getDimensionPixelOffset(
            R.dimen.default_layout_icon_width);
        return (context.getResources()
            .getDimensionPixelOffset(R.dimen.user_item_width) - iconWidthPadding) / 2;
    }

    private void endDefaultAnimator() {
        ElneDorLog.detailLog("DefaultLayout", "in endDefaultAnimator");
        LottieAnimationView animationView =
            (LottieAnimationView) findViewById(R.id.ic_share_button_animation);
        if (animationView != null) {
            // Rewinding to frame 0 before cancelling leaves the stopped animation on its first
            // frame rather than mid-cycle.
            animationView.setProgress(0.0F);
            animationView.cancelAnimation();
        }
    }

    private void updatePaddingStart() {
        int paddingStart = getContext().getResources()
            .getDimensionPixelOffset(R.dimen.default_layout_padding_start);
        this.setPaddingRelative(paddingStart, getPaddingTop(), paddingStart, getPaddingBottom());
    }

    private boolean isBluetoothDisabled() {
        // Asked fresh on each call, so onWindowVisibilityChanged sees restriction changes made
        // while the panel was hidden.
        return restrictionManager.isBluetoothDisabled(null);
    }

    private void showScanningView() {
        showDefaultState();
        ElneDorLog.detailLog("DefaultLayout", "showScanningView end");
    }

    private void onDiscoverTimeout() {
        ElneDorLog.detailLog("DefaultLayout", "DeviceDisCoverTimeout");
        showLearnMoreViews();
    }

    private void updatePadding() {
        // The icon-centring padding goes on the inner layout, while top and bottom come from this
        // view's own padding.
        defaultLayout.setPadding(getRealPaddingLeft(), getPaddingTop(),
            getRealPaddingLeft(), getPaddingBottom());
    }

    private void onLearnMoreClick(View view) {
        FindMoreActivity.launch(getContext());
    }

    private void onLearnMoreOtClick(View view) {
        // Stores 1 in the global share_window_mode setting before opening the help screen; writing
        // global settings needs a system-level permission.
        Settings.Global.putInt(context.getContentResolver(),
            "share_window_mode",
            1);
        Intent intent = new Intent(getContext(), OneTouchHelpActivity.class);
        // NEW_TASK is needed because the view's context may not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
    }

    private void onThirdLearnMoreClick(View view) {
        FindMoreActivity.launch(getContext());
    }

    private void bindLearnMoreViews() {
        // The whole panel gets the scan listener, while the learn-more texts get their own
        // listeners, so taps on those links do not start a scan.
        setOnClickListener(clickListener);
        learnMoreView = findViewById(R.id.content_textView_learn_more);

        if (learnMoreView != null) {
            // Only when both cross-platform flags are on does the link use the find-devices
            // wording; otherwise it keeps the text from the layout.
            if (BrandConstantUtils.supportShareWithIOS && BrandConstantUtils.supportShareWithMTA) {
                learnMoreView.setText(R.string.click_to_learn_find_devices);
            }
            learnMoreView.setOnClickListener(view -> onLearnMoreClick(view));
        }
        learnMoreOtView = findViewById(R.id.content_textView_learn_more_ot);
        if (learnMoreOtView != null) {
            learnMoreOtView.setOnClickListener(view -> onLearnMoreOtClick(view));
        }
    }

    private void bindThirdLearnMore() {
        setOnClickListener(clickListener);
        thirdLearnMoreView = findViewById(R.id.textview_learn_more_third_share);
        if (thirdLearnMoreView != null) {
            if (BrandConstantUtils.supportShareWithIOS && BrandConstantUtils.supportShareWithMTA) {
                thirdLearnMoreView.setText(R.string.click_to_learn_find_devices);
            }
            thirdLearnMoreView.setOnClickListener(view -> onThirdLearnMoreClick(view));
        }
    }

    /**
     * Cancelling both timers first stops a pending timeout from showing the learn-more links, or a
     * pending return from re-running this method, after the state has changed.
     */
    public void showDefaultState() {
        handler.removeCallbacks(
            scanningRunnable);
        handler.removeCallbacks(
            timeoutRunnable);
        if (iconView != null) {
            iconView.setImageDrawable(context.getDrawable(
                OtShareUtils.isNightMode(context)
                    ? R.drawable.scan_icon_default_dark : R.drawable.scan_icon_default));
        }
        titleView.setText(getResources().getString(
            R.string.default_content_enable_honor_share));
        // A restricted panel is shown at 70% opacity to signal that it is unavailable.
        titleView.setAlpha(shareDisabled ? 0.7f : 1.0f);
        contentView.setAlpha(shareDisabled ? 0.7f : 1.0f);
        // This runs before updateContentText, so that call can still hide the content view.
        contentView.setVisibility(VISIBLE);
        updateContentText();

        // Learn-more links stay hidden in the default state; the third-party link uses INVISIBLE
        // so it keeps its space in the layout.
        if (shareFromThird) {
            if (thirdLearnMoreView != null) {
                thirdLearnMoreView.setVisibility(INVISIBLE);
            }
        } else {
            if (learnMoreView != null) {
                learnMoreView.setVisibility(GONE);
            }
            if (learnMoreOtView != null) {
                learnMoreOtView.setVisibility(GONE);
            }
        }

        defaultLayout.setPadding(getRealPaddingLeft(), getPaddingTop(),
            getRealPaddingLeft(), getPaddingBottom());
        // This goes through the overridden setClickable, so the panel is truly clickable only when
        // it is also enabled.
        setClickable(!shareDisabled);
        iconClicked = false;
        endDefaultAnimator();
        state = 1;
    }

    /**
     * Stops the idle animation, shows the searching icon and the Lottie scan, and arms the
     * three-second timeout. State 2 then makes onWindowVisibilityChanged skip updates while the
     * Bluetooth restriction is unchanged.
     */
    public void showScanningState() {
        endDefaultAnimator();
        updateIconSize();
        if (iconView != null) {
            iconView.setImageDrawable(context.getDrawable(
                OtShareUtils.isNightMode(context)
                    ? R.drawable.scan_scanning_logo_dark : R.drawable.scan_scanning_logo));
            iconView.setAlpha(1.0f);
        }
        handler.removeCallbacks(
            scanningRunnable);
        handler.removeCallbacks(
            timeoutRunnable);

        LottieAnimationView animationView =
            (LottieAnimationView) findViewById(R.id.ic_share_button_animation);
        if (animationView != null) {
            // Only the dark animation is set here; in light mode the animation already loaded on
            // the view plays.
            if (OtShareUtils.isNightMode(context)) {
                ElneDorLog.detailLog("DefaultLayout", "current dark mode");
                animationView.setAnimation(R.raw.scanning_dark);
            }
            animationView.setVisibility(View.VISIBLE);
            animationView.playAnimation();
        }

        titleView.setText(getResources().getString(R.string.honor_share_searching));
        if (shareFromThird) {
            if (thirdLearnMoreView != null) {
                thirdLearnMoreView.setVisibility(VISIBLE);
            }
            if (BrandConstantUtils.supportShareWithIOS && BrandConstantUtils.supportShareWithMTA) {
                contentView.setText(
                    getResources().getString(R.string.state_finding2));
            } else {
                contentView.setText(
                    getResources().getString(R.string.hw_share_third_text_turn_scan));
            }
        } else {
            if (learnMoreView != null) {
                learnMoreView.setVisibility(GONE);
            }
            if (learnMoreOtView != null) {
                learnMoreOtView.setVisibility(GONE);
            }
            contentView.setText(getResources().getString(
                R.string.share_brand_list));
        }

        defaultLayout.setPadding(getRealPaddingLeft(), getPaddingTop(),
            getRealPaddingLeft(), getPaddingBottom());
        // The panel is never clickable while scanning, whatever its enabled state.
        setClickable(false);
        iconClicked = false;
        scaleBackgroundView.setVisibility(View.GONE);
        // Colour 0 is fully transparent, which clears any background colour.
        setBackgroundColor(0);
        contentView.setVisibility(VISIBLE);

        handler.postDelayed(timeoutRunnable, 3000L);
        state = 2;
    }

    @Override // android.view.View
    protected void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        int dimensionPixelOffset = getContext().getResources()
            .getDimensionPixelOffset(R.dimen.default_layout_padding_start);
        setPaddingRelative(dimensionPixelOffset, getPaddingTop(),
            dimensionPixelOffset, getPaddingBottom());
        post(() -> updatePadding());
    }

    @Override // android.view.View
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancelling the timeout stops it from touching the learn-more views after the panel
        // leaves the window.
        handler.removeCallbacks(
            timeoutRunnable);
        ElneDorLog.logInfo("DefaultLayout", "onDetachedFromWindow");
    }

    @Override // android.view.View
    protected void onFinishInflate() {
        // The state methods use titleView, contentView and defaultLayout without null checks, so
        // they depend on these lookups having run after inflation.
        super.onFinishInflate();
        titleView = (HwTextView) findViewById(R.id.text_title);
        contentView = (HwTextView) findViewById(R.id.text_content);
        iconView = (HwImageView) findViewById(R.id.ic_share_button);
        iconLayout = (RelativeLayout) findViewById(R.id.layout_icon);
        scaleBackgroundView = (HwImageView) findViewById(R.id.scale_background_imageview);
        defaultLayout = (RelativeLayout) findViewById(R.id.layout_default);
        shareDisabled = isBluetoothDisabled();
        ElneDorLog.detailLog("DefaultLayout", "shareDisable = ", shareDisabled);

        if (shareFromThird) {
            bindThirdLearnMore();
        } else {
            bindLearnMoreViews();
        }
        // An animated icon drawable is started as soon as the layout is inflated.
        if (iconView.getDrawable() instanceof Animatable) {
            ElneDorLog.detailLog("DefaultLayout", "onFinishInflate mIconView = ",
                iconView.getDrawable());
            ((Animatable) iconView.getDrawable()).start();
        }
    }

    @Override // android.view.View
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // While scanning with an unchanged restriction, nothing is updated, so the searching texts
        // stay in place.
        if (state == 2 && shareDisabled == isBluetoothDisabled()) {
            return;
        }
        shareDisabled = isBluetoothDisabled();
        // Clickability is reset here only when sharing is off, which leaves an enabled-sharing
        // panel's clickability as the last state method set it.
        if (!ShareUtils.isShareEnabled(context)) {
            setClickable(!shareDisabled);
        }
        updateContentText();
        if (shareDisabled) {
            endDefaultAnimator();
        }
    }

    @Override // android.view.View
    public void setClickable(boolean paramBoolean) {
        // The request is recorded even on a disabled view: setClickable(true) while disabled
        // stores true but leaves the view unclickable until setEnabled(true).
        clickable = paramBoolean;
        super.setClickable((!paramBoolean || !isEnabled()) ? false : true);
    }

    @Override // android.view.View
    public void setEnabled(boolean paramBoolean) {
        ElneDorLog.detailLog("DefaultLayout", "setEnabled = ", paramBoolean);
        // Combines the recorded request with the new enabled value before the enabled flag itself
        // changes.
        super.setClickable((clickable && paramBoolean));
        super.setEnabled(paramBoolean);
    }

    public void setIconClickListener(ShareTransferCallback paramOnClickListener) {
        iconClickListener = paramOnClickListener;
    }

    void setShowingPrinter(boolean paramBoolean) {
        // Only the default state refreshes its content text; in every other state the call has no
        // effect.
        if (state != 1) {
            return;
        }
        updateContentText();
    }

    void setViewStatusInterface(InstantshareUi paramViewStatusInterface) {
        viewStatusInterface = paramViewStatusInterface;
        // Setting the interface also resets this view's start and end padding to the resource
        // value.
        updatePaddingStart();
    }

    private class ScanIconClickListener implements View.OnClickListener {

        private ScanIconClickListener() {
        }

        /**
         * The first tap, with a listener set, reports the scan icon click (the listener enables
         * the service) and plays the scale animation. iconClicked blocks repeats until
         * showDefaultState clears it. Each tap re-posts scanningRunnable, so one second after the
         * last tap the panel returns to the default state.
         */
        @Override
        public void onClick(View view) {
            handler.removeCallbacks(
                scanningRunnable);
            ElneDorLog.detailLog("DefaultLayout", "onClick iconClickListen = ",
                iconClicked);
            if (iconClickListener != null && !iconClicked) {
                endDefaultAnimator();

                iconView.setAlpha(1.0f);
                iconClickListener.onScanIconClick();

                playIconScaleAnimation();
                iconClicked = true;
            }

            // The scan animation plays on every tap, including taps after the callback has already
            // fired.
            LottieAnimationView animationView = findViewById(R.id.ic_share_button_animation);
            if (animationView != null) {
                if (OtShareUtils.isNightMode(context)) {
                    ElneDorLog.detailLog("DefaultLayout", "current dark mode");
                    animationView.setAnimation(R.raw.scanning_dark);
                }
                animationView.setVisibility(View.VISIBLE);
                animationView.playAnimation();
            }

            handler.postDelayed(scanningRunnable,
                1000L);
        }
    }
}
