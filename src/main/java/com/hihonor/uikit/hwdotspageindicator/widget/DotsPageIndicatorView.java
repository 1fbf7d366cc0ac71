/*
 * Draws a page indicator that shows either a row or column of dots with one highlighted dot, or a
 * text such as "2/5", depending on a styled attribute. initAttributes reads colours, direction and
 * mode and builds the paints, so it has to run before drawing. Measuring, resizing, setPageCount
 * and refresh recompute the dot or text positions, and updateSelectedPosition turns selectedPage
 * into the highlighted coordinate, mirrored for right-to-left locales. setSelectedPage records the
 * previous page. startAnimation drives animFraction, which onDraw uses to cross-fade from the
 * previous dot to the new one.
 */
package com.hihonor.uikit.hwdotspageindicator.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

import animparams.AnimParamException;
import animparams.AnimParamReader;
import compat.ColorUtil;
import dotsres.AttrRes;
import dotsres.ResStringIds;
import dotsres.ResStyleableIds;
import app.welrarex.HnLogger;
import theme.ThemeUtil;

import java.util.Locale;

public class DotsPageIndicatorView extends View {
    protected int unselectedColor;

    protected int selectedColor;

    protected Paint unselectedPaint;

    protected Paint selectedPaint;

    protected Paint fadingOutPaint;

    protected int selectedPage;

    protected int pageCount = 0;

    protected boolean clickEnabled;

    protected boolean isAnimating = false;
    /**
     * When set before initAttributes runs, scrollDirection is forced to 1, so the indicator lays
     * out vertically whatever the attribute says.
     */
    protected boolean directionLocked = false;

    private ValueAnimator animator;

    /**
     * Latest animator value, running from fromAlpha to toAlpha; drawSelectedDot turns it into the
     * two alpha values of the cross-fade.
     */
    private float animFraction;

    private int dotSize;
    private int dotGap;
    private int selectedDotSize;
    private int maxDotSize;
    /**
     * Shared cross-axis coordinate of every dot in horizontal mode; fixedX plays the same role in
     * vertical mode.
     */
    private float centerY;
    private float selectedX;
    private float selectedY;
    /**
     * One main-axis coordinate per page, rebuilt whenever positions are recomputed, so its length
     * follows pageCount.
     */
    private float[] dotXs;
    private float[] dotYs;
    private boolean rtlEnabled = true;
    private float fixedX;
    private int scrollDirection;
    /**
     * Page selected before the last setSelectedPage call; updateIndicatorPosition reads it to
     * place the dot that fades out.
     */
    private int previousPage;
    private float previousX;
    private float previousY;
    int topMargin;
    int bottomMargin;
    private int animDuration;
    private float textSize;
    private Paint textPaint;
    private Paint.FontMetrics fontMetrics;
    private float textHeight;
    private String pageText;
    private float textX;
    private float textY;
    private int textColor;
    private Interpolator animInterpolator;
    private float fromAlpha;
    private float toAlpha;
    private float dotRadius;
    private boolean isDotMode;

