/*
 * Shows a pager's position either as a row or column of dots drawn by a child DotsBallView, or as
 * centered "current/total" text that this view draws itself. Setters update fields and call
 * requestRefresh, which recomputes dot positions or text placement and requests layout. onLayout
 * then posts updateRunnable, which rebuilds the child with one dot or icon per page, the selected
 * dot, and optionally a second selected dot or a transparent shadow dot. During scrolling,
 * onPageScrolled slides the selected dot and nudges the neighbouring page dot; past either end of
 * a cycling pager it cross-fades the selected dot with a shadow dot at the opposite end. When
 * oldIndicator is set, most setters and measure/layout hand off to that delegate view.
 */
package com.hihonor.uikit.hwdotspageindicator.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import colors.ColorAlpha;
import compat.ColorUtil;
import app.welrarex.HnLogger;
import resources.ColorRes;
import resources.DimenRes;
import resources.ResDrawableIds;
import resources.ResStringIds;
import resources.ResStyleableIds;

import java.util.Locale;

/**
 * Page indicator that shows the pages either as dots or as number text.
 */
public class DotsPageIndicator extends FrameLayout {
    public static final String TAG = DotsPageIndicator.class.getSimpleName();

    /**
     * Equals 1; used as the unscaled factor, as the bound of a page offset, and as the value that
     * dotScaleFactor must have for the shadow and select animations.
     */
    private static final float MAX_RESET_SCALE = 1f;

    /**
     * Upper offset threshold: between LITTLE_DIF and this value the neighbouring dot is pulled
     * toward the selected one; above it, the neighbouring dot follows the scroll position exactly.
     */
    private static final double END_LIMIT_4_REFINE = 0.8333333432674408;

    /**
     * Lower offset threshold: below it the current page's dot follows the scroll position; between
     * it and LITTLE_DIF the dot eases back to its own slot.
     */
    private static final double START_LIMIT_4_REFINE = 0.1666666567325592;

    /**
     * Midpoint of a page offset that decides whether the current page's dot or the next page's dot
     * is animated.
     */
    private static final double LITTLE_DIF = 0.5;

    private static final float FISH_EYE_MAX_OFFSET = MAX_RESET_SCALE;

    /**
     * Exponent applied to each dot's distance from the touch point in adjustFishEye; it is below
     * 1, so large distances grow more slowly than small ones.
     */
    private static final float MAGIFIC_POWER = 0.6f;

    private static final float ADAPT_FACTOR_HALF = 0.5f;

    private static final int FULL_ALPHA = 255;

    /**
     * dotType value that highlights two adjacent dots, the selected page and the page after it.
     */
    private static final int TYPE_DOUBLE_DOT = 1;

    private static final int ORIENTATION_VERTICAL = 1;

    /**
     * Tag of the selected dot inside ballView; the dot for each page is tagged with its index as a
     * string, so moveDot can address either kind.
     */
    static final String TAG_CURRENT = "current";

    /**
     * Tag of the second highlighted dot in the double-dot style, always placed one slot after
     * TAG_CURRENT.
     */
    private static final String TAG_CURRENT_DOUBLE = "current_double";

    /**
     * Tag of the extra dot that appears at the opposite end while a cycling pager scrolls past its
     * first or last page; it is created fully transparent.
     */
    private static final String TAG_CURRENT_SHADOW = "current_shadow";

    private EyeEffectSelectListener eyeEffectListener;

    /**
     * Delegate indicator; while it is non-null, most setters forward to it, and onMeasure,
     * onLayout and updateLayout skip this class's own logic.
     */
    private DotsPageIndicatorView oldIndicator;

    protected boolean isCompatMode = false;

    private boolean customIconEnabled;

    private boolean hasEndIcon;

    private boolean hasStartIcon;

    protected boolean hasShadow;

    // Set by HwDotsPageIndicator while a drag passes the pager's page threshold.
    protected boolean hasDynamicSize;

    protected boolean reservedFlag;

    private Drawable customDrawable;

    /**
     * Passed to addIconDot for the custom drawable only; the start and end add icons always pass
     * false.
     */
    private boolean useCustomIconHeight = true;

    private int orientation;

    /**
     * X coordinate of every dot centre in ballView coordinates, one entry per page; rebuilt by
     * computeHorizontalPositions and then possibly redistributed in place by adjustFishEye.
     */
    private float[] horizontalCenters;

    private float centerY;

    /**
     * Y coordinate of every dot centre for the vertical orientation, one entry per page.
     */
    private float[] verticalPositions;

    /**
     * X coordinate of the vertical column of dots, half the ball thickness; it is passed as the x
     * argument of moveDot.
     */
    private float verticalCenter;

    /**
     * Diameter of an unselected dot in pixels; 0 until set from the dotDiameter attribute or from
     * dimension resources in loadDimensions.
     */
    private float dotDiameter;

    private float[] fishEyeOffsets;

    /**
     * Touch x converted into ballView coordinates by setFishEyeEffectTouchX, then clamped to the
     * first and last dot centres by adjustFishEye.
     */
    private float fishEyeTouchX;

    private boolean fishEyeEnabled;

    /**
     * Multiplies dotGap wherever dot spacing is computed; canShowShadow and canShowSelectAnim both
     * require it to equal 1.
     */
    private float dotScaleFactor = MAX_RESET_SCALE;

    /**
     * Radius of the selected dot (dotRadius × dotScale); also the leading offset of the first dot
     * centre.
     */
    private float startOffset;

    /**
     * After computeDotSizes this is the selected dot's diameter (dotDiameter × dotScale); it sets
     * the ball thickness and the outer margins.
     */
    private float ballMargin;

    private float dotRadius;

    protected int pageCount;

    private int numTextColor;

    /**
     * Index of the selected dot, shifted up by one when a custom icon occupies slot 0.
     */
    protected int currentPage;

    /**
     * Text baseline y computed by computeTextPosition so that the text box is vertically centred
     * in its band.
     */
    private float textY;

    private int dotType;

    /**
     * Child view that stores and draws the dots; replaced by a new instance on every run of
     * updateRunnable.
     */
    private DotsBallView ballView;

    private Paint textPaint;

    private Paint.FontMetrics fontMetrics;

    private float textHeight;

    private float textSize;

    /**
     * Space above the dots or text inside the band, derived from sizeDimension when that is
     * positive, otherwise from a padding resource.
     */
    protected int topPadding;

    protected int bottomPadding;

    /**
     * Chooses between dot mode (ballView) and number-text mode (onDraw).
     */
    private boolean isShowAsDot;

    protected int unselectedColor;

    protected int selectedColor;

    /**
     * Page label such as "3/5" for the third of five pages; in RTL layouts the parts are swapped
     * to "5/3".
     */
    private String text;

    private float textX;

    /**
     * Target band thickness in pixels from resources; the top and bottom paddings are derived from
     * it.
     */
    private int sizeDimension;

    /**
     * Ratio of the selected dot's size to an unselected dot's size; initAttributes rejects values
     * below 1.
     */
    private float dotScale;


    public DotsPageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DotsPageIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public DotsPageIndicator(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initAttributes(context, attrs, defStyleAttr);
    }

    boolean layoutPending;


    /**
     * Enables the end-of-range cross-fade with the shadow dot; set through setSupportCycle.
     */
    private boolean supportCycle = false;

