/*
 * Shows a tips dialog of one or two pages over this activity and finishes the activity when the
 * dialog ends. onCreate decides whether the second (one-touch) page is allowed, then
 * showTipsDialog builds a pager whose pages each play a Lottie animation from assets, falling back
 * to a static image when loading fails. A page change updates the title, body, positive button
 * label and animation. The positive button advances or closes, and the negative button opens help
 * for the current page. The global setting share_window_mode is set to 1 when one-touch help is
 * opened from page 1, and to 0 by goNextOrFinish or by a dismissal not caused by the negative
 * button.
 */
package com.hihonor.android.elnedor.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieImageAsset;
import com.hihonor.android.instantshare.R;
import com.hihonor.android.talrorel.ui.OneTouchHelpActivity;
import com.hihonor.uikit.hwdotspageindicator.widget.HwDotsPageIndicator;
import com.hihonor.uikit.hwimageview.widget.HwImageView;
import com.hihonor.uikit.hwviewpager.widget.HwViewPager;
import com.hihonor.uikit.phone.hwtextview.widget.HwTextView;

import app.elnedor.utils.ElneDorLog;
import app.log.OtShareUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class CrossBrandTipsActivity extends Activity {
    private static final String TAG = "CrossBrandTipsActivity";
    /**
     * Animation JSON names inside the asset folders passed to initAnimationView. The one-touch
     * page picks the light or dark file by night mode.
     */
    private static final String BRAND_ANIM_NAME = "brand_tips.json";
    private static final String ONE_TOUCH_ANIM_LIGHT_NAME = "feature_introduce_light.json";
    private static final String ONE_TOUCH_ANIM_DARK_NAME = "feature_introduce_dark.json";
    private HwViewPager viewPager;
    /**
     * Number of pages actually built. Button labels and goNextOrFinish compare the current index
     * against pageCount - 1.
     */
    private int pageCount = 0;
    private AlertDialog tipsDialog;
    /**
     * Each Lottie view that started playing, kept so onDestroy can cancel it.
     */
    private List<LottieAnimationView> animationViews;
    /**
     * Read once in onCreate, before the dialog is built, and decides whether page 2 exists.
     */
    boolean showSecondPage;
    /**
     * Set by the negative button before the dialog closes, so the dismiss listener leaves
     * share_window_mode unchanged.
     */
    private boolean negativeClicked;

    /**
     * Page 1 with the brand animation is built whenever it inflates, and page 2 only when
     * showSecondPage is set. pageCount is reset first because it counts only the pages built here.
     */
    private void initViewPager(View rootView) {
        ElneDorLog.logInfo("CrossBrandTipsActivity", "initViewPager ");
        if (rootView == null) {
            return;
        }
        viewPager = rootView.findViewById(R.id.view_pager);
        if (viewPager == null) {
            return;
        }
        viewPager.setFocusable(true);
        LayoutInflater inflater = LayoutInflater.from(this);
        View page1 = inflater.inflate(R.layout.layout_cross_brand_tips_view_pager_page1,
                viewPager, false);
        View page2 = null;
        List<View> pages = new ArrayList<>();
        pageCount = 0;
        if (page1 != null) {
            initAnimationView(this, page1, "onetouch_brand_tips", BRAND_ANIM_NAME);
            pages.add(page1);
            ++pageCount;
        }
        if (showSecondPage) {
            page2 = inflater.inflate(R.layout.layout_cross_brand_tips_view_pager_page2,
                    viewPager, false);
        }
        if (page2 != null) {
            boolean isDarkTheme = OtShareUtils.isNightMode(getApplicationContext());
            String animName = isDarkTheme
                    ? ONE_TOUCH_ANIM_DARK_NAME : ONE_TOUCH_ANIM_LIGHT_NAME;
            initAnimationView(this, page2, "onetouch_feature_introduce", animName);
            pages.add(page2);
            ++pageCount;
        }
        viewPager.setAdapter(new ViewListPagerAdapter(pages));
        // Keeping every page alive offscreen means page views are not destroyed and re-added while
        // swiping.
        viewPager.setOffscreenPageLimit(pageCount);
        viewPager.setIsDependOnChildrenHeight(true);
        HwDotsPageIndicator indicator = rootView.findViewById(R.id.indicator_dot);
        if (indicator != null) {
            // Dots only help with more than one page, so with a single page the indicator is
            // hidden.
            if (pageCount > 1) {
                indicator.setViewPager(viewPager);
            } else {
                indicator.setVisibility(View.GONE);
            }
        }
        // Fills the text for the starting page, because onPageSelected fires only on later
        // changes.
        updatePageText(viewPager.getCurrentItem(), rootView);
        viewPager.addOnPageChangeListener(new HwViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                // no override
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // no override
            }

            @Override
            public void onPageSelected(int position) {
                updatePageText(position, rootView);
                updateButtonText(position);
                resetAnimation(pages.get(position));
            }
        });
    }

    /**
     * Supplies Lottie images from the asset path folder + "/images/" + the asset's file name. On a
     * read error it returns null and that image stays unset.
     */
    private static Bitmap loadAnimationImage(Context context, String imageName, LottieImageAsset imageAsset) {
        try (InputStream imageStream = context.getAssets().open(
                imageName + "/images/" + imageAsset.getFileName())) {
            return BitmapFactory.decodeStream(imageStream);
        } catch (IOException e) {
            ElneDorLog.logError(TAG, "ImageAssetDelegate IOException.");
            return null;
        }
    }

    /**
     * On the last page (index >= pageCount - 1), or without a pager, it writes 0 to
     * share_window_mode and finishes. Otherwise it scrolls to page 1, the only later page.
     * Example: with pageCount 2 and current page 0, 0 < 1, so it scrolls.
     */
    private void goNextOrFinish(View view) {
        int currentIndex = viewPager != null ? viewPager.getCurrentItem() : 0;
        if (viewPager == null || currentIndex >= pageCount - 1) {
            ContentResolver resolver = getContentResolver();
            Settings.Global.putInt(resolver, "share_window_mode", 0);
            finish();
        } else {
            ElneDorLog.logInfo(TAG, " currentIndex " + currentIndex);
            viewPager.setCurrentItem(1, true);
        }
    }

    /**
     * Restarts a visible page animation from frame zero. Hidden ones, whose load failed, are left
     * alone.
     */
    private void resetAnimation(View pageView) {
        if (pageView == null) {
            return;
        }
        LottieAnimationView animationView = pageView.findViewById(R.id.page_lottie_animation);
        if (animationView != null && animationView.getVisibility() == View.VISIBLE) {
            animationView.cancelAnimation();
            animationView.setProgress(0.0F);
            animationView.playAnimation();
        }
    }

    /**
     * The positive button gets a null listener here and its real handler after show(). A listener
     * set on the button view itself does not auto-dismiss the dialog, so "next" can change pages
     * in place.
     */
    private void showTipsDialog() {
        ElneDorLog.detailLog(TAG, "showTipsDialog " + showSecondPage);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, 33947691);
        View rootView = LayoutInflater.from(this).inflate(R.layout.cross_brand_tips_dialog, null);
        initViewPager(rootView);
        builder.setView(rootView);
        builder.setNegativeButton(R.string.hnsync_recsys_tip_detail,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int currentPage = viewPager != null ? viewPager.getCurrentItem() : 0;
                        // Page 1 is the one-touch page. Its help sets share_window_mode to 1 and
                        // starts OneTouchHelpActivity from the application context, which needs
                        // FLAG_ACTIVITY_NEW_TASK. Page 0 opens FindMoreActivity instead.
                        if (currentPage == 1) {
                            ContentResolver resolver = getContentResolver();
                            Settings.Global.putInt(resolver, "share_window_mode", 1);
                            Intent intent = new Intent(getApplicationContext(),
                                    OneTouchHelpActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getApplicationContext().startActivity(intent);
                        } else {
                            FindMoreActivity.launch(getApplicationContext());
                        }
                        ElneDorLog.logInfo(TAG, " setNegativeButton ");
                        negativeClicked = true;
                        finish();
                    }
                });
        // Initial label: with two pages, 0 < 1 gives next_step; with one page, 0 < 0 is false,
        // giving the "known" label.
        int currentItem = viewPager != null ? viewPager.getCurrentItem() : 0;
        builder.setPositiveButton(currentItem < pageCount - 1
                        ? R.string.next_step : R.string.hnsync_recsys_tip_known,
                null);
        // Every dismissal finishes the activity, but only one not triggered by the negative button
        // writes 0.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                ElneDorLog.logInfo(TAG, " onDismiss ");
                if (!negativeClicked) {
                    ContentResolver resolver = getContentResolver();
                    Settings.Global.putInt(resolver, "share_window_mode", 0);
                }
                finish();
            }
        });
        tipsDialog = builder.create();
        if (tipsDialog == null) {
            return;
        }
        tipsDialog.show();
        // The button view exists only after show(), so the click handler has to be attached here.
        if (tipsDialog.getButton(DialogInterface.BUTTON_POSITIVE) != null) {
            tipsDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(tipView -> goNextOrFinish(tipView));
        }
    }

    /**
     * Only positions 0 and 1 have text, and any other position keeps the previous text.
     */
    private void updatePageText(int position, View rootView) {
        HwTextView textTitle = rootView.findViewById(R.id.text_title);
        HwTextView textContent = rootView.findViewById(R.id.text_content);
        if (textTitle != null && textContent != null) {
            if (position == 0) {
                textTitle.setText(R.string.cross_brand_dialog_title);
                textContent.setText(R.string.cross_brand_dialog_message);
            } else if (position == 1) {
                textTitle.setText(R.string.one_touch_share_with_brand_title);
                textContent.setText(R.string.one_touch_share_with_brand_content);
            }
        }
    }

    /**
     * The last page gets the "known" label and earlier pages get "next". It does nothing until
     * tipsDialog is assigned.
     */
    private void updateButtonText(int position) {
        if (tipsDialog == null) {
            return;
        }
        if (position < pageCount - 1) {
            tipsDialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(R.string.next_step);
        } else {
            tipsDialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(R.string.hnsync_recsys_tip_known);
        }
    }

    /**
     * When the animation loads, it shows the Lottie view and hides the static page_image.
     * Otherwise it hides the Lottie view so the static image remains.
     */
    public void initAnimationView(Context context, View pageView, String lottieFolderName,
                                  String lottieFileName) {
        if (context == null || pageView == null || lottieFolderName == null
                || lottieFileName == null) {
            ElneDorLog.logError(TAG, "initAnimationView param is null");
            return;
        }
        LottieAnimationView animationView = pageView.findViewById(
                R.id.page_lottie_animation);
        if (animationView == null) {
            ElneDorLog.logError(TAG, "animationView == null ");
            return;
        }
        if (playLottieFromAssets(context, animationView, lottieFolderName, lottieFileName)) {
            HwImageView imageView = pageView.findViewById(
                    R.id.page_image);
            if (imageView != null) {
                imageView.setVisibility(View.GONE);
            }
            animationView.setVisibility(View.VISIBLE);
        } else {
            animationView.setVisibility(View.GONE);
        }
    }

    /**
     * Reads folder/file from assets as UTF-8 JSON, records the view for cleanup and loads the JSON
     * with the file name as cache key. It points image loading at the same folder and starts
     * playing. It returns false only on IOException, in which case the view is not recorded.
     */
    public boolean playLottieFromAssets(Context context, LottieAnimationView animationView,
                                        String lottieFolderName, String lottieFileName) {
        try {
            InputStream inputStream = context.getAssets().open(
                    lottieFolderName + "/" + lottieFileName);
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            inputStream.close();
            String json = new String(buffer, "UTF-8");
            if (animationViews == null) {
                animationViews = new ArrayList<>();
            }
            animationViews.add(animationView);
            animationView.setAnimationFromJson(json, lottieFileName);
            animationView.setImageAssetDelegate(imageAsset -> loadAnimationImage(
                    context, lottieFolderName, imageAsset));
            animationView.playAnimation();
            return true;
        } catch (IOException e) {
            ElneDorLog.logError(TAG, "playLottieAnimationFromAssets IOException.");
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ElneDorLog.detailLog(TAG, "onCreate ");
        super.onCreate(savedInstanceState);
        // Must be set before showTipsDialog, which reads it while building pages.
        showSecondPage = OtShareUtils.isOneTouchAllowed();
        showTipsDialog();
    }

    @Override
    protected void onDestroy() {
        ElneDorLog.detailLog(TAG, "onDestroy ");
        if (tipsDialog != null && tipsDialog.isShowing()) {
            tipsDialog.dismiss();
        }
        super.onDestroy();
        if (animationViews != null && !animationViews.isEmpty()) {
            for (LottieAnimationView animView : animationViews) {
                if (animView != null) {
                    animView.cancelAnimation();
                }
            }
            animationViews.clear();
        }
    }

    /**
     * Serves a fixed list of already-inflated page views, and each position's page object is the
     * view itself, so isViewFromObject is an identity check. Positions past the list yield null or
     * do nothing. Views are added and removed only when the container is an HwViewPager.
     */
    static class ViewListPagerAdapter extends com.hihonor.uikit.hwviewpager.widget.HwPagerAdapter {
        List<View> pageViews;

        ViewListPagerAdapter(List<View> views) {
            pageViews = views;
        }

        @Override
        public int getCount() {
            return pageViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            if (position >= pageViews.size()) {
                return null;
            }
            if (container instanceof HwViewPager) {
                container.addView(pageViews.get(position));
            }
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
    }
}
