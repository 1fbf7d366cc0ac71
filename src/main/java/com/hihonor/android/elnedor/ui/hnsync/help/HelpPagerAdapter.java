/*
 * Supplies the two pages of the help pager, and each page gets a title, a styled instruction text
 * and a FrameAnimator cycling one image set. The text fills a string template with the share's
 * discovery name, user name and path, read from SambaServerManager. The path shows as stars until
 * a tap on the trailing icon rebuilds the text with the real path, and the window's screen
 * security flag is set while either page shows it. Animators live in a map keyed by page position
 * so that the activity can start and stop them, and entries are removed when pages are destroyed
 * or cleared.
 */
package com.hihonor.android.elnedor.ui.hnsync.help;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.hihonor.android.elnedor.hnsync.LinkDirectory2;
import com.hihonor.android.elnedor.hnsync.SambaServerManager;
import com.hihonor.android.elnedor.ui.hnsync.ProblemHelpActivity;
import com.hihonor.android.elnedor.ui.hnsync.UiUtil;
import com.hihonor.android.instantshare.R;
import com.hihonor.uikit.hwviewpager.widget.HwPagerAdapter;
import com.hihonor.uikit.phone.hwimageview.widget.HwImageView;
import com.hihonor.uikit.phone.hwtextview.widget.HwTextView;

import app.elnedor.utils.ElneDorLog;
import app.elnedor.utils.ShareUiUtils;
import thumbnail.FrameAnimator;

import java.util.HashMap;
import java.util.Map;

public class HelpPagerAdapter extends HwPagerAdapter {

    private static final String TAG = "DemoPagerAdapter";

    /**
     * Width in characters of the icon and click spans: the single '*' appended after the stars or
     * the path, which the icon replaces.
     */
    private static final int pageSpanWidth = 1;

    /**
     * Static icon spans shared by all instances; each constructor call replaces them through
     * loadSpans.
     */
    private static ImageSpan closeIconSpan;

    private static ImageSpan openIconSpan;

    private PagerConfig config;

    /**
     * Lets the first built page whose frame index is 0 start its animator on creation; it is
     * cleared after that single start.
     */
    private boolean firstPagePending;

    /**
     * Animators keyed by page position, filled in instantiateItem and emptied in destroyItem and
     * clearAllFrames.
     */
    private Map<Integer, FrameAnimator> animators;

    /**
     * Set from the constructor's isRtl argument. When true, page 0 shows the Mac title and text
     * and page 1 the Windows ones.
     */
    private boolean landscape;

    private Context context;

    private HwImageView imageView;

    private Bitmap closeBitmap;

    private Bitmap openBitmap;

    private SpannableStringBuilder winText;

    private SpannableStringBuilder winFailText;

    private SpannableStringBuilder macText;

    /**
     * Whether the Windows page shows the real path instead of stars; the click span on its icon
     * flips it.
     */
    private boolean winExpanded = false;

    /**
     * Whether the Mac page shows the real path instead of stars; the click span on its icon flips
     * it.
     */
    private boolean macExpanded = false;

    // Stars shown in place of the shared path while it is hidden.
    private StringBuilder placeholderStars = new StringBuilder();

    /**
     * Length of the path segment, hidden or shown, in the text last built. Each build method sets
     * it just before its span offsets use it.
     */
    private static int placeholderLength = 0;

    private int layoutRes;

    /**
     * Holds the page count and, for each frame index, an image array with a matching duration
     * array.
     */
    public static class PagerConfig {
        int pageCount;

        int[][] imageIds;

        int[][] durations;

        PagerConfig(int pages, int[][] images, int[][] loopDurations, int[] pageTitles) {
            this.pageCount = pages;
            this.imageIds = images;
            this.durations = loopDurations;
        }
    }

    /**
     * Prebuilds the icon spans and the nine placeholder stars, which match placeholderLength 9 in
     * the build methods.
     */
    public HelpPagerAdapter(Context ctx, PagerConfig pagerConfig, boolean isRtl) {
        this.context = ctx;
        this.config = pagerConfig;
        this.animators = new HashMap<>();
        this.firstPagePending = true;
        this.landscape = isRtl;
        loadSpans();
        this.placeholderStars.setLength(0);
        for (int i = 0; i < 9; i++) {
            this.placeholderStars.append('*');
        }
    }