    private boolean moveEffectEnabled = true;

    private float dotGap;

    private boolean rtlEnabled = true;

    /**
     * Orientation 0 is horizontal; any other value is laid out vertically.
     */
    private boolean isHorizontal(){
        return orientation == 0;
    }

    /**
     * Cancels any queued rebuild and clears layoutPending before recomputing, so that the
     * requestLayout at the end leads onLayout to post a fresh updateRunnable with the new values.
     */
    private void requestRefresh(){
        if(oldIndicator!=null){
            oldIndicator.requestLayout();
            return;
        }

        if (pageCount == 0) {
            return;
        }
        layoutPending = false;
        removeCallbacks(updateRunnable);

        updateLayout();
        updateText();
        requestLayout();
    }

    private boolean isRtl() {
        // Matches the language code by substring, so a code only has to contain one of the listed
        // strings; the view's own layout direction can also turn RTL on.
        String localeStr = Locale.getDefault().getLanguage();
        boolean isRtlLanguage = localeStr.contains("ar")
                || localeStr.contains("fa")
                || localeStr.contains("iw");
        boolean isOtherRtlLanguage = localeStr.contains("ug") || localeStr.contains("ur");
        return isRtlLanguage || isOtherRtlLanguage || isLayoutDirectionRtl();
    }

    private boolean isLayoutDirectionRtl() {
        return getLayoutDirection() == LAYOUT_DIRECTION_RTL;
    }

    private boolean shouldLayoutRtl() {
        return rtlEnabled && isRtl();
    }

    /**
     * The shadow cross-fade runs only for a cycling pager in the single-dot style, with no icons,
     * no fish eye and an unscaled gap.
     */
    private boolean canShowShadow() {
        return supportCycle
                && dotType != TYPE_DOUBLE_DOT
                && !customIconEnabled && !hasStartIcon && !hasEndIcon
                && !this.fishEyeEnabled && this.dotScaleFactor == MAX_RESET_SCALE;
    }

    private boolean canShowSelectAnim() {
        return this.moveEffectEnabled && !this.fishEyeEnabled && this.dotScaleFactor == MAX_RESET_SCALE;
    }

    /**
     * Creates the view that draws the dots.
     */
    private void createBallView() {
        // Horizontally the ball's width runs along the dots and its height is the band thickness;
        // the vertical case swaps the two so that the dots run down the column.
        ballView = new DotsBallView(getContext());
        final LayoutParams params;
        if (isHorizontal()) {
            params = new LayoutParams((int) getBallDesiredWidth(), (int) getBallDesiredHeight());
        } else {
            params = new LayoutParams((int) getBallDesiredHeight(), (int) getBallDesiredWidth());
        }
        params.gravity = Gravity.CENTER;
        ballView.setClipChildren(false);
        ballView.setClipToPadding(false);
        // The listener pushes the current RTL decision into the ball on every layout of the child.
        ballView.addOnLayoutChangeListener(layoutChangeListener);
        addView(ballView, params);
    }

    /**
     * text, textX and textY must already be set by updateText and computeTextPosition before this
     * is called from onDraw.
     */
    private void drawNumText(Canvas canvas) {
        if (canvas == null) {
            HnLogger.warning(TAG, "drawNumText, the canvas is null.");
            return;
        }

        canvas.drawText(text, textX, textY, textPaint);
    }

    /**
     * Determine if the current site is out of bounds
     *
     * @param position current page position
     * @param positionOffset offset within the current page
     * @return boolean Out of bounds
     */
    private boolean isOutOfRange(int position, float positionOffset) {
        // Treats position plus offset as a dot index; for example, with 5 pages, position 4 and
        // offset 0.3 give 4.3, which is past the last index 4, so the result is true.
        final float currentX = position + positionOffset;
        if (currentX < 0) {
            return true;
        } else if (isHorizontal()){
            return currentX > horizontalCenters.length - 1;
        } else
        {
            return currentX > verticalPositions.length - 1;
        }
    }

    /**
     * Band thickness: with sizeDimension 24 and ballMargin 7.2, each padding is (int) 8.4 = 8,
     * giving 8 + 8 + 7.2 = 23.2 plus the view paddings.
     */
    private float getBallDesiredHeight() {
        return dotsPaddingDependsOnMode()
                + ballMargin + getPaddingTop() + getPaddingBottom();
    }

    private float dotsPaddingDependsOnMode() {
        return topPadding + bottomPadding;
    }

    /**
     * Length along the dots. Example: 5 pages, gap 8, diameter 6, ballMargin 7.2 give gaps 32 and
     * dots 62, plus the selected dot's extra 1.2 and margins 14.4, for 77.6. The double style adds
     * the extra twice, giving 78.8.
     */
    private float getBallDesiredWidth() {
        float gapsSpace = (pageCount - 1) * dotGap * dotScaleFactor;
        float dotsSpace = gapsSpace + pageCount * dotDiameter;
        float selectedExtra = ballMargin - dotDiameter;
        float margins = ballMargin * 2.0f;
        if (dotType == TYPE_DOUBLE_DOT) {
            return dotsSpace + selectedExtra * 2.0f + margins;
        }
        return dotsSpace + selectedExtra + margins;
    }

    private int getNumberDesiredHeight() {
        // Adding 0.5 before the int cast rounds textHeight to the nearest pixel.
        return (int) (textHeight + 0.5f) + topPadding + bottomPadding + getPaddingTop() + getPaddingBottom();
    }

    private int getRealDesiredHeight() {
        return (int) getBallDesiredHeight();
    }

    private int getRealDesiredWidth() {
        return (int) getBallDesiredWidth();
    }

