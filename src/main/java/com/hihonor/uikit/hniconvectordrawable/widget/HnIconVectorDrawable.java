/*
 * Renders layered vector icons as a Drawable, preferring a VectorDrawable delegate created by
 * reflection and falling back to its own XML parser and bitmap-cached renderer. When the delegate
 * exists, most overrides forward to it, and icon-specific calls are located by name through
 * findDelegateMethod. Otherwise, inflation reads root, group, path and clip-path tags into a
 * GroupNode tree held by VectorState, with named nodes indexed in nodeMap. The layer setters look
 * up groups named firstLayer, secondLayer and thirdLayer and change the fill of their direct
 * FullPath children. draw renders the tree into a cached bitmap sized from the bounds and canvas
 * scale, then draws it with the tint filter.
 */
package com.hihonor.uikit.hniconvectordrawable.widget;

import static android.graphics.Matrix.MSCALE_X;
import static android.graphics.Matrix.MSCALE_Y;
import static android.graphics.Matrix.MSKEW_X;
import static android.graphics.Matrix.MSKEW_Y;
import static java.lang.Math.abs;
import static java.lang.Math.max;
import static java.lang.Math.min;

import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.Resources.Theme;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.util.ArrayMap;
import android.util.AttributeSet;
import android.util.LayoutDirection;
import android.util.Xml;

import compat.DrawableHelper;
import app.welrarex.HnLogger;
import pathdata.PathDataParser;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map.Entry;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * <HnIconVectorDrawable >    root, size, tint, tint mode, opacity, bounds, mirror,
 * <group>          local-to-parent transformation
 * <path>           fill, stroke, stroke effects
 * <clip-path>      path
 *
 */
public class HnIconVectorDrawable extends Drawable {

    /**
     * Sentinel for an absent enum attribute such as strokeLineCap or strokeLineJoin; the parse
     * helpers map it to the value already held.
     */
    private static final int UNSET_ATTR_A = -1;

    private static final int UNSET_ATTR_B = -1;

    /**
     * Sentinel for absent resource ids and an absent icon size; inflate, inflateFromAttributes and
     * applyIconSize compare against it.
     */
    private static final int UNSET_ATTR_C = -1;

    private static final int UNSET_ATTR_D = -1;

    private static final int UNSET_ATTR_E = -1;

    private static final int UNSET_ATTR_F = -1;

    /**
     * Sentinel for an absent layer alpha; applyLayerAlphas skips entries still equal to it.
     */
    private static final float UNSET_FLOAT_G = -1.0f;

    private static final float UNIT_FLOAT = 1.0f;

    /**
     * Default for the autoMirrored icon attribute when it is missing.
     */
    private static final boolean DISABLED_FLAG = false;

    private static final float UNSET_FLOAT_J = -1.0f;

    private static final int ZERO_VALUE = 0;

    private static final int ONE_VALUE = 1;

    private static final int TWO_VALUE = 2;

    private static final int CAP_BUTT_VALUE = 0;

    private static final int CAP_ROUND_VALUE = 1;

    private static final int CAP_SQUARE_VALUE = 2;

    private static final int THREE_VALUE = 3;

    /**
     * Enum codes read from the tintMode attribute and mapped to PorterDuff modes by parseTintMode;
     * THREE_VALUE doubles as the code for SRC_OVER there.
     */
    private static final int TINT_MODE_SRC_IN = 5;

    private static final int TINT_MODE_SRC_ATOP = 9;

    private static final int TINT_MODE_MULTIPLY = 14;

    private static final int TINT_MODE_SCREEN = 15;

    private static final int TINT_MODE_ADD = 16;

    private static final int TINT_MODE_SRC_ATOP_FALLBACK = 9;

    /**
     * Layer indices accepted by the layer setters; layerName turns each into a group name.
     */
    private static final int FIRST_LAYER_INDEX = 1;

    private static final int SECOND_LAYER_INDEX = 2;

    private static final int THIRD_LAYER_INDEX = 3;

    private static final int DEFAULT_LAYER_INDEX_THREE = 3;

    private static final int UNSET_TINT_MODE = -1;

    /**
     * Upper bound on each cache bitmap dimension in draw; for example, 1500 px bounds on a canvas
     * scaled by 2 give 3000, which is clamped to 2048.
     */
    private static final int MAX_BITMAP_SIZE = 2048;

    static final String LOG_TAG = "HnIconDrawable";

    private static final String CLIP_PATH_TAG = "clip-path";

    private static final String GROUP_TAG = "group";

    private static final String PATH_TAG = "path";

    private static final String DEFAULT_LAYER_NAME = "default";

    private static final String FIRST_LAYER_NAME = "firstLayer";

    private static final String SECOND_LAYER_NAME = "secondLayer";

    private static final String THIRD_LAYER_NAME = "thirdLayer";

    /**
     * Class instantiated in createDelegate; whether it loads decides between delegate mode and the
     * built-in renderer.
     */
    private static final String UTIL_CLASS_NAME = "com.hihonor.android.widget.HnIconVectorDrawableUtils";

    private static final String INVOCATION_EXCEPTION_NAME = "InvocationTargetException";

    private static final String ILLEGAL_ACCESS_EXCEPTION_NAME = "IllegalAccessException";

    /**
     * Class whose static isNeedBoldDrawable method decides whether the bold icon variant is
     * inflated.
     */
    private static final String TYPEFACE_EX_CLASS_NAME = "android.graphics.fonts.HwTypefaceEx";

    private static final String CLASS_NOT_FOUND_NAME = "ClassNotFoundException";

    private static final String NO_SUCH_METHOD_NAME = "NoSuchMethodException";

    private static final String INSTANTIATION_NAME = "InstantiationException";

    /**
     * Default layer colors.
     */
    public static final int[] DEFAULT_COLOR_VALUE = new int[] {0xFFCCCCCC, 0xFF7F7F7F, 0xFF4D4D4D};

    /**
     * Tint mode used when the root element gives no recognised tintMode value.
     */
    static final Mode DEFAULT_TINT_MODE = Mode.SRC_IN;

    /**
     * Filter that takes precedence over tintFilter when draw chooses which filter to pass to the
     * cached bitmap.
     */
    private ColorFilter colorFilter;

    /**
     * Filter built by createTintFilter from the state's tint list and mode for the current
     * drawable state; rebuilt on setTintList, on state changes and after inflation.
     */
    private PorterDuffColorFilter tintFilter;

    /**
     * Scratch array for reading the canvas matrix in draw without allocating.
     */
    private final float[] matrixValues = new float[9];

    private final Matrix tmpMatrix = new Matrix();

    /**
     * Reused copy of the bounds; draw moves it to the origin after translating the canvas, and the
     * next draw copies the bounds into it again.
     */
    private final Rect boundsRect = new Rect();

    /**
     * Makes mutate copy the shared state only once.
     */
    private boolean mutated;

    /**
     * Parsed tree, sizes, tint and cache; shared with drawables made by newDrawable until mutate
     * gives this drawable its own copy.
     */
    private VectorState state;

    /**
     * Colors successfully applied by setLayerColor, keyed by layer index, so that getLayerColor
     * can report them.
     */
    private final HashMap<Integer, Object> layerColors = new HashMap<>();

    /**
     * Chooses the cache policy in draw: false re-renders the tree on every draw, while true
     * re-renders only when isCacheValid fails.
     */
    private boolean needsRedraw = false;

    /**
     * Null when reflective construction failed; each override tests it first to pick between
     * forwarding and the built-in path.
     */
    private VectorDrawable delegate;

    /**
     * Empty constructor.
     */
    public HnIconVectorDrawable() {
        // The state is created before the delegate, so the built-in methods always have a tree to
        // consult, even one left empty.
        state = new VectorState();
        createDelegate();
    }

    /**
     * Calls the no-arg constructor of UTIL_CLASS_NAME, making it accessible first, and keeps the
     * instance as the delegate. Each reflective failure is caught and logged and leaves delegate
     * null, which sends every later call through the built-in parser and renderer.
     */
    private void createDelegate() {
        try {
            // java reflect to build fw HnIconVectorDrawable
            Class<?> cls = Class.forName(UTIL_CLASS_NAME);
            Constructor<?> constructor = cls.getDeclaredConstructor();
            constructor.setAccessible(true);
            delegate = (VectorDrawable) constructor.newInstance();
        } catch (ClassNotFoundException exception) {
            HnLogger.d(LOG_TAG, "ClassNotFoundException");
        } catch (InstantiationException exception) {
            HnLogger.d(LOG_TAG, "InstantiationException");
        } catch (InvocationTargetException exception) {
            HnLogger.d(LOG_TAG, "init hnicon error:" + INVOCATION_EXCEPTION_NAME);
        } catch (NoSuchMethodException exception) {
            HnLogger.d(LOG_TAG, "init hnicon error:" + NO_SUCH_METHOD_NAME);
        } catch (IllegalAccessException exception) {
            HnLogger.d(LOG_TAG, "init hnicon error:" + ILLEGAL_ACCESS_EXCEPTION_NAME);
        }
    }

    /**
     * Invokes the static isNeedBoldDrawable method of TYPEFACE_EX_CLASS_NAME. Any failure to find
     * or call it is logged and yields false, so the regular icon resource is chosen.
     */
    private boolean isTextBoldEnabled() {
        boolean isTextBold = false;
        try {
            Class<?> cls = Class.forName(TYPEFACE_EX_CLASS_NAME);
            Method method = cls.getDeclaredMethod("isNeedBoldDrawable");
            // The null receiver works because the method is static; the Boolean result is unboxed.
            isTextBold = (boolean) method.invoke(null);
            return isTextBold;
        } catch (IllegalAccessException exception) {
            HnLogger.d(LOG_TAG, "isTextBold error:" + ILLEGAL_ACCESS_EXCEPTION_NAME);
        } catch (InvocationTargetException exception) {
            HnLogger.d(LOG_TAG, "isTextBold error:" + INVOCATION_EXCEPTION_NAME);
        } catch (ClassNotFoundException exception) {
            HnLogger.d(LOG_TAG, "isTextBold error:" + CLASS_NOT_FOUND_NAME);
        } catch (NoSuchMethodException exception) {
            HnLogger.d(LOG_TAG, "isTextBold error:" + NO_SUCH_METHOD_NAME);
        }
        return isTextBold;
    }

    /**
     * Applies the tint attribute of the icon attributes through setTintList; a null array or an
     * absent attribute keeps the current tint.
     */
    private void applyTintFromAttrs(final TypedArray array) {
        if (array != null) {
            ColorStateList colorStateList = array.getColorStateList(IconAttrs.TINT_COLOR);
            if (colorStateList != null) {
                setTintList(colorStateList);
            }
        }
    }

