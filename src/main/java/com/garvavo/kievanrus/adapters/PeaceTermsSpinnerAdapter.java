package com.garvavo.kievanrus.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.util.List;

/**
 * Spinner of peace treaty terms. The closed spinner always shows the current topic; the drop-down
 * lists every term.
 */
public class PeaceTermsSpinnerAdapter extends ArrayAdapter<String> {

    private final int itemLayout;
    private List<String> mItems;
    private int currentTopic = 0;

    public PeaceTermsSpinnerAdapter(Context context, int itemLayout, List<String> items) {
        super(context, itemLayout, items);
        this.itemLayout = itemLayout;
        this.mItems = items;
    }

    @Override
    public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
        View item = LayoutInflater.from(getContext()).inflate(itemLayout, parent, false);
        ((OpenSansTextView) item.findViewById(R.id.itemTitle)).setText(mItems.get(position));
        // The last term hides its divider; INVISIBLE keeps the rows the same height.
        if (position == mItems.size() - 1) {
            ((LinearLayout) item.findViewById(R.id.itemDivider)).setVisibility(View.INVISIBLE);
        }
        return item;
    }

    /**
     * The position is ignored; the header shows the current topic, or the first term when the
     * topic is past the end of the list.
     */
    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View header = LayoutInflater.from(getContext()).inflate(R.layout.spinner_main_header, parent, false);
        OpenSansTextView headerTitle = header.findViewById(R.id.headerTitle);
        headerTitle.setText(mItems.get(currentTopic < mItems.size() ? currentTopic : 0));
        return header;
    }

    public int getItemsCount() {
        return mItems.size();
    }

    /**
     * Replaces only the list this class reads; ArrayAdapter keeps the list given to the
     * constructor.
     */
    public void setItems(List<String> items) {
        mItems = items;
    }

    /**
     * The refresh is posted to the UI thread of the current activity.
     */
    public void setCurrentTopic(int topic) {
        currentTopic = topic;
        ((Activity) GameEngineController.getContext()).runOnUiThread(this::notifyDataSetChanged);
    }
}