    /**
     * Builds the Mac instructions. indexOf2 is taken after %1$s is replaced and indexOf3 after
     * %2$s is replaced. The method returns null when the template lacks any of the three
     * placeholders. The path slot gets nine stars or the real path, each followed by one '*' that
     * the icon span covers. For example, with %3$s at 30, the stars span 30 to 39 and the icon and
     * click spans 39 to 40.
     */
    private SpannableStringBuilder buildMacText(boolean isExpanded) {
        // Keeps the flag set while this call or either page wants the path visible.
        ShareUiUtils.setScreenSecurityFlag(((Activity) this.context).getWindow(), isExpanded || this.winExpanded || this.macExpanded);
        SambaServerManager sambaServerManager = SambaServerManager.getInstance(this.context.getApplicationContext());
        String discoveryName = sambaServerManager.getDiscoveryName();
        LinkDirectory2 userInfo = sambaServerManager.getUserInfo();
        String name = userInfo.getName();
        String string = this.context.getString(R.string.mac_help_data);
        int indexOf = string.indexOf("%1$s");
        String replace = string.replace("%1$s", discoveryName);
        int indexOf2 = replace.indexOf("%2$s");
        String replace2 = replace.replace("%2$s", name);
        int indexOf3 = replace2.indexOf("%3$s");
        if (indexOf < 0 || indexOf2 < 0 || indexOf3 < 0) {
            return null;
        }
        String path = userInfo.getPath();
        ImageSpan iconSpan;
        if (!this.macExpanded) {
            placeholderLength = 9;
            replace2 = replace2.replace("%3$s", this.placeholderStars.toString() + "*");
            iconSpan = closeIconSpan;
        } else {
            placeholderLength = path.length();
            replace2 = replace2.replace("%3$s", path + "*");
            iconSpan = openIconSpan;
        }
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(replace2);
        this.macText = spannableStringBuilder;
        spannableStringBuilder.setSpan(new StyleSpan(1), indexOf, indexOf + discoveryName.length(), 17);
        this.macText.setSpan(new ForegroundColorSpan(this.context.getColor(com.hihonor.uikit.hnbubble.R.color.magic_color_text_primary)), indexOf, indexOf + discoveryName.length(), 17);
        this.macText.setSpan(new StyleSpan(1), indexOf2, indexOf2 + name.length(), 17);
        this.macText.setSpan(new ForegroundColorSpan(this.context.getColor(com.hihonor.uikit.hnbubble.R.color.magic_color_text_primary)), indexOf2, indexOf2 + name.length(), 17);
        this.macText.setSpan(new StyleSpan(1), indexOf3, indexOf3 + placeholderLength, 17);
        this.macText.setSpan(new ForegroundColorSpan(this.context.getColor(com.hihonor.uikit.hnbubble.R.color.magic_color_text_primary)), indexOf3, indexOf3 + placeholderLength, 17);
        this.macText.setSpan(iconSpan, indexOf3 + placeholderLength, indexOf3 + placeholderLength + pageSpanWidth, 17);
        // Tapping the icon toggles macExpanded and resets the tapped view's text to a fresh build,
        // which also updates the security flag.
        this.macText.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                HelpPagerAdapter.this.macExpanded = !HelpPagerAdapter.this.macExpanded;
                HelpPagerAdapter helpPagerAdapter = HelpPagerAdapter.this;
                ((HwTextView) view).setText(helpPagerAdapter.buildMacText(helpPagerAdapter.macExpanded));
            }