    /**
     * create HnIconVectorDrawable.
     *
     * @param res          resource
     * @param resId        icon resId
     * @param theme        resource such as: style
     * @return HnIconVectorDrawable
     */
    public static HnIconVectorDrawable create(Resources res, int resId,
            Theme theme) {
        // try-with-resources closes the parser even when parsing throws. Errors are logged and the
        // method then returns null instead of throwing, so callers must check for null.
        try (XmlResourceParser parser = res.getXml(resId)) {
            final AttributeSet attrs = Xml.asAttributeSet(parser);
            int type;
            // Skips the prolog events such as the document start until the root element's start
            // tag, or stops at the end of the document.
            while ((type = parser.next()) != XmlPullParser.START_TAG
                    && type != XmlPullParser.END_DOCUMENT) {
                // Empty loop
            }
            if (type != XmlPullParser.START_TAG) {
                throw new XmlPullParserException("No start tag found");
            }
            // The parser is now positioned on the root element, which inflate reads as either the
            // icon wrapper or the vector itself.
            return createFromXmlInner(res, parser, attrs, theme);
        } catch (XmlPullParserException | IOException ex) {
            HnLogger.d(LOG_TAG, "parser error");
        }
        return null;
    }

    /**
     * create HnIconVectorDrawable.
     *
     * @param res          resource
     * @param parser       xml pull parser
     * @param attrs        xml attributes
     * @param theme        resource to style
     * @return HnIconVectorDrawable
     * @throws XmlPullParserException  exception
     * @throws IOException             exception
     */
    @SuppressLint("NewApi")
    public static HnIconVectorDrawable createFromXmlInner(Resources res,
            XmlPullParser parser, AttributeSet attrs, Theme theme)
            throws XmlPullParserException, IOException {
        // The constructor attempts the delegate before inflating, so inflation goes either to the
        // delegate or to the built-in tree.
        final HnIconVectorDrawable drawable = new HnIconVectorDrawable();
        drawable.inflate(res, parser, attrs, theme);
        return drawable;
    }

    /**
     * Reads the icon size as whole pixels and applies it only when present; setIconDrawableSize
     * keeps the aspect ratio of the base size.
     */
    private void applyIconSize(final TypedArray array) {
        if (array != null) {
            int iconSize = array.getDimensionPixelSize(IconAttrs.ICON_SIZE, UNSET_ATTR_C);
            if (iconSize != UNSET_ATTR_C) {
                setIconDrawableSize(iconSize);
            }
        }
    }

    /**
     * Always assigns the flag, so an icon without the attribute is set to not mirrored, overriding
     * the value read from the vector root.
     */
    private void applyAutoMirrored(TypedArray array) {
        if (array != null) {
            setAutoMirrored(array.getBoolean(IconAttrs.AUTO_MIRRORED, DISABLED_FLAG));
        }
    }

    /**
     * Obtains styled attributes from the theme, if available, or unstyled
     * resources if the theme is null.
     */
    protected static TypedArray obtainAttributes(Resources res,
        Theme theme, AttributeSet set, int[] attrs) {
        // Without a theme, theme attribute references in the XML cannot be resolved and only plain
        // resource values are read.
        if (theme == null) {
            return res.obtainAttributes(set, attrs);
        }
        return theme.obtainStyledAttributes(set, attrs, 0, 0);
    }

    @Override
    public boolean canApplyTheme() {
        if (delegate != null) {
            return DrawableHelper.canApplyTheme(delegate);
        }
        return false;
    }

    @Override
    public void draw(Canvas canvas) {
        // In delegate mode, drawIconDrawable is looked up on every call; if it is absent, plain
        // draw is used. If calling it throws, the error is logged and control falls through to the
        // built-in rendering below.
        if (delegate != null) {
            Method method = findDelegateMethod("drawIconDrawable");
            if (method == null) {
                delegate.draw(canvas);
                return;
            }
            try {
                // The mirror flag passed to the delegate depends only on RTL layout direction, not
                // on the auto-mirrored setting.
                boolean isMirror = getLayoutDirection() == LayoutDirection.RTL;
                method.invoke(delegate, canvas, isMirror);
                return;
            } catch (IllegalAccessException exception) {
                HnLogger.d(LOG_TAG, "draw error:" + ILLEGAL_ACCESS_EXCEPTION_NAME);
            } catch (InvocationTargetException exception) {
                HnLogger.d(LOG_TAG, "draw error:" + INVOCATION_EXCEPTION_NAME);
            }
        }
        // Built-in rendering starts here; empty or inverted bounds draw nothing.
        copyBounds(boundsRect);
        if (boundsRect.width() <= 0 || boundsRect.height() <= 0) {
            return;
        }
        canvas.getMatrix(tmpMatrix);
        tmpMatrix.getValues(matrixValues);
        float canvasScaleX = abs(matrixValues[MSCALE_X]);
        float canvasScaleY = abs(matrixValues[MSCALE_Y]);
        float canvasSkewX = abs(matrixValues[MSKEW_X]);
        float canvasSkewY = abs(matrixValues[MSKEW_Y]);
        // With rotation or skew, the matrix scale entries no longer give a pure axis scale, so the
        // cache falls back to bounds size in canvas units.
        if (canvasSkewX != ZERO_VALUE || canvasSkewY != ZERO_VALUE) {
            canvasScaleX = 1.0f;
            canvasScaleY = 1.0f;
        }
        // The cache is sized in device pixels; for example, bounds of 48x48 on a canvas scaled by
        // 2 give a 96x96 bitmap, so the icon stays sharp when the canvas scales it down again.
        int bitmapWidth = (int) (boundsRect.width() * canvasScaleX);
        int bitmapHeight = (int) (boundsRect.height() * canvasScaleY);

        bitmapWidth = min(MAX_BITMAP_SIZE, bitmapWidth);
        bitmapHeight = min(MAX_BITMAP_SIZE, bitmapHeight);

        // Truncation can reach zero, for example 48 px bounds at a canvas scale of 0.01, and a
        // zero-sized bitmap cannot be created.
        if (bitmapWidth <= 0 || bitmapHeight <= 0) {
            return;
        }
        // The save count lets restoreToCount undo both the translation and the mirror scale.
        int saveCount = canvas.save();
        canvas.translate(boundsRect.left, boundsRect.top);
        // Translating by the width and then scaling x by -1 flips the icon around its own vertical
        // centre line inside the bounds.
        if (shouldMirror()) {
            canvas.translate(boundsRect.width(), ZERO_VALUE);
            canvas.scale(-UNIT_FLOAT, UNIT_FLOAT);
        }
        // Temporarily destroyed member variables that hold bounds.
        boundsRect.offsetTo(ZERO_VALUE, ZERO_VALUE);
        // Reallocates the cache when the target size changes and marks it stale.
        state.ensureBitmap(bitmapWidth, bitmapHeight);
        // With needsRedraw false, the cache is redrawn every frame and its key is never updated;
        // with true, it is redrawn only when the size, tint, mirroring or alpha key has changed.
        if (!needsRedraw) {
            state.renderToCache(bitmapWidth, bitmapHeight);
        } else if (!state.isCacheValid()) {
            state.renderToCache(bitmapWidth, bitmapHeight);
            state.updateCacheKey();
        }
        // The filter is applied when the cache is drawn, not when it is rendered, so a tint change
        // needs no re-render in the per-frame mode.
        ColorFilter finalFilter = colorFilter == null ? tintFilter : colorFilter;
        state.drawCachedBitmap(canvas, finalFilter, boundsRect);
        // Restore canvas position
        canvas.restoreToCount(saveCount);
    }

    @Override
    public int getAlpha() {
        if (delegate != null) {
            return delegate.getAlpha();
        }
        HnLogger.d(LOG_TAG, "getAlpha : fwHnIconDrawable is null, return state alpha");
        // Returns the stored 0 to 255 value held in the state.
        return state.getAlphaValue();
    }

    @Override
    public int getChangingConfigurations() {
        if (delegate != null) {
            return delegate.getChangingConfigurations();
        }
        // Combines the base drawable's flags with those gathered from the XML nodes during
        // parsing.
        int baseChangingConfiguration = super.getChangingConfigurations();
        return baseChangingConfiguration | state.getChangingConfigurations();
    }

    @Override
    public ConstantState getConstantState() {
        // In delegate mode no constant state is offered, so a caller that copies drawables through
        // the constant state cannot copy this one; getHnConstantState exposes the delegate's state
        // instead.
        if (delegate != null) {
            return null;
        } else {
            // Refreshes the stored flags before the shared state is handed out.
            state.changingConfigs = getChangingConfigurations();
            return state;
        }
    }

    /**
     * Get HnIconDrawable ConstantState.
     *
     * @return hnicon's ConstantState
     */
    public ConstantState getHnConstantState() {
        if (delegate != null) {
            return delegate.getConstantState();
        }
        return state;
    }

    /**
     * Get hnicon Layer count. When the layer is grouped, the group counts as 1.
     *
     * @return hnicon Layer count
     */
    public int getIconLayerCount() {
        // The built-in count includes only GroupNode values in nodeMap, which holds named groups
        // alone; unnamed groups and the root state are not counted.
        int layerCount = 0;
        if (delegate != null) {
            Method method = findDelegateMethod("getIconLayerCount");
            if (method != null) {
                try {
                    Object object = method.invoke(delegate);
                    if (object != null) {
                        // The delegate's boxed Integer result is unboxed; a null result leaves the
                        // count at 0.
                        layerCount = (int) object;
                    }
                    return layerCount;
                } catch (IllegalAccessException exception) {
                    HnLogger.d(LOG_TAG, "getLayerCount error:" + ILLEGAL_ACCESS_EXCEPTION_NAME);
                } catch (InvocationTargetException exception) {
                    HnLogger.d(LOG_TAG, "getLayerCount error:" + INVOCATION_EXCEPTION_NAME);
                }
            }
        }

        Set<Entry<String, Object>> entryValue = state.nodeMap.entrySet();
        for (Entry<String, Object> entry: entryValue) {
            if (entry.getValue() instanceof GroupNode) {
                layerCount += 1;
            }
        }

        return layerCount;
    }

    @Override
    public int getIntrinsicHeight() {
        if (delegate != null) {
            return delegate.getIntrinsicHeight();
        } else {
            // The base size is a float in pixels and is truncated to an int here.
            return (int) state.baseHeight;
        }
    }

    @Override
    public int getIntrinsicWidth() {
        if (delegate != null) {
            return delegate.getIntrinsicWidth();
        } else {
            return (int) state.baseWidth;
        }
    }

