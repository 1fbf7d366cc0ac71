/*
 * Builds a card by inflating one of three template layouts, chosen by the hncard_type XML
 * attribute, into this FrameLayout, then inflating caller-supplied layouts into the template's
 * slot groups named by the hncard_layout_* attributes. The constructor runs initAttributes,
 * inflateTemplate and then, when inflation produced a child, caches the slot groups and message
 * views before applyLayoutStyle. Only type 1 gets further work: area visibility from the hide
 * flags, message indents that depend on whether the icon area shows, and a posted pass that
 * resizes the message text and the text area and rescales the latter's children once widths exist.
 * setCornerRadius, called from outside, derives the padding from the radius and, for type 1, clips
 * the icon area to a concentric rounded corner.
 */
package com.hihonor.uikit.hncardpattern.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Outline;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import app.welrarex.HnLogger;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Template for card ui, contains icon/title/illustration/message/operation areas.
 */
@RemoteViews.RemoteView
public final class HnCardLayout extends FrameLayout {
    private static final String TAG = "HnCardTemplate";

    private static final String NAMESPACE = "http://schemas.android.com/apk/res-auto";

    private static final String NAMESPACEANDROID = "http://schemas.android.com/apk/res/androidhnext";

    private static final int MESSAGE_TAG_ONE_MAX_EMS_WITH_ICON = 4;

    private static final int MESSAGE_TAG_ONE_MAX_EMS_WITHOUT_ICON = 8;

    /**
     * Passed to setMaxEms on the first message text of a type 1 card: this value when the icon
     * area is visible, maxEmsWithoutIcon otherwise.
     */
    private int maxEmsWithIcon = MESSAGE_TAG_ONE_MAX_EMS_WITH_ICON;

    private int maxEmsWithoutIcon = MESSAGE_TAG_ONE_MAX_EMS_WITHOUT_ICON;

    /**
     * Offset handed to setMessagesArea when avoidArea is set; otherwise 0 is used.
     */
    private int messageOffset = 0;

    /**
     * Pairs each template slot id with the XML attribute that names the layout to inflate into
     * that slot; inflateTemplate walks the list, and a slot missing from the chosen template is
     * skipped.
     */
    private List<CardItem> cardItems = new ArrayList<CardItem>() {
        {
            add(new CardItem(CardIds.a, "hncard_layout_icon"));
            add(new CardItem(CardIds.g, "hncard_layout_title"));
            add(new CardItem(CardIds.b, "hncard_layout_illustration"));
            add(new CardItem(CardIds.c, "hncard_layout_message"));
            add(new CardItem(CardIds.d, "hncard_layout_operation"));
            add(new CardItem(CardIds.e, "hncard_layout_operation_bottom"));
            add(new CardItem(CardIds.f, "hncard_layout_operation_bottom_2"));
        }
    };

    // layout resource id
    private int layoutResource;

    // default inner padding read from resources
    private float topInset = 0.0f;

    private float iconSize;

    /**
     * Lower bound for the top padding applied in setCornerRadius.
     */
    private int topPadding;

    /**
     * Type 1 only, default true: in cut mode a true value keeps an already visible message area
     * and false hides it; outside cut mode only a false value acts, forcing the area visible.
     */
    private boolean messageHidden;

    // whether the icon area gets a corner concentric with the card corner
    private boolean iconDynamicCorner = true;

    /**
     * Comma-separated view id names from hncard_crop_view; the posted pass in applyLayoutStyle
     * shows or hides each view they resolve to.
     */
    private String cropViewIds;

    /**
     * Type 1 flag that selects between the two visibility schemes in updateAreaVisibility and the
     * two sizing paths in adjustMessageChild; it also makes crop views GONE instead of VISIBLE.
     */
    private boolean cutMode = false;

    private Path clipPath = new Path();

    /**
     * When true, the posted pass sizes the messages with messageOffset instead of 0.
     */
    private boolean avoidArea = false;

