/*
 * A RelativeLayout that adopts the first EditText child added to it, gives it a background chosen
 * by a layout mode read from attributes, and creates a TextView error line below it. addView
 * intercepts the EditText: in LINEAR mode it is wrapped in a LinearLayout container at index 0,
 * otherwise it goes directly to index 0. setEditText then builds the error view, which is anchored
 * below whichever of the two holds the edit text. setError fades the error in or out over 200 ms
 * and, when the fade ends, swaps the edit text background and the error visibility. It can also
 * trigger haptic feedback. Attributes must be read before the container is built, since the
 * container's minimum height depends on the mode.
 */
package com.hihonor.uikit.hwedittext.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import logging.WidgetLog;

import haptic.ViewHapticHelper;

import res.AttrRes;
import res.DimenRes;
import res.IdRes;
import res.StyleRes;
import res.StyleableRes;

import theme.ThemeUtil;

/**
 * Layout that hosts a single EditText and shows an error text below it.
 */
public class HwEditTextLayout extends RelativeLayout {
    /**
     * Used only as the log tag when a second EditText is rejected.
     */
    private static final String TAG = HwEditTextLayout.class.getSimpleName();

    /**
     * Created in both modes but only attached to the hierarchy in LINEAR mode.
     */
    private LinearLayout linearContainer;

    /**
     * Background resource IDs fall back to 0 when the attribute is absent; the "focused" variants
     * are the ones applied while an error is shown.
     */
    private int bubbleBackground;

    private int linearBackground;

    private int bubbleFocusedBackground;

    private int linearFocusedBackground;

    /**
     * Read as an integer index into the enum order: 0 is BUBBLE, 1 is LINEAR.
     */
    private HwEditTextLayoutMode layoutMode;

    private int linearMinHeight;

    protected EditText editText;

    protected TextView errorView;

    protected int errorTextAppearance;

    private boolean errorEnabled;

    private boolean vibrationEnabled;

    /**
     * Feedback type passed to ViewHapticHelper.perform when a non-empty error is set.
     */
    private int errorHapticFeedback = 25;

    public HwEditTextLayout(Context context, AttributeSet attrs) {
        this(context, attrs, AttrRes.DEFAULT_STYLE);
    }