    /**
     * get layer color.
     *
     * @param layerIndex layer index
     * @return layer color, or null if none was set
     */
    public Object getLayerColor(final int layerIndex) {
        // Returns a boxed Integer recorded by setLayerColor, or null when no color was applied to
        // that index.
        return layerColors.get(layerIndex);
    }

    @Override
    public int getOpacity() {
        if (delegate != null) {
            return delegate.getOpacity();
        }
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void inflate(Resources resources, XmlPullParser parser,
            AttributeSet attrs) throws XmlPullParserException, IOException {
        // In built-in mode, this overload forwards to the four-argument inflate without a theme.
        if (delegate != null) {
            delegate.inflate(resources, parser, attrs);
        } else {
            inflate(resources, parser, attrs, null);
        }
    }

    @Override
    public void invalidateSelf() {
        if (delegate != null) {
            delegate.invalidateSelf();
        } else {
            super.invalidateSelf();
        }
    }

    @Override
    public boolean isAutoMirrored() {
        if (delegate != null) {
            return DrawableHelper.isAutoMirrored(delegate);
        } else {
            // The state field named mutated carries the auto-mirrored flag, set by setAutoMirrored
            // and by the root autoMirrored attribute.
            return state.mutated;
        }
    }

    @Override
    public boolean isStateful() {
        if (delegate != null) {
            return delegate.isStateful();
        } else {
            // Reports stateful when any named group has a FullPath child with a stateful brush, or
            // when the tint list varies by state.
            if (state != null) {
                boolean isStateful = false;
                if (state.hasStatefulNodes()) {
                    isStateful = true;
                } else if (state.tintList != null && state.tintList.isStateful()) {
                    isStateful = true;
                }
                return super.isStateful() || isStateful;
            } else {
                return super.isStateful();
            }
        }
    }

    @Override
    public Drawable mutate() {
        if (delegate != null) {
            // The host's callback is passed to the mutated delegate so its invalidations reach the
            // host, and this wrapper, not the delegate, is returned.
            Drawable drawable = delegate.mutate();
            drawable.setCallback(getCallback());
            return this;
        } else {
            // The state is copied only on the first successful mutate; the VectorState copy
            // constructor rebuilds the node tree and nodeMap for this drawable.
            if (!mutated && super.mutate() == this) {
                state = new VectorState(state);
                mutated = true;
            }
            return this;
        }
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        // Only the delegate needs to be told of new bounds; the built-in path reads them in draw
        // through copyBounds.
        if (delegate != null) {
            delegate.setBounds(bounds);
        }
    }

    @Override
    public boolean onLayoutDirectionChanged(int layoutDirection) {
        if (delegate != null) {
            return delegate.setLayoutDirection(layoutDirection);
        } else {
            return super.onLayoutDirectionChanged(layoutDirection);
        }
    }

    @Override
    protected boolean onStateChange(int[] stateSet) {
        if (delegate != null) {
            return delegate.setState(stateSet);
        } else {
            boolean onState = false;
            VectorState vectorState = state;
            // The tint color depends on the drawable state, so the filter is rebuilt and a change
            // reported whenever both a tint list and a tint mode are set.
            if (vectorState.tintList != null && vectorState.tintMode != null) {
                tintFilter = createTintFilter(vectorState.tintList, vectorState.tintMode);
                invalidateSelf();
                onState = true;
            }
            // hasStatefulNodes runs first so the brush update walk is skipped for icons with no
            // stateful brushes; updateStateColors also marks the cache stale.
            if (vectorState.hasStatefulNodes() && vectorState.updateStateColors(stateSet)) {
                invalidateSelf();
                onState = true;
            }
            return onState;
        }
    }

    @Override
    public void scheduleSelf(Runnable what, long when) {
        if (delegate != null) {
            delegate.scheduleSelf(what, when);
        } else {
            super.scheduleSelf(what, when);
        }
    }

    @Override
    public void setAlpha(final int alpha) {
        if (delegate != null) {
            delegate.setAlpha(alpha);
        } else {
            // The 0 to 255 value is stored through setAlphaFraction, which multiplies the fraction
            // by 255 and truncates.
            state.setAlphaFraction(alpha / 255.0F);
            invalidateSelf();
        }
    }

    @Override
    public void setAutoMirrored(boolean mirrored) {
        if (delegate != null) {
            delegate.setAutoMirrored(mirrored);
        } else {
            state.mutated = mirrored;
        }
    }

    @Override
    public void setColorFilter(final ColorFilter colorFilter) {
        // Color filters are ignored
    }

    /**
     * set hnicon size.
     * The size automatically scales in proportion to the width and height of the path.
     *
     * @param size icon size
     */
    public void setIconDrawableSize(int size) {
        // In delegate mode the method always returns here, whether or not the call succeeded, so
        // the built-in size is never changed in that mode.
        if (delegate != null) {
            Method method = findDelegateMethod("setIconDrawableSize");
            if (method == null) {
                return;
            } else {
                try {
                    method.invoke(delegate, size);
                    return;
                } catch (IllegalAccessException exception) {
                    HnLogger.d(LOG_TAG, "setIconDrawableSize error:" + ILLEGAL_ACCESS_EXCEPTION_NAME);
                    return;
                } catch (InvocationTargetException exception) {
                    HnLogger.d(LOG_TAG, "setIconDrawableSize error:" + INVOCATION_EXCEPTION_NAME);
                    return;
                }
            }
        }
        // Scales the base size proportionally to the new width; for example, a base of 24x20 with
        // size 48 becomes 48x40.
        final VectorState vectorState = state;
        final float oldBaseWidth = vectorState.baseWidth;
        final float oldBaseHeight = vectorState.baseHeight;
        // Before inflation the base width is 0, and returning here avoids dividing by it.
        if (oldBaseWidth == ZERO_VALUE) {
            return;
        }
        vectorState.baseWidth = size;
        vectorState.baseHeight = (float) size / oldBaseWidth * oldBaseHeight;
    }

    /**
     * set the transparency of the linear layer, consistent with the transparency of the picture.
     *
     * @param alpha layer transparency，0-1
     * @param layerIndex  layer index,1-3
     */
    public void setLayerAlpha(float alpha, int layerIndex) {
        // If the delegate lacks the method or the call fails, execution falls through to the
        // built-in tree, which only built-in inflation fills; otherwise the lookup below finds no
        // group and nothing changes.
        if (delegate != null) {
            Method method = findDelegateMethod("setLayerAlpha");
            if (method != null) {
                try {
                    method.invoke(delegate, alpha, layerIndex);
                    return;
                } catch (IllegalAccessException exception) {
                    HnLogger.d(LOG_TAG, "setLayerAlpha error:" + ILLEGAL_ACCESS_EXCEPTION_NAME);
                } catch (InvocationTargetException exception) {
                    HnLogger.d(LOG_TAG, "setLayerAlpha error:" + INVOCATION_EXCEPTION_NAME);
                }
            }
        }
        // Indices 1 to 3 map to the layer group names; any other index looks up a group named
        // default.
        String layerName = layerName(layerIndex);
        // The entry under a layer name must be a group, because the cast fails if a path or the
        // root uses that name.
        GroupNode layerGroup = (GroupNode) state.nodeMap.get(layerName);
        if (layerGroup == null) {
            return;
        }
        // Only direct FullPath children of the layer group are changed; nested groups and clip
        // paths are left alone.
        ArrayList<BaseNode> children = layerGroup.children;
        for (int i = 0; i < children.size(); i++) {
            BaseNode childNode = children.get(i);
            if (childNode instanceof FullPath) {
                FullPath fullPath = (FullPath) childNode;
                fullPath.setFillAlpha(alpha);
            }
        }
    }

    /**
     * set layer color.
     *
     * @param color singular color value
     * @param layerIndex  layer index, value range is 1 to 3
     */
    public void setLayerColor(final int color, final int layerIndex) {
        // The color is recorded in layerColors only after it has reached the delegate or a layer
        // group was found, so getLayerColor reflects applied colors.
        if (delegate != null) {
            Method method = findDelegateMethod("setLayerColor");
            if (method != null) {
                try {
                    method.invoke(delegate, color, layerIndex);
                    layerColors.put(layerIndex, color);
                    return;
                } catch (IllegalAccessException exception) {
                    HnLogger.d(LOG_TAG, "setLayerColor error:" + ILLEGAL_ACCESS_EXCEPTION_NAME);
                } catch (InvocationTargetException exception) {
                    HnLogger.d(LOG_TAG, "setLayerColor error:" + INVOCATION_EXCEPTION_NAME);
                }
            }
        }
        final String layerName = layerName(layerIndex);
        GroupNode layerGroup = (GroupNode) state.nodeMap.get(layerName);
        if (layerGroup == null) {
            return;
        }
        layerColors.put(layerIndex, color);
        final ArrayList<BaseNode> children = layerGroup.children;
        for (int i = 0; i < children.size(); i++) {
            BaseNode childNode = children.get(i);
            if (childNode instanceof FullPath) {
                FullPath fullPath = (FullPath) childNode;
                // Changes the fill brush in place; paths copied from the same source share
                // FillBrush objects, so the change reaches those copies too.
                fullPath.setFillColor(color);
            }
        }
    }

    /**
     * set layer color state list.
     *
     * @param list color state list
     * @param layerIndex layer index, value range is 1 to 3
     */
    public void setLayerStateColor(final ColorStateList list, final int layerIndex) {
        // Passes the color state list to every direct FullPath child's fill brush, so the layer
        // follows drawable state through onStateChange.
        if (delegate != null) {
            Method method = findDelegateMethod("setLayerStateColor");
            if (method != null) {
                try {
                    method.invoke(delegate, list, layerIndex);
                    return;
                } catch (IllegalAccessException exception) {
                    HnLogger.d(LOG_TAG, "setLayerStateColor error:" + ILLEGAL_ACCESS_EXCEPTION_NAME);
                } catch (InvocationTargetException exception) {
                    HnLogger.d(LOG_TAG, "setLayerStateColor error:" + INVOCATION_EXCEPTION_NAME);
                }
            }
        }
        final String layerName = layerName(layerIndex);
        final GroupNode layerGroup = (GroupNode) state.nodeMap.get(layerName);
        if (layerGroup == null) {
            return;
        }
        final ArrayList<BaseNode> children = layerGroup.children;
        for (int i = 0; i < children.size(); i++) {
            BaseNode childNode = children.get(i);
            if (childNode instanceof FullPath) {
                FullPath fullPath = (FullPath) childNode;
                fullPath.setFillStateColor(list);
            }
        }
    }

    /**
     * set icon to flip.
     *
     * @param mirrored flip control, true:flip false:notFlip
     */
    public void setMirrored(boolean mirrored) {
        // In delegate mode this calls the delegate's setAutoMirrored through reflection, and a
        // failed call is only logged. In built-in mode it sets the auto-mirrored flag, which draw
        // combines with RTL layout.
        if (delegate != null) {
            Method method =  findDelegateMethod("setAutoMirrored");
            if (method == null) {
                return;
            } else {
                try {
                    method.invoke(delegate, mirrored);
                    return;
                } catch (IllegalAccessException exception) {
                    HnLogger.d(LOG_TAG, "setMirrored error:" + ILLEGAL_ACCESS_EXCEPTION_NAME);
                } catch (InvocationTargetException exception) {
                    HnLogger.d(LOG_TAG, "setMirrored error:" + INVOCATION_EXCEPTION_NAME);
                }
            }
        } else {
            setAutoMirrored(mirrored);
        }
    }

    @Override
    public void setTintList(final ColorStateList tint) {
        if (delegate != null) {
            delegate.setTintList(tint);
        } else {
            final VectorState state = this.state;
            // Identity comparison: passing the same list instance again does not rebuild the
            // filter or invalidate.
            if (state.tintList != tint) {
                state.tintList = tint;
                tintFilter = createTintFilter(tint, state.tintMode);
                invalidateSelf();
            }
        }
    }

    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        if (delegate != null) {
            return delegate.setVisible(visible, restart);
        } else {
            return super.setVisible(visible, restart);
        }
    }