    /**
     * One template slot: the id of its ViewGroup and the attribute holding the layout reference to
     * inflate into it.
     */
    private static final class CardItem {
        public int viewId;

        public String attrName;

        CardItem(int viewId, String attrName) {
            this.viewId = viewId;
            this.attrName = attrName;
        }
    }

    private Context context;

    /**
     * Its layout params must be LinearLayout.LayoutParams, since applyLayoutStyle and
     * expandMessageArea cast them to set the weight; its parent's edges bound the message text
     * width.
     */
    private ViewGroup textArea;

    /**
     * Must sit in a RelativeLayout, as its params are cast to RelativeLayout.LayoutParams for the
     * start margin and the START_OF rule.
     */
    private ViewGroup messageArea;

    private ViewGroup operationArea;

    private ViewGroup operationBottomArea;

    private ViewGroup operationBottomArea2;

    private ViewGroup iconArea;

    private View textView1;

    private TextView textView2;

    private View textView3;

    /**
     * Tagged child of the message area; both message sizing paths set it GONE.
     */
    private View avoView;

    /**
     * Starts as the truncated inset; setCornerRadius replaces it with the extra padding the radius
     * needs beyond that inset.
     */
    private int innerPadding;

    private int contentPadding;

    /**
     * Same inset dimension as innerPadding's start value, used as start padding and margin when
     * the icon area is gone and as the gap in the message width math.
     */
    private int leftOffset;

    /**
     * Start margin of the message area when no icon area shows.
     */
    private int messageIndent;

    /**
     * Last radius given to setCornerRadius, returned by getInnerRadius.
     */
    private float cornerRadius;

    /**
     * hncard_type value; 0, 1 and 2 pick a template, and only 1 enables the style pass and icon
     * corner clipping.
     */
    private int layoutType;

    /**
     * Flag for the icon area, under the same rule as messageHidden.
     */
    private boolean headHidden;

    private boolean headOperReduce;

    /**
     * Flag for the operation area, under the same rule as messageHidden; when true,
     * shrinkMessageArea does nothing.
     */
    private boolean operationHidden;

