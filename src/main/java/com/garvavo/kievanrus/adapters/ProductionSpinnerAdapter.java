/*
 * Backs a spinner whose closed state always shows a header with the current topic's title, while
 * its drop-down shows every string item. getView ignores the position and inflates the header from
 * currentTopic, and getDropDownView inflates one item row per position. setItems replaces the list
 * and refreshes at once. setCurrentTopic refreshes through runOnUiThread on the context held by
 * GameEngineController, which must be an Activity, so it can be called off the main thread.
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

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.util.List;

public class ProductionSpinnerAdapter extends ArrayAdapter<String> {

    private List<String> mItems;
    private int currentTopic = 0;

    public ProductionSpinnerAdapter(Context context, int layout, List<String> items) {
        super(context, layout, items);
        this.mItems = items;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Unlike a spinner with a hidden entry, every position here becomes a visible row.
        return getItemView(position, parent);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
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
        // Notifying right away makes the spinner call getCount again and rebuild its rows from the
        // new list.
        notifyDataSetChanged();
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

        // Any index inside the list is shown; an index past the end falls back to item 0. For
        // example, with 3 items and currentTopic 3 the header shows item 0. An empty list throws,
        // and a negative topic throws as well.
        if (mItems.size() > currentTopic) {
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

        // The last row has no item below it, so its divider is made invisible. INVISIBLE keeps the
        // divider's space, so every row has the same height.
        if (position == mItems.size() - 1) {
            LinearLayout divider = (LinearLayout) row.findViewById(R.id.itemDivider);
            divider.setVisibility(View.INVISIBLE);
        }

        return row;
    }
}
