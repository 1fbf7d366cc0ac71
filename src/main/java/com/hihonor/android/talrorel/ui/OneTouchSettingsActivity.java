/*
 * Builds a settings screen with an on/off switch and a swipeable set of animated guide pages, and
 * sends switch changes to a system service by intent. onCreate reads the stored setting state and
 * the allowed flag, picks a portrait or phone-landscape layout, then initViews wires the toolbar,
 * switch, guide pager and help link. Guide pages are inflated up front depending on the allowed
 * flag, NFC support and device type. Each page tries to play a Lottie animation from a resource
 * directory, and the finished list goes to a small pager adapter. One background executor, live
 * from onCreate to onDestroy, runs file reads, image decodes and outgoing switch intents, and the
 * UI thread waits on it for the reads.
 */
package com.hihonor.android.talrorel.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Insets;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.hihonor.android.widget.HwToolbar;
import com.hihonor.uikit.hwdotspageindicator.widget.HwDotsPageIndicator;
import com.hihonor.uikit.hwscrollbarview.widget.HwScrollbarView;
import com.hihonor.uikit.hwscrollview.widget.HwScrollView;
import com.hihonor.uikit.hwviewpager.widget.HwViewPager;
import com.hihonor.uikit.phone.hwimageview.widget.HwImageView;
import com.hihonor.uikit.phone.hwswitch.widget.HwSwitch;
import com.hihonor.uikit.phone.hwtextview.widget.HwTextView;

import app.log.OneTouchLog;
import app.log.ShareFileUtils;
import app.log.OtShareUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.res3.ResourceIdsPrimary;
import app.res3.ResourceIdsSecondary;
import app.res3.IdRes;
import app.res3.LayoutRes;
import app.res3.StringRes;

import com.airbnb.lottie.LottieImageAsset;

/**
 * Settings activity for one touch share
 */
public class OneTouchSettingsActivity extends Activity {
    /**
     * Auto-scroll period for the dots indicator, in milliseconds (10000 ms is 10 seconds). It is
     * used both for the first start and for restarting after a drag.
     */
    private static final int REFRESH_PAGER_INTERVAL_MS_LONG = 10000;

    private static final String LOG_TAG = "SettingsActivity";

    /**
     * Directory names are resolved through OtShareUtils.getResourcePath. The JSON file is looked
     * up inside the resolved directory, and image assets in its images subfolder. Light and dark
     * variants share one JSON file name and are chosen by night mode.
     */
    private static final String VIEW_KEY_LIGHT_PATH = "onetouch_guide_mac_light/";

    private static final String VIEW_KEY_JSON_FILE = "onetouch_guide_mac.json";

    private static final String GSENSOR_KEY_LIGHT_PATH = "onetouch_guide_gsensor_light/";

    private static final String GSENSOR_KEY_JSON_FILE = "onetouch_guide_gsensor.json";

    private static final String NFC_KEY_LIGHT_PATH = "onetouch_guide_nfc_light/";

    private static final String NFC_KEY_JSON_FILE = "onetouch_guide_nfc.json";

    private static final String VIEW_KEY_DARK_PATH = "onetouch_guide_mac_dark/";

    private static final String GSENSOR_KEY_DARK_PATH = "onetouch_guide_gsensor_dark/";

    private static final String NFC_KEY_DARK_PATH = "onetouch_guide_nfc_dark/";

    /**
     * Edge length in dp of the square animation container in phone landscape, converted to pixels
     * with OtShareUtils.dpToPx.
     */
    private static final float LOTTIE_VIEW_SIZE = 260f;

    private HwSwitch oneTouchSwitch;

    private Context context;

    /**
     * Mirrors the stored setting, true only when it reads 1. It is refreshed in onCreate and
     * onResume and updated from the switch on each click.
     */
    private boolean isSwitchOn = false;

    /**
     * Set once in onCreate from OtShareUtils.isOneTouchAllowed. When false, the switch is made
     * unclickable and the gsensor and mac guide pages are not built.
     */
    private boolean isSwitchClickable = false;