    public HnCardLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HnCardLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    /**
     * Order matters: initAttributes sets layoutResource and the flags that inflateTemplate and
     * applyLayoutStyle read, and the area lookups need the inflated child.
     */
    public HnCardLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
        initAttributes(context, attrs);
        inflateTemplate(context, attrs, this);
        // Lookups start from the first child, so none of this runs if inflation added no child;
        // the message area must be found, as the tag lookups below search inside it.
        if (getChildAt(0) != null) {
            iconArea = (ViewGroup) getChildAt(0).findViewById(CardIds.a);
            messageArea = (ViewGroup) getChildAt(0).findViewById(CardIds.c);
            textArea = (ViewGroup) getChildAt(0).findViewById(CardIds.b);
            operationArea = (ViewGroup) getChildAt(0).findViewById(CardIds.d);
            operationBottomArea = (ViewGroup) getChildAt(0).findViewById(CardIds.e);
            operationBottomArea2 = (ViewGroup) getChildAt(0).findViewById(CardIds.f);
            // The message texts and avoView are found by tag, not by id.
            textView1 = messageArea.findViewWithTag("hncard_view_message_text_1");
            textView2 = (TextView) messageArea.findViewWithTag("hncard_view_message_text_2");
            textView3 = messageArea.findViewWithTag("hncard_view_message_text_3");
            avoView = messageArea.findViewWithTag("hncard_avoview");
            applyLayoutStyle();
        }
    }

    public String getHonorWidgetName() {
        return "com.hihonor.uikit.hncardpattern.widget.HnCardLayout";
    }

    /**
     * Reads only XML attributes and dimension resources; a layoutType other than 0, 1 or 2 leaves
     * layoutResource at 0.
     */
    private void initAttributes(Context context, AttributeSet attrs) {
        Resources res = context.getResources();
        String pkgName = context.getPackageName();
        HnLogger.info(TAG, "initResource resources = " + res + " pkg = " + pkgName);
        layoutType = attrs.getAttributeIntValue(NAMESPACE, "hncard_type", -1);
        // -1 means the app namespace did not set the type, so the fallback namespace is tried.
        if (layoutType == -1) {
            layoutType = attrs.getAttributeIntValue(NAMESPACEANDROID, "hncard_type", -1);
        }
        // The flag ends true only if neither namespace sets it false; once the first lookup gives
        // false, the second is skipped.
        iconDynamicCorner = attrs.getAttributeBooleanValue(
            NAMESPACE, "hncard_is_icon_need_dynamic_corner", true);
        if (iconDynamicCorner) {
            iconDynamicCorner = attrs.getAttributeBooleanValue(
                NAMESPACEANDROID, "hncard_is_icon_need_dynamic_corner", true);
        }
        HnLogger.info(TAG, "initResource mLayoutType = " + layoutType
            + " mIsIconNeedDynamicCorner: " + iconDynamicCorner);

        switch (layoutType) {
            case 0:
                layoutResource = CardLayouts.TEMPLATE_TYPE_0;
                break;
            case 1:
                layoutResource = CardLayouts.TEMPLATE_TYPE_1;
                break;
            case 2:
                layoutResource = CardLayouts.TEMPLATE_TYPE_2;
                break;
            default:
                break;
        }
        // The inset is read once as a float and truncated for innerPadding and leftOffset, e.g.
        // 12.5 px gives 12.
        topInset = res.getDimension(CardDimens.INNER_PADDING);
        iconSize = res.getDimension(CardDimens.ICON_SIZE);
        innerPadding = (int) topInset;
        contentPadding = (int) res.getDimension(CardDimens.CONTENT_PADDING);
        messageIndent = (int) res.getDimension(CardDimens.MESSAGE_MARGIN_START);
        leftOffset = (int) res.getDimension(CardDimens.INNER_PADDING);
        // The hide, reduce, cut-mode, avoid and crop attributes are read only for type 1 and only
        // from the app namespace; other types keep the field defaults.
        if (layoutType == 1) {
            headHidden = attrs.getAttributeBooleanValue(NAMESPACE, "hncard_head_ishide", true);
            operationHidden = attrs.getAttributeBooleanValue(NAMESPACE, "hncard_operation_ishide", true);
            messageHidden = attrs.getAttributeBooleanValue(NAMESPACE, "hncard_msg_ishide", true);
            headOperReduce = attrs.getAttributeBooleanValue(NAMESPACE, "hncard_head_oper_reduce", false);
            cutMode = attrs.getAttributeBooleanValue(NAMESPACE, "hncard_cutmode", false);
            avoidArea = attrs.getAttributeBooleanValue(NAMESPACE, "hncard_is_avoarea_avo", false);
            cropViewIds = attrs.getAttributeValue(NAMESPACE, "hncard_crop_view");
        }
    }

    /**
     * With this as root and attach true, LayoutInflater adds the template to the card and returns
     * the root, so view is the card itself and the slot lookups search the whole card.
     */
    private View inflateTemplate(Context context, AttributeSet attrs, ViewParent viewparent) {
        LayoutInflater inflater = LayoutInflater.from(context).cloneInContext(context);
        View view =  inflater.inflate(layoutResource, this);
        // The parent argument must be a ViewGroup and a template must have been chosen; either
        // failure throws.
        if (!(viewparent instanceof ViewGroup)) {
            throw new IllegalStateException("HnCardTemplate must have a non-null ViewGroup viewParent");
        }
        if (layoutResource == Resources.ID_NULL) {
            throw new IllegalArgumentException("HnCardTemplate must have a valid layoutResource");
        }
        // A slot absent from the template is skipped; otherwise its layout attribute is looked up
        // in the app namespace, then the fallback, and 0 means the caller gave no layout.
        for (CardItem item : cardItems) {
            ViewGroup viewGroup = view.findViewById(item.viewId);
            if (viewGroup == null) {
                continue;
            }
            int attrResValue = attrs.getAttributeResourceValue(
                NAMESPACE, item.attrName, 0);
            if (attrResValue == 0) {
                attrResValue = attrs.getAttributeResourceValue(
                    NAMESPACEANDROID, item.attrName, 0);
            }
            if (attrResValue == 0) {
                continue;
            }
            // The slot layout gets params from the slot but is added explicitly, and the slot is
            // made visible so later visibility checks treat it as filled.
            viewGroup.addView(inflater.inflate(attrResValue, viewGroup, false));
            viewGroup.setVisibility(VISIBLE);
        }
        return view;
    }

    /**
     * Puts the offset on the start side: the left padding in LTR, the right padding in RTL, where
     * the left padding is also cleared; missing or non-visible groups are left alone.
     */
    private void setStartPadding(ViewGroup viewGroup, int leftoffset) {
        if (viewGroup == null || viewGroup.getVisibility() != View.VISIBLE) {
            return;
        }
        if (context.getResources().getConfiguration().getLayoutDirection()
                == View.LAYOUT_DIRECTION_LTR) {
            viewGroup.setPadding(leftoffset, viewGroup.getPaddingTop(),
                viewGroup.getPaddingEnd(), viewGroup.getPaddingBottom());
        } else {
            viewGroup.setPadding(0, viewGroup.getPaddingTop(),
                leftoffset, viewGroup.getPaddingBottom());
        }
    }

    /**
     * Retrieve the inner padding of this layout.
     *
     * @return Inner padding in pixels.
     */
    public int getInnerPadding() {
        // Before any setCornerRadius call innerPadding still holds the truncated inset, so an
        // inset of 12 px gives 24.
        return (int) (innerPadding + topInset);
    }

    /**
     * Retrieve the inner radius of this layout.
     *
     * @return Inner radius in pixels.
     */
    public float getInnerRadius() {
        return cornerRadius;
    }

    @Override
    protected int getSuggestedMinimumHeight() {
        // Returns only the view's own minimum height, leaving out the background's minimum that
        // the default implementation also weighs.
        return getMinimumHeight();
    }

    /**
     * Assign radius for this layout.
     *
     * @param radius Corner radius in pixels.
     */
    public void setCornerRadius(float radius) {
        cornerRadius = radius;
        // Padding grows only when half the radius exceeds the inset: inset 12 and radius 40 give
        // max(12, 20) - 12 = 8, while radius 16 gives 0.
        innerPadding = (int) (Math.max(topInset, radius * 0.5f) - topInset);
        // Top padding is at least topPadding; the other three sides get innerPadding.
        setPadding(innerPadding, Math.max(innerPadding, topPadding), innerPadding, innerPadding);
        HnLogger.debug(TAG, "setCornerRadius : radius = "
            + radius + " mInnerPadding = " + innerPadding
            + " real top padding =  " + Math.max(innerPadding, topPadding));

        // mInnerRadius = mCornerRadius - mInnerPadding - top-space
        float concentricRadius = radius - innerPadding - topInset;
        // Continuing the example, radius 40 yields 40 - 8 - 12 = 20 for the icon corner; a result
        // of 0 or less, e.g. radius 10 with inset 12, skips the corner, as does a false
        // iconDynamicCorner.
        if (!iconDynamicCorner || !(concentricRadius > 0.0f)) {
            return;
        }
        setConcentricCorner(concentricRadius);
    }

    /**
     * Runs once from the constructor and only for type 1; the immediate steps use flags and
     * visibility, while the width-dependent sizing is posted.
     */
    private void applyLayoutStyle() {
        if (layoutType != 1) {
            return;
        }

        if (textArea != null && operationArea != null) {
            if (textArea.getVisibility() == View.VISIBLE) {
                // With a visible text area and a hidden operation area, weight 0 stops the text
                // area from taking the remaining width.
                if (operationHidden && operationArea.getVisibility() != View.VISIBLE) {
                    LinearLayout.LayoutParams params =
                        (LinearLayout.LayoutParams) textArea.getLayoutParams();
                    params.weight = 0;
                    textArea.setLayoutParams(params);
                }
            } else {
                // Without a text area, the operation area fills its parent's height and the parent
                // gets the inset as top padding.
                ViewGroup mParent = (ViewGroup) operationArea.getParent();
                mParent.setPadding(0, (int) topInset, 0, 0);
                ViewGroup.LayoutParams lp = operationArea.getLayoutParams();
                lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                operationArea.setLayoutParams(lp);
            }
        }
        // Visibility must be settled before the icon check below, which picks the indent scheme.
        updateAreaVisibility();
        HnLogger.info(TAG, iconArea.getVisibility() + "mIconArea.getVisibility()");
        // With an icon, the message area and the bottom operation area get no start offset;
        // without one, both are indented by leftOffset and the message area also gets
        // messageIndent as start margin.
        if (iconArea.getVisibility() == View.VISIBLE) {
            HnLogger.info(TAG, "4x1 card with icon area");
            // Only a visible TextView gets the ems limit, since textView1 may be another view
            // type.
            if (textView1 instanceof TextView) {
                if (textView1.getVisibility() == VISIBLE) {
                    HnLogger.info(TAG, "textView1 character limit : " + MESSAGE_TAG_ONE_MAX_EMS_WITH_ICON);
                    ((TextView) textView1).setMaxEms(maxEmsWithIcon);
                }
            }
            HnLogger.info(TAG, "mIsHeaderArea ：" + headHidden);
            setStartPadding(messageArea,0);
            setOpeBottomAreaMargin(0);
        } else {
            ((RelativeLayout.LayoutParams) messageArea.getLayoutParams()).setMarginStart(messageIndent);
            HnLogger.info(TAG, "4x1 card without icon area, set indent for message area");
            setStartPadding(messageArea, leftOffset);
            setOpeBottomAreaMargin(leftOffset);
            if (textView1 instanceof TextView) {
                if (textView1.getVisibility() == VISIBLE) {
                    ((TextView) textView1).setMaxEms(maxEmsWithoutIcon);
                    HnLogger.info(TAG, "textView1 character limit : 9");
                }
            }
        }
        // Positions and measured widths are still zero during construction, so this work is posted
        // to the UI thread; View.post holds it until attachment if the view is not attached yet.
        messageArea.post(
            new Runnable() {
                @Override
                public void run() {
                    // Crop views are handled before message sizing; an empty list skips them,
                    // while names that resolve to 0 stay in the list.
                    if (cropViewIds != null) {
                        String[] strings = cropViewIds.split(",");
                        List<Integer> resIds = resolveIds(strings);
                        if (resIds.size() > 0) {
                            setViewsVisibility(resIds);
                        }
                    }
                    if (avoidArea) {
                        setMessagesArea(messageOffset);
                    } else {
                        setMessagesArea(0);
                    }
                }
            }
        );
    }

    /**
     * Cut mode only touches areas that are already visible, mapping a true flag to VISIBLE and
     * false to GONE, e.g. a visible icon area with headHidden false becomes GONE. Otherwise the
     * message area is anchored before the text area's parent and only false flags act, forcing
     * their areas VISIBLE.
     */
    private void updateAreaVisibility() {
        if (cutMode) {
            if (iconArea.getVisibility() == View.VISIBLE) {
                setVisible(iconArea, headHidden);
            }
            if (operationArea.getVisibility() == View.VISIBLE) {
                setVisible(operationArea, operationHidden);
            }
            if (messageArea.getVisibility() == View.VISIBLE) {
                setVisible(messageArea, messageHidden);
            }
        } else {
            setMsgAreaRealtive(((ViewGroup) textArea.getParent()).getId());
            if (!headHidden) {
                setVisible(iconArea, true);
            }
            if (!operationHidden) {
                setVisible(operationArea, true);
            }
            if (!messageHidden) {
                setVisible(messageArea, true);
            }
        }
    }

    /**
     * False maps to GONE, so a hidden area gives up its space instead of leaving a blank.
     */
    private void setVisible(ViewGroup view, boolean vis) {
        if (vis) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * In cut mode every found crop view is hidden, otherwise each is shown; ids that match no view
     * in this card are skipped.
     */
    private void setViewsVisibility(List<Integer> resIds) {
        for (Integer id : resIds) {
            if (findViewById(id) == null) {
                continue;
            }
            findViewById(id).setVisibility(cutMode ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Keeps the input order and size; names that resolve to nothing become 0.
     */
    private List<Integer> resolveIds(String[] resIds) {
        List<Integer> resInts = new ArrayList<>();
        for (String id : resIds) {
            resInts.add(getResourceId(id));
        }
        return resInts;
    }

    /**
     * First tries a public static int field of CardIds with this exact name; any reflection
     * failure, or a field whose value is 0, falls back to getIdentifier in the app package, which
     * yields 0 when nothing matches. Names are not trimmed, so the " x" from "a, x" is looked up
     * with its space.
     */
    private int getResourceId(String name) {
        int resId = 0;
        try {
            resId = CardIds.class.getField(name).getInt(null);
        } catch (Exception e) {
            HnLogger.info(TAG, "NoSuchFieldException");
        }
        if (resId == 0) {
            return context.getResources().getIdentifier(
                name, "id", context.getPackageName());
        }
        return resId;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Returns early unless the message area is visible, its first child is a group with children,
     * and that group's first child is a group with at least two children; the second of those is
     * the text that gets resized.
     */
    private void setMessagesArea(int offset) {
        if (messageArea == null) {
            return;
        }
        if (messageArea.getVisibility() != VISIBLE) {
            return;
        }
        ViewGroup messages = (ViewGroup) messageArea.getChildAt(0);
        if (messages == null || messages.getChildCount() == 0) {
            return;
        }
        if (messages.getChildAt(0) instanceof ViewGroup) {
            ViewGroup tag1 = (ViewGroup) messages.getChildAt(0);
            if (tag1.getChildCount() > 1) {
                adjustMessageChild(offset, messages, tag1);
            }
        }
    }

    /**
     * In cut mode the text must be a visible TextView and the text area visible: with no visible
     * operation area the text expands, with one it shrinks. Outside cut mode a visible text area
     * always leads to shrink, with no TextView check.
     */
    private void adjustMessageChild(int offset, ViewGroup messages, ViewGroup tag1) {
        View textView1 = tag1.getChildAt(1);
        if (cutMode) {
            if (textView1 != null && textView1 instanceof TextView
                && textView1.getVisibility() == View.VISIBLE) {
                if (textArea.getVisibility() == View.VISIBLE
                    && operationArea.getVisibility() != View.VISIBLE) {
                    expandMessageArea(offset, messages, textView1);
                } else if (textArea.getVisibility() == View.VISIBLE) {
                    shrinkMessageArea(offset, textView1);
                }
            }
        } else {
            if (textArea.getVisibility() == View.VISIBLE) {
                shrinkMessageArea(offset, textView1);
            }
        }
    }

    /**
     * Widens the message text up to the text area's parent minus offset and leftOffset, then
     * widens the text area by offset and scales its children to match.
     */
    private void expandMessageArea(int offset, ViewGroup messages, View textView1) {
        if (context.getResources().getConfiguration().getLayoutDirection()
            == View.LAYOUT_DIRECTION_RTL) {
            // In RTL the text's far edge is the parent's right edge plus offset and leftOffset,
            // and the width runs from there to the message area's right edge minus its start
            // padding.
            int lef = ((ViewGroup) textArea.getParent()).getRight() + offset + leftOffset;
            ViewGroup.LayoutParams lp1 = textView1.getLayoutParams();
            lp1.width = messageArea.getRight() - messageArea.getPaddingStart() - lef;
            textView1.setLayoutParams(lp1);
        } else {
            // LTR example: parent left 600, offset 0 and leftOffset 24 give an edge of 576, and
            // with a message area at left 0 with start padding 24 the text gets width 552.
            int lef = ((ViewGroup) textArea.getParent()).getLeft() - offset - leftOffset;
            ViewGroup.LayoutParams lp1 = textView1.getLayoutParams();
            lp1.width = lef - (messageArea.getLeft() + messageArea.getPaddingStart());
            textView1.setLayoutParams(lp1);
        }
        textView1.invalidate();
        // With exactly two message children the START_OF anchor is cleared via id 0, unless
        // operationHidden is true; with any other count the text area loses its weight and the
        // message area is anchored to the text area's parent.
        if (messages.getChildCount() == 2) {
            if (!operationHidden) {
                setMsgAreaRealtive(0);
            }
        } else {
            LinearLayout.LayoutParams weightParams = (LinearLayout.LayoutParams) textArea.getLayoutParams();
            weightParams.weight = 0;
            textArea.setLayoutParams(weightParams);
            setMsgAreaRealtive(((ViewGroup) textArea.getParent()).getId());
        }

        ViewGroup.LayoutParams params = textArea.getLayoutParams();
        // The text area grows by offset from its current laid-out width, e.g. 200 + 20 = 220.
        params.width = textArea.getWidth() + offset;
        textArea.setLayoutParams(params);
        HnLogger.info(TAG, params.width + "............." + params.height);
        avoView.setVisibility(GONE);
        // A zero measured width would make the ratio infinite, which BigDecimal rejects, so
        // scaling is skipped.
        if (textArea.getMeasuredWidth() == 0) {
            return;
        }
        // Ratio of new to measured width, rounded half-up to two places, e.g. 220 / 200 = 1.10; dy
        // stays 1.0, so only horizontal sizes scale.
        BigDecimal bd = new BigDecimal(((float) params.width) / (float) textArea.getMeasuredWidth());
        double radio = bd.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        scaleChildren(radio, 1.0, textArea);
        textArea.invalidate();
    }

    /**
     * Does nothing when operationHidden is true; otherwise anchors the message area to the text
     * area's parent, sets the text width from that parent's edge, offset and leftOffset, narrows
     * the text area by offset and scales its children.
     */
    private void shrinkMessageArea(int offset, View textView1) {
        if (operationHidden) {
            return;
        }
        setMsgAreaRealtive(((ViewGroup) textArea.getParent()).getId());
        // left is used only in LTR: parent left 600, offset 20 and leftOffset 24 give 596, and a
        // message area at left 0 with start padding 24 leaves the text 572 wide.
        int left = ((ViewGroup) textArea.getParent()).getLeft() + offset - leftOffset;
        ViewGroup.LayoutParams para1 = textView1.getLayoutParams();
        if (context.getResources().getConfiguration().getLayoutDirection()
            == View.LAYOUT_DIRECTION_RTL) {
            int right = ((ViewGroup) textArea.getParent()).getRight() - offset + leftOffset;
            para1.width = messageArea.getRight() - messageArea.getPaddingStart() - right;
        } else {
            para1.width = left - (messageArea.getLeft() + messageArea.getPaddingStart());
        }
        textView1.setLayoutParams(para1);
        // The text area narrows by offset, e.g. 200 - 20 = 180, and with a measured width of 200
        // its children are scaled by 0.90.
        int year =  textArea.getWidth() - offset;
        ViewGroup.LayoutParams paras2 = textArea.getLayoutParams();
        paras2.width = year;
        textArea.setLayoutParams(paras2);
        avoView.setVisibility(GONE);

        // As in expandMessageArea, a zero measured width skips the scaling.
        if (textArea.getMeasuredWidth() == 0) {
            return;
        }

        BigDecimal bd = new BigDecimal(((float) paras2.width) / (float) textArea.getMeasuredWidth());
        double radio = bd.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        scaleChildren(radio, 1.0, textArea);
    }

    /**
     * Looks the message area up again by id from this card; an id of 0 clears the START_OF rule,
     * as RelativeLayout treats 0 as no anchor.
     */
    private void setMsgAreaRealtive(int id) {
        View messagesff = findViewById(CardIds.c);
        RelativeLayout.LayoutParams layoutPara = (RelativeLayout.LayoutParams) messagesff.getLayoutParams();
        layoutPara.addRule(RelativeLayout.START_OF, id);
        messagesff.setLayoutParams(layoutPara);
    }

    /**
     * Only a visible bottom operation area gets the start margin, and its params must be margin
     * params.
     */
    private void setOpeBottomAreaMargin(int moff) {
        if (operationBottomArea != null && operationBottomArea.getVisibility() == VISIBLE) {
            ViewGroup.MarginLayoutParams para = (ViewGroup.MarginLayoutParams) operationBottomArea.getLayoutParams();
            para.setMarginStart(moff);
            operationBottomArea.setLayoutParams(para);
        }
    }

    /**
     * Type 1 only; the outline is a rounded rectangle over the icon group's full bounds, and
     * clipping applies it to the content. Width and height are read each time the outline is
     * computed, so later size changes are followed.
     */
    private void setConcentricCorner(float radius) {
        if (layoutType != 1) {
            return;
        }

        if (getChildAt(0) == null) {
            return;
        }

        ViewGroup icon = getChildAt(0).findViewById(CardIds.a);
        if (icon != null) {
            icon.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(new Rect(0, 0, view.getWidth(), view.getHeight()), radius);
                }
            });
            icon.setClipToOutline(true);
            HnLogger.info(TAG, "set corner radius for icon: " + radius);
        }
    }

    /**
     * Recursively sets each descendant's size to its measured size times dx and dy, truncated to
     * int, so 101 × 1.1 = 111.1 gives 111; exact pixel sizes replace any wrap_content or
     * match_parent values.
     */
    private void scaleChildren(double dx, double dy, ViewGroup viewGroup) {
        ViewGroup.LayoutParams params;
        if (viewGroup.getChildCount() > 0) {
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                if (viewGroup.getChildAt(i) instanceof ViewGroup) {
                    ViewGroup child = (ViewGroup) viewGroup.getChildAt(i);
                    params = child.getLayoutParams();
                    // Group children are only resized and then recursed into; their own padding
                    // and margins keep their values.
                    params.width = (int) (child.getMeasuredWidth() * dx);
                    params.height = (int) (child.getMeasuredHeight() * dy);
                    child.setLayoutParams(params);
                    scaleChildren(dx, dy, child);
                } else {
                    View child = viewGroup.getChildAt(i);
                    params = child.getLayoutParams();
                    params.width = (int) (child.getMeasuredWidth() * dx);
                    params.height = (int) (child.getMeasuredHeight() * dy);
                    child.setLayoutParams(params);
                    // Leaf views also get padding and margins scaled, which requires their params
                    // to be margin params.
                    child.setPaddingRelative(
                            (int) (child.getPaddingStart() * dx),
                            (int) (child.getPaddingTop() * dy),
                            (int) (child.getPaddingEnd() * dx),
                            (int) (child.getPaddingBottom() * dy));
                    ViewGroup.MarginLayoutParams margin =
                            (ViewGroup.MarginLayoutParams) child.getLayoutParams();
                    margin.setMarginStart((int) (margin.getMarginStart() * dx));
                    margin.setMarginEnd((int) (margin.getMarginEnd() * dx));
                    margin.topMargin = (int) (margin.topMargin * dy);
                    margin.bottomMargin = (int) (margin.bottomMargin * dy);
                    child.setLayoutParams(margin);
                }
            }
        }
    }
}
