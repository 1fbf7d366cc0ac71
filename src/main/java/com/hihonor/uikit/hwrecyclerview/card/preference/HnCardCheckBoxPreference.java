/*
 * Creates an androidx CheckBoxPreference drawn as a card. The four-argument constructor passes the
 * parent a context that ThemeContextHelper derives from the style attribute plus the checkbox
 * overlay style. It then reads cardType, cardRadius and cardSolidColor and hands them, with this
 * preference, to a new CardPreferenceHelper. The other constructors only supply defaults and
 * delegate to it.
 */
package com.hihonor.uikit.hwrecyclerview.card.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.CheckBoxPreference;

import common.base.kit.resource.Attr;
import common.base.kit.resource.Style;
import common.base.kit.resource.Styleable;
import common.base.kit.theme.util.ThemeContextHelper;

/**
 * 包含卡片属性的复选框组件
 */
public class HnCardCheckBoxPreference extends CheckBoxPreference {
    public HnCardCheckBoxPreference(Context context, AttributeSet attrs, int cardDefStyleAttr, int cardDefStyle) {
        // createThemedContext must be static because it is evaluated as an argument to super(...),
        // before this object exists.
        super(createThemedContext(context, cardDefStyleAttr), attrs, cardDefStyleAttr, cardDefStyle);
        TypedArray layoutAttrs =
                context.obtainStyledAttributes(attrs, Styleable.CardPreference, cardDefStyleAttr, cardDefStyle);
        int cardType = layoutAttrs.getInt(Styleable.CardPreference_cardType, -1);
        int cardRadius = layoutAttrs.getDimensionPixelSize(Styleable.CardPreference_cardRadius, -1);
        int cardSolidColor = layoutAttrs.getColor(Styleable.CardPreference_cardSolidColor, -1);
        // Every read above comes before recycle(), since a recycled TypedArray must not be read
        // again.
        layoutAttrs.recycle();
        new CardPreferenceHelper(this, cardType, cardRadius, cardSolidColor);
    }

    private static Context createThemedContext(Context context, int cardResId) {
        int overlayId = Style.cardCheckBoxPreferenceTheme;
        return ThemeContextHelper.wrapContext(context, cardResId, overlayId);
    }

    public HnCardCheckBoxPreference(Context context, AttributeSet attrs,
                                    int cardDefStyleAttr) {
        this(context, attrs, cardDefStyleAttr, 0);
    }

    public HnCardCheckBoxPreference(Context context, AttributeSet attrs) {
        this(context, attrs, Attr.cardCheckBoxPreferenceStyle);
    }

}
