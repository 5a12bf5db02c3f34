/*
 * An expandable help list built from one fixed table of string resource pairs, where the group
 * position indexes the table. The first column titles a group row inflated from the platform's
 * simple expandable item, and the second is the body shown as that group's only child. getGroup
 * and getChild return the resource ids as boxed integers, not resolved text. Row views are reused
 * when the list hands one back, and children cannot be selected, so tapping the text does nothing.
 */
package com.garvavo.kievanrus.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.garvavo.kievanrus.R;

/**
 * Help topics of the help screen: each group is a game section's title, and its single child is
 * that section's info text.
 */
public class HelpListViewAdapter extends BaseExpandableListAdapter {

    /**
     * Title and text string ids, in pairs.
     */
    private static final int[][] topics = {
            {R.string.army_dialog_options_btn_title_staff, R.string.info_army},
            {R.string.main_menu_title_draft, R.string.info_draft},
            {R.string.main_menu_title_officers, R.string.info_officers},
            {R.string.main_menu_title_tribute, R.string.info_tribute},
            {R.string.main_menu_title_diplomacy, R.string.info_diplomacy},
            {R.string.main_menu_title_international_meetings, R.string.info_international_meetings},
            {R.string.main_menu_title_laws, R.string.info_laws},
            {R.string.main_menu_title_religion, R.string.help_description_religion},
            {R.string.main_menu_title_population, R.string.help_description_population},
            {R.string.in_app_shop_tab_title_events, R.string.info_parties},
    };

    /**
     * Inflater from the constructor's context, so inflated rows follow that context's theme and
     * resources.
     */
    private final LayoutInflater mInflater;

    public HelpListViewAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getGroupCount() {
        return topics.length;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Each topic's text is a single child, so childPosition is 0 in every child call below.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Returns the title's resource id boxed as an Integer, not the translated string.
        return topics[groupPosition][0];
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return topics[groupPosition][1];
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Group ids are the positions themselves; with the static table never reordered, this
        // keeps the stable ids promised below true.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The child id is 0 for every group, unique only within its group, which is all an
        // expandable list requires of child ids.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A recycled view is reused as is, so it must come from the same platform layout with its
        // text1 view.
        View view = convertView != null ? convertView
                : mInflater.inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
        ((TextView) view.findViewById(android.R.id.text1)).setText(topics[groupPosition][0]);
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // The child layout must contain an R.id.infoMessage TextView, which receives the topic's
        // body text.
        View view = convertView != null ? convertView
                : mInflater.inflate(R.layout.empty_opensans_textview, parent, false);
        ((TextView) view.findViewById(R.id.infoMessage)).setText(topics[groupPosition][1]);
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }
}