    /**
     * Moves the dots of a vertical indicator while the pages are scrolled.
     */
    private void drawVerticalNumText(int pos, float positionOffset) {
        // Only runs when the select animation is allowed. The selected dot itself is moved by the
        // caller; this method moves the dot of the page being left or entered, addressed by its
        // index tag, along the column.
        if (!canShowSelectAnim()) {
            return;
        }
        if (ballView == null) {
            return;
        }

        // Forward scrolling. At an offset of exactly LITTLE_DIF neither inner branch runs, so no
        // neighbour dot moves.
        if (positionOffset >= 0f && positionOffset <= MAX_RESET_SCALE) {
            if ((double) positionOffset > LITTLE_DIF) {
                // Past the midpoint the next page's dot (the ceiling) is animated. Example: pos 2,
                // offset 0.6 gives dot "3" placed at 2 + (1 − 0.05) = 2.95 slots. It slides back
                // until it meets the scroll position at the upper threshold, after which it
                // follows currentX.
                float currentX = pos + positionOffset;
                int decorated = (int) Math.ceil(currentX);
                if (positionOffset < END_LIMIT_4_REFINE) {
                    float ceiledX = pos + (MAX_RESET_SCALE - (positionOffset - ADAPT_FACTOR_HALF) / 2.0f);
                    ballView.moveDot(verticalCenter, verticalPositions[0] + (dotDiameter
                            + dotGap * dotScaleFactor) * ceiledX, String.valueOf(decorated));
                } else {
                    ballView.moveDot(verticalCenter, verticalPositions[0] + (dotDiameter
                            + dotGap * dotScaleFactor) * currentX, String.valueOf(decorated));
                }
            } else if ((double) positionOffset < LITTLE_DIF) {
                if ((double) positionOffset > START_LIMIT_4_REFINE) {
                    // Example: pos 2, offset 0.3 gives 2 + 0.2 × 0.5 = 2.1 slots for dot "2". The
                    // dot returns toward its own slot and sits exactly there at offset 0.5.
                    float restrictedX = pos + (float) ((LITTLE_DIF - positionOffset)
                            * ADAPT_FACTOR_HALF);
                    ballView.moveDot(verticalCenter, verticalPositions[0] + (dotDiameter
                            + dotGap * dotScaleFactor) * restrictedX, String.valueOf(pos));
                } else {
                    // For small offsets the current page's dot moves with the selected dot.
                    ballView.moveDot(verticalCenter, verticalPositions[0] + (dotDiameter
                            + dotGap * dotScaleFactor) * (pos + positionOffset), String.valueOf(pos));
                }
            }
        }

        // Backward scrolling mirrors the forward case, using the absolute offset for the
        // thresholds.
        if (positionOffset < 0f && positionOffset >= -MAX_RESET_SCALE) {
            float absPositionOffset = Math.abs(positionOffset);
            if ((double) absPositionOffset <= LITTLE_DIF) {
                if ((double) absPositionOffset > START_LIMIT_4_REFINE) {
                    float currentX = pos - (float) ((LITTLE_DIF - absPositionOffset)
                            * ADAPT_FACTOR_HALF);
                    ballView.moveDot(verticalCenter, verticalPositions[0] + (dotDiameter
                            + dotGap * dotScaleFactor) * currentX, String.valueOf(pos));
                } else {
                    ballView.moveDot(verticalCenter, verticalPositions[0] + (dotDiameter
                            + dotGap * dotScaleFactor) * (pos + positionOffset), String.valueOf(pos));
                }

            } else if ((double) absPositionOffset > LITTLE_DIF) {
                float currentX = pos + positionOffset;
                // Example: pos 3, offset −0.6 give currentX 2.4 and the floor, dot "2". Below the
                // upper threshold it sits at 2 + 0.1 / 2 = 2.05 slots.
                int decorated = (int) Math.floor(currentX);
                if ((double) absPositionOffset < END_LIMIT_4_REFINE) {
                    float ceiledX = decorated + (absPositionOffset - ADAPT_FACTOR_HALF) / 2;
                    ballView.moveDot(verticalCenter, verticalPositions[0] + (dotDiameter
                            + dotGap * dotScaleFactor) * ceiledX, String.valueOf(decorated));
                } else {
                    ballView.moveDot(verticalCenter, verticalPositions[0] + (dotDiameter
                            + dotGap * dotScaleFactor) * currentX, String.valueOf(decorated));
                }
            }
        }
    }

    /**
     * Redistributes the horizontal dots around the touch point (fish eye effect).
     */
    private void adjustFishEye() {
        // The fish eye applies only to horizontal dots and needs at least two centres, because the
        // scale divides by the offsets of the two ends.
        if (!(isHorizontal() && this.fishEyeEnabled) || horizontalCenters.length < 2){
            return;
        }

        int lastIndex = horizontalCenters.length - 1;
        // Clamping keeps the touch between the end dots, so the end dots keep their positions
        // after redistribution.
        if (fishEyeTouchX <= horizontalCenters[0]) {
            fishEyeTouchX = horizontalCenters[0];
        } else if (fishEyeTouchX >= horizontalCenters[lastIndex]) {
            fishEyeTouchX = horizontalCenters[lastIndex];
        }

        int currentPageIndex = 0;
        // One offset per page, computed as distance to the touch raised to MAGIFIC_POWER;
        // currentPageIndex becomes the segment [c[i], c[i+1]) that holds the touch, or the last
        // index.
        fishEyeOffsets = new float[pageCount];
        for (int i = 0; i < horizontalCenters.length; i++) {
            fishEyeOffsets[i] = (float) Math.pow(Math.abs(fishEyeTouchX - horizontalCenters[i]), MAGIFIC_POWER);
            if ((i < lastIndex
                    && horizontalCenters[i] <= fishEyeTouchX
                    && fishEyeTouchX < horizontalCenters[i + 1])
                    || (i == lastIndex
                    && horizontalCenters[i] <= fishEyeTouchX)) {
                currentPageIndex = i;
            }
        }

        // Chosen so that the first and last centres stay fixed. Example: centres 0, 10, 20 and
        // touch 0 give offsets 0, 3.98, 6.03 and scale 3.31. Dot 1 becomes 20 + (3.98 − 6.03) ×
        // 3.31 ≈ 13.2, pushed away from the touch.
        float scale = (horizontalCenters[lastIndex] - horizontalCenters[0])
                / (fishEyeOffsets[0] + fishEyeOffsets[lastIndex]);
        for (int i = 0; i < horizontalCenters.length; i++) {
            // Dots up to the touched segment are placed from the first centre, and the rest from
            // the last centre, each by its offset difference times the scale.
            if (i <= currentPageIndex) {
                horizontalCenters[i] = horizontalCenters[0]
                        + (fishEyeOffsets[0] - fishEyeOffsets[i]) * scale;
            } else {
                horizontalCenters[i] = horizontalCenters[lastIndex]
                        + (fishEyeOffsets[i] - fishEyeOffsets[lastIndex]) * scale;
            }
        }
        if (this.eyeEffectListener != null) {
            // Reports the index of the dot segment under the touch after every recompute.
            this.eyeEffectListener.onPageSelected(currentPageIndex);
        }
    }

    private void computeHorizontalPositions() {
        // Rebuilt from the base spacing on every layout, so fish-eye distortion does not
        // accumulate. Example: startOffset 3.6, ballMargin 7.2, diameter 6, gap 8 give centres
        // 10.8, 24.8, 38.8 and so on.
        horizontalCenters = new float[pageCount];
        for (int i = 0; i < pageCount; i++) {
            horizontalCenters[i] = startOffset + ballMargin + i * (dotDiameter + (dotGap * dotScaleFactor));
        }
        centerY = getBallDesiredHeight() / 2.0f;
        updateText();
    }

    private void computeVerticalPositions() {
        verticalPositions = new float[pageCount];
        for (int i = 0; i < pageCount; i++) {
            verticalPositions[i] = startOffset + ballMargin + i * (dotDiameter + (dotGap * dotScaleFactor));
        }
        // The column's x is half the ball thickness, which the vertical ball uses as its width.
        verticalCenter = getBallDesiredHeight() / 2.0f;
        updateText();
    }

    private void computeTextPosition() {
        final int left = getPaddingLeft();
        final int right = getPaddingRight();
        // Centre of the content width; the paint uses Align.CENTER, so the text is centred on it.
        textX = left + (getWidth() - right - left) / 2f;
        float totalPadding = dotsPaddingDependsOnMode();
        // Baseline placement: with paddingTop 0, paddings 4, textHeight 16 and fontMetrics.bottom
        // 4, textY = 12 + 8 − 4 = 16. The text box then spans 4 to 20 of a 24-pixel band.
        textY = getPaddingTop() + (topPadding + textHeight + bottomPadding) / 2f + textHeight / 2f
                - fontMetrics.bottom;
        updateText();
    }