    private HwViewPager viewPager;

    private HwDotsPageIndicator dotsIndicator;

    /**
     * Tracks whether the indicator is auto-scrolling, so the page listener stops and restarts it
     * at most once per drag.
     */
    private boolean dotsAutoScrolling = false;

    /**
     * Only assigned in the phone-landscape branch of initViewPager and stays null otherwise.
     */
    private LinearLayout guideLayout;

    /**
     * Single thread pool
     */
    ExecutorService singleThreadExecutor;

    /**
     * Built by createNfcGuideView and reused by updateGuideText, so the landscape description
     * shows the same coloured, clickable keyword.
     */
    private SpannableStringBuilder nfcText;

    /**
     * Holds every view that playLottieAnimation started or tried to start, so onDestroy can cancel
     * each animation.
     */
    private List<LottieAnimationView> lottieViews;

    /**
     * Image assets live in an images subfolder next to the JSON file. For example, a dir of
     * ".../onetouch_guide_nfc_light" and an asset named img_0.png resolve to
     * ".../onetouch_guide_nfc_light/images/img_0.png".
     */
    private static Bitmap decodeImageFile(String jsonFilePath, LottieImageAsset asset) throws Exception {
        return BitmapFactory.decodeFile(jsonFilePath + "/images/" + asset.getFileName());
    }

    /**
     * Used as the Lottie image asset delegate. The decode runs on the single executor and the
     * caller waits on get(). Any failure is logged and yields null, and null is also returned once
     * the executor has been cleared in onDestroy.
     */
    private Bitmap loadLottieImage(String jsonFilePath, LottieImageAsset asset) {
        Bitmap bitmap = null;
        try {
            if (singleThreadExecutor != null) {
                bitmap = singleThreadExecutor
                    .submit(() -> decodeImageFile(jsonFilePath, asset))
                    .get();
            }
        } catch (Exception ex) {
            OneTouchLog.error(LOG_TAG, "open Assets failed!");
        }
        return bitmap;
    }

    private static void resizeSquareView(LinearLayout container, int windowHeight, View lottieViewRef) {
        // Makes a square no larger than half the screen height or the container width. For
        // example, height 2400 and width 1000 give min(1200, 1000) = 1000 pixels per side.
        int size = (int) Math.min(windowHeight / 2f, container.getWidth());
        ViewGroup.LayoutParams layoutParams = lottieViewRef.getLayoutParams();
        if (layoutParams != null) {
            layoutParams.width = size;
            layoutParams.height = size;
            lottieViewRef.setLayoutParams(layoutParams);
        }
    }

