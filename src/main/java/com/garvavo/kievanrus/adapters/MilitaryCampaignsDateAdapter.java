/*
 * Spinner adapter for choosing how campaigns are ordered by date, with three fixed labels: a "by
 * date" title, "nearest" and "latest". The selection is kept as an index into the label set,
 * starting at 0, and the closed header shows the label at that index. The drop-down lists all
 * labels and hides the divider under the last one. setCurrentTopic stores any int without checking
 * it, so an index outside 0..2 only fails later, when getView or getCurrentTopic reads it.
 */
package com.garvavo.kievanrus.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Using for displaying campaigns list by date.
 **/
public class MilitaryCampaignsDateAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    /**
     * Insertion order gives the positions the drop-down and getItem use.
     */
    private Set<String> dates;
    /**
     * Index of the selected label in the set's array form, not the label itself.
     */
    private int currentTopic;

    private class ViewHolderHeader {
        OpenSansTextView headerTitle;

        ViewHolderHeader(View view) {
            headerTitle = view.findViewById(R.id.headerTitle);
        }
    }

    public MilitaryCampaignsDateAdapter() {
        dates = new LinkedHashSet<>();
        inflater = (LayoutInflater) GameEngineController.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The order of these three adds fixes their positions at 0, 1 and 2, which the index in
        // currentTopic relies on.
        dates.add(GameEngineController.getContext().getString(R.string.campaign_title_by_date));
        dates.add(GameEngineController.getContext().getString(R.string.campaign_title_nearest));
        dates.add(GameEngineController.getContext().getString(R.string.campaign_title_latest));
        // Index 0 selects the title, so the header shows it until something else is chosen.
        currentTopic = 0;
    }

    private class ViewHolderItem {
        OpenSansTextView itemTitle;
        View divider;

        ViewHolderItem(View view) {
            itemTitle = view.findViewById(R.id.itemTitle);
            divider = view.findViewById(R.id.itemDivider);
        }
    }

    @Override
    public View getDropDownView(final int position, View convertView, ViewGroup parent) {
        ViewHolderItem viewHolder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.spinner_main_item, parent, false);
            viewHolder = new ViewHolderItem(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolderItem) convertView.getTag();
        }

        // The set is copied to an array on each call so a position can index it.
        String topicItem = (String) dates.toArray()[position];
        viewHolder.itemTitle.setText(topicItem);

        // The last row hides its divider so no line sits below the list.
        if (position == dates.size() - 1) {
            viewHolder.divider.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.divider.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    @Override
    public int getCount() {
       return dates.size();
    }

    @Override
    public Object getItem(int position) {
        return dates.toArray()[position];
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolderHeader viewHolder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.spinner_arrow_rectangle_header, parent, false);
            viewHolder = new ViewHolderHeader(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolderHeader) convertView.getTag();
        }

        // The header shows the selected label, whatever position is passed in.
        viewHolder.headerTitle.setText((String) dates.toArray()[currentTopic]);

        return convertView;
    }

    public String getCurrentTopic() {
        // Reads the label at the stored index and throws ArrayIndexOutOfBoundsException if that
        // index is out of range.
        return (String) dates.toArray()[currentTopic];
    }

    public void setCurrentTopic(int currentTopic) {
        // Only the index is stored; the header shows the new label the next time getView runs.
        this.currentTopic = currentTopic;
    }
}
