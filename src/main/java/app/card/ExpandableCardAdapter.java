/*
 * Drives an expandable card list where each group has at most one child, and the child for group n
 * is children[n], so both lists are indexed by group position. Group rows are inflated fresh with
 * title, icon, indicator and a spoken description. Child rows try to play a Lottie animation read
 * from the child's directory and file, fall back to a static image, then append the child's own
 * content view. Fields hold the views of the latest inflated row, so initChildViews must run
 * before playAnimation, and releaseAnimation reaches only the most recently bound animation.
 */
package app.card;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.LinearLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.hihonor.android.widget.card.HnExpandableCardGroupCallback;
import com.hihonor.uikit.phone.hwimageview.widget.HwImageView;
import com.hihonor.uikit.phone.hwtextview.widget.HwTextView;

import app.log.OneTouchLog;
import app.log.OtShareUtils;
import app.log.ShareFileUtils;

import java.io.File;
import java.util.ArrayList;

import app.res3.DrawableRes;
import app.res3.IdRes;
import app.res3.LayoutRes;
import app.res3.StringRes;

import com.airbnb.lottie.LottieImageAsset;

/**
 * 可扩展卡片列表的Adapter，实现HnExpandableCardGroupCallback
 */
public class ExpandableCardAdapter extends BaseExpandableListAdapter implements HnExpandableCardGroupCallback {
    private static final String TAG = "OneTouchExpandableListAdapter";

    private Context context;
    private ArrayList<GroupInfo> groups;
    private ArrayList<ChildInfo> children;
    /**
     * Widgets of the most recently inflated row; each getGroupView or getChildView call overwrites
     * them.
     */
    private HwTextView groupTitle;
    private HwImageView groupIcon;
    private HwImageView childImage;
    /**
     * Animation view of the latest child row; playAnimation drives it and releaseAnimation cancels
     * and clears it.
     */
    private LottieAnimationView animationView;

    /**
     * 可扩展Adapter构造
     *
     * @param groupList 标题标头
     * @param childList 提示描述项
     * @param context 上下文
     */
    public ExpandableCardAdapter(ArrayList<GroupInfo> groupList, ArrayList<ChildInfo> childList, Context context) {
        // The caller's list objects are kept as given, not copied.
        this.groups = groupList;
        this.children = childList;
        this.context = context;
    }

    /**
     * Gives a view the screen height divided by 3.5, truncated, with wrap-content width; for
     * example a 2400 px screen gives 685. Nothing changes when the reported height is 0 or less.
     */
    private void adjustViewHeight(View view) {
        if (view == null) {
            OneTouchLog.error(TAG, "adjustViewHeight, view is null");
            return;
        }
        ViewGroup.LayoutParams params = view.getLayoutParams();
        int screenHeight = OtShareUtils.getScreenHeight(context);
        if (screenHeight > 0) {
            params.height = (int) (screenHeight / 3.5);
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            view.setLayoutParams(params);
        }
    }
    /**
     * Returns true only when playback started; a missing view, an empty path or name, an absent or
     * empty file, or an IllegalStateException from Lottie all return false, so getChildView shows
     * the static image instead.
     */
    private boolean playAnimation(String canonicalPath, String jsonName) {
        if (animationView == null) {
            OneTouchLog.error(TAG, "AnimationViewPlay, mLottieAnimationView is null");
            return false;
        }
        if (TextUtils.isEmpty(canonicalPath) || TextUtils.isEmpty(jsonName)) {
            OneTouchLog.error(TAG, "AnimationViewPlay, canonicalPath is null");
            return false;
        }

        File jsonFile = new File(canonicalPath, jsonName);
        if (!jsonFile.exists()) {
            OneTouchLog.error(TAG, "AnimationViewPlay, jsonFile not exist");
            return false;
        }
        String readJson = ShareFileUtils.readTextFromFile(jsonFile);
        if (TextUtils.isEmpty(readJson)) {
            return false;
        }
        try {
            // The directory doubles as the cache key for the parsed composition.
            animationView.setAnimationFromJson(readJson, canonicalPath);
            // Images referenced by the JSON are resolved through loadImageAsset.
            animationView.setImageAssetDelegate(asset -> loadImageAsset(canonicalPath, asset));
            animationView.playAnimation();
            return true;
        } catch (IllegalStateException illegalStateException) {
            OneTouchLog.info(TAG, "IllegalStateException : " + illegalStateException.getLocalizedMessage());
            return false;
        }
    }
    /**
     * Builds canonicalPath/images/<asset file name>, e.g. /a/anim plus img_0.png gives
     * /a/anim/images/img_0.png; returns null when decoding fails or throws.
     */
    private static Bitmap loadImageAsset(String canonicalPath, LottieImageAsset asset) {
        Bitmap bitmapDrawable = null;
        try {
            String imageFilePath = canonicalPath + "/images/" + asset.getFileName();
            bitmapDrawable = BitmapFactory.decodeFile(imageFilePath);
        } catch (Exception e) {
            OneTouchLog.error(TAG, "decodeFile failed!");
        }
        return bitmapDrawable;
    }
    /**
     * Loads the fields playAnimation and getChildView read; on tablets both views also get the
     * screen-based height.
     */
    private void initChildViews(View childView) {
        childImage = childView.findViewById(IdRes.child_image);
        animationView = childView.findViewById(IdRes.child_animation);
        if (OtShareUtils.isTablet()) {
            adjustViewHeight(childImage);
            adjustViewHeight(animationView);
        }
    }
    private void initGroupViews(View groupView) {
        groupTitle = groupView.findViewById(IdRes.group_title);
        groupIcon = groupView.findViewById(IdRes.group_icon);
    }