    public HwEditTextLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        // The wrapped context goes to super, so getContext() afterwards returns the themed one.
        super(createThemedContext(context, defStyleAttr), attrs, defStyleAttr);
        Context context1 = getContext();
        // Must run before initLinearContainer, which branches on layoutMode and linearMinHeight
        // set here.
        readAttributes(context1, attrs, defStyleAttr);
        initLinearContainer(context);
    }

    // Wraps the given context with the widget theme.
    private static Context createThemedContext(Context context, int defStyleAttr) {
        return ThemeUtil.wrapWithTheme(context, defStyleAttr, StyleRes.WIDGET_THEME);
    }

    private void initLinearContainer(Context context) {
        linearContainer = new LinearLayout(context);
        linearContainer.setId(IdRes.LINEAR_CONTAINER_ID);
        linearContainer.setGravity(Gravity.CENTER_VERTICAL);
        Resources resources = getResources();
        int minHeight = resources.getDimensionPixelOffset(DimenRes.MIN_HEIGHT);
        // In LINEAR mode the attribute value is used; it defaults to the same MIN_HEIGHT
        // dimension, so both branches match unless the attribute is set.
        if (layoutMode == HwEditTextLayoutMode.LINEAR) {
            linearContainer.setMinimumHeight(linearMinHeight);
        } else {
            linearContainer.setMinimumHeight(minHeight);
        }
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        linearContainer.setLayoutParams(layoutParams);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        // Lets this layout's drawable state follow its children, such as the edit text's focus.
        setAddStatesFromChildren(true);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, StyleableRes.ATTRS, defStyleAttr,
            StyleRes.WIDGET_STYLE);
        bubbleBackground = typedArray.getResourceId(StyleableRes.BUBBLE_BACKGROUND, 0);
        linearBackground = typedArray.getResourceId(StyleableRes.LINEAR_BACKGROUND, 0);
        bubbleFocusedBackground = typedArray.getResourceId(StyleableRes.BUBBLE_FOCUSED_BACKGROUND, 0);
        errorTextAppearance = typedArray.getResourceId(StyleableRes.ERROR_TEXT_APPEARANCE, 0);
        linearFocusedBackground = typedArray.getResourceId(StyleableRes.LINEAR_FOCUSED_BACKGROUND, 0);
        errorEnabled = typedArray.getBoolean(StyleableRes.ERROR_ENABLED, true);
        vibrationEnabled = typedArray.getBoolean(StyleableRes.VIBRATION_ENABLED, false);
        int layoutModeIndex = typedArray.getInt(StyleableRes.LAYOUT_MODE, 0);
        layoutMode = HwEditTextLayoutMode.values()[layoutModeIndex];
        int minHeight = getResources().getDimensionPixelOffset(DimenRes.MIN_HEIGHT);
        linearMinHeight = typedArray.getDimensionPixelSize(StyleableRes.LINEAR_MIN_HEIGHT, minHeight);
        typedArray.recycle();
        // Replaces the default delegate so accessibility events report this class's simple name.
        setAccessibilityDelegate(new ClassNameAccessibilityDelegate());
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // Only the edit text is intercepted; it is placed at index 0 so the error view and any
        // other children come after it.
        if (child instanceof EditText) {
            setEditText((EditText) child);
            if (layoutMode == HwEditTextLayoutMode.LINEAR) {
                linearContainer.addView(child, wrapLayoutParams(params));
                super.addView(linearContainer, 0);
                return;
            } else {
                super.addView(child, 0, toRelativeLayoutParams(params));
                return;
            }
        }
        // Non-EditText children, including the error view from addErrorView, are added unchanged.
        super.addView(child, index, params);
    }

    /**
     * Creates the error text view and places it below the edit text.
     */
    protected void addErrorView() {
        errorView = new TextView(getContext());
        errorView.setVisibility(GONE);
        // In bubble mode the error text gets extra top spacing, applied as padding rather than a
        // margin.
        int errorViewTopMargin = layoutMode == HwEditTextLayoutMode.LINEAR ? 0
            : getResources().getDimensionPixelSize(DimenRes.ERROR_TOP_MARGIN);
        // Horizontal padding is copied from the edit text so the error text lines up with the
        // typed text.
        errorView.setPaddingRelative(editText.getPaddingLeft(), errorViewTopMargin, editText.getPaddingRight(), 0);
        TextViewCompat.setTextAppearance(errorView, errorTextAppearance);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        if (layoutMode == HwEditTextLayoutMode.LINEAR) {
            // In LINEAR mode the edit text sits inside the container, so the error view is
            // anchored below the container instead.
            layoutParams.addRule(BELOW, linearContainer.getId());
        } else {
            layoutParams.addRule(BELOW, editText.getId());
        }
        errorView.setLayoutParams(layoutParams);
        // Goes through the overridden addView; a TextView is not intercepted, so it is appended.
        addView(errorView);
    }

    /**
     * Copies the given params into RelativeLayout params, or uses this layout's defaults when
     * null.
     */
    protected ViewGroup.LayoutParams wrapLayoutParams(ViewGroup.LayoutParams params) {
        if (params != null) {
            return new RelativeLayout.LayoutParams(params);
        } else {
            return generateDefaultLayoutParams();
        }
    }

    /**
     * Reuses RelativeLayout params as is, copies width and height from any other type, and uses
     * wrap-content for both when null.
     */
    protected RelativeLayout.LayoutParams toRelativeLayoutParams(ViewGroup.LayoutParams params) {
        if (params == null) {
            return new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        } else if (params instanceof RelativeLayout.LayoutParams) {
            return (RelativeLayout.LayoutParams) params;
        } else {
            return new RelativeLayout.LayoutParams(params);
        }
    }

    public EditText getEditText() {
        return editText;
    }

    public CharSequence getError() {
        // Null until an edit text has been added, because the error view is created with it.
        return errorView != null ? errorView.getText() : null;
    }

    public CharSequence getHint() {
        return editText == null ? null : editText.getHint();
    }

    /**
     * Get the widget name.
     *
     * @return widget name
     */
    public String getHonorWidgetName() {
        // Full class name, unlike the simple name the accessibility delegate reports.
        return HwEditTextLayout.class.getName();
    }

    /**
     * Does nothing until both the edit text and the error view exist; error true picks the focused
     * resource for the current mode.
     */
    protected void setBackground(boolean error) {
        if (editText != null && errorView != null) {
            if (layoutMode == HwEditTextLayoutMode.BUBBLE) {
                editText.setBackgroundResource(error ? bubbleFocusedBackground : bubbleBackground);
            } else {
                editText.setBackgroundResource(error ? linearFocusedBackground : linearBackground);
                // mutate() gives this edit text its own drawable, so zeroing its alpha does not
                // affect other views sharing the resource.
                if ((editText instanceof HwEditText) && ((HwEditText) editText).isBackgroundTransparent()) {
                    editText.getBackground().mutate().setAlpha(0);
                }
            }
        }
    }

    protected void setEditText(EditText editText) {
        // Only the first EditText is kept; later ones are logged and ignored here.
        if (this.editText != null) {
            WidgetLog.error(TAG, "We already have an EditText, can only have one");
            return;
        }
        this.editText = editText;
        int oldImeOptions = this.editText.getImeOptions();
        // ORs in the no-fullscreen flag, keeping any IME options already set.
        this.editText.setImeOptions(oldImeOptions | EditorInfo.IME_FLAG_NO_FULLSCREEN);
        if (layoutMode == HwEditTextLayoutMode.BUBBLE) {
            this.editText.setBackgroundResource(bubbleBackground);
        } else {
            this.editText.setBackgroundResource(linearBackground);
        }
        // The error view is built here, so the error methods do nothing before an edit text is
        // added.
        addErrorView();
    }

    /**
     * Shows the given error text, or hides the error when it is empty.
     *
     * @param errorText error text
     */
    public void setError(CharSequence errorText) {
        // Also ignored while errors are disabled.
        if (editText == null || errorView == null || !errorEnabled) {
            return;
        }
        final boolean hasText = !TextUtils.isEmpty(errorText);
        errorView.setText(errorText);
        // The text changes at once, while the background, final alpha and visibility switch only
        // when the 200 ms fade ends. For example, clearing the error sets empty text, fades to 0,
        // and then sets GONE.
        errorView.animate()
            .setInterpolator(new LinearInterpolator())
            .setDuration(200L)
            .alpha(hasText ? 1.0f : 0.0f)
            .setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    super.onAnimationEnd(animator);
                    setBackground(hasText);
                    errorView.setAlpha(hasText ? 1.0f : 0.0f);
                    errorView.setVisibility(hasText ? VISIBLE : GONE);
                }
            })
            .start();

        // Vibrates only for a non-empty error, and only if both the view's haptic flag and
        // vibrationEnabled are set.
        if (hasText && isHapticFeedbackEnabled() && vibrationEnabled) {
            ViewHapticHelper.perform(this, errorHapticFeedback, 0);
        }
        // Sent on every call, including when the error is cleared.
        sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
    }

    public void setErrorEnabled(boolean enabled) {
        // No-op if the state is unchanged or no error view exists yet; toggles alpha and
        // visibility directly, without animation or a background change.
        if (enabled == errorEnabled || errorView == null) {
            return;
        }
        errorView.setAlpha(enabled ? 1.0f : 0.0f);
        errorView.setVisibility(enabled ? VISIBLE : GONE);
        errorEnabled = enabled;
    }

    public void setHint(CharSequence hint) {
        if (editText == null) {
            return;
        }
        editText.setHint(hint);
        // Announces the hint change to accessibility services.
        sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
    }

    public void setVibrationEnabled(boolean vibrationEnabled) {
        this.vibrationEnabled = vibrationEnabled;
    }

    private class ClassNameAccessibilityDelegate extends AccessibilityDelegate {
        @Override
        public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
            // Skips the base call entirely when either argument is null.
            if (host == null || event == null) {
                return;
            }
            super.onInitializeAccessibilityEvent(host, event);
            event.setClassName(HwEditTextLayout.class.getSimpleName());
        }

        @Override
        public void onPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
            // Passes straight through to the default behaviour.
            super.onPopulateAccessibilityEvent(host, event);
        }
    }
}
