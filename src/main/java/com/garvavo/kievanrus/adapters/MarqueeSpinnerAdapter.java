/*
 * Works the same way as the resource spinner adapter, but over a plain string array with no icons
 * or string lookups: the closed view shows the text at currentTopic, and each drop-down row shows
 * its own text. Every title is set up as a single-line marquee that scrolls without end.
 */
package com.garvavo.kievanrus.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

public class MarqueeSpinnerAdapter extends ArrayAdapter<String> {

    private String[] mItems;
    /**
     * Index into mItems for the closed header. A value at or beyond mItems.length makes header
     * building throw ArrayIndexOutOfBoundsException.
     */
    private int currentTopic = 0;

    public MarqueeSpinnerAdapter(Context context, int textViewResourceId, String[] items) {
        super(context, textViewResourceId, items);
        this.mItems = items;
    }

    @Override
    public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
        return getItemView(position, prnt);
    }

    @Override
    public View getView(int pos, View cnvtView, ViewGroup prnt) {
        return getHeaderView(prnt);
    }

    public void setCurrentTopic(int topic) {
        currentTopic = topic;
        // Triggers a rebuild so the closed header shows the text at the new index.
        notifyDataSetChanged();
    }

    private View getHeaderView(ViewGroup prnt) {
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) return new View(getContext());

        View view = inflater.inflate(R.layout.spinner_arrow_header, prnt, false);

        OpenSansTextView headerTitle = view.findViewById(R.id.headerTitle);
        headerTitle.setText(mItems[currentTopic]);

        // A marquee scrolls only when the text is single-line and the view is selected, so all
        // four calls are needed. A repeat limit of -1 means the text repeats indefinitely.
        headerTitle.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        headerTitle.setMarqueeRepeatLimit(-1);
        headerTitle.setSingleLine(true);
        headerTitle.setSelected(true);

        return view;
    }

    private View getItemView(int pos, ViewGroup prnt) {
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) return new View(getContext());

        View view = inflater.inflate(R.layout.spinner_main_item, prnt, false);

        OpenSansTextView itemTitle = view.findViewById(R.id.itemTitle);
        itemTitle.setText(mItems[pos]);

        itemTitle.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        itemTitle.setMarqueeRepeatLimit(-1);
        itemTitle.setSingleLine(true);
        itemTitle.setSelected(true);

        // The last row hides its divider, and INVISIBLE keeps the row height equal to the others.
        if (pos == mItems.length - 1) view.findViewById(R.id.itemDivider).setVisibility(View.INVISIBLE);

        return view;
    }
}
