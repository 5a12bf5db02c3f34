/*
 * Backs a spinner of territories. The closed spinner shows the selected entry's emblem and a
 * scrolling name, and the drop-down lists every entry with its emblem, name and divider. The
 * adapter keeps its own list sorted by SortNamesHelper with NAME_DOWN. getCount, the header and
 * the drop-down rows all index into that sorted list, so positions and currentTopic refer to
 * sorted order. When the entries are colonies, every emblem is the player's country emblem instead
 * of the entry's own.
 */
package com.garvavo.kievanrus.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.enums.SortCountyType;
import com.garvavo.kievanrus.factories.EmblemFactory;
import com.garvavo.kievanrus.interfaces.Territory;
import com.garvavo.kievanrus.models.Colony;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.utils.ResByName;
import com.garvavo.kievanrus.utils.SortNamesHelper;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.util.List;

public class MarqueeCountriesSpinnerAdapter extends ArrayAdapter<Territory> {

    /**
     * getCount and both view methods read this sorted list, not the one handed to the superclass.
     */
    private List<? extends Territory> mItems;
    /**
     * Index of the selected entry in the sorted list.
     */
    private int currentTopic = 0;
    private boolean isColonises;

    private SortNamesHelper sortNamesHelper = new SortNamesHelper();

    public MarqueeCountriesSpinnerAdapter(final Context context, final int view,
                                          final List<? extends Territory> objects) {
        super(context, view, (List<Territory>) objects);

        this.mItems = sortNamesHelper.sortNames(objects, SortCountyType.NAME_DOWN);
        // Colony mode is decided from the first item only, so the list must not be empty; for an
        // empty list, get(0) throws IndexOutOfBoundsException.
        isColonises = (mItems.get(0) instanceof Colony) ? true : false;
    }

    public void setmItems(List<? extends Territory> mItems) {
        // Sorts the new list the same way so positions stay in name order. It does not call
        // notifyDataSetChanged itself.
        this.mItems = sortNamesHelper.sortNames(mItems, SortCountyType.NAME_DOWN);
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public View getDropDownView(final int position, final View convertView,
                                final ViewGroup parent) {
        return this.getItemView(position, parent, convertView);
    }

    @Override
    public View getView(final int position, final View convertView,
                        final ViewGroup parent) {
        // The closed spinner always shows the entry at currentTopic, not the position passed in,
        // which is why setCurrentTopic notifies the adapter to redraw.
        return this.getHeaderView(parent);
    }

    public void setCurrentTopic(final int currentTopic) {
        this.currentTopic = currentTopic;
        notifyDataSetChanged();
    }

    public int getCurrentTopic() {
        return this.currentTopic;
    }

    public int getCurrentId() {
        return mItems.get(this.currentTopic).getId();
    }

    private View getHeaderView(final ViewGroup parent) {
        final LayoutInflater inflater = (LayoutInflater) this.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Without an inflater, an empty View is returned so the spinner still has something to
        // draw.
        if (inflater == null) {
            return new View(this.getContext());
        }

        final View view = inflater.inflate(R.layout.spinner_arrow_header, parent, false);

        ImageView imageView = view.findViewById(R.id.headerImage);
        imageView.setVisibility(View.VISIBLE);
        imageView.setImageBitmap(ResByName.countryEmblemById(isColonises ? PlayerCountry.getInstance().getId() : mItems.get(this.currentTopic).getId()));

        OpenSansTextView textView = view.findViewById(R.id.headerTitle);
        textView.setText(mItems.get(this.currentTopic).getNameTrans());
        // The marquee repeats without limit (-1) on a single line, and setSelected(true) is needed
        // for the text to start scrolling.
        textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        textView.setMarqueeRepeatLimit(-1);
        textView.setSingleLine(true);
        textView.setSelected(true);

        return view;
    }

    private View getItemView(final int position, final ViewGroup parent, View convertView) {

        final LayoutInflater inflater = (LayoutInflater) this.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A row is inflated and its holder created only when no recycled view is passed, so the
        // null-inflater fallback is reached only in that case.
        if(convertView == null) {
            if (inflater == null) {
                return new View(this.getContext());
            }

            convertView = inflater.inflate(R.layout.spinner_country_item, parent, false);

            CountryViewHolder countryViewHolder = new CountryViewHolder(convertView);
            convertView.setTag(countryViewHolder);
        }

        CountryViewHolder holder = (CountryViewHolder) convertView.getTag();
        Context context = GameEngineController.getContext();
        // Colonies take the player's country id for the emblem; other territories use their own
        // id.
        int countryId = isColonises ? PlayerCountry.getInstance().getId(): mItems.get(position).getId();

        holder.itemTitle.setText(ResByName.stringByName(mItems.get(position).getNameTrans()));
        holder.itemTitle.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        holder.itemTitle.setMarqueeRepeatLimit(-1);
        holder.itemTitle.setSingleLine(true);
        holder.itemTitle.setSelected(true);

        Glide.with(context).load(EmblemFactory.ourInstance().getEmblemById(countryId)).into(holder.imageView);

        // Only the last drop-down row hides its divider, keeping its space with INVISIBLE. Other
        // rows show it again after recycling.
        if (position == mItems.size() - 1) {
            holder.divider.setVisibility(View.INVISIBLE);
        } else {
            holder.divider.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    private class CountryViewHolder {

        OpenSansTextView itemTitle;
        ImageView imageView;
        View divider;

        public CountryViewHolder(View view) {
            itemTitle = view.findViewById(R.id.itemTitle);
            imageView = view.findViewById(R.id.itemImage);
            divider = view.findViewById(R.id.itemDivider);
        }
    }
}
