/*
 * Backs a spinner whose closed state shows only the entry at currentTopic, while the open
 * drop-down lists every entry. Each row gets an icon from IconFactory and text from
 * StringsFactory, both keyed by the item string. Both view builders inflate a fresh layout on
 * every call and leave the passed-in view unused. setCurrentTopic is the only way to change which
 * entry the closed header shows.
 */
package com.garvavo.kievanrus.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.factories.IconFactory;
import com.garvavo.kievanrus.factories.StringsFactory;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.util.List;

public class MarqueeResourcesSpinnerAdapter extends ArrayAdapter<String> {

    private List<String> mItems;
    /**
     * Index into mItems for the closed header. It must stay below the list size, or mItems.get
     * throws when the header is built.
     */
    private int currentTopic = 0;

    public MarqueeResourcesSpinnerAdapter(Context context, int textViewResourceId, List<String> items) {
        super(context, textViewResourceId, items);
        this.mItems = items;
    }

    @Override
    public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
        return getItemView(position, prnt);
    }

    @Override
    public View getView(int pos, View cnvtView, ViewGroup prnt) {
        // pos is ignored, so the closed spinner always shows the entry at currentTopic rather than
        // the entry the spinner reports as selected.
        return getHeaderView(prnt);
    }

    public void setCurrentTopic(int topic) {
        currentTopic = topic;
        // notifyDataSetChanged makes the spinner rebuild its views, so the header picks up the new
        // index.
        notifyDataSetChanged();
    }

    private View getHeaderView(ViewGroup prnt) {
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Falls back to an empty placeholder view when no inflater service is returned.
        if (inflater == null) return new View(getContext());

        View view = inflater.inflate(R.layout.spinner_arrow_header, prnt, false);

        ImageView headerImage = view.findViewById(R.id.headerImage);
        headerImage.setVisibility(View.VISIBLE);
        headerImage.setImageResource(IconFactory.getResourceTrade(mItems.get(currentTopic)));

        OpenSansTextView headerTitle = view.findViewById(R.id.headerTitle);
        headerTitle.setText(StringsFactory.getProduction(mItems.get(currentTopic)));

        return view;
    }

    private View getItemView(int pos, ViewGroup prnt) {
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) return new View(getContext());

        View view = inflater.inflate(R.layout.spinner_country_item, prnt, false);
        OpenSansTextView itemTitle = view.findViewById(R.id.itemTitle);
        itemTitle.setText(StringsFactory.getProduction(mItems.get(pos)));

        ImageView itemImage = view.findViewById(R.id.itemImage);
        itemImage.setImageResource(IconFactory.getResourceTrade(mItems.get(pos)));

        // Only the last drop-down row hides its divider. INVISIBLE keeps the divider's space, so
        // every row keeps the same height.
        if (pos == mItems.size() - 1) {
            LinearLayout itemDivider = view.findViewById(R.id.itemDivider);
            itemDivider.setVisibility(View.INVISIBLE);
        }
        return view;
    }
}