            @Override
            public void updateDrawState(TextPaint textPaint) {
                // Keeps the default link drawing but without the underline; a null paint is
                // ignored.
                if (textPaint == null) {
                    return;
                }
                super.updateDrawState(textPaint);
                textPaint.setUnderlineText(false);
            }
        }, indexOf3 + placeholderLength, indexOf3 + placeholderLength + pageSpanWidth, 33);
        return this.macText;
    }

    /**
     * Follows the same steps as buildMacText with the Windows template, then appends a space and a
     * separate link text. It logs all three placeholder indexes before checking them.
     */
    private SpannableStringBuilder buildWinText(boolean isExpanded) {
        ShareUiUtils.setScreenSecurityFlag(((Activity) this.context).getWindow(), isExpanded || this.winExpanded || this.macExpanded);
        SambaServerManager sambaServerManager = SambaServerManager.getInstance(this.context.getApplicationContext());
        String discoveryName = sambaServerManager.getDiscoveryName();
        LinkDirectory2 userInfo = sambaServerManager.getUserInfo();
        String name = userInfo.getName();
        String string = this.context.getResources().getString(R.string.windows_help_data);
        int indexOf = string.indexOf("%1$s");
        String replace = string.replace("%1$s", discoveryName);
        int indexOf2 = replace.indexOf("%2$s");
        String replace2 = replace.replace("%2$s", name);
        int indexOf3 = replace2.indexOf("%3$s");
        ElneDorLog.logInfo(TAG, "winIndex1: " + indexOf + "winIndex2: " + indexOf2 + "winIndex3: " + indexOf3);
        if (indexOf < 0 || indexOf2 < 0 || indexOf3 < 0) {
            return null;
        }
        String path = userInfo.getPath();
        ImageSpan iconSpan;
        if (!this.winExpanded) {
            placeholderLength = 9;
            replace2 = replace2.replace("%3$s", this.placeholderStars.toString() + "*");
            iconSpan = closeIconSpan;
        } else {
            placeholderLength = path.length();
            replace2 = replace2.replace("%3$s", path + "*");
            iconSpan = openIconSpan;
        }
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(replace2);
        this.winText = spannableStringBuilder;
        spannableStringBuilder.setSpan(new StyleSpan(1), indexOf, indexOf + discoveryName.length(), 17);
        this.winText.setSpan(new ForegroundColorSpan(this.context.getColor(com.hihonor.uikit.hnbubble.R.color.magic_color_text_primary)), indexOf, indexOf + discoveryName.length(), 17);
        this.winText.setSpan(new StyleSpan(1), indexOf2, indexOf2 + name.length(), 17);
        this.winText.setSpan(new ForegroundColorSpan(this.context.getColor(com.hihonor.uikit.hnbubble.R.color.magic_color_text_primary)), indexOf2, indexOf2 + name.length(), 17);
        this.winText.setSpan(new StyleSpan(1), indexOf3, indexOf3 + placeholderLength, 17);
        this.winText.setSpan(new ForegroundColorSpan(this.context.getColor(com.hihonor.uikit.hnbubble.R.color.magic_color_text_primary)), indexOf3, indexOf3 + placeholderLength, 17);
        this.winText.setSpan(iconSpan, indexOf3 + placeholderLength, indexOf3 + placeholderLength + pageSpanWidth, 33);
        this.winText.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                HelpPagerAdapter.this.winExpanded = !HelpPagerAdapter.this.winExpanded;
                HelpPagerAdapter helpPagerAdapter = HelpPagerAdapter.this;
                ((HwTextView) view).setText(helpPagerAdapter.buildWinText(helpPagerAdapter.winExpanded));
            }

            @Override
            public void updateDrawState(TextPaint textPaint) {
                if (textPaint == null) {
                    return;
                }
                super.updateDrawState(textPaint);
                textPaint.setUnderlineText(false);
            }
        }, indexOf3 + placeholderLength, indexOf3 + placeholderLength + pageSpanWidth, 33);
        // The appended link text is bold over its whole length and opens ProblemHelpActivity when
        // tapped.
        String string2 = this.context.getResources().getString(R.string.windows_help_data_windows_access_fail);
        SpannableStringBuilder spannableStringBuilder2 = new SpannableStringBuilder(string2);
        this.winFailText = spannableStringBuilder2;
        spannableStringBuilder2.setSpan(new StyleSpan(1), 0, string2.length(), 33);
        this.winFailText.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(HelpPagerAdapter.this.context, ProblemHelpActivity.class);
                HelpPagerAdapter.this.context.startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint textPaint) {
                if (textPaint == null) {
                    return;
                }
                super.updateDrawState(textPaint);
                // The link color is the highlight color resolved through a theme-wrapped context.
                textPaint.setColor(new ContextThemeWrapper(HelpPagerAdapter.this.context, 33947656).getColor(R.color.attr_high_light_color));
                textPaint.setUnderlineText(false);
            }
        }, 0, string2.length(), 17);
        SpannableStringBuilder spannableStringBuilder3 = this.winText;
        // The link is appended at the end, so the spans already set keep their offsets.
        spannableStringBuilder3.append(" ").append(this.winFailText);
        return this.winText;
    }

    /**
     * Decodes the close and open icons into bitmaps scaled to the body text size, so they sit in
     * the line at text height, and wraps each in an ImageSpan.
     */
    private void loadSpans() {
        int textSize = (int) this.context.getResources().getDimension(com.hihonor.uikit.hnbubble.R.dimen.magic_text_size_body2);
        int iconSize = textSize;
        this.closeBitmap = UiUtil.drawableToBitmap(this.context.getDrawable(R.drawable.close_ic));
        this.closeBitmap = UiUtil.scaleBitmap(this.closeBitmap, iconSize, iconSize);
        closeIconSpan = new ImageSpan(null, this.closeBitmap, 1);
        this.openBitmap = UiUtil.drawableToBitmap(this.context.getDrawable(R.drawable.open_ic));
        this.openBitmap = UiUtil.scaleBitmap(this.openBitmap, iconSize, iconSize);
        openIconSpan = new ImageSpan(null, this.openBitmap, 1);
    }

    @Override
    public void destroyItem(ViewGroup viewGroup, int i, Object obj) {
        if (viewGroup == null || obj == null || !(obj instanceof View)) {
            return;
        }
        View view = (View) obj;
        this.imageView = (HwImageView) view.findViewById(R.id.image_view);
        FrameAnimator frameAnimator = this.animators.get(i);
        if (frameAnimator.isRunning()) {
            frameAnimator.stop();
        }
        this.animators.remove(Integer.valueOf(i));
        viewGroup.removeView(view);
    }

    @Override
    public int getCount() {
        // This is 2 as the activity configures it.
        return this.config.pageCount;
    }

    @Override
    public Object instantiateItem(ViewGroup viewGroup, int i) {
        Object systemService = this.context.getSystemService("layout_inflater");
        if (systemService == null || !(systemService instanceof LayoutInflater)) {
            ElneDorLog.logError(TAG, "Get inflater failed, inflater is null.");
            return null;
        }
        ElneDorLog.logInfo(TAG, "instantiateItem addAllFrames pos: " + i);
        LayoutInflater layoutInflater = (LayoutInflater) systemService;
        if (ShareUiUtils.isNearSquareScreen(this.context, (Activity) this.context) || ShareUiUtils.isPcCastModeActive() || !UiUtil.isLandscape(this.context) || ShareUiUtils.isTablet(this.context)) {
            this.layoutRes = R.layout.layout_settings_help_faq_page;
        } else {
            this.layoutRes = R.layout.layout_settings_help_faq_page_land;
        }
        View mTabContent = layoutInflater.inflate(this.layoutRes, null);
        HwTextView hwTextView = (HwTextView) mTabContent.findViewById(R.id.big_screen_project_tv);
        HwTextView hwTextView2 = (HwTextView) mTabContent.findViewById(R.id.big_screen_project_information_tv);
        // The link movement method lets the click spans in the instruction text receive taps.
        hwTextView2.setMovementMethod(LinkMovementMethod.getInstance());
        CharSequence text = this.context.getResources().getText(R.string.windows_help_title);
        CharSequence text2 = this.context.getResources().getText(R.string.mac_help_title);
        // Both texts are rebuilt for every page, so winText and macText end up holding the most
        // recent build. The screen security flag stays set while winExpanded or macExpanded is
        // true.
        SpannableStringBuilder buildWinText = buildWinText(false);
        SpannableStringBuilder buildMacText = buildMacText(false);
        // Page 0 gets Windows content and page 1 Mac content, swapped when landscape is true.
        if (i == 0) {
            if (!this.landscape) {
                text2 = text;
            }
            hwTextView.setText(text2);
            hwTextView2.setText(this.landscape ? buildMacText : buildWinText);
        } else {
            if (this.landscape) {
                text2 = text;
            }
            hwTextView.setText(text2);
            hwTextView2.setText(this.landscape ? buildWinText : buildMacText);
        }
        this.imageView = (HwImageView) mTabContent.findViewById(R.id.image_view);
        FrameAnimator frameAnimator = new FrameAnimator(this.context, this.imageView);
        int frameIndex;
        // In right-to-left layout the frame index mirrors the position: with two pages, position 0
        // uses set 1 and position 1 uses set 0. The activity passes its right-to-left flag as
        // landscape, so the images follow the text chosen above.
        if (this.context.getResources().getConfiguration().getLayoutDirection() == 1) {
            frameIndex = (this.config.pageCount - 1) - i;
        } else {
            frameIndex = i;
        }
        frameAnimator.configure(this.config.imageIds[frameIndex], this.config.durations[frameIndex], frameIndex);
        frameAnimator.setName("anim_" + i);
        this.animators.put(i, frameAnimator);
        // Only a page showing set 0 starts itself, and only once per adapter; later starts come
        // from the activity.
        if (this.firstPagePending && frameIndex == 0) {
            frameAnimator.start();
            this.firstPagePending = false;
        }
        // Without a container the view is still returned, just not attached.
        if (viewGroup != null) {
            viewGroup.addView(mTabContent);
        }
        return mTabContent;
    }

    /**
     * Releases the animators looked up under keys 0 to size - 1, then empties the map so that
     * getAnimator returns null afterwards.
     */
    public void clearAllFrames() {
        ElneDorLog.logInfo(TAG, "clearAllFrames");
        for (int i = 0; i < this.animators.size(); i++) {
            this.animators.get(i).release();
        }
        this.animators.clear();
    }

    /**
     * Returns null for a position that is not instantiated or has been destroyed, and callers
     * check for that.
     */
    public FrameAnimator getAnimator(int i) {
        return this.animators.get(i);
    }

    @Override
    public boolean isViewFromObject(View view, Object obj) {
        // The identity check works because instantiateItem returns the page view itself as its
        // key.
        return view == obj;
    }
}
