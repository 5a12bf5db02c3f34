/*
 * Spinner adapter for picking a country to filter campaigns by. The closed spinner shows the
 * selected label, and the drop-down lists a fixed "by state" title followed by the country names
 * taken from a list of military actions. Labels live in an insertion-ordered set, so repeated
 * country names appear once and each position maps to an entry of the set's array form.
 * setCountriesList rebuilds that set and sends the selection back to the title when the old
 * country is gone. setCurrentTopic turns a drop-down position into the selected label.
 */
package com.garvavo.kievanrus.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.models.MilitaryAction;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Adapter uses for set and displaying countries list in spinner menu.
 **/
public class MilitaryCampaignsCountryAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    /**
     * Insertion order fixes the positions: the title is at 0, then the countries in the order they
     * were added.
     */
    private Set<String> countries;
    /**
     * The label the closed header shows; it starts as the title string.
     */
    private String currentTopic;

    private class ViewHolderHeader {
        OpenSansTextView headerTitle;

        ViewHolderHeader(View view) {
            headerTitle = view.findViewById(R.id.headerTitle);
        }
    }

    public MilitaryCampaignsCountryAdapter() {
        countries = new LinkedHashSet<>();
        inflater = (LayoutInflater) GameEngineController.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        currentTopic = GameEngineController.getContext().getString(R.string.campaign_title_by_state);
        // Adding the title first puts it at position 0, so a new adapter has exactly one entry.
        countries.add(currentTopic);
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

        // The set is copied to an array on each call so it can be indexed; for title, "A", "B",
        // position 2 gives "B".
        String topicItem = (String) countries.toArray()[position];
        viewHolder.itemTitle.setText(topicItem);

        // Only the final row hides its divider, so no line is drawn below the list.
        if (position == countries.size() - 1) {
            viewHolder.divider.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.divider.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    @Override
    public int getCount() {
       return countries.size();
    }

    @Override
    public Object getItem(int position) {
        return countries.toArray()[position];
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

        // The header ignores position and always shows the stored selection.
        viewHolder.headerTitle.setText(currentTopic);

        return convertView;
    }

    public String getCurrentTopic() {
        return currentTopic;
    }

    public void setCurrentTopic(int position) {
        // A position outside 0..size-1 throws ArrayIndexOutOfBoundsException.
        this.currentTopic = (String) countries.toArray()[position];
    }

    public void setCountriesList(List<MilitaryAction> list){
        List<String> names = new ArrayList<>();

        for (MilitaryAction action: list) {
            names.add(action.getCountryName());
        }

        // Sorting before insertion makes the set keep alphabetical order; names [B, A, B] become
        // title, A, B.
        Collections.sort(names);

        countries.clear();
        // Re-adding the title right after clear keeps it at position 0, and an empty action list
        // leaves only the title.
        countries.add(GameEngineController.getContext().getString(R.string.campaign_title_by_state));
        countries.addAll(names);

        // Checks whether the previous selection is still among the rebuilt labels.
        boolean isItemExist = false;
        for (Object country : countries.toArray()) {
            String topicItem = (String) country;
            if(topicItem.equals(currentTopic)) {
                isItemExist = true;
                break;
            }
        }

        // If the previous country is gone, the selection falls back to the title so the header
        // never shows a label the drop-down lacks.
        if (!isItemExist) {
            currentTopic = GameEngineController.getContext().getString(R.string.campaign_title_by_state);
        }
    }
}
