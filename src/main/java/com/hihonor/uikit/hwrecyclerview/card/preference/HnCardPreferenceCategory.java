/*
 * Creates an androidx PreferenceCategory header drawn as a card. As in the other card preferences,
 * the four-argument constructor gives the parent a context wrapped with the category overlay
 * style, reads three card attributes and passes them to a CardPreferenceHelper. Here, though, the
 * helper is also kept in a field. The other constructors supply default style values and delegate.
 */
package com.hihonor.uikit.hwrecyclerview.card.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.util.AttributeSet;

import androidx.preference.PreferenceCategory;

import common.base.kit.resource.Attr;
import common.base.kit.resource.Style;
import common.base.kit.resource.Styleable;
import common.base.kit.theme.util.ThemeContextHelper;

/**
 * 包含卡片属性的文本类型标题组件
 */
public class HnCardPreferenceCategory extends PreferenceCategory {
    /**
     * Assigned once by the four-argument constructor, which every other constructor reaches.
     */
    private CardPreferenceHelper cardHelper;

    public HnCardPreferenceCategory(Context context, AttributeSet attrs, int cardDefStyleAttr, int cardDefStyle) {
        super(createThemedContext(context, cardDefStyleAttr), attrs, cardDefStyleAttr, cardDefStyle);
        new Handler();
        TypedArray layoutAttrs =
                context.obtainStyledAttributes(attrs, Styleable.CardPreference, cardDefStyleAttr, cardDefStyle);
        // The sibling card preferences fall back to -1, but an absent cardType here becomes 1.
        int cardType = layoutAttrs.getInt(Styleable.CardPreference_cardType, 1);
        int cardRadius = layoutAttrs.getDimensionPixelSize(Styleable.CardPreference_cardRadius, -1);
        int cardSolidColor = layoutAttrs.getColor(Styleable.CardPreference_cardSolidColor, -1);
        layoutAttrs.recycle();
        cardHelper = new CardPreferenceHelper(this, cardType, cardRadius, cardSolidColor);
    }

    private static Context createThemedContext(Context context, int cardResId) {
        int overlayId = Style.cardPreferenceCategoryTheme;
        return ThemeContextHelper.wrapContext(context, cardResId, overlayId);
    }

    public HnCardPreferenceCategory(Context context, AttributeSet attrs,
                                    int cardDefStyleAttr) {
        this(context, attrs, cardDefStyleAttr, 0);
    }

    public HnCardPreferenceCategory(Context context, AttributeSet attrs) {
        this(context, attrs, Attr.cardPreferenceCategoryStyle);
    }

}
