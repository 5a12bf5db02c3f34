/*
 * Backs a spinner whose closed state always shows the current topic's title and whose drop-down
 * lists every item title. The closed view ignores the position the spinner passes and reads mItems
 * at currentTopic. setCurrentTopic changes that index, then schedules a refresh on the UI thread
 * of the activity held by GameEngineController. Both views inflate a new layout on every call and
 * never reuse convertView.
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

public class MainSpinnerAdapter extends ArrayAdapter<String> {

    /**
     * Read by both the closed and the drop-down view. setItems swaps only this reference and does
     * not request a redraw by itself.
     */
    private List<String> mItems;
    /**
     * Index into mItems of the title shown in the closed spinner; 0 until setCurrentTopic is
     * called.
     */
    private int currentTopic = 0;

    public MainSpinnerAdapter(Context context, int textViewResourceId, List<String> objects) {
        super(context, textViewResourceId, objects);
        mItems = objects;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getItemView(position, parent);
    }

    @Override
    public @NonNull View getView(int position, View convertView, ViewGroup parent) {
        // The closed spinner always shows the current topic, whatever position is selected.
        return getHeaderView(parent);
    }

    public int getItemsCount() {
        return mItems.size();
    }

    public void setItems(List<String> items) {
        mItems = items;
    }

    /**
     * The engine's context is cast to Activity so notifyDataSetChanged can be posted with
     * runOnUiThread, which lets this method be called off the UI thread.
     */
    public void setCurrentTopic(int current) {
        currentTopic = current;
        ((Activity) GameEngineController.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    private View getHeaderView(ViewGroup parent) {

        View selectedView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.spinner_main_header, parent, false);
        OpenSansTextView headerTitle = (OpenSansTextView) selectedView.findViewById(R.id.headerTitle);
        // Falls back to the first item when currentTopic is past the end; for example, topic 5
        // with three items shows item 0.
        if(mItems.size() > currentTopic) {
            headerTitle.setText(mItems.get(currentTopic));
        } else {
            headerTitle.setText(mItems.get(0));
        }

        return selectedView;
    }

    private View getItemView(int position, ViewGroup parent) {

        View spinnerItem = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.spinner_main_item, parent, false);
        OpenSansTextView itemTitle = (OpenSansTextView) spinnerItem.findViewById(R.id.itemTitle);
        itemTitle.setText(mItems.get(position));

        // The last item hides its divider with INVISIBLE, which keeps the divider's space in the
        // layout.
        if(position == mItems.size() - 1) {
            LinearLayout itemDivider = (LinearLayout) spinnerItem.findViewById(R.id.itemDivider);
            itemDivider.setVisibility(View.INVISIBLE);
        }

        return spinnerItem;
    }
}
