/*
 * Creates a plain androidx Preference shown as a card. The four-argument constructor passes the
 * parent a context produced by ThemeContextHelper with the base card overlay style. It then reads
 * three card attributes and hands them to a CardPreferenceHelper bound to this preference. The
 * other two constructors only add default style arguments.
 */
package com.hihonor.uikit.hwrecyclerview.card.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.Preference;

import common.base.kit.resource.Attr;
import common.base.kit.resource.Style;
import common.base.kit.resource.Styleable;
import common.base.kit.theme.util.ThemeContextHelper;

/**
 * 包含卡片属性的文本组件
 */
public class HnCardPreference extends Preference {
    public HnCardPreference(Context context, AttributeSet attrs, int cardDefStyleAttr, int cardDefStyle) {
        super(createThemedContext(context, cardDefStyleAttr), attrs, cardDefStyleAttr, cardDefStyle);
        TypedArray layoutAttrs =
                context.obtainStyledAttributes(attrs, Styleable.CardPreference, cardDefStyleAttr, cardDefStyle);
        int cardType = layoutAttrs.getInt(Styleable.CardPreference_cardType, -1);
        int cardRadius = layoutAttrs.getDimensionPixelSize(Styleable.CardPreference_cardRadius, -1);
        int cardSolidColor = layoutAttrs.getColor(Styleable.CardPreference_cardSolidColor, -1);
        layoutAttrs.recycle();
        // This class keeps no reference to the helper after construction.
        new CardPreferenceHelper(this, cardType, cardRadius, cardSolidColor);
    }

    private static Context createThemedContext(Context context, int cardResId) {
        int overlayId = Style.cardPreferenceTheme;
        return ThemeContextHelper.wrapContext(context, cardResId, overlayId);
    }

    public HnCardPreference(Context context, AttributeSet attrs, int cardDefStyleAttr) {
        this(context, attrs, cardDefStyleAttr, 0);
    }

    public HnCardPreference(Context context, AttributeSet attrs) {
        // With no style attribute given, Attr.cardPreferenceStyle is used, and the three-argument
        // constructor then adds a defStyleRes of 0.
        this(context, attrs, Attr.cardPreferenceStyle);
    }

}