    /**
     * The intent is started from the application context rather than the activity, which is why
     * FLAG_ACTIVITY_NEW_TASK is added.
     */
    private void startHelpActivity(View view) {
        Intent intent = new Intent(context, OneTouchHelpActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplicationContext().startActivity(intent);
    }

    /**
     * Start auto-scroll for dots indicator
     */
    private void startDotsAutoScroll() {
        dotsIndicator.startAutoScroll(REFRESH_PAGER_INTERVAL_MS_LONG);
        dotsAutoScrolling = true;
    }

    private void adjustGuideHeights(View gsensor, View nfc, View mac) {
        // Uses the guide layout's laid-out height, which is why the caller posts this method. Each
        // page is passed to applyGuideLayoutParams, which skips null pages.
        int maxHeight = guideLayout.getHeight();
        applyGuideLayoutParams(gsensor, maxHeight);
        applyGuideLayoutParams(nfc, maxHeight);
        applyGuideLayoutParams(mac, maxHeight);
    }

    private static WindowInsets applyWindowInsetsPadding(View view, WindowInsets insets) {
        Insets systemInsets = insets.getSystemWindowInsets();
        // Pads the decor view by the system window insets and returns the insets unchanged, so
        // dispatch carries on with them unconsumed.
        view.setPadding(systemInsets.left, systemInsets.top,
                systemInsets.right, systemInsets.bottom);
        return insets;
    }

    /**
     * Runs on the executor. It starts an explicit service component with the new state in the
     * key_switch_change extra, which carries 1 for on and -1 for off. A SecurityException from
     * startService is logged and the change is dropped.
     */
    private void sendSwitchChange(int chengedState) {
        try {
            OneTouchLog.info(LOG_TAG, "startChangeSwitch " + chengedState);
            Intent intent = new Intent();
            ComponentName serviceName = new ComponentName("com.hihonor.systemserver",
                    "com.hihonor.systemserver.talrorel.TalroRelService");
            intent.setComponent(serviceName);
            intent.setAction("com.hihonor.talrorel.action.START_ONE_TOUCH_SERVICE");
            intent.putExtra("key_switch_change", chengedState);
            startService(intent);
        } catch (SecurityException ex) {
            OneTouchLog.error(LOG_TAG, "startChangeSwitch: catch SecurityException.");
        }
    }

    private void onSwitchClicked(View view) {
        // The switch has already toggled when the click arrives, so isChecked gives the new state.
        // It is encoded as 1 or -1 before being queued.
        isSwitchOn = oneTouchSwitch.isChecked();
        OneTouchLog.info(LOG_TAG, "talroRel switch clicked " + isSwitchOn);
        int changedState = isSwitchOn ? 1 : -1;
        postSwitchChange(changedState);
    }

    private void setupWindowInsets() {
        getWindow().getDecorView().setOnApplyWindowInsetsListener(
            (view, insets) -> applyWindowInsetsPadding(view, insets));
    }

    /**
     * Queues the intent on the executor so startService runs off the UI thread. After onDestroy
     * has cleared the executor, the change is logged and discarded.
     */
    private void postSwitchChange(int changedState) {
        if (singleThreadExecutor == null) {
            OneTouchLog.error(LOG_TAG, "mSingleThreadExecutor is null");
            return;
        }
        singleThreadExecutor.execute(() -> sendSwitchChange(changedState));
    }


    /**
     * Maps a pager position to 0, 1 or 2 by comparing the page with the three views by identity.
     * It returns -1 for an out-of-range position or an unmatched page, and updateGuideText ignores
     * -1.
     */
    private static int guidePageType(List<View> pages, int position, View gsensor, View nfc, View mac) {
        if (position < 0 || position >= pages.size()) {
            return -1;
        }
        View page = pages.get(position);
        return page == gsensor ? 0 : page == nfc ? 1 : page == mac ? 2 : -1;
    }

    private void updateGuideText(int pageIndex) {
        // Both views exist only in the landscape layout. In portrait they are null and the method
        // does nothing.
        HwTextView guideTitle = findViewById(IdRes.guide_title);
        HwTextView guideDesc = findViewById(IdRes.guide_desc);
        if (guideTitle == null || guideDesc == null) {
            return;
        }
        // Indices 0, 1 and 2 stand for the gsensor, NFC and mac pages. Any
        // other index leaves the text unchanged.
        if (pageIndex == 0) {
            guideTitle.setText(StringRes.gsensor_guide_title);
            guideDesc.setText(StringRes.gsensor_guide_desc);
        } else if (pageIndex == 1) {
            guideTitle.setText(StringRes.nfc_guide_title);
            // nfcText carries a ClickableSpan, so the link movement method must be set here too
            // for the keyword to respond to taps.
            guideDesc.setText(nfcText);
            guideDesc.setMovementMethod(LinkMovementMethod.getInstance());
        } else if (pageIndex == 2) {
            guideTitle.setText(StringRes.mac_guide_title);
            guideDesc.setText(getString(StringRes.mac_guide_desc));
        }
    }

    /**
     * Refresh switch
     */
    private void refreshSwitch() {
        // The switch is looked up again on each call because this also runs from onResume. The
        // click listener is replaced, not added. Clickability is only ever turned off here and
        // never back on.
        oneTouchSwitch = findViewById(IdRes.one_touch_switch);
        if (oneTouchSwitch != null) {
            if (!isSwitchClickable) {
                oneTouchSwitch.setClickable(false);
            }
            oneTouchSwitch.setChecked(isSwitchOn);
            oneTouchSwitch.setOnClickListener(view -> onSwitchClicked(view));
        }
    }

    /**
     * Returns true only if the animation was handed the JSON and started. It returns false for a
     * null view, an unresolved directory, a missing JSON file, a failed or skipped read (null
     * executor), or an IllegalStateException from Lottie.
     */
    private boolean playLottieAnimation(LottieAnimationView animView, String resDirName,
            String jsonFileNameLight) {
        if (animView == null) {
            OneTouchLog.error(LOG_TAG, "AnimationViewPlay, mLottieAnimationView is null");
            return false;
        }
        String filePath = OtShareUtils.getResourcePath(resDirName);
        if (TextUtils.isEmpty(filePath)) {
            OneTouchLog.error(LOG_TAG, "AnimationViewPlay, " + resDirName + " not exist");
            return false;
        }
        File jsonFile = new File(filePath, jsonFileNameLight);
        if (!jsonFile.exists()) {
            OneTouchLog.error(LOG_TAG, "AnimationViewPlay, jsonFile not exist");
            return false;
        }
        String jsonString = null;
        try {
            if (singleThreadExecutor != null) {
                // The JSON read runs on the executor while this UI-thread call waits for the
                // result.
                jsonString = singleThreadExecutor.submit(() -> readJsonFile(jsonFile)).get();
            }
        } catch (ExecutionException | InterruptedException ex) {
            OneTouchLog.error(LOG_TAG, "AnimationViewPlay, get jsonStr failed");
        }
        if (!TextUtils.isEmpty(jsonString)) {
            try {
                // The view is recorded before the JSON is applied, so it stays in the list for
                // onDestroy even if Lottie throws below.
                if (lottieViews == null) {
                    lottieViews = new ArrayList<>();
                }
                lottieViews.add(animView);
                String resPath = filePath;
                animView.setAnimationFromJson(jsonString, resPath);
                // Bitmaps are decoded lazily through loadLottieImage from the same directory the
                // JSON came from.
                animView.setImageAssetDelegate(asset -> loadLottieImage(resPath, asset));
                animView.playAnimation();
                return true;
            } catch (IllegalStateException e) {
                OneTouchLog.info(LOG_TAG, "animationViewPlay Exception : " + e.getLocalizedMessage());
            }
        }
        return false;
    }

    /**
     * Shows either the animation or the static guide image, never both. On failure the animation
     * view is hidden and the page keeps whatever image its layout provides.
     */
    private void setupLottieView(View pageView, String resDirName, String jsonFileName) {
        LottieAnimationView animView = pageView.findViewById(IdRes.lottie_view);
        if (animView == null) {
            return;
        }
        boolean animPlaying = playLottieAnimation(animView, resDirName, jsonFileName);
        if (animPlaying) {
            HwImageView resImg = pageView.findViewById(IdRes.guide_image);
            if (resImg != null) {
                resImg.setVisibility(View.GONE);
            }
            animView.setVisibility(View.VISIBLE);
        } else {
            animView.setVisibility(View.GONE);
        }
    }

    private void adjustLottieSize(View pageView) {
        if (pageView == null) {
            return;
        }
        LinearLayout container = pageView.findViewById(IdRes.animation_container);
        if (container == null) {
            return;
        }
        // Screen height comes from the display metrics, not the window, so resizeSquareView caps
        // the square at half the full display height.
        int windowHeight = getResources().getDisplayMetrics().heightPixels;
        View lottieViewRef;
        HwImageView resImg = pageView.findViewById(IdRes.guide_image);
        // The static image takes priority when visible, which happens when setupLottieView did not
        // hide it. Otherwise the animation view is sized.
        if (resImg != null && resImg.getVisibility() == View.VISIBLE) {
            lottieViewRef = resImg;
        } else {
            lottieViewRef = pageView.findViewById(IdRes.lottie_view);
        }
        if (lottieViewRef != null && lottieViewRef.getVisibility() == View.VISIBLE) {
            // Posted so the container has been laid out and getWidth returns its real width
            // instead of 0.
            lottieViewRef.post(() -> resizeSquareView(container, windowHeight, lottieViewRef));
        }
    }

    private void applyGuideLayoutParams(View guidePage, int maxHeight) {
        // Only acts in landscape, where the portrait-only part is hidden and the animation area
        // becomes a fixed square with no margins.
        if (guidePage == null || !OtShareUtils.isLandscape(getApplicationContext())) {
            return;
        }
        guidePage.findViewById(IdRes.portrait_only_view).setVisibility(View.GONE);
        LinearLayout container = guidePage.findViewById(IdRes.animation_container);
        if (container == null) {
            return;
        }
        ViewGroup.LayoutParams layoutParams = container.getLayoutParams();
        // The margin and size change applies only when the container sits in a LinearLayout. Other
        // parameter types are left as they are.
        if (layoutParams instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) layoutParams;
            linearParams.setMargins(0, 0, 0, 0);
            linearParams.width = OtShareUtils.dpToPx(context, LOTTIE_VIEW_SIZE);
            linearParams.height = OtShareUtils.dpToPx(context, LOTTIE_VIEW_SIZE);
            container.setLayoutParams(linearParams);
        }
    }