    public DotsPageIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        // The context is wrapped with the theme attribute before the View constructor reads any
        // styled values.
        super(createThemedContext(context, defStyleAttr), attrs, defStyleAttr);
    }

    private static Context createThemedContext(Context context, int defStyleAttr) {
        return ThemeUtil.wrapContext(context, defStyleAttr, AttrRes.themeAttr);
    }

    private void drawNumberText(Canvas canvas) {
        if (canvas == null) {
            HnLogger.warning("HwDotsIndicator", "drawNumText, the canvas is null.");
            return;
        }
        canvas.drawText(pageText, textX, textY, textPaint);
    }

    private void calculateTextPosition() {
        int left = getPaddingLeft();
        int right = getWidth() - getPaddingRight();
        textX = left + (right - left) / 2.0f;
        float top = getPaddingTop();
        // Centres the text box (top margin + text height + bottom margin) below the top padding,
        // then moves to the baseline by adding half the text height and subtracting the font's
        // descent below the baseline.
        textY = top + (topMargin + textHeight + bottomMargin) / 2.0f + (textHeight / 2.0f) - fontMetrics.bottom;
        updateSelectedPosition();
    }

    private void calculateHorizontalPositions() {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        // Centres the whole row in the width left after padding, then adds half the selected dot
        // size so that dotXs holds dot centres and not left edges.
        float startX = left
                + (getWidth() - getPaddingRight() - left - getDesiredWidth()) / 2.0f
                + selectedDotSize / 2.0f;
        dotXs = new float[pageCount];
        for (int i = 0; i < pageCount; ++i) {
            // Dots are spaced by dotSize + dotGap; with dotSize 6 and dotGap 4 the centres fall at
            // startX, startX+10, startX+20.
            dotXs[i] = startX + i * (dotSize + dotGap);
        }
        // The row sits halfway through a band as high as the selected dot plus both margins.
        centerY = top + (selectedDotSize + topMargin + bottomMargin) / 2.0f;
        updateSelectedPosition();
    }

    private void calculateVerticalPositions() {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        // Same centring as the horizontal case along the y axis; getDesiredWidth gives the length
        // of the column here.
        float startY = top
                + (getHeight() - getPaddingBottom() - top - getDesiredWidth()) / 2.0f
                + selectedDotSize / 2.0f;
        dotYs = new float[pageCount];
        for (int i = 0; i < pageCount; ++i) {
            dotYs[i] = startY + i * (dotSize + dotGap);
        }
        // Every dot in vertical mode shares this x, centred in a band as wide as the selected dot
        // plus both margins.
        fixedX = left + (selectedDotSize + topMargin + bottomMargin) / 2.0f;
        updateSelectedPosition();
    }

    private void updateLayoutPositions() {
        // In text mode the dot arrays are never built; only the text position and page text are
        // updated.
        if (isDotMode) {
            if (isHorizontal()) {
                calculateHorizontalPositions();
            } else {
                calculateVerticalPositions();
            }
        } else {
            calculateTextPosition();
        }
    }

    private void drawUnselectedDots(Canvas canvas) {
        if (canvas == null) {
            HnLogger.warning("HwDotsIndicator", "drawUnselected, the canvas is null.");
            return;
        }
        for (int i = 0; i < pageCount; ++i) {
            if (isHorizontal()) {
                // Unselected dots always use dotRadius; the selected dot is drawn on top with the
                // larger selectedDotSize.
                canvas.drawCircle(dotXs[i], centerY, dotRadius, unselectedPaint);
            } else {
                canvas.drawCircle(fixedX, dotYs[i], dotRadius, unselectedPaint);
            }
        }
    }

    private void drawSelectedDot(Canvas canvas) {
        if (canvas == null) {
            HnLogger.warning("HwDotsIndicator", "drawSelected, the canvas is null.");
            return;
        }
        if (isAnimating && animator != null && animator.isRunning()) {
            // Cross-fade from the previous dot to the newly selected one
            int alphaFading = (int) ((1 - animFraction) * 255);
            fadingOutPaint.setAlpha(alphaFading);
            int alphaSelect = (int) (animFraction * 255);
            selectedPaint.setAlpha(alphaSelect);
            if (isHorizontal()) {
                canvas.drawCircle(previousX, centerY, selectedDotSize / 2.0f, fadingOutPaint);
                canvas.drawCircle(selectedX, centerY, selectedDotSize / 2.0f, selectedPaint);
            } else {
                canvas.drawCircle(fixedX, previousY, selectedDotSize / 2.0f, fadingOutPaint);
                canvas.drawCircle(fixedX, selectedY, selectedDotSize / 2.0f, selectedPaint);
            }
        } else {
            // Outside a running animation the selected paint is reset to opaque, because the
            // cross-fade leaves it at its last alpha.
            selectedPaint.setAlpha(255);
            if (isHorizontal()) {
                canvas.drawCircle(selectedX, centerY, selectedDotSize / 2.0f, selectedPaint);
            } else {
                canvas.drawCircle(fixedX, selectedY, selectedDotSize / 2.0f, selectedPaint);
            }
        }
    }

    private int getDesiredHeight() {
        int height = topMargin + bottomMargin
                + (isDotMode ? selectedDotSize : (int) (textHeight + 0.5f));
        return height + getPaddingTop() + getPaddingBottom();
    }

    private int getDesiredWidth() {
        // Counts all dots at dotSize, widens one by the selected size and adds the gaps between
        // them; 3 pages with dotSize 6, selected 10 and gap 4 give 18 + 4 + 8 = 30.
        return pageCount * dotSize + (selectedDotSize - dotSize) + ((pageCount - 1) * dotGap);
    }

    private void initDotPaints() {
        Resources res = getResources();
        if (isHorizontal()) {
            dotSize = res.getDimensionPixelSize(dotsres.DimenRes.horizontalDotSize);
            dotGap = res.getDimensionPixelSize(dotsres.DimenRes.horizontalDotGap);
            selectedDotSize = res.getDimensionPixelSize(dotsres.DimenRes.horizontalSelectedDotSize);
            maxDotSize = res.getDimensionPixelSize(dotsres.DimenRes.horizontalMaxDotSize);
        } else {
            dotSize = res.getDimensionPixelSize(dotsres.DimenRes.verticalDotSize);
            dotGap = res.getDimensionPixelSize(dotsres.DimenRes.verticalDotGap);
            selectedDotSize = res.getDimensionPixelSize(dotsres.DimenRes.verticalSelectedDotSize);
            maxDotSize = res.getDimensionPixelSize(dotsres.DimenRes.verticalMaxDotSize);
        }
        // With no positive maximum size, a fixed resource margin is used; otherwise the margins
        // pad the selected dot up to maxDotSize.
        if (maxDotSize <= 0) {
            topMargin = res.getDimensionPixelSize(dotsres.DimenRes.dotMargin);
            bottomMargin = res.getDimensionPixelSize(dotsres.DimenRes.dotMargin);
        } else {
            // For maxDotSize 12 and selectedDotSize 8 each margin is 2 pixels, so the band is 12
            // pixels high.
            int margin = (int) ((maxDotSize - selectedDotSize) / 2.0f);
            topMargin = margin;
            bottomMargin = margin;
        }
        dotRadius = dotSize / 2.0f;
        unselectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        unselectedPaint.setColor(unselectedColor);
        selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        selectedPaint.setColor(selectedColor);
        fadingOutPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The fading-out paint starts with the selected colour; only its alpha changes during the
        // animation.
        fadingOutPaint.setColor(selectedColor);
    }

    private void initTextPaint() {
        Resources res = getResources();
        textSize = res.getDimensionPixelSize(dotsres.DimenRes.textSize);
        maxDotSize = res.getDimensionPixelSize(dotsres.DimenRes.horizontalMaxDotSize);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(textSize);
        textPaint.setColor(textColor);
        textPaint.setTextAlign(Paint.Align.CENTER);
        Typeface typeface = Typeface.create(getResources().getString(ResStringIds.fontFamily),
                Typeface.NORMAL);
        textPaint.setTypeface(typeface);
        // Font metrics are cached once; calculateTextPosition relies on them, so the text size
        // must not change after this.
        fontMetrics = textPaint.getFontMetrics();
        textHeight = fontMetrics.bottom - fontMetrics.top;
        topMargin = res.getDimensionPixelSize(dotsres.DimenRes.textMargin);
        bottomMargin = res.getDimensionPixelSize(dotsres.DimenRes.textMargin);
    }

    private void loadAnimationParams() {
        // Alpha range, duration and interpolator come from a named animation parameter set; if any
        // lookup fails, all four fall back to a 0 to 1 fade over 150 ms.
        try {
            AnimParamReader reader = new AnimParamReader(getContext(), "anim_dots_page_indicator");
            fromAlpha = (Float) reader.getParam("dots", "alpha", "fromAlpha",
                    AnimParamReader.ParamType.TYPE_FLOAT);
            toAlpha = (Float) reader.getParam("dots", "alpha", "toAlpha",
                    AnimParamReader.ParamType.TYPE_FLOAT);
            animDuration = (Integer) reader.getParam("dots", "alpha", "duration",
                    AnimParamReader.ParamType.TYPE_INT);
            animInterpolator = (Interpolator) reader.getParam("dots", "alpha", "interpolator",
                    AnimParamReader.ParamType.TYPE_INTERPOLATOR);
        } catch (AnimParamException e) {
            HnLogger.error("HwDotsIndicator", "can't get parameter: " + e.getMessage());
            fromAlpha = 0f;
            toAlpha = 1f;
            animDuration = 150;
            animInterpolator = AnimationUtils
                    .loadInterpolator(getContext(), android.R.interpolator.fast_out_slow_in);
        }
    }

    private boolean isRtlLayout() {
        return getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    private boolean isRtlLanguage() {
        String language = Locale.getDefault().getLanguage();
        // Matches the default locale's language code by substring, and any right-to-left layout
        // direction also counts.
        boolean hasArabic = language.contains("ar") || language.contains("fa")
                || language.contains("iw");
        boolean hasUrdu = language.contains("ug") || language.contains("ur");
        return hasArabic || hasUrdu || isRtlLayout();
    }

    public String getHonorWidgetName() {
        return DotsPageIndicatorView.class.getName();
    }

    public int getScrollDirection() {
        return scrollDirection;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With no pages nothing is drawn, which also keeps the loops away from arrays that may be
        // empty or not yet built.
        if (pageCount <= 0) {
            return;
        }
        if (isDotMode) {
            drawUnselectedDots(canvas);
            drawSelectedDot(canvas);
        } else {
            drawNumberText(canvas);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        boolean isHorizontal = isHorizontal();
        int desiredHeight = getDesiredHeight();
        int widthSize = MeasureSpec.getSize(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        switch (heightMode) {
            case MeasureSpec.AT_MOST:
                desiredHeight = isHorizontal ? Math.min(widthSize, desiredHeight)
                        : Math.min(heightSize, desiredHeight);
                break;
            case MeasureSpec.EXACTLY:
                desiredHeight = isHorizontal ? widthSize : heightSize;
                break;
            case MeasureSpec.UNSPECIFIED:
                break;
        }
        int horizontalHeight = isHorizontal ? heightSize : desiredHeight;
        int verticalHeight = isHorizontal ? desiredHeight : widthSize;
        setMeasuredDimension(horizontalHeight, verticalHeight);
        // Positions depend on the measured size, so they are rebuilt after every measure pass.
        updateLayoutPositions();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Records the new size as measured before recomputing positions, so the position code
        // reads the new width and height.
        setMeasuredDimension(w, h);
        updateLayoutPositions();
    }

    protected void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        // Paints, sizes and colours stay unset until this runs; drawing or measuring before it
        // uses null paints and zero sizes.
        TypedArray a = context.obtainStyledAttributes(attrs, ResStyleableIds.dotsPageIndicator, defStyle, 0);
        int scrollDirection = a.getInt(ResStyleableIds.scrollDirection, 0);
        if (directionLocked) {
            this.scrollDirection = 1;
        } else {
            this.scrollDirection = scrollDirection;
        }
        clickEnabled = a.getBoolean(ResStyleableIds.clickEnabled, false);
        unselectedColor = a.getColor(ResStyleableIds.unselectedColor,
                ColorUtil.getColor(getContext(), dotsres.ColorRes.defaultUnselectedColor));
        selectedColor = a.getColor(ResStyleableIds.selectedColor,
                ColorUtil.getColor(getContext(), dotsres.ColorRes.defaultSelectedColor));
        isDotMode = a.getBoolean(ResStyleableIds.dotMode, true);
        textColor = a.getColor(ResStyleableIds.textColor,
                ColorUtil.getColor(getContext(), dotsres.ColorRes.defaultTextColor));
        // The typed array is recycled before the paint setup, which reads only the fields copied
        // out of it.
        a.recycle();
        if (isDotMode) {
            initDotPaints();
            loadAnimationParams();
        } else {
            initTextPaint();
        }
    }

    protected boolean isHorizontal() {
        return scrollDirection == 0;
    }

    protected void updateSelectedPosition() {
        if (!isDotMode) {
            if (isRtlLanguage()) {
                // In a right-to-left locale the total comes first: page index 1 of 5 reads "5/2",
                // otherwise "2/5".
                pageText = pageCount + "/" + (selectedPage + 1);
            } else {
                pageText = (selectedPage + 1) + "/" + pageCount;
            }
            return;
        }
        if (pageCount > 0) {
            // With 5 pages and selectedPage 1 the mirrored index is 3, so the highlight sits
            // second from the right in right-to-left layouts.
            int pageCunTemp = pageCount - 1;
            // Mirrored index, used when the layout runs right to left
            updateIndicatorPosition(pageCunTemp - selectedPage,
                    isHorizontal() ? dotXs : dotYs);
        }
    }

    private void updateIndicatorPosition(int index, float[] dots) {
        // Both the mirrored and the plain index must fall inside the array; otherwise selectedX
        // and selectedY keep their old values.
        if (index >= 0 && index < dots.length && selectedPage >= 0 && selectedPage < dots.length) {
            float currentPosition = rtlEnabled && isRtlLanguage()
                    ? dots[index] : dots[selectedPage];
            if (isHorizontal()) {
                selectedX = currentPosition;
            } else {
                selectedY = currentPosition;
            }
            // The previous position is mirrored the same way as the current one, so both fade ends
            // fall on the same side in right-to-left layouts.
            if (previousPage != selectedPage && previousPage < pageCount) {
                int temp = (pageCount - 1) - previousPage;
                float previousPosition = rtlEnabled && isRtlLanguage()
                        ? dots[temp] : dots[previousPage];
                if (isHorizontal()) {
                    previousX = previousPosition;
                } else {
                    previousY = previousPosition;
                }
            }
        }
    }

    public void startAnimation() {
        // Listeners are removed before cancelling, so the old animator's end callback cannot clear
        // isAnimating or redraw for a run that was replaced.
        if (animator != null) {
            animator.removeAllListeners();
            animator.removeAllUpdateListeners();
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(fromAlpha, toAlpha);
        animator.setInterpolator(animInterpolator);
        animator.setDuration(animDuration);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Clearing the flag and redrawing makes onDraw fall back to a single opaque
                // selected dot.
                isAnimating = false;
                invalidate();
            }
        });
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                animFraction = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        if (animator != null && !animator.isRunning()) {
            animator.start();
        }
    }

    public void setPageCount(int pageCount) {
        // Only a changed count triggers work; positions are rebuilt first so the arrays match the
        // new count before the next draw.
        if (pageCount != this.pageCount && this.pageCount >= 0) {
            this.pageCount = pageCount;
            updateLayoutPositions();
            requestLayout();
            invalidate();
        }
    }

    public void setRtlEnable(boolean enable) {
        rtlEnabled = enable;
        invalidate();
    }

    public void setScrollDirection(int scrollDirection) {
        // Changes the axis without reloading the dot dimensions, which initDotPaints picked for
        // the direction that applied at init time.
        this.scrollDirection = scrollDirection;
        updateLayoutPositions();
    }

    public void setSelectedPage(int page) {
        // Ignored when there are no pages. The old page is saved before the new one is set, so
        // updateSelectedPosition can place the dot that fades out; the fade itself starts only
        // through startAnimation.
        if (page != selectedPage && pageCount != 0) {
            previousPage = selectedPage;
            selectedPage = page;
            updateSelectedPosition();
            invalidate();
        }
    }

    public void refresh() {
        // Recomputes every position from the current size, count and direction, then redraws.
        updateLayoutPositions();
        invalidate();
    }
}