    private void drawDots() {
        // Styles must be set before any dots are added so that the new dots use the current
        // colours and radii.
        ballView.setSelectedDotStyle(selectedColor, startOffset);
        ballView.setUnselectedDotStyle(unselectedColor, dotRadius);
        if (isHorizontal() &&
                (horizontalCenters != null && horizontalCenters.length > 0)) {
            for (int pos = 0; pos < horizontalCenters.length; pos++) {
                // With a custom icon, slot 0 shows that drawable instead of a dot, and the end
                // add-icon is suppressed.
                if (pos == 0 && customIconEnabled) {
                    ballView.addIconDot(horizontalCenters[pos], centerY, dotRadius, customDrawable,
                            useCustomIconHeight);
                } else {
                    if ((pos == 0 && hasStartIcon)
                            || (pos == horizontalCenters.length - 1 && hasEndIcon &&
                            !customIconEnabled)) {
                        // The start and end add icons use a shared resource drawable, tinted with
                        // the unselected colour.
                        Drawable ballDrawable = getResources().getDrawable(ResDrawableIds.addIcon);
                        ballDrawable.setTint(unselectedColor);
                        ballView.addIconDot(horizontalCenters[pos], centerY, dotRadius, ballDrawable,
                                false);
                    } else {
                        // Each plain dot is tagged with its index so that the scroll animations
                        // can move it by name.
                        ballView.addDot(horizontalCenters[pos], centerY, dotRadius, 0f,
                                String.valueOf(pos));
                    }
                }
            }

            int page = currentPage;
            // An out-of-range currentPage falls back to slot 0.
            int currentX = page >= 0 && page < horizontalCenters.length ? page : 0;
            if (dotType == TYPE_DOUBLE_DOT && horizontalCenters.length > 1) {
                // The second dot needs a following slot. Example: 4 pages with currentPage 3 (the
                // last) resets to page 0, so the highlights go to slots 0 and 1.
                if (page < 0 || page >= horizontalCenters.length - 1) {
                    page = 0;
                }
                ballView.addDot(horizontalCenters[page + 1], centerY, startOffset, 0f,
                        TAG_CURRENT_DOUBLE);
                currentX = page;
            }

            ballView.addDot(horizontalCenters[currentX], centerY, startOffset, 0f, TAG_CURRENT);
            // The shadow dot starts at the selected slot with colour 0, so it is invisible until a
            // move effect gives it alpha.
            if (canShowShadow()) {
                ballView.addDot(horizontalCenters[currentX], centerY, startOffset, 0f,
                        TAG_CURRENT_SHADOW);
                ballView.setDotStyle(0, startOffset, TAG_CURRENT_SHADOW);
            }
        } else if (!isHorizontal() &&
                (verticalPositions != null && verticalPositions.length > 0)) {
            // The vertical orientation adds plain dots only; the icon options are not applied
            // here.
            for (int pos = 0; pos < pageCount; pos++) {
                ballView.addDot(verticalCenter, verticalPositions[pos], dotRadius, 0f,
                        String.valueOf(pos));
            }
            int page = currentPage;
            int currentY = page >= 0 && page < verticalPositions.length ? page : 0;
            if (dotType == TYPE_DOUBLE_DOT && verticalPositions.length > 1) {
                if (page < 0 || page >= verticalPositions.length - 1) {
                    page = 0;
                }
                ballView.addDot(verticalCenter, verticalPositions[page + 1],
                        startOffset, 0f, TAG_CURRENT_DOUBLE);
                currentY = page;
            }
            ballView.addDot(verticalCenter, verticalPositions[currentY], startOffset, 0f, TAG_CURRENT);

            if (canShowShadow()) {
                ballView.addDot(verticalCenter, verticalPositions[currentY], startOffset, 0f,
                        TAG_CURRENT_SHADOW);
                ballView.setDotStyle(0, startOffset, TAG_CURRENT_SHADOW);
            }
        }
    }

    public void setIcons(boolean hasStartIcon, boolean hasEndIcon) {
        // Unchanged values skip the full rebuild that requestRefresh would trigger.
        if (this.hasStartIcon == hasStartIcon && this.hasEndIcon == hasEndIcon) {
            return;
        }
        this.hasStartIcon = hasStartIcon;
        this.hasEndIcon = hasEndIcon;
        requestRefresh();
    }

    protected void updateText() {
        // Only text mode keeps a label. Example: currentPage 2 of 5 gives "3/5", or "5/3" when RTL
        // layout applies.
        if (!isShowAsDot) {
            if (shouldLayoutRtl()) {
                text = pageCount + "/" + (currentPage + 1);
            } else {
                text = (currentPage + 1) + "/" + pageCount;
            }
        }
    }