    private void setupHelpClick() {
        HwTextView helpBtn = findViewById(IdRes.help_text);
        if (helpBtn != null) {
            helpBtn.setOnClickListener(view -> startHelpActivity(view));
        }
    }

    private View createNfcGuideView() {
        View nfcGuideView = LayoutInflater.from(this)
            .inflate(LayoutRes.nfc_guide_page, viewPager, false);
        if (nfcGuideView == null) {
            return null;
        }
        // The keyword replaces the %1$s placeholder, and its span is found by indexOf, which takes
        // the first occurrence. For example, "Open %1$s to share" with keyword "NFC" becomes "Open
        // NFC to share", and the span runs from 5 to 8.
        String rawNfcText = getString(StringRes.nfc_guide_desc);
        String nfcKeyword = getString(StringRes.nfc_settings_link);
        int keywordLen = nfcKeyword.length();
        String formattedText = rawNfcText.replace("%1$s", nfcKeyword);
        int keywordStart = formattedText.indexOf(nfcKeyword);
        int keywordEnd = keywordStart + keywordLen;
        nfcText = new SpannableStringBuilder(formattedText);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(getColor(
            ResourceIdsPrimary.firstId));
        // The same range receives a colour span and a click span. INCLUSIVE_EXCLUSIVE extends the
        // span to text inserted at its start but not at its end.
        nfcText.setSpan(colorSpan, keywordStart, keywordEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        ClickableSpan nfcClickable = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                // Targets the system settings package directly. The flag is required because the
                // launch goes through the application context. A missing activity is logged rather
                // than thrown.
                Intent nfcIntent = new Intent(Settings.ACTION_NFCSHARING_SETTINGS);
                nfcIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                nfcIntent.setPackage("com.android.settings");
                try {
                    context.startActivity(nfcIntent);
                } catch (ActivityNotFoundException ex) {
                    OneTouchLog.error(LOG_TAG, "open targetUri failed");
                }
            }

            @Override
            public void updateDrawState(TextPaint drawState) {
                if (drawState == null) {
                    return;
                }
                // Keeps the link colour applied by the superclass but removes the default
                // underline.
                super.updateDrawState(drawState);
                drawState.setUnderlineText(false);
            }
        };
        nfcText.setSpan(nfcClickable, keywordStart, keywordEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        HwTextView nfcDesc = nfcGuideView.findViewById(IdRes.guide_description);
        if (nfcDesc != null) {
            nfcDesc.setText(nfcText);
            nfcDesc.setMovementMethod(LinkMovementMethod.getInstance());
        }
        return nfcGuideView;
    }

