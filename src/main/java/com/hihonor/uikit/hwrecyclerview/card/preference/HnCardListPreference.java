/*
 * Creates an androidx ListPreference drawn as a card. The four-argument constructor gives the
 * parent a context themed by ThemeContextHelper with the list overlay style. It then resolves
 * cardType, cardRadius and cardSolidColor and passes them to a CardPreferenceHelper tied to this
 * preference. The shorter constructors fill in default style values and delegate.
 */
package com.hihonor.uikit.hwrecyclerview.card.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

import common.base.kit.resource.Attr;
import common.base.kit.resource.Style;
import common.base.kit.resource.Styleable;
import common.base.kit.theme.util.ThemeContextHelper;

/**
 * 包含卡片属性的列表组件
 */
public class HnCardListPreference extends ListPreference {
    public HnCardListPreference(Context context, AttributeSet attrs, int cardDefStyleAttr, int cardDefStyle) {
        super(createThemedContext(context, cardDefStyleAttr), attrs, cardDefStyleAttr, cardDefStyle);
        TypedArray layoutAttrs =
                context.obtainStyledAttributes(attrs, Styleable.CardPreference, cardDefStyleAttr, cardDefStyle);
        int cardType = layoutAttrs.getInt(Styleable.CardPreference_cardType, -1);
        // getDimensionPixelSize converts the dimension to whole pixels, so 8dp at density 2.0
        // becomes 16; a missing attribute yields -1.
        int cardRadius = layoutAttrs.getDimensionPixelSize(Styleable.CardPreference_cardRadius, -1);
        int cardSolidColor = layoutAttrs.getColor(Styleable.CardPreference_cardSolidColor, -1);
        layoutAttrs.recycle();
        new CardPreferenceHelper(this, cardType, cardRadius, cardSolidColor);
    }

    private static Context createThemedContext(Context context, int cardResId) {
        int overlayId = Style.cardListPreferenceTheme;
        return ThemeContextHelper.wrapContext(context, cardResId, overlayId);
    }

    public HnCardListPreference(Context context, AttributeSet attrs,
                                int cardDefStyleAttr) {
        this(context, attrs, cardDefStyleAttr, 0);
    }

    public HnCardListPreference(Context context, AttributeSet attrs) {
        // Preference inflation from XML calls this two-argument constructor, so
        // Attr.cardListPreferenceStyle is the default style attribute for list preferences
        // declared in XML.
        this(context, attrs, Attr.cardListPreferenceStyle);
    }

}