    /**
     * Looks the child up by groupPosition only; childPosition is ignored because each group holds
     * one child. A null list or a position at or past the end yields an empty ChildInfo instead of
     * an exception.
     */
    public ChildInfo getChildInfo(int groupPosition, int childPosition) {
        if (children == null || groupPosition >= children.size()) {
            return new ChildInfo();
        }
        return children.get(groupPosition);
    }

    /**
     * Same fallback as getChildInfo, yielding an empty GroupInfo.
     */
    public GroupInfo getGroupInfo(int groupPosition) {
        if (groups == null || groupPosition >= groups.size()) {
            return new GroupInfo();
        }
        return groups.get(groupPosition);
    }

    /**
     * After this, playAnimation returns false until a new child row is bound.
     */
    public void releaseAnimation() {
        if (animationView != null && animationView.isAnimating()) {
            animationView.cancelAnimation();
        }
        animationView = null;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return getChildInfo(groupPosition, childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions, in line with hasStableIds returning false.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
        ViewGroup parent) {
        if (children == null || groupPosition >= children.size()) {
            return convertView;
        }
        ChildInfo childInfo = children.get(groupPosition);
        View childView;
        // A fresh row is inflated on every call, the large layout on large screens; convertView is
        // not reused.
        if (OtShareUtils.isLargeScreen(context)) {
            childView = LayoutInflater.from(context).inflate(LayoutRes.child_item_large, parent, false);
        } else {
            childView = LayoutInflater.from(context).inflate(LayoutRes.child_item, parent, false);
        }
        initChildViews(childView);

        // Exactly one of animation and static image stays visible: a playing animation hides the
        // image, otherwise the animation view is hidden.
        if (playAnimation(childInfo.getDirectory(), childInfo.getFileName())) {
            childImage.setVisibility(View.GONE);
        } else {
            animationView.setVisibility(View.GONE);
            childImage.setImageResource(childInfo.getImageRes());
        }

        View contentView = childInfo.getContentView();
        if (childView instanceof LinearLayout && contentView != null) {
            // An Android view can have only one parent, so the content view is detached from its
            // previous row first; addView would otherwise throw.
            if (contentView.getParent() != null) {
                ((ViewGroup) contentView.getParent()).removeView(contentView);
            }
            ((LinearLayout) childView).addView(contentView);
        }

        return childView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // One child when the group's index exists in the children list, otherwise none.
        if (children == null || groupPosition >= children.size()) {
            return 0;
        }
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return getGroupInfo(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View groupView;
        if (OtShareUtils.isLargeScreen(context)) {
            groupView = LayoutInflater.from(context).inflate(LayoutRes.group_item_large, parent, false);
        } else {
            groupView = LayoutInflater.from(context).inflate(LayoutRes.group_item, parent, false);
        }
        HwImageView indicatorView = groupView.findViewById(IdRes.group_indicator);
        String groupName = groups.get(groupPosition).getTitle();
        // The expanded state picks both the accessibility text, formatted with the group title,
        // and the indicator icon; the indicator may be absent from the layout, hence the null
        // checks.
        if (isExpanded) {
            groupView.setContentDescription(
                    context.getResources().getString(StringRes.group_expanded_description, groupName));
            if (indicatorView != null) {
                indicatorView.setImageDrawable(
                        context.getResources().getDrawable(DrawableRes.ic_group_expanded));
            }
        } else {
            groupView.setContentDescription(
                    context.getResources().getString(StringRes.group_collapsed_description, groupName));
            if (indicatorView != null) {
                indicatorView.setImageDrawable(
                        context.getDrawable(DrawableRes.ic_group_collapsed));
            }
        }
        // Must run before the title and icon are set, since it loads the fields used below.
        initGroupViews(groupView);
        groupTitle.setText(groupName);
        groupIcon.setImageResource(groups.get(groupPosition).getIconRes());
        return groupView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    public int getCardGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * Group-level divider paddings return Integer.MAX_VALUE, while the child-level overloads
     * return 0.
     */
    public int getDividerPaddingEnd(int groupPosition) {
        return Integer.MAX_VALUE;
    }

    public int getDividerPaddingEnd(int groupPosition, int childPosition) {
        return 0;
    }

    public int getDividerPaddingStart(int groupPosition) {
        return Integer.MAX_VALUE;
    }

    public int getDividerPaddingStart(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }
}
