/*
 * Creates an androidx DialogPreference with card attributes. Every constructor ends in the
 * four-argument one. That constructor themes the context passed to the parent with the dialog
 * overlay style, pulls three card values from the styled attributes and gives them to a
 * CardPreferenceHelper bound to this preference. No reference to that helper is kept.
 */
package com.hihonor.uikit.hwrecyclerview.card.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import common.base.kit.resource.Attr;
import common.base.kit.resource.Style;
import common.base.kit.resource.Styleable;
import common.base.kit.theme.util.ThemeContextHelper;

/**
 * 包含卡片属性的对话框组件
 */
public class HnCardDialogPreference extends DialogPreference {
    public HnCardDialogPreference(Context context, AttributeSet attrs, int cardDefStyleAttr, int cardDefStyle) {
        super(createThemedContext(context, cardDefStyleAttr), attrs, cardDefStyleAttr, cardDefStyle);
        TypedArray layoutAttrs =
                context.obtainStyledAttributes(attrs, Styleable.CardPreference, cardDefStyleAttr, cardDefStyle);
        // When an attribute is set neither in XML nor in the resolved style, its -1 fallback is
        // what reaches the helper.
        int cardType = layoutAttrs.getInt(Styleable.CardPreference_cardType, -1);
        int cardRadius = layoutAttrs.getDimensionPixelSize(Styleable.CardPreference_cardRadius, -1);
        int cardSolidColor = layoutAttrs.getColor(Styleable.CardPreference_cardSolidColor, -1);
        layoutAttrs.recycle();
        new CardPreferenceHelper(this, cardType, cardRadius, cardSolidColor);
    }

    private static Context createThemedContext(Context context, int cardResId) {
        int overlayId = Style.cardDialogPreferenceTheme;
        return ThemeContextHelper.wrapContext(context, cardResId, overlayId);
    }

    public HnCardDialogPreference(Context context, AttributeSet attrs,
                                  int cardDefStyleAttr) {
        // A defStyleRes of 0 supplies no fallback style, so style defaults come only through
        // cardDefStyleAttr.
        this(context, attrs, cardDefStyleAttr, 0);
    }

    public HnCardDialogPreference(Context context, AttributeSet attrs) {
        this(context, attrs, Attr.cardDialogPreferenceStyle);
    }

}