    private void setupToolbar() {
        HwToolbar toolbar = findViewById(IdRes.toolbar);
        if (toolbar == null) {
            return;
        }
        setActionBar(toolbar);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(getString(StringRes.settings_title));
        }
        // One colour is applied to the toolbar, status bar, window background and navigation bar
        // so they blend into one surface.
        int primaryColor = getResources().getColor(ResourceIdsPrimary.thirdId);
        toolbar.setBackgroundColor(primaryColor);
        getWindow().setStatusBarColor(primaryColor);
        getWindow().getDecorView().setBackgroundColor(primaryColor);
        getWindow().setNavigationBarColor(primaryColor);
    }

    private void initViews() {
        // refreshSwitch and initViewPager both read isSwitchClickable, so onCreate must set it
        // before this runs.
        setupToolbar();
        refreshSwitch();
        initViewPager();
        setupHelpClick();
        HwScrollView scrollView = findViewById(IdRes.scroll_view);
        HwScrollbarView scrollbarView = findViewById(IdRes.scrollbar_view);
        // Links the custom scrollbar to the scroll view so it tracks the scroll position.
        com.hihonor.uikit.hwscrollbarview.widget.HwScrollbarHelper.bindScrollView(scrollView, scrollbarView);
        TextView oneTouchDec = findViewById(IdRes.one_touch_description);
        if (oneTouchDec != null) {
            Spanned fromHtml;
            // Devices with NFC get a description variant that covers it. Both strings are parsed
            // as compact HTML.
            if (OtShareUtils.isSupportNfc(this)) {
                fromHtml = Html.fromHtml(getString(StringRes.one_touch_desc_nfc),
                        Html.FROM_HTML_MODE_COMPACT);
            } else {
                fromHtml = Html.fromHtml(getString(StringRes.one_touch_desc),
                        Html.FROM_HTML_MODE_COMPACT);
            }
            oneTouchDec.setText(fromHtml);
        }
    }

    private void initViewPager() {
        OneTouchLog.info(LOG_TAG, "initViewPager ");
        viewPager = findViewById(IdRes.view_pager);
        if (viewPager != null) {
            viewPager.setFocusable(true);
        }
        View gsensorGuideView;
        // The three guide pages are built in a fixed order: gsensor, NFC, mac. Each is added only
        // when its condition holds, so positions shift when a page is missing. For example,
        // without NFC the mac page sits at position 1.
        if (!isSwitchClickable) {
            gsensorGuideView = null;
        } else {
            gsensorGuideView = LayoutInflater.from(this)
                .inflate(LayoutRes.gsensor_guide_page, viewPager, false);
        }
        List<View> guidePages = new ArrayList<>();
        int guideCount = 0;
        if (gsensorGuideView != null) {
            String darkDir = GSENSOR_KEY_DARK_PATH;
            String lightDir = GSENSOR_KEY_LIGHT_PATH;
            // Night mode picks the dark asset directory. The same choice is repeated for each
            // page.
            String resDir = OtShareUtils.isNightMode(getApplicationContext())
                ? darkDir : lightDir;
            setupLottieView(gsensorGuideView, resDir, GSENSOR_KEY_JSON_FILE);
            guidePages.add(gsensorGuideView);
            guideCount++;
        }
        View nfcGuideView;
        if (!OtShareUtils.isSupportNfc(context)) {
            nfcGuideView = null;
        } else {
            nfcGuideView = createNfcGuideView();
        }
        if (nfcGuideView != null) {
            String darkDir = NFC_KEY_DARK_PATH;
            String lightDir = NFC_KEY_LIGHT_PATH;
            String resDir = OtShareUtils.isNightMode(getApplicationContext())
                ? darkDir : lightDir;
            setupLottieView(nfcGuideView, resDir, NFC_KEY_JSON_FILE);
            guidePages.add(nfcGuideView);
            guideCount++;
        }
        View macGuideView;
        // The mac page also requires the device not to be a tablet.
        if (!isSwitchClickable || OtShareUtils.isTablet()) {
            macGuideView = null;
        } else {
            macGuideView = LayoutInflater.from(this)
                .inflate(LayoutRes.mac_guide_page, viewPager, false);
        }
        if (macGuideView != null) {
            String darkDir = VIEW_KEY_DARK_PATH;
            String lightDir = VIEW_KEY_LIGHT_PATH;
            String resDir = OtShareUtils.isNightMode(getApplicationContext())
                ? darkDir : lightDir;
            TextView macDesc = macGuideView.findViewById(IdRes.guide_description);
            if (macDesc != null) {
                macDesc.setText(getString(StringRes.mac_guide_desc));
            }
            setupLottieView(macGuideView, resDir, VIEW_KEY_JSON_FILE);
            guidePages.add(macGuideView);
            guideCount++;
        }
        if (viewPager != null) {
            viewPager.setAdapter(new GuidePagerAdapter(guidePages));
            // Setting the offscreen limit to the page count keeps every prebuilt page attached, so
            // the adapter rarely has to re-add views.
            viewPager.setOffscreenPageLimit(guideCount);
            viewPager.setIsDependOnChildrenHeight(true);
        }
        dotsIndicator = findViewById(IdRes.dots_indicator);
        if (dotsIndicator != null) {
            // With zero or one page the dots are hidden and auto-scroll never starts. Starting is
            // posted so the indicator has been attached to the pager first.
            if (guideCount > 1) {
                dotsIndicator.setViewPager(viewPager);
                dotsIndicator.post(() -> startDotsAutoScroll());
            } else {
                dotsIndicator.setVisibility(View.GONE);
            }
            if (viewPager != null) {
                viewPager.addOnPageChangeListener(new HwViewPager.SimpleOnPageChangeListener() {
                    @Override
                    public void onPageScrollStateChanged(int state) {
                        // 1: dragging started, 0: scrolling stopped
                        if (state == 1) {
                            // A drag stops auto-scroll and idle restarts it. The flag keeps each
                            // call from repeating when the state is reported more than once.
                            if (dotsAutoScrolling && dotsIndicator != null) {
                                dotsIndicator.stopAutoScroll();
                                dotsAutoScrolling = false;
                            }
                        } else if (state == 0) {
                            if (!dotsAutoScrolling && dotsIndicator != null) {
                                dotsIndicator.startAutoScroll(REFRESH_PAGER_INTERVAL_MS_LONG);
                                dotsAutoScrolling = true;
                            }
                        }
                    }
                });
            }
        }
        // Matches the condition that picked the landscape layout in onCreate, so the guide_layout,
        // guide_title and guide_desc lookups only happen when that layout is loaded.
        if (OtShareUtils.isNonTabletLandscape(context) && !OtShareUtils.isFoldExpanded()) {
            guideLayout = findViewById(IdRes.guide_layout);
            View gv = gsensorGuideView;
            View nv = nfcGuideView;
            View mv = macGuideView;
            if (guideLayout != null) {
                guideLayout.post(() -> adjustGuideHeights(gv, nv, mv));
            }
            if (viewPager != null) {
                int currentItem = viewPager.getCurrentItem();
                // Sets the text for the initial page at once. After that, every page selection
                // updates the shared title and description.
                updateGuideText(guidePageType(guidePages, currentItem, gv, nv, mv));
                viewPager.addOnPageChangeListener(new HwViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageSelected(int position) {
                        updateGuideText(guidePageType(guidePages, position, gv, nv, mv));
                    }

                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                    }
                });
            }
        } else {
            // In portrait, or on tablets and unfolded devices, each visible animation or image is
            // sized as a square instead.
            adjustLottieSize(gsensorGuideView);
            adjustLottieSize(nfcGuideView);
            adjustLottieSize(macGuideView);
            // Without NFC the pager gets an extra bottom margin from a dimension resource.
            if (!OtShareUtils.isSupportNfc(context) && viewPager != null) {
                ViewGroup.MarginLayoutParams marginParams =
                    (ViewGroup.MarginLayoutParams) viewPager.getLayoutParams();
                marginParams.bottomMargin = getResources()
                    .getDimensionPixelSize(ResourceIdsSecondary.secondId);
                viewPager.setLayoutParams(marginParams);
            }
        }
    }

    /**
     * Adapter for viewpager
     */

    static class GuidePagerAdapter extends com.hihonor.uikit.hwviewpager.widget.HwPagerAdapter {
        /**
         * This is the list built by initViewPager, not a copy. Each page view is created once and
         * reused.
         */
        List<View> pageViews;

        GuidePagerAdapter(List<View> views) {
            pageViews = views;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Positions past the list yield null and nothing is added. Views are attached only
            // when the container is an HwViewPager.
            if (position >= pageViews.size()) {
                return null;
            }
            if (container instanceof HwViewPager) {
                container.addView(pageViews.get(position));
            }
            // The page view itself serves as the item key, which is why isViewFromObject compares
            // by identity.
            return pageViews.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (position >= pageViews.size()) {
                return;
            }
            if (container instanceof HwViewPager) {
                container.removeView(pageViews.get(position));
            }
        }

        @Override
        public int getCount() {
            return pageViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Runs on the executor via playLottieAnimation. Any exception surfaces there as an
     * ExecutionException.
     */
    private static String readJsonFile(File jsonFile) throws Exception {
        return ShareFileUtils.readTextFromFile(jsonFile);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OneTouchLog.info(LOG_TAG, "onCreate");
        // The application context is kept for utility calls and for launching activities from
        // listeners.
        context = getApplicationContext();
        // The executor must exist before initViews, because the guide pages read their animation
        // files through it.
        singleThreadExecutor = Executors.newSingleThreadExecutor();
        setupWindowInsets();
        // Window flags and the no-title feature are applied before setContentView, since the
        // feature must be requested before content is added.
        applyFullScreenOnPhoneLandscape();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (OtShareUtils.isNonTabletLandscape(context) && !OtShareUtils.isFoldExpanded()) {
            setContentView(LayoutRes.activity_settings_land);
        } else {
            setContentView(LayoutRes.activity_settings);
        }
        // The switch is on only when the stored state equals 1.
        isSwitchOn = OtShareUtils
            .getElneDorSettingsState(context) == 1;
        isSwitchClickable = OtShareUtils.isOneTouchAllowed();
        initViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdown lets queued tasks, such as a pending switch intent, finish. Clearing the field
        // makes later posts and reads return early.
        if (singleThreadExecutor != null) {
            singleThreadExecutor.shutdown();
            singleThreadExecutor = null;
        }
        // Every recorded animation is cancelled and the list is emptied, releasing the views held
        // since playback started.
        if (lottieViews != null && !lottieViews.isEmpty()) {
            for (LottieAnimationView lottieView : lottieViews) {
                lottieView.cancelAnimation();
            }
            lottieViews.clear();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home/up button, enabled in setupToolbar, closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads the stored state on each resume and rebinds the switch to match.
        isSwitchOn = OtShareUtils.getElneDorSettingsState(context) == 1;
        refreshSwitch();
    }

    /**
     * Full screen on phone landscape, status bar hidden.
     */
    public void applyFullScreenOnPhoneLandscape() {
        // Uses the same phone-landscape, not-unfolded condition as the layout choice. It hides the
        // status bar and lets content extend into the cutout along the short edges.
        if (OtShareUtils.isNonTabletLandscape(getApplicationContext()) && !OtShareUtils.isFoldExpanded()) {
            OneTouchLog.debug(LOG_TAG, "this is phone land, to hide status bar");
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
            OneTouchLog.debug(LOG_TAG, "ensure that the notch area is not black");
            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
            layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(layoutParams);
        }
    }
}
