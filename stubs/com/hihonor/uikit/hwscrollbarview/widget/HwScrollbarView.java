/*
 * Draws a gray thumb: offset and length are the bound view's scrollY and height, scaled by view
 * height over first-child height; nothing when unscrollable.
 */
package com.hihonor.uikit.hwscrollbarview.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the vendor UI kit's HwScrollbarView (com.hihonor.uikit.hwscrollbarview.widget):
 * a plain view that draws a thumb for the scroll position of the view bound to it by HwScrollbarHelper.
 */
public class HwScrollbarView extends View {
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private View scrollView;

    public HwScrollbarView(Context context) {
        this(context, null);
    }

    public HwScrollbarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HwScrollbarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        thumbPaint.setColor(Color.GRAY);
    }

    void bind(View view) {
        scrollView = view;
        view.getViewTreeObserver().addOnScrollChangedListener(this::invalidate);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!(scrollView instanceof ViewGroup) || ((ViewGroup) scrollView).getChildCount() == 0) {
            return;
        }
        int content = ((ViewGroup) scrollView).getChildAt(0).getHeight();
        int shown = scrollView.getHeight();
        if (content <= shown || content == 0) {
            return;
        }
        float top = (float) getHeight() * scrollView.getScrollY() / content;
        canvas.drawRect(0, top, getWidth(), top + (float) getHeight() * shown / content, thumbPaint);
    }
}
