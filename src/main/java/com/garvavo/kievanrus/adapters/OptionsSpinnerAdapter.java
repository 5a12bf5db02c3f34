/*
 * Backs a spinner whose closed state always shows a header with the current topic's title, while
 * its drop-down lists the string items. getView ignores the position and builds the header from
 * currentTopic. getDropDownView builds an item row, except at position 9, which becomes an empty
 * GONE TextView so that entry takes no space. setCurrentTopic stores the index and posts
 * notifyDataSetChanged to the UI thread through the context held by GameEngineController, which
 * must be an Activity. setItems swaps the list without notifying.
 */
package com.garvavo.kievanrus.adapters;

import android.app.Activity;
import android.content.Context;
import androidx.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.util.List;

public class OptionsSpinnerAdapter extends ArrayAdapter<String> {

    /**
     * The super constructor keeps the original list, but getCount, getItem and both row builders
     * read this field, so setItems changes what is shown.
     */
    private List<String> mItems;
    private int currentTopic = 0;

    public OptionsSpinnerAdapter(Context context, int layout, List<String> items) {
        super(context, layout, items);
        this.mItems = items;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Index 9 is never shown as a drop-down row; a zero-size GONE view still satisfies the
        // adapter contract.
        if (position == 9) {
            TextView v = new TextView(getContext());
            v.setVisibility(View.GONE);
            return v;
        } else {
            return getItemView(position, parent);
        }
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored here and in getDropDownView, so every call inflates a new row.
        return getHeaderView(parent);
    }

    public int getItemsCount() {
        return mItems.size();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public String getItem(int position) {
        return mItems.get(position);
    }

    public void setItems(List<String> items) {
        this.mItems = items;
    }

    public void setCurrentTopic(int currentTopic) {
        this.currentTopic = currentTopic;
        ((Activity) GameEngineController.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    private View getHeaderView(ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row = inflater.inflate(R.layout.spinner_arrow_header, parent, false);

        OpenSansTextView topic = (OpenSansTextView) row.findViewById(R.id.headerTitle);

        // The topic is used only if it is below size-1, so the last index also falls back to item
        // 0. For example, with 10 items and currentTopic 9, 9 > 9 is false and item 0 is shown. An
        // empty list throws.
        if (mItems.size() - 1 > currentTopic) {
            topic.setText(mItems.get(currentTopic));
        } else {
            topic.setText(mItems.get(0));
        }

        return row;
    }

    private View getItemView(int position, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row = inflater.inflate(R.layout.spinner_main_item, parent, false);

        OpenSansTextView topic = (OpenSansTextView) row.findViewById(R.id.itemTitle);
        topic.setText(mItems.get(position));

        // With 10 items, index 8 is second-to-last and index 9 is hidden. Hiding the divider under
        // row 8 therefore leaves no line under the last visible row.
        if (position == mItems.size() - 2) {
            LinearLayout divider = (LinearLayout) row.findViewById(R.id.itemDivider);
            divider.setVisibility(View.INVISIBLE);
        }

        return row;
    }
}