    @Override
    public void unscheduleSelf(Runnable what) {
        if (delegate != null) {
            delegate.unscheduleSelf(what);
        } else {
            super.unscheduleSelf(what);
        }
    }

    /**
     * Mirrors only when the auto-mirrored flag is set and the layout direction is RTL.
     */
    private boolean shouldMirror() {
        return isAutoMirrored() && DrawableHelper
                .getLayoutDirection(this) == LayoutDirection.RTL;
    }

    @Override
    public void inflate(Resources resources, XmlPullParser parser,
            AttributeSet attrs, Theme theme)
            throws XmlPullParserException, IOException {
        // If the icon attributes name a source drawable, that file is parsed and the icon
        // overrides on this element are applied on top; otherwise the current element itself is
        // inflated.
        final TypedArray array = obtainAttributes(resources, theme, attrs,
                IconAttrs.ATTRS);
        try {
            final int srcResId = array
                    .getResourceId(IconAttrs.SRC_RESOURCE_ID, UNSET_ATTR_C);
            if (srcResId != UNSET_ATTR_C) {
                inflateFromAttributeResource(resources, srcResId, array, theme);
            } else {
                inflateFromAttributes(resources, parser, attrs, theme, true);
            }
        } finally {
            // The array is recycled even if inflation throws.
            array.recycle();
        }
    }

    /**
     * Applies only colors that differ from DEFAULT_COLOR_VALUE, so an absent attribute, or one
     * equal to the default, leaves the layer's own fill. With a null array, all three entries stay
     * 0 and are applied as fully transparent colors.
     */
    private void applyDefaultLayerColors(TypedArray array) {
        int[] colors = new int[3];
        if (array != null) {
            colors[ZERO_VALUE] = array.getColor(IconAttrs.LAYER_COLOR_ONE,
                    DEFAULT_COLOR_VALUE[ZERO_VALUE]);
            colors[ONE_VALUE] = array.getColor(IconAttrs.LAYER_COLOR_TWO,
                    DEFAULT_COLOR_VALUE[ONE_VALUE]);
            colors[TWO_VALUE] = array.getColor(IconAttrs.LAYER_COLOR_THREE,
                    DEFAULT_COLOR_VALUE[TWO_VALUE]);
        }
        for (int i = 0; i < colors.length; i++) {
            if (colors[i] != DEFAULT_COLOR_VALUE[i]) {
                setLayerColor(colors[i], i + 1);
            }
        }
    }

    /**
     * Drawables made by newDrawable share the given state and never get a delegate, so they always
     * use the built-in path. The tint filter is rebuilt for this instance's own drawable state.
     */
    public HnIconVectorDrawable(VectorState state) {
        this.state = state;
        tintFilter = createTintFilter(state.tintList, state.tintMode);
    }

    /**
     * Searches only the methods declared by the delegate's own class, not inherited ones, and
     * takes the first name match regardless of parameter types. Returns null when nothing matches;
     * a match is made accessible before it is returned.
     */
    private Method findDelegateMethod(String method) {
        Method delegateMethod = null;
        Class cls = delegate.getClass();
        Method[] methods = cls.getDeclaredMethods();
        for (Method m: methods) {
            if (m.getName().equals(method)) {
                delegateMethod = m;
                break;
            }
        }
        if (delegateMethod != null) {
            delegateMethod.setAccessible(true);
        } else {
            return delegateMethod;
        }
        return delegateMethod;
    }

    /**
     * The delegate receives the attribute array, attribute index and layer. The built-in path
     * ignores attrResId and layerIndex and reloads all three layer brushes on each call.
     */
    private void applyLayerGradient(TypedArray array,
        int attrResId, int layerIndex, Theme theme) {
        if (delegate != null) {
            Method method =  findDelegateMethod("setLayerGradientColor");
            if (method != null) {
                try {
                    method.invoke(delegate, array, attrResId, layerIndex);
                    return;
                } catch (IllegalAccessException exception) {
                    HnLogger.e(LOG_TAG, ILLEGAL_ACCESS_EXCEPTION_NAME, exception);
                } catch (InvocationTargetException exception) {
                    HnLogger.e(LOG_TAG, INVOCATION_EXCEPTION_NAME, exception);
                }
            }
        }
        loadLayerBrushes(array, theme);
    }

    /**
     * Reads up to three brush resource ids and, for each one present, loads a FillBrush with the
     * theme and assigns it to layer i + 1.
     */
    private void loadLayerBrushes(TypedArray array, Theme theme) {
        int[] layerBrush = new int[] {UNSET_ATTR_C, UNSET_ATTR_C, UNSET_ATTR_C};
        if (array != null) {
            layerBrush[ZERO_VALUE] = array.getResourceId(IconAttrs.LAYER_BRUSH_ONE, UNSET_ATTR_C);
            layerBrush[ONE_VALUE] = array.getResourceId(IconAttrs.LAYER_BRUSH_TWO, UNSET_ATTR_C);
            layerBrush[TWO_VALUE] = array.getResourceId(IconAttrs.LAYER_BRUSH_THREE, UNSET_ATTR_C);
        }
        for (int i = 0; i < layerBrush.length; i++) {
            if (array != null && layerBrush[i] != -1) {
                Resources resources = array.getResources();
                applyLayerBrush(FillBrush.load(resources, layerBrush[i], theme), i + 1);
            }
        }
    }

    /**
     * Replaces the fill brush of every direct FullPath child of the layer group with the same
     * brush instance, discarding any color set earlier on the old brush.
     */
    private void applyLayerBrush(FillBrush brush, int layerIndex) {
        String layerName = layerName(layerIndex);
        GroupNode layerGroup = (GroupNode) state.nodeMap.get(layerName);
        if (layerGroup == null) {
            return;
        }
        ArrayList<BaseNode> children = layerGroup.children;
        for (int i = 0; i < children.size(); i++) {
            BaseNode childNode = children.get(i);
            if (childNode instanceof FullPath) {
                FullPath fullPath = (FullPath) childNode;
                fullPath.setFillBrush(brush);
            }
        }
    }

