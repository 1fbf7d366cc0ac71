/*
 * Creates an androidx SwitchPreference styled as a card. The main constructor uses
 * ThemeContextHelper to theme the context handed to the parent with the switch overlay style. It
 * then reads the card type, radius and solid color and gives them, with this preference, to a new
 * CardPreferenceHelper. The two shorter constructors supply default style values and delegate to
 * it.
 */
package com.hihonor.uikit.hwrecyclerview.card.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.SwitchPreference;

import common.base.kit.resource.Attr;
import common.base.kit.resource.Style;
import common.base.kit.resource.Styleable;
import common.base.kit.theme.util.ThemeContextHelper;

/**
 * 包含卡片属性的开关组件
 */
public class HnCardSwitchPreference extends SwitchPreference {
    public HnCardSwitchPreference(Context context, AttributeSet attrs, int cardDefStyleAttr, int cardDefStyle) {
        super(createThemedContext(context, cardDefStyleAttr), attrs, cardDefStyleAttr, cardDefStyle);
        // Values set in XML take precedence over those from the default style, and the -1
        // fallbacks below apply when neither sets a value.
        TypedArray layoutAttrs =
                context.obtainStyledAttributes(attrs, Styleable.CardPreference, cardDefStyleAttr, cardDefStyle);
        int cardType = layoutAttrs.getInt(Styleable.CardPreference_cardType, -1);
        int cardRadius = layoutAttrs.getDimensionPixelSize(Styleable.CardPreference_cardRadius, -1);
        int cardSolidColor = layoutAttrs.getColor(Styleable.CardPreference_cardSolidColor, -1);
        layoutAttrs.recycle();
        new CardPreferenceHelper(this, cardType, cardRadius, cardSolidColor);
    }

    private static Context createThemedContext(Context context, int cardResId) {
        int overlayId = Style.cardSwitchPreferenceTheme;
        return ThemeContextHelper.wrapContext(context, cardResId, overlayId);
    }

    public HnCardSwitchPreference(Context context, AttributeSet attrs,
                                  int cardDefStyleAttr) {
        this(context, attrs, cardDefStyleAttr, 0);
    }

    public HnCardSwitchPreference(Context context, AttributeSet attrs) {
        this(context, attrs, Attr.cardSwitchPreferenceStyle);
    }

}