    private Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            // Detaching the listener and dots before removeAllViews keeps the old ball from
            // receiving further layout callbacks. createBallView then adds a replacement sized
            // from the current fields.
            if (ballView != null) {
                ballView.removeOnLayoutChangeListener(layoutChangeListener);
                ballView.removeDots();
                removeAllViews();
            }
            createBallView();
            drawDots();
            // refreshDots runs after all dots are added, so the child sees the complete set.
            clearBallView();
        }
    };

    protected void refreshLegacy() {
        if (oldIndicator != null) {
            oldIndicator.refresh();
        }
    }

    /**
     * Expects the pager's position and fractional offset. Negative offsets and positions past the
     * last page reach the cycling move effects.
     */
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (ballView == null) {
            return;
        }

        // With a custom icon, position −1 is ignored and every other position is shifted by one,
        // to skip the icon in slot 0.
        if (!customIconEnabled || position != -1) {
            if (customIconEnabled) {
                position += 1;
            }
        } else{
            return;
        }

        if (isHorizontal()) {
            if (horizontalCenters == null || horizontalCenters.length <= 0) {
                return;
            }
        }

        if (isHorizontal()) {
            // Beyond either end of a cycling pager the selected dot cross-fades instead of
            // sliding.
            if (canShowShadow() && isOutOfRange(position, positionOffset)) {
                drawHorizontalMoveEffect(position, positionOffset);
            } else {
                // Example: first centre 10.8, step 6 + 8 = 14, position 1 and offset 0.5 put the
                // dot at 10.8 + 14 × 1.5 = 31.8.
                ballView.moveDot(horizontalCenters[0] + (dotDiameter + dotGap * dotScaleFactor)
                        * (position + positionOffset), centerY, TAG_CURRENT);

                drawHorizontalNumText(position, positionOffset);

                if (dotType == TYPE_DOUBLE_DOT) {
                    // The second highlight trails one slot ahead, and its neighbour dot is
                    // animated with the index shifted by one.
                    ballView.moveDot(horizontalCenters[0] + (dotDiameter + dotGap * dotScaleFactor)
                            * (position + 1 + positionOffset), centerY, TAG_CURRENT_DOUBLE);
                    position += 1;
                    drawHorizontalNumText(position, positionOffset);
                }
            }

        } else {
            if (verticalPositions == null || verticalPositions.length <= 0) {
                return;
            }

            if (canShowShadow() && isOutOfRange(position, positionOffset)) {
                drawVerticalMoveEffect(position, positionOffset);
            } else {
                ballView.moveDot(verticalCenter, verticalPositions[0] + (dotDiameter + dotGap * dotScaleFactor)
                        * (position + positionOffset), TAG_CURRENT);
                drawVerticalNumText(position, positionOffset);

                if (dotType == TYPE_DOUBLE_DOT) {
                    ballView.moveDot(verticalCenter, verticalPositions[0] + (dotDiameter + dotGap * dotScaleFactor)
                            * (position + 1 + positionOffset), TAG_CURRENT_DOUBLE);
                    position += 1;
                    drawVerticalNumText(position, positionOffset);
                }
            }
        }
    }

    private void drawHorizontalMoveEffect(int position, float positionOffset) {
        final float currentX = position + positionOffset;
        float scale;
        float changeRate;

        if (currentX < 0) {
            // The clamp limits changeRate to 0..1, so the alpha never goes negative.
            if (positionOffset < -MAX_RESET_SCALE) {
                positionOffset = -MAX_RESET_SCALE;
            }

            changeRate = positionOffset + MAX_RESET_SCALE;   // from 0 to 1
            // scale runs from 1 at offset 0 to 1/dotScale at offset −1. Example: dotScale 1.2 and
            // offset −0.5 give scale 0.917 and alpha 127, so the selected radius is 3.6 × 0.917 ≈
            // 3.3 and the shadow radius at the last slot is 3 / 0.917 ≈ 3.27.
            scale = (1f / dotScale - MAX_RESET_SCALE) * Math.abs(positionOffset) + MAX_RESET_SCALE;

            ballView.setDotStyle(ColorAlpha.withAlpha(selectedColor, (int) (changeRate * FULL_ALPHA)),
                    startOffset * scale, TAG_CURRENT);

            ballView.moveDot(horizontalCenters[horizontalCenters.length - 1], centerY, TAG_CURRENT_SHADOW);
            ballView.setDotStyle(ColorAlpha.withAlpha(selectedColor, (int) ((1f - changeRate) * FULL_ALPHA)),
                    1f / scale * dotRadius, TAG_CURRENT_SHADOW);
        } else if (currentX > horizontalCenters.length - 1) {
            if (positionOffset > FISH_EYE_MAX_OFFSET) {
                positionOffset = FISH_EYE_MAX_OFFSET;
            }

            // When currentPage is 0, the selected dot regains full alpha and size as the offset
            // approaches 1, while the shadow at the last slot fades.
            if (currentPage == 0) {
                float remaining = MAX_RESET_SCALE - positionOffset;
                scale = (1f / dotScale - MAX_RESET_SCALE) * remaining + MAX_RESET_SCALE;

                ballView.setDotStyle(ColorAlpha.withAlpha(selectedColor, (int) (positionOffset * FULL_ALPHA)),
                        startOffset * scale, TAG_CURRENT);

                ballView.moveDot(horizontalCenters[horizontalCenters.length - 1], centerY, TAG_CURRENT_SHADOW);
                ballView.setDotStyle(ColorAlpha.withAlpha(selectedColor, (int) (remaining * FULL_ALPHA)),
                        1f / scale * dotRadius, TAG_CURRENT_SHADOW);
            } else {
                // Otherwise the selected dot fades and the shadow at the first slot grows.
                // Example: offset 0.25 gives alpha 191 for the selected dot and 63 for the shadow.
                changeRate = MAX_RESET_SCALE - positionOffset;
                scale = (1f / dotScale - MAX_RESET_SCALE) * positionOffset + MAX_RESET_SCALE;

                ballView.setDotStyle(ColorAlpha.withAlpha(selectedColor, (int) (changeRate * FULL_ALPHA)),
                        startOffset * scale, TAG_CURRENT);

                ballView.moveDot(horizontalCenters[0], centerY, TAG_CURRENT_SHADOW);
                ballView.setDotStyle(ColorAlpha.withAlpha(selectedColor, (int) ((1f - changeRate) * FULL_ALPHA)),
                        1f / scale * dotRadius, TAG_CURRENT_SHADOW);
            }
        }
    }

    private void drawVerticalMoveEffect(int position, float positionOffset) {
        // Unlike the horizontal version, both bounds are clamped before currentX is computed.
        if (positionOffset > MAX_RESET_SCALE) {
            positionOffset = MAX_RESET_SCALE;
        }
        if (positionOffset < -MAX_RESET_SCALE) {
            positionOffset = -MAX_RESET_SCALE;
        }
        final float currentX = position + positionOffset;

        float scale;
        float changeRate;

        if (currentX < 0) {
            // The same cross-fade as the horizontal version, applied on the column: the selected
            // dot shrinks and fades while the shadow at the last slot grows.
            scale = MAX_RESET_SCALE + (1f / dotScale - MAX_RESET_SCALE) * Math.abs(positionOffset);
            changeRate = MAX_RESET_SCALE - Math.abs(positionOffset);

            ballView.setDotStyle(ColorAlpha.withAlpha(selectedColor, (int) (changeRate * FULL_ALPHA)),
                    startOffset * scale, TAG_CURRENT);

            ballView.moveDot(verticalCenter, verticalPositions[verticalPositions.length - 1], TAG_CURRENT_SHADOW);
            ballView.setDotStyle(ColorAlpha.withAlpha(selectedColor, (int) ((1f - changeRate) * FULL_ALPHA)),
                    dotRadius * (1 / scale), TAG_CURRENT_SHADOW);
        } else if (currentX > verticalPositions.length - 1) {
            // Mirrors the horizontal currentPage == 0 case: the selected dot returns while the
            // shadow at the last slot fades.
            if (currentPage == 0) {
                changeRate = Math.abs(positionOffset);
                scale = MAX_RESET_SCALE + (1f / dotScale - MAX_RESET_SCALE) * (MAX_RESET_SCALE - positionOffset);

                ballView.setDotStyle(ColorAlpha.withAlpha(selectedColor, (int) (changeRate * FULL_ALPHA)),
                        startOffset * scale, TAG_CURRENT);

                ballView.moveDot(verticalCenter, verticalPositions[verticalPositions.length - 1],
                        TAG_CURRENT_SHADOW);
                ballView.setDotStyle(ColorAlpha.withAlpha(selectedColor, (int) ((1f - changeRate) * FULL_ALPHA)),
                        dotRadius * (1 / scale), TAG_CURRENT_SHADOW);
            } else {
                // The selected dot fades as the offset rises, while the shadow moves to the first
                // slot.
                changeRate = MAX_RESET_SCALE - Math.abs(positionOffset);
                scale = MAX_RESET_SCALE + (1f / dotScale - MAX_RESET_SCALE) * positionOffset;

                ballView.setDotStyle(ColorAlpha.withAlpha(selectedColor, (int) (changeRate * FULL_ALPHA)),
                        startOffset * scale, TAG_CURRENT);

                ballView.moveDot(verticalCenter, verticalPositions[0],
                        TAG_CURRENT_SHADOW);
                ballView.setDotStyle(ColorAlpha.withAlpha(selectedColor, (int) ((1f - changeRate) * FULL_ALPHA)),
                        dotRadius * (1 / scale), TAG_CURRENT_SHADOW);
            }
        }
    }

    public Drawable getCustomDrawable() {
        return customDrawable;
    }

    public int getDotType() {
        return dotType;
    }

    public String getHonorWidgetName() {
        return DotsPageIndicator.class.getName();
    }

    /**
     * Ball length along the dots; setFishEyeEffectTouchX uses it to find where the centred ball
     * begins.
     */
    public int getRealWidth() {
        return (int) getBallDesiredWidth();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops a queued rebuild and clears the flag so that the next layout after reattaching can
        // post again.
        removeCallbacks(updateRunnable);
        layoutPending = false;
    }

    /**
     * Draws the page number text when the pages are not shown as dots.
     *
     * @param canvas the canvas to draw on
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // Dots are drawn by the ballView child, so this view only draws the page label in text
        // mode.
        super.onDraw(canvas);

        if (pageCount <= 0) {
            return;
        }

        if (isShowAsDot) {
            return;
        }

        drawNumText(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (oldIndicator != null) {
            return;
        }

        // A FrameLayout skips onDraw by default, and the page label needs it.
        setWillNotDraw(false);
        if (!isShowAsDot) {
            return;
        }

        // layoutPending blocks reposting while a rebuild is queued. The rebuild's removeAllViews
        // and addView start new layout passes that return here. Only requestRefresh,
        // setPageCount and onDetachedFromWindow clear the flag.
        if (layoutPending) {
            return;
        }

        // Skipped until measured, because the rebuild sizes the ball from the fields and a
        // zero-size view has nothing to show.
        if (getMeasuredWidth() == 0 || getMeasuredHeight() == 0) {
            return;
        }

        if (isHorizontal()) {
            if (horizontalCenters == null) {
                return;
            }

            // Position arrays must exist before a rebuild can add dots; removeCallbacks before
            // post keeps at most one rebuild queued.
            layoutPending = true;
            removeCallbacks(updateRunnable);
            post(updateRunnable);
        } else {
            if (verticalPositions == null) {
                return;
            }
            layoutPending = true;
            removeCallbacks(updateRunnable);
            post(updateRunnable);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (oldIndicator != null) {
            return;
        }

        // In dot mode the length along the dots takes the parent's size, whatever the mode, while
        // the thickness uses an EXACTLY size or the computed band.
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        float desiredHeight;
        if (isShowAsDot) {
            if (isHorizontal()) {
                desiredHeight = getRealDesiredHeight();
                float desiredWidth = getRealDesiredWidth();
                final int finalHeight =
                        heightMode == MeasureSpec.EXACTLY ? heightSize : (int) desiredHeight;
                setMeasuredDimension(widthSize, finalHeight);
            } else {
                desiredHeight = getRealDesiredHeight();
                float desiredWidth = getRealDesiredWidth();
                // For a vertical ball, the band thickness from getRealDesiredHeight becomes the
                // width.
                final int finalWidth =
                        widthMode == MeasureSpec.EXACTLY ? widthSize : (int) desiredHeight;
                setMeasuredDimension(finalWidth, heightSize);
            }
        } else {
            // Text mode always uses the computed text band height, regardless of the height spec.
            desiredHeight = getNumberDesiredHeight();
            float desiredWidth = getBallDesiredWidth();
            setMeasuredDimension(widthSize, (int) desiredHeight);
        }

        // Positions are recomputed after every measure, so the centres and the text placement
        // follow the latest size.
        updateLayout();
    }

    private void updateLayout() {
        if (oldIndicator != null) {
            return;
        }
        if (isShowAsDot) {
            if (isHorizontal()) {
                // Text placement is recomputed only in text mode, and dot positions only in dot
                // mode.
                computeHorizontalPositions();   // must run before the fish eye adjustment
                adjustFishEye();
            } else {
                computeVerticalPositions();
            }
        } else {
            computeTextPosition();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldWidth, int oldHeight) {
        // Recomputes positions for the new size without waiting for another measure.
        super.onSizeChanged(w, h, oldWidth, oldHeight);
        setMeasuredDimension(w, h);
        updateLayout();
    }

    public void setAddIcon(boolean hasAddIcon) {
        // Turns both the start and the end add icon on or off together.
        setIcons(hasAddIcon, hasAddIcon);
    }

    /**
     * Sets the dot diameter; ignored while no diameter has been set yet.
     *
     * @param diameter the new dot diameter
     */
    public void setDotDiameter(float diameter) {
        if (dotDiameter <= 0) {
            return;
        }
        // Recomputes the derived radius, selected size and paddings but requests no refresh, so
        // the change appears at the next rebuild.
        dotDiameter = diameter;
        computeDotSizes();
    }

    public void setDotScale(float factor) {
        // Scales the current sizes in place, so repeated calls compound: a factor of 2 applied
        // twice gives 4×. No refresh is requested.
        dotRadius *= factor;
        dotDiameter *= factor;
        startOffset *= factor;
        ballMargin *= factor;
    }

    public void setDotType(int type) {
        // Always rebuilds, even when the type is unchanged.
        this.dotType = type;
        requestRefresh();
    }

    public void setEnableMoveEffection(boolean enable) {
        moveEffectEnabled = enable;
    }

    public void setEyeEffectSelectListener(EyeEffectSelectListener listener) {
        eyeEffectListener = listener;
    }

    /**
     * Fish eye effection, horizontal dots only.
     *
     * @param x touch x position in window coordinates
     */
    public void setFishEyeEffectTouchX(float x) {
        int[] coords = new int[2];
        getLocationInWindow(coords);
        // Converts window x to ball coordinates: the view's window left plus half its width minus
        // half the ball length. Example: left 100, width 200, ball 78 give a ball start of 161, so
        // a touch at 180 becomes 19.
        fishEyeTouchX = x - (coords[0] + getWidth() / 2 - getRealWidth() / 2);
        fishEyeEnabled = true;
        requestRefresh();
    }

    public void setGap(int gap) {
        // Only stores the gap; it takes effect at the next position recompute.
        dotGap = gap;
    }

    /**
     * Sets whether the pages are shown as dots or as number text.
     *
     * @param asDot means whether using dots
     */
    public void setIsShowAsDot(boolean asDot) {
        if (isShowAsDot == asDot) {
            return;
        }

        isShowAsDot = asDot;
        // The text paint is created lazily when switching to text mode, and dot sizes are loaded
        // when switching to dots before they were ever set.
        if (textPaint == null) {
            initPaint();
        }
        if (asDot && dotRadius <= 0) {
            loadDimensions();
        }
        requestRefresh();
    }

    /**
     * Sets the color of the page number text.
     *
     * @param color text color
     */
    public void setNumTextColor(int color) {
        // In dot mode the colour is ignored and not stored.
        if (isShowAsDot) {
            return;
        }

        if (numTextColor == color) {
            return;
        }

        numTextColor = color;
        if (textPaint != null) {
            textPaint.setColor(color);
        }
        invalidate();
    }

    /**
     * Sets the number of pages.
     */
    public void setPageCount(int pages) {

        if (oldIndicator != null) {
            oldIndicator.setPageCount(pages);
            return;
        }

        // A repeated count returns early so the dots are not rebuilt for nothing.
        if (pages == pageCount) {
            return;
        }

        int oldPages = pageCount;
        if (oldPages < 0) {
            return;
        }
        pageCount = pages;

        // With one page or none, the dots are removed and no indicator is shown; layoutPending is
        // cleared so a later count can rebuild.
        if (pages <= 1) {
            layoutPending = false;
            if (ballView != null) {
                ballView.removeDots();
                removeView(ballView);
            }
            return;
        }
        requestRefresh();
    }

    /**
     *    Set whether to implement the RTL layout
     *
     * @param isRtl the layout is rtl.
     */
    public void setRtlEnable(boolean isRtl) {
        if (oldIndicator != null) {
            oldIndicator.setRtlEnable(isRtl);
            return;
        }

        if (rtlEnabled == isRtl) {
            return;
        }
        rtlEnabled = isRtl;
        requestRefresh();
    }

    public void setSelectedColor(int color) {
        if (oldIndicator != null) {
            oldIndicator.selectedColor = color;
            oldIndicator.invalidate();
            return;
        }
        if (selectedColor == color) {
            return;
        }

        selectedColor = color;
        requestRefresh();
    }

    /**
     * Set the currently selected page
     *
     * @param currentPage Current selected page
     */
    public void setSelectedPage(int currentPage) {
        if (oldIndicator != null) {
            oldIndicator.setSelectedPage(currentPage);
            return;
        }

        if (pageCount == 0) {
            return;
        }
        // Counts at or beyond pageCount wrap around: with 5 pages, 7 becomes 2. Negative values
        // are not wrapped.
        if (currentPage >= pageCount) {
            currentPage %= pageCount;
        }

        // Shifts past the custom icon in slot 0, as onPageScrolled does.
        this.currentPage = customIconEnabled ? currentPage + 1 : currentPage;
        updateText();

        if (isShowAsDot && ballView != null) {
            if (isHorizontal()) {
                if (horizontalCenters != null && horizontalCenters.length > 0) {
                    // Jumps the highlight directly to its slot, without the neighbour animation
                    // used while scrolling.
                    ballView.moveDot(horizontalCenters[0]
                            + (dotDiameter + dotGap * dotScaleFactor) * (this.currentPage), centerY,
                            TAG_CURRENT);
                    if (dotType == TYPE_DOUBLE_DOT) {
                        ballView.moveDot(horizontalCenters[0]
                                + (dotDiameter + dotGap * dotScaleFactor) * (this.currentPage + 1), centerY,
                                TAG_CURRENT_DOUBLE);
                    }
                }
            } else {
                if (verticalPositions != null && verticalPositions.length > 0) {
                    ballView.moveDot(verticalCenter, verticalPositions[0]
                            + (dotDiameter + dotGap * dotScaleFactor) * (this.currentPage), TAG_CURRENT);
                    if (dotType == TYPE_DOUBLE_DOT) {
                        ballView.moveDot(verticalCenter, verticalPositions[0]
                                + (dotDiameter + dotGap * dotScaleFactor) * (this.currentPage + 1), TAG_CURRENT_DOUBLE);
                    }
                }
            }

            // Restores a full-size, opaque selected dot and hides the shadow that a cycling move
            // effect may have left.
            if (canShowShadow()) {
                ballView.setDotStyle(selectedColor, startOffset, TAG_CURRENT);
                ballView.setDotStyle(0, startOffset, TAG_CURRENT_SHADOW);
            }
        }

        invalidate();
    }

    protected void setSupportCycle(boolean supportCycle) {
        this.supportCycle = supportCycle;
    }

    /**
     * Set Other dots color setter
     *
     * @param color Current color
     */
    public void setUnselectedColor(int color) {

        if (oldIndicator != null) {
            oldIndicator.unselectedColor = color;
            oldIndicator.invalidate();
            return;
        }
        if (unselectedColor == color) {
            return;
        }

        unselectedColor = color;
        requestRefresh();
    }

    public void setUseCustomIconHeight(boolean useCustomIconHeight) {
        this.useCustomIconHeight = useCustomIconHeight;
    }

    private void computeDotSizes() {
        // Example: diameter 6 and dotScale 1.2 give ballMargin 7.2, radius 3 and startOffset 3.6;
        // with sizeDimension 24, each padding is (int) 8.4 = 8.
        ballMargin = dotDiameter * dotScale;
        dotRadius = dotDiameter / 2.0f;
        startOffset = dotRadius * dotScale;
        if (sizeDimension <= 0) {
            topPadding = getResources().getDimensionPixelSize(DimenRes.dotPadding);
            bottomPadding = getResources().getDimensionPixelSize(DimenRes.dotPadding);
        } else {
            topPadding = (int) ((sizeDimension - ballMargin) / 2.0f);
            bottomPadding = topPadding;
        }
    }

    private void loadDimensions() {
        Resources resources = getResources();

        if (isHorizontal()) {
            // A diameter from the dotDiameter attribute is kept; otherwise the orientation's
            // resource is used.
            if (dotDiameter <= 0) {
                dotDiameter = resources.getDimensionPixelOffset(DimenRes.dotSizeHorizontal);
            }
            dotGap = resources.getDimensionPixelOffset(DimenRes.dotGapHorizontal);
            // computeDotSizes then replaces ballMargin with dotDiameter × dotScale.
            ballMargin = resources.getDimensionPixelOffset(DimenRes.ballMarginHorizontal);
            sizeDimension = resources.getDimensionPixelOffset(DimenRes.heightHorizontal);
        } else {
            if (dotDiameter <= 0) {
                dotDiameter = resources.getDimensionPixelOffset(DimenRes.dotSizeVertical);
            }
            dotGap = resources.getDimensionPixelOffset(DimenRes.dotGapVertical);
            ballMargin = resources.getDimensionPixelOffset(DimenRes.ballMarginVertical);
            sizeDimension = resources.getDimensionPixelOffset(DimenRes.widthVertical);
        }
        computeDotSizes();
    }

    private void initPaint() {
        Resources resources = getResources();
        textSize = resources.getDimensionPixelSize(DimenRes.textSize);
        // The text band thickness uses the horizontal height resource in both orientations.
        sizeDimension = resources.getDimensionPixelSize(DimenRes.heightHorizontal);
        // Init the text paint
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(textSize);
        textPaint.setColor(numTextColor);
        textPaint.setTextAlign(Paint.Align.CENTER);
        Typeface fontTypeface =
                Typeface.create(resources.getString(ResStringIds.numTextFontFamily), Typeface.NORMAL);
        textPaint.setTypeface(fontTypeface);
        fontMetrics = textPaint.getFontMetrics();
        // Full text box height from top to bottom of the font. Example: sizeDimension 24 and
        // textHeight 16 give paddings of 4 each.
        textHeight = fontMetrics.bottom - fontMetrics.top;

        if (sizeDimension <= 0) {
            int textPadding = DimenRes.textPadding;
            topPadding = resources.getDimensionPixelSize(textPadding);
            bottomPadding = resources.getDimensionPixelSize(textPadding);
        } else {
            topPadding = (int) ((sizeDimension - textHeight) / 2.0f);
            bottomPadding = topPadding;
        }
    }


    protected void initAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray typedArr = context.obtainStyledAttributes(attrs, ResStyleableIds.dotsPageIndicator,
                defStyleAttr, 0);

        // Reads the orientation before anything else because the delegate branch and the dimension
        // loading both depend on it.
        int direction = typedArr.getInt(ResStyleableIds.orientation, 0);
        orientation = isCompatMode ? ORIENTATION_VERTICAL : direction;
        dotType = typedArr.getInt(ResStyleableIds.dotType, 0);
        hasShadow = typedArr.getBoolean(ResStyleableIds.hasShadow, false);

        // When downgrading, the delegate view is built from the same attributes and added centred,
        // and no further attributes are read here.
        if (shouldDowngrade()) {
            removeAllViews();
            setClipChildren(false);
            setClipToPadding(false);
            oldIndicator = new DotsPageIndicatorView(context, attrs, defStyleAttr);
            oldIndicator.directionLocked = isCompatMode;
            oldIndicator.initAttributes(context, attrs, defStyleAttr);
            if (isCompatMode) {
                oldIndicator.topMargin = 0;
                oldIndicator.bottomMargin = 0;
            }
            final LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            addView(oldIndicator, params);

            oldIndicator.setVisibility(VISIBLE);
            HnLogger.info(TAG, "downgrade to mOldDotsIndicator Build.VERSION.SDK_INT = " + Build.VERSION.SDK_INT);
            return;
        }

        unselectedColor = typedArr.getColor(ResStyleableIds.unselectedColor,
                ColorUtil.getColor(getContext(), ColorRes.unselectedDot));
        selectedColor = typedArr.getColor(ResStyleableIds.selectedColor,
                ColorUtil.getColor(getContext(), ColorRes.selectedDot));

        isShowAsDot = typedArr.getBoolean(ResStyleableIds.showAsDot, true);
        numTextColor = typedArr.getColor(ResStyleableIds.numTextColor,
                ColorUtil.getColor(getContext(), ColorRes.numText));
        dotScale = typedArr.getFloat(ResStyleableIds.scaleFactor, 1.2f);
        // Rejects a scale below 1, which would make the selected dot smaller than the others.
        if (dotScale < 1) {
            throw new IllegalArgumentException("The scale factor must not be less than 1");
        }
        hasStartIcon = typedArr.getBoolean(ResStyleableIds.startIcon, false);
        hasEndIcon = typedArr.getBoolean(ResStyleableIds.endIcon, false);

        customDrawable = typedArr.getDrawable(ResStyleableIds.customDrawable);
        dotDiameter = typedArr.getDimensionPixelSize(ResStyleableIds.dotDiameter, 0);
        // Any custom drawable turns on custom-icon mode, which shifts page indices by one.
        if (customDrawable != null) {
            customIconEnabled = true;
        }
        // Recycled before the dimension lookups, which use resources and not the typed array.
        typedArr.recycle();

        // Only the resources for the active mode are loaded; the other mode loads its own on the
        // switch in setIsShowAsDot.
        if (isShowAsDot) {
            loadDimensions();
        } else {
            initPaint();
        }
    }

    private boolean shouldDowngrade() {
        // Decides whether initAttributes builds the delegate DotsPageIndicatorView; here it
        // returns false.
        return false;
    }

    void clearBallView() {
        if (ballView != null) {
            // Asks the ball to refresh its dots after drawDots has added them; no dots are removed
            // here.
            ballView.refreshDots();
        }
    }

    private OnLayoutChangeListener layoutChangeListener = new OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View view, int l, int t, int r, int b,
                int oldl, int oldt, int oldr, int oldb) {
            // Registered only on ballView, so ballView is set whenever this runs.
            ballView.setShouldRTL(shouldLayoutRtl());
        }
    };

    /**
     * Moves the dots of a horizontal indicator while the pages are scrolled.
     */
    private void drawHorizontalNumText(int pos, float positionOffset) {

        // The horizontal counterpart of drawVerticalNumText, applying the same threshold rules to
        // x. Example backward case: pos 3, offset −0.3 gives dot "3" at 3 − 0.2 × 0.5 = 2.9 slots.
        if (!canShowSelectAnim()) {
            return;
        }
        if (ballView == null) {
            return;
        }

        if (positionOffset >= 0f && positionOffset <= MAX_RESET_SCALE) {
            if ((double) positionOffset > LITTLE_DIF) {
                float currentX = pos + positionOffset;
                int decorated = (int) Math.ceil(currentX);
                if (positionOffset < END_LIMIT_4_REFINE) {
                    float ceiledX = pos + (MAX_RESET_SCALE - (positionOffset - ADAPT_FACTOR_HALF) / 2.0f);
                    ballView.moveDot(horizontalCenters[0] + (dotDiameter
                            + dotGap * dotScaleFactor) * ceiledX,
                            centerY, String.valueOf(decorated));
                } else {
                    ballView.moveDot(horizontalCenters[0] + (dotDiameter
                            + dotGap * dotScaleFactor) * currentX, centerY, String.valueOf(decorated));
                }
            } else if ((double) positionOffset < LITTLE_DIF) {
                if ((double) positionOffset > START_LIMIT_4_REFINE) {
                    float restrictedX = pos + (float) ((LITTLE_DIF - positionOffset)
                            * ADAPT_FACTOR_HALF);
                    ballView.moveDot(horizontalCenters[0] + (dotDiameter
                            + dotGap * dotScaleFactor) * restrictedX,
                            centerY, String.valueOf(pos));
                } else {
                    ballView.moveDot(horizontalCenters[0] + (dotDiameter
                            + dotGap * dotScaleFactor) * (pos + positionOffset), centerY, String.valueOf(pos));
                }
            }
        }
        // For backward offsets up to the lower threshold, the current dot follows the selected
        // dot; above the midpoint, the floor index's dot is pulled instead.
        if (positionOffset < 0f && positionOffset >= -MAX_RESET_SCALE) {
            float absPositionOffset = Math.abs(positionOffset);
            if ((double) absPositionOffset <= LITTLE_DIF) {
                if ((double) absPositionOffset > START_LIMIT_4_REFINE) {
                    float currentX = pos - (float) ((LITTLE_DIF - absPositionOffset)
                            * ADAPT_FACTOR_HALF);
                    ballView.moveDot(horizontalCenters[0] + (dotDiameter
                            + dotGap * dotScaleFactor) * currentX, centerY, String.valueOf(pos));
                } else {
                    ballView.moveDot(horizontalCenters[0] + (dotDiameter
                            + dotGap * dotScaleFactor) * (pos + positionOffset), centerY, String.valueOf(pos));
                }

            } else if ((double) absPositionOffset > LITTLE_DIF) {
                float currentX = pos + positionOffset;
                int decorated = (int) Math.floor(currentX);
                if ((double) absPositionOffset < END_LIMIT_4_REFINE) {
                    float ceiledX = decorated + (absPositionOffset - ADAPT_FACTOR_HALF) / 2;
                    ballView.moveDot(horizontalCenters[0] + (dotDiameter
                            + dotGap * dotScaleFactor) * ceiledX,
                            centerY, String.valueOf(decorated));
                } else {
                    ballView.moveDot(horizontalCenters[0] + (dotDiameter
                            + dotGap * dotScaleFactor) * currentX,
                            centerY, String.valueOf(decorated));
                }
            }
        }
    }

    /**
     * Receives the index of the dot segment under the fish-eye touch each time adjustFishEye
     * recomputes positions.
     */
    public interface EyeEffectSelectListener {
        void onPageSelected(int position);
    }

}
