/*
 * Creates an androidx EditTextPreference with card styling. Its main constructor wraps the
 * caller's context through ThemeContextHelper with the edit-text overlay style before the parent
 * sees it. It then reads the card type, radius and solid color and passes them to a
 * CardPreferenceHelper for this preference. The two- and three-argument constructors delegate with
 * default style values.
 */
package com.hihonor.uikit.hwrecyclerview.card.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.EditTextPreference;

import common.base.kit.resource.Attr;
import common.base.kit.resource.Style;
import common.base.kit.resource.Styleable;
import common.base.kit.theme.util.ThemeContextHelper;

/**
 * 包含卡片属性的输入框组件
 */
public class HnCardEditTextPreference extends EditTextPreference {
    public HnCardEditTextPreference(Context context, AttributeSet attrs, int cardDefStyleAttr, int cardDefStyle) {
        super(createThemedContext(context, cardDefStyleAttr), attrs, cardDefStyleAttr, cardDefStyle);
        // These lookups use the original context, not the wrapped one handed to super, so
        // cardDefStyleAttr is resolved against the caller's theme.
        TypedArray layoutAttrs =
                context.obtainStyledAttributes(attrs, Styleable.CardPreference, cardDefStyleAttr, cardDefStyle);
        int cardType = layoutAttrs.getInt(Styleable.CardPreference_cardType, -1);
        int cardRadius = layoutAttrs.getDimensionPixelSize(Styleable.CardPreference_cardRadius, -1);
        int cardSolidColor = layoutAttrs.getColor(Styleable.CardPreference_cardSolidColor, -1);
        layoutAttrs.recycle();
        new CardPreferenceHelper(this, cardType, cardRadius, cardSolidColor);
    }

    private static Context createThemedContext(Context context, int cardResId) {
        int overlayId = Style.cardEditTextPreferenceTheme;
        return ThemeContextHelper.wrapContext(context, cardResId, overlayId);
    }

    public HnCardEditTextPreference(Context context, AttributeSet attrs,
                                    int cardDefStyleAttr) {
        this(context, attrs, cardDefStyleAttr, 0);
    }

    public HnCardEditTextPreference(Context context, AttributeSet attrs) {
        this(context, attrs, Attr.cardEditTextPreferenceStyle);
    }

}
