/*
 * Expandable list adapter for Find More cards, where groups and children are parallel lists
 * indexed by group position and each group has exactly one child. Group and child rows are
 * inflated fresh on every call, using the tablet layout only when both tablet checks pass. Their
 * widgets are bound into fields that the rest of that call uses. A child shows its description
 * either alone or with a bold URL line that opens the supporting-printers page, and the
 * description's bottom margin is adjusted to match. Out-of-range lookups return new empty items
 * rather than null.
 */
package com.hihonor.android.elnedor.ui;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import app.elnedor.utils.DataReport;
import app.elnedor.utils.HwPrintUtils;
import app.elnedor.utils.ShareUiUtils;

import com.hihonor.android.instantshare.R;
import com.hihonor.android.widget.card.HnExpandableCardGroupCallback;
import com.hihonor.uikit.phone.hwimageview.widget.HwImageView;
import com.hihonor.uikit.phone.hwtextview.widget.HwTextView;

import java.util.ArrayList;

public class FindMoreExpandableAdapter extends BaseExpandableListAdapter
    implements HnExpandableCardGroupCallback {
    /**
     * These widget fields hold the views of whichever row was bound most recently, so they refer
     * to the right row only during the getChildView or getGroupView call that bound them.
     */
    private HwImageView childImage;

    private HwTextView childDesc;

    private HwTextView groupName;

    private HwTextView urlText;

    private Context context;

    private HwImageView groupImage;

    /**
     * Group data, indexed by group position.
     */
    private ArrayList<FindMoreGroup> groups;

    /**
     * Child data, one entry per group at the same index, not one entry per child position.
     */
    private ArrayList<FindMoreChildItem> children;

    public FindMoreExpandableAdapter(
        ArrayList<FindMoreGroup> groups, ArrayList<FindMoreChildItem> children, Context context) {
        this.groups = groups;
        this.children = children;
        this.context = context;
    }

    /**
     * Each group reports its own position as its card group id.
     */
    @Override
    public int getCardGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public int getDividerPaddingStart(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public int getDividerPaddingEnd(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public int getDividerPaddingStart(int groupPosition) {
        return Integer.MAX_VALUE;
    }

    @Override
    public int getDividerPaddingEnd(int groupPosition) {
        return Integer.MAX_VALUE;
    }

    /**
     * childPosition is not used: the child is taken from children at groupPosition, matching the
     * one-child-per-group layout. A new empty item is returned when the list is null or the index
     * is out of range.
     */
    public FindMoreChildItem getChildItem(int groupPosition, int childPosition) {
        if (children != null && groupPosition < children.size()) {
            return children.get(groupPosition);
        } else {
            return new FindMoreChildItem();
        }
    }

    /**
     * Returns a new empty FindMoreGroup rather than null when groups is null or too short.
     */
    public FindMoreGroup getGroupItem(int groupPosition) {
        if (groups != null && groupPosition < groups.size()) {
            return groups.get(groupPosition);
        } else {
            return new FindMoreGroup();
        }
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return getChildItem(groupPosition, childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions and hasStableIds reports false, so ids do not identify items
        // across data changes.
        return childPosition;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return getGroupItem(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
        View convertView, ViewGroup parent) {
        // With no child data for this group, the recycled view is returned as it is, which may be
        // null.
        if (children == null || groupPosition >= children.size()) {
            return convertView;
        }
        FindMoreChildItem item = children.get(groupPosition);
        View view;
        // A new row is inflated on every call; convertView is not reused here.
        if (ShareUiUtils.isTabletDevice() && ShareUiUtils.isTablet(context)) {
            view = LayoutInflater.from(context).inflate(R.layout.findmore_childview_pad, parent, false);
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.findmore_childview, parent, false);
        }
        // Must run before the widget fields below are touched, since they point at whichever row
        // was bound last.
        bindChildViews(view);
        // The click listener is attached only when the item has a URL, and it opens the
        // supporting-printers page.
        if (item.isUrlVisible()) {
            updateChildLayout(View.GONE);
            urlText.getPaint().setFakeBoldText(true);
            urlText.setOnClickListener(view1 -> {
                openPrinterSupportUrl(view1);
            });
        } else {
            updateChildLayout(View.VISIBLE);
        }
        childImage.setImageResource(item.getImageRes());
        childDesc.setText(item.getDescription());
        if (item.hasLink()) {
            // Lets links embedded in the description text respond to taps.
            childDesc.setMovementMethod(LinkMovementMethod.getInstance());
        }
        urlText.setText(item.getUrlDescription());
        // This last call decides the state that stays. With isUrlVisible, the URL line is visible
        // and the description margin is 0. Otherwise the URL line is gone and the dimen margin
        // applies.
        if (item.isUrlVisible()) {
            updateChildLayout(View.VISIBLE);
        } else {
            updateChildLayout(View.GONE);
        }
        return view;
    }

    /**
     * Reports the click through DataReport, then opens the supporting-printers URL string resource
     * with HwPrintUtils.skipToFaq; the clicked view itself is not used.
     */
    private void openPrinterSupportUrl(View view) {
        DataReport.reportCustomEvent(97);
        String urlInUse = urlText.getResources().getString(R.string.url_file_of_supporting_printers);
        HwPrintUtils.skipToFaq(context, urlInUse);
    }

    /**
     * Returns 1 whenever children has an entry at this group position, and 0 otherwise.
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        // Each group holds exactly one child item.
        if (children != null && groupPosition < children.size()) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public int getGroupCount() {
        // Only the groups list sets the count, so child entries beyond groups.size() are never
        // shown.
        return groups.size();
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
        ViewGroup parent) {
        View view;
        if (ShareUiUtils.isTabletDevice() && ShareUiUtils.isTablet(context)) {
            view = LayoutInflater.from(context).inflate(R.layout.findmore_groupview_pad, parent,
                false);
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.findmore_groupview, parent, false);
        }
        HwImageView arrowImage = (HwImageView) view.findViewById(R.id.arrow);
        String title = groups.get(groupPosition).getTitle();
        // The content description and the arrow both follow the expanded state, so accessibility
        // announces the title as expanded or folded.
        if (isExpanded) {
            view.setContentDescription(context.getResources().
                getString(R.string.help_share_expandable_list_expanded, title));
            arrowImage.setImageDrawable(context.getResources().
                getDrawable(R.drawable.ic_findmore_arrow_up));
        } else {
            view.setContentDescription(context.getResources().
                getString(R.string.help_share_expandable_list_folded, title));
            arrowImage.setImageDrawable(context.getDrawable(R.drawable.ic_findmore_arrow_down));
        }
        bindGroupViews(view);
        groupName.setText(title);
        groupImage.setImageResource(groups.get(groupPosition).getIconRes());
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // No child row is selectable; the URL line handles taps through its own click listener.
        return false;
    }

    private void bindChildViews(View child) {
        childImage = child.findViewById(R.id.child_img);
        childDesc = child.findViewById(R.id.child_description);
        urlText = child.findViewById(R.id.url_descriotion);
    }

    private void bindGroupViews(View group) {
        groupName = group.findViewById(R.id.group_name);
        groupImage = group.findViewById(R.id.group_img);
    }

    /**
     * Shows or hides the URL line and sets the description's bottom margin to match: 0 when the
     * line is visible, or find_more_children_desc_margin_bottom when it is hidden, so there is
     * spacing under the text either way. If the description's layout params lack margins, new
     * MarginLayoutParams are built from them before being set back.
     */
    private void updateChildLayout(int state) {
        urlText.setVisibility(state);
        ViewGroup.LayoutParams params = childDesc.getLayoutParams();
        ViewGroup.MarginLayoutParams marginLayoutParams;
        if (params instanceof ViewGroup.MarginLayoutParams) {
            marginLayoutParams = (ViewGroup.MarginLayoutParams) params;
        } else {
            marginLayoutParams = new ViewGroup.MarginLayoutParams(params);
        }
        if (state == View.VISIBLE) {
            marginLayoutParams.bottomMargin = 0;
        } else {
            marginLayoutParams.bottomMargin = context.getResources().
                getDimensionPixelOffset(R.dimen.find_more_children_desc_margin_bottom);
        }
        childDesc.setLayoutParams(marginLayoutParams);
    }
}