    /**
     * Walks the events below the current element, keeping a stack of open groups with the root
     * group at the bottom. Paths and clip paths go into the group on top of the stack, and a group
     * start pushes a new group that its end tag pops. Named nodes are indexed in nodeMap, where a
     * repeated name replaces the earlier entry. Unknown tags are skipped, but their child elements
     * are still read into the current group.
     */
    private void parseChildren(Resources resources, org.xmlpull.v1.XmlPullParser parser,
            AttributeSet attributes, Theme theme)
            throws XmlPullParserException, IOException {
        final VectorState state = this.state;
        final ArrayDeque<GroupNode> groupStack = new ArrayDeque<>();
        groupStack.push(state.rootGroup);
        int eventType = parser.getEventType();
        // For example, with the root at depth 1, innerDepth is 2, and the loop ends at the first
        // end tag seen at depth 1, which is the root's own end tag.
        final int innerDepth = parser.getDepth() + ONE_VALUE;
        while (eventType != XmlPullParser.END_DOCUMENT
                && (parser.getDepth() >= innerDepth
                || eventType != XmlPullParser.END_TAG)) {
            if (eventType == XmlPullParser.START_TAG) {
                final String tagName = parser.getName();
                final GroupNode currentGroup = groupStack.peek();
                if (PATH_TAG.equals(tagName)) {
                    final FullPath path = new FullPath();
                    path.inflatePath(resources, attributes, theme, parser);
                    if (currentGroup != null) {
                        currentGroup.children.add(path);
                    }
                    if (path.getName() != null) {
                        state.nodeMap.put(path.getName(), path);
                    }
                    // Collects the configuration-change flags of each node into the state, which
                    // getChangingConfigurations reports.
                    state.changingConfigs |= path.changingConfigs;
                } else if (CLIP_PATH_TAG.equals(tagName)) {
                    final ClipPath path = new ClipPath();
                    path.inflateClipPath(resources, attributes, theme, parser);
                    if (currentGroup != null) {
                        currentGroup.children.add(path);
                    }
                    if (path.getName() != null) {
                        state.nodeMap.put(path.getName(), path);
                    }
                    state.changingConfigs |= path.changingConfigs;
                } else if (GROUP_TAG.equals(tagName)) {
                    final GroupNode childGroup = new GroupNode();
                    childGroup.inflateGroup(resources, attributes, theme, parser);
                    if (currentGroup != null) {
                        currentGroup.children.add(childGroup);
                    }
                    groupStack.push(childGroup);
                    if (childGroup.getGroupName() != null) {
                        state.nodeMap.put(childGroup.getGroupName(), childGroup);
                    }
                    state.changingConfigs |= childGroup.changingConfigs;
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                final String tagName = parser.getName();
                if (GROUP_TAG.equals(tagName)) {
                    groupStack.pop();
                }
            }
            // parser.next reports elements in document order, so child order, and therefore draw
            // order, follows the XML.
            eventType = parser.next();
        }
    }

    /**
     * Reads the root attributes first, because viewport and base size are needed before any
     * drawing. It then marks the cache stale, builds the tree, and finally creates the tint filter
     * from the tint parsed at the root.
     */
    private void inflateVectorElement(Resources resources, org.xmlpull.v1.XmlPullParser parser,
        AttributeSet attributes, Theme theme)
        throws XmlPullParserException, IOException {
        if (delegate != null) {
            // let the framework drawable inflate itself
            delegate.inflate(resources, parser, attributes, theme);
            return;
        }
        final VectorState state = this.state;
        TypedArray array = obtainAttributes(resources, theme, attributes,
                VectorStyleable.ROOT_ATTRS);
        applyRootAttributes(array, parser, theme);
        array.recycle();
        // With no delegate, this returns the base flags combined with the state's flags.
        state.changingConfigs = getChangingConfigurations();
        state.cacheStale = true;
        parseChildren(resources, parser, attributes, theme);
        tintFilter = createTintFilter(state.tintList, state.tintMode);
    }

    /**
     * Chooses what to inflate: the bold variant id when bold drawables are wanted, otherwise the
     * regular id. If the chosen id is absent, the current element is inflated as a vector, even
     * when the other id is present.
     */
    private void inflateFromAttributes(Resources res, org.xmlpull.v1.XmlPullParser parser,
        AttributeSet attrs, Theme theme, boolean useTextBoldVersion)
        throws XmlPullParserException, IOException {
        final TypedArray array = obtainAttributes(res, theme, attrs, IconAttrs.ATTRS);
        if (array == null) {
            inflateVectorElement(res, parser, attrs, theme);
            return;
        }
        boolean hasTextBoldRes = false;
        if (useTextBoldVersion && isTextBoldEnabled()) {
            hasTextBoldRes = true;
        }
        final int srcResId = array.getResourceId(IconAttrs.DRAWABLE_RES_ID, UNSET_ATTR_C);
        final int srcResBoldId = array.getResourceId(IconAttrs.ANIMATED_RES_ID, UNSET_ATTR_C);
        // The array is recycled before the nested resource is parsed, since only the two ids are
        // still needed.
        array.recycle();
        if (hasTextBoldRes && srcResBoldId != UNSET_ATTR_C) {
            inflateFromResourceId(res, theme, srcResBoldId);
        } else if (!hasTextBoldRes && srcResId != UNSET_ATTR_C) {
            inflateFromResourceId(res, theme, srcResId);
        } else {
            inflateVectorElement(res, parser, attrs, theme);
        }
    }

    /**
     * Opens a separate XML resource, advances to its root element and inflates it as a vector; the
     * parser is closed by try-with-resources.
     */
    private void inflateFromResourceId(Resources res, Theme theme, int resId)
        throws XmlPullParserException, IOException {
        try (XmlResourceParser parser = res.getXml(resId)) {
            final AttributeSet attrs = Xml.asAttributeSet(parser);
            int type;
            while ((type = parser.next()) != XmlPullParser.START_TAG
                    && type != XmlPullParser.END_DOCUMENT) {
            }
            if (type != XmlPullParser.START_TAG) {
                throw new XmlPullParserException("No start tag found");
            }
            inflateVectorElement(res, parser, attrs, theme);
        }
    }

    /**
     * The source drawable must be inflated first so the layer groups exist. Colors, alphas,
     * mirroring, size and tint from the icon attributes are then applied, and gradient brushes
     * come last, replacing the fill brushes of the layers that name one.
     */
    private void inflateFromAttributeResource(Resources res, int srcResId, TypedArray array,
        Theme theme) {
        try (XmlResourceParser imageParser = res.getXml(srcResId)) {
            // ALLOW_NESTED defaults to true and decides whether the bold variant may be chosen.
            final boolean useTextBoldVersion = array
                .getBoolean(IconAttrs.ALLOW_NESTED, true);
            final AttributeSet imageAttrs = Xml.asAttributeSet(imageParser);
            int eventType;
            while ((eventType = imageParser.next()) != XmlPullParser.START_TAG
                    && eventType != XmlPullParser.END_DOCUMENT) {
            }
            // A missing start tag is only logged, and inflation continues with the parser at the
            // end of the document.
            if (eventType != XmlPullParser.START_TAG) {
                HnLogger.d(LOG_TAG, "No start tag found in create drawable");
            }
            inflateFromAttributes(res, imageParser, imageAttrs, theme, useTextBoldVersion);
            applyDefaultLayerColors(array);
            applyLayerAlphas(array);
            applyAutoMirrored(array);
            applyIconSize(array);
            applyTintFromAttrs(array);
            applyLayerGradients(array, theme);
        } catch (XmlPullParserException | IOException ex) {
            // Parse errors are logged and not rethrown, so the drawable keeps whatever was built
            // before the failure.
            HnLogger.d(LOG_TAG, "XmlPullParserException | IOException");
        }
    }

    /**
     * Applies each layer alpha found, as a fraction; with a null array, all entries stay 0 and
     * differ from the sentinel, so all three layers are set to alpha 0.
     */
    private void applyLayerAlphas(TypedArray array) {
        float[] layerAlpha = new float[3];
        if (array != null) {
            layerAlpha[ZERO_VALUE] = array.getFloat(IconAttrs.LAYER_ALPHA_ONE, UNSET_FLOAT_G);
            layerAlpha[ONE_VALUE] = array.getFloat(IconAttrs.LAYER_ALPHA_TWO, UNSET_FLOAT_G);
            layerAlpha[TWO_VALUE] = array.getFloat(IconAttrs.LAYER_ALPHA_THREE, UNSET_FLOAT_G);
        }
        for (int i = 0; i < layerAlpha.length; i++) {
            if (layerAlpha[i] != UNSET_FLOAT_G) {
                setLayerAlpha(layerAlpha[i], i + 1);
            }
        }
    }

    /**
     * Passes attribute indices, not resolved values, so the delegate can read them from the array
     * itself; with a null array, the indices stay 0.
     */
    private void applyLayerGradients(TypedArray array, Theme theme) {
        int[] layerBrush = new int[3];
        if (array != null) {
            layerBrush[ZERO_VALUE] = IconAttrs.LAYER_BRUSH_ONE;
            layerBrush[ONE_VALUE] = IconAttrs.LAYER_BRUSH_TWO;
            layerBrush[TWO_VALUE] = IconAttrs.LAYER_BRUSH_THREE;
        }
        for (int i = 0; i < layerBrush.length; i++) {
            applyLayerGradient(array, layerBrush[i], i + 1, theme);
        }
    }

    /**
     * Resolves the tint color for the current drawable state, with transparent when no entry
     * matches. It returns null when the tint list or mode is missing, which removes the tint.
     */
    PorterDuffColorFilter createTintFilter(ColorStateList tint, Mode tintMode) {
        if (tint != null && tintMode != null) {
            final int color = tint.getColorForState(getState(), Color.TRANSPARENT);
            return new PorterDuffColorFilter(color, tintMode);
        }
        return null;
    }

    /**
     * Scales the existing alpha byte and keeps the RGB bits; for example, 0xFF336699 with 0.5
     * gives an alpha of (int) 127.5 = 127, so the result is 0x7F336699.
     */
    static int withAlpha(int color, float alpha) {
        final int colorAlpha = (int) (Color.alpha(color) * alpha);
        return color & 0x00FFFFFF | colorAlpha << 24;
    }

    /**
     * Any unlisted code, including the UNSET_TINT_MODE sentinel, yields the given default.
     */
    private static Mode parseTintMode(int value, Mode defaultMode) {
        switch (value) {
            case TINT_MODE_SRC_IN:
                return Mode.SRC_IN;
            case TINT_MODE_SRC_ATOP:
                return Mode.SRC_ATOP;
            case THREE_VALUE:
                return Mode.SRC_OVER;
            case TINT_MODE_MULTIPLY:
                return Mode.MULTIPLY;
            case TINT_MODE_SCREEN:
                return Mode.SCREEN;
            case TINT_MODE_ADD:
                return Mode.ADD;
            default:
                return defaultMode;
        }
    }

    /**
     * Reads the vector root: tint mode and list, the auto-mirrored flag, viewport, base size,
     * alpha and name. Invalid viewport or size values are only logged, and the fields keep the
     * values read.
     */
    private void applyRootAttributes(TypedArray array, org.xmlpull.v1.XmlPullParser parser,
            Theme theme) {
        final VectorState state = this.state;
        Mode tintMode = DEFAULT_TINT_MODE;
        state.tintMode = parseTintMode(AttributeReader
            .readEnum(array, parser, "tintMode", 6, UNSET_TINT_MODE), tintMode);

        // Index 1 of the root attribute set holds the tint color list; a missing list keeps the
        // earlier tint.
        final ColorStateList tint = array.getColorStateList(ONE_VALUE);
        if (tint != null) {
            state.tintList = tint;
        }
        state.mutated = AttributeReader.readBoolean(array, parser,
            "autoMirrored", 5, state.mutated);
        state.viewportWidth = AttributeReader.readFloat(array, parser,
            "viewportWidth", 7, state.viewportWidth);
        state.viewportHeight = AttributeReader.readFloat(array, parser,
            "viewportHeight", 8, state.viewportHeight);
        if (state.viewportWidth <= 0) {
            HnLogger.d(LOG_TAG, array.getPositionDescription()
                    + "<vector> tag requires viewportWidth > 0");
        } else if (state.viewportHeight <= 0) {
            HnLogger.d(LOG_TAG, array.getPositionDescription()
                    + "<vector> tag requires viewportHeight > 0");
        }
        // Index 3 gives the width and index 2 the height, both as pixel dimensions, with the
        // current values as defaults.
        state.baseWidth = array.getDimension(THREE_VALUE,  state.baseWidth);
        state.baseHeight = array.getDimension(TWO_VALUE, state.baseHeight);
        if (state.baseWidth <= 0) {
            HnLogger.d(LOG_TAG, array.getPositionDescription()
                    + "<vector> tag requires width > 0");
        } else if (state.baseHeight <= 0) {
            HnLogger.d(LOG_TAG, array.getPositionDescription()
                + "<vector> tag requires height > 0");
        }
        // The current alpha fraction is the default, so a missing alpha attribute leaves the
        // opacity unchanged.
        final float alpha = AttributeReader.readFloat(array, parser, "alpha",
            4, state.getAlphaFraction());
        state.setAlphaFraction(alpha);
        final String name = array.getString(ZERO_VALUE);
        if (name != null) {
            state.rootName = name;
            // The state itself is stored under the root name, so nodeMap values can be the state
            // as well as nodes; loops over nodeMap filter by type.
            state.nodeMap.put(name, state);
        }
    }

    /**
     * Maps layer indices 1, 2 and 3 to their group names; any other value yields the default group
     * name.
     */
    private String layerName(final int layerIndex) {
        String layerName;
        switch (layerIndex) {
            case FIRST_LAYER_INDEX:
                layerName = FIRST_LAYER_NAME;
                break;
            case SECOND_LAYER_INDEX:
                layerName = SECOND_LAYER_NAME;
                break;
            case THIRD_LAYER_INDEX:
                layerName = THIRD_LAYER_NAME;
                break;
            default:
                layerName = DEFAULT_LAYER_NAME;
        }
        return layerName;
    }

    /**
     * Object Vector State.
     */
    private class VectorState extends ConstantState {

        ColorStateList tintList = null;

        /**
         * Off-screen ARGB_8888 rendering of the tree, reused while the target size stays the same.
         */
        Bitmap cacheBitmap;

        /**
         * Together with cachedTintMode, cachedAlpha and cacheFlipped, this is the key isCacheValid
         * compares with the live values; updateCacheKey records it.
         */
        ColorStateList cachedTintList;

        Mode cachedTintMode;

        int cachedAlpha;

        /**
         * Set by inflation, bitmap reallocation and brush state changes to force the next
         * re-render.
         */
        boolean cacheStale;

        /**
         * Holds the auto-mirrored flag and is compared with cacheFlipped for cache validity.
         */
        boolean mutated;

        /**
         * Top of the node tree; it is never named, so nodeMap does not contain it.
         */
        GroupNode rootGroup;

        Mode tintMode = DEFAULT_TINT_MODE;

        /**
         * Overall opacity from 0 to 255; draw applies it through buildBitmapPaint.
         */
        int baseAlpha = 255;

        /**
         * Intrinsic size in pixels from the root width and height attributes, rescaled by
         * setIconDrawableSize.
         */
        float baseWidth = 0;

        float baseHeight = 0;

        /**
         * Coordinate space of the path data; drawPathNode scales it to the bitmap size, for
         * example 48 / 24 = 2 for a 24-unit viewport in a 48 px cache.
         */
        float viewportWidth = 0;

        float viewportHeight = 0;

        /**
         * Name-to-node index for named groups, paths and clip paths, plus this state under its
         * root name; the copy constructor rebuilds it for the new tree.
         */
        final ArrayMap<String, Object> nodeMap = new ArrayMap<>();

        /**
         * Paints are created lazily and reused for every path, so the build methods reset the
         * shader, alpha, color and filter on each use.
         */
        Paint bitmapPaint;

        Paint fillPaint;

        Paint strokePaint;

        /**
         * Scratch path rebuilt from path data for each path node; trimming rewrites it in place.
         */
        private Path renderPath;

        private PathMeasure pathMeasure;

        String rootName = null;

        int changingConfigs;

        /**
         * Identity transform passed as the parent matrix of the root group.
         */
        private final Matrix baseMatrix = new Matrix();

        /**
         * The current group's transform followed by the viewport-to-pixel scale; it also serves as
         * the gradient shaders' local matrix so gradients follow their path.
         */
        private final Matrix scratchMatrix = new Matrix();

        /**
         * Path mapped into bitmap pixels, used for clipping, filling and stroking.
         */
        private Path pathBuffer;

        boolean cacheFlipped;

        VectorState() {
            rootGroup = new GroupNode();
            renderPath = new Path();
            pathBuffer = new Path();
        }

        /**
         * Copies settings, paints and paths, and rebuilds the group tree, filling this state's
         * nodeMap. FullPath copies keep references to the same FillBrush objects as the source.
         * Cache fields start unset, so the first draw allocates a new bitmap.
         */
        VectorState(final VectorState source) {
            if (source != null) {
                changingConfigs = source.changingConfigs;
                if (source.fillPaint != null) {
                    fillPaint = new Paint(source.fillPaint);
                }
                if (source.strokePaint != null) {
                    strokePaint = new Paint(source.strokePaint);
                }
                tintList = source.tintList;
                tintMode = source.tintMode;
                mutated = source.mutated;
                // The GroupNode copy constructor registers each named copy in this state's map as
                // it goes.
                rootGroup = new GroupNode(source.rootGroup, nodeMap);
                renderPath = new Path(source.renderPath);
                pathBuffer = new Path(source.pathBuffer);
                baseWidth = source.baseWidth;
                baseHeight = source.baseHeight;
                viewportWidth = source.viewportWidth;
                viewportHeight = source.viewportHeight;
                changingConfigs = source.changingConfigs;
                baseAlpha = source.baseAlpha;
                rootName = source.rootName;
                // Re-registers the root name so it points to this copy and not to the source
                // state.
                if (rootName != null) {
                    nodeMap.put(rootName, this);
                }
            }
        }

        @Override
        public int getChangingConfigurations() {
            return changingConfigs;
        }

        /**
         * Maps the unit vectors (0,1) and (1,0) through the matrix and divides the absolute 2D
         * cross product, which is the area scale, by the longer mapped vector, giving the smaller
         * axis scale. For example, scale(2,3) maps them to (0,3) and (2,0): the cross product is
         * -6, and 6 / 3 = 2. A degenerate matrix gives 0.
         */
        private float computeScale(final Matrix matrix) {
            final float[] basePts = new float[] {0.0F, UNIT_FLOAT, UNIT_FLOAT, ZERO_VALUE};
            matrix.mapVectors(basePts);
            final float mag0 = (float) Math.hypot(basePts[0], basePts[1]);
            final float mag1 = (float) Math.hypot(basePts[2], basePts[3]);
            final float crossProduct = crossProduct(basePts[0], basePts[1], basePts[2], basePts[3]);
            final float maxMag = max(mag0, mag1);
            if (maxMag > 0) {
                return abs(crossProduct) / maxMag;
            } else {
                return 0;
            }
        }

        /**
         * Returns null, which means a plain bitmap draw, when opacity is full and there is no
         * filter; otherwise it reuses one filtering paint carrying the alpha and the filter.
         */
        private Paint buildBitmapPaint(ColorFilter filter) {
            if (!needsAlphaLayer() && filter == null) {
                return null;
            }
            if (bitmapPaint == null) {
                bitmapPaint = new Paint();
                bitmapPaint.setFilterBitmap(true);
            }
            bitmapPaint.setAlpha(getAlphaValue());
            bitmapPaint.setColorFilter(filter);
            return bitmapPaint;
        }

        /**
         * Configures the shared stroke paint for one path. A gradient brush gets a shader mapped
         * by scratchMatrix and the stroke alpha as paint alpha; a solid brush gets its color with
         * the alpha folded in. The width is scaled to pixels; for example, width 2, a 24 viewport
         * in a 48 px cache and an identity group give 2 × 1 × 2 = 4 px.
         */
        private Paint buildStrokePaint(final FullPath currentPath, ColorFilter filter,
            final float scaleX, final float scaleY, final float pathScale) {
            FillBrush strokeBrush = currentPath.strokeBrush;
            if (strokePaint == null) {
                strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                strokePaint.setStyle(Style.STROKE);
            }
            final Paint paint = strokePaint;
            if (currentPath.strokeLineJoin != null) {
                paint.setStrokeJoin(currentPath.strokeLineJoin);
            }
            if (currentPath.strokeLineCap != null) {
                paint.setStrokeCap(currentPath.strokeLineCap);
            }
            paint.setStrokeMiter(currentPath.strokeMiterLimit);

            if (strokeBrush.isGradient()) {
                final Shader shader = strokeBrush.createShader();
                shader.setLocalMatrix(scratchMatrix);
                paint.setShader(shader);
                paint.setAlpha(Math.round(currentPath.strokeAlpha * 255F));
            } else {
                paint.setShader(null);
                paint.setAlpha(255);
                int color = strokeBrush.getColor();
                paint.setColor(withAlpha(color, currentPath.strokeAlpha));
            }
            paint.setColorFilter(filter);
            // min of the two axis scales keeps the stroke from growing along the stretched axis
            // when the viewport is scaled unevenly.
            final float finalScale = pathScale * min(scaleX, scaleY);
            paint.setStrokeWidth(currentPath.strokeWidth * finalScale);
            return paint;
        }

        /**
         * Composes the parent matrix with the group's own transform and then draws the children in
         * order. The save and restore pair limits a clip-path's clip to the siblings after it and
         * their descendants within this group.
         */
        private void drawGroup(GroupNode currentGroup, Matrix currentMatrix, Canvas canvas, int w,
            int h, ColorFilter filter) {
            currentGroup.localMatrix.set(currentMatrix);
            currentGroup.localMatrix.preConcat(currentGroup.pivotMatrix);
            canvas.save();
            for (int i = 0; i < currentGroup.children.size(); i++) {
                BaseNode child = currentGroup.children.get(i);
                if (child instanceof GroupNode) {
                    final GroupNode childGroup = (GroupNode) child;
                    drawGroup(childGroup, currentGroup.localMatrix, canvas, w, h, filter);
                } else if (child instanceof BasePath) {
                    drawPathNode(currentGroup, (BasePath) child, canvas, w, h, filter);
                }
            }
            canvas.restore();
        }

        /**
         * Clip paths intersect the canvas clip, while full paths are trimmed if needed, then
         * filled and stroked. Paths whose group matrix collapses to zero scale are skipped.
         */
        private void drawPathNode(GroupNode currentGroup, BasePath currentPath, Canvas canvas,
            int w, int h, ColorFilter filter) {
            final float scaleX = w / viewportWidth;
            final float scaleY = h / viewportHeight;
            final Matrix pathMatrix = currentGroup.localMatrix;
            scratchMatrix.set(pathMatrix);
            scratchMatrix.postScale(scaleX, scaleY);
            // The scale is measured on the group matrix alone, because the viewport scale is
            // applied separately through scaleX and scaleY in buildStrokePaint.
            float matrixScale = computeScale(pathMatrix);
            if (matrixScale == ZERO_VALUE) {
                return;
            }

            currentPath.buildPath(renderPath);
            final Path path = renderPath;
            pathBuffer.reset();
            if (currentPath.isClipPath()) {
                // A fillType of 0 selects non-zero winding; any other value selects even-odd.
                pathBuffer.setFillType(currentPath.fillType == 0
                    ? Path.FillType.WINDING : Path.FillType.EVEN_ODD);
                pathBuffer.addPath(path, scratchMatrix);
                canvas.clipPath(pathBuffer);
            } else {
                final FullPath fullPath = (FullPath) currentPath;
                // Trim fractions are shifted by the offset and wrapped modulo 1. For example,
                // start 0.5, end 1 and offset 0 give start 0.5 and end 0, which takes the wrapping
                // branch: the segment from half the length to the end plus an empty one. With
                // offset 0.25 instead, the result is 0.75 to 1 plus 0 to 0.25.
                if (fullPath.trimPathStart != 0.0F || fullPath.trimPathEnd != UNIT_FLOAT) {
                    float start = (fullPath.trimPathStart + fullPath.trimPathOffset) % 1.0F;
                    if (pathMeasure == null) {
                        pathMeasure = new PathMeasure();
                    }
                    pathMeasure.setPath(renderPath, false);

                    final float len = pathMeasure.getLength();
                    start = start * len;
                    float end = ((fullPath.trimPathEnd + fullPath.trimPathOffset)
                        % 1.0F) * len;

                    // The trimmed segments replace the path contents; segments are appended with a
                    // moveTo, so a wrap-around becomes two contours.
                    path.reset();
                    if (start > end) {
                        pathMeasure.getSegment(start, len, path, true);
                        pathMeasure.getSegment(0, end, path, true);
                    } else {
                        pathMeasure.getSegment(start, end, path, true);
                    }
                    path.rLineTo(ZERO_VALUE, ZERO_VALUE);
                }
                pathBuffer.addPath(path, scratchMatrix);

                // The fill is drawn before the stroke, so the stroke lies on top.
                if (fullPath.fillBrush.willDraw()) {
                    drawFill(fullPath, canvas, filter);
                }

                if (fullPath.strokeBrush.willDraw()) {
                    final Paint strokePaint = buildStrokePaint(fullPath,
                        filter, scaleX, scaleY, matrixScale);
                    canvas.drawPath(pathBuffer, strokePaint);
                }
            }
        }

        /**
         * Configures the shared fill paint in the same way as the stroke paint. The fill type is
         * set on pathBuffer, which also holds the stroke geometry drawn afterwards.
         */
        private void drawFill(FullPath fullPath, Canvas canvas, ColorFilter filter) {
            FillBrush fillBrush = fullPath.fillBrush;
            if (fillPaint == null) {
                fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                fillPaint.setStyle(Style.FILL);
            }
            final Paint fillPaint = this.fillPaint;
            if (fillBrush.isGradient()) {
                final Shader shader = fillBrush.createShader();
                shader.setLocalMatrix(scratchMatrix);
                fillPaint.setShader(shader);
                fillPaint.setAlpha(Math.round(fullPath.fillAlpha * 255F));
            } else {
                fillPaint.setShader(null);
                fillPaint.setAlpha(255);
                int color = fillBrush.getColor();
                fillPaint.setColor(withAlpha(color, fullPath.fillAlpha));
            }
            fillPaint.setColorFilter(filter);
            pathBuffer.setFillType(fullPath.fillType == 0
                ? Path.FillType.WINDING : Path.FillType.EVEN_ODD);
            canvas.drawPath(pathBuffer, fillPaint);
        }

        /**
         * The cache stays valid only while it is not stale and the tint list (by identity), tint
         * mode, mirror flag and alpha all match the values recorded by updateCacheKey.
         */
        private boolean isCacheValid() {
            boolean matrixValid =
                !cacheStale
                    && cachedTintList == tintList
                    && cachedTintMode == tintMode;
            return matrixValid
                && cacheFlipped == mutated
                && cachedAlpha == getAlphaValue();
        }

        /**
         * Requires an existing bitmap; ensureBitmap checks for null before calling it.
         */
        private boolean isSameSize(int targetW, int targetH) {
            return targetW == cacheBitmap.getWidth() && targetH == cacheBitmap.getHeight();
        }

        private void ensureBitmap(int targetW, int targetH) {
            if (cacheBitmap == null || !isSameSize(targetW, targetH)) {
                cacheBitmap = Bitmap.createBitmap(targetW, targetH, Bitmap.Config.ARGB_8888);
                cacheStale = true;
            }
        }

        /**
         * Clears the previous frame and then renders without a filter, because the tint or color
         * filter is applied when the bitmap is drawn.
         */
        private void renderToCache(int targetW, int targetH) {
            cacheBitmap.eraseColor(Color.TRANSPARENT);
            final Canvas cachedCanvas = new Canvas(cacheBitmap);
            drawToCanvas(cachedCanvas, targetW, targetH, null);
        }

        private boolean needsAlphaLayer() {
            return getAlphaValue() < 255;
        }

        private void updateCacheKey() {
            cacheFlipped = mutated;
            cachedTintList = tintList;
            cachedTintMode = tintMode;
            cachedAlpha = getAlphaValue();
            cacheStale = false;
        }

        /**
         * For example, 0.5 gives (int) 127.5 = 127.
         */
        public void setAlphaFraction(final float fraction) {
            setAlphaValue((int) (fraction * 255f));
        }

        public void setAlphaValue(int alpha) {
            baseAlpha = alpha;
        }

        public void drawToCanvas(Canvas canvas, int destW, int destH, ColorFilter filter) {
            drawGroup(rootGroup, baseMatrix, canvas, destW, destH, filter);
        }

        public void drawCachedBitmap(Canvas canvas, ColorFilter filter, final Rect bounds) {
            final Paint bitmapPaint = buildBitmapPaint(filter);
            canvas.drawBitmap(cacheBitmap, null, bounds, bitmapPaint);
        }

        /**
         * The new drawable shares this state object until it is mutated.
         */
        @Override
        public Drawable newDrawable() {
            return new HnIconVectorDrawable(this);
        }

        /**
         * Updates the brushes of direct FullPath children of named groups only, so paths directly
         * under the root group or in unnamed groups are not updated. The non-short-circuit
         * operator visits every group, and any change marks the cache stale.
         */
        public boolean updateStateColors(final int[] stateSet) {
            boolean isNeedUpdate = false;
            Set<Entry<String, Object>> entryValue = nodeMap.entrySet();
            for (Entry<String, Object> entry : entryValue) {
                if (entry.getValue() instanceof GroupNode) {
                    isNeedUpdate |= ((GroupNode) entry.getValue())
                        .updateStateColors(stateSet);
                }
            }
            cacheStale |= isNeedUpdate;
            return isNeedUpdate;
        }

        public float getAlphaFraction() {
            return getAlphaValue() / 255.0F;
        }

        public int getAlphaValue() {
            return baseAlpha;
        }

        /**
         * Covers the same scope as updateStateColors: direct FullPath children of named groups.
         */
        public boolean hasStatefulNodes() {
            boolean hasStatefulNodes = false;
            Set<Entry<String, Object>> entryValue = nodeMap.entrySet();
            for (Entry<String, Object> entry : entryValue) {
                if (entry.getValue() instanceof GroupNode) {
                    hasStatefulNodes |= ((GroupNode) entry
                            .getValue()).hasStatefulChild();
                }
            }
            return hasStatefulNodes;
        }

        @Override
        public Drawable newDrawable(final Resources res) {
            return new HnIconVectorDrawable(this);
        }

        /**
         * 2D cross product, the determinant of the two vectors (v1,v2) and (v3,v4).
         */
        private float crossProduct(float v1, float v2, float v3, float v4) {
            return v1 * v4 - v2 * v3;
        }
    }

    /**
     * Base Node.
     */
    private abstract static class BaseNode {
    }

    /**
     * GroupNode.
     */
    public static class GroupNode extends BaseNode {

        /**
         * Recomputed on each draw as the parent matrix times pivotMatrix, then used by this
         * group's paths and subgroups.
         */
        final Matrix localMatrix = new Matrix();

        /**
         * Children in document order, which is also draw order.
         */
        final ArrayList<BaseNode> children = new ArrayList<>();

        float rotation = 0.0F;

        private float pivotX = 0.0F;

        private float pivotY = 0.0F;

        private float scaleX = UNIT_FLOAT;

        private float scaleY = UNIT_FLOAT;

        private float translateX = 0.0F;

        private float translateY = 0.0F;

        private int[] stateColors;

        int changingConfigs;

        private String groupName = null;

        /**
         * The group's own transform built from pivot, scale, rotation and translation by
         * updateMatrix.
         */
        final Matrix pivotMatrix = new Matrix();

        GroupNode() {
        }

        /**
         * Deep-copies the subtree, recreating each path and group and registering named copies in
         * the given map. Any node that is not a group, FullPath or ClipPath throws. localMatrix is
         * not copied, since drawGroup recomputes it.
         */
        GroupNode(final GroupNode group,
            final ArrayMap<String, Object> map) {
            rotation = group.rotation;
            pivotX = group.pivotX;
            pivotY = group.pivotY;
            scaleX = group.scaleX;
            scaleY = group.scaleY;
            translateX = group.translateX;
            translateY = group.translateY;
            stateColors = group.stateColors;
            groupName = group.groupName;
            changingConfigs = group.changingConfigs;
            if (groupName != null) {
                map.put(groupName, this);
            }
            pivotMatrix.set(group.pivotMatrix);
            final ArrayList<BaseNode> children = group.children;
            for (int i = 0; i < children.size(); i++) {
                final BaseNode copyNode = children.get(i);
                if (copyNode instanceof GroupNode) {
                    final GroupNode copyGroup = (GroupNode) copyNode;
                    this.children.add(new GroupNode(copyGroup, map));
                } else {
                    BasePath newPath;
                    if (copyNode instanceof FullPath) {
                        newPath = new FullPath((FullPath) copyNode);
                    } else if (copyNode instanceof ClipPath) {
                        newPath = new ClipPath((ClipPath) copyNode);
                    } else {
                        throw new IllegalStateException("Unknown object in the tree!");
                    }
                    this.children.add(newPath);
                    if (newPath.name != null) {
                        map.put(newPath.name, newPath);
                    }
                }
            }
        }

        /**
         * Moves the pivot to the origin, scales, rotates, then moves back and adds the
         * translation. For example, with pivot (12,12) and rotation 90, the point (12,0) goes to
         * (0,-12), rotates to (12,0) and ends at (24,12).
         */
        private void updateMatrix() {
            pivotMatrix.reset();
            pivotMatrix.postTranslate(-pivotX, -pivotY);
            pivotMatrix.postScale(scaleX, scaleY);
            pivotMatrix.postRotate(rotation, ZERO_VALUE, ZERO_VALUE);
            pivotMatrix.postTranslate(translateX + pivotX, translateY + pivotY);
        }

        /**
         * Name, pivotX and pivotY are read by index (0, 1 and 2), while rotation, scale and
         * translation go through AttributeReader with their current values as defaults. The matrix
         * is rebuilt afterwards so the new values take effect.
         */
        private void parseGroupAttributes(TypedArray array, org.xmlpull.v1.XmlPullParser parser) {

            stateColors = null;
            rotation = AttributeReader.readFloat(array, parser, "rotation",
                5, rotation);
            pivotX = array.getFloat(ONE_VALUE, pivotX);
            pivotY = array.getFloat(TWO_VALUE, pivotY);
            scaleX = AttributeReader.readFloat(array, parser, "scaleX",
                THREE_VALUE, scaleX);
            scaleY = AttributeReader.readFloat(array, parser, "scaleY",
                4, scaleY);
            translateX = AttributeReader.readFloat(array, parser, "translateX",
                6, translateX);
            translateY = AttributeReader.readFloat(array, parser, "translateY",
                7, translateY);
            final String groupNam = array.getString(ZERO_VALUE);
            if (groupNam != null) {
                groupName = groupNam;
            }
            updateMatrix();
        }

        public String getGroupName() {
            return groupName;
        }

        public void inflateGroup(Resources resources, AttributeSet attributes,
            Theme theme, org.xmlpull.v1.XmlPullParser parser) {
            final TypedArray group = AttributeReader.readAttributes(resources, theme, attributes,
                    VectorStyleable.GROUP_ATTRS);
            parseGroupAttributes(group, parser);
            group.recycle();
        }

        /**
         * Checks only direct FullPath children; nested groups are reached through their own
         * nodeMap entries when they are named.
         */
        public boolean hasStatefulChild() {
            for (int i = 0; i < children.size(); i++) {
                BaseNode childItem = children.get(i);
                if (!(childItem instanceof FullPath)) {
                    continue;
                }
                FullPath fullPath = (FullPath)childItem;
                if (fullPath.hasStatefulBrush()) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Non-short-circuit OR so every child's brushes are updated even after one reports a
         * change.
         */
        public boolean updateStateColors(int[] stateSet) {
            boolean needRedraw = false;
            for (int i = 0; i < children.size(); i++) {
                BaseNode childItem = children.get(i);
                if (childItem instanceof FullPath) {
                    FullPath fullPath = (FullPath) childItem;
                    needRedraw |= fullPath.updateStateColors(stateSet);
                }
            }
            return needRedraw;
        }
    }

    /**
     * Base Path.
     */
    private static class BasePath extends BaseNode {

        /**
         * Parsed segments; null when no path data was read, in which case buildPath leaves the
         * target empty.
         */
        protected PathDataParser.PathSegment[] pathData = null;

        String name;

        int changingConfigs;

        /**
         * 0 means non-zero winding, and any other value means even-odd, both for fills and clips.
         */
        int fillType = 0;

        BasePath() {
        }

        BasePath(final BasePath copy) {
            name = copy.name;
            changingConfigs = copy.changingConfigs;
            pathData = PathDataParser.copyOf(copy.pathData);
        }

        /**
         * Resets the target first, so a reused scratch path never keeps segments from an earlier
         * node.
         */
        public void buildPath(Path pathTarget) {
            pathTarget.reset();
            if (pathData != null) {
                PathDataParser.PathSegment.applyTo(pathData, pathTarget);
            }
        }

        public String getName() {
            return name;
        }

        /**
         * drawPathNode treats every path that returns false here as a FullPath and casts it.
         */
        public boolean isClipPath() {
            return false;
        }
    }

    /**
     * Clip Path.
     */
    private static class ClipPath extends BasePath {

        ClipPath() {
            super();
        }

        ClipPath(final ClipPath copy) {
            super(copy);
        }

        @Override
        public boolean isClipPath() {
            return true;
        }

        /**
         * Index 0 holds the name, index 1 the path data and index 2 the fill type, which defaults
         * to winding.
         */
        private void parseClipAttributes(TypedArray array, org.xmlpull.v1.XmlPullParser parser) {
            final String pathName = array.getString(ZERO_VALUE);
            if (pathName != null) {
                name = pathName;
            }
            final String pathData = array.getString(ONE_VALUE);
            if (pathData != null) {
                this.pathData = PathDataParser.parse(pathData);
            }
            fillType = AttributeReader.readEnum(array, parser, "fillType", TWO_VALUE,
                0);
        }

        @SuppressLint("RestrictedApi")
        public void inflateClipPath(Resources resources, AttributeSet attributes,
            Theme theme, org.xmlpull.v1.XmlPullParser parser) {
            // Without a pathData attribute nothing is read, but parseChildren still adds the
            // unnamed, empty clip path to its group.
            if (!AttributeReader.hasAttribute(parser, "pathData")) {
                return;
            }
            TypedArray clipPath = AttributeReader.readAttributes(resources,
                theme, attributes, VectorStyleable.CLIP_PATH_ATTRS);
            parseClipAttributes(clipPath, parser);
            clipPath.recycle();
        }
    }

    /**
     * Full Path.
     */
    private static class FullPath extends BasePath {

        private int[] stateColors;

        /**
         * Brushes are held by reference and shared by copies made through the copy constructor.
         */
        FillBrush strokeBrush;

        FillBrush fillBrush;

        /**
         * Width in viewport units; buildStrokePaint converts it to pixels.
         */
        float strokeWidth = 0.0F;

        float strokeAlpha = 1.0F;

        float fillAlpha = 1.0F;

        /**
         * Trim start, end and offset are fractions of the path length and are used only when start
         * is not 0 or end is not 1.
         */
        float trimPathStart = 0.0F;

        float trimPathEnd = 1.0F;

        float trimPathOffset = 0.0F;

        Paint.Cap strokeLineCap = Paint.Cap.BUTT;

        Paint.Join strokeLineJoin = Paint.Join.MITER;

        float strokeMiterLimit = 4.0F;

        FullPath() {
        }

        /**
         * Maps the strokeLineCap enum codes 0, 1 and 2; any other code, including the unset
         * sentinel, keeps the given default.
         */
        private Paint.Cap parseLineCap(int value, Paint.Cap defaultCap) {
            switch (value) {
                case CAP_BUTT_VALUE:
                    return Paint.Cap.BUTT;
                case CAP_ROUND_VALUE:
                    return Paint.Cap.ROUND;
                case CAP_SQUARE_VALUE:
                    return Paint.Cap.SQUARE;
                default:
                    return defaultCap;
            }
        }

        /**
         * Maps strokeLineJoin codes 0, 1 and 2 to miter, round and bevel; other codes keep the
         * given default.
         */
        private Paint.Join parseLineJoin(int value, Paint.Join defaultJoin) {
            switch (value) {
                case 0:
                    return Paint.Join.MITER;
                case 1:
                    return Paint.Join.ROUND;
                case 2:
                    return Paint.Join.BEVEL;
                default:
                    return defaultJoin;
            }
        }

        /**
         * Without a pathData attribute, it returns before reading anything, leaving the name, path
         * data and both brushes unset. Otherwise each value is read by index, with the current
         * field as the default: name 0, fill 1, data 2, stroke 3, width 4, trim 5 to 7, cap 8,
         * join 9, miter 10, stroke alpha 11, fill alpha 12 and fill type 13.
         */
        private void parsePathAttributes(TypedArray array, org.xmlpull.v1.XmlPullParser parser, Theme theme) {

            stateColors = null;
            if (!AttributeReader.hasAttribute(parser, "pathData")) {
                return;
            }

            final String pathName = array.getString(ZERO_VALUE);
            if (pathName != null) {
                name = pathName;
            }
            final String pathData = array.getString(TWO_VALUE);
            if (pathData != null) {
                this.pathData = PathDataParser.parse(pathData);
            }

            fillBrush = AttributeReader.readBrush(array, parser, ZERO_VALUE,
                ONE_VALUE, "fillColor");
            fillAlpha = AttributeReader.readFloat(array, parser, "fillAlpha",
                12, fillAlpha);
            strokeLineCap = parseLineCap(AttributeReader.readEnum(array, parser, "strokeLineCap",
                    8, UNSET_ATTR_A), strokeLineCap);
            strokeLineJoin = parseLineJoin(AttributeReader.readEnum(array, parser, "strokeLineJoin",
                    9, UNSET_ATTR_A), strokeLineJoin);
            strokeMiterLimit = AttributeReader.readFloat(array, parser, "strokeMiterLimit",
                10, strokeMiterLimit);
            strokeBrush = AttributeReader.readBrush(array, parser, ZERO_VALUE,
                THREE_VALUE, "strokeColor");
            strokeAlpha = AttributeReader.readFloat(array, parser, "strokeAlpha",
                11, strokeAlpha);

            strokeWidth = AttributeReader.readFloat(array, parser, "strokeWidth",
                4, strokeWidth);
            trimPathEnd = AttributeReader.readFloat(array, parser, "trimPathEnd",
                6, trimPathEnd);
            trimPathOffset = AttributeReader.readFloat(array, parser, "trimPathOffset",
                7, trimPathOffset);
            trimPathStart = AttributeReader.readFloat(array, parser, "trimPathStart",
                5, trimPathStart);
            fillType = AttributeReader.readEnum(array, parser, "fillType",
                13, fillType);
        }

        /**
         * Copies all drawing settings; the two brush objects are shared with the source, not
         * duplicated.
         */
        FullPath(final FullPath copy) {
            super(copy);
            stateColors = copy.stateColors;
            strokeBrush = copy.strokeBrush;
            strokeWidth = copy.strokeWidth;
            strokeAlpha = copy.strokeAlpha;
            fillBrush = copy.fillBrush;
            fillType = copy.fillType;
            fillAlpha = copy.fillAlpha;
            trimPathStart = copy.trimPathStart;
            trimPathEnd = copy.trimPathEnd;
            trimPathOffset = copy.trimPathOffset;
            strokeLineCap = copy.strokeLineCap;
            strokeLineJoin = copy.strokeLineJoin;
            strokeMiterLimit = copy.strokeMiterLimit;
        }

        /**
         * The fill alpha multiplies the brush color's alpha for solid fills and becomes the paint
         * alpha for gradients.
         */
        void setFillAlpha(float alpha) {
            fillAlpha = alpha;
        }

        void setFillColor(final int color) {
            fillBrush.setColor(color);
        }

        public void setFillStateColor(final ColorStateList list) {
            fillBrush.setStateColors(list);
        }

        void setFillBrush(FillBrush brush) {
            fillBrush = brush;
        }

        public void inflatePath(Resources resources, AttributeSet attributes,
            Theme theme, org.xmlpull.v1.XmlPullParser parser) {

            final TypedArray array = AttributeReader.readAttributes(resources, theme,
                    attributes, VectorStyleable.PATH_ATTRS);
            parsePathAttributes(array, parser, theme);
            array.recycle();
        }

        /**
         * Both brushes are dereferenced, so both must have been set by parsePathAttributes.
         */
        public boolean hasStatefulBrush() {
            return fillBrush.isStateful() || strokeBrush.isStateful();
        }

        /**
         * The non-short-circuit OR makes sure the stroke brush is updated even when the fill brush
         * already reported a change.
         */
        public boolean updateStateColors(int[] stateSet) {
            boolean needRedraw = fillBrush.updateState(stateSet);
            needRedraw |= strokeBrush.updateState(stateSet);
            return needRedraw;
        }
    }

}
