/*
 * Creates an androidx MultiSelectListPreference with card attributes. Every constructor ends in
 * the four-argument one, which gives the parent a context wrapped with the multi-select overlay
 * style. That constructor then reads the card type, radius and solid color and hands them to a
 * CardPreferenceHelper for this preference.
 */
package com.hihonor.uikit.hwrecyclerview.card.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.MultiSelectListPreference;

import common.base.kit.resource.Attr;
import common.base.kit.resource.Style;
import common.base.kit.resource.Styleable;
import common.base.kit.theme.util.ThemeContextHelper;

/**
 * 包含卡片属性的多选列表组件
 */
public class HnCardMultiSelectListPreference extends MultiSelectListPreference {
    public HnCardMultiSelectListPreference(Context context, AttributeSet attrs, int cardDefStyleAttr, int cardDefStyle) {
        // The wrapped context, not the caller's, is what super(...) receives and so becomes this
        // preference's context.
        super(createThemedContext(context, cardDefStyleAttr), attrs, cardDefStyleAttr, cardDefStyle);
        TypedArray layoutAttrs =
                context.obtainStyledAttributes(attrs, Styleable.CardPreference, cardDefStyleAttr, cardDefStyle);
        int cardType = layoutAttrs.getInt(Styleable.CardPreference_cardType, -1);
        int cardRadius = layoutAttrs.getDimensionPixelSize(Styleable.CardPreference_cardRadius, -1);
        int cardSolidColor = layoutAttrs.getColor(Styleable.CardPreference_cardSolidColor, -1);
        // recycle() returns the array for reuse, so it comes only after all three values are
        // copied into locals.
        layoutAttrs.recycle();
        new CardPreferenceHelper(this, cardType, cardRadius, cardSolidColor);
    }

    private static Context createThemedContext(Context context, int cardResId) {
        int overlayId = Style.cardMultiSelectListPreferenceTheme;
        return ThemeContextHelper.wrapContext(context, cardResId, overlayId);
    }

    public HnCardMultiSelectListPreference(Context context, AttributeSet attrs,
                                           int cardDefStyleAttr) {
        this(context, attrs, cardDefStyleAttr, 0);
    }

    public HnCardMultiSelectListPreference(Context context, AttributeSet attrs) {
        this(context, attrs, Attr.cardMultiSelectListPreferenceStyle);
    }

}
